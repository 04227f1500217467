// Stand-in for the Facebook Android SDK's CallbackManager (Facebook's sign-in service is not
// rebuilt): holds the callback a LoginManager registered on it. The stand-in login opens no
// Facebook activity, so no activity result is ever its own and onActivityResult takes none.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private FacebookCallback<?> mCallback;

    protected CallbackManager() {
    }

    public void registerCallback(FacebookCallback<?> callback) {
        mCallback = callback;
    }

    public FacebookCallback<?> getCallback() {
        return mCallback;
    }

    /** True when the result belonged to a Facebook activity; none is ever started here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
