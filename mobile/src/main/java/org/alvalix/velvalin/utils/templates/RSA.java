package org.alvalix.velvalin.utils.templates;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.alvalix.nettalkcommon.utils.Logger;

/**
 * RSA wrapping of message bodies, for any length.
 * <ul>
 * <li>keys: Base64 of an X.509 SubjectPublicKeyInfo (public) or a PKCS#8 PrivateKeyInfo (private);
 * PEM armour lines and whitespace are ignored;</li>
 * <li>encryptData: the input is cut into chunks of at most k - 11 bytes (k = modulus length in
 * bytes, 256 for a 2048-bit key), each chunk is encrypted with RSA/ECB/PKCS1Padding into one
 * k-byte block, and the blocks are concatenated in order; the result is the Base64 text (standard
 * alphabet, padded, one line) of that, as US-ASCII bytes. Empty input gives one block;</li>
 * <li>decryptData: the reverse. Input that is not Base64 of a whole number of blocks, or whose
 * blocks fail the padding check (a body that was not wrapped for this key), gives null.</li>
 * </ul>
 * No method throws; failures give null.
 */
public class RSA {

    private static final String TAG = RSA.class.getSimpleName();
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final int PKCS1_OVERHEAD = 11;

    public static PublicKey getPubliceKey(String key) {
        try {
            byte[] encoded = decodeKey(key);
            return encoded == null ? null : KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            Logger.d(TAG, "Unable to read the public key: " + e.getMessage());
            return null;
        }
    }

    public static PrivateKey getPrivateKey(String key) {
        try {
            byte[] encoded = decodeKey(key);
            return encoded == null ? null : KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (Exception e) {
            Logger.d(TAG, "Unable to read the private key: " + e.getMessage());
            return null;
        }
    }

    public static byte[] encryptData(byte[] data, PublicKey publicKey) {
        if (data == null || publicKey == null) {
            return null;
        }
        try {
            int blockSize = blockSize(publicKey);
            int chunkSize = blockSize - PKCS1_OVERHEAD;
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int offset = 0;
            do {
                int length = Math.min(chunkSize, data.length - offset);
                out.write(cipher.doFinal(data, offset, length));
                offset += length;
            } while (offset < data.length);

            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP).getBytes(ASCII);
        } catch (Exception e) {
            Logger.d(TAG, "Unable to encrypt: " + e.getMessage());
            return null;
        }
    }

    public static byte[] decryptData(byte[] data, PrivateKey privateKey) {
        if (data == null || privateKey == null) {
            return null;
        }
        try {
            byte[] blocks = Base64.decode(new String(data, ASCII).trim(), Base64.DEFAULT);
            int blockSize = blockSize(privateKey);
            if (blocks.length == 0 || blocks.length % blockSize != 0) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int offset = 0; offset < blocks.length; offset += blockSize) {
                out.write(cipher.doFinal(blocks, offset, blockSize));
            }
            return out.toByteArray();
        } catch (Exception e) {
            // Expected for every body that was not wrapped with our public key.
            return null;
        }
    }

    private static int blockSize(Key key) {
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static byte[] decodeKey(String key) {
        if (key == null) {
            return null;
        }
        String base64 = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        if (base64.length() == 0) {
            return null;
        }
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
