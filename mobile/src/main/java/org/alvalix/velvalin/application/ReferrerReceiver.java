package org.alvalix.velvalin.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.appinvite.AppInviteReferral;

/**
 * Broadcast receiver for Play Store referrer information.
 */

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Send a local broadcast to the application with the referrer information.
        Intent explicitBroadcastIntent = AppInviteReferral.addPlayStoreReferrerToIntent(intent,
                new Intent(ApplicationIntents.ACTION_REFERRED_BROADCAST_DEEP_LINK));

        // The broadcast stays within this process. Only receivers registered with
        // LocalBroadcastManager for this action get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(explicitBroadcastIntent);
    }
}
