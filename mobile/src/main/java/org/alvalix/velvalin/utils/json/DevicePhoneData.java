/*
 * Builds a device-phone request under PHONE_API_KEY, preset to type "phone". Callers add the
 * device id, the username and the phone number under "phonenumber".
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;

public class DevicePhoneData extends RequestData {
	public static final String DEFAULT_TYPE_PHONE = "phone";
	
	public static final String FIELD_REQUEST_PHONE_NUMBER = "phonenumber";
	
	public DevicePhoneData() {
		super("Auth-Api-Key", ConfigurationPreferences.PHONE_API_KEY);
		// Runs through the setType override, so the preset passes the same Validator check as
		// caller-supplied types.
		setType(DEFAULT_TYPE_PHONE);
	}
	
	@Override
	public boolean setType(String type) {
		return Validator.isNullOrEmpty(type) ? false : super.putString("type", type);
	}
	
	@Override
	public boolean setDeviceId(String deviceId) {
		return Validator.isNullOrEmpty(deviceId) ? false : super.putString("deviceid", deviceId);
	}
	
	public boolean setPhoneNumber(String phone) {
		// A value flagged by Validator.isNullOrEmpty returns false and nothing is written under
		// "phonenumber".
		return Validator.isNullOrEmpty(phone) ? false : super.putString(FIELD_REQUEST_PHONE_NUMBER, phone);
	}
	
	@Override
	public boolean setUsername(String username) {
		return Validator.isNullOrEmpty(username) ? false : super.putString("username", username);
	}
}
