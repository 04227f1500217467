/*
 * Drives the app's push path end to end: sign-in state written straight into the phone's stores,
 * GCM receive broadcasts built by hand, and push tokens read from the backend replacement. It
 * checks that the home screen sends the GCM token to the backend once, and sends it again after an
 * app update. An offline push must post a notification with the chosen sound and vibration, and
 * its tap must lead through the PIN lock into the chat. Pushes must be dropped for a blocked
 * sender, a missing address, notifications turned off, or while connected.
 */
package org.alvalix.velvalin.application;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.alvalix.backend.Backend;
import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.models.BlockItem;
import org.alvalix.velvalin.models.RosterItem;
import org.alvalix.velvalin.models.SecurityItem;
import org.alvalix.velvalin.screens.ScreenChat;
import org.alvalix.velvalin.screens.ScreenHome;
import org.alvalix.velvalin.services.PushService;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.sqlite.DbAdapterBlock;
import org.alvalix.velvalin.utils.sqlite.DbAdapterRoster;
import org.alvalix.velvalin.utils.sqlite.DbAdapterSecurity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.velvalin.nettalktext.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Every test works on this one application, and each ends by disconnecting it.
     */
    private final Messanger app = (Messanger) AppDriver.context();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void homeRegistersThePushTokenOnce() throws Exception {
        TestAccounts account = signIn("push");
        Backend backend = TestAccounts.backend();

        new AppDriver().start(new Intent(app, ScreenHome.class));

        // Both the backend token and the registered flag must be set before the token is compared
        // with the GCM registration id.
        assertTrue(AppDriver.waitFor(() -> !backend.pushToken(account.deviceId).isEmpty()
                && prefs().getBoolean(ApplicationPreferenceKeys.PREF_KEY_PUSH_NOTIFICATION_REGISTERED, false), 10000));
        assertEquals(GoogleCloudMessaging.getRegistrationId(app), backend.pushToken(account.deviceId));

        // Another token on the backend shows whether the next resume sends again.
        TestAccounts.call("PUT", "user/device", ConfigurationPreferences.USER_API_KEY, new JSONObject()
                .put("username", account.email).put("deviceid", account.deviceId).put("token", "other"));
        new AppDriver().start(new Intent(app, ScreenHome.class));
        // assertFalse means the token stayed other for the full 1.5 seconds, so the second home
        // start did not send again.
        assertFalse(AppDriver.waitFor(() -> !backend.pushToken(account.deviceId).equals("other"), 1500));

        // The app starts again after an update (a new process, so a new PushService): its new token is sent.
        prefs().edit().putInt(ApplicationPreferenceKeys.PREF_KEY_APP_VERSION, 0).commit();
        new PushService(app).registerDeviceToken();
        assertTrue(AppDriver.waitFor(() -> GoogleCloudMessaging.getRegistrationId(app).equals(backend.pushToken(account.deviceId)), 10000));
        waitConnectedThenDisconnect();
    }

    @Test
    public void pushWhileOfflineNotifiesAndItsTapOpensTheLockedChat() throws Exception {
        signIn("pushed");
        String jid = "sender7@" + ConfigurationPreferences.DOMAIN_XMPP_SERVICE_NAME;
        // gcm gets only sender7, yet the chat check below expects the full JID sender7@ plus the
        // domain, the address this roster entry and PIN lock are stored under.
        new DbAdapterRoster(app).saveRoster(new RosterItem(jid, "Sender Seven", 0));
        SecurityItem lock = new SecurityItem();
        lock.setAddress(jid);
        lock.setType(SecurityItem.SECURITY_TYPE.TYPE_PIN);
        lock.setPin("4321");
        new DbAdapterSecurity(app).saveSecurity(lock);
        // The custom tone that the notification must then carry as its sound.
        prefs().edit().putString("pref_key_settings_notification_sound", "content://media/tone/7").commit();

        // Delivered while not connected; gcm idles the main looper, so the notification is posted
        // before it is read.
        gcm("sender7", "Sender Seven", "Hello there");

        Notification notification = shadowOf(notifications).getNotification(300);
        assertNotNull(notification);
        assertEquals("Sender Seven", shadowOf(notification).getContentTitle().toString());
        assertEquals("Hello there", shadowOf(notification).getContentText().toString());
        assertEquals(Uri.parse("content://media/tone/7"), notification.sound);
        assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);

        // The user taps the notification: the system starts what its PendingIntent holds.
        notification.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        AppDriver driver = new AppDriver();
        Activity home = driver.start(tapped);
        assertTrue(home instanceof ScreenHome);
        // The home screen shows the PIN dialog first; entering the stored 4321 and pressing yes
        // lets the chat screen come forward.
        Dialog pin = pinDialog();
        ((EditText) pin.findViewById(R.id.custom_edit_text_dialog_edit_text)).setText("4321");
        pin.findViewById(R.id.custom_edit_text_dialog_yes_button).performClick();
        Activity chat = driver.follow();
        assertTrue(chat instanceof ScreenChat);
        assertEquals(jid, chat.getIntent().getStringExtra(ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS));
        waitConnectedThenDisconnect();
    }

    @Test
    public void pushIsDroppedWithoutAllExtrasForABlockedSenderWithNotificationsOffOrWhileConnected() throws Exception {
        TestAccounts.create("dropped").signInOnPhone(app);
        BlockItem block = new BlockItem();
        block.setAddress("blocked1@" + ConfigurationPreferences.DOMAIN_XMPP_SERVICE_NAME);
        block.setBlock(BlockItem.STATUS_BLOCKED);
        new DbAdapterBlock(app).saveBlock(block);

        // Three pushes that must all be dropped: a blocked sender, no addressfrom extra, and
        // feedback turned off. Since none may post anything, one null check after the third covers
        // all of them.
        gcm("blocked1", "Blocked One", "Hi");
        gcm(null, "No Address", "Hi");
        prefs().edit().putBoolean("pref_key_settings_notification_feedback_enable", false).commit();
        gcm("sender8", "Sender Eight", "Hi");
        assertNull(shadowOf(notifications).getNotification(300));
        // Turning feedback back on makes the last drop depend only on the connection.
        prefs().edit().putBoolean("pref_key_settings_notification_feedback_enable", true).commit();

        app.connect();
        assertTrue(AppDriver.waitFor(app::isConnected, 20000));
        gcm("sender8", "Sender Eight", "Hi");
        assertNull(shadowOf(notifications).getNotification(300));
        app.disconnect();
    }

    /** Signs in as a finished sign-in does, with the contact upload prompt already answered. */
    private TestAccounts signIn(String name) throws Exception {
        TestAccounts account = TestAccounts.create(name).signInOnPhone(app);
        // Stores the new account's device id under the contact-upload preference key.
        prefs().edit().putString("_pref_key_contact_upload_service_device_id", account.deviceId).commit();
        return account;
    }

    /** What GCM delivers for a push the backend sent. */
    private void gcm(String addressFrom, String fromName, String message) {
        // Carries the GCM receive action and the app's package as category; addressfrom is added
        // only when given, so passing null models a push without it.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("fromName", fromName).putExtra("message", message);
        if (addressFrom != null) {
            intent.putExtra("addressfrom", addressFrom);
        }
        app.sendBroadcast(intent);
        // Lets the receiver and anything it posts on the main looper finish before the caller
        // asserts.
        AppDriver.idle();
    }

    private Dialog pinDialog() {
        // Picks the showing dialog that holds the PIN edit text, skipping closed dialogs and
        // dialogs of other kinds; the test fails when none matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.custom_edit_text_dialog_edit_text) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no PIN dialog");
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void waitConnectedThenDisconnect() {
        // The wait's result is ignored, so disconnect runs even when no connection came up in 20
        // seconds.
        AppDriver.waitFor(app::isConnected, 20000);
        app.disconnect();
    }
}
