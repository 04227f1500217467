// Stand-in for the Tapjoy SDK's Tapjoy (Tapjoy's ad service is not rebuilt): connecting with an
// SDK key succeeds (onConnectSuccess on the main thread); an empty key fails. It keeps the
// settings it is given and counts the activities it is told are started.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public final class Tapjoy {

    private static volatile boolean sConnected;
    private static volatile String sGcmSender;
    private static volatile boolean sDebugEnabled;
    private static int sStartedActivities;

    private Tapjoy() {
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, final TJConnectListener listener) {
        final boolean ok = sdkKey != null && !sdkKey.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sConnected = ok;
                if (listener == null) {
                    return;
                }
                if (ok) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
        return ok;
    }

    public static boolean isConnected() {
        return sConnected;
    }

    public static void setGcmSender(String senderId) {
        sGcmSender = senderId;
    }

    public static String getGcmSender() {
        return sGcmSender;
    }

    public static void setDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }

    public static void setUserID(String userId) {
    }

    public static synchronized void onActivityStart(Activity activity) {
        sStartedActivities++;
    }

    public static synchronized void onActivityStop(Activity activity) {
        sStartedActivities = Math.max(0, sStartedActivities - 1);
    }

    public static synchronized int getStartedActivityCount() {
        return sStartedActivities;
    }
}
