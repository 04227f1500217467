/*
 * Builds an E911 address request under E911_API_KEY from individual address parts, and can fill
 * those parts from one suggestion object sent back by the service. Response keys use underscores
 * (house_number, street_name, zip) while request keys are joined (housenumber, streetname,
 * zipcode), so merge reads each response key and writes it through the matching setter. Address,
 * city, state, zip code, country and device id go through a Validator.isNullOrEmpty check; the
 * street-level parts are written unchecked.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.json.JSONObject;

public class E911AddressData extends RequestData {	
	private static final String FIELD_REQUEST_ADDRESS = "address";
	private static final String FIELD_REQUEST_HOUSE_NUMBER = "housenumber";
	private static final String FIELD_REQUEST_HOUSE_SUFFIX = "housesuffix";
	private static final String FIELD_REQUEST_PRE_DIRECTION = "predirection";
	private static final String FIELD_REQUEST_STREET_NAME = "streetname";
	private static final String FIELD_REQUEST_STREET_TYPE = "streettype";
	private static final String FIELD_REQUEST_POST_DIRECTION = "postdirection";
	private static final String FIELD_REQUEST_LOCATION_TYPE = "locationtype";
	private static final String FIELD_REQUEST_LOCATION = "location";
	private static final String FIELD_REQUEST_CITY = "city";
	private static final String FIELD_REQUEST_STATE = "state";
	private static final String FIELD_REQUEST_ZIPCODE = "zipcode";
	private static final String FIELD_REQUEST_COUNTRY = "country";

	
	/**
	 * FIELD_RESPONSE_ZIPCODE is "zip", not "zipcode", and there is no response constant for
	 * country.
	 */
	public static final String FIELD_RESPONSE_SUGGESTIONS = "suggestions";
	public static final String FIELD_RESPONSE_ADDRESS = "address";
	public static final String FIELD_RESPONSE_HOUSE_NUMBER = "house_number";
	public static final String FIELD_RESPONSE_HOUSE_SUFFIX = "house_suffix";
	public static final String FIELD_RESPONSE_PRE_DIRECTION = "pre_direction";
	public static final String FIELD_RESPONSE_POST_DIRECTION = "post_direction";
	public static final String FIELD_RESPONSE_STREET_NAME = "street_name";
	public static final String FIELD_RESPONSE_STREET_TYPE = "street_type";
	public static final String FIELD_RESPONSE_LOCATION_TYPE = "location_type";
	public static final String FIELD_RESPONSE_LOCATION = "location";
	public static final String FIELD_RESPONSE_CITY = "city";
	public static final String FIELD_RESPONSE_STATE = "state";
	public static final String FIELD_RESPONSE_ZIPCODE = "zip";
	
	@SuppressWarnings("unused")
	private static final String TAG = E911AddressData.class.getCanonicalName();

	public E911AddressData() {
		super("Auth-Api-Key", ConfigurationPreferences.E911_API_KEY);
	}

	@Override
	public boolean setDeviceId(String deviceId) {
		return Validator.isNullOrEmpty(deviceId) ? false : super.putString("deviceid", deviceId);
	}

	public boolean setAddress(String address) {
		return Validator.isNullOrEmpty(address) ? false : super.putString(FIELD_REQUEST_ADDRESS, address);
	}

	public boolean setHouseNumber(String number) {		
		// No check: a null or empty house number goes straight to putString, so merge forwards an
		// absent key as the empty string.
		return super.putString(FIELD_REQUEST_HOUSE_NUMBER, number);
	}

	public boolean setHouseSuffix(String suffix) {
		return super.putString(FIELD_REQUEST_HOUSE_SUFFIX, suffix);
	}

	public boolean setPreDirection(String direction) {
		return super.putString(FIELD_REQUEST_PRE_DIRECTION, direction);
	}

	public boolean setStreetName(String name) {
		return super.putString(FIELD_REQUEST_STREET_NAME, name);
	}

	public boolean setStreetType(String type) {
		return super.putString(FIELD_REQUEST_STREET_TYPE, type);
	}

	public boolean setPostDirection(String direction) {
		return super.putString(FIELD_REQUEST_POST_DIRECTION, direction);
	}

	public boolean setLocaionType(String type) {
		return super.putString(FIELD_REQUEST_LOCATION_TYPE, type);
	}

	public boolean setLocation(String location) {
		return super.putString(FIELD_REQUEST_LOCATION, location);
	}

	public boolean setCity(String city) {
		return Validator.isNullOrEmpty(city) ? false : super.putString(FIELD_REQUEST_CITY, city);
	}

	public boolean setState(String state) {
		return Validator.isNullOrEmpty(state) ? false : super.putString(FIELD_REQUEST_STATE, state);
	}

	public boolean setZipCode(String zipCode) {
		return Validator.isNullOrEmpty(zipCode) ? false : super.putString(FIELD_REQUEST_ZIPCODE, zipCode);
	}

	public boolean setCountry(String country) {
		return Validator.isNullOrEmpty(country) ? false : super.putString(FIELD_REQUEST_COUNTRY, country);
	}

	/**
	 * Copies one response object into this request. optString returns "" for a missing key, so the
	 * checked setters (address, city, state, zip code) write nothing when Validator.isNullOrEmpty
	 * flags that empty string, while the unchecked ones receive "". Example:
	 * {"house_number":"12","city":"Dallas"} writes housenumber=12 and city=Dallas and passes ""
	 * for every other unchecked part. Country and device id are not touched, so they must be set
	 * separately.
	 */
	public void merge(JSONObject object) {
		setAddress(object.optString(FIELD_RESPONSE_ADDRESS));
		setHouseNumber(object.optString(FIELD_RESPONSE_HOUSE_NUMBER));
		setHouseSuffix(object.optString(FIELD_RESPONSE_HOUSE_SUFFIX));
		setPreDirection(object.optString(FIELD_RESPONSE_PRE_DIRECTION));
		// Setter return values are ignored, so merge cannot report which parts were rejected.
		setStreetType(object.optString(FIELD_RESPONSE_STREET_TYPE));
		setStreetName(object.optString(FIELD_RESPONSE_STREET_NAME));

		setLocaionType(object.optString(FIELD_RESPONSE_LOCATION_TYPE));
		setLocation(object.optString(FIELD_RESPONSE_LOCATION));

		setCity(object.optString(FIELD_RESPONSE_CITY));
		setState(object.optString(FIELD_RESPONSE_STATE));
		setZipCode(object.optString(FIELD_RESPONSE_ZIPCODE));
	}
}
