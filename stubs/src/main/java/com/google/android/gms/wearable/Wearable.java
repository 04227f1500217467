// Stand-in for Google Play services' Wearable (the device link between phone and watch is not
// rebuilt). This device is LOCAL_NODE_ID and one peer, PEER_NODE_ID, is always connected. Every
// data item put and every message sent is kept, in order, for the host to read; nothing is
// delivered by itself. The host (a test) plays the other device: it reads what this side sent and
// hands the app's WearableListenerService the events built with dataEvents/messageEvent.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Wearable {

    public static final Api API = new Api("Wearable.API");
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();

    public static final String LOCAL_NODE_ID = "local-node";
    public static final String PEER_NODE_ID = "peer-node";
    public static final String PEER_DISPLAY_NAME = "Paired device";

    private static final Object LOCK = new Object();
    private static final List<DataItem> sPutItems = new ArrayList<>();
    private static final List<MessageEvent> sSentMessages = new ArrayList<>();
    private static int sNextRequestId = 1;

    private Wearable() {
    }

    /** Every data item put since the last clear(), oldest first. */
    public static List<DataItem> putItems() {
        synchronized (LOCK) {
            return Collections.unmodifiableList(new ArrayList<>(sPutItems));
        }
    }

    /** Every message sent since the last clear(), oldest first, as the peer receives them. */
    public static List<MessageEvent> sentMessages() {
        synchronized (LOCK) {
            return Collections.unmodifiableList(new ArrayList<>(sSentMessages));
        }
    }

    /** Waits (sends run on worker threads) until at least count items were put or the time is up. */
    public static List<DataItem> awaitPutItems(int count, long timeoutMillis) throws InterruptedException {
        synchronized (LOCK) {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (sPutItems.size() < count && System.currentTimeMillis() < end) {
                LOCK.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return putItems();
        }
    }

    /** Waits until at least count messages were sent or the time is up. */
    public static List<MessageEvent> awaitSentMessages(int count, long timeoutMillis) throws InterruptedException {
        synchronized (LOCK) {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (sSentMessages.size() < count && System.currentTimeMillis() < end) {
                LOCK.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return sentMessages();
        }
    }

    public static void clear() {
        synchronized (LOCK) {
            sPutItems.clear();
            sSentMessages.clear();
        }
    }

    /** The peer's put of map at path, as a listener service receives it. */
    public static DataEventBuffer dataEvents(String path, DataMap map) {
        DataItem item = new DataItem(PEER_NODE_ID, PutDataRequest.create(path).getPath(), map.toByteArray());
        return new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item)));
    }

    /** The peer's message at path, as a listener service receives it. */
    public static MessageEvent messageEvent(String path, byte[] data) {
        synchronized (LOCK) {
            return new MessageEvent(sNextRequestId++, path, data, PEER_NODE_ID);
        }
    }

    public static MessageEvent messageEvent(String path, String text) {
        return messageEvent(path, text.getBytes(StandardCharsets.UTF_8));
    }

    static Status check(GoogleApiClient client) {
        if (!client.hasApi(API)) {
            throw new IllegalArgumentException("GoogleApiClient is not configured to use Wearable.API");
        }
        return new Status(client.isConnected() || client.isConnecting() ? Status.SUCCESS : Status.API_NOT_CONNECTED);
    }

    static void recordPut(DataItem item) {
        synchronized (LOCK) {
            sPutItems.add(item);
            LOCK.notifyAll();
        }
    }

    static void recordMessage(String path, byte[] data) {
        synchronized (LOCK) {
            int requestId = sNextRequestId++;
            sSentMessages.add(new MessageEvent(requestId, path, data, LOCAL_NODE_ID));
            LOCK.notifyAll();
        }
    }
}
