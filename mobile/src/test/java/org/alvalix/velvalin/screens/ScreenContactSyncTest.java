package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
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

    private final Messanger app = (Messanger) AppDriver.context();
    private final AppDriver driver = new AppDriver();
    private final Backend backend = TestAccounts.backend();
    private AddressBook book;
    private TestAccounts friend;
    private TestAccounts me;

    @Before
    public void setUp() throws Exception {
        CustomDialog.dismiss();
        book = AddressBook.install();
        friend = TestAccounts.create("friend");
        me = TestAccounts.create("sync").signInOnPhone(app);
    }

    @After
    public void tearDown() {
        CustomDialog.dismiss();
        app.disconnect();
    }

    private void fillBook() {
        book.add("Friend", null, friend.email);
        book.add("Stranger", "+1 212 555 0100", null);
    }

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
        assertTrue(AppDriver.waitFor(() -> app.getContactService().getObservableContacts().getList().size() == 2, 5000));

        driver.start(new android.content.Intent(app, ScreenHome.class));
        assertTrue(AppDriver.waitFor(() -> dialogTitled(R.string.string_contact_sync_message_title) != null, 5000));
        click(dialogTitled(R.string.string_contact_sync_message_title), R.id.custom_dialog_positive_button);
        Activity sync = driver.follow();
        assertTrue(sync instanceof ScreenContactSync);

        assertTrue(AppDriver.waitFor(() -> dialogTitled(R.string.string_success) != null, 10000));
        assertEquals(2, new org.json.JSONArray(backend.contacts(me.email)).length());
        click(dialogTitled(R.string.string_success), R.id.custom_dialog_positive_button);
        assertTrue(sync.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
        String jid = friend.jid();
        assertTrue(AppDriver.waitFor(() -> rosterHolds(jid), 15000));
    }

    @Test
    public void uploadFromTheDrawerWaitsUntilTheContactsHaveLoaded() throws Exception {
        CountDownLatch loading = new CountDownLatch(1);
        book.gate = loading;
        fillBook();
        // The home prompt comes first; Cancel it and go through the drawer.
        ScreenHome home = (ScreenHome) driver.start(new android.content.Intent(app, ScreenHome.class));
        click(dialogTitled(R.string.string_contact_sync_message_title), R.id.custom_dialog_negative_button);

        ListView drawer = (ListView) home.findViewById(R.id.screen_home_side_menu);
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
        assertEquals(app.getString(R.string.string_finding), button.getText().toString());
        assertEquals(0, new org.json.JSONArray(backend.contacts(me.email)).length());

        loading.countDown();
        assertTrue(AppDriver.waitFor(() -> dialogTitled(R.string.string_success) != null, 10000));
        assertEquals(2, new org.json.JSONArray(backend.contacts(me.email)).length());
    }

    @Test
    public void cancelledPromptDoesNotComeBack() throws Exception {
        driver.start(new android.content.Intent(app, ScreenHome.class));
        click(dialogTitled(R.string.string_contact_sync_message_title), R.id.custom_dialog_negative_button);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        new AppDriver().start(new android.content.Intent(app, ScreenHome.class));
        assertTrue(dialogTitled(R.string.string_contact_sync_message_title) == null);
    }
}
