/*
 * Holds request parameters in a single org.json JSONObject and renders them either as a JSON body
 * (toJson) or as a URL query string (toUrl). Subclasses call the two-argument constructor to store
 * an auth header name/value pair and the brand domain, then add fields through the typed put
 * methods. Those methods report success as a boolean and log a JSONException instead of throwing
 * it. The header pair sits inside the same object as the body fields, so both outputs include it,
 * and getCustomHeaderName/getCustomHeaderValue read it back from there.
 */
package org.alvalix.velvalin.utils.json;

import java.net.URLEncoder;
import java.util.Iterator;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.nettalkcommon.utils.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestData {

    private static final String DIVISOR_SYMBOL = "&";

    private static final String EQUALS_SYMBOL = "=";

    private static final String START_SYMBOL = "?";

    public static final String FIELD_REQUEST_BRAND_DOMAIN = "branddomain";

    public static final String FIELD_REQUEST_USERNAME = "username";

    public static final String FIELD_REQUEST_DEVICE_ID = "deviceid";

    public static final String FIELD_REQUEST_TYPE = "type";

    public static final String FIELD_REQUEST_PASSWORD = "password";

    protected static final String FIELD_REQUEST_CUSTOM_HEADER_NAME = "Auth-Api-Key";

    public static final String FIELD_REQUEST_PROVIDER = "provider";

    private static final String FIELD_REQUEST_HEADER_NAME = "headerName";

    private static final String FIELD_REQUEST_HEADER_VALUE = "headerValue";

    protected static final String FIELD_REQUEST_SHENETICS_SECRET = "secret";

    protected static final String FIELD_REQUEST_SHENETICS_KEY = "key";

    protected static final String FIELD_REQUEST_SHENETICS_ACTION = "action";

    protected static final String FIELD_REQUEST_SHENETICS_ID = "id";

    protected static final String FIELD_REQUEST_SHENETICS_PASSWORD = "pwd";

    protected static final int DEFAULT_SHENETICS_ACTION_REMOVE = 2;

    protected static final int DEFAULT_SHENETICS_ACTION_SUSPEND = 3;

    protected static final int DEFAULT_SHENETICS_ACITON_CREATE = 1;

    public static final String FIELD_RESPONSE_ERROR = "errors";

    public static final String FIELD_RESPONSE_ERROR_CODE = "code";

    public static final String FIELD_RESPONSE_ERROR_DATA = "data";

    public static final String FIELD_RESPONSE_ERROR_USR_MESSAGE = "usrmsg";

    public static final String FIELD_RESPONSE_ERROR_TRANSACTION = "transaction";

    public static final String FIELD_RESPONSE_ERROR_SUGGESTIONS = "suggestions";

    private static final String TAG = RequestData.class.getCanonicalName();

    /**
     * Shared mutable state written by every put method and by subclasses. Every constructor leaves
     * it non-null when it returns.
     */
    protected JSONObject json;

    public RequestData() {
        json = new JSONObject();
    }

    /**
     * If parsing fails the error is logged and json is left empty.
     */
    public RequestData(String jsonString) {
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            json = new JSONObject();
            Logger.d(TAG, "Unable to create the object");
        }
    }

    /**
     * Stores headerName under "headerName", headerValue under "headerValue" and
     * ConfigurationPreferences.API_BRAND_DOMAIN under "branddomain". A JSONException is only
     * logged, keeping whichever keys were put before it.
     */
    public RequestData(String headerName, String headerValue) {
        try {
            json = new JSONObject();
            json.put(FIELD_REQUEST_HEADER_NAME, headerName);
            json.put(FIELD_REQUEST_HEADER_VALUE, headerValue);

            json.put(FIELD_REQUEST_BRAND_DOMAIN, ConfigurationPreferences.API_BRAND_DOMAIN);
        } catch (JSONException e) {
            Logger.d(TAG, "Unable to create the object");
        }
    }

    /**
     * Each of the three setters returns false for values that Validator.isNullOrEmpty rejects, so
     * putString's value.trim() is reached only with a checked value.
     */
    public boolean setDeviceId(String deviceId) {
        if (!Validator.isNullOrEmpty(deviceId))
            return putString(FIELD_REQUEST_DEVICE_ID, deviceId);
        return false;
    }

    public boolean setUsername(String username) {
        if (!Validator.isNullOrEmpty(username))
            return putString(FIELD_REQUEST_USERNAME, username);
        return false;
    }

    public boolean setType(String type) {
        if (!Validator.isNullOrEmpty(type))
            return putString(FIELD_REQUEST_TYPE, type);
        return false;
    }

    /**
     * Replaces any existing value under name, and every int is stored as given with no range
     * check.
     */
    public boolean putInt(String name, int value) {
        try {
            json.put(name, value);
            return true;
        } catch (JSONException e) {
            Logger.d(TAG, "Unable to put Int with name: " + name);
        }
        return false;
    }

    /**
     * Trims before storing, so "  ab " is stored as "ab". A null value throws NullPointerException
     * from trim, which this catch does not handle.
     */
    public boolean putString(String name, String value) {
        try {
            json.put(name, value.trim());
            return true;
        } catch (JSONException e) {
            Logger.d(TAG, "Unable to put String with name: " + name);
        }
        return false;
    }

    public boolean putBoolean(String name, boolean value) {
        try {
            json.put(name, value);
            return true;
        } catch (JSONException e) {
            Logger.d(TAG, "Unable to put boolean with name: " + name);
        }
        return false;
    }

    /**
     * value must be JSON object text. Unparsable text throws JSONException inside the try, so the
     * method returns false and any earlier value under name stays.
     */
    public boolean putObject(String name, String value) {
        try {
            json.put(name, new JSONObject(value));
            return true;
        } catch (JSONException e) {
            Logger.d(TAG, "Unable to put object with name: " + name);
        }
        return false;
    }

    /**
     * Works like putObject, but the text must be a JSON array.
     */
    public boolean putArray(String name, String array) {
        try {
            json.put(name, new JSONArray(array));
            return true;
        } catch (JSONException e) {
            Logger.d(TAG, "Unable to put array with name: " + name);
        }
        return false;
    }

    /**
     * optString returns "" when the key is absent and turns non-string values into their text
     * form.
     */
    public String getValueFor(String key) {
        return json.optString(key);
    }

    public String toJson() {
        return json.toString();
    }

    /**
     * Builds "?k1=v1&k2=v2". Each value is stringified and URL-encoded as UTF-8 unless empty, then
     * followed by "&". Keys are appended without encoding, and nested objects or arrays are
     * encoded as their JSON text.
     */
    public String toUrl() {

        String result = START_SYMBOL;
        Iterator<String> keysIterator = json.keys();
        while (keysIterator.hasNext()) {
            String key = keysIterator.next();
            String value = "" + json.opt(key);
            try {

                if (!Validator.isNullOrEmpty(value))
                    value = URLEncoder.encode(value, "utf-8");
            } catch (Exception e) {
                // If encoding fails, the value is appended as it was, unencoded.
                Logger.d("", "#### Unable to encode key (" + key + ")");
            }
            // For example, {"type":"a b"} gives "?type=a+b&" here before the last character is
            // removed.
            result += key + EQUALS_SYMBOL + value + DIVISOR_SYMBOL;
        }
        // Drops the final character: normally the trailing "&", but for an empty object it removes
        // the "?" itself and returns "".
        return result.substring(0, result.length() - 1);
    }

    public String getCustomHeaderName() {
        return json.optString(FIELD_REQUEST_HEADER_NAME);
    }

    public String getCustomHeaderValue() {
        return json.optString(FIELD_REQUEST_HEADER_VALUE);
    }
}
