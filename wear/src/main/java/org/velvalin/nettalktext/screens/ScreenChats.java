/*
 * Shows the conversation for one contact on the watch and offers a reply button. It is launched
 * through startActivity with a MessageItem; onResume reads that item back and asks the phone for
 * the conversation over the wear message path, and the phone's answer arrives as a broadcast that
 * fills ChatsAdapter or, when empty, shows FragmentNotChats. Scrolling the list down slides the
 * reply view up and scrolling back hides it, and tapping it opens ScreenChatsReplay for the same
 * message. Views exist only after the WatchViewStub inflates, so every method touching mListView
 * or mReplayView depends on that callback having run.
 */
package org.velvalin.nettalktext.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import org.velvalin.nettalktext.R;
import org.velvalin.nettalktext.application.ApplicationIntents;
import org.velvalin.nettalktext.application.WearApplication;
import org.velvalin.nettalktext.fragments.FragmentNotChats;
import org.velvalin.nettalktext.models.MessageItem;
import org.velvalin.nettalktext.utils.AnimHelper;
import org.velvalin.nettalktext.utils.adapters.ChatsAdapter;
import org.velvalin.nettalktext.utils.delegates.OnDataMessageSentListener;

public class ScreenChats extends BaseActivity implements OnDataMessageSentListener{

    private static final int HIDE_THRESHOLD = 20;

    /* Wear stub */
    private WatchViewStub mStub;
    /* List View Items */
    private ListView mListView;
    private View mReplayView;
    private int mLIstViewHeight;
    /* List Adapter */
    private ChatsAdapter mAdapter;
    /* Fragments */
    private FragmentNotChats mFragmentNotChats;

