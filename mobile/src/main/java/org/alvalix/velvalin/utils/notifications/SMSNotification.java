/*
 * Opens the system SMS composer to send an invitation. invite needs a Bundle with
 * EXTRA_NOTIFICATION_ADDRESS; it fills the recipient and a body formatted with the package name,
 * starts the activity and returns true. Any other argument makes it return false. share does
 * nothing and returns false.
 */
package org.alvalix.velvalin.utils.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.velvalin.nettalktext.R;

public class SMSNotification extends Notification {

	public SMSNotification(Context context) {
		super(context);
	}

	@Override
	public boolean share(Object args) {
		return false;
	}

	@Override
	public boolean invite(Object args) {
		boolean status = false;

		if(args != null && args instanceof Bundle) {
			Bundle extra = (Bundle) args;
			if (extra.containsKey(ApplicationIntents.EXTRA_NOTIFICATION_ADDRESS)) {
				String to = extra.getString(ApplicationIntents.EXTRA_NOTIFICATION_ADDRESS);
				String message = context.getResources().getString(R.string.string_sms_invite_notification_message, context.getPackageName());

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.putExtra("address", to);
				i.putExtra("sms_body", message);
				i.setType("vnd.android-dir/mms-sms");
				context.startActivity(i);

				status = true;
			}
		}
		return status;
	}

}
