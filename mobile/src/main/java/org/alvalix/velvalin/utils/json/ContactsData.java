/*
 * Collects address-book contacts into a JSON array and sends them with a type, device id and
 * username. setContact turns one Contact into an object with name, phones and emails and appends
 * it to mArrayContacts; it may be called any number of times. toJson then places that array under
 * "contacts" in the inherited json object before delegating to RequestData.toJson.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.models.Contact;
import org.alvalix.velvalin.models.Email;
import org.alvalix.velvalin.models.PhoneNumber;
import org.alvalix.velvalin.utils.Formatter;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.nettalkcommon.utils.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsData extends RequestData {
	public static final String DEFAULT_TYPE_MULTIPLE = "multiple";
	public static final String DEFAULT_TYPE_NETTALKONLY = "nettalkonly";
	public static final String DEFUALT_TYPE_SYNC = "sync";
	public static final String DEFAULT_TYPE_INVITE = "invite";
	public static final String DEFAULT_TYPE_ROSTER = "roster";
	
	public static final String FIELD_REQUEST_CONTACTS = "contacts";
	public static final String FIELD_REQUEST_FIRSTNAME = "first_name";
	public static final String FIELD_REQUEST_LASTNAME = "last_name";
	public static final String FIELD_REQUEST_MIDDLE_NAME = "middle_name";
	public static final String FIELD_REQUEST_COMMENTS = "comments";
	public static final String FIELD_REQUEST_PHONES = "phones";
	public static final String FIELD_REQUEST_EMAILS = "emails";
	public static final String FIELD_REQUEST_PHONE = "phone";
	public static final String FIELD_REQUEST_EMAIL = "email";
	
	public static final String FIELD_REQUEST_TYPE = "type";
	
	/**
	 * Response keys; "contacts" is the same key as FIELD_REQUEST_CONTACTS.
	 */
	public static final String FIELD_RESPONSE_CONTACTS = "contacts";
	public static final String FIELD_RESPONSE_NICK = "nick";
	public static final String FIELD_RESPONSE_USERNAME = "username";
	
	/**
	 * Grows by one object per successful setContact and is attached to json only when toJson runs.
	 */
	private JSONArray mArrayContacts = new JSONArray();
	
	public ContactsData() {
		super("Auth-Api-Key", ConfigurationPreferences.USER_API_KEY);
	}

	@Override
	public boolean setType(String type) {
		return Validator.isNullOrEmpty(type) ? false : super.putString(FIELD_REQUEST_TYPE, type);
	}
	
	@Override
	public boolean setDeviceId(String deviceId) {
		return Validator.isNullOrEmpty(deviceId) ? false : super.putString("deviceid", deviceId);
	}
	
	@Override
	public boolean setUsername(String username) {
		return Validator.isNullOrEmpty(username) ? false : super.putString("username", username);
	}
	
	public boolean setContact(Contact contact) {
		boolean success = false;
		try {
			JSONObject tempContact = new JSONObject();
			String name = contact.getDisplayName();

			// A display name flagged by Validator.isNullOrEmpty becomes an empty first_name; last,
			// middle and comments are always sent empty, so the whole formatted name rides in
			// first_name.
			tempContact.put(FIELD_REQUEST_FIRSTNAME, Validator.isNullOrEmpty(name) ? "" : Formatter.formatName(name));
			tempContact.put(FIELD_REQUEST_LASTNAME, "");
			tempContact.put(FIELD_REQUEST_MIDDLE_NAME, "");
			tempContact.put(FIELD_REQUEST_COMMENTS, "");
			
			JSONArray phones = new JSONArray();
			java.util.List<PhoneNumber> numbers = contact.getPhoneNumbers();
			
			// Each number becomes an object of "phone" and "type" (the phone type's toString()),
			// so two numbers give a phones array of two objects. A null list throws
			// NullPointerException here, which the catch below turns into a false return.
			for(PhoneNumber eachNumber : numbers) {
				JSONObject numberJson = new JSONObject();
				numberJson.put(FIELD_REQUEST_PHONE, eachNumber.getNumber());
				numberJson.put(FIELD_REQUEST_TYPE, eachNumber.getPhoneType().toString());
				phones.put(numberJson);
			}

			JSONArray emailsJson = new JSONArray();
			java.util.List<Email> emails = contact.getEmails();

			for(Email eachEmail : emails) {
				JSONObject emailJsonObject = new JSONObject();
				emailJsonObject.put(FIELD_REQUEST_EMAIL, eachEmail.getValue());
				emailJsonObject.put(FIELD_REQUEST_TYPE, eachEmail.getEmailType().toString());
				emailsJson.put(emailJsonObject);
			}

			tempContact.put(FIELD_REQUEST_PHONES, phones);
			tempContact.put(FIELD_REQUEST_EMAILS, emailsJson);
			
			// Appending last means a failure anywhere above leaves mArrayContacts unchanged.
			mArrayContacts.put(tempContact);

			success = true;
		}
		catch(Exception e) { }

		return success;
	}
	
	@Override
	public String toJson() {
		try {
			// JSONObject.put replaces an earlier "contacts" value, so repeated toJson calls don't
			// duplicate the array.
			json.put(FIELD_REQUEST_CONTACTS, mArrayContacts);
		}
		catch(Exception e) {
			// On failure the body is still produced, just without the contacts array.
			Logger.d("", "Unable to add the phones to data: "+e.getMessage());  
		}

		return super.toJson();
	}
}
