// Stand-in for Google Play services' WearableListenerService (the device link is not rebuilt): the
// service an app subclasses to hear data items and messages from the other device. Nothing calls
// it by itself; the host that plays the other device (a test) hands it the events.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
