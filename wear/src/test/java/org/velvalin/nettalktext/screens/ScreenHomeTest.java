/*
 * Covers the home screen's exchange with the phone. On launch it sends a reload request and shows
 * a loading fragment until the contact data arrives. It then lists a "My profile" header followed
 * by each contact's name and last text. A pull-down refresh sends a new request, and an empty
 * answer shows FragmentNotRoster and stops the spinner. A separate intro message from the phone
 * replaces home with ScreenIntro.
 */
package org.velvalin.nettalktext.screens;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.ListView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.velvalin.nettalktext.R;
import org.velvalin.nettalktext.WearDriver;
import org.velvalin.nettalktext.fragments.FragmentDeemLoading;
import org.velvalin.nettalktext.fragments.FragmentNotRoster;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenHomeTest {

    private final WearDriver mDriver = new WearDriver();

    @Before
    public void setUp() {
        // Resets the static fake data layer so each test's first sent message is number 1.
        Wearable.clear();
    }

    @Test
    public void homeAsksThePhoneShowsContactsAndPullToRefreshAsksAgain() throws Exception {
        Activity home = mDriver.start(WearDriver.launcherIntent());
        assertTrue(home instanceof ScreenHome);
        // The reload request goes out as soon as home starts, before any user action.
        assertEquals("/path_home_activity_reload_request", WearDriver.sent(1).getPath());
        assertNotNull(home.getFragmentManager().findFragmentByTag(FragmentDeemLoading.TAG));

        WearDriver.phonePuts("/path_home_activity_reload_data_received",
                WearDriver.homeAnswer("Ann", "ann@localhost", "See you", "Bob", "bob@localhost", null));
        ListView list = (ListView) home.findViewById(R.id.screen_home_listview);
        // Bob's null last text adds no line, so four strings come from two contacts plus the
        // header.
        assertEquals(Arrays.asList("My profile", "Ann", "See you", "Bob"), WearDriver.texts(list));
        assertNull(home.getFragmentManager().findFragmentByTag(FragmentDeemLoading.TAG));

        // pull the list down from the top, as a finger would
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) home.findViewById(R.id.screen_home_refresh_layout);
        long t = SystemClock.uptimeMillis();
        // The touch starts 20 pixels from the top; ten moves in 40-pixel steps drag it to 400, far
        // enough that the layout starts refreshing, as isRefreshing confirms.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 40) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(refresh.isRefreshing());
        // the layout calls its listener once its spinner has slid into place (a view animation,
        // which Robolectric does not run to its end)
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // The refresh listener issues the same reload path as the launch, as message 2.
        assertEquals("/path_home_activity_reload_request", WearDriver.sent(2).getPath());

        // the phone's contacts are gone now: the "no contacts" fragment, and the spinner ends
        WearDriver.phonePuts("/path_home_activity_reload_data_received", WearDriver.homeAnswer());
        assertNotNull(home.getFragmentManager().findFragmentByTag(FragmentNotRoster.TAG));
        assertTrue(WearDriver.texts(home.getWindow().getDecorView()).contains("No contacts yet. Add friends in the app on your phone."));
        // Handling the empty answer also turns the refresh spinner off.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void phoneWithoutAccountOpensTheIntroAndHomeCloses() throws Exception {
        Activity home = mDriver.start(WearDriver.launcherIntent());
        // Message 1 is the launch reload request; it is taken, not checked here.
        WearDriver.sent(1);

        // An empty map is enough: the path alone tells home the phone has no account.
        WearDriver.phonePuts("/path_intro_show", new DataMap());
        Activity intro = mDriver.follow();
        assertTrue(intro instanceof ScreenIntro);
        // Home finishes itself once the intro is started, so Back does not return to an empty
        // list.
        assertTrue(home.isFinishing());
        assertTrue(WearDriver.texts(intro.getWindow().getDecorView())
                .contains("Sign in with the Velvalin app on your phone to see your chats here."));
    }
}
