/*
 * Builds a device-enable request under PHONE_API_KEY, preset to type "duo", taking an alias, an
 * account email and a password. Each setter returns false without writing when
 * Validator.isNullOrEmpty flags its argument.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;

public class EnableDeviceData extends RequestData {
	private static final String DEFAULT_REQUEST_TYPE_DUO = "duo";
	
	public static final String FIELD_REQUEST_ALIAS = "alias";
	private static final String FIELD_REQUEST_LABEL_PASSWORD = "labelpassword";
	
	public EnableDeviceData() {
		super("Auth-Api-Key", ConfigurationPreferences.PHONE_API_KEY);
		super.putString("type", DEFAULT_REQUEST_TYPE_DUO);
	}
	
	public boolean setAlias(String alias) {
		return Validator.isNullOrEmpty(alias) ? false : super.putString(FIELD_REQUEST_ALIAS, alias);
	}
	
	public boolean setEmail(String email) {
		// The email is sent under the "username" key.
		return Validator.isNullOrEmpty(email) ? false : super.putString("username", email);
	}
	
	public boolean setPassword(String password) {
		// The password goes under "labelpassword", not "password".
		return Validator.isNullOrEmpty(password) ? false : super.putString(FIELD_REQUEST_LABEL_PASSWORD, password);
	}
}
