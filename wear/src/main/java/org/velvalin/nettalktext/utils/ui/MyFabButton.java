/*
 * Runs a timed progress ring on the fab button, counting from 0 to 100 in steps posted every 50 ms
 * (about five seconds in all), then tells a listener whether the count finished or was stopped.
 * startDismissAnimation resets the shared counter and cancel flag and starts the chain.
 * stopDismissAnimation only hides the ring and sets the flag, which the next step reads to end the
 * chain.
 */
package org.velvalin.nettalktext.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import mbanje.kurt.fabbutton.FabButton;

public class MyFabButton extends FabButton {

    private OnAnimationCompleted mListener;
    private Handler mHandler;
    private Context mContext;
    private boolean mAnimationCanceled;
    private int mCurrentProgress;

    public interface OnAnimationCompleted{

        void onAnimationCompletedListener(boolean success);
    }

    public MyFabButton(Context context) {
        super(context);
        mContext = context;
    }

    public MyFabButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public MyFabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void startDismissAnimation(OnAnimationCompleted listener){

        mListener = listener;
        mAnimationCanceled = false;
        mCurrentProgress = 0;
        // Drops steps still queued from an earlier run, so two chains never advance the same
        // counter.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one.
        mHandler = new Handler();
        showProgress(true);
        setProgress(mCurrentProgress);
        getRunnable().run();
    }

    public void stopDismissAnimation(){

        showProgress(false);
        mAnimationCanceled = true;
    }

    private Runnable getRunnable(){

        return new Runnable() {
            @Override
            public void run() {
                mCurrentProgress++;
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgress(mCurrentProgress);
                        if (mAnimationCanceled || mCurrentProgress >= 100) {
                            if (null == mListener) {
                                return;
                            }
                            // Passes false after a stop and true at 100; a stopped run still
                            // reports on its next step, up to 50 ms later.
                            mListener.onAnimationCompletedListener(!mAnimationCanceled);
                        } else {
                            mHandler.postDelayed(getRunnable(), 50);
                        }
                    }
                });
            }
        };
    }
}
