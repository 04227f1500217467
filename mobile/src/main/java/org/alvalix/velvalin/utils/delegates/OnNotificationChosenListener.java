/*
 * Callback that hands over the Notification that was just chosen.
 */
package org.alvalix.velvalin.utils.delegates;

import org.alvalix.velvalin.utils.notifications.Notification;

public interface OnNotificationChosenListener {
	public void onNotificationChosen(Notification newchosenNotification);
}
