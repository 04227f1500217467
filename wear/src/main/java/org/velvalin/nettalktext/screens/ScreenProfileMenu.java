/*
 * Shows the profile menu list and fills in the user name from the paired side. init creates the
 * adapter, registers a receiver for ACTION_PROFILE_MENU_INFO and attaches the list once the
 * WatchViewStub has inflated. Each resume sends a profile info request, and the reply broadcast
 * passes the user name to the adapter. Tapping a dialer or rates entry starts the activity class
 * that the menu item names.
 */
package org.velvalin.nettalktext.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.alvalix.nettalkcommon.utils.Logger;
import org.velvalin.nettalktext.R;
import org.velvalin.nettalktext.application.ApplicationIntents;
import org.velvalin.nettalktext.application.WearApplication;
import org.velvalin.nettalktext.models.ProfileMenuItem;
import org.velvalin.nettalktext.utils.adapters.ProfileMenuAdapter;
import org.velvalin.nettalktext.utils.delegates.OnDataMessageSentListener;

public class ScreenProfileMenu extends BaseActivity implements OnDataMessageSentListener {

    private WatchViewStub mStub;

    private ListView mListView;

    private ProfileMenuAdapter mAdapter;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Only the profile info action is registered, so this is the single path that changes
            // the adapter.
            if (action.equals(ApplicationIntents.ACTION_PROFILE_MENU_INFO)) {
                Bundle bundle = intent.getExtras();
                // Without the username extra the adapter keeps whatever name it already shows.
                if (bundle != null && bundle.containsKey(ApplicationIntents.EXTRA_PROFILE_MENU_INFO_USERNAME)) {
                    mAdapter.setUserName(bundle.getString(ApplicationIntents.EXTRA_PROFILE_MENU_INFO_USERNAME));
                }
            }
        }
    };

    @Override
    protected void init() {

        // The adapter is created before inflation so a name that arrives early is kept and shown
        // once the list attaches.
        mAdapter = new ProfileMenuAdapter(this);

        mStub = (WatchViewStub) findViewById(R.id.screen_profile_menu_stub);
        mStub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {

                // The list view exists only after the stub inflates, so it is looked up here and
                // not in init.
                mListView = (ListView) watchViewStub.findViewById(R.id.screen_profile_menu_listview);
                mListView.setOnItemClickListener(mListViewClick);
                mListView.setAdapter(mAdapter);
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(ApplicationIntents.ACTION_PROFILE_MENU_INFO);

        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onResume() {
        // Asks again on every resume, so the name is refreshed each time the menu returns to the
        // front.
        super.onResume();

        ((WearApplication) getApplication()).wearSendMessage(
                "/path_profile_menu_info_request", "", this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_profile_menu);
        // init must follow setContentView because it finds the stub in this layout.
        init();
    }

    @Override
    public void onDestroy() {

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onDataMessageSent(boolean result, boolean isMessage, Object data, String path) {

        Logger.d("", "#### Unable to send message");
    }

    private AdapterView.OnItemClickListener mListViewClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            ProfileMenuItem item = (ProfileMenuItem) adapterView.getAdapter().getItem(position);

            // Only the dialer and rates tags start an activity; items with any other tag ignore
            // the tap.
            switch (item.getTag()) {
                case EVENT_DIALER:
                case EVENT_RATES:

                    // The target screen comes from the item itself, so both cases share one launch
                    // line.
                    startActivity(new Intent(ScreenProfileMenu.this, item.getLaunchClass()));

                    break;
            }
        }
    };
}
