// Stand-in for the Facebook Android SDK's FacebookSdk (Facebook's sign-in service is not rebuilt):
// remembers the application context it was started with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context sContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
