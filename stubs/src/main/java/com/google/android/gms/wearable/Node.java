// Stand-in for Google Play services' wearable Node (the device link is not rebuilt): a device on
// the link.
package com.google.android.gms.wearable;

public class Node {

    private final String mId;
    private final String mDisplayName;

    Node(String id, String displayName) {
        mId = id;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
