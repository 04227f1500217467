// Stand-in for Google Play services' Api (the Play services app is not rebuilt): names an API a
// GoogleApiClient is built for.
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
