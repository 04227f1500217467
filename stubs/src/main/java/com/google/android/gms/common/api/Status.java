// Stand-in for Google Play services' Status (the Play services app is not rebuilt): a status code,
// 0 meaning success.
package com.google.android.gms.common.api;

public final class Status {

    public static final int SUCCESS = 0;
    /** The client was never asked to connect. */
    public static final int API_NOT_CONNECTED = 17;
    /** The target node of a message is not connected. */
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{" + mStatusCode + "}";
    }
}
