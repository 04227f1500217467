// Stand-in for the Intercom SDK's Registration (Intercom's support chat service is not rebuilt):
// who the user is.
package io.intercom.android.sdk.identity;

import java.util.Map;

public final class Registration {

    private String mEmail;
    private String mUserId;

    private Registration() {
    }

    public static Registration create() {
        return new Registration();
    }

    public Registration withEmail(String email) {
        mEmail = email;
        return this;
    }

    public Registration withUserId(String userId) {
        mUserId = userId;
        return this;
    }

    public Registration withUserAttributes(Map<String, ?> attributes) {
        return this;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getUserId() {
        return mUserId;
    }
}
