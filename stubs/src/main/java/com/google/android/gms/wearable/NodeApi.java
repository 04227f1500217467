// Stand-in for Google Play services' wearable NodeApi (the device link is not rebuilt): one peer
// device is always connected.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NodeApi {

    public static class GetConnectedNodesResult implements Result {
        private final Status mStatus;
        private final List<Node> mNodes;

        GetConnectedNodesResult(Status status, List<Node> nodes) {
            mStatus = status;
            mNodes = Collections.unmodifiableList(nodes);
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public List<Node> getNodes() {
            return mNodes;
        }
    }

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        Status status = Wearable.check(client);
        List<Node> nodes = new ArrayList<>();
        if (status.isSuccess()) {
            // The stub reports this one fixed peer whenever the client is connected or connecting;
            // Play services lists only the devices actually reachable.
            nodes.add(new Node(Wearable.PEER_NODE_ID, Wearable.PEER_DISPLAY_NAME));
        }
        return new PendingResult<>(new GetConnectedNodesResult(status, nodes));
    }
}
