// Stand-in for Google Play services' wearable PutDataRequest (the device link is not rebuilt): the
// path and bytes of a data item about to be put.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {

    private final String mPath;
    private byte[] mData;

    private PutDataRequest(String path) {
        if (path == null || !path.startsWith("/") || path.startsWith("//")) {
            throw new IllegalArgumentException("A path must start with a single / : " + path);
        }
        mPath = path;
    }

    public static PutDataRequest create(String path) {
        return new PutDataRequest(path);
    }

    public String getPath() {
        return mPath;
    }

    public Uri getUri() {
        return new Uri.Builder().scheme("wear").path(mPath).build();
    }

    public byte[] getData() {
        return mData;
    }

    public PutDataRequest setData(byte[] data) {
        mData = data;
        return this;
    }
}
