/*
 * Robolectric tests drive the chat screen through a ChatFixture that holds the app, the home and
 * chat activities, and XMPP peers that play the friends. Each test checks three things: what a
 * peer receives, what the app stores, and what the screen shows. Each test builds its own fixture
 * in f, and tearDown closes it. The view and storage helpers read whatever chat activity f.chat
 * holds, so they only work after openChat. Waits go through AppDriver.waitFor with timeouts.
 * Delayed sends are moved forward by idling the main looper for a set duration instead of waiting
 * in real time.
 */
package org.alvalix.velvalin.screens;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import org.alvalix.backend.Backend;
import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.ChatFixture;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.XmppPeer;
import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.velvalin.models.RosterItem;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.velvalin.nettalktext.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenChatTest {

    /**
     * Fixture for the running test. It stays null until a test assigns it, which is why tearDown
     * checks it before closing.
     */
    private ChatFixture f;

    @After
    public void tearDown() {
        if (f != null) {
            f.close();
        }
    }

    /**
     * Views are looked up on every call rather than cached, so after back and openChat the helpers
     * read the chat activity f.chat holds now.
     */
    private EditText field() {
        return (EditText) f.chat.get().findViewById(R.id.screen_chat_text_field);
    }

    private View sendButton() {
        return f.chat.get().findViewById(R.id.screen_chat_send_button);
    }

    /**
     * Types and sends in one step, then idles so the work posted by the click runs before the next
     * assertion.
     */
    private void type(String text) {
        field().setText(text);
        sendButton().performClick();
        AppDriver.idle();
    }

    /**
     * Reads what the app persisted for the friend at that fixture index, not what the list shows,
     * so tests can tell storage apart from display.
     */
    private List<MessageItem> stored(int friend) {
        return f.app.fetchMessagesForAddress(f.jid(friend));
    }

    private static String string(int id) {
        return AppDriver.context().getString(id);
    }

    /**
     * Idles after the click so the dialog button's action has run before the caller asserts.
     */
    private static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        AppDriver.idle();
    }

    /**
     * Polls for up to 5 s until the app has fetched the friend's public key. The send test waits
     * on this before it sends anything.
     */
    private void waitForKey(int friend) throws Exception {
        final String jid = f.jid(friend);
        assertTrue(AppDriver.waitFor(() -> f.app.fetchPublicKeyForAddress(jid) != null, 5000));
    }

    @Test
    public void openChatShowsTitleStoredThreadLastActiveAndFetchesTheKey() throws Exception {
        f = new ChatFixture("friend");
        f.startHome();
        // The text is stored before the chat opens, so finding it in the list later proves the
        // screen loads the stored thread.
        f.peers.get(0).sendText(f.me, "stored before opening");
        assertTrue(AppDriver.waitFor(() -> stored(0).size() == 1, 10000));
        // Offline for a second, so the server keeps a last-activity time for the friend.
        f.peers.get(0).disconnect();
        Thread.sleep(1100);

        ScreenChat chat = f.openChat(0);

        assertEquals(f.friends.get(0).email, chat.getTitle().toString());
        assertTrue(AppDriver.texts(f.chatList()).contains("stored before opening"));
        // The subtitle arrives asynchronously, so the test waits for it before matching. The
        // pattern accepts any whole number of seconds.
        assertTrue(AppDriver.waitFor(() -> chat.getSupportActionBar().getSubtitle() != null, 5000));
        assertTrue(chat.getSupportActionBar().getSubtitle().toString().matches("Last active \\d+s"));
        waitForKey(0);
    }

    @Test
    public void sendTextReachesThePeerDecryptedIsStoredShownAndPushed() throws Exception {
        f = new ChatFixture("friend");
        // The token is registered before the app starts, and the backend lookup later uses it to
        // find the push this send causes.
        String token = f.peers.get(0).registerPushToken();
        f.startHome();
        f.openChat(0);
        waitForKey(0);

        // The send button follows the field: disabled while empty, enabled with text, and disabled
        // again once cleared.
        assertFalse(sendButton().isEnabled());
        field().setText("hello there");
        assertTrue(sendButton().isEnabled());
        field().setText("");
        assertFalse(sendButton().isEnabled());
        field().setText("hello there");
        assertTrue(sendButton().isEnabled());
        sendButton().performClick();
        AppDriver.idle();

        // got.text is the readable text the peer received. The nickname extension carries the
        // sender's email.
        XmppPeer.Received got = f.peers.get(0).receive(10000);
        assertEquals("hello there", got.text);
        assertEquals(f.me.jid(), got.from);
        assertEquals(f.me.email, got.extensions.get("nickname"));
        // After sending, the field is cleared and the newest stored item is outgoing text.
        assertEquals("", field().getText().toString());
        MessageItem last = stored(0).get(stored(0).size() - 1);
        assertEquals("hello there", last.getMessageText());
        assertEquals(MessageItem.MESSAGE_TYPE.TYPE_OUTOING_TEXT.getId(), last.getType());
        assertTrue(AppDriver.texts(f.chatList()).contains("hello there"));
        Backend backend = TestAccounts.backend();
        // Exactly one push for the token, sent from the account's SIP name with the localized XMPP
        // message string.
        assertTrue(AppDriver.waitFor(() -> backend.pushes(token).size() == 1, 5000));
        assertEquals(f.me.sipName(), backend.pushes(token).get(0).addressFrom);
        assertEquals(string(R.string.string_pushservice_xmpp_message), backend.pushes(token).get(0).message);
    }

    @Test
    public void sendWhileOfflineShowsNotConnectedAndReconnects() throws Exception {
        f = new ChatFixture("friend");
        f.startHome();
        f.openChat(0);
        f.app.disconnect();
        // The test waits until the app reports itself offline, so the send below really meets a
        // disconnected state.
        assertTrue(AppDriver.waitFor(() -> !f.app.isConnected(), 5000));

        type("not yet");

        // The not-connected dialog shows and nothing is stored. The app then gets back online
        // within 20 s without the test reconnecting it.
        assertTrue(AppDriver.texts(ChatFixture.latestDialog().getWindow().getDecorView())
                .contains(string(R.string.string_unable_to_send_message_not_connected)));
        assertTrue(stored(0).isEmpty());
        assertTrue(AppDriver.waitFor(() -> f.app.isConnected(), 20000));
    }

    @Test
    public void receivedTextIsShownInTheOpenChatAndCountedUntilLeft() throws Exception {
        f = new ChatFixture("friend");
        f.startHome();
        f.openChat(0);

        f.peers.get(0).sendText(f.me, "are you there?");

        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(f.chatList()).contains("are you there?"), 10000));
        // The text went to the open chat inside the app, in no broadcast other apps can receive.
        assertTrue(shadowOf(f.app).getBroadcastIntents().stream()
                .noneMatch(sent -> sent.hasExtra(ApplicationIntents.EXTRA_MESSANGER_MESSAGE_OBJ)));
        // The message is stored as incoming. Its count is 1 while the chat is open and drops to 0
        // only after back, so leaving the chat is what clears it.
        MessageItem item = stored(0).get(0);
        assertEquals("are you there?", item.getMessageText());
        assertEquals(MessageItem.MESSAGE_TYPE.TYPE_INCOMING_TEXT.getId(), item.getType());
        assertEquals(1, f.app.fetchMessageCountForAddress(f.jid(0)));
        f.back();
        assertEquals(0, f.app.fetchMessageCountForAddress(f.jid(0)));
    }

    /** Sets the contact's send delay through the home row's long-press options: 10 seconds. */
    private void setDelayOfFirstRow() {
        // Calls the long-click listener directly with the first visible child, opens the delay
        // option, then picks the first entry of the list dialog. Row 0 must therefore be the
        // contact that openChat(0) opens later.
        ListView list = f.homeList();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        f.home.get().findViewById(R.id.view_roster_more_options_delay).performClick();
        ListView options = (ListView) ChatFixture.latestDialog().findViewById(R.id.custom_list_dialog_list_view);
        options.performItemClick(null, 0, 0);
        AppDriver.idle();
    }

    @Test
    public void sendWithDelaySendsWhenTheCountdownEnds() throws Exception {
        f = new ChatFixture("friend");
        f.startHome();
        setDelayOfFirstRow();
        f.openChat(0);

        // With a delay set, sending opens a countdown dialog that shows the text instead of
        // sending it at once.
        type("after the countdown");

        Dialog countdown = ChatFixture.latestDialog();
        assertTrue(countdown.isShowing());
        assertTrue(AppDriver.texts(countdown.getWindow().getDecorView()).contains("after the countdown"));
        // Nothing reaches the peer within half a second, so the message is being held.
        assertNull(f.peers.get(0).receive(500));
        // Idling the looper by 5 s moves the countdown forward without real waiting. Of the 10 s
        // delay, 5 s are left, and a tick landing on the boundary can show 4, hence the pattern
        // 0[45].
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(((android.widget.TextView) countdown.findViewById(R.id.custom_dialog_title)).getText().toString()
                .matches("Sending in 0[45] seconds"));
        // Six more seconds make 11 in total, past the delay, so the dialog closes and the text
        // goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertFalse(countdown.isShowing());
        assertEquals("after the countdown", f.peers.get(0).receive(10000).text);
    }

    @Test
    public void delayUndoCancelsAndSendSendsAtOnce() throws Exception {
        f = new ChatFixture("friend");
        f.startHome();
        setDelayOfFirstRow();
        f.openChat(0);

        type("changed my mind");
        // The negative button cancels. Even after 11 s nothing is sent or stored, and the text is
        // back in the field.
        click(ChatFixture.latestDialog(), R.id.custom_dialog_negative_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertNull(f.peers.get(0).receive(1000));
        assertTrue(stored(0).isEmpty());
        assertEquals("changed my mind", field().getText().toString());

        type("right now");
        // The positive button sends at once. Idling 11 s afterwards and receiving nothing shows
        // the countdown sends no second copy, and only one message is stored.
        click(ChatFixture.latestDialog(), R.id.custom_dialog_positive_button);
        assertEquals("right now", f.peers.get(0).receive(10000).text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(f.peers.get(0).receive(1000));
        assertEquals(1, stored(0).size());
    }

    @Test
    public void draftIsKeptShownOnHomeRestoredAndDeletedWhenEmpty() throws Exception {
        f = new ChatFixture("friend");
        f.startHome();
        f.openChat(0);
        // The text is typed but never sent, and leaving the chat keeps it as a draft.
        field().setText("half written");

        f.back();
        // The home row shows a draft marker, reopening restores the text, and clearing it before
        // leaving hides the marker again.
        assertEquals(View.VISIBLE, homeRowDraft());
        f.openChat(0);
        assertEquals("half written", field().getText().toString());
        field().setText("");
        f.back();
        assertEquals(View.GONE, homeRowDraft());
    }

    private int homeRowDraft() {
        // Builds a fresh row for position 0 from the adapter rather than reading an on-screen
        // child, so it reflects the adapter's current data.
        View row = f.homeList().getAdapter().getView(0, null, f.homeList());
        return row.findViewById(R.id.cell_roster_item_draft).getVisibility();
    }

    /** Long-presses the rows (the list's long-click listener), then picks the contextual bar item. */
    private void contextual(int menuId, int... positions) throws Exception {
        // Each long-press adds its position to the selection. The running action mode and its
        // callback are then read from AbsListView's private fields, and the menu item is clicked
        // through the callback as a tap on the bar would be.
        ListView list = f.chatList();
        for (int position : positions) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        }
        ActionMode mode = (ActionMode) field(AbsListView.class, "mChoiceActionMode").get(list);
        AbsListView.MultiChoiceModeListener bar =
                (AbsListView.MultiChoiceModeListener) field(AbsListView.class, "mMultiChoiceModeCallback").get(list);
        bar.onActionItemClicked(mode, mode.getMenu().findItem(menuId));
        AppDriver.idle();
    }

    /**
     * Finds a field declared on exactly that class and makes it accessible. NoSuchFieldException
     * propagates if the class has no such field.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void selectedMessagesAreCopiedDeletedAndForwarded() throws Exception {
        f = new ChatFixture("friend", "other");
        f.startHome();
        // The friend's row is found by jid, so the test does not depend on the order of the home
        // list.
        int row = rowOf(f.jid(0));
        f.openChat(row);
        f.peers.get(0).sendText(f.me, "forward me");
        // The test waits for the incoming message before sending. That puts the received text at
        // position 0 and the sent text at position 1.
        assertTrue(AppDriver.waitFor(() -> f.chatList().getAdapter().getCount() == 1, 10000));
        type("sent now");
        assertEquals("sent now", f.peers.get(0).receive(10000).text);

        // Copy joins the selected texts in list order, each followed by a space, which gives
        // "forward me sent now ".
        contextual(R.id.menu_chat_contextual_copy, 0, 1);
        ClipboardManager clipboard = (ClipboardManager) f.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("forward me sent now ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Deleting position 1 removes the sent message from both storage and the list.
        contextual(R.id.menu_chat_contextual_delete, 1);
        assertEquals(1, stored(0).size());
        assertEquals("forward me", stored(0).get(0).getMessageText());
        assertEquals(1, f.chatList().getAdapter().getCount());

        // Forward starts a picker for a result. The test builds ScreenHome from that intent, picks
        // the other friend and confirms. It then hands the picker's result code and intent back to
        // the chat by hand.
        contextual(R.id.menu_chat_contextual_forward, 0);
        ShadowActivity.IntentForResult picker = shadowOf(f.chat.get()).getNextStartedActivityForResult();
        ActivityController<ScreenHome> pick = Robolectric.buildActivity(ScreenHome.class, picker.intent).setup();
        ListView list = (ListView) pick.get().findViewById(R.id.screen_home_list_view);
        int other = rowOf(list, f.jid(1));
        list.performItemClick(list.getChildAt(other), other, other);
        click(ChatFixture.latestDialog(), R.id.custom_dialog_positive_button);
        assertTrue(pick.get().isFinishing());
        shadowOf(f.chat.get()).receiveResult(picker.intent, shadowOf(pick.get()).getResultCode(),
                shadowOf(pick.get()).getResultIntent());

        // The forwarded text carries the forward prefix, reaches the second friend and is stored
        // under that friend.
        assertEquals(string(R.string.string_forward_initials) + "forward me", f.peers.get(1).receive(10000).text);
        assertEquals(1, stored(1).size());
        // The forwarded copy leaves the message shown here as it was.
        MessageItem shown = (MessageItem) f.chatList().getAdapter().getItem(0);
        assertEquals("forward me", shown.getMessageText());
        assertEquals(f.jid(0), shown.getAddress());
    }

    private int rowOf(String jid) {
        return rowOf(f.homeList(), jid);
    }

    /**
     * A linear scan by jid. An AssertionError naming the jid fails the test when no row matches.
     */
    private static int rowOf(ListView list, String jid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((RosterItem) list.getAdapter().getItem(i)).getJid().equals(jid)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + jid);
    }
}
