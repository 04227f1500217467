/*
 * Runs the app's home screen: a list of roster conversations with swipe and long-press actions, a
 * side drawer, a floating invite button, and entry points for notifications, forward requests and
 * content shared from other apps. onCreate inflates the layout and calls init, which builds the
 * adapters and services and registers a local broadcast receiver; onCreate then wires the click,
 * swipe and scroll listeners. onResume consumes whatever the launching intent carries before it
 * connects the messenger. State passes between callbacks through three fields: mItemToShare holds
 * pending shared content until the next contact tap, mMoreOptions' tag holds the address that the
 * options panel acts on, and mForwardRequested switches list taps into pick-and-return mode.
 */
package org.alvalix.velvalin.screens;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.jorgecastilloprz.FABProgressCircle;
import com.github.jorgecastilloprz.listeners.FABProgressListener;
import com.melnykov.fab.FloatingActionButton;
import com.wdullaer.swipeactionadapter.SwipeActionAdapter;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.dialogs.CustomListDialog;
import org.alvalix.velvalin.fragments.FragmentNotRosterItems;
import org.alvalix.velvalin.models.BlockItem;
import org.alvalix.velvalin.models.DelayItem;
import org.alvalix.velvalin.models.DrawerMenuItem;
import org.alvalix.velvalin.models.ListDialogItem;
import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.velvalin.models.RosterItem;
import org.alvalix.velvalin.models.SecurityItem;
import org.alvalix.velvalin.models.ShareItem;
import org.alvalix.velvalin.screens.provisioning.ScreenSignIn;
import org.alvalix.velvalin.screens.provisioning.ScreenSignInDeepLink;
import org.alvalix.velvalin.services.BlockService;
import org.alvalix.velvalin.services.ContactUploadService;
import org.alvalix.velvalin.services.DelayService;
import org.alvalix.velvalin.services.InvitationService;
import org.alvalix.velvalin.services.MediaManagerService;
import org.alvalix.velvalin.services.SecurityService;
import org.alvalix.velvalin.services.SharedPreferencesService;
import org.alvalix.velvalin.utils.AnimHelper;
import org.alvalix.velvalin.utils.accounts.AccountManage;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.adapters.HomeAdapter;
import org.alvalix.velvalin.utils.adapters.HomeDrawerAdapter;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.delegates.OnActionFinishedListener;
import org.alvalix.velvalin.utils.delegates.OnListViewDataChangedListener;
import org.alvalix.velvalin.utils.delegates.OnMediaManagerImageSelectedListener;
import org.alvalix.velvalin.utils.delegates.OnSecurityValidatedListener;
import org.alvalix.nettalkcommon.utils.Logger;
import org.jivesoftware.smack.SmackException;
import org.velvalin.nettalktext.R;

/**
 * Activity that acts as the roster refresh target, the receiver of service results for the options
 * panel, the listener for empty or non-empty list changes, and the listener for the end of the
 * invite button's progress animation.
 */
public class ScreenHome extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, OnActionFinishedListener, OnListViewDataChangedListener, FABProgressListener {
    private ListView mListView;
    private SwipeRefreshLayout mRefreshLayout;
    private HomeAdapter mAdapter;
    private Messanger mMessanger;
    public DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerMenu;
    private SwipeActionAdapter mSwipeActionAdapter;
    private SecurityService mSecurityService;
    private DelayService mDelayService;
    private BlockService mBlockService;
    private InvitationService mInvitationService;
    private ContactUploadService mContactUploadService;
    /**
     * Overlay panel opened by a long press; its tag carries the JID that the lock, block, delay
     * and delete buttons and onActionFinishedListener read back.
     */
    private View mMoreOptions;
    private FragmentNotRosterItems mNotRosterItems;
    private MediaManagerService mMediaService;
    private FABProgressCircle mFabProgress;
    private FloatingActionButton mFab;
    /**
     * Content received through a share intent; the next contact tapped gets it, then it is
     * cleared.
     */
    private ShareItem mItemToShare;
    /**
     * When true, a list tap returns the chosen address to the caller instead of opening a chat,
     * and long presses are ignored.
     */
    private boolean mForwardRequested;

