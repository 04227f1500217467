package org.alvalix.velvalin.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.XmppPeer;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.models.MessageItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The phone's half of the watch link: the test plays the watch, handing its requests to the
 * listener service the manifest registers, and reads what the phone puts back.
 */
@RunWith(RobolectricTestRunner.class)
public class DataReceivedHandlerServiceTest {

    /**
     * The Robolectric application cast to Messanger, which every helper and test here uses.
     */
    private final Messanger mApp = (Messanger) AppDriver.context();

    @Before
    public void setUp() {
        // phonePut counts the items put, so each test starts from an empty Wearable state.
        Wearable.clear();
    }

    @After
    public void tearDown() {
        // Disconnecting ends any XMPP session a test opened, so the next test does not start with
        // it.
        mApp.disconnect();
    }

    @SuppressWarnings("unchecked")
    private WearableListenerService listener(String action, String path) throws Exception {
        // The URI's host is the peer node and its path is the request path; setPackage limits the
        // match to this app's services.
        Intent intent = new Intent(action, Uri.parse("wear://" + Wearable.PEER_NODE_ID + path)).setPackage(mApp.getPackageName());
        List<ResolveInfo> found = mApp.getPackageManager().queryIntentServices(intent, 0);
        // An empty list means the manifest declares no service for this action and path.
        assertFalse("no listener service for " + intent, found.isEmpty());
        // The first match's class is loaded by name; create() runs the service's onCreate before
        // it gets any event.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(found.get(0).serviceInfo.name);
        return (WearableListenerService) Robolectric.buildService(cls).create().get();
    }

    private void watchSends(String path, String text) throws Exception {
        listener("com.google.android.gms.wearable.MESSAGE_RECEIVED", path).onMessageReceived(Wearable.messageEvent(path, text));
    }

    private void watchPuts(String path, DataMap map) throws Exception {
        listener("com.google.android.gms.wearable.DATA_CHANGED", path).onDataChanged(Wearable.dataEvents(path, map));
    }

    /** The first item the phone put, which must be at path. */
    private static DataMap phonePut(String path) throws Exception {
        // Waits up to 10000 ms for one item, and exactly one must have been put, so an extra put
        // fails the test.
        List<DataItem> items = Wearable.awaitPutItems(1, 10000);
        assertEquals(1, items.size());
        // The item's URI path is what tells the watch which answer it is.
        assertEquals(path, items.get(0).getUri().getPath());
        return DataMapItem.fromDataItem(items.get(0)).getDataMap();
    }

    /** A signed-in phone, logged in to prosody, with friend in its roster. */
    private TestAccounts connectedWith(TestAccounts friend) throws Exception {
        TestAccounts me = TestAccounts.create("watch").befriend(friend).signInOnPhone(mApp);
        mApp.connect();
        // Polls up to 20000 ms until the app is connected and its roster is not empty, which it
        // can only be once the friend is in it.
        assertTrue(AppDriver.waitFor(() -> mApp.isConnected() && !mApp.fetchRoster().isEmpty(), 20000));
        return me;
    }

    private void store(MessageItem.MESSAGE_TYPE type, String address, String text) {
        // Saved straight into the app's store with no sending; the type marks the message as
        // incoming or outgoing.
        MessageItem message = new MessageItem(type);
        message.setAddress(address);
        message.setMessageText(text);
        mApp.saveMessage(message);
    }

    @Test
    public void homeRequestIsAnsweredWithTheRosterAndLastTexts() throws Exception {
        TestAccounts friend = TestAccounts.create("friend");
        connectedWith(friend);
        store(MessageItem.MESSAGE_TYPE.TYPE_INCOMING_TEXT, friend.jid(), "Are you coming?");
        store(MessageItem.MESSAGE_TYPE.TYPE_OUTOING_TEXT, friend.jid(), "See you at six");

        watchSends("/path_home_activity_reload_request", "requesting home reload");
        List<DataMap> home = phonePut("/path_home_activity_reload_data_received").getDataMapArrayList("key_home_activity_list_data");
        // Two messages with one friend make a single home entry, and it carries the latest text,
        // the outgoing "See you at six".
        assertEquals(1, home.size());
        assertEquals(friend.jid(), home.get(0).getString("key_message_address"));
        assertEquals(friend.email, home.get(0).getString("key_message_name"));
        assertEquals("See you at six", home.get(0).getString("key_message_text"));
    }

