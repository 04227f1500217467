/*
 * Backs the home screen's side drawer with two kinds of rows: an account header and plain menu
 * entries. getView recycles cells per view type through a ViewHolder. For the header it loads the
 * user's avatar in the background, shows name, user name, presence and phone, and wires click
 * listeners. Tapping the avatar asks the ScreenHome activity to pick an image and passes this
 * adapter as the callback. onMediaManagerImageSelected then shrinks the chosen image and saves it
 * through the shared Messanger application object.
 */
package org.alvalix.velvalin.utils.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.models.DrawerMenuItem;
import org.alvalix.velvalin.screens.ScreenContactSync;
import org.alvalix.velvalin.screens.ScreenE911Manage;
import org.alvalix.velvalin.screens.ScreenHome;
import org.alvalix.velvalin.screens.ScreenSettings;
import org.alvalix.velvalin.utils.Formatter;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.accounts.Message;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.delegates.OnMediaManagerImageSelectedListener;
import org.alvalix.velvalin.utils.ui.MyTextView;
import org.alvalix.velvalin.utils.ui.RoundedImageView;
import org.jivesoftware.smack.packet.Presence;
import org.velvalin.nettalktext.R;

/**
 * Relies on MasterAdapter for the inherited context, inflater and getItem; the rows come from
 * itemsToDisplay.
 */
public class HomeDrawerAdapter extends MasterAdapter implements OnMediaManagerImageSelectedListener{

	//Menu_Event Enum
	public enum MENU_EVENT{
		EVENT_ACCOUNT,
		EVENT_PHONE,
		EVENT_LOGOUT,
		EVENT_CS,
		EVENT_SETTINGS,
		EVENT_SYNC,
		EVENT_TEST_STUFF
	}
	
	/**
	 * Application object cast from the activity, used for the avatar vCard, roster presence and
	 * saving a new avatar.
	 */
	private Messanger mMessanger;
	
	//Fields for the account item
	private User mUser;
	private Message mMessage;
	
	//Contructor
	public HomeDrawerAdapter(Context context) {
		super(context);
		this.mUser = new User(context);
		this.mMessage = new Message(context);
		this.mMessanger = (Messanger) ((Activity)context).getApplication();
	}
	
	@Override
	public int getItemViewType(int position) {
		DrawerMenuItem item = (DrawerMenuItem)getItem(position);
		switch (item.getType()) {
		case ACCOUNT_ITEM:
			return 0;
		case SECTION_ITEM:
			return 1;
		default:
			return 1;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewParent) {
		DrawerMenuItem item = (DrawerMenuItem)getItem(position);
		int type = getItemViewType(position);
		HomeDrawerAdapter.ViewHolder holder = null;
		// A recycled convertView already holds the ViewHolder for its own type, because recycling
		// is per view type, so only new cells are inflated and looked up.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case 0:
				convertView = inflater.inflate(R.layout.cell_menu_header_item, null);
				holder.title = (MyTextView)convertView.findViewById(R.id.cell_menu_header_item_name);
				holder.email =(TextView)convertView.findViewById(R.id.cell_menu_header_item_email);
				holder.phone = (TextView)convertView.findViewById(R.id.cell_menu_header_item_phone);
				holder.connectionStatus = convertView.findViewById(R.id.cell_menu_header_item_connection_status);
				holder.phoneGet = convertView.findViewById(R.id.cell_menu_header_item_phone_get);
				holder.roundedImageView = (RoundedImageView)convertView.findViewById(R.id.cell_menu_header_item_avatar);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.cell_menu_item, null);
				holder.title = (MyTextView)convertView.findViewById(R.id.cell_menu_item_name);
				holder.imageView = (ImageView)convertView.findViewById(R.id.cell_menu_item_icon);
				holder.imageViewBackground = (ImageView)convertView.findViewById(R.id.cell_menu_item_icon_background);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (HomeDrawerAdapter.ViewHolder)convertView.getTag();
		}
		
