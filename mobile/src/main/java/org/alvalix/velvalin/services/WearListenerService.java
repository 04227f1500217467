/*
 * Forwards what the watch sends over the Wearable data layer to DataReceivedHandlerService.
 * Changed data items go with their URI path and data map. Messages go with their path and their
 * payload bytes decoded as a String in the platform's default charset.
 */
package org.alvalix.velvalin.services;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Hands what the watch sends over the data layer to DataReceivedHandlerService.
 */
public class WearListenerService extends WearableListenerService {

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // One handler instance serves every event in the buffer.
        DataReceivedHandlerService handler = new DataReceivedHandlerService(getApplicationContext());
        for (DataEvent event : dataEvents) {
            // Only TYPE_CHANGED events are forwarded, so deleted data items are dropped.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                handler.handleIncomingData(item.getUri().getPath(), DataMapItem.fromDataItem(item).getDataMap());
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        new DataReceivedHandlerService(getApplicationContext())
                .handleIncomingMessage(messageEvent.getPath(), new String(messageEvent.getData()));
    }
}
