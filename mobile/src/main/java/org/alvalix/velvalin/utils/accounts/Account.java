/*
 * Base for the account types that keep their state in shared preferences through a
 * SharedPreferencesService built from the given Context. Subclasses supply add, remove and
 * defaults. This class holds the device id, first-use and remember-username settings that every
 * subtype reads from the same preference store, and it creates User or Message instances on
 * demand.
 */
package org.alvalix.velvalin.utils.accounts;

import android.content.Context;

import org.alvalix.velvalin.application.ApplicationPreferenceKeys;
import org.alvalix.velvalin.services.SharedPreferencesService;
import org.json.JSONObject;

public abstract class Account {

	public static enum ACCOUNT_TYPE {
		USER, MESSAGE
	}

	protected SharedPreferencesService mPreferences;
	protected Context mContext;

	public Account(Context context) {
		this.mPreferences = new SharedPreferencesService(context);
		this.mContext = context;
	}

	public abstract boolean addAccount(JSONObject jsonObject);

	public abstract boolean removeAccount();

	public abstract void setDefaults();

	public String getDeviceId() {
		return mPreferences.getString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_ID, "");
	}

	/**
	 * Returns true when the flag has never been written, so a fresh install counts as first use.
	 */
	public boolean isFirstTimeUse() {
		return mPreferences.getBoolean(ApplicationPreferenceKeys.PREF_KEY_APP_FIRST_TIME_USE, true);
	}

	/**
	 * Also defaults to true when unset, and User.removeAccount relies on this to keep the stored
	 * username.
	 */
	public boolean isUsernameRememberedSet() {
		return mPreferences.getBoolean(ApplicationPreferenceKeys.PREF_KEY_USER_REMEMBER_USERNAME, true);
	}

	public void setDeviceId(String id) {
		mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_ID, id);
	}

	public void setFirstTimeUse(boolean value) {
		mPreferences.putBoolean(ApplicationPreferenceKeys.PREF_KEY_APP_FIRST_TIME_USE, value);
	}

	public void setRememberUsername(boolean value) {
		mPreferences.putBoolean(ApplicationPreferenceKeys.PREF_KEY_USER_REMEMBER_USERNAME, value);
	}

	/**
	 * Each call builds a new instance over the same preference store; nothing is cached between
	 * calls.
	 */
	public Account getAccount(ACCOUNT_TYPE type) {
		Account account = null;
		switch (type){
			case USER:
				account = new User(mContext);
				break;
			case MESSAGE:
				account = new Message(mContext);
				break;
		}
		return account;
	}

	/**
	 * Reduces to the Message has-account flag, which stays false until a SIP credential set has
	 * been saved.
	 */
	public boolean hasDeviceAccount(){
		boolean value = false;

		Message message = new Message(mContext);
		value |= message.hasPhoneAccount();
		return value;
	}

}