    @Test
    public void phoneWithoutAccountAnswersWithTheIntro() throws Exception {
        watchSends("/path_home_activity_reload_request", "requesting home reload");
        // With no account on the phone the answer is an item at /path_intro_show; phonePut's own
        // checks are the assertions.
        phonePut("/path_intro_show");
    }

    @Test
    public void threadRequestIsAnsweredWithTheStoredMessages() throws Exception {
        TestAccounts friend = TestAccounts.create("friend");
        connectedWith(friend);
        store(MessageItem.MESSAGE_TYPE.TYPE_INCOMING_TEXT, friend.jid(), "Are you coming?");
        store(MessageItem.MESSAGE_TYPE.TYPE_OUTOING_TEXT, friend.jid(), "See you at six");

        // The message text is the friend's JID, which names the thread wanted.
        watchSends("/path_chats_messages_request", friend.jid());
        List<DataMap> thread = phonePut("/path_chats_messages_response").getDataMapArrayList("key_chats_messages_data");
        assertEquals(2, thread.size());
        assertEquals("Are you coming?", thread.get(0).getString("key_message_text"));
        // Messages come back in the order stored; incoming is type 1 and outgoing is type 0.
        assertEquals(1, thread.get(0).getInt("key_message_type"));
        assertEquals("See you at six", thread.get(1).getString("key_message_text"));
        assertEquals(0, thread.get(1).getInt("key_message_type"));
        assertEquals(friend.email, thread.get(1).getString("key_message_name"));
    }

    @Test
    public void replyFromTheWatchGoesOverXmppAndIsAnswered() throws Exception {
        TestAccounts friend = TestAccounts.create("friend");
        // The friend connects as its own XMPP peer before the phone, so it is there to receive the
        // reply.
        XmppPeer other = XmppPeer.connect(friend);
        try {
            TestAccounts me = connectedWith(friend);

            DataMap reply = new DataMap();
            reply.putString("key_chats_replay_send_address", friend.jid());
            reply.putString("key_chats_replay_send_message", "On my way");
            watchPuts("/path_chats_replay_send_request", reply);

            // A status of true means the phone reports the reply as sent.
            assertTrue(phonePut("/path_chats_replay_send_response").getBoolean("key_chats_replay_send_status"));
            XmppPeer.Received message = other.receive(10000);
            assertNotNull("the friend got no message", message);
            // startsWith allows a resource after the phone user's JID in the sender.
            assertTrue(message.from.startsWith(me.jid()));
            List<MessageItem> stored = mApp.fetchMessagesForAddress(friend.jid());
            // The reply must also be the last message stored for the friend's thread.
            assertEquals("On my way", stored.get(stored.size() - 1).getMessageText());
        } finally {
            // The friend's connection is closed even when a check fails.
            other.disconnect();
        }
    }

    @Test
    public void replyWithoutTextIsAnsweredAsNotSent() throws Exception {
        // Only an address is given, with no message key, and no account is signed in; the answer's
        // status must be false.
        DataMap reply = new DataMap();
        reply.putString("key_chats_replay_send_address", "friend@localhost");
        watchPuts("/path_chats_replay_send_request", reply);
        assertFalse(phonePut("/path_chats_replay_send_response").getBoolean("key_chats_replay_send_status"));
    }

    @Test
    public void profileRequestIsAnsweredWithTheUserName() throws Exception {
        TestAccounts me = TestAccounts.create("watch").signInOnPhone(mApp);
        // An empty text is enough; the answer carries the signed-in e-mail as the username.
        watchSends("/path_profile_menu_info_request", "");
        assertEquals(me.email, phonePut("/path_profile_menu_info_response").getString("key_profile_menu_info_username"));
    }
}
