/*
 * Posts status-bar notifications when the feedback preference allows it. For the two message ids,
 * notify looks up the sender address as a roster entry and then as a contact to replace the title.
 * It also applies the chosen sound with lights and vibration, shows a message count and opens
 * ScreenHome with the address as an extra. The notification id is also the PendingIntent request
 * code, so a later notify with the same id replaces the earlier one, and cancel removes it by that
 * id. The constructor needs the application context to be a Messanger.
 */
package org.alvalix.velvalin.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.models.Contact;
import org.alvalix.velvalin.models.RosterItem;
import org.alvalix.velvalin.screens.ScreenHome;
import org.alvalix.velvalin.utils.Validator;
import org.velvalin.nettalktext.R;

public class NotificationService 
{
	public static final int NOTIFICATION_ID_PUSH_MESSAGE_RECEIVED = 300;
	public static final int NOTIFICATION_ID_MESSAGE_RECEIVED = 3001;
	
	private Context mContext;
	
	private Messanger mMessanger;
	
	private SharedPreferencesService mPreferences;
	
	private NotificationManager mNotificationManager;
	
	public NotificationService(Context ctx) 
	{
		mContext = ctx;
		
		mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		mPreferences = new SharedPreferencesService(ctx);
		
		mMessanger = (Messanger)ctx.getApplicationContext();
	}

    public synchronized void notify(String title, String message, boolean error, int whichNotification, String address)
    {     
    	// The preference defaults to true, so notifications show until the user turns them off.
    	if (this.mPreferences.getBoolean("pref_key_settings_notification_feedback_enable", true))
		{
    		Intent intentToStart = null;
    		
    		int icon = R.drawable.notification_new_message;
    		
    		NotificationCompat.Builder notification = new NotificationCompat.Builder(mContext)
	    	.setSmallIcon(icon)
	    	.setContentTitle(title)
	    	.setContentText(message);
    		
    		// Any other id gets only the icon, title and text, plus a plain ScreenHome intent.
    		switch(whichNotification)
	        {
	        	case NotificationService.NOTIFICATION_ID_PUSH_MESSAGE_RECEIVED:
	        	case NotificationService.NOTIFICATION_ID_MESSAGE_RECEIVED:
	        		
	        		notification.setAutoCancel(true);
	        		
	        		// try to get contact
	            	RosterItem rosterItem = this.mMessanger.fetRoster(address);
	            	
	            	// With no roster entry, or no matching contact, the caller's title stays.
	            	if (rosterItem != null)
	            	{
	            		Contact contact = null;
	            		
	            		// A numeric roster display name looks the contact up by phone, any other
	            		// by email. The title changes only when a contact is found.
	            		if (Validator.isNumeric(rosterItem.getDisplayName()))  {
	            			contact = this.mMessanger.getContactService().getContactByPhoneNumber(rosterItem.getDisplayName());
	            		}
	            		else {
	            			contact = this.mMessanger
	            				.getContactService()
	            				.getContactByEmail(rosterItem.getDisplayName());
	            		}
	            		
	            		if (contact != null)
	                	    notification.setContentTitle(contact.getDisplayName());
	            	} 
	        		
	        		notification.setTicker(message);
        			notification.setContentText(message);
	            	
	        		// to configure sound, vibration, etc...
	    			String notUri= this.mPreferences.getString("pref_key_settings_notification_sound", "content://settings/system/notification_sound");
	        		notification.setSound(Uri.parse(notUri));
	        		notification.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
	        		
	        		// A count of zero or less is shown as 1.
	        		int numberOfMessages = this.mMessanger.fetchMessageCountForAddress(address);
	        		
	        		// show number of new messages
	        		notification.setNumber(numberOfMessages > 0 ? numberOfMessages : 1);
	        		
	        		Bundle bundle = new Bundle();
	        		bundle.putString(ApplicationIntents.EXTRA_MESSANGER_NOTIFICATION_MESSAGE_ADDRESS, address); 
	        		
	        		intentToStart = new Intent(this.mContext, ScreenHome.class)
	        			.putExtras(bundle);
	        		
	        		break;
	        }
    		
    		if (intentToStart == null)
    			intentToStart = new Intent(this.mContext, ScreenHome.class);
    		
    		// With FLAG_UPDATE_CURRENT and the id as request code, a pending intent that already
    		// exists for this id gets the newest address extra.
    		PendingIntent pending = PendingIntent.getActivity(this.mContext, whichNotification, intentToStart, PendingIntent.FLAG_UPDATE_CURRENT);
    		
    		notification.setContentIntent(pending);
    		
    		this.mNotificationManager.notify(whichNotification, notification.getNotification());
		}
    }
    
    public void cancel(int notificationId) 
    {
    	this.mNotificationManager.cancel(notificationId);
    }
}
