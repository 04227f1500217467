/*
 * Checks the chat thread screen opened from a home row. open clicks a row on the home list and
 * follows into the started activity. The thread asks the phone for the contact's messages by
 * address. It lays out the reply so that incoming text sits at the start and outgoing text at the
 * end. It keeps its broadcasts inside the app package. An empty thread instead shows
 * FragmentNotChats and hides the reply bar.
 */
package org.velvalin.nettalktext.screens;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velvalin.nettalktext.R;
import org.velvalin.nettalktext.WearDriver;
import org.velvalin.nettalktext.fragments.FragmentNotChats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenChatsTest {

    private final WearDriver mDriver = new WearDriver();

    @Before
    public void setUp() {
        // Clears the static fake data layer so message numbering restarts at 1 for each test.
        Wearable.clear();
    }

    private Activity open(Activity home, int row) {
        ListView list = (ListView) home.findViewById(R.id.screen_home_listview);
        // Row 0 is the "My profile" header, so contacts start at row 1; the position is reused as
        // the id.
        list.performItemClick(list.getChildAt(row), row, row);
        return mDriver.follow();
    }

    @Test
    public void homeRowOpensTheThreadThePhoneSends() throws Exception {
        Activity home = mDriver.start(WearDriver.launcherIntent());
        // The launch reload request is message 1, taken so the thread request can be checked as
        // message 2.
        WearDriver.sent(1);
        // Contacts come as triples of name, address and last text; Bob's null last text still
        // yields his row, at position 2.
        WearDriver.phonePuts("/path_home_activity_reload_data_received",
                WearDriver.homeAnswer("Ann", "ann@localhost", "Dora", "Bob", "bob@localhost", null));

        Activity chats = open(home, 1);
        assertTrue(chats instanceof ScreenChats);
        MessageEvent request = WearDriver.sent(2);
        assertEquals("/path_chats_messages_request", request.getPath());
        // The request body is the contact's address.
        assertEquals("ann@localhost", WearDriver.text(request));

        // incoming and outgoing text, then the phone's contact cards (types 6 in, 7 out)
        WearDriver.phonePuts("/path_chats_messages_response",
                WearDriver.threadAnswer("Ann", "ann@localhost", 1, "Hi", 0, "Hello Ann", 6, "Carl", 7, "Dora"));
        ListView rows = (ListView) chats.findViewById(R.id.screen_chats_listview);
        List<String> texts = new ArrayList<>();
        List<Integer> sides = new ArrayList<>();
        // Each row is built through the adapter with no recycled view, so all four rows are
        // checked even if the list has not laid them out.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView text = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.cell_chat_item_text);
            texts.add(text.getText().toString());
            sides.add(((FrameLayout.LayoutParams) text.getLayoutParams()).gravity);
        }
        assertEquals(Arrays.asList("Hi", "Hello Ann", "Carl", "Dora"), texts);
        // Traced from the answer: types 1 and 6 land at START, types 0 and 7 at END.
        assertEquals(Arrays.asList(Gravity.START, Gravity.END, Gravity.START, Gravity.END), sides);
        // The messages went to this app's screens only.
        for (Intent broadcast : shadowOf(chats.getApplication()).getBroadcastIntents()) {
            // Every broadcast the thread sent carries this app's package, so none leave it.
            assertEquals(chats.getPackageName(), broadcast.getPackage());
        }
        assertEquals(View.VISIBLE, chats.findViewById(R.id.screen_chats_replay_view).getVisibility());

        // back home, Bob has no messages: the "no chats" fragment
        chats.onBackPressed();
        assertEquals(home, mDriver.follow());
        // Returning resumes the same home instance, which asks the phone again as message 3.
        assertEquals("/path_home_activity_reload_request", WearDriver.sent(3).getPath());
        Activity empty = open(home, 2);
        assertEquals("bob@localhost", WearDriver.text(WearDriver.sent(4)));
        // A thread answer with no type/text pairs means no messages.
        WearDriver.phonePuts("/path_chats_messages_response", WearDriver.threadAnswer("Bob", "bob@localhost"));
        assertNotNull(empty.getFragmentManager().findFragmentByTag(FragmentNotChats.TAG));
        assertTrue(WearDriver.texts(empty.getWindow().getDecorView()).contains("No messages yet. Tap to reply."));
        assertEquals(View.GONE, empty.findViewById(R.id.screen_chats_replay_view).getVisibility());
    }
}
