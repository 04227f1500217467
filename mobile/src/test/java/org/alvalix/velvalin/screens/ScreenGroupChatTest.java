/*
 * Tests the group chat screen on Robolectric against a live XMPP server. The first test makes the
 * room appear in the phone's roster through a second client of the same account. It then opens the
 * room from the home list and trades messages with a separate member client, checking what the app
 * stores. The second test opens the screen directly without connecting and checks that stored
 * history shows with no room object. Both tests first call signInWithThread, which saves one
 * incoming "Earlier words" message for the room before any screen starts. The room name carries
 * the current time, so each run gets a new room.
 */
package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.XmppPeer;
import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.models.DelayItem;
import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.sqlite.DbAdapterDelay;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.velvalin.nettalktext.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenGroupChatTest {

    /**
     * The application cast to Messanger; both tests and the helper use it to save and fetch
     * messages and to disconnect.
     */
    private final Messanger app = (Messanger) AppDriver.context();
    /** A room of this run, made by the first to join. */
    private final String room = "team" + System.currentTimeMillis() + "@conference." + ConfigurationPreferences.DOMAIN_XMPP_SERVICE_NAME;

    @Test
    public void twoUsersInTheRowsRoomSeeEachOthersMessages() throws Exception {
        TestAccounts account = TestAccounts.create("group");
        XmppPeer member = XmppPeer.connect(TestAccounts.create("member"));
        // Another client of the same account puts the room in the roster before the phone connects.
        XmppPeer other = XmppPeer.connect(account);
        try {
            // The entry is made before the phone signs in, so the home list waits for exactly one
            // row, the room.
            Roster.getInstanceFor(other.connection).createEntry(room, "Test room", null);

            signInWithThread(account);
            // A send delay stored for the room's address; the sending loop below advances the main
            // looper 11 seconds after each send, so each held message is released before the
            // member starts reading.
            DelayItem delay = new DelayItem();
            delay.setAddress(room);
            delay.setDelay(DelayItem.DELAY_10_S);
            new DbAdapterDelay(app).saveDelay(delay);

            AppDriver driver = new AppDriver();
            Activity home = driver.start(new Intent(app, ScreenHome.class));
            final ListView rows = (ListView) home.findViewById(R.id.screen_home_list_view);
            // Both conditions must hold within 20 seconds: the app is connected and the room's row
            // has been listed.
            assertTrue(AppDriver.waitFor(() -> app.isConnected() && rows.getAdapter().getCount() == 1, 20000));
            rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
            Activity chat = driver.follow();
            assertTrue(chat instanceof ScreenGroupChat);
            assertFalse(chat.findViewById(R.id.screen_chat_send_button).isEnabled());

            final ListView thread = (ListView) chat.findViewById(R.id.screen_chat_listview);
            assertTrue(AppDriver.waitFor(() -> AppDriver.texts(thread).contains("Earlier words"), 15000));
            // The screen's MultiUserChat is read from its private field; joining finishes after
            // the screen opens, so isJoined is polled.
            final MultiUserChat muc = ReflectionHelpers.getField(chat, "mMuc");
            assertTrue(AppDriver.waitFor(muc::isJoined, 10000));
            // The phone made the room and opens it (the join returns before the room is configured);
            // then the other user can enter.
            MultiUserChat memberRoom = MultiUserChatManager.getInstanceFor(member.connection).getMultiUserChat(room);
            // The member's join fails until the phone's room is set up, and enters turns each
            // failure into false, so waitFor keeps retrying for up to 10 seconds.
            assertTrue(AppDriver.waitFor(() -> enters(memberRoom, "member"), 10000));

            for (String text : new String[]{"Hello room", "Still there?"}) {
                ((EditText) chat.findViewById(R.id.screen_chat_text_field)).setText(text);
                chat.findViewById(R.id.screen_chat_send_button).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            }
            List<String> heard = new ArrayList<>();
            // Reads until two bodies are heard or a 10-second wait returns null; stanzas with no
            // body are skipped and not counted.
            for (Message message; heard.size() < 2 && (message = memberRoom.nextMessage(10000)) != null; ) {
                if (message.getBody() != null) {
                    heard.add(message.getBody());
                }
            }
            assertEquals(Arrays.asList("Hello room", "Still there?"), heard);

            memberRoom.sendMessage("Hi all");
            memberRoom.sendMessage("Yes, here");
            assertTrue(AppDriver.waitFor(() -> AppDriver.texts(thread).containsAll(Arrays.asList("Hi all", "Yes, here")), 10000));
            // Earlier words, two sent, two received (the room's echo of the phone's own is not kept).
            assertEquals(5, app.fetchMessagesForAddress(room).size());
        } finally {
            // Runs even when an assertion fails, so no connection from this test stays open into
            // the next.
            member.disconnect();
            other.disconnect();
            app.disconnect();
        }
    }

    @Test
    public void screenOpensWithoutJoiningWhileXmppIsNotConnected() throws Exception {
        // Signs in and stores history but never waits for a connection, so the screen starts while
        // XMPP is not connected.
        signInWithThread(TestAccounts.create("nogroup"));

        Activity chat = new AppDriver().start(new Intent(app, ScreenGroupChat.class)
                .putExtra(ApplicationIntents.EXTRA_CHAT_INFO_NICK, "Test room")
                .putExtra(ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS, room)
                .putExtra(ApplicationIntents.EXTRA_CHAT_INFO_SHOW_KEYBOARD, false));

        // The screen stays open instead of closing for lack of a connection.
        assertFalse(chat.isFinishing());
        final ListView thread = (ListView) chat.findViewById(R.id.screen_chat_listview);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(thread).contains("Earlier words"), 15000));
        // No MultiUserChat was made, so no join was tried; the history above still loaded from
        // storage.
        assertNull(ReflectionHelpers.getField(chat, "mMuc"));
    }

    /** Whether the user gets into the room; a locked (not yet configured) room is not found. */
    private static boolean enters(MultiUserChat room, String nickname) {
        // Any exception counts as not entered, including a locked room or a timeout.
        try {
            room.join(nickname);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Signs in as a finished sign-in does (contact upload prompt answered) with one stored message from the room. */
    private void signInWithThread(TestAccounts account) {
        // The commit is synchronous, so the device id is stored before any screen reads it.
        account.signInOnPhone(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("_pref_key_contact_upload_service_device_id", account.deviceId).commit();
        // Stored under the room address as incoming text; both tests expect it to appear in the
        // thread.
        MessageItem earlier = new MessageItem(MessageItem.MESSAGE_TYPE.TYPE_INCOMING_TEXT);
        earlier.setAddress(room);
        earlier.setMessageText("Earlier words");
        app.saveMessage(earlier);
    }
}
