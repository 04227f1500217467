/*
 * Shows a layout with one invite button that, when tapped, sends a local broadcast with the
 * home-invite action for a receiver elsewhere in the app to act on.
 */
package org.alvalix.velvalin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.support.v4.content.LocalBroadcastManager;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.velvalin.nettalktext.R;

public class FragmentNotRosterItems extends BaseFragment {
    public static final String TAG = FragmentNotRosterItems.class.getCanonicalName();
    private View mRootView;
    private Button mInvite;

    @Override
    protected void init() {
        mInvite = (Button) mRootView.findViewById(R.id.fragment_rot_roster_items_invite);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_not_roster_items, container, false);
        // init must run before the listener is set, because it is what assigns mInvite from the
        // inflated view.
        init();

        mInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent();
                intent.setAction(ApplicationIntents.ACTION_HOME_INVITE_BROADCAST);
                // LocalBroadcastManager delivers only to receivers registered inside this app's
                // process.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });

        return mRootView;
    }
}
