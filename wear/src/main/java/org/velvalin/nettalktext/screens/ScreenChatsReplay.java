/*
 * Lets the user answer the message passed in by startActivity, either by tapping a ready text
 * option or by dictating one. A text option goes straight to the phone through WearApplication
 * with the message's address, showing progress until the phone's result broadcast arrives, which
 * closes the screen on success or shows a toast on failure. The voice option runs the platform
 * speech recognizer and hands the first result, with the message, to FragmentVoiceConfirmMessage.
 */
package org.velvalin.nettalktext.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.velvalin.nettalktext.R;
import org.velvalin.nettalktext.application.ApplicationActionRequest;
import org.velvalin.nettalktext.application.ApplicationIntents;
import org.velvalin.nettalktext.application.WearApplication;
import org.velvalin.nettalktext.fragments.FragmentVoiceConfirmMessage;
import org.velvalin.nettalktext.models.ChatsReplayItem;
import org.velvalin.nettalktext.models.MessageItem;
import org.velvalin.nettalktext.utils.adapters.ChatsReplayAdapter;
import org.velvalin.nettalktext.utils.delegates.OnDataMessageSentListener;

public class ScreenChatsReplay extends BaseActivity implements OnDataMessageSentListener{

    /* Stub */
    private WatchViewStub mStub;
    /* List View Items */
    private ListView mListView;
    /* List Adapter */
    private ChatsReplayAdapter mAdapter;
    /* Fragments */
    private FragmentVoiceConfirmMessage mVoiceConfirmFragment;

    /**
     * Read from the launch intent in onResume; its address is the recipient for every reply sent
     * from here.
     */
    private MessageItem mMessage;


    /**
     * Broadcast Receiver
     * Used when the device reports whether the replay was sent
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(ApplicationIntents.ACTION_CHATS_REPLAY_MESSAGE_SENT)){
                Bundle bundle = intent.getExtras();
                // Progress is cleared for any broadcast with this action, even when it lacks a
                // status extra.
                showProgress(false);
                if(bundle != null && bundle.containsKey(ApplicationIntents.EXTRA_CHATS_REPLAY_MESSAGE_SENT_STATUS)){
                    // Success returns to the screen below via onBackPressed.
                    if(bundle.getBoolean(ApplicationIntents.EXTRA_CHATS_REPLAY_MESSAGE_SENT_STATUS))
                        onBackPressed();
                    else
                        toastMessage(getResources().getString(R.string.string_unable_to_send_message));
                }
            }
        }
    };

    @Override
    protected void init() {
        /* Init adapter */
        mAdapter = new ChatsReplayAdapter(this);
        mVoiceConfirmFragment = new FragmentVoiceConfirmMessage();

        /* Init wear Stub layout */
        mStub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The list exists only after the stub inflates, so option clicks cannot arrive before this
        // callback has run.
        mStub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mListView = (ListView) stub.findViewById(R.id.screen_chats_replay_listview);

                /* Init layout views */
                mListView.setAdapter(mAdapter);
                mListView.setOnItemClickListener(mListViewListener);
            }
        });

        // Registered for the whole activity life and released in onDestroy, so a result sent
        // before a pause still reaches this screen.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ApplicationIntents.ACTION_CHATS_REPLAY_MESSAGE_SENT);
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getIntent().getExtras();
        // Runs on every resume and replaces mMessage; without the extra there is no recipient, so
        // the screen closes.
        if(bundle != null && bundle.containsKey(ApplicationIntents.EXTRA_CHATS_REPLAY_MESSAGE_DATA)){
            mMessage = (MessageItem) bundle.getSerializable(ApplicationIntents.EXTRA_CHATS_REPLAY_MESSAGE_DATA);
        }else{
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_chats_replay);
        init();
    }

    /**
     * Send replay message to the device via ds data layer
     * @param message the message to replay with
     */
    public void sendMessage(String message){
        // showProgress(true) has no matching false here; only the result broadcast turns it off.
        showProgress(true);
        ((WearApplication) getApplication()).wearSendMessageWithData(mMessage.getAddress(), message, this);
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
     * Start the chats replay screen activity by passing the message
     * @param context The calling context
     * @param message The MessageItem message to replay to
     */
    public static void startActivity(Context context, MessageItem message){
        Bundle bundle = new Bundle();
        // Key read back in onResume; the payload is the original message, whose address receives
        // the reply.
        bundle.putSerializable(ApplicationIntents.EXTRA_CHATS_REPLAY_MESSAGE_DATA, message);

        Intent chatReplayIntent = new Intent(context, ScreenChatsReplay.class);
        chatReplayIntent.putExtras(bundle);

        context.startActivity(chatReplayIntent);
    }

    @Override
    public int fragmentContainerId() {
        return R.id.screen_chats_replay_root;
    }

    /**
     * Left empty: the send outcome is handled only by the result broadcast.
     */
    @Override
    public void onDataMessageSent(boolean status, boolean isMessage, Object data, String path) {

    }

/****************************************************************************************************/
//                                      Voice Input
/****************************************************************************************************/
    //region Voice Input
    private void startGoogleSpeechRecognizer(){
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The free-form model suits dictated sentences rather than short commands; the prompt
        // string is shown by the recognizer.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.string_autoreplay_ovice_prompt));
        // The request code routes the result to the matching case in onActivityResult.
        startActivityForResult(intent, ApplicationActionRequest.REQUEST_GOOGLE_SPEECH_RECOGNITION);
    }
//endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case ApplicationActionRequest.REQUEST_GOOGLE_SPEECH_RECOGNITION:
                // Any other result, such as a cancel, leaves the option list showing with nothing
                // sent.
                if(resultCode == RESULT_OK){
                    // The recognizer returns candidates best first, so index 0 is the most likely
                    // transcription.
                    String message = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable(ApplicationIntents.EXTRA_VOICE_CONFIRM_MESSAGE_DATA, mMessage);
                    bundle.putString(ApplicationIntents.EXTRA_VOICE_CONFIRM_MESSAGE_TEXT, message);

                    // The same fragment instance is reused for each dictation, receiving the
                    // message and the new text as its arguments.
                    mVoiceConfirmFragment.setArguments(bundle);
                    addFragment(mVoiceConfirmFragment, FragmentVoiceConfirmMessage.TAG);
                }
                break;
        }
        // The base class still sees every result, including the speech one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

/****************************************************************************************************/
//                                      ON EVENT LISTENERS
/****************************************************************************************************/
    //region Listeners
    /**
     * When choosing one option from the list view
     */
    private AdapterView.OnItemClickListener mListViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ChatsReplayItem ci = (ChatsReplayItem) parent.getAdapter().getItem(position);
            // Only TYPE_VOICE opens the recognizer; every other type sends the item's value text
            // as it is.
            if(ci.getType() == ChatsReplayItem.REPLAY_TYPE.TYPE_VOICE){
                startGoogleSpeechRecognizer();
            }else{
                sendMessage(ci.getValue());
            }
        }
    };
//endregion
}