		// Binding runs on every call, recycled cells included, so each field that may differ
		// between rows is set again here. The header starts a fresh avatar load each time it is
		// bound.
		switch(type){
		case 0: //Profile item
			//Get profile image
			new ProfileImageTask(holder.roundedImageView).execute(new Messanger[]{mMessanger});
			//Set header text
			holder.title.setText(mUser.getName());
			holder.email.setText(mUser.getUserName());
			
			//Set event listener for profile image
			holder.roundedImageView.setOnClickListener(changeProfileImage);
			
			//Set the presence of the drawer
			Presence.Type presence = mMessanger.fetchRosterPresenceFor(mMessanger.fetchUser());
			// Only Presence.Type.available counts as online; every other type, including a null
			// result, shows the unavailable background.
			if (presence == Presence.Type.available){ //Online
				holder.connectionStatus.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_side_menu_presence_available));
			} else { //Offline
				holder.connectionStatus.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_side_menu_presence_unavailable));
			}
			
			//Set phone number
			String phone = mMessage.getPrimaryDid();
			// With no primary number, the phone text is hidden. The "get phone" link is offered
			// only when the brand allows number selection and the device type is not "physical".
			if (Validator.isNullOrEmpty(phone)) {
				holder.phone.setVisibility(View.GONE);
				
				//Get Phone
				if(ConfigurationPreferences.BRAND_DID_SELECT_ENABLED && !mMessage.getDeviceType().equals("physical")){
					holder.phoneGet.setOnClickListener(getPhoneListener);
					holder.phoneGet.setVisibility(View.VISIBLE);
				}
			} else {
				// With a number present, the formatted number shows and the "get phone" link is
				// hidden.
				holder.phone.setText(Formatter.formatPhoneNumber(phone));
				holder.phone.setVisibility(TextView.VISIBLE);
				holder.phoneGet.setVisibility(View.GONE);
			}
			
			break;
		case 1:
			//Set normal text
			holder.title.setText(item.getTitle());
			holder.imageView.setImageDrawable(context.getResources().getDrawable(item.getImageId()));
			holder.imageViewBackground.setImageDrawable(context.getResources().getDrawable(item.getBackgroundId()));
			break;
		}
		return convertView;
	}
	
	@Override
	protected List<Object> itemsToDisplay() {
		// Fixed order: the account header, with no title, comes first. Contact sync is always
		// added. Customer support and settings each depend on a configuration flag, and settings
		// also needs at least Honeycomb (API 11).
		List<Object> items = new ArrayList<Object>();
		//Set profile details
		items.add(new DrawerMenuItem(null, DrawerMenuItem.ITEM_TYPE.ACCOUNT_ITEM));
		
		//Sync
		items.add(new DrawerMenuItem(context.getResources().getString(R.string.title_screen_contact_sync), R.drawable.side_menu_contact_sync_icon, R.drawable.rounded_side_menu_invite, ScreenContactSync.class, MENU_EVENT.EVENT_SYNC, DrawerMenuItem.ITEM_TYPE.SECTION_ITEM));
		 
		//Customer Support
		if (ConfigurationPreferences.CUSTOMER_SERVICE_INTERCOME_ENABLED)
			items.add(new DrawerMenuItem(context.getResources().getString(R.string.string_customer_support), R.drawable.side_menu_cs_icon, R.drawable.rounded_side_menu_transparent, null, MENU_EVENT.EVENT_CS, DrawerMenuItem.ITEM_TYPE.SECTION_ITEM));
		
		//Settings
		if (ConfigurationPreferences.BRAND_SETTINGS_ENABLED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			items.add(new DrawerMenuItem(context.getResources().getString(R.string.string_settings), R.drawable.side_menu_settings_icon, R.drawable.rounded_side_menu_transparent, ScreenSettings.class, MENU_EVENT.EVENT_SETTINGS, DrawerMenuItem.ITEM_TYPE.SECTION_ITEM));

		return items;
	}
	
	/**
	 * Refresh the data in the drawer adapter
	 */
	public void refresh(){
		// Redraws rows from their current data, such as a changed name, presence or phone.
		this.notifyDataSetChanged();
	}
	
	//AsyncTask for getting profile photo
	private class ProfileImageTask extends AsyncTask<Messanger, Void, Bitmap>{
		ImageView bmImage;
        public ProfileImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }
		@Override
		protected Bitmap doInBackground(Messanger... params) {
			Messanger messanger = params[0];
			Bitmap avatarImage = null;
			// getVCard is asked with a null argument. A null array or bytes that BitmapFactory
			// cannot decode both leave the result null.
			byte[] image = messanger.getVCard(null);
			if (image != null){
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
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
        	//Profile image not set
			if (result == null){
				// A null result shows the default large avatar drawable instead.
				bmImage.setImageDrawable(context.getResources().getDrawable(R.drawable.avatar_icon_big));
			} else //Profile image set
				bmImage.setImageBitmap(result);

	    }
		
	}
	
	/**
	 * Caches view lookups per cell. Header cells fill the title, email, phone, status, phoneGet
	 * and avatar fields; menu cells fill the title and the two image fields.
	 */
	private class ViewHolder{
		//Both items
		MyTextView title;
				
		//Header item
		TextView email, phone;
		View connectionStatus, phoneGet;
		RoundedImageView roundedImageView;
		
		//Normal item
		ImageView imageView;
		ImageView imageViewBackground;
	}


	View.OnClickListener getPhoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens ScreenE911Manage so the user can get a phone number.
			context.startActivity(new Intent(context, ScreenE911Manage.class));
		}
	};
	
	View.OnClickListener changeProfileImage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Image picking works only when the drawer's context is ScreenHome; otherwise the tap
			// does nothing.
			if (context instanceof ScreenHome){
				((ScreenHome)context).selectImage(HomeDrawerAdapter.this);
			}
		}
	};

	@Override
	public void onMediaManagerImageSelected(boolean status, byte[] image,
			Uri imagePath) {
		// Runs only when the picker reports success with bytes. The image is scaled to 150x150
		// with filtering and re-encoded as PNG, where the quality of 100 has no effect because PNG
		// is lossless. The bytes are then saved asynchronously as the vCard avatar.
		if (status && image != null){
			Bitmap imageBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, 150, 150, true);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();  // Convert back to bytes
			scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			mMessanger.saveVCardAsync(byteArray);
		}
	}
}
