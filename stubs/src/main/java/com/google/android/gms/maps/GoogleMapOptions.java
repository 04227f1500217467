// Stand-in for Google Maps' GoogleMapOptions (the maps renderer is not rebuilt): how a map
// fragment is set up.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    private Boolean mLiteMode;

    public GoogleMapOptions liteMode(boolean enabled) {
        mLiteMode = enabled;
        return this;
    }

    public Boolean getLiteMode() {
        return mLiteMode;
    }
}
