/*
 * Builds the login request and names the fields of its response. The no-argument constructor sets
 * USER_API_KEY and type "advanced"; callers then add username, password and device id. Each of
 * these setters rejects with false when Validator.isNullOrEmpty flags its argument. The String
 * constructor instead hands an existing JSON string to RequestData.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;

public class LoginData extends RequestData {
	/**
	 * Request type values; the default constructor writes "advanced".
	 */
	public static final String DEFAULT_REQUEST_TYPE_ADVANCED = "advanced";
	public static final String DEFAULT_REQUEST_TYPE_BASIC = "basic";
	
	/**
	 * Constants for callers; no method in this class writes them.
	 */
	public static final String DEFAULT_TYPE_PHYSICAL = "physical";
	public static final String DEFAULT_TYPE_VIRTUAL = "virtual";
	
	/**
	 * Keys read from the login response. "localdid" and "local_did" are separate constants with
	 * different keys, as are "did" and "dids".
	 */
	public static final String FIELD_RESPONSE_ID = "id";
	public static final String FIELD_RESPONSE_NAME = "name";
	public static final String FIELD_RESPONSE_IMAGE = "image";
	public static final String FIELD_RESPONSE_SECRET = "secret";
	public static final String FIELD_RESPONSE_TYPE = "type";
	public static final String FIELD_RESPONSE_GROUP = "group";
	public static final String FIELD_RESPONSE_DIDS = "dids";
	public static final String FIELD_RESPONSE_ALIAS = "alias";
	public static final String FIELD_RESPONSE_SIPCRED = "sipcred";
	public static final String FIELD_RESPONSE_CREDIT = "credit";
	public static final String FIELD_RESPONSE_SMSCRED = "smscred";
	public static final String FIELD_RESPONSE_PRIVATE_KEY = "private_key";
	public static final String FIELD_RESPONSE_DEVICES = "devices";
	public static final String FIELD_RESPONSE_LOCALDID = "localdid";
	public static final String FIELD_RESPONSE_DEVICE = "device";
	public static final String FIELD_RESPONSE_LOCAL_DID = "local_did";
	public static final String FIELD_RESPONSE_DID = "did";
	public static final String FIELD_RESPONSE_LINKED = "linked";
	public static final String FIELD_RESPONSE_DID_PRIMARY = "nt_primary";
	public static final String FIELD_RESPONSE_SERVER = "nt_vp_server";
	public static final String FIELD_RESPONSE_VOICEMAIL_ACTIVATED = "voicemail_activated";
	public static final String FIELD_RESPONSE_ENCRYPTION = "encryption";
	
	public LoginData() {
		super("Auth-Api-Key", ConfigurationPreferences.USER_API_KEY);
		super.putString("type", DEFAULT_REQUEST_TYPE_ADVANCED);
	}
	
	/**
	 * Passes the string to RequestData's String constructor; unlike the default constructor, it
	 * sets neither the API key nor the type here.
	 */
	public LoginData(String jsonString) {
		super(jsonString);
	}
	
	public boolean setPassword(String password) {
		// Only the Validator.isNullOrEmpty test applies to the password here, with no format or
		// strength check.
		return Validator.isNullOrEmpty(password) ? false : super.putString("password", password);
	}
	
	@Override
	public boolean setUsername(String username) {
		return Validator.isNullOrEmpty(username) ? false : super.putString("username", username);
	}

	@Override
	public boolean setDeviceId(String deviceId) {
		return Validator.isNullOrEmpty(deviceId) ? false : super.putString("deviceid", deviceId);
	}
}
