// Stand-in for the Facebook Android SDK's AccessToken (Facebook's sign-in service is not rebuilt):
// the token of the stand-in identity. The token string and the user id are derived from the
// identity's e-mail, so one identity always gets the same token.
package com.facebook;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class AccessToken {

    private final String mToken;
    private final String mUserId;
    private final String mEmail;
    private final Set<String> mPermissions;

    public AccessToken(String email, Set<String> permissions) {
        String digest = sha256Hex(email.trim().toLowerCase(Locale.US));
        mEmail = email;
        mToken = "facebook." + digest;
        mUserId = String.valueOf(Long.parseLong(digest.substring(0, 12), 16));
        mPermissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    Set<String> getPermissions() {
        return mPermissions;
    }

    /** The identity's e-mail; the Graph "me" request answers it when "email" was granted. */
    String getEmail() {
        return mEmail;
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
