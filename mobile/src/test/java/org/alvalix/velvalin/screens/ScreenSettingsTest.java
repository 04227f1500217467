/*
 * Tests ScreenSettings, reached through the home screen's drawer by the ScreenSteps helpers,
 * against a backend reached through TestAccounts. The first test covers the pending device-number
 * prompt and its validation, then the number, about, ringtone and toggle preferences, and the
 * reconnect after the VPN setting changes. The second switches to another device through the
 * account list and checks that the tablet's credentials and roster replace the phone's. The third
 * logs out with history deletion and checks that the account, connection, roster and messages are
 * all cleared. cleanUp() runs after each test, so no connection or shared dialog carries over.
 */
package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.ApplicationPreferenceKeys;
import org.alvalix.velvalin.models.DeviceItem;
import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.velvalin.screens.provisioning.ScreenSignIn;
import org.alvalix.velvalin.services.SharedPreferencesService;
import org.alvalix.velvalin.utils.accounts.AccountManage;
import org.alvalix.velvalin.utils.accounts.Message;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.velvalin.nettalktext.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.alvalix.velvalin.screens.ScreenSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenSettingsTest {

    /**
     * This key is used both to find the device-number preference and to tap its row.
     */
    private static final String DEVICE_NUMBER = "pref_key_settings_general_device_number";

    /**
     * JUnit creates a new instance for each test method, so each test gets its own driver.
     */
    private final AppDriver mDriver = new AppDriver();

    @After
    public void tearDown() {
        cleanUp();
    }

    /**
     * A dialog must be showing; dialog() returns null otherwise and the lookup throws.
     */
    private static void enterNumber(String number) {
        View prompt = dialog().getWindow().getDecorView();
        type(prompt, R.id.custom_edit_text_dialog_edit_text, number);
        click(prompt, R.id.custom_edit_text_dialog_yes_button);
    }

    /**
     * The default is false, so this returns true only when true has been stored.
     */
    private static boolean pref(String key) {
        return new SharedPreferencesService(app()).getBoolean(key, false);
    }

    @Test
    public void settingsOpenAboutTakeTheDeviceNumberAndKeepThePreferences() throws Exception {
        TestAccounts account = TestAccounts.create("settings");
        // A sign-out leaves the local number pending; the next sign-in has none.
        new AccountManage(app()).removeAccount();
        account.signInOnPhone(app());

        Activity home = openHome(mDriver);
        // Home asks for the pending number; text without digits is refused, then the user cancels.
        assertTrue(dialogTexts(), dialogTexts().contains(home.getString(R.string.pref_title_device_number)));
        // "none" has no digits, so the dialog stays open and its field shows the required-field
        // error.
        enterNumber("none");
        assertEquals(home.getString(R.string.string_required),
                ((TextView) dialog().findViewById(R.id.custom_edit_text_dialog_edit_text)).getError());
        // Cancelling leaves the number unset, which is why the preference summary below still
        // reads "Select".
        click(dialog().getWindow().getDecorView(), R.id.custom_edit_text_dialog_no_button);

        Activity settings = openSettings(mDriver, home);
        assertTrue(settings instanceof ScreenSettings);
        assertEquals("Select", preference(settings, DEVICE_NUMBER).getSummary());
        tap(settings, DEVICE_NUMBER);
        enterNumber("(305) 555-0101");
        // The number is typed as "(305) 555-0101" but stored on the backend as the digits only,
        // "3055550101". The wait is up to 20000 ms because the update runs in the background.
        assertTrue(AppDriver.waitFor(() -> "3055550101".equals(TestAccounts.backend().localNumber(account.deviceId)), 20000));
        assertEquals("3055550101", preference(settings, DEVICE_NUMBER).getSummary());

        assertEquals("Version 1.0", preference(settings, "pref_key_settings_general_app_info").getSummary());
        tap(settings, "pref_key_settings_general_app_info");
        assertEquals(ScreenAbout.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The ringtone picker (a host screen) answers with a chosen sound.
        tap(settings, ApplicationPreferenceKeys.PREF_KEY_SETTINGS_NOTIFICATION_SOUND);
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // startActivityForResult records the picker in both of the shadow's queues, so it is also
        // taken off the plain queue.
        shadowOf(settings).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        // Delivering RESULT_OK with a picked URI, as the picker would, must store that URI as a
        // string under the sound key.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        assertEquals(chime.toString(), new SharedPreferencesService(app())
                .getString(ApplicationPreferenceKeys.PREF_KEY_SETTINGS_NOTIFICATION_SOUND, ""));

        tap(settings, ApplicationPreferenceKeys.PREF_KEY_SETTINGS_GENERAL_WALK_AND_TEXT);
        // One tap flips each toggle. The second check reads with a default of true, so it passes
        // only if false was actually stored.
        tap(settings, ApplicationPreferenceKeys.PREF_KEY_SETTINGS_NOTIFICATION_FEEDBACK_ENABLED);
        assertTrue(pref(ApplicationPreferenceKeys.PREF_KEY_SETTINGS_GENERAL_WALK_AND_TEXT));
        assertFalse(new SharedPreferencesService(app())
                .getBoolean(ApplicationPreferenceKeys.PREF_KEY_SETTINGS_NOTIFICATION_FEEDBACK_ENABLED, true));

        // Changing the VPN setting drops the XMPP connection and makes a new one.
        assertTrue(AppDriver.waitFor(() -> app().isConnected(), 20000));
        // The list allows reads while the receiver adds to it.
        final List<Intent> changes = new CopyOnWriteArrayList<>();
        // The receiver is registered before the VPN tap so that the change broadcast is not
        // missed.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent);
            }
        }, new IntentFilter(ApplicationIntents.ACTION_MESSANGER_CONNECTION_CHANGE_BROADCAST));
        tap(settings, ApplicationPreferenceKeys.PREF_KEY_SETTINGS_GENERAL_USE_VPN_SECURITY);
        assertTrue(pref(ApplicationPreferenceKeys.PREF_KEY_SETTINGS_GENERAL_USE_VPN_SECURITY));
        // Passing needs both a new connection and at least one connection-change broadcast.
        assertTrue(AppDriver.waitFor(() -> app().isConnected() && !changes.isEmpty(), 20000));

        // A settings screen that is gone no longer follows the preferences.
        Robolectric.buildActivity(ScreenSettings.class).setup().pause().stop().destroy();
        new SharedPreferencesService(app()).putBoolean(ApplicationPreferenceKeys.PREF_KEY_SETTINGS_GENERAL_USE_VPN_SECURITY, false);
        AppDriver.idle();
    }

    @Test
    public void choosingAnotherDeviceFetchesItAndReconnectsAsIt() throws Exception {
        TestAccounts account = TestAccounts.create("switch");
        // This creates a second backend device with the alias "Tablet" and an empty phone, and
        // keeps its id from the JSON answer.
        String tablet = new JSONObject(TestAccounts.call("POST", "user/device", ConfigurationPreferences.USER_API_KEY,
                new JSONObject().put("username", account.email).put("password", account.password).put("type", "vduo")
                        .put("alias", "Tablet").put("phone", ""))).getString("id");
        TestAccounts friend = TestAccounts.create("tabletfriend");
        // The friend goes only into the tablet's roster, so the phone's roster is empty below.
        befriendOnDevice(account, tablet, friend);
        account.signInOnPhone(app());
        new User(app()).setAvailableDeivesArray(Arrays.asList(new DeviceItem("Mobile", account.deviceId, "vduo", true),
                new DeviceItem("Tablet", tablet, "vduo", true)));
        // A primary DID is set so that its removal can later show that a device was fetched.
        new Message(app()).setPrimaryDid("3055550100");

        Activity home = openHome(mDriver);
        assertTrue(AppDriver.waitFor(() -> app().isConnected(), 20000));
        assertTrue(app().fetchRoster().isEmpty());
        Activity settings = openSettings(mDriver, home);
        ListPreference accounts = (ListPreference) preference(settings, ApplicationPreferenceKeys.PREF_KEY_SETTINGS_ACCOUNT);
        assertEquals("Mobile", accounts.getSummary());
        // Entries follow the order of the stored device list, so index 0 is the phone and index 1
        // is the tablet.
        assertEquals(Arrays.asList("Mobile", "Tablet"), Arrays.asList(accounts.getEntries()));

        // The current device again: nothing is fetched.
        tap(settings, ApplicationPreferenceKeys.PREF_KEY_SETTINGS_ACCOUNT);
        ((AlertDialog) accounts.getDialog()).getListView().performItemClick(null, 0, 0);
        // Choosing the current device must keep the DID. The 1000 ms wait is expected to time out,
        // because nothing is fetched.
        assertFalse(AppDriver.waitFor(() -> !new Message(app()).hasPrimaryDid(), 1000));

        tap(settings, ApplicationPreferenceKeys.PREF_KEY_SETTINGS_ACCOUNT);
        ((AlertDialog) accounts.getDialog()).getListView().performItemClick(null, 1, 1);
        // Choosing index 1 switches the stored device id to the tablet.
        assertTrue(AppDriver.waitFor(() -> tablet.equals(new User(app()).getDeviceId()), 20000));
        String tabletName = new JSONObject(TestAccounts.call("GET", "user/device", ConfigurationPreferences.USER_API_KEY,
                new JSONObject().put("username", account.email).put("password", account.password).put("deviceid", tablet)))
                .getJSONObject("sipcred").getString("name");
        // The SIP username must equal the name in the backend's sipcred record for the tablet.
        assertEquals(tabletName, new Message(app()).getSipUsername());
        assertFalse(new Message(app()).hasPrimaryDid());
        assertEquals("Tablet", accounts.getSummary());
        // Logged in again as the tablet, whose roster holds the friend.
        assertTrue(AppDriver.waitFor(() -> app().isConnected() && !app().fetchRoster().isEmpty(), 20000));
        assertEquals(friend.jid(), app().fetchRoster().get(0).getJid());
    }

    @Test
    public void logoutWithDeleteHistoryAsksThenClearsEverythingAndShowsSignIn() throws Exception {
        TestAccounts friend = TestAccounts.create("logoutfriend");
        // One incoming message from the friend is saved so the logout can be shown to delete it.
        signedIn("logout").befriend(friend);
        MessageItem message = new MessageItem(MessageItem.MESSAGE_TYPE.TYPE_INCOMING_TEXT);
        message.setAddress(friend.jid());
        message.setMessageText("see you");
        app().saveMessage(message);

        Activity home = openHome(mDriver);
        assertTrue(AppDriver.waitFor(() -> app().isConnected() && !app().fetchRoster().isEmpty(), 20000));
        Activity settings = openSettings(mDriver, home);
        // This turns on delete-history-on-sign-out before logging out.
        tap(settings, ApplicationPreferenceKeys.PREF_KEY_SETTINGS_GENERAL_DELETE_HISTORY_ON_SIGN_OUT);
        tap(settings, ApplicationPreferenceKeys.PREF_KEY_SETTINGS_LOGOUT);
        // Logout finishes the settings screen, and the confirmation is then shown over home.
        assertTrue(settings.isFinishing());

        assertTrue(dialogTexts(), dialogTexts().contains(home.getString(R.string.string_logout_delete_history_message)));
        click(dialog().getWindow().getDecorView(), R.id.custom_dialog_positive_button);
        assertTrue(home.isFinishing());
        // follow() returns the screen that comes next, which must be sign-in.
        assertTrue(mDriver.follow() instanceof ScreenSignIn);
        assertFalse(app().isConnected());
        assertFalse(new Message(app()).hasPhoneAccount());
        assertTrue(app().fetchRoster().isEmpty());
        assertTrue(app().fetchMessagesForAddress(friend.jid()).isEmpty());
    }
}
