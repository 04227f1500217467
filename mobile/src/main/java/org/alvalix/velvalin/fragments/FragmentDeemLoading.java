/*
 * Shows a loading layout whose root consumes every tap made on it.
 */
package org.alvalix.velvalin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.velvalin.nettalktext.R;

public class FragmentDeemLoading extends BaseFragment {

    public static final String TAG      =       FragmentDeemLoading.class.getCanonicalName();


    private View        mRootView;


    @Override
    protected void init() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        mRootView           =       inflater.inflate(R.layout.fragment_deem_loading,container,false);
        init();
        // Setting any click listener makes the root clickable, so touches on it stop here instead
        // of falling through to views behind the fragment.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do nothing;
            }
        });

        return mRootView;
    }
}