    /**
     * The message this screen was opened with; its address keys the phone request and it is passed
     * on unchanged to the reply screen.
     */
    private MessageItem mMessage;
    /**
     * Broadcast Receiver
     * Used when device returns with message's content
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The same extra key carries a single MessageItem in the launch intent but a List of
            // MessageItem in this broadcast.
            if(action.equals(ApplicationIntents.ACTION_CHAT_MESSAGES_AVAILABLE)){
                Bundle bundle = intent.getExtras();
                if(bundle != null && bundle.containsKey(ApplicationIntents.EXTRA_CHAT_MESSAGE_DATA)){
                    List<MessageItem> messages =
                            (List<MessageItem>) bundle.getSerializable(ApplicationIntents.EXTRA_CHAT_MESSAGE_DATA);
                    // A null or empty list is treated alike: the reply view is hidden and the
                    // no-chats fragment is shown instead of the list.
                    if(messages != null && messages.size() > 0){
                        // Drops any no-chats fragment left from an earlier empty answer before the
                        // rows are added.
                        removeFragment(FragmentNotChats.TAG);
                        mAdapter.addItems(messages);
                        showReplayView(true);
                        updateView();
                    }else{
                        showReplayView(false);
                        addFragment(mFragmentNotChats, FragmentNotChats.TAG);
                    }
                }
            }
        }
    };

    /**
     * Init and setup both the activity and its main resources
     */
    @Override
    protected void init() {
        /* Init adapter */
        mAdapter = new ChatsAdapter(this);
        mFragmentNotChats = new FragmentNotChats();

        /* Init wear Stub layout */
        mStub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The round or square layout inflates later, so the list and reply views are looked up
        // here and stay null until this runs.
        mStub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mListView       = (ListView) stub.findViewById(R.id.screen_chats_listview);
                mReplayView = stub.findViewById(R.id.screen_chats_replay_view);
                /* Init layout views */
                mListView.setAdapter(mAdapter);
                mListView.setOnItemClickListener(mListViewClick);
                mListView.setOnScrollListener(mOnScrollListener);
                mReplayView.setOnClickListener(mReplayListener);

                mLIstViewHeight = mListView.getLayoutParams().height;
            }
        });

        // Registered here and unregistered in onDestroy, so answers are received for the whole
        // life of the activity, even while paused.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ApplicationIntents.ACTION_CHAT_MESSAGES_AVAILABLE);
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the conversation is requested from the phone again each time
        // the screen comes back.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.containsKey(ApplicationIntents.EXTRA_CHAT_MESSAGE_DATA)){
            mMessage = (MessageItem) bundle.getSerializable(ApplicationIntents.EXTRA_CHAT_MESSAGE_DATA);
            /* Send the phone request for message */
            ((WearApplication) getApplication()).handleWearMessageSend("/path_chats_messages_request",
                    mMessage.getAddress(), this);
        }else{
            // Without a message there is no address to ask for, so the screen closes.
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_chats);
        init();
    }

    /**
     * Handle the make replay from the replay view
     */
    public void handleReplay(){
        ScreenChatsReplay.startActivity(this, mMessage);
    }


    @Override
    public int fragmentContainerId() {
        return R.id.screen_chats_root;
    }

    @Override
    public void onDataMessageSent(boolean status, boolean isMessage, Object data, String path) {
        // Only the conversation request is watched here; a failed send shows a toast, and success
        // needs nothing since the data comes by broadcast.
        if(path.equals("/path_chats_messages_request")){
            if(!status){
                this.toastMessage("opps... unable to complete");
            }
        }
    }

    /**
     * Unregister the broadcast receiver
     */
    @Override
    public void onDestroy() {
        if(mBroadcastReceiver != null){
            unregisterReceiver(mBroadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Start the chats screen activity by passing the message
     * @param context The calling context
     * @param message The MessageItem message to start chat activity with
     */
    public static void startActivity(Context context, MessageItem message){
        Bundle bundle = new Bundle();
        // Key read back in onResume, which closes the screen if it is missing.
        bundle.putSerializable(ApplicationIntents.EXTRA_CHAT_MESSAGE_DATA, message);

        Intent chatIntent = new Intent(context, ScreenChats.class);
        chatIntent.putExtras(bundle);

        context.startActivity(chatIntent);
    }

    private void showReplayView(boolean show){
        if(show){
            // Acts only when the view is GONE, so repeated calls from the scroll listener while it
            // is already shown change nothing.
            if(mReplayView.getVisibility() == View.GONE){
                AnimHelper.slideUp(this, mReplayView, 0);

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
                // Adds a 60 pixel bottom margin to the list while the reply view is up; the hide
                // branch resets it to 0.
                mlp.setMargins(0, 0, 0, 60);
            }
        }else{
            if(mReplayView.getVisibility() == View.VISIBLE){
                AnimHelper.slideDown(this, mReplayView, 1);

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
                mlp.setMargins(0, 0, 0, 0);
            }
        }

    }

    private void updateView(){
        // Scrolls to the last row; it is called only after a non-empty answer was added to the
        // adapter.
        mListView.setSelection(mListView.getAdapter().getCount() - 1);
    }

/****************************************************************************************************/
//                                      ON EVENT LISTENERS
/****************************************************************************************************/
//region Listeners
    /**
     * List View Item click listener, does nothing
     */
    private AdapterView.OnItemClickListener mListViewClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    };

    /**
     * Replay On Click listener
     */
    private View.OnClickListener mReplayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleReplay();
        }
    };

    /**
     * In order to show or hide the replay view depends on ListView scrolling
     */
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        // Starts at 0, so the first scroll away from the top counts as moving down.
        private int mLastFirstVisibleItem;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Compares the first visible row with the previous call: moving from row 0 to row 3
            // shows the reply view, moving back from 3 to 1 hides it, and an equal value leaves it
            // alone.
            if(mLastFirstVisibleItem < firstVisibleItem) showReplayView(true);
            if(mLastFirstVisibleItem > firstVisibleItem) showReplayView(false);
            mLastFirstVisibleItem = firstVisibleItem;
        }
    };
//endregion
}
