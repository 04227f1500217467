/*
 * Robolectric tests of uploading the phone's address book to the backend and of matched friends
 * then appearing in the roster. setUp installs a fresh AddressBook and creates two accounts.
 * fillBook signs in and adds one contact with the friend's email and one with only a phone number,
 * so a full upload counts 2. Dialogs are found by title from ShadowDialog's latest dialog.
 * uploaded() counts the JSON array the backend holds for the account. Dialogs are dismissed before
 * and after each test, and the shared app is disconnected afterwards.
 */
package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.alvalix.backend.Backend;
import org.alvalix.velvalin.AddressBook;
import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.models.DrawerMenuItem;
import org.alvalix.velvalin.models.RosterItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.velvalin.nettalktext.R;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenContactSyncTest {

    /**
     * The application context shared by every test, which is why tearDown disconnects it.
     */
    private final Messanger app = (Messanger) AppDriver.context();
    private final AppDriver driver = new AppDriver();
    private final Backend backend = TestAccounts.backend();
    private AddressBook book;
    private TestAccounts friend;
    private TestAccounts me;

    @Before
    public void setUp() throws Exception {
        // Dismissing first keeps a dialog from an earlier test from matching dialogTitled in this
        // one.
        CustomDialog.dismiss();
        book = AddressBook.install();
        friend = TestAccounts.create("friend");
        me = TestAccounts.create("sync");
    }

    @After
    public void tearDown() {
        CustomDialog.dismiss();
        app.disconnect();
    }

    private void fillBook() {
        me.signInOnPhone(app);
        book.add("Friend", null, friend.email);
        book.add("Stranger", "+1 212 555 0100", null);
    }

    /** How many contacts the backend got from this account. */
    private int uploaded() {
        // Turns JSONException into an unchecked exception so this can be called inside waitFor
        // lambdas.
        try {
            return new org.json.JSONArray(backend.contacts(me.email)).length();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the latest dialog only if it is showing and its title equals the localized string,
     * and null otherwise, so waitFor can poll it.
     */
    private static Dialog dialogTitled(int title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView view = (TextView) dialog.findViewById(R.id.custom_dialog_title);
        return view != null && view.getText().toString().equals(AppDriver.context().getString(title)) ? dialog : null;
    }

    private static void click(Dialog dialog, int button) {
        ((Button) dialog.findViewById(button)).performClick();
    }

    private boolean rosterHolds(String jid) {
        for (RosterItem each : app.fetchRoster()) {
            if (each.getJid().equals(jid)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void homePromptStartUploadsTheBookAndTheRosterGetsTheFriend() throws Exception {
        fillBook();
        // The contact service has to have loaded both entries before home starts, so the prompt's
        // upload includes them.
        assertTrue(AppDriver.waitFor(() -> app.getContactService().getObservableContacts().getList().size() == 2, 5000));

        Activity home = driver.start(new android.content.Intent(app, ScreenHome.class));
        assertTrue(AppDriver.waitFor(() -> dialogTitled(R.string.string_contact_sync_message_title) != null, 5000));
        click(dialogTitled(R.string.string_contact_sync_message_title), R.id.custom_dialog_positive_button);
        Activity sync = driver.follow();
        assertTrue(sync instanceof ScreenContactSync);

        // A success dialog appears and the backend holds both contacts. Pressing its OK finishes
        // the sync screen with RESULT_OK.
        assertTrue(AppDriver.waitFor(() -> dialogTitled(R.string.string_success) != null, 10000));
        assertEquals(2, uploaded());
        click(dialogTitled(R.string.string_success), R.id.custom_dialog_positive_button);
        assertTrue(sync.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
        String jid = friend.jid();
        // Only the contact carrying the friend's email can match an account, and that friend
        // reaches the roster.
        assertTrue(AppDriver.waitFor(() -> rosterHolds(jid), 15000));

        // A friend added to the account's roster on the server after the upload shows without a pull.
        driver.back();
        me.befriend(TestAccounts.create("later"));
        ListView rows = (ListView) home.findViewById(R.id.screen_home_list_view);
        // Two rows: the synced friend plus the one befriended on the server.
        assertTrue(AppDriver.waitFor(() -> rows.getAdapter().getCount() == 2, 15000));
    }

    @Test
    public void uploadFromTheDrawerWaitsUntilTheContactsHaveLoaded() throws Exception {
        CountDownLatch loading = new CountDownLatch(1);
        // book.gate holds contact loading on this latch until the test counts it down.
        book.gate = loading;
        fillBook();
        // The home prompt comes first; Cancel it and go through the drawer.
        ScreenHome home = (ScreenHome) driver.start(new android.content.Intent(app, ScreenHome.class));
        click(dialogTitled(R.string.string_contact_sync_message_title), R.id.custom_dialog_negative_button);

        ListView drawer = (ListView) home.findViewById(R.id.screen_home_side_menu);
        // Clicks every drawer entry whose launch class is ScreenContactSync.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof DrawerMenuItem && ((DrawerMenuItem) item).getLaunchClass() == ScreenContactSync.class) {
                drawer.performItemClick(null, i, i);
            }
        }
        Activity sync = driver.follow();
        Button button = (Button) sync.findViewById(R.id.screen_contact_sync_button);
        button.performClick();
        AppDriver.idle();
        // While loading is held, the button shows the finding label and nothing has been uploaded.
        assertEquals(app.getString(R.string.string_finding), button.getText().toString());
        assertEquals(0, uploaded());

        // Releasing the latch lets loading finish, and the upload then completes with both
        // contacts.
        loading.countDown();
        assertTrue(AppDriver.waitFor(() -> dialogTitled(R.string.string_success) != null, 10000));
        assertEquals(2, uploaded());
    }

    @Test
    public void cancelledPromptDoesNotComeBack() throws Exception {
        me.signInOnPhone(app);
        driver.start(new android.content.Intent(app, ScreenHome.class));
        click(dialogTitled(R.string.string_contact_sync_message_title), R.id.custom_dialog_negative_button);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second driver starts a new home, and the cancelled prompt stays away, so the cancel
        // outlives the activity.
        new AppDriver().start(new android.content.Intent(app, ScreenHome.class));
        assertTrue(dialogTitled(R.string.string_contact_sync_message_title) == null);
    }

    @Test
    public void uploadOnSignInSettingUploadsRightAfterSignIn() throws Exception {
        // Turns on upload-at-sign-in in default preferences before signing in through the launcher
        // screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_settings_general_upload_contacts_on_sign_in", true).commit();
        book.add("Friend", null, friend.email);
        assertTrue(AppDriver.waitFor(() -> app.getContactService().getObservableContacts().getList().size() == 1, 5000));

        Activity signIn = driver.start(AppDriver.launcherIntent());
        ((EditText) signIn.findViewById(R.id.fragment_sign_in_field_username)).setText(me.email);
        ((EditText) signIn.findViewById(R.id.fragment_sign_in_field_password)).setText(me.password);
        signIn.findViewById(R.id.fragment_sign_in_field_velvalin_signin).performClick();

        // The upload happens during sign-in with no prompt. Home follows, and it shows no sync
        // prompt.
        assertTrue(AppDriver.waitFor(() -> uploaded() == 1, 15000));
        assertTrue(driver.follow() instanceof ScreenHome);
        assertTrue(dialogTitled(R.string.string_contact_sync_message_title) == null);
        String jid = friend.jid();
        assertTrue(AppDriver.waitFor(() -> rosterHolds(jid), 15000));
    }
}
