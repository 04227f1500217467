package org.alvalix.velvalin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.dialogs.CustomListDialog;
import org.alvalix.velvalin.screens.ScreenChat;
import org.alvalix.velvalin.screens.ScreenHome;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.velvalin.nettalktext.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * A phone signed in as "me" with friends in its roster (each has "me" in theirs), every friend
 * online as an {@link XmppPeer}; drives ScreenHome and the ScreenChat it opens.
 */
public final class ChatFixture {

    public final Messanger app = (Messanger) AppDriver.context();
    public final TestAccounts me;
    public final List<TestAccounts> friends = new ArrayList<>();
    public final List<XmppPeer> peers = new ArrayList<>();
    private final List<String> mJids = new ArrayList<>();
    public ActivityController<ScreenHome> home;
    public ActivityController<ScreenChat> chat;

    public ChatFixture(String... friendNames) throws Exception {
        me = TestAccounts.create("me");
        for (String name : friendNames) {
            TestAccounts friend = TestAccounts.create(name);
            me.befriend(friend);
            friend.befriend(me);
            friends.add(friend);
            mJids.add(friend.jid());
            peers.add(XmppPeer.connect(friend));
        }
        me.signInOnPhone(app);
        // Answers the contact-sync prompt of the first home screen the way its Cancel does.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_settings_general_upload_contacts_on_sign_in", true).commit();
    }

    public String jid(int friend) {
        return mJids.get(friend);
    }

    /** Connects the app and waits until it is logged in with its roster. */
    public ChatFixture connect() {
        app.connect();
        if (!AppDriver.waitFor(() -> app.isConnected() && !app.fetchRoster().isEmpty(), 20000)) {
            throw new IllegalStateException("the app did not connect");
        }
        return this;
    }

    /** Starts the chat with the first friend as its home row would and waits until it has loaded its thread. */
    public Activity startChat(AppDriver driver) {
        final Activity chat = driver.start(new Intent(app, ScreenChat.class)
                .putExtra(ApplicationIntents.EXTRA_CHAT_INFO_NICK, friends.get(0).email)
                .putExtra(ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS, jid(0))
                .putExtra(ApplicationIntents.EXTRA_CHAT_INFO_SHOW_KEYBOARD, false));
        AppDriver.waitFor(() -> ((ListView) chat.findViewById(R.id.screen_chat_listview)).getAdapter() != null, 15000);
        return chat;
    }

    /** The shown view with this id in the chat's list, or null. */
    public static View row(Activity chat, int id) {
        ListView list = (ListView) chat.findViewById(R.id.screen_chat_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = list.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts ScreenHome and waits until it is logged in and lists the roster. */
    public ScreenHome startHome() {
        home = Robolectric.buildActivity(ScreenHome.class, new Intent(app, ScreenHome.class)).setup();
        final ListView list = homeList();
        AppDriver.waitFor(() -> app.isConnected() && list.getAdapter().getCount() == friends.size(), 20000);
        return home.get();
    }

    public ListView homeList() {
        return (ListView) home.get().findViewById(R.id.screen_home_list_view);
    }

    /** Taps the home row and starts the chat it asks for; waits until the thread is loaded. */
    public ScreenChat openChat(int row) {
        homeList().performItemClick(homeList().getChildAt(row), row, row);
        AppDriver.idle();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        home.pause();
        chat = Robolectric.buildActivity(ScreenChat.class, next).setup();
        final ListView list = chatList();
        AppDriver.waitFor(() -> list.getAdapter() != null, 5000);
        return chat.get();
    }

    public ListView chatList() {
        return (ListView) chat.get().findViewById(R.id.screen_chat_listview);
    }

    /** Back from the chat to home, as the Back key does. */
    public ScreenHome back() {
        chat.get().onBackPressed();
        chat.pause().stop().destroy();
        chat = null;
        home.resume();
        AppDriver.idle();
        return home.get();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the chats' background loading end within the test, then leaves. */
    public void close() {
        AppDriver.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 15000);
        CustomDialog.dismiss();
        CustomListDialog.dismiss();
        for (XmppPeer peer : peers) {
            peer.disconnect();
        }
        // Closed screens unregister their receivers, so a late broadcast of this app reaches none.
        if (chat != null) {
            chat.destroy();
        }
        if (home != null) {
            home.destroy();
        }
        app.disconnect();
    }
}
