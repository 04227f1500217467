// Stand-in for Google Play services' wearable DataApi (the device link is not rebuilt): a put is
// stored as a data item of this device and kept where a host can read it (Wearable.putItems()).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class DataApi {

    public static class DataItemResult implements Result {
        private final Status mStatus;

        DataItemResult(Status status) {
            mStatus = status;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }

    DataApi() {
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        Status status = Wearable.check(client);
        if (!status.isSuccess()) {
            return new PendingResult<>(new DataItemResult(status));
        }
        DataItem item = new DataItem(Wearable.LOCAL_NODE_ID, request.getPath(), request.getData());
        Wearable.recordPut(item);
        return new PendingResult<>(new DataItemResult(status));
    }
}
