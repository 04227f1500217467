/*
 * Base class for the app's fragments. Subclasses inflate their view in onCreateView and set it up
 * in init. They also get helpers to add or remove one child fragment, to show a toast from any
 * thread, and to start activities with a scene transition on Lollipop and later.
 */
package org.velvalin.nettalktext.fragments;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public abstract class BaseFragment extends Fragment {


    /**
     * A single flag tracks one child. After addFragment(A), a call to addFragment(B) is ignored
     * until removeFragment runs, and removeFragment removes whatever fragment it is given.
     */
    private boolean mIsFragmentAdded;


    protected void removeFragment(Fragment fragment){
        if(mIsFragmentAdded){
            getFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
            mIsFragmentAdded        =       false;
        }
    }

    protected void addFragment(int rootLayout,Fragment fragment){
        if(!mIsFragmentAdded){
            getFragmentManager()
                    .beginTransaction()
                    .add(rootLayout,fragment)
                    .commitAllowingStateLoss();
            mIsFragmentAdded        =       true;
        }
    }


    protected void showToast(final String message){
        // Posting to the UI thread lets this be called from background threads, such as the send
        // listeners in WearApplication.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(),message,Toast.LENGTH_LONG).show();
            }
        });
    }


    @SuppressLint("NewApi")
    @Override
    public void startActivity(Intent intent) {
        // Scene transition animations exist only from API 21, so older devices fall back to a
        // plain start.
        if(android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.LOLLIPOP){
            getActivity().startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
        }else{
            super.startActivity(intent);
        }
    }

    protected abstract void init();

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState);
}
