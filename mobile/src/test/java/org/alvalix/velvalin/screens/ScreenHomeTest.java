/*
 * Tests the home screen's roster list on Robolectric through ChatFixture, which holds the
 * signed-in app, the started home screen and the connected peers, and is closed after each test.
 * The tests cover the empty-list fragment, pull to refresh, roster changes made on the server, a
 * row's message, date and unread badge, quick replies from a swipe, and the prompt for a sender
 * not in the roster. Gestures are built by drag, which sends a down event, evenly spaced moves and
 * an up event through dispatchTouchEvent. The screen's own touch handling therefore decides what
 * each gesture does.
 */
package org.alvalix.velvalin.screens;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.ChatFixture;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.XmppPeer;
import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.fragments.FragmentNotRosterItems;
import org.jivesoftware.smack.roster.Roster;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velvalin.nettalktext.R;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenHomeTest {

    /**
     * Set inside each test; tearDown closes it only when set, so a test that fails before making
     * one still tears down.
     */
    private ChatFixture f;

    @After
    public void tearDown() {
        if (f != null) {
            f.close();
        }
    }

    private static String string(int id) {
        return AppDriver.context().getString(id);
    }

    private static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        AppDriver.idle();
    }

    /** A finger's drag on the view from (x, y) by (dx, dy), in even steps 10 ms apart. */
    private static void drag(View view, float x, float y, float dx, float dy, int steps) {
        // Every event of the gesture shares this down time, and each event time is counted from
        // it.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= steps; step++) {
            // Move number step lies step/steps of the way along; for the pull, with 10 steps and
            // dy 400, the moves go 40 px lower each time and reach y + 400 at 100 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * step, MotionEvent.ACTION_MOVE,
                    x + dx * step / steps, y + dy * step / steps, 0));
        }
        // The up event lands at the end point, 10 ms after the last move.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * (steps + 1), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The user's pull down on the home screen (over the empty view, when shown). */
    private static void pull(ScreenHome home) {
        View decor = home.getWindow().getDecorView();
        // Starts at the middle of the window's width, a third of the way down, and drags 400 px
        // straight down in 10 moves.
        drag(decor, decor.getWidth() / 2f, decor.getHeight() / 3f, 0, 400, 10);
    }

    @Test
    public void homeListsTheRosterWithLatestMessageDateAndUnreadBadge() throws Exception {
        f = new ChatFixture();
        ScreenHome home = f.startHome();
        // With no friends yet, the empty-roster fragment is shown.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(FragmentNotRosterItems.TAG));
        // Waits until the backend holds a push token for this device, a sign that registration has
        // finished.
        assertTrue(AppDriver.waitFor(() -> !TestAccounts.backend().pushToken(f.me.deviceId).isEmpty(), 10000));

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) home.findViewById(R.id.screen_home_refresh_layout);
        pull(home);
        assertTrue(refresh.isRefreshing());

        // Friends the server adds show by themselves.
        TestAccounts friend = TestAccounts.create("friend");
        TestAccounts gone = TestAccounts.create("gone");
        f.me.befriend(friend).befriend(gone);
        XmppPeer peer = XmppPeer.connect(friend);
        f.peers.add(peer);
        // The two friends added on the server appear without a pull, and the empty view goes away.
        assertTrue(AppDriver.waitFor(() -> f.homeList().getAdapter().getCount() == 2, 10000));
        assertNull(home.getSupportFragmentManager().findFragmentByTag(FragmentNotRosterItems.TAG));
        // Two empty-list refreshes before the looper runs (say a message and a roster change while
        // the roster is empty) show the empty view once.
        home.OnListViewDataChanged(null, 0, null);
        home.OnListViewDataChanged(null, 0, null);
        // The fragment is there right after the calls, before the looper runs; idling afterwards
        // lets any posted work finish.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(FragmentNotRosterItems.TAG));
        AppDriver.idle();

        // Another client of the account removes one: the row stays until the user pulls.
        XmppPeer other = XmppPeer.connect(f.me);
        f.peers.add(other);
        Roster roster = Roster.getInstanceFor(other.connection);
        // Loads the other client's roster before getEntry, so the entry for gone can be found.
        roster.reloadAndWait();
        roster.removeEntry(roster.getEntry(gone.jid()));
        // For 2 seconds the count must stay at 2, because a removal is shown only after a refresh.
        assertFalse(AppDriver.waitFor(() -> f.homeList().getAdapter().getCount() != 2, 2000));
        // (The spinner's animation calls the listener when drawn; the Robolectric host draws no frames.)
        home.onRefresh();
        assertTrue(AppDriver.waitFor(() -> f.homeList().getAdapter().getCount() == 1, 10000));
        assertNull(home.getSupportFragmentManager().findFragmentByTag(FragmentNotRosterItems.TAG));

        peer.sendText(f.me, "first news");
        final String name = friend.email;
        // This row view is rebound on every poll by passing it back to getView as the recycled
        // view.
        final View row = f.homeList().getAdapter().getView(0, null, f.homeList());
        assertTrue(AppDriver.waitFor(() -> {
            f.homeList().getAdapter().getView(0, row, f.homeList());
            AppDriver.idle();
            // (The name comes from a background look-up in the address book.)
            return "first news".equals(text(row, R.id.cell_roster_item_message))
                    && name.equals(text(row, R.id.cell_roster_item_address));
        }, 10000));
        // The date is shown as a 12-hour time with AM or PM and no space, such as 9:05PM.
        assertTrue(text(row, R.id.cell_roster_item_date).matches("\\d{1,2}:\\d\\d[AP]M"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.cell_roster_item_new_message_count).getVisibility());
        // One unread message gives a visible badge of 1, and no draft is shown.
        assertEquals("1", text(row, R.id.view_roster_message_count_item_textview));
        assertEquals(View.GONE, row.findViewById(R.id.cell_roster_item_draft).getVisibility());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Drags the row halfway across to the right, as a finger does. */
    private void swipeRight(int position) {
        ListView list = f.homeList();
        // Lets the list lay itself out; getChildAt counts from the first visible row, so the
        // position is offset by getFirstVisiblePosition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = child.getTop() + child.getHeight() / 2f;
        // Starts 5 px from the left edge at the row's middle height and moves half the list's
        // width in 5 steps.
        drag(list, 5, y, list.getWidth() / 2f, 0, 5);
        AppDriver.idle();
    }

    private static void pick(int position) {
        // The options are in the list of the dialog shown most recently.
        ListView options = (ListView) ChatFixture.latestDialog().findViewById(R.id.custom_list_dialog_list_view);
        options.performItemClick(null, position, position);
        AppDriver.idle();
    }

    @Test
    public void swipeRightSendsAQuickReplyOrOpensTheChat() throws Exception {
        f = new ChatFixture("friend");
        ScreenHome home = f.startHome();

        swipeRight(0);
        // The first quick reply is sent to the friend and also stored as the first message for
        // that address.
        pick(0);
        XmppPeer.Received got = f.peers.get(0).receive(10000);
        assertEquals(home.getResources().getStringArray(R.array.array_quick_reply_options)[0], got.text);
        assertEquals(got.text, f.app.fetchMessagesForAddress(f.jid(0)).get(0).getMessageText());

        swipeRight(0);
        ListView options = (ListView) ChatFixture.latestDialog().findViewById(R.id.custom_list_dialog_list_view);
        // The last option opens the chat instead, for that friend and with the keyboard shown.
        pick(options.getAdapter().getCount() - 1);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ScreenChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(f.jid(0), chat.getStringExtra(ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS));
        assertTrue(chat.getBooleanExtra(ApplicationIntents.EXTRA_CHAT_INFO_SHOW_KEYBOARD, false));
    }

    @Test
    public void messageFromSomeoneNotInTheRosterAsksForANameAndAddsThem() throws Exception {
        f = new ChatFixture();
        TestAccounts stranger = TestAccounts.create("stranger");
        XmppPeer peer = XmppPeer.connect(stranger);
        f.peers.add(peer);
        f.startHome();
        final String strangerJid = stranger.jid();

        peer.sendText(f.me, "remember me?");
        // A message from an account not in the roster opens a dialog, polled for up to 10 seconds.
        assertTrue(AppDriver.waitFor(() -> ChatFixture.latestDialog() != null && ChatFixture.latestDialog().isShowing(), 10000));
        Dialog ask = ChatFixture.latestDialog();
        assertTrue(AppDriver.texts(ask.getWindow().getDecorView()).contains(string(R.string.string_sender_no_in_roster_dialog_title)));
        click(ask, R.id.custom_dialog_positive_button);

        Dialog name = ChatFixture.latestDialog();
        EditText field = (EditText) name.findViewById(R.id.custom_edit_text_dialog_edit_text);
        // Confirming with an empty name sets the required error and keeps the dialog open.
        click(name, R.id.custom_edit_text_dialog_yes_button);
        assertEquals(string(R.string.string_required), String.valueOf(field.getError()));
        assertTrue(name.isShowing());
        field.setText("Old Pal");
        click(name, R.id.custom_edit_text_dialog_yes_button);
        assertFalse(name.isShowing());

        // The sender is added to the roster and the message that started the prompt is kept.
        assertTrue(AppDriver.waitFor(() -> f.app.fetRoster(strangerJid) != null, 10000));
        assertEquals(stranger.email, f.app.fetRoster(strangerJid).getDisplayName());
        assertEquals("remember me?", f.app.fetchMessagesForAddress(strangerJid).get(0).getMessageText());

        // Listed once, and the next message asks nothing.
        peer.sendText(f.me, "it's me");
        assertTrue(AppDriver.waitFor(() -> f.app.fetchMessagesForAddress(strangerJid).size() == 2, 10000));
        AppDriver.idle();
        // The second message opens no dialog, so the most recent dialog is still the name dialog.
        assertSame(name, ChatFixture.latestDialog());
        assertEquals(1, f.homeList().getAdapter().getCount());
    }
}
