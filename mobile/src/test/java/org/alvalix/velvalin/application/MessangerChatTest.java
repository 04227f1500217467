/*
 * Checks, against a connected chat built by ChatFixture, how the app handles texts that a peer
 * sends. It covers which notification appears and under what title, and that turning the feedback
 * preference off stops the notification while the text is still stored. It also checks that an
 * emergency text makes the device vibrate. Each test builds a fresh fixture in setUp and closes it
 * in tearDown.
 */
package org.alvalix.velvalin.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import org.alvalix.velvalin.AddressBook;
import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.ChatFixture;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.XmppPeer;
import org.alvalix.velvalin.models.MessageItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the chat jobs: notifications of incoming texts, emergency texts. */
@RunWith(RobolectricTestRunner.class)
public class MessangerChatTest {

    private final Messanger app = (Messanger) AppDriver.context();
    private TestAccounts me;
    private TestAccounts friend;
    private String friendJid;
    private XmppPeer peer;
    private ChatFixture f;

    @Before
    public void setUp() throws Exception {
        // connect returns the fixture with me signed in and one friend whose peer is logged in, so
        // index 0 selects that friend in each list.
        f = new ChatFixture("friend").connect();
        me = f.me;
        friend = f.friends.get(0);
        friendJid = f.jid(0);
        peer = f.peers.get(0);
    }

    @After
    public void tearDown() {
        f.close();
    }

    /**
     * Counting the stored messages shows a text was handled even when no notification appears.
     */
    private List<MessageItem> stored() {
        return app.fetchMessagesForAddress(friendJid);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under id 300.
        return shadowOf(manager).getNotification(300);
    }

    @Test
    public void incomingTextNotifiesWithTheContactsNameUnlessOff() throws Exception {
        // The contact is added and loaded, and the wait confirms it is known, before the text is
        // sent, so the title check has a contact name to match.
        AddressBook.install().add("Best Friend", null, friend.email);
        app.getContactService().load(true);
        assertTrue(AppDriver.waitFor(() -> app.getContactService().getContactByEmail(friend.email) != null, 5000));

        peer.sendText(me, "ping");
        // (A late notification of the previous test's app may land here first.)
        assertTrue(AppDriver.waitFor(() -> notification() != null
                && "ping".equals(notification().extras.getString(Notification.EXTRA_TEXT)), 10000));
        assertEquals("Best Friend", notification().extras.getString(Notification.EXTRA_TITLE));

        // Clearing the first notification means the null check below passes only if the second
        // text posted none.
        app.clearNotification();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_settings_notification_feedback_enable", false).commit();
        peer.sendText(me, "quiet");
        // Waiting for the second stored message proves the quiet text was handled before its
        // missing notification is asserted.
        assertTrue(AppDriver.waitFor(() -> stored().size() == 2, 10000));
        assertNull(notification());
    }

    @Test
    public void emergencyTextVibrates() throws Exception {
        peer.sendText(me, "!help me!");

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The condition needs both the vibration and the stored message; the next line then checks
        // the text was stored unchanged, exclamation marks included.
        assertTrue(AppDriver.waitFor(() -> shadowOf(vibrator).isVibrating() && stored().size() == 1, 10000));
        assertEquals("!help me!", stored().get(0).getMessageText());
    }
}
