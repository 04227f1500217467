/*
 * Facebook entry of the provider chooser in Notification; invite and share return true without
 * starting any activity, and onActivityResult ignores its arguments. The context is also kept in a
 * field of its own besides the inherited one.
 */
package org.alvalix.velvalin.utils.notifications;

import android.content.Context;
import android.content.Intent;

public class FacebookNotification extends SocialNetworkNotification {

    private final static String TAG = FacebookNotification.class.getCanonicalName();

    private Context context;

    public FacebookNotification(Context caller) {
        super(caller);
        context = caller;
    }

    @Override
    public boolean invite(Object args) {
        return true;
    }

    @Override
    public boolean share(Object args) {
        return true;
    }

    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
    }
}
