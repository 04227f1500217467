// Stand-in for the VelsaRex SDK's VelsaRexSDK (an outside SDK whose service is not rebuilt): the
// app only starts it with its API key, which it keeps.
package com.velsarex.VelsaRexSDK;

import android.content.Context;

public class VelsaRexSDK {

    private final Context mContext;
    private final String mApiKey;

    public VelsaRexSDK(Context context, String apiKey) {
        mContext = context;
        mApiKey = apiKey;
    }
}
