/*
 * Builds a push-notification request under NOTIFICATION_API_KEY, preset to type "xmpp", with
 * sender and recipient addresses, message and subject. The FIELD_RESPONSE_ constants name the keys
 * read from an incoming push.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;

public class PushMessageData extends RequestData {
	public static final String DEFAULT_TYPE_XMPP = "xmpp";

	public static final String FIELD_REQUEST_ADDRESS_TO = "addressto";
	public static final String FIELD_REQUEST_ADDRESS_FROM = "addressfrom";
	public static final String FIELD_REQUEST_MESSAGE = "message";
	public static final String FIELD_REQUEST_SUBJECT = "subject";
	
	/**
	 * The "message" and "addressfrom" keys are shared by the request and response constants.
	 */
	public static final String FIELD_RESPONSE_PUSH_MESSAGE = "message";
	
	public static final String FIELD_RESPONSE_PUSH_CATEGORY = "category";

	public static final String FIELD_RESPONSE_PUSH_FROM = "from";
	/**
	 * The key is camel-cased "fromName", unlike the lower-case keys elsewhere here.
	 */
	public static final String FIELD_RESPONSE_PUSH_FROMNAME = "fromName";
	
	public static final String FIELD_RESPONSE_PUSH_ADDRESSFROM = "addressfrom";
	
	public PushMessageData() {
		super("Auth-Api-Key", ConfigurationPreferences.NOTIFICATION_API_KEY);
		// Goes through the setType override, so the preset meets the same Validator check as a
		// caller's type.
		setType(DEFAULT_TYPE_XMPP);
	}
	
	@Override
	public boolean setDeviceId(String deviceId) {
		return Validator.isNullOrEmpty(deviceId) ? false : super.putString("deviceid", deviceId);
	}
	
	@Override
	public boolean setUsername(String username) {
		return Validator.isNullOrEmpty(username) ? false : super.putString("username", username);
	}

	public boolean setAddressTo(String address) {
		return Validator.isNullOrEmpty(address) ? false : super.putString(FIELD_REQUEST_ADDRESS_TO, address);
	}

	public boolean setAddressFrom(String address) {
		return Validator.isNullOrEmpty(address) ? false : super.putString(FIELD_REQUEST_ADDRESS_FROM, address);
	}
	
	@Override
	public boolean setType(String type) {
		return Validator.isNullOrEmpty(type) ? false : super.putString("type", type);
	}

	public boolean setMessage(String message) {
		// Message and subject skip the Validator check, so a null or empty value is handed to
		// putString as is.
		return super.putString(FIELD_REQUEST_MESSAGE, message);
	}
	
	public boolean setSubject(String subject) {
		return super.putString(FIELD_REQUEST_SUBJECT, subject);
	}
}