    /**
     * Must run after setContentView, because every findViewById here resolves against the
     * screen_home layout; onCreate keeps that order.
     */
    @Override
    protected void init() {
        mForwardRequested = false;
        mNotRosterItems = new FragmentNotRosterItems();
        mMediaService = new MediaManagerService(this);
        mMessanger = (Messanger) getApplication();
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.screen_home_refresh_layout);
        mListView = (ListView) findViewById(R.id.screen_home_list_view);
        mAdapter = new HomeAdapter(this, this);
        // HomeAdapter is wrapped, and the wrapper is what the list shows, so swipe gestures are
        // caught before rows get them while getItem still reaches HomeAdapter's data.
        mSwipeActionAdapter = new SwipeActionAdapter(mAdapter);
        mSwipeActionAdapter.setListView(mListView);
        mListView.setAdapter(mSwipeActionAdapter);
        // Background shown while swiping an item to the right
        mSwipeActionAdapter.addBackground(1, R.layout.view_swipe_to_reply_item);
        // With these fractions, a short drag past the 0.2 threshold counts as a normal swipe, and
        // a far swipe needs the full 1.0; onSwipe reports which one happened.
        mSwipeActionAdapter.setNormalSwipeFraction(0.2f);
        mSwipeActionAdapter.setFarSwipeFraction(1f);
        mSecurityService = new SecurityService(this);
        mDelayService = new DelayService(this);
        mBlockService = new BlockService(this);
        mInvitationService = new InvitationService(this);
        mContactUploadService = new ContactUploadService(this);
        // Pull-to-refresh calls onRefresh; the four colours are cycled by the spinner.
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.color_velvalin_blue, R.color.color_velvalin_green, R.color.color_velvalin_pink_dark, R.color.color_velvalin_yellow);
        mMoreOptions = findViewById(R.id.screen_home_more_options);
        mFabProgress = (FABProgressCircle) findViewById(R.id.screen_home_fab_progress);
        mFab = (FloatingActionButton) findViewById(R.id.screen_home_fab);
        // When the progress ring finishes its final animation, onFABProgressAnimationEnd is
        // called.
        mFabProgress.attachListener(this);
        // Ties the floating button to the list's scrolling so it can move out of the way of the
        // rows.
        mFab.attachToListView(mListView);
        mDrawerMenu = (ListView) findViewById(R.id.screen_home_side_menu);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.screen_home_drawer_layout);
        mDrawerMenu.setAdapter(new HomeDrawerAdapter(this));
        /** Drawer menu customization */
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.string_open, R.string.string_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
                syncState();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
                syncState();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        /*-Broadcast receiver and intent filters **/
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ApplicationIntents.ACTION_MESSANGER_ROSTER_CHANGE_BROADCAST);
        intentFilter.addAction(ApplicationIntents.ACTION_MESSANGER_ROSTER_AVATAR_CHANGE_BROADCAST);
        intentFilter.addAction(ApplicationIntents.ACTION_MESSANGER_NEW_INCOMING_MESSAGE_BROADCAST);
        intentFilter.addAction(ApplicationIntents.ACTION_MESSANGER_NEW_OUTGOING_MESSAGE_BROADCAST);
        intentFilter.addAction(ApplicationIntents.ACTION_SETTINGS_LOGOUT_BROADCAST);
        intentFilter.addAction(ApplicationIntents.ACTION_MESSANGER_SENDER_NOT_IN_ROSTER_BROADCAST);
        intentFilter.addAction(ApplicationIntents.ACTION_HOME_INVITE_BROADCAST);
        intentFilter.addAction(ApplicationIntents.ACTION_MESSANGER_CONNECTION_CHANGE_BROADCAST);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Passes the call to the framework only on API 11 and later; on older devices the drawer
     * callbacks call this as a no-op.
     */
    @SuppressLint("NewApi")
    @Override
    public void invalidateOptionsMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.invalidateOptionsMenu();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle after the activity's state is restored, so the drawer icon matches a
        // drawer that was open before recreation.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The home button toggles the drawer. Every item returns true, so no menu selection reaches
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
                    mDrawerLayout.closeDrawer(mDrawerMenu);
                } else {
                    mDrawerLayout.openDrawer(mDrawerMenu);
                }
                break;
        }
        return true;
    }

    /**
     * The search action needs the framework SearchManager and a SearchView, so it is wired on API
     * 11+ and hidden below that.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.menu_home_search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        } else {
            menu.findItem(R.id.menu_home_search).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs on every return to the screen: it refreshes data, handles the intent extras and share
     * intents once, then clears notifications and connects.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMessanger.registerForPushNotifications();
        mAdapter.refreshAdapter();
        // The header shows the primary DID, which ScreenDidManage may have just assigned.
        ((HomeDrawerAdapter) mDrawerMenu.getAdapter()).refresh();

        // Exactly one of these checks runs per resume; a pending local DID takes priority over the
        // contact-upload prompt.
        if (ScreenSettings.isPendingLocalDid(this)) {
            ScreenSettings.handleDevicePhone(this);
        } else {
            mContactUploadService.checkContactUploadNeededAndShowDialog(this, Boolean.TRUE);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(ApplicationIntents.EXTRA_MESSANGER_NOTIFICATION_MESSAGE_ADDRESS)) {
            String address = bundle.getString(ApplicationIntents.EXTRA_MESSANGER_NOTIFICATION_MESSAGE_ADDRESS);
            // The extra is removed once read, so a later resume with the same intent does not open
            // the chat again.
            getIntent().removeExtra(ApplicationIntents.EXTRA_MESSANGER_NOTIFICATION_MESSAGE_ADDRESS);
            // The chat opens only when the address resolves to a roster item and the security
            // check reports success, for example after a correct PIN for a locked conversation.
            final RosterItem item = mMessanger.fetRoster(address);
            if (item != null && mSecurityService != null) {
                mSecurityService.validateSecurityForAddress(item.getJid(), new OnSecurityValidatedListener() {
                    @Override
                    public void onSecurityValidatedListener(boolean success, Object value) {
                        if (success) {
                            ScreenChat.startActivityWith(ScreenHome.this, item.getDisplayName(), item.getJid(), true, null);
                        }
                    }
                });


            }
        } else if (bundle != null && bundle.containsKey(ApplicationIntents.EXTRA_CHAT_INFO_FORWARD_REQUEST)) {
            // Forward mode stays set for the life of the activity; the title prompts the user to
            // pick a contact.
            mForwardRequested = bundle.getBoolean(ApplicationIntents.EXTRA_CHAT_INFO_FORWARD_REQUEST);
            getSupportActionBar().setTitle(getResources().getString(R.string.string_select_contact));
        }

    /* Share API */
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Dispatch by MIME type: text/plain must match exactly, while image and vCard types match
        // by prefix. For example, ACTION_SEND with "image/png" goes to handleShareImage, and
        // ACTION_SEND_MULTIPLE is handled only for image types.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleShareText(intent);
            } else if (type.startsWith("image/")) {
                handleShareImage(intent);
            } else if (type.startsWith("text/x-vcard")) {
                handleShareContact(intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleShareMultipleImages(intent);
            }
        }

        // Notifications are cleared before connecting, because the user is now looking at the
        // conversation list.
        mMessanger.clearNotification();
        mMessanger.connect();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init looks up its views.
        setContentView(R.layout.screen_home);
        init();

        // Drawer items dispatch on their tag. Sync is started with request code 2000 so
        // onActivityResult can close the drawer and refresh the list; support opens the in-app
        // conversation list; the account item does nothing here; any other tag starts its launch
        // class.
        mDrawerMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                DrawerMenuItem item = (DrawerMenuItem) adapterView.getItemAtPosition(position);
                switch (item.getTag()) {
                    case EVENT_PHONE:
                        toastMessage("Not implemented");
                        break;

                    case EVENT_SYNC:
                        startActivityForResult(new Intent(ScreenHome.this, item.getLaunchClass()), 2000);
                        break;

                    case EVENT_CS:
                        handleSupport();
                        break;

                    case EVENT_ACCOUNT:
                        break;

                    default:
                        startActivity(new Intent(ScreenHome.this, item.getLaunchClass()));
                        break;
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Items come from the list's own adapter, which is the swipe wrapper around
                // HomeAdapter.
                final RosterItem entry = (RosterItem) adapterView.getAdapter().getItem(position);
                if (entry != null) {
                    if (mForwardRequested) {
                        handleForwardForAddress(entry);
                    } else {
                        // The pending share is copied into a final local before the field is
                        // cleared below, because the security callback may run after that.
                        final ShareItem itemToShare = mItemToShare;
                        mSecurityService.validateSecurityForAddress(entry.getJid(), new OnSecurityValidatedListener() {
                            @Override
                            public void onSecurityValidatedListener(boolean success, Object value) {
                                if (success) {
                                    // JIDs on the conference subdomain, such as "room@conference."
                                    // plus the XMPP domain, open a group chat, and the pending
                                    // share is not passed to it.
                                    if (entry.getJid().contains("@conference." + ConfigurationPreferences.DOMAIN_XMPP_SERVICE_NAME)) {
                                        ScreenGroupChat.startActivityWith(ScreenHome.this, entry.getDisplayName(), entry.getJid(), false);
                                    } else {
                                        ScreenChat.startActivityWith(ScreenHome.this, entry.getDisplayName(), entry.getJid(), false, itemToShare);
                                    }
                                }
                            }
                        });
                        // Cleared whatever the validation result is, so shared content is offered
                        // only to the first contact tapped after the share.
                        mItemToShare = null;
                    }
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A long press opens the options panel for that JID; returning true consumes the
                // event so the click listener does not also fire.
                RosterItem item = (RosterItem) adapterView.getAdapter().getItem(position);
                if (item != null && !mForwardRequested) {
                    showMoreOptionsView(Boolean.TRUE, item.getJid());
                }
                return true;
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the list is at its very top. For example,
                // if the first visible item is 0 but its top is at -12 pixels, it is partly
                // scrolled away and refresh stays disabled.
                int top = (mListView == null || mListView.getChildCount() == 0) ? 0 : mListView.getChildAt(0).getTop();
                mRefreshLayout.setEnabled(firstVisibleItem == 0 && top >= 0);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

        mSwipeActionAdapter.setSwipeActionListener(new SwipeActionAdapter.SwipeActionListener() {
            @Override
            public boolean hasActions(int position) {
                // Every row can be swiped, and no row is dismissed, so the rows slide back after
                // any swipe.
                return true;
            }

            @Override
            public boolean shouldDismiss(int position, int direction) {
                return false;
            }

            @Override
            public void onSwipe(int[] positionList, int[] directionList) {
                // The position and direction arrays are parallel; index i in each describes the
                // same swipe.
                for (int i = 0; i < positionList.length; i++) {
                    String dir = "";

                    // Directions: -2 far left, -1 left, 1 right, 2 far right
                    switch (directionList[i]) {
                        case -2:
                            dir = "Far left";
                            break;
                        case -1:
                            dir = "Left";
                            break;
                        case 1:
                            // A normal right swipe opens the quick-reply dialog for that row; dir
                            // is left empty in this case and for unmatched directions.
                            RosterItem item = (RosterItem) mAdapter.getItem(positionList[i]);
                            if (item != null) {
                                handleQuickReplyForAddress(item);
                            }
                            break;
                        case 2:
                            dir = "Far right";
                            break;
                    }
                    Logger.d("", "############ dir: " + dir);
                }
            }
        });

        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress ring runs until onActivityResult receives the INVITE_BUDDY result.
                mFabProgress.show();
                mInvitationService.onInvitationRequested();
            }
        });

        mMoreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the panel outside its buttons hides it.
                showMoreOptionsView(Boolean.FALSE, null);
            }
        });

        mMoreOptions.findViewById(R.id.view_roster_more_options_lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each panel button passes the tagged address and this activity to a service; the
                // service reports back through onActionFinishedListener, which redraws that
                // button.
                mSecurityService.changeSecurityForAddress((String) mMoreOptions.getTag(), ScreenHome.this);
            }
        });

        mMoreOptions.findViewById(R.id.view_roster_more_options_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBlockService.changeBlockStateForAddress((String) mMoreOptions.getTag(), ScreenHome.this);
            }
        });

        mMoreOptions.findViewById(R.id.view_roster_more_options_delay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDelayService.changeDelayForAddress((String) mMoreOptions.getTag(), ScreenHome.this);
            }
        });

        mMoreOptions.findViewById(R.id.view_roster_more_options_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClearMessages();
            }
        });
    }

    /**
     * A null text extra leaves no pending share. Changing the action to ACTION_VIEW stops onResume
     * from handling the same share again.
     */
    private void handleShareText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            toastMessage(getResources().getString(R.string.string_global_share_instrucitons_message));
            mItemToShare = new ShareItem(sharedText);
            getIntent().setAction(Intent.ACTION_VIEW);
        }
    }

    private void handleShareImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            toastMessage(getResources().getString(R.string.string_global_share_instrucitons_message));
            mItemToShare = new ShareItem(ShareItem.SHARE_TYPE.TYPE_IMAGE, imageUri.toString());
            getIntent().setAction(Intent.ACTION_VIEW);
        }
    }

    /**
     * The URIs are turned into strings in their received order; a missing list leaves no pending
     * share.
     */
    private void handleShareMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            List<String> images = new ArrayList<>();
            for (Uri each : imageUris) {
                images.add(each.toString());
            }
            toastMessage(getResources().getString(R.string.string_global_share_instrucitons_message));
            mItemToShare = new ShareItem(ShareItem.SHARE_TYPE.TYPE_MULTIPLE_IMAGE, images);
            getIntent().setAction(Intent.ACTION_VIEW);
        }
    }

    private void handleShareContact(Intent intent) {
        Bundle extras = intent.getExtras();
        // The vCard URI is read from the extras bundle, and the cast assumes EXTRA_STREAM holds a
        // Uri; null extras leave no pending share.
        final Uri uri = extras != null ? (Uri) extras.get(Intent.EXTRA_STREAM) : null;
        if (uri != null) {
            toastMessage(getResources().getString(R.string.string_global_share_instrucitons_message));
            mItemToShare = new ShareItem(ShareItem.SHARE_TYPE.TYPE_CONTACT_VCARD, uri.toString());
            getIntent().setAction(Intent.ACTION_VIEW);
        }
    }

    /**
     * Back closes the drawer first, then the options panel, and leaves the screen only when
     * neither is showing.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
            mDrawerLayout.closeDrawer(mDrawerMenu);
        } else if (mMoreOptions.getVisibility() == View.VISIBLE) {
            showMoreOptionsView(Boolean.FALSE, null);
        } else
            super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Routes results by request code: image picks go to the media service, invite results end or
     * hide the invite progress ring, and code 2000 from the sync screen closes the drawer and
     * reloads the list. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MediaManagerService.PICK_IMAGE) {
            mMediaService.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == InvitationService.INVITE_BUDDY) {
            mInvitationService.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                mFabProgress.beginFinalAnimation();
            } else {
                mFabProgress.hide();
            }
        } else if (requestCode == 2000) {
            if (mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
                mDrawerLayout.closeDrawer(mDrawerMenu);
            }
            mAdapter.refreshAdapter();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped after 1000 ms whatever happens; the updated roster arrives later
        // through the roster-change broadcast.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        // When connected, the roster is fetched and re-broadcast; otherwise a reconnect is
        // attempted instead.
        if (mMessanger.isConnected()) {
            mMessanger.updateRosterAndBroadcast();
        } else {
            mMessanger.reconnect();
        }
    }

    /**
     * The tag is always set, to null when hiding; before showing, each button is redrawn from the
     * current state for that address.
     */
    private void showMoreOptionsView(boolean show, String address) {
        mMoreOptions.setTag(address);
        if (show) {
            updateLockOption(mSecurityService.getSecurityForAddress(address));
            updateBlockOption(mBlockService.getBlockStateForAddress(address));
            updateDelayOption(mDelayService.getDelayForAddress(address));
            updateDelete();
            AnimHelper.fadeIn(this, mMoreOptions, 0);
        } else {
            AnimHelper.fadeOut(this, mMoreOptions, 1);
        }
    }

    private void updateLockOption(SecurityItem item) {
        View button = findViewById(R.id.view_roster_more_options_lock);
        // Only a PIN-type security item shows "unlock"; a null item or any other type shows
        // "lock".
        if (item != null && item.getType() == SecurityItem.SECURITY_TYPE.TYPE_PIN.getId()) {
            ((ImageView) button.findViewById(R.id.view_roster_more_options_button_image)).setImageDrawable(getResources().getDrawable(R.drawable.roster_more_options_unlock_icon));
            ((TextView) button.findViewById(R.id.view_roster_more_options_button_text)).setText(getResources().getString(R.string.string_unlock_conversation));
        } else {
            ((ImageView) button.findViewById(R.id.view_roster_more_options_button_image)).setImageDrawable(getResources().getDrawable(R.drawable.roster_more_options_lock_icon));
            ((TextView) button.findViewById(R.id.view_roster_more_options_button_text)).setText(getResources().getString(R.string.string_lock_conversation));
        }
    }

    private void updateBlockOption(BlockItem item) {
        View button = findViewById(R.id.view_roster_more_options_block);
        // Any stored block item for the address counts as blocked.
        if (item != null) {
            ((ImageView) button.findViewById(R.id.view_roster_more_options_button_image)).setImageDrawable(getResources().getDrawable(R.drawable.roster_more_options_unblock_icon));
            ((TextView) button.findViewById(R.id.view_roster_more_options_button_text)).setText(getResources().getString(R.string.string_unblock_user));
        } else {
            ((ImageView) button.findViewById(R.id.view_roster_more_options_button_image)).setImageDrawable(getResources().getDrawable(R.drawable.roster_more_options_block_icon));
            ((TextView) button.findViewById(R.id.view_roster_more_options_button_text)).setText(getResources().getString(R.string.string_block_user));
        }
    }

    /**
     * With no delay item the generic label is shown. A delay of 10, 20 or 30 shows the delay
     * string, a newline, and, for example, "20s"; other values leave the text as it was.
     */
    private void updateDelayOption(DelayItem item) {
        View button = findViewById(R.id.view_roster_more_options_delay);
        ((ImageView) button.findViewById(R.id.view_roster_more_options_button_image)).setImageDrawable(getResources().getDrawable(R.drawable.roster_more_options_delay_icon));
        if (item == null) {
            ((TextView) button.findViewById(R.id.view_roster_more_options_button_text)).setText(getResources().getString(R.string.string_delay_message));
        } else {
            String delay = getResources().getString(R.string.string_delay);
            switch (item.getDelay()) {
                case 10:
                    ((TextView) button.findViewById(R.id.view_roster_more_options_button_text)).setText(delay + "\n10s");
                    break;
                case 20:
                    ((TextView) button.findViewById(R.id.view_roster_more_options_button_text)).setText(delay + "\n20s");
                    break;
                case 30:
                    ((TextView) button.findViewById(R.id.view_roster_more_options_button_text)).setText(delay + "\n30s");
                    break;
            }

        }
    }

    private void updateDelete() {
        View button = findViewById(R.id.view_roster_more_options_delete);
        ((ImageView) button.findViewById(R.id.view_roster_more_options_button_image)).setImageDrawable(getResources().getDrawable(R.drawable.roster_more_options_clear_icon));
        ((TextView) button.findViewById(R.id.view_roster_more_options_button_text)).setText(getResources().getString(R.string.string_clear_chat));
    }

    /**
     * Confirms the forward target. OK returns the JID in the result extras and finishes; cancel
     * records RESULT_CANCELED but stays open so another contact can be picked.
     */
    private void handleForwardForAddress(final RosterItem rosterItem) {
        CustomDialog.show(Boolean.FALSE, this,
                getResources().getString(R.string.string_forward),
                getResources().getString(R.string.string_forward_message, mAdapter.getContactNameFromAddress(rosterItem.getDisplayName())),
                getResources().getString(R.string.dialog_ok_label), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString(ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS, rosterItem.getJid());
                        setResult(RESULT_OK, new Intent().putExtras(bundle));
                        finish();
                        CustomDialog.dismiss();
                    }
                }, getResources().getString(R.string.dialog_cancel_label), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setResult(RESULT_CANCELED);
                        CustomDialog.dismiss();
                    }
                }
        );
    }

    /**
     * When the delete-history preference is on, the user must confirm before logout; otherwise
     * logout runs at once and history is kept.
     */
    private void handleLogout() {
        final boolean deleteHistory = new SharedPreferencesService(this).getBoolean("pref_key_settings_general_delete_history_on_sign_out", Boolean.FALSE);
        if (deleteHistory) {
            CustomDialog.show(Boolean.TRUE, this, getResources().getString(R.string.string_logout), getResources().getString(R.string.string_logout_delete_history_message), getResources().getString(R.string.dialog_yes_label), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomDialog.dismiss();
                    logout(deleteHistory);
                }
            }, getResources().getString(R.string.dialog_cancel_label), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomDialog.dismiss();
                }
            });

        } else {
            logout(deleteHistory);
        }
    }

    private void logout(boolean deleteHistory) {
        // Local data is wiped only if the disconnect reports success; otherwise the method does
        // nothing.
        if (mMessanger.disconnect()) {
            AccountManage account = new AccountManage(this);
            account.removeAccount();
            if (deleteHistory) {
                mMessanger.deleteAllMessages();
            }
            mSecurityService.deleteAll();
            mBlockService.deleteAll();
            mDelayService.deleteAll();
            mMessanger.deleteAllRoster();
            mMessanger.deleteAllRosterAvatars();
            mMessanger.deleteAllPublicKeys();

            // The sign-in screen is chosen by the invitation-only brand flag, and this activity
            // finishes so back does not return to it.
            startActivity(new Intent(this, ConfigurationPreferences.BRAND_INVITATION_ONLY_ENABLED ? ScreenSignInDeepLink.class : ScreenSignIn.class));
            finish();
        }
    }

    /**
     * Clears the conversation whose JID is in the options panel's tag, then reloads the list after
     * the user confirms.
     */
    public void handleClearMessages() {
        CustomDialog.show(Boolean.FALSE, this,
                getResources().getString(R.string.string_clear_chat_inline),
                getResources().getString(R.string.string_clear_conversation_message),
                getResources().getString(R.string.dialog_ok_label), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CustomDialog.dismiss();
                        mMessanger.deleteMessage((String) mMoreOptions.getTag());
                        mAdapter.refreshAdapter();
                    }
                }, getResources().getString(R.string.dialog_cancel_label), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CustomDialog.dismiss();
                    }
                }
        );
    }

    private void handleQuickReplyForAddress(final RosterItem rosterItem) {
        // Prepares the recipient's public key before the user picks a reply, so a send is not
        // delayed by it.
        mMessanger.prePreparePublicKeyForAddress(rosterItem.getJid());

        // The second-to-last option is replaced with three copies of one code point, and the last
        // option opens the full chat. For example, with five options, positions 0 to 3 send their
        // titles as text and position 4 opens the chat.
        final String options[] = getResources().getStringArray(R.array.array_quick_reply_options);
        options[options.length - 2] = new String(Character.toChars(0x1F600)) + new String(Character.toChars(0x1F600)) + new String(Character.toChars(0x1F600));

        CustomListDialog.show(Boolean.TRUE, this, "Quick Reply", null, options, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (position != options.length - 1) {
                    ListDialogItem item = (ListDialogItem) adapterView.getAdapter().getItem(position);
                    try {
                        MessageItem message = new MessageItem(MessageItem.MESSAGE_TYPE.TYPE_OUTOING_TEXT);
                        message.setAddress(rosterItem.getJid());
                        message.setMessageText(item.getTitle());
                        mMessanger.sendMessage(message, rosterItem.getJid(), Boolean.TRUE);
                    } catch (SmackException.NotConnectedException e) {
                        showOkDialog(getResources().getString(R.string.string_oops), getResources().getString(R.string.string_unable_to_send_message_not_connected));
                        mMessanger.reconnect();
                    }
                } else {
                    mSecurityService.validateSecurityForAddress(rosterItem.getJid(), new OnSecurityValidatedListener() {
                        @Override
                        public void onSecurityValidatedListener(boolean success, Object value) {
                            if (success) {
                                ScreenChat.startActivityWith(ScreenHome.this, rosterItem.getDisplayName(), rosterItem.getJid(), Boolean.TRUE, null);
                            }
                        }
                    });
                }
                CustomListDialog.dismiss();
            }
        }, null);
    }

    /**
     * The result of the image picker returns through onActivityResult with PICK_IMAGE and reaches
     * the listener via the media service.
     */
    public void selectImage(OnMediaManagerImageSelectedListener listener) {
        if (mMediaService != null) {
            mMediaService.selectImage(listener);
        }
    }

    private void handleSupport() {
        User user = new User(this);
        Map<String, Object> userMap = new HashMap<>();
        userMap.put("name", user.getName());
        // The support identity uses the account user name as the email, the device ID as the user
        // ID, and the display name as an attribute, before the Intercom conversation list opens.
        Intercom.client().registerIdentifiedUser(Registration.create().withEmail(user.getUserName()).withUserId(user.getDeviceId()).withUserAttributes(userMap));
        Intercom.client().displayConversationsList();
    }

    @Override
    public void onActionFinishedListener(boolean success, Object object) {
        // The result is dispatched on the sender's type, and the success flag is not read; state
        // is read again for the tagged address so the button reflects what was actually stored.
        if (object instanceof SecurityService) {
            SecurityItem item = mSecurityService.getSecurityForAddress((String) mMoreOptions.getTag());
            updateLockOption(item);
        } else if (object instanceof BlockService) {
            BlockItem item = mBlockService.getBlockStateForAddress((String) mMoreOptions.getTag());
            updateBlockOption(item);
        } else if (object instanceof DelayService) {
            DelayItem item = mDelayService.getDelayForAddress((String) mMoreOptions.getTag());
            updateDelayOption(item);
        }
    }

    @Override
    public void OnListViewDataChanged(Object data, final int count, final BaseAdapter adapter) {
        // This may be called from a background thread, so fragment changes are posted to the UI
        // thread; a count of 0 shows the empty-roster fragment, and any other count removes it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (count == 0) {
                    addFragment(R.id.screen_home_root, mNotRosterItems, FragmentNotRosterItems.TAG);
                } else {
                    removeFragment(FragmentNotRosterItems.TAG);
                }
            }
        });
    }

    @Override
    public void onFABProgressAnimationEnd() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hides the ring 100 ms after its final animation ends.
                mFabProgress.hide();
            }
        }, 100);
    }

    /**
     * Runs on the main thread for each local broadcast matched by the filter in init, and
     * dispatches on the action string.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ApplicationIntents.ACTION_MESSANGER_ROSTER_CHANGE_BROADCAST)) {
                mAdapter.refreshAdapter();
                ((HomeDrawerAdapter) mDrawerMenu.getAdapter()).refresh();
                // A roster change also requests avatars; their update returns as the avatar-change
                // broadcast, which reloads the list again.
                mMessanger.updateRosterAvatarsAndBroadcast();

            } else if (intent.getAction().equals(ApplicationIntents.ACTION_MESSANGER_ROSTER_AVATAR_CHANGE_BROADCAST)) {
                mAdapter.refreshAdapter();

            } else if (intent.getAction().equals(ApplicationIntents.ACTION_MESSANGER_NEW_INCOMING_MESSAGE_BROADCAST) || intent.getAction().equals(ApplicationIntents.ACTION_MESSANGER_NEW_OUTGOING_MESSAGE_BROADCAST)) {
                mAdapter.refreshAdapter();

            } else if (intent.getAction().equals(ApplicationIntents.ACTION_SETTINGS_LOGOUT_BROADCAST)) {
                handleLogout();
            } else if (intent.getAction().equals(ApplicationIntents.ACTION_MESSANGER_SENDER_NOT_IN_ROSTER_BROADCAST)) {
                Bundle bundle = intent.getExtras();
                // Handled only when both the message and the nickname extras are present.
                if (bundle.containsKey(ApplicationIntents.EXTRA_MESSANGER_SENDER_NOT_IN_ROSTER_MESSAGE) && bundle.containsKey(ApplicationIntents.EXTRA_MESSANGER_SENDER_NOT_IN_ROSTER_NICKNAME)) {
                    String nickname = bundle.getString(ApplicationIntents.EXTRA_MESSANGER_SENDER_NOT_IN_ROSTER_NICKNAME);
                    MessageItem message = (MessageItem) bundle.getSerializable(ApplicationIntents.EXTRA_MESSANGER_SENDER_NOT_IN_ROSTER_MESSAGE);
                    mMessanger.handleSenderNotInRoster(ScreenHome.this, message, nickname);
                }
            } else if (intent.getAction().equals(ApplicationIntents.ACTION_HOME_INVITE_BROADCAST)) {
                // A broadcast invite request starts the invitation flow without the progress ring
                // that a button tap shows.
                mInvitationService.onInvitationRequested();

            } else if (intent.getAction().equals(ApplicationIntents.ACTION_MESSANGER_CONNECTION_CHANGE_BROADCAST)) {
                ((HomeDrawerAdapter) mDrawerMenu.getAdapter()).refresh();
            }
        }
    };
}
