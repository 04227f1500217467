/*
 * Shows the watch home list and keeps it in step with data from the paired side. onCreate sets the
 * layout and calls init, which builds the adapter and empty-list fragment, registers the broadcast
 * receiver and waits for the WatchViewStub to inflate before wiring the list and refresh layout.
 * Each resume and each pull-to-refresh sends a reload request through
 * WearApplication.wearSendMessage, and the reply comes back as an ACTION_HOME_ACTIVITY_RELOAD
 * broadcast that fills the adapter or shows FragmentNotRoster. An ACTION_INTRO_SHOW broadcast
 * closes the screen, and the receiver stays registered from init until onDestroy.
 */
package org.velvalin.nettalktext.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.velvalin.nettalktext.R;
import org.velvalin.nettalktext.application.ApplicationIntents;
import org.velvalin.nettalktext.application.WearApplication;
import org.velvalin.nettalktext.fragments.FragmentNotRoster;
import org.velvalin.nettalktext.models.HomeItem;
import org.velvalin.nettalktext.models.MessageItem;
import org.velvalin.nettalktext.utils.adapters.HomeAdapter;
import org.velvalin.nettalktext.utils.delegates.OnDataMessageSentListener;

public class ScreenHome extends BaseActivity implements OnDataMessageSentListener, SwipeRefreshLayout.OnRefreshListener {

    private FragmentNotRoster mNotRosterFragment;

    private SwipeRefreshLayout mRefreshLayout;

    private WatchViewStub mStub;

    private ListView mListView;

    private HomeAdapter mAdapter;

    /**
     * Handles the two actions registered in init; any other action falls through both branches and
     * does nothing.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(ApplicationIntents.ACTION_HOME_ACTIVITY_RELOAD)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null && bundle.containsKey(ApplicationIntents.EXTRA_HOME_ACTIVITY_RELOAD_DATA)) {

                    // The unchecked cast accepts a mixed list, since the click handler expects
                    // both HomeItem and MessageItem entries.
                    List<Object> items = (List<Object>) bundle.getSerializable(ApplicationIntents.EXTRA_HOME_ACTIVITY_RELOAD_DATA);
                    // A null or empty list puts the not-roster fragment on screen, and a non-empty
                    // one removes it before refreshing the adapter, so only one of the two views
                    // is meant to show.
                    if (items != null && items.size() > 0) {
                        removeFragment(FragmentNotRoster.TAG);
                        mAdapter.setItems(items);
                    } else {
                        addFragment(mNotRosterFragment, FragmentNotRoster.TAG);
                    }
                }

                // Progress and the pull-to-refresh spinner are hidden for every reload broadcast,
                // even one without the data extra, so a malformed reply still ends the spinner.
                showProgress(false);
                mRefreshLayout.setRefreshing(false);

            } else if (action.equals(ApplicationIntents.ACTION_INTRO_SHOW)) {
                // The intro screen replaces this one, so the home activity is finished rather than
                // left behind it.
                finish();
            }
        }
    };

    @Override
    protected void init() {

        // The adapter exists before the stub inflates, so a reload broadcast can fill it even
        // before the list view is attached.
        mAdapter = new HomeAdapter(this);

        // One fragment instance is kept and re-added whenever a reload comes back empty.
        mNotRosterFragment = new FragmentNotRoster();

        mStub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The stub inflates its round or square layout later, so every view inside it can only be
        // looked up in this callback.
        mStub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {

                // the inflated layout marks its shape in a text view; "0" means the round layout
                WearApplication.sIsRoundInterface = ((TextView) watchViewStub.findViewById(R.id.screen_home_type))
                        .getText().toString().equals("0");

                // The refresh layout is assigned before the scroll listener is attached, because
                // onScroll reads it.
                mRefreshLayout = (SwipeRefreshLayout) watchViewStub.findViewById(R.id.screen_home_refresh_layout);

                mListView = (ListView) watchViewStub.findViewById(R.id.screen_home_listview);
                mListView.setOnItemClickListener(mListViewClick);
                mListView.setOnScrollListener(mListViewScrollListener);
                mListView.setAdapter(mAdapter);

                mRefreshLayout.setOnRefreshListener(ScreenHome.this);
                mRefreshLayout.setColorSchemeResources(
                        R.color.color_velvalin_blue,
                        R.color.color_velvalin_green,
                        R.color.color_velvalin_pink_dark,
                        R.color.color_velvalin_yellow);

                // The progress indicator stays up until the reload broadcast hides it.
                showProgress(true);
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(ApplicationIntents.ACTION_HOME_ACTIVITY_RELOAD);
        filter.addAction(ApplicationIntents.ACTION_INTRO_SHOW);

        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onResume() {
        // Each return to the screen asks for fresh data; the answer arrives as a broadcast, while
        // this listener only gets the send result.
        super.onResume();

        ((WearApplication) getApplication()).wearSendMessage(
                "/path_home_activity_reload_request",
                "requesting home reload", this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_home);
        // init runs after setContentView because it looks up the stub in that layout.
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

        if (!result) {
            switch (path) {

            }
        }
    }

    /**
     * Sends the same request as onResume; the spinner keeps turning until the reload broadcast
     * stops it.
     */
    @Override
    public void onRefresh() {
        ((WearApplication) getApplication()).wearSendMessage(
                "/path_home_activity_reload_request",
                "requesting home reload", this);
    }

    @Override
    public int fragmentContainerId() {
        // Fragments such as FragmentNotRoster are added into the root view of the home layout.
        return R.id.screen_home_root;
    }

    private AdapterView.OnItemClickListener mListViewClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // A HomeItem opens the profile menu; every other entry is cast to MessageItem and
            // opens its chat.
            Object obj = adapterView.getAdapter().getItem(position);

            if (obj instanceof HomeItem) {
                startActivity(new Intent(ScreenHome.this, ScreenProfileMenu.class));
            } else {

                MessageItem item = (MessageItem) obj;
                ScreenChats.startActivity(ScreenHome.this, item);
            }
        }
    };

    private AbsListView.OnScrollListener mListViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // pull-to-refresh only when the list is scrolled fully to the top
            int topRowVerticalPosition = (mListView == null || mListView.getChildCount() == 0) ? 0 : mListView.getChildAt(0).getTop();
            // With the first row at top -12 the layout is disabled, and at top 0 it is enabled; an
            // empty list counts as top 0, so refresh stays available.
            mRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
        }
    };

}
