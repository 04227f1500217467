/*
 * Checks what starting the Messanger application sets up for outside SDKs. The Wear data client
 * must accept a data item, Tapjoy must be connected with the push sender id from the
 * configuration, and Intercom must hold the configured API key. Every activity must report its
 * start and stop to Tapjoy.
 */
package org.alvalix.velvalin.application;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.Wearable;
import com.tapjoy.Tapjoy;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.screens.ScreenAbout;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import io.intercom.android.sdk.Intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessangerStartTest {

    @Test
    public void startConnectsTheOutsideSdksWithTheSettingsKeys() throws Exception {
        Messanger app = (Messanger) AppDriver.context();
        // Runs pending main-looper work so start-up tasks have finished before anything is
        // checked.
        AppDriver.idle();

        // The Wear client is connected: a data item reaches the data layer.
        int before = Wearable.putItems().size();
        app.wearSendProfileInfo("someone");
        List<DataItem> items = Wearable.awaitPutItems(before + 1, 5000);
        assertEquals("/path_profile_menu_info_response", items.get(items.size() - 1).getUri().getPath());

        assertTrue(Tapjoy.isConnected());
        assertEquals(ConfigurationPreferences.UTILS_PUSH_SENDER_ID, Tapjoy.getGcmSender());
        assertEquals(ConfigurationPreferences.CUSTOMER_SERVICE_INTERCOME_API_KEY, Intercom.client().getApiKey());

        // Every screen tells Tapjoy when it starts and stops.
        int started = Tapjoy.getStartedActivityCount();
        ActivityController<ScreenAbout> screen = Robolectric.buildActivity(ScreenAbout.class).setup();
        assertEquals(started + 1, Tapjoy.getStartedActivityCount());
        // Running pause and stop brings the count back to its earlier value, so each stop undoes
        // the start reported by setup.
        screen.pause().stop();
        assertEquals(started, Tapjoy.getStartedActivityCount());
    }
}
