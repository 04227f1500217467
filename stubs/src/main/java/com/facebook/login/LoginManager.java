// Stand-in for the Facebook Android SDK's LoginManager (Facebook's sign-in service is not
// rebuilt): a login always succeeds, for one stand-in identity whose e-mail is the system property
// "stub.facebook.email" (default facebook.user@localhost), with the permissions asked for. No
// Facebook activity is opened: the success arrives on the main thread through the callback that
// was registered last.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.LinkedHashSet;

public class LoginManager {

    public static final String EMAIL_PROPERTY = "stub.facebook.email";
    public static final String DEFAULT_EMAIL = "facebook.user@localhost";

    private static final LoginManager INSTANCE = new LoginManager();

    private CallbackManager mCallbackManager;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(callback);
        mCallbackManager = callbackManager;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        final CallbackManager target = mCallbackManager;
        final LoginResult result = new LoginResult(new AccessToken(System.getProperty(EMAIL_PROPERTY, DEFAULT_EMAIL),
                permissions == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(permissions)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                if (target != null && target.getCallback() != null) {
                    ((FacebookCallback<LoginResult>) target.getCallback()).onSuccess(result);
                }
            }
        });
    }
}
