package org.alvalix.nettalkcommon.utils;

import android.util.Log;

/**
 * Logging shared by the phone and the Wear app.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
