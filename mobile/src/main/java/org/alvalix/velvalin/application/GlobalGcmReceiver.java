/*
 * Turns an incoming push broadcast into an app notification while the chat connection is down.
 * onReceive requires the three extras addressfrom, fromName and message. It builds a full JID from
 * addressfrom and the configured XMPP domain, then passes name, text and JID to the application's
 * sendPushNotification. If any extra is missing or the app reports a connection, nothing happens.
 */
package org.alvalix.velvalin.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.nettalkcommon.utils.Logger;

/**
 * Broadcast Receiver used for push notifications. 
 *
 */
public class GlobalGcmReceiver extends BroadcastReceiver {

    private static final String TAG = GlobalGcmReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null
                        && bundle.containsKey("addressfrom")
                        && bundle.containsKey("fromName")
                        && bundle.containsKey("message")) {
                    // The application context must be a Messanger; if the cast fails, the catch
                    // below absorbs the ClassCastException.
                    Messanger messagerApp = (Messanger) Messanger.getAppContext();
                    // A notification is raised only while the app reports no connection; otherwise
                    // the broadcast is dropped.
                    if (!messagerApp.isConnected()) {
                        String extraName = bundle.getString("fromName");
                        // extraAddressFrom is the jid String in the format name@domain
                        String extraAddressFrom = bundle.getString("addressfrom") +
                                "@" + ConfigurationPreferences.DOMAIN_XMPP_SERVICE_NAME;
                        String extraMessage = bundle.getString("message");
                        messagerApp.sendPushNotification(extraName, extraMessage, extraAddressFrom);
                    }
                }
            } catch (Exception e) {
                // Any failure, whether a bad cast or an error in sending, is only logged at debug
                // level and the broadcast ends quietly.
                Logger.d(TAG, "### Unable to get push notification");
            }
        }
    }
}
