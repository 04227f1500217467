// Stand-in for Google Play services' wearable PutDataMapRequest (the device link is not rebuilt):
// a DataMap to fill, turned into a PutDataRequest holding its bytes at that moment.
package com.google.android.gms.wearable;

public class PutDataMapRequest {

    private final PutDataRequest mRequest;
    private final DataMap mDataMap = new DataMap();

    private PutDataMapRequest(String path) {
        mRequest = PutDataRequest.create(path);
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return mDataMap;
    }

    public PutDataRequest asPutDataRequest() {
        PutDataRequest request = PutDataRequest.create(mRequest.getPath());
        return request.setData(mDataMap.toByteArray());
    }
}
