// Stand-in for the Tapjoy SDK's TapjoyLog (Tapjoy's ad service is not rebuilt): writes to the
// Android log.
package com.tapjoy;

import android.util.Log;

public final class TapjoyLog {

    private TapjoyLog() {
    }

    public static void i(String tag, String message) {
        Log.i(tag == null || tag.isEmpty() ? "Tapjoy" : tag, message);
    }
}
