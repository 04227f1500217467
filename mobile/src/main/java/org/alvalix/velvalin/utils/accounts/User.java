/*
 * Stores the signed-in user's profile in shared preferences and manages the list of devices the
 * user can sign in with. handleAvailableDevices turns the server's device array into DeviceItems
 * and picks the device directly when there is one, or shows a selection dialog when there are
 * several. It then reports the choice through the given OnHttpRequestListener as a SELECTED_DEVICE
 * result, after storing the chosen id in the shared Account preference and its type through
 * Message. The device list is persisted as "id:type:alias" strings, written by
 * setAvailableDeivesArray and parsed back by getAvailableDevicesArray.
 */
package org.alvalix.velvalin.utils.accounts;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.application.ApplicationPreferenceKeys;
import org.alvalix.velvalin.dialogs.CustomListDialog;
import org.alvalix.velvalin.models.DeviceItem;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.nettalkcommon.utils.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velvalin.nettalktext.R;

public class User extends Account {

	public static final String TAG = User.class.getCanonicalName();

	public User(Context context) {
		super(context);
	}

	/**
	 * Returns true when at least one device was found, whether it was chosen at once or a dialog
	 * was shown, and false for an empty array without calling the listener.
	 */
	public boolean handleAvailableDevices(JSONArray jsonArray, final OnHttpRequestListener listener){

		final List<DeviceItem> availableAccounts = getAvailableDevicesToSignIn(jsonArray);

		if( (availableAccounts != null) && (availableAccounts.size() > 0) ){
			
			// With a single device no dialog is shown: its id and type are stored and the listener
			// is called straight away with that item.
			if(availableAccounts.size() == 1){
				setDeviceId(availableAccounts.get(0).getDeviceId());
				new Message(mContext).setDeviceType(availableAccounts.get(0).getDeviceType());
				listener.onRequestFinished(Provider.REQUEST_TYPE.SELECTED_DEVICE, null, HttpURLConnection.HTTP_OK, null, availableAccounts.get(0));
			}else{

				String[] primaryValues = new String[availableAccounts.size()];
				Integer[] icons = new Integer[availableAccounts.size()];
				for(int x=0; x < availableAccounts.size(); x++){
					primaryValues[x] = availableAccounts.get(x).getAlias();
					// Devices whose type is "physical" in any letter case get one icon, and every
					// other type gets the other.
					icons[x] = (availableAccounts.get(x).getDeviceType().equalsIgnoreCase("physical")) ? R.drawable.app_duo_icon : R.drawable.app_vduo_icon;
				}

				AdapterView.OnItemClickListener listenerCallback = new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
						// pos indexes availableAccounts directly because primaryValues and icons
						// were filled in the same order.
						CustomListDialog.dismiss();

						setDeviceId(availableAccounts.get(pos).getDeviceId());
						new Message(mContext).setDeviceType(availableAccounts.get(pos).getDeviceType());
						listener.onRequestFinished(Provider.REQUEST_TYPE.SELECTED_DEVICE, null, HttpURLConnection.HTTP_OK, null, availableAccounts.get(pos));					
					}
				};

				CustomListDialog.show(
						false, 
						mContext, 
						mContext.getResources().getString(R.string.string_select_account), 
						icons, 
						primaryValues, 
						listenerCallback, 
						null);			
			}

			// Runs right after the dialog is shown, so the list is persisted whether or not the
			// user has picked yet.
			setAvailableDeivesArray(availableAccounts);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * A device whose id is already in the list is ignored; otherwise it is appended with true as
	 * its last constructor argument and the whole list is written back.
	 */
	public void addNewAvailableDevice(String id, String type, String alias){
		List<DeviceItem> devices = getAvailableDevicesArray();
		for(DeviceItem each:devices){
			if(each.getDeviceId().equals(id)){
				return;
			}
		}

		devices.add(new DeviceItem(alias, id, type, true));
		setAvailableDeivesArray(devices);
	}

