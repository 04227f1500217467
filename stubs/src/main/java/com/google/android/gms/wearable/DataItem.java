// Stand-in for Google Play services' wearable DataItem (the device link is not rebuilt): a data
// item as stored, wear://<node id><path> with its bytes.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {

    private final Uri mUri;
    private final byte[] mData;

    DataItem(String nodeId, String path, byte[] data) {
        mUri = new Uri.Builder().scheme("wear").authority(nodeId).path(path).build();
        mData = data;
    }

    public Uri getUri() {
        return mUri;
    }

    public byte[] getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "DataItem{" + mUri + "}";
    }
}
