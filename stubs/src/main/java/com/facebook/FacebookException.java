// Stand-in for the Facebook Android SDK's FacebookException (Facebook's sign-in service is not
// rebuilt).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
