/*
 * Builds account-creation and confirmation requests under USER_API_KEY. Name, last name, email and
 * password go through Validator checks that may throw the declared validation exceptions. The
 * token and confirmation code only get a Validator.isNullOrEmpty test. toString returns the JSON
 * body, so printing the object shows the request.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.exceptions.EmailValidationException;
import org.alvalix.velvalin.utils.exceptions.NameValidationException;
import org.alvalix.velvalin.utils.exceptions.PasswordValidationException;

public class NewAccountData extends RequestData {
	private static final String FIELD_REQUEST_FIRST_NAME = "firstname";
	private static final String FIELD_REQUEST_LAST_NAME = "lastname";
	private static final String FIELD_REQUEST_TOKEN = "token";
	
	public static final String FIELD_REQUEST_CONFIRMATION_CODE = "code";
	
	/**
	 * The response name keys reuse the request ones, so "firstname" and "lastname" are read back
	 * under the same names that are sent.
	 */
	public static final String FIELD_RESPONSE_FIRST_NAME = FIELD_REQUEST_FIRST_NAME;
	public static final String FIELD_RESPONSE_LAST_NAME = FIELD_REQUEST_LAST_NAME;
	public static final String FIELD_RESPONSE_EMAIL = "email";

	public NewAccountData() {
		super("Auth-Api-Key", ConfigurationPreferences.USER_API_KEY);
	}
	
	public NewAccountData(String jsonString) {
		// Wraps an existing JSON string through RequestData; this constructor sets no API key.
		super(jsonString);
	}
	
	public boolean setName(String name) throws NameValidationException {
		// A false from validateName returns false without writing; a thrown
		// NameValidationException propagates to the caller.
		return Validator.validateName(name) ? super.putString(FIELD_REQUEST_FIRST_NAME, name) : false;
	}
	
	public boolean setLName(String lname) throws NameValidationException {
		return Validator.validateName(lname) ? super.putString(FIELD_REQUEST_LAST_NAME, lname) : false;
	}
	
	public boolean setEmail(String email) throws EmailValidationException {
		// Writes the "username" key, the same key setAccount uses.
		return Validator.validateEmailFormat(email) ? super.putString("username", email) : false;
	}
	
	// Stores the account name without validating it
	public boolean setAccount(String email) {
		return super.putString("username", email);
	}

	public boolean setPassword(String password) throws PasswordValidationException {
		return Validator.validatePassword(password) ? super.putString("password", password) : false;
	}
	
	public boolean setToken(String token) {
		return Validator.isNullOrEmpty(token) ? false : super.putString(FIELD_REQUEST_TOKEN, token);
	}
	
	public boolean setConfirmationCode(String code) {
		return Validator.isNullOrEmpty(code) ? false : super.putString(FIELD_REQUEST_CONFIRMATION_CODE, code);
	}

	@Override
	public String toString() {
		return super.toJson();
	}
}
