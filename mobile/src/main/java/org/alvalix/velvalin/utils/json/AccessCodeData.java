/*
 * Builds the request body for an access-code call: callers fill owner, delivery, type and username
 * through setters. Each setter forwards to RequestData.putString and returns its result. The
 * constructor hands RequestData the "Auth-Api-Key" name together with USER_API_KEY.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;

public class AccessCodeData extends RequestData {
	public static final String DEFAULT_DELIVERY_TYPE_EMAIL = "email";
	public static final String DEFAULT_TYPE_REGISTRATION = "registration";
	public static final String DEFAULT_TYPE_RECOVERY = "recovery";
	
	private static final String FIELD_REQUEST_OWNER = "owner";
	private static final String FIELD_REQUEST_DELIVERY = "delivery";
	private static final String FIELD_REQUEST_TYPE = "type";
	
	public static final String FIELD_RESPONSE_AUTHCODE = "authcode";
	
	public AccessCodeData() {
		super("Auth-Api-Key", ConfigurationPreferences.USER_API_KEY);
	}
	
	public boolean setOwner(String value) {
		return super.putString(FIELD_REQUEST_OWNER, value);
	}
	
	@Override
	public boolean setType(String type) {
		return super.putString(FIELD_REQUEST_TYPE, type);
	}
	
	public boolean setDelivery(String value) {
		return super.putString(FIELD_REQUEST_DELIVERY, value);	
	}
	
	@Override
	public boolean setUsername(String username) {
		// Only username is screened here: a value flagged by Validator.isNullOrEmpty returns false
		// without writing, while owner, delivery and type go to putString unchecked.
		return Validator.isNullOrEmpty(username) ? false : super.putString("username", username);
	}
}
