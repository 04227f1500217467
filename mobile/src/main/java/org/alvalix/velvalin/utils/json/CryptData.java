/*
 * Builds a key request under PHONE_API_KEY, preset to type "keys", carrying username, device id
 * and SIP username. Each setter returns false without writing when Validator.isNullOrEmpty flags
 * its argument. The response constants name fields read back, such as public_key and status.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;

public class CryptData extends RequestData {
	public static final String DEFAULT_TYPE_KEYS = "keys";

	public static final String FIELD_RESPONSE_PUBLIC_KEY = "public_key";
	public static final String FIELD_RESPONSE_STATUS = "status";
	public static final String FIELD_RESPONSE_SIP_USERNAME = "sipusername";
	
	/**
	 * Request and response use the same "sipusername" key.
	 */
	public static final String FIELD_REQUEST_SIP_USERNAME = "sipusername";
	
	public CryptData() {
		super("Auth-Api-Key", ConfigurationPreferences.PHONE_API_KEY);
		// Goes through this class's setType override, so the preset passes the same Validator
		// check as a caller's type.
		setType(DEFAULT_TYPE_KEYS);
	}
	
	@Override
	public boolean setUsername(String username) {
		return Validator.isNullOrEmpty(username) ? false : super.putString("username", username);
	}
	
	@Override
	public boolean setDeviceId(String deviceId) {
		return Validator.isNullOrEmpty(deviceId) ? false : super.putString("deviceid", deviceId);
	}
	
	@Override
	public boolean setType(String type) {
		return Validator.isNullOrEmpty(type) ? false : super.putString("type", type);
	}
	
	public boolean setSipUsername(String sipUsername) {
		return Validator.isNullOrEmpty(sipUsername) ? false : super.putString(FIELD_REQUEST_SIP_USERNAME, sipUsername);
	}
}
