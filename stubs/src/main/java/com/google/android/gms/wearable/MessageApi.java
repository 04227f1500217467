// Stand-in for Google Play services' wearable MessageApi (the device link is not rebuilt): a
// message to the peer node is kept where a host can read it (Wearable.sentMessages()); a message
// to any other node fails.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class MessageApi {

    public static class SendMessageResult implements Result {
        private final Status mStatus;

        SendMessageResult(Status status) {
            mStatus = status;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }

    MessageApi() {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        Status status = Wearable.check(client);
        if (status.isSuccess() && !Wearable.PEER_NODE_ID.equals(nodeId)) {
            status = new Status(Status.TARGET_NODE_NOT_CONNECTED);
        }
        if (!status.isSuccess()) {
            return new PendingResult<>(new SendMessageResult(status));
        }
        Wearable.recordMessage(path, data);
        return new PendingResult<>(new SendMessageResult(status));
    }
}
