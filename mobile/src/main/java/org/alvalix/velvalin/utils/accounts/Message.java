/*
 * Stores the device side of an account in shared preferences: SIP credentials, the primary and
 * local phone numbers, the device type and an encryption key. addAccount splits a server JSON
 * payload into its sipcred, dids, localdid and encryption parts and hands each to a private helper
 * that validates and writes its own keys. updateLocalDid sends the device number to the server
 * through a Provider with this object as the listener, and onRequestFinished receives the reply.
 * removeAccount resets the stored keys and clears the has-account flag that
 * Account.hasDeviceAccount reads.
 */
package org.alvalix.velvalin.utils.accounts;

import android.content.Context;

import java.net.HttpURLConnection;

import org.alvalix.velvalin.application.ApplicationPreferenceKeys;
import org.alvalix.velvalin.utils.DeviceHelper;
import org.alvalix.velvalin.utils.Formatter;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.json.DevicePhoneData;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.provider.ProviderFactory;
import org.alvalix.nettalkcommon.utils.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class Message extends Account implements OnHttpRequestListener{

	public static final String TAG = Message.class.getCanonicalName();

	/**
	 * Value of a DID's "nt_primary" field, compared as a string, that marks that DID as the
	 * primary number.
	 */
	private static final String DEFAULT_PRIMARY_DID_CODE = "1";

	public Message(Context context) {
		super(context);
	}

	public boolean hasPhoneAccount(){
		return mPreferences.getBoolean(ApplicationPreferenceKeys.PREF_KEY_DEVICE_HAS_ACCOUNT, false);
	}

	public boolean hasPrimaryDid(){
		return !Validator.isNullOrEmpty(getPrimaryDid());
	}

	public String getSipUsername() {
		return mPreferences.getString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_SIP_USERNAME, "");
	}

	public String getSipPassword() {
		return mPreferences.getString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_SIP_PASSWORD, "");
	}
	
	public String getPrimaryDid() {
        return mPreferences.getString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_PRIMARY_DID, "");
    }

    /**
     * Null or empty input leaves the stored value untouched and returns false, so a DID entry
     * without a "did" field is never recorded as primary.
     */
    public boolean setPrimaryDid(String did){
		boolean result = false;

		if(!Validator.isNullOrEmpty(did)){
			mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_PRIMARY_DID, did);
			result = true;
		}

		return result;
	}

	public boolean setDeviceType(String type){
		boolean result = false;

		if(!Validator.isNullOrEmpty(type)){
			mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_TYPE, type);
			result = true;
		}

		return result;
	}

	public String getDeviceType(){
		return mPreferences.getString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_TYPE, "");
	}

	// =============================================================
	// Private methods
	// =============================================================

	private boolean addPhoneAccount(JSONObject jsonObject){
		boolean isAdded = false;

		if(jsonObject != null){
			try {
				String sipPassword = "";
				String sipUsername = "";

				// Both fields are read before any write, so if "name" or "secret" is missing,
				// getString throws and none of the preferences change.
				sipUsername = jsonObject.getString("name").trim();
				sipPassword = jsonObject.getString("secret").trim();

				mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_SIP_USERNAME, sipUsername);
				mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_SIP_PASSWORD, sipPassword);
				// The JID username is the SIP username followed by "@"; for name "1001" it becomes
				// "1001@".
				mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_JID_USERNAME, sipUsername + "@");
				// Set last so the has-account flag turns true only after all credentials are
				// stored.
				mPreferences.putBoolean(ApplicationPreferenceKeys.PREF_KEY_DEVICE_HAS_ACCOUNT, true);
				isAdded = true;

			} catch (Exception e) {
				Logger.d(TAG, "Unable to add the phone account");
			}	
		}
		return isAdded;
	}

	/**
	 * The payload's "dids" value may be a single object or an array, so the type is checked at run
	 * time; null or any other type returns false.
	 */
	private boolean addDidForDevice(Object object){
		boolean isAdded = false;

		if(object != null){
			try{
				if(object instanceof JSONObject){
					JSONObject aux = (JSONObject)object;
					if(isDidPrimary(aux)){
						isAdded |= setPrimaryDid(aux.optString("did"));
					}
				}else if(object instanceof JSONArray){
					JSONObject aux;
					JSONArray array = (JSONArray)object;
					// Only the first entry marked primary is saved and the loop stops there; if
					// the entries at index 1 and 2 are both primary, index 1 is stored.
					for(int x=0; x <array.length(); x++){
						aux = array.getJSONObject(x);
						if(isDidPrimary(aux)){
							isAdded |= setPrimaryDid(aux.optString("did"));
							break;
						}
					}
				}
			}catch(Exception e){
				Logger.d(TAG, "Unable to add the DID");
			}
		}

		return isAdded;
	}

	private boolean addLocalDidForDevice(JSONObject object){
		boolean isAdded = false;

		if(object != null){
			try{
				// isNull is true both when the key is absent and when it holds JSON null, so
				// either case skips the write.
				if(!object.isNull("local_did")){
					String phone = object.getString("local_did");
					phone = Formatter.onlyNumeric(phone);

					if(!Validator.isNullOrEmpty(phone)){
						mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_LOCAL_DID, phone);
						// A saved local number clears the pending flag; removeAccount sets it back
						// to true.
						mPreferences.putBoolean(ApplicationPreferenceKeys.PREF_KEY_DEVICE_LOCAL_DID_PENDING, false);
						isAdded = true;
					}
				}
			}catch(Exception e){
				Logger.d("", "#### Unable to save local did for device: "+e.getMessage());
			}		
		}

		return isAdded;
	}
	
	private boolean addCryptoPrivateKey(JSONObject object){
		boolean isAdded = false;

		if(object != null){
			try{
				String privateKey = object.optString("private_key");					
				// optString returns an empty string for a missing key, so nothing is stored and
				// the method returns false.
				if(!Validator.isNullOrEmpty(privateKey)){
					mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_CRYPT_PRIVATE_KEY, privateKey);
					isAdded = true;
				}
				
			}catch(Exception e){
				Logger.d("", "#### Unable to add private key");
			}		
		}
		
		return isAdded;
	}
	

	private boolean isDidPrimary(JSONObject object){
		if(object == null){
			return false;
		}

		// A missing field yields "", which never equals "1", so entries without the marker are not
		// primary.
		return object.optString("nt_primary").equals(DEFAULT_PRIMARY_DID_CODE);
	}

	// =============================================================
	// Public methods
	// =============================================================

	public void updateLocalDid(){

		// When DeviceHelper yields no number, nothing is sent and the stored local DID is
		// unchanged.
		String did = DeviceHelper.getLocalTN(mContext);
		if(!Validator.isNullOrEmpty(did)){
			updateLocalDid(did);
		}
	}

	public void updateLocalDid(String did){

		if(!Validator.isNullOrEmpty(did)){

			// The number goes through Formatter.onlyNumeric before it is both sent and stored, so
			// the server and the preferences get the same value.
			did = Formatter.onlyNumeric(did);

			DevicePhoneData data = new DevicePhoneData();
			data.setDeviceId(getDeviceId());
			data.setPhoneNumber(did);
			// The username is read from the User account's preferences, so it is empty if no user
			// has been added.
			data.setUsername(((User)getAccount(ACCOUNT_TYPE.USER)).getUserName());

			Provider provider = ProviderFactory.createProvider(Provider.PROVIDER_TYPE.VELVALIN, mContext);
			provider.requestUpdateLocalPhoneNumber(this, data);

			// Written right after the request is issued, not in onRequestFinished, so the local
			// value stays stored even if the server later answers with an error.
			mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_LOCAL_DID, did);

		}
	}

	@Override
	public boolean addAccount(JSONObject jsonObject) {
		// Starts as true so the first &= simply copies the SIP result. The |= steps then make the
		// return true if any of the four parts was stored; for example, no sipcred but a primary
		// DID gives false, then true.
		boolean isAnyAdded = true;

		// optJSONObject returns null for missing or non-object values, and each helper treats null
		// as nothing added.
		isAnyAdded &= addPhoneAccount(jsonObject.optJSONObject("sipcred"));
		isAnyAdded |= addDidForDevice(jsonObject.opt("dids"));
		isAnyAdded |= addLocalDidForDevice(jsonObject.optJSONObject("localdid"));
		isAnyAdded |= addCryptoPrivateKey(jsonObject.optJSONObject("encryption"));
		return isAnyAdded;
	}

	@Override
	public boolean removeAccount() {
		// Only the credentials, local number, push registration, key and has-account flag are
		// reset; the device id, device type and primary DID are left in place.
		mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_SIP_USERNAME, "");
		mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_SIP_PASSWORD, "");
		mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_JID_USERNAME, "");

		mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_LOCAL_DID, "");
		mPreferences.putBoolean(ApplicationPreferenceKeys.PREF_KEY_DEVICE_LOCAL_DID_PENDING, true);
		mPreferences.putBoolean(ApplicationPreferenceKeys.PREF_KEY_PUSH_NOTIFICATION_REGISTERED, false);
		mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_CRYPT_PRIVATE_KEY, "");
		
		mPreferences.putBoolean(ApplicationPreferenceKeys.PREF_KEY_DEVICE_HAS_ACCOUNT, false);
		// Always true, since none of the writes above report a result.
		return true;
	}

	@Override
	public void setDefaults() {
	}

	@Override
	public void onRequestStarted(Provider.REQUEST_TYPE requestType, Provider.PROVIDER_TYPE providerType) {
	}

	@Override
	public void onRequestFinished(Provider.REQUEST_TYPE requestType, Provider.PROVIDER_TYPE providerType, int responseCode, String headerMessage, Object value) {
		// Only the local phone update is handled; a non-200 code is just logged, and the local DID
		// already stored stays as it is.
		if(requestType == Provider.REQUEST_TYPE.UPDATE_LOCAL_PHONE){
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				break;
			default:
				Logger.d("", "#### Error while saving the local DID in db");
				break;
			}
		}
	}
}
