/*
 * Builds a DID selection request authenticated with ConfigurationPreferences.DID_API_KEY. Callers
 * add location filters (country code, state/province, npa, nxx, zone) and the device id through
 * setters that skip empty input and return whether the field was stored. The DEFAULT_DID_TYPE_*
 * strings are values for the "type" key, which the inherited setType can write. The
 * FIELD_RESPONSE_* constants name fields in the reply.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;

public class SelectDidData extends RequestData {

    /**
     * Hides RequestData.FIELD_REQUEST_TYPE with the same "type" text, so either constant addresses
     * the same field.
     */
    public static final String FIELD_REQUEST_TYPE = "type";

    private static final String FIELD_REQUEST_NPA = "npa";

    private static final String FIELD_REQUEST_NXX = "nxx";

    private static final String FIELD_REQUEST_STATE_PROVINCE = "stateprovince";

    private static final String FIELD_REQUEST_ZONE = "zone";

    private static final String FIELD_REQUEST_COUNTRY_CODE = "countrycode";

    /**
     * No setter in this class writes this key; putBoolean can store a flag such as
     * DEFAULT_DID_PRIMARY under it.
     */
    public static final String FIELD_REQUEST_PRIMARY = "primary";

    /**
     * Same "deviceid" text as RequestData.FIELD_REQUEST_DEVICE_ID, so this override writes the
     * same field as the base setter.
     */
    private static final String FIELD_REQUEST_DEVICEID = "deviceid";

    public static final String DEFAULT_DID_TYPE_RANDOM = "random";

    public static final String DEFAULT_DID_TYPE_NPA = "npa";

    public static final String DEFAULT_DID_TYPE_NPA_NXX = "npanxx";

    public static final boolean DEFAULT_DID_PRIMARY = true;

    /**
     * Reply-side keys; "npa" and "nxx" share their text with the private request keys.
     */
    public static final String FIELD_RESPONSE_DID = "did";

    public static final String FIELD_RESPONSE_NXX = "nxx";

    public static final String FIELD_RESPONSE_CITY = "city";

    public static final String FIELD_RESPONSE_NPA = "npa";

    public static final String TAG = SelectDidData.class.getCanonicalName();

    public SelectDidData() {
        super(FIELD_REQUEST_CUSTOM_HEADER_NAME, ConfigurationPreferences.DID_API_KEY);
    }

    public boolean setDeviceId(String deviceId) {
        if (!Validator.isNullOrEmpty(deviceId))
            return super.putString(FIELD_REQUEST_DEVICEID, deviceId);
        return false;
    }

    public boolean setCountryCode(String countryCode) {
        if (!Validator.isNullOrEmpty(countryCode))
            return super.putString(FIELD_REQUEST_COUNTRY_CODE, countryCode);
        return false;
    }

    public boolean setStateProvince(String stateProvince) {
        if (!Validator.isNullOrEmpty(stateProvince))
            return super.putString(FIELD_REQUEST_STATE_PROVINCE, stateProvince);
        return false;
    }

    /**
     * npa and nxx are stored as trimmed strings, not numbers, so leading zeros survive.
     */
    public boolean setNpa(String npa) {

        if (!Validator.isNullOrEmpty(npa))
            return super.putString(FIELD_REQUEST_NPA, npa);
        return false;
    }

    public boolean setNxx(String nxx) {
        if (!Validator.isNullOrEmpty(nxx))
            return super.putString(FIELD_REQUEST_NXX, nxx);
        return false;
    }

    /**
     * Like the other setters, this returns false and leaves any earlier "zone" value in place when
     * the input is rejected.
     */
    public boolean setZone(String zone) {
        if (!Validator.isNullOrEmpty(zone))
            return super.putString(FIELD_REQUEST_ZONE, zone);
        return false;
    }
    
}
