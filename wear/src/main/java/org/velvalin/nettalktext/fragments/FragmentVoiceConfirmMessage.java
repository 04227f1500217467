/*
 * Confirms a voice-dictated reply before it is sent. The arguments carry the MessageItem and the
 * recognised text, which fill the recipient and preview views. The fab's dismiss animation starts
 * at once. When its callback reports true, the preview text goes to the hosting ScreenChatsReplay.
 * When it reports false, the fragment removes itself after one second. Tapping the fab shows a
 * canceling status and stops the animation, while taps elsewhere on the root are consumed.
 */
package org.velvalin.nettalktext.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.velvalin.nettalktext.R;
import org.velvalin.nettalktext.application.ApplicationIntents;
import org.velvalin.nettalktext.models.MessageItem;
import org.velvalin.nettalktext.screens.ScreenChatsReplay;
import org.velvalin.nettalktext.utils.ui.MyFabButton;

public class FragmentVoiceConfirmMessage extends BaseFragment {


    /**
     * dismissWithDelay looks this fragment up by this value, so it must be added under exactly
     * this string.
     */
    public static final String TAG          =       FragmentNotChats.class.getCanonicalName();


    private View                mRootView;

    private MyFabButton         mFabProgress;
    private TextView            mTo;
    private TextView            mPreview;
    private TextView            mStatus;

    private MessageItem         mMessage;


    @Override
    protected void init() {
        mFabProgress        =       (MyFabButton)mRootView.findViewById(R.id.fragment_voice_confirm_message_fab_progress);
        mTo                 =       (TextView)mRootView.findViewById(R.id.fragment_voice_confirm_message_to);
        mPreview            =       (TextView)mRootView.findViewById(R.id.fragment_voice_confirm_message_preview);
        mStatus             =       (TextView)mRootView.findViewById(R.id.fragment_voice_confirm_message_status);

        // Requires arguments holding both voice-confirm keys; a null Bundle or a missing
        // MessageItem throws here or on the next lines.
        mMessage            =       (MessageItem)getArguments().getSerializable(ApplicationIntents.EXTRA_VOICE_CONFIRM_MESSAGE_DATA);
        mPreview.setText(getArguments().getString(ApplicationIntents.EXTRA_VOICE_CONFIRM_MESSAGE_TEXT));

        // Shows "to:" followed directly by the recipient's name, with no space.
        mTo.setText("to:"+mMessage.getName());

        // Starts as soon as the view is built, so the send happens unless the user taps the fab
        // first.
        mFabProgress.startDismissAnimation(new MyFabButton.OnAnimationCompleted() {
            @Override
            public void onAnimationCompletedListener(boolean status) {
                if(status){
                    ((ScreenChatsReplay)getActivity()).sendMessage(mPreview.getText().toString());
                }else{
                    dismissWithDelay();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {



        mRootView       =       inflater.inflate(R.layout.fragment_voice_confirm_message,container,false);
        init();


        // Consumes taps on the background so they do not reach the screen underneath.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing
            }
        });


        mFabProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatus.setText(getResources().getString(R.string.string_canceling));
                mFabProgress.stopDismissAnimation();
            }
        });


        return mRootView;
    }


    private void dismissWithDelay(){

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 1000 ms, removes the fragment found under TAG through the activity's
                // fragment manager. It uses plain commit(), which throws if the activity has
                // already saved its state.
                getActivity().getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(TAG)).commit();
            }
        },1000);
    }

}
