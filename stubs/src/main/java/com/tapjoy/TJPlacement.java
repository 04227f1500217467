// Stand-in for the Tapjoy SDK's TJPlacement (Tapjoy's ad service is not rebuilt): the service has
// no offers, so a request made while connected succeeds with no content, and one made before
// connecting fails. Results arrive on the main thread.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {

    private final String mName;
    private final TJPlacementListener mListener;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        mName = name;
        mListener = listener;
    }

    public String getName() {
        return mName;
    }

    public void requestContent() {
        final boolean connected = Tapjoy.isConnected();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (connected) {
                    mListener.onRequestSuccess(TJPlacement.this);
                } else {
                    mListener.onRequestFailure(TJPlacement.this, new TJError(-1, "Tapjoy is not connected"));
                }
            }
        });
    }

    public boolean isContentAvailable() {
        return false;
    }

    /** With no content there is nothing to show. */
    public void showContent() {
    }
}
