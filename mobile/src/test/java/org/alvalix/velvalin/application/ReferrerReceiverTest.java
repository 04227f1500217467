package org.alvalix.velvalin.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.appinvite.AppInviteReferral;

import org.alvalix.velvalin.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    @Test
    public void installReferrerIsPassedOnAsLocalDeepLinkBroadcast() {
        Context app = AppDriver.context();
        final List<Intent> heard = new ArrayList<>();
        // The broadcast carries the deep link as its data, so a listener names the link's scheme.
        IntentFilter filter = new IntentFilter(ApplicationIntents.ACTION_REFERRED_BROADCAST_DEEP_LINK);
        filter.addDataScheme("velvalin");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);

        // The Play Store's broadcast after an install from an invitation.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "invitation_id%3Dinv42%26deep_link%3Dvelvalin%253A%252F%252Flink%252Fsignin"));
        AppDriver.idle();

        assertEquals(1, heard.size());
        assertEquals("velvalin://link/signin", heard.get(0).getDataString());
        assertEquals("inv42", heard.get(0).getStringExtra(AppInviteReferral.EXTRA_INVITATION_ID));
    }
}
