/*
 * Inflates fragment_not_roster into a new view without attaching it to the container, so the
 * fragment manager can attach it; init is empty, so the screen is only its layout, with no
 * listeners or data.
 */
package org.velvalin.nettalktext.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.velvalin.nettalktext.R;

/**
 * Shown on the home screen when the phone has no contacts.
 */
public class FragmentNotRoster extends BaseFragment {

    public static final String TAG              =       FragmentNotRoster.class.getCanonicalName();

    private View            mRootView;


    @Override
    protected void init() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        mRootView         =       inflater.inflate(R.layout.fragment_not_roster,container,false);
        // Runs after inflation, so init can rely on mRootView being set.
        init();
        return mRootView;
    }
}
