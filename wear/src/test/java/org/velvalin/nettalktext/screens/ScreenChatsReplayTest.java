/*
 * Exercises the reply screen reached from an open chat thread, under Robolectric with a fake data
 * layer. openReplies starts ScreenChats for Ann, answers its thread request and follows the reply
 * bar into ScreenChatsReplay. tap clicks an option row, and speak taps row 0 and feeds a
 * recogniser result back. put waits for the data items the watch writes, and status builds the
 * phone's verdict on a send. The tests check three things: a failed canned reply leaves the screen
 * open, a spoken reply goes out only after its countdown, and tapping the countdown cancels it.
 */
package org.velvalin.nettalktext.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.ListView;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.velvalin.nettalktext.R;
import org.velvalin.nettalktext.WearDriver;
import org.velvalin.nettalktext.application.ApplicationIntents;
import org.velvalin.nettalktext.fragments.FragmentDeemLoading;
import org.velvalin.nettalktext.fragments.FragmentVoiceConfirmMessage;
import org.velvalin.nettalktext.models.MessageItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenChatsReplayTest {

    /**
     * One driver per test instance; it tracks which activity was started last so follow() can hand
     * back the next one.
     */
    private final WearDriver mDriver = new WearDriver();
    private Activity mChats;

    /** Ann's thread is open; the reply bar opens the reply screen. */
    private Activity openReplies() throws Exception {
        // The fake Wearable keeps its recorded puts and messages statically, so it is reset before
        // each scenario; later size checks such as putItems().size() == 1 rely on starting from
        // zero.
        Wearable.clear();
        MessageItem ann = new MessageItem();
        ann.setName("Ann");
        ann.setAddress("ann@localhost");
        mChats = mDriver.start(new Intent(WearDriver.context(), ScreenChats.class)
                .putExtra(ApplicationIntents.EXTRA_CHAT_MESSAGE_DATA, ann));
        // Opening the thread sends the messages request as message 1; taking it here keeps later
        // sent(n) counts aligned.
        WearDriver.sent(1);
        // The phone's answer holds a single type-1 message, enough for the thread to show the
        // reply bar.
        WearDriver.phonePuts("/path_chats_messages_response", WearDriver.threadAnswer("Ann", "ann@localhost", 1, "Are you coming?"));
        mChats.findViewById(R.id.screen_chats_replay_view).performClick();
        Activity replay = mDriver.follow();
        assertTrue(replay instanceof ScreenChatsReplay);
        return replay;
    }

    private static void tap(Activity replay, int row) {
        ListView options = (ListView) replay.findViewById(R.id.screen_chats_replay_listview);
        // The position is reused as the item id.
        options.performItemClick(options.getChildAt(row), row, row);
        // Runs the work the click posted before the caller inspects the result.
        WearDriver.idle();
    }

    /** Taps "Voice Replay" and answers the speech recogniser as the watch's would. */
    private static void speak(Activity replay, String said) {
        tap(replay, 0);
        // Robolectric records a startActivityForResult in both the for-result queue and the plain
        // started queue; the plain one is drained too so a later follow() is not handed the
        // recogniser intent.
        Intent speech = shadowOf(replay).getNextStartedActivityForResult().intent;
        shadowOf(replay).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> results = new ArrayList<>(Collections.singletonList(said));
        shadowOf(replay).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        WearDriver.idle();
        // The confirm view must name the recipient as "to:Ann" and repeat the spoken text.
        assertTrue(WearDriver.texts(replay.getWindow().getDecorView()).containsAll(Arrays.asList("to:Ann", said)));
    }

    private static DataMap put(int count) throws InterruptedException {
        // count is the running total of puts since clear(), so put(2) waits for the second item
        // and returns that one, with up to 5000 ms to arrive.
        List<DataItem> items = Wearable.awaitPutItems(count, 5000);
        assertEquals(count, items.size());
        DataItem item = items.get(count - 1);
        assertEquals("/path_chats_replay_send_request", item.getUri().getPath());
        return DataMapItem.fromDataItem(item).getDataMap();
    }

    private static DataMap status(boolean sent) {
        DataMap map = new DataMap();
        map.putBoolean("key_chats_replay_send_status", sent);
        return map;
    }

    @Test
    public void cannedReplyFailsThenVoiceReplyIsSentAfterTheCountdown() throws Exception {
        Activity replay = openReplies();

        // Row 1 is the canned "On my way" reply, sent at once as put number 1.
        tap(replay, 1);
        DataMap canned = put(1);
        assertEquals("ann@localhost", canned.getString("key_chats_replay_send_address"));
        assertEquals("On my way", canned.getString("key_chats_replay_send_message"));
        // A loading fragment covers the screen until the phone reports back.
        assertNotNull(replay.getFragmentManager().findFragmentByTag(FragmentDeemLoading.TAG));
        // A false status shows a toast, drops the loader and keeps the reply screen alive for
        // another try.
        WearDriver.phonePuts("/path_chats_replay_send_response", status(false));
        assertEquals("Unable to send the message", ShadowToast.getTextOfLatestToast());
        assertNull(replay.getFragmentManager().findFragmentByTag(FragmentDeemLoading.TAG));
        assertFalse(replay.isFinishing());

        speak(replay, "Running late");
        // At 4 seconds the voice reply is still counting down, so only the canned put exists; by 6
        // seconds in total it has been sent as put 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, Wearable.putItems().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Running late", put(2).getString("key_chats_replay_send_message"));

        // sent: back to the thread, which asks the phone again
        WearDriver.phonePuts("/path_chats_replay_send_response", status(true));
        // Success finishes the reply screen, and follow() lands back on the same ScreenChats
        // instance.
        assertEquals(mChats, mDriver.follow());
        assertEquals("/path_chats_messages_request", WearDriver.sent(2).getPath());
    }

    @Test
    public void tappingTheCountdownCancelsTheVoiceReply() throws Exception {
        Activity replay = openReplies();
        speak(replay, "Running late");

        // Tapping the progress button during the countdown relabels it "Canceling…"; after 6
        // seconds no item was put, the confirm fragment is gone and no new activity was started.
        replay.findViewById(R.id.fragment_voice_confirm_message_fab_progress).performClick();
        assertTrue(WearDriver.texts(replay.getWindow().getDecorView()).contains("Canceling…"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(Wearable.putItems().isEmpty());
        assertNull(replay.getFragmentManager().findFragmentByTag(FragmentVoiceConfirmMessage.TAG));
        assertEquals(replay, mDriver.follow());
    }
}
