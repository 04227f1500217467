// Stand-in for Google Play services' GoogleAuthException (Google's sign-in servers are not
// rebuilt): a token request that cannot succeed.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
