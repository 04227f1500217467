/*
 * Abstract layer between Notification and the social-network providers; it passes the context up
 * and redeclares invite and share abstract.
 */
package org.alvalix.velvalin.utils.notifications;

import android.content.Context;

public abstract class SocialNetworkNotification extends Notification {

    public SocialNetworkNotification(Context context) {
        super(context);
    }

    @Override
    abstract public boolean share(Object args);

    @Override
    abstract public boolean invite(Object args);
}