	public void setAvailableDeivesArray(List<DeviceItem> availableAccounts){
		List<String> accountsToStore = new ArrayList<String>();
		for(int x = 0; x < availableAccounts.size(); x++){
			// Only devices reporting isDeviceMigrated are kept, so the other entries from the
			// server array are not stored.
			if(availableAccounts.get(x).isDeviceMigrated()){
				accountsToStore.add(availableAccounts.get(x).getDeviceId() + ":" +availableAccounts.get(x).getDeviceType() + ":" + availableAccounts.get(x).getAlias());
			}
		}
		mPreferences.putArray(accountsToStore, ApplicationPreferenceKeys.PREF_KEY_USER_AVAILABLE_DEVICES_ARRAY);
	}

	public List<DeviceItem> getAvailableDevicesArray(){
		String[] eachItem;
		List<String> availableDevices = mPreferences.getArray(ApplicationPreferenceKeys.PREF_KEY_USER_AVAILABLE_DEVICES_ARRAY);
		List<DeviceItem> response = new ArrayList<DeviceItem>();
		// A missing or empty stored array yields an empty list, never null, which
		// addNewAvailableDevice iterates directly.
		if( (availableDevices != null) && (availableDevices.size() > 0) ){
			for(String eachDevice:availableDevices){
				// id:type:alias, the alias may itself contain ':'
				eachItem = eachDevice.split(":", 3);
				// With limit 3, "7:physical:Home:Office" splits into id "7", type "physical" and
				// alias "Home:Office"; the constructor takes the alias first.
				response.add(new DeviceItem(eachItem[2], eachItem[0], eachItem[1], true));
			}
		}

		return response;

	}

	public String getName(){
		return mPreferences.getString(ApplicationPreferenceKeys.PREF_KEY_USER_NAME, "");
	}

	public String getUserName() {
		return mPreferences.getString(ApplicationPreferenceKeys.PREF_KEY_USER_USERNAME, "");
	}

	public String getProfileImage(){
		return mPreferences.getString(ApplicationPreferenceKeys.PREF_KEY_USER_PROFILE_IMAGE, "");
	}

	@Override
	public boolean addAccount(JSONObject jsonObject) {
		boolean isAdded = false;

		if(jsonObject != null){
			try{
				// Each getString throws when its key is missing, and the writes happen in order,
				// so a missing "email" leaves the new name stored while the method returns false.
				this.mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_USER_NAME, 
						jsonObject.getString("firstname") + " " +
								jsonObject.getString("lastname"));
				this.mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_USER_USERNAME, jsonObject.getString("email"));

				String imageUrl = jsonObject.getString("image");
				mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_USER_PROFILE_IMAGE, Validator.isNullOrEmpty(imageUrl) ? "" : imageUrl);
				isAdded = true;
			}catch(Exception e){
				Logger.d(TAG, "#####Unable to add user");
			}
		}

		return isAdded;
	}

	@Override
	public boolean removeAccount() {
		mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_USER_NAME, "");
		mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_USER_PASSWORD, "");
		mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_USER_PROFILE_IMAGE, "");

		// The username survives removal while remember-username is on, which is also the case when
		// that setting was never written.
		if(!isUsernameRememberedSet()){
			mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_USER_USERNAME, "");
		}
		return true;
	}

	@Override
	public void setDefaults() {
	}

	private List<DeviceItem> getAvailableDevicesToSignIn(JSONArray devices){
		List<DeviceItem> accounts = new ArrayList<DeviceItem>();
		JSONObject each;

		for(int x=0; x < devices.length(); x++){
			// Each element is cast to JSONObject. A missing alias, id or type becomes an empty
			// string, and a missing "linked" becomes false.
			each = (JSONObject)devices.opt(x);
			accounts.add(new DeviceItem(each.optString("alias"), each.optString("id"), each.optString("type"), each.optBoolean("linked")));
		}

		return accounts;
	}

}
