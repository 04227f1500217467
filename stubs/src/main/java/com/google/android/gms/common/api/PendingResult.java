// Stand-in for Google Play services' PendingResult (the Play services app is not rebuilt): the
// stand-in APIs finish their work at call time, so await() hands back the result at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }
}
