/*
 * Tests the options panel that a long press on a roster row opens, through the real dialogs: lock,
 * block, delay and clear chat. Before each test, a new account with one friend is signed in and
 * the home screen waits for a roster of one row. After each test, open dialogs are dismissed and
 * the app disconnected. The helpers read an option button's label text and icon resource id, click
 * an option and drain the looper, and list the stored message texts for an address.
 */
package org.alvalix.velvalin.screens;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.XmppPeer;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.models.MessageItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velvalin.nettalktext.R;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The options panel of a roster row: lock, block, delay and clear chat. */
@RunWith(RobolectricTestRunner.class)
public class ScreenHomeRowOptionsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own driver and home screen.
     */
    private final AppDriver driver = new AppDriver();
    private final Messanger app = (Messanger) AppDriver.context();
    private TestAccounts friend;
    private TestAccounts me;
    private ScreenHome home;
    private ListView roster;

    @Before
    public void openHome() throws Exception {
        friend = TestAccounts.create("friend");
        me = HomeHost.signedInWithFriend(friend);
        home = (ScreenHome) driver.start(new Intent(app, ScreenHome.class));
        roster = HomeHost.rosterOf(home, 1);
    }

    @After
    public void close() {
        CustomDialog.dismiss();
        app.disconnect();
    }

    private String label(int option) {
        // Each option is a view holding its own text and image, looked up inside the option's id.
        return ((TextView) home.findViewById(option).findViewById(R.id.view_roster_more_options_button_text)).getText().toString();
    }

    private int icon(int option) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, to compare
        // with R.drawable ids.
        return shadowOf(((ImageView) home.findViewById(option).findViewById(R.id.view_roster_more_options_button_image)).getDrawable()).getCreatedFromResId();
    }

    private void option(int option) {
        home.findViewById(option).performClick();
        AppDriver.idle();
    }

    /**
     * Message texts for the address, in the order fetchMessagesForAddress returns them.
     */
    private List<String> stored(String jid) {
        List<String> out = new ArrayList<>();
        for (MessageItem each : app.fetchMessagesForAddress(jid)) {
            out.add(each.getMessageText());
        }
        return out;
    }

    @Test
    public void panelLocksBlocksDelaysAndClears() throws Exception {
        // A long press on row 0 shows the panel for the friend, with Lock and Block as the first
        // labels.
        HomeHost.longPress(roster, 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.screen_home_more_options).getVisibility());
        assertEquals("Lock", label(R.id.view_roster_more_options_lock));
        assertEquals("Block", label(R.id.view_roster_more_options_block));

        option(R.id.view_roster_more_options_lock);
        // After a PIN is set, the lock option flips to Unlock with the unlock icon.
        HomeHost.enterPin("1234");
        assertEquals("Unlock", label(R.id.view_roster_more_options_lock));
        assertEquals(R.drawable.roster_more_options_unlock_icon, icon(R.id.view_roster_more_options_lock));

        option(R.id.view_roster_more_options_delay);
        // Picking the second delay option shows 20 seconds on the label, written on the line below
        // "Delay".
        HomeHost.pick(1);
        assertEquals("Delay\n20s", label(R.id.view_roster_more_options_delay));

        option(R.id.view_roster_more_options_block);
        // Blocking asks first; confirming flips the label to Unblock.
        HomeHost.click(HomeHost.dialog(), R.id.custom_dialog_positive_button);
        assertEquals("Unblock", label(R.id.view_roster_more_options_block));
        assertEquals(R.drawable.roster_more_options_unblock_icon, icon(R.id.view_roster_more_options_block));

        // A blocked friend's message is dropped; a stranger's sent after it arrives, so the first was handled by then.
        TestAccounts stranger = TestAccounts.create("stranger");
        String friendJid = friend.jid();
        String strangerJid = stranger.jid();
        try (XmppPeer friendClient = XmppPeer.connect(friend); XmppPeer strangerClient = XmppPeer.connect(stranger)) {
            friendClient.sendWithoutNickname(me, "while blocked");
            friendClient.pingServer();
            strangerClient.sendWithoutNickname(me, "marker");
            assertTrue(AppDriver.waitFor(() -> stored(strangerJid).contains("marker"), 15000));
            // Once the stranger's later message is stored, the blocked friend has no stored
            // message and no count.
            assertTrue(stored(friend.jid()).isEmpty());
            assertEquals(0, app.fetchMessageCountForAddress(friend.jid()));
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The stranger's message raises notification 300, whose text is the marker.
            assertTrue(AppDriver.waitFor(() -> shadowOf(notifications).getNotification(300) != null, 5000));
            assertEquals("marker", shadowOf(notifications).getNotification(300).extras.getString(android.app.Notification.EXTRA_TEXT));

            // The same option with a confirmation unblocks, and the label returns to Block.
            option(R.id.view_roster_more_options_block);
            HomeHost.click(HomeHost.dialog(), R.id.custom_dialog_positive_button);
            assertEquals("Block", label(R.id.view_roster_more_options_block));
            friendClient.sendWithoutNickname(me, "after unblock");
            assertTrue(AppDriver.waitFor(() -> stored(friendJid).contains("after unblock"), 15000));
        }
        // Only the message sent after unblocking counts, so the friend's count is 1.
        assertEquals(1, app.fetchMessageCountForAddress(friend.jid()));
        assertTrue(HomeHost.rowTexts(roster, 0).contains("after unblock"));

        // Deleting the chat, once confirmed, removes the friend's stored messages and the
        // last-message text in the row.
        option(R.id.view_roster_more_options_delete);
        HomeHost.click(HomeHost.dialog(), R.id.custom_dialog_positive_button);
        assertTrue(stored(friend.jid()).isEmpty());
        assertFalse(HomeHost.rowTexts(roster, 0).contains("after unblock"));
    }

    /**
     * Drains the looper, then pops the oldest captured activity start, or null.
     */
    private Intent nextStarted(android.app.Activity activity) {
        AppDriver.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pinIsRequiredThenAskedBeforeTheChatOpensUntilUnlocked() throws Exception {
        String jid = friend.jid();
        HomeHost.longPress(roster, 0);
        option(R.id.view_roster_more_options_lock);
        // An empty PIN is refused with "Required" and the contact stays unlocked.
        assertEquals("Required", HomeHost.pinError(HomeHost.enterPin("")).toString());
        assertEquals("Lock", label(R.id.view_roster_more_options_lock));
        HomeHost.enterPin("2468");
        // Back closes the options panel.
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.screen_home_more_options).getVisibility());

        HomeHost.tap(roster, 0);
        // A wrong PIN shows an error and no chat is started.
        assertEquals("Wrong password", HomeHost.pinError(HomeHost.enterPin("1357")).toString());
        assertNull(nextStarted(home));
        HomeHost.enterPin("2468");
        // The right PIN starts ScreenChat for the friend's address.
        Intent chat = nextStarted(home);
        assertEquals(ScreenChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(jid, chat.getStringExtra(org.alvalix.velvalin.application.ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS));

        HomeHost.longPress(roster, 0);
        option(R.id.view_roster_more_options_lock);
        // Unlocking also needs the PIN; a wrong one is refused.
        assertEquals("Wrong password", HomeHost.pinError(HomeHost.enterPin("1111")).toString());
        HomeHost.enterPin("2468");
        assertEquals("Lock", label(R.id.view_roster_more_options_lock));
        assertEquals(R.drawable.roster_more_options_lock_icon, icon(R.id.view_roster_more_options_lock));
        home.onBackPressed();
        // Once unlocked, a tap opens the chat with no PIN dialog.
        HomeHost.tap(roster, 0);
        assertEquals(ScreenChat.class.getName(), nextStarted(home).getComponent().getClassName());
    }
}
