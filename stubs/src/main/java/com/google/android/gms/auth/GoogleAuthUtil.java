// Stand-in for Google Play services' GoogleAuthUtil (Google's sign-in servers are not rebuilt):
// hands out an OAuth token for an account. The token is derived from the account name, so one
// account always gets the same token and the backend replacement can keep the token a user was
// created with.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.trim().isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        if (scope == null || !(scope.startsWith("oauth2:") || scope.startsWith("audience:"))) {
            throw new GoogleAuthException("Invalid scope: " + scope);
        }
        return "google." + sha256Hex(accountName.trim().toLowerCase(Locale.US));
    }

    private static String sha256Hex(String text) throws GoogleAuthException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new GoogleAuthException(e.getMessage());
        }
    }
}
