// Stand-in for Google Play services' wearable DataMapItem (the device link is not rebuilt): reads
// the DataMap back out of a data item's bytes.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataMapItem {

    private final Uri mUri;
    private final DataMap mDataMap;

    private DataMapItem(DataItem item) {
        mUri = item.getUri();
        mDataMap = item.getData() == null ? new DataMap() : DataMap.fromByteArray(item.getData());
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item);
    }

    public Uri getUri() {
        return mUri;
    }

    public DataMap getDataMap() {
        return mDataMap;
    }
}
