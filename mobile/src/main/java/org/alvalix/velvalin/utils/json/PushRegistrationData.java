/*
 * Builds the JSON body that registers a device's push token. The constructor stores the auth
 * header pair and the brand domain, then sets the platform to "GCM". Each setter adds one field
 * through RequestData.putString. When Validator.isNullOrEmpty rejects the value, the setter
 * returns false and leaves the body unchanged.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;

public class PushRegistrationData extends RequestData {

    public static final String FIELD_REQUEST_PLATFORM = "platform";

    public static final String FIELD_REQUEST_TOKEN = "token";

    public static final String DEFAULT_PLATFORM_GCM = "GCM";

    public PushRegistrationData() {
        // The header value is ConfigurationPreferences.USER_API_KEY, which getCustomHeaderValue
        // later reads back from the same JSON object.
        super(FIELD_REQUEST_CUSTOM_HEADER_NAME, ConfigurationPreferences.USER_API_KEY);
        setPlatform(DEFAULT_PLATFORM_GCM);
    }

    public boolean setUsername(String username) {
        if (!Validator.isNullOrEmpty(username))
            return super.putString(FIELD_REQUEST_USERNAME, username);
        return false;
    }

    public boolean setDeviceId(String deviceId) {
        if (!Validator.isNullOrEmpty(deviceId))
            return super.putString(FIELD_REQUEST_DEVICE_ID, deviceId);
        return false;
    }

    /**
     * The token is stored under "token" after putString trims it.
     */
    public boolean setToken(String token) {
        if (!Validator.isNullOrEmpty(token))
            return super.putString(FIELD_REQUEST_TOKEN, token);
        return false;
    }

    /**
     * A later call with a non-empty value replaces the "GCM" default set in the constructor.
     */
    public boolean setPlatform(String platform) {
        if (!Validator.isNullOrEmpty(platform))
            return super.putString(FIELD_REQUEST_PLATFORM, platform);
        return false;
    }
}
