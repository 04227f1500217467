/*
 * Posts the store link through the Twitter app. invite and share both ignore their argument and
 * use the private share, which looks for a Twitter handler among the activities accepting
 * text/plain ACTION_SEND intents.
 */
package org.alvalix.velvalin.utils.notifications;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class TwitterNotification extends SocialNetworkNotification {

    public TwitterNotification(Context context) {
        super(context);
    }

    @Override
    public boolean invite(Object args) {
        return share();
    }

    @Override
    public boolean share(Object args) {
        return share();
    }

    /**
     * Returns false when no app accepts text/plain sends or none of them belongs to
     * TWITTER_PACKAGE; otherwise the intent is pinned to that package, so no chooser appears, and
     * the link goes in EXTRA_TEXT.
     */
    private boolean share() {
        boolean status = false;
        boolean postReady = false;
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(i, 0);

        if(!activityList.isEmpty()) {
            for (ResolveInfo app : activityList) {
                // TWITTER_PACKAGE is all lowercase, so lowering the package name makes the match
                // case-insensitive.
                if (app.activityInfo.packageName.toLowerCase().equals(Notification.TWITTER_PACKAGE)) {
                    i.putExtra(android.content.Intent.EXTRA_TEXT, POST_LINK_PATH);
                    i.setPackage(Notification.TWITTER_PACKAGE);
                    postReady = true;
                    break;
                }
            }
            if (postReady) {
                context.startActivity(i);
                status = true;
            }
        }
        return status;
    }
}
