/*
 * Shows the empty-chats layout; a tap anywhere on it calls handleReplay on the hosting activity.
 */
package org.velvalin.nettalktext.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.velvalin.nettalktext.R;
import org.velvalin.nettalktext.screens.ScreenChats;

public class FragmentNotChats extends BaseFragment {

    public static final String TAG              =       FragmentNotChats.class.getCanonicalName();

    private View            mRootView;


    @Override
    protected void init() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        mRootView         =       inflater.inflate(R.layout.fragment_not_chats,container,false);
        init();

        // The cast means ScreenChats must host this fragment; with any other host, a tap throws
        // ClassCastException.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ScreenChats)getActivity()).handleReplay();
            }
        });
        return mRootView;
    }
}
