/*
 * Lists search results that mix RosterItem conversations and Contact entries, with one layout per
 * kind. A roster row loads its avatar and resolves the contact's name in AsyncTasks. It also reads
 * the latest message and unread count from the Messanger application object and formats the
 * message time. Contact rows show only the display name. The entries list belongs to the caller
 * and is used directly, not copied.
 */
package org.alvalix.velvalin.utils.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.models.Contact;
import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.velvalin.models.RosterItem;
import org.alvalix.velvalin.services.ContactService;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.ui.MyTextView;
import org.alvalix.velvalin.utils.ui.RoundedImageView;
import org.velvalin.nettalktext.R;

public class SearchRosterAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private Messanger mMessanger;
    private ContactService mContactService;

    private List<Object> mEntries;
    
    //Constructor
    public SearchRosterAdapter(Context context, List<Object> entries) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        // The context must be an Activity whose Application is the Messanger; the contact service
        // comes from it.
        this.mMessanger = (Messanger) ((Activity)mContext).getApplication();
        this.mContactService = mMessanger.getContactService();
        this.mEntries = entries;
    }

    @Override
    public int getCount() {
        return mEntries != null ? mEntries.size() : 0;
    }
    
    @Override
	public Object getItem(int position) {
		return mEntries != null ? mEntries.get(position) : null;
	}
    
    @Override
	public long getItemId(int position) {
		return position;
	}
    
    @Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		Object item = mEntries.get(position);
		if (item instanceof RosterItem)
			return 0;
		else {
			return 1;
		}
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Object item = getItem(position);
		int type = getItemViewType(position);
		ViewHolder holder = null;
		// Cells are inflated only when new. Recycling is per view type, so a reused cell's holder
		// matches its layout. Contact cells leave message, date and newMessageCount null, and only
		// roster binding uses them.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case 0: //Roster Item
				convertView = mInflater.inflate(R.layout.cell_roster_item, null);
		    	holder.avatar = (RoundedImageView)convertView.findViewById(R.id.cell_roster_item_avatar);
		    	holder.address = (MyTextView)convertView.findViewById(R.id.cell_roster_item_address);
		    	holder.message = (TextView)convertView.findViewById(R.id.cell_roster_item_message);
		    	holder.date = (TextView)convertView.findViewById(R.id.cell_roster_item_date);
		    	holder.newMessageCount = convertView.findViewById(R.id.cell_roster_item_new_message_count);
				break;
			case 1: //Contact Item
				convertView = mInflater.inflate(R.layout.cell_roster_search_contact_invites, null);
				holder.avatar = (RoundedImageView)convertView.findViewById(R.id.cell_roster_search_contact_invites_image);
				holder.address = (MyTextView)convertView.findViewById(R.id.cell_roster_search_contact_invites_name);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		switch(type){
		case 0: //Roster Item
			//Get the profile image
	    	RosterItem rosterItem = (RosterItem)item;
	    	new ProfileImageTask(holder.avatar, rosterItem.getPhoto()).execute(new String[]{rosterItem.getJid()});
					
	    	//Get the name of the contact
	    	new ContactNameTask(holder.address).execute(new String[]{rosterItem.getDisplayName()});
			
			//Fetch the latest message
	    	List<MessageItem> message = mMessanger.fetchLatestMessageForAddress(rosterItem.getJid());
	    	// Empty defaults keep a recycled cell from showing another row's text when there is no
	    	// message.
	    	String messageText = "";
	    	String messageDate = ""; 
	    	// The latest message is used only when exactly one item comes back; an empty or larger
	    	// list leaves the text and date blank.
	    	if (message != null && message.size() == 1) {
	    		MessageItem messageItem = message.get(0);
	    		messageDate = parseMessageDate(messageItem.getCreationDate());
				// The three outgoing types get the "me" string and ": " before the text; incoming
				// messages show the text alone.
				if (messageItem.getType() == MessageItem.MESSAGE_TYPE.TYPE_OUTOING_TEXT.getId() || messageItem.getType() == MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION.getId() || messageItem.getType() == MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO.getId()) {
	    			messageText = (mContext.getResources().getString(R.string.string_me) + ": " + messageItem.getMessageText());
				} else {
					messageText = messageItem.getMessageText();
				}
	    	}
	    	// Unread state is set on every bind, which also resets bold text and badge visibility
	    	// on recycled cells.
	    	setNewMessageCountForView(holder, mMessanger.fetchMessageCountForAddress(rosterItem.getJid()));
	    	holder.message.setText(messageText);
	    	holder.date.setText(messageDate);
			break;
		case 1: //Contact Item
			Contact contactItem = (Contact)item;
			holder.address.setText(contactItem.getDisplayName());
			break;
		}
        return convertView;
    }
    
    public boolean removeItem(Object item){
    	// This changes the caller's list directly and does not notify the list view. The caller
    	// must call notifyDataSetChanged. False when the item is no longer listed.
    	return mEntries.remove(item);
    }
        
    //AsyncTask for getting profile photo
    private class ProfileImageTask extends AsyncTask<String, Void, Bitmap>{
    	ImageView bmImage;
    	byte[] image;
        public ProfileImageTask(ImageView bmImage, byte[] image) {
            this.bmImage = bmImage;
            this.image = image;
        }
        
        /**
         * The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute()
         */
        protected Bitmap doInBackground(String... params) {
        	String address = params[0];
        	Bitmap avatarImage = null;
        	// Null bytes, or bytes that BitmapFactory cannot decode, give a null result, which
        	// becomes the default avatar.
        	if (this.image != null){
				Bitmap bitmap = BitmapFactory.decodeByteArray(this.image, 0, this.image.length);
                if (bitmap != null)
                	avatarImage = bitmap;
			}
			return avatarImage;
        }

        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         */
        protected void onPostExecute(Bitmap result) {
        	setAvatarToImageView(bmImage, result);
        }
    }
    
    /**
     * A numeric address is looked up as a phone number, anything else as an email. With no match,
     * the address itself is returned as the name.
     */
    private String getContactNameFromAddress(String address){
		Contact contact;
		if (Validator.isNumeric(address)){
			contact = mContactService.getContactByPhoneNumber(address);
		} else {
			contact = mContactService.getContactByEmail(address);
		}
		return contact != null ? contact.getDisplayName() : address;
	}
    
    private void setAvatarToImageView(ImageView imageView, Bitmap bm){
    	if (bm != null) {
			imageView.setImageBitmap(bm);
		} else {
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.avatar_icon_small));
		}
    }
    
    private void setContactNameToField(TextView field, String contact){
    	// A null or empty name shows the "unknown" string.
    	if (Validator.isNullOrEmpty(contact)) {
			field.setText(mContext.getResources().getString(R.string.string_unknown));
		} else {
			field.setText(contact);
		}
    }
    
    /**
     * Returns "" for a null date. A message from the same calendar day shows time only, for
     * example 14:05 as "2:05PM" under the default locale. Older messages show an abbreviated month
     * and day of month.
     */
    private String parseMessageDate(Date messageDate){
		String formattedDate = "";
		if (messageDate == null) return formattedDate;

		Calendar calNow = new GregorianCalendar();
		Calendar calMsg = new GregorianCalendar();
		calMsg.setTime(messageDate);


		if (calNow.get(Calendar.YEAR) == calMsg.get(Calendar.YEAR) && calNow.get(Calendar.MONTH) == calMsg.get(Calendar.MONTH) && calNow.get(Calendar.DAY_OF_YEAR) == calMsg.get(Calendar.DAY_OF_YEAR)){
			SimpleDateFormat df = new SimpleDateFormat("h:mma");
			formattedDate = df.format(messageDate);
		} else {
			SimpleDateFormat df = new SimpleDateFormat("MMM d");
			formattedDate = df.format(messageDate);
		}
		return formattedDate;
	}
    
    private void setNewMessageCountForView(ViewHolder view, int count){
    	// A positive count sets bold text and writes the number into the badge's inner TextView.
    	// Zero or less restores normal text and hides the badge.
    	if (count > 0) {
    		view.message.setTypeface(null, Typeface.BOLD);
    		((TextView)view.newMessageCount.findViewById(R.id.view_roster_message_count_item_textview)).setText(count + "");
    		view.newMessageCount.setVisibility(View.VISIBLE);
		} else {
			view.message.setTypeface(null, Typeface.NORMAL);
			view.newMessageCount.setVisibility(View.GONE);
		}
    }
    
    //AsyncTask for getting contact name
    private class ContactNameTask extends AsyncTask<String, Void, String>{
    	TextView address;
    	String displayName;
    	
    	public ContactNameTask(TextView address){
    		this.address = address;
    	}
    	
    	@Override
    	protected String doInBackground(String... params) {
    		displayName = params[0];
    		return getContactNameFromAddress(displayName);
    	}
    	
    	/**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         */
        protected void onPostExecute(String result) {
        	setContactNameToField(this.address, result);
	    }
    }
    
    private class ViewHolder{
    	//Roster item
    	RoundedImageView avatar;
    	MyTextView address;
    	TextView message, date;
    	View newMessageCount;
    }
}
