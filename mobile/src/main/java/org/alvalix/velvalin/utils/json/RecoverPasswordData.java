/*
 * Builds a password-recovery request whose "type" is fixed to "password" at construction. Callers
 * then add the username, the received code and the new password. Each setter returns whether its
 * field was stored.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.exceptions.PasswordValidationException;

public class RecoverPasswordData extends RequestData {

    public static final String DEFAULT_TYPE_PASSWORD = "password";

    private static final String FIELD_REQUEST_CODE = "code";

    private static final String FIELD_REQUEST_NEW_PASSWORD = "newpassword";

    public RecoverPasswordData() {
        super(FIELD_REQUEST_CUSTOM_HEADER_NAME, ConfigurationPreferences.USER_API_KEY);

        // This writes directly through putString instead of the inherited setType, so "type" is
        // present before any setter runs.
        super.putString(FIELD_REQUEST_TYPE, DEFAULT_TYPE_PASSWORD);
    }

    public boolean setCode(String code) {
        return Validator.isNullOrEmpty(code) ? false : super.putString(FIELD_REQUEST_CODE, code);
    }

    /**
     * Returns false without storing when Validator.validatePassword returns false. A declared
     * PasswordValidationException is not caught here and reaches the caller.
     */
    public boolean setNewPassword(String password) throws PasswordValidationException {
        return !Validator.validatePassword(password) ? false : super.putString(FIELD_REQUEST_NEW_PASSWORD,
                password);
    }

    /**
     * The email is stored under the "username" key.
     */
    public boolean setUsername(String email) {
        return Validator.isNullOrEmpty(email) ? false : super.putString(FIELD_REQUEST_USERNAME, email);
    }
}
