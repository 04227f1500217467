/*
 * Builds and launches email compose intents for invitations and contact requests. invite and
 * contactUs both go through openEmailIntent. That method first pins the intent to the Gmail
 * compose activity; if that activity is missing, it calls itself once more without the pin so any
 * email app can answer. invite and contactUs return true only when an activity was started.
 */
package org.alvalix.velvalin.utils.notifications;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.nettalkcommon.utils.Logger;
import org.velvalin.nettalktext.R;

public class EmailNotification extends Notification {

	private static final String TAG = EmailNotification.class.getCanonicalName();

	public EmailNotification(Context context) {
		super(context);
	}

	@Override
	public boolean share(Object args) {
		return true;
	}

	@Override
	public boolean invite(Object args) {
		boolean status = false;

		// Only a Bundle carrying EXTRA_NOTIFICATION_ADDRESS leads to an email; null, other types
		// or a Bundle without the key return false and start nothing.
		if(args != null && args instanceof Bundle) {
			Bundle extra = (Bundle)args;
			if(extra.containsKey(ApplicationIntents.EXTRA_NOTIFICATION_ADDRESS)) {
				String to = extra.getString(ApplicationIntents.EXTRA_NOTIFICATION_ADDRESS);
				// The body is formatted with the package name and the current user's name, and the
				// subject wraps the company name in the invite text.
				String message = context.getResources().getString(R.string.string_email_invite_notification_message,
						context.getPackageName(), new User(context).getUserName());

				status = openEmailIntent(to, context.getResources().getString(R.string.string_invite_text,
						context.getResources().getString(R.string.company_name)), message, true);
			}
		}
		return status;
	}

	public boolean contactUs() {
		// The body is null, so no EXTRA_TEXT is added and the composer opens with only the
		// recipient and subject.
		return openEmailIntent(context.getResources().getString(R.string.company_customer_service_email),
				"Android Application", null, true);
	}

	public boolean openEmailIntent(String to, String subject, String message, boolean gmail) {
		boolean status = false;

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");

		if(gmail) {
			emailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		}

		// Recipient, subject and body are each added only when non-empty, so a missing value
		// leaves that field blank in the composer.
		if(!Validator.isNullOrEmpty(to)) {
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		}

		if (!Validator.isNullOrEmpty(subject)) {
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		if (!Validator.isNullOrEmpty(message)) {
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		}

		try {
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(emailIntent);
			status = true;
		} catch (ActivityNotFoundException ex) {
			Logger.d(TAG, "Unable to open the gmail activity, trying with other provider");
			try {
				// Retry once without forcing the Gmail composer
				if (gmail) {
					// The retry passes gmail false, so recursion stops after one level; if no app
					// handles the unpinned intent, the inner call catches its own
					// ActivityNotFoundException and returns false.
					status = openEmailIntent(to, subject, message, false);
				}
			} catch(Exception ex2) {
				Logger.d(TAG, "Unable to find any email provider to handle");
			}
		}
		return status;
	}
}
