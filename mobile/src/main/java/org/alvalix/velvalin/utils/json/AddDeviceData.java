/*
 * Builds an add-device request under USER_API_KEY, seeded at construction with type "vduo", then
 * filled with username, alias and phone.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.exceptions.AliasException;

public class AddDeviceData extends RequestData {
	private static final String DEVICE_TYPE_DEFAULT = "vduo";
	
	private static final String FIELD_REQUESTY_TYPE = "type";
	private static final String FIELD_REQUEST_PHONE = "phone";
	private static final String FIELD_REQUEST_ALIAS = "alias";

	public AddDeviceData() {
		super("Auth-Api-Key", ConfigurationPreferences.USER_API_KEY);
		super.putString(FIELD_REQUESTY_TYPE, DEVICE_TYPE_DEFAULT);
	}
	
	@Override
	public boolean setUsername(String username) {
		return Validator.isNullOrEmpty(username) ? false : super.putString("username", username);
	}
	
	public boolean setAlias(String alias) throws AliasException {
		// Validator.validateAlias may throw the declared AliasException instead of returning
		// false; in both cases the rejected alias is not written.
		return Validator.validateAlias(alias) ? super.putString(FIELD_REQUEST_ALIAS, alias) : false;
	}
	
	public boolean setPhone(String phone) {
		// Unlike username and alias, phone is passed to putString unchecked.
		return super.putString(FIELD_REQUEST_PHONE, phone);
	}
}
