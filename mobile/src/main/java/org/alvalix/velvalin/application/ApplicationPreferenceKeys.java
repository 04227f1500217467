/*
 * Holds the string keys under which the app stores values in SharedPreferences, plus default
 * values for the user settings. Most keys are built by appending a suffix to TAG, the class's
 * canonical name, so they cannot clash with same-named keys from other classes in the same file.
 * The settings keys and the contact upload key are plain literals without that prefix. Nothing
 * here reads or writes preferences itself.
 */
package org.alvalix.velvalin.application;

/**
 * Keys for sharedPreferences
 *
 *
 */
public class ApplicationPreferenceKeys {

    /**
     * Every TAG-prefixed key depends on this value, so renaming or moving the class changes those
     * keys and leaves values saved under the old ones unread; for example,
     * PREF_KEY_APP_FIRST_TIME_USE becomes
     * "org.alvalix.velvalin.application.ApplicationPreferenceKeys_pref_key_app_first_time_use".
     */
    public static final String TAG = ApplicationPreferenceKeys.class.getCanonicalName();
    public static final String PREF_KEY_APP_FIRST_TIME_USE = TAG+"_pref_key_app_first_time_use";
    public static final String PREF_KEY_DIALER_FIRST_TIME_USE = TAG+"_pref_key_dialer_first_time_use";

    public static final String PREF_KEY_USER_REMEMBER_USERNAME = TAG + "_pref_key_user_remember_username";

    /**
     * Stored values are found by these key strings, not by the constant names, so a string must be
     * kept exactly as it is even where it reads differently from its constant.
     */
    public static final String PREF_KEY_DEVICE_ID = TAG + "_pref_key_user_id";
    public static final String PREF_KEY_DEVICE_PRIMARY_DID = TAG + "_pref_key_device_primary_did";
    public static final String PREF_KEY_DEVICE_LOCAL_DID = TAG + "_pref_key_device_local_did";
    public static final String PREF_KEY_DEVICE_LOCAL_DID_PENDING = TAG + "_pref_key_device_local_did_pending";
    public static final String PREF_KEY_DEVICE_TYPE = TAG + "_pref_key_device_type";
    public static final String PREF_KEY_DEVICE_SIP_USERNAME = TAG + "_pref_key_devoce_sip_username";
    public static final String PREF_KEY_DEVICE_SIP_PASSWORD = TAG + "_pref_key_device_sip_password";
    public static final String PREF_KEY_DEVICE_JID_USERNAME = TAG + "_pref_key_device_jid_username";
    /**
     * The stored key ends in "_v2", and values written under any other suffix are not seen through
     * this constant.
     */
    public static final String PREF_KEY_DEVICE_HAS_ACCOUNT = TAG + "_pref_key_device_has_account_v2";
    /**
     * No underscore is added after TAG here, so the key is
     * "org.alvalix.velvalin.application.ApplicationPreferenceKeyspref_key_device_crypt_private_key".
     */
    public static final String PREF_KEY_DEVICE_CRYPT_PRIVATE_KEY = TAG+"pref_key_device_crypt_private_key";

    public static final String PREF_KEY_USER_NAME = TAG + "_pref_key_user_name";
    public static final String PREF_KEY_USER_USERNAME = TAG + "_pref_key_user_username";
    public static final String PREF_KEY_USER_PASSWORD = TAG + "_pref_key_user_password";
    public static final String PREF_KEY_USER_PROFILE_IMAGE = TAG + "_pref_key_user_profile_image";
    public static final String PREF_KEY_USER_AVAILABLE_DEVICES_ARRAY = TAG + "_pref_key_user_available_devices_array";

    public static final String PREF_KEY_PROVISIONING_DL_NAME = TAG + "_pref_key_provisioning_dl_name";
    public static final String PREF_KEY_PROVISIONING_DL_LASTNAME = TAG + "_pref_key_provisioning_dl_lastname";
    public static final String PREF_KEY_PROVISIONING_DL_EMAIL = TAG + "_pref_key_provisioning_dl_email";
    public static final String PREF_KEY_PROVISIONING_DL_PASSWORD = TAG + "_pref_key_provisioning_dl_password";

    public static final String PREF_KEY_PUSH_NOTIFICATION_REG_ID = TAG+"_pref_key_push_notification_reg_id";
    public static final String PREF_KEY_PUSH_NOTIFICATION_REGISTERED = TAG+"_pref_key_push_notification_registered";


    public static final String PREF_KEY_APP_VERSION = TAG + "_pref_key_app_version";

    /**
     * The settings keys carry no TAG prefix, so they stay the same if the class is renamed or
     * moved.
     */
    public static final String PREF_KEY_SETTINGS_ACCOUNT = "pref_key_setting_account";
    public static final String PREF_KEY_SETTINGS_GENERAL_USE_VPN_SECURITY = "pref_key_settings_general_use_vpn_security";
    public static final String PREF_KEY_SETTINGS_GENERAL_DELETE_HISTORY_ON_SIGN_OUT = "pref_key_settings_general_delete_history_on_sign_out";
    public static final String PREF_KEY_SETTINGS_GENERAL_UPLOAD_CONTACTS_ON_SIGN_IN = "pref_key_settings_general_upload_contacts_on_sign_in";
    public static final String PREF_KEY_SETTINGS_GENERAL_WALK_AND_TEXT = "pref_key_settings_general_walk_and_text";
    public static final String PREF_KEY_SETTINGS_GENERAL_WALK_AND_TEXT_STATE = "pref_key_settings_general_walk_and_text_state";
    public static final String PREF_KEY_SETTINGS_NOTIFICATION_SOUND = "pref_key_settings_notification_sound";
    public static final String PREF_KEY_SETTINGS_NOTIFICATION_FEEDBACK_ENABLED = "pref_key_settings_notification_feedback_enable";
    public static final String PREF_KEY_SETTINGS_OTHER_APPS_FROM_DEVELOPER = "pref_key_settings_other_apps_from_developer";
    public static final String PREF_KEY_SETTINGS_GENERAL_APP_INFO = "pref_key_settings_general_app_info";
    public static final String PREF_KEY_SETTINGS_GENERAL_DEVICE_NUMBER = "pref_key_settings_general_device_number";
    public static final String PREF_KEY_SETTINGS_LOGOUT = "pref_key_settings_logout";
    /**
     * These defaults pair by name with the settings keys above; the walk-and-text state is kept as
     * a string, "off", rather than a boolean.
     */
    public static final boolean DEFAULT_PREF_SETTINGS_USE_VPN_SECURITY = false;
    public static final boolean DEFAULT_PREF_SETTINGS_DELETE_HISTORY_ON_SIGN_OUT = false;
    public static final boolean DEFAULT_PREF_SETTINGS_UPLOAD_CONTACTS_ON_SIGN_IN = false;
    public static final boolean DEFAULT_PREF_SETTINGS_WALK_AND_TEXT = false;
    public static final String DEFAULT_PREF_SETTINGS_WALK_AND_TEXT_STATE = "off";
    /**
     * A content URI string for the system default notification sound in Android's settings
     * provider.
     */
    public static final String DEFAULT_PREF_SETTINGS_SOUND_NOTIFICATION = "content://settings/system/notification_sound";
    public static final boolean DEFAULT_PREF_SETTINGS_NOTIFICATION_FEEDBACK_ENABLED = true;
    public static final String DEFAULT_PREF_SETTINGS_EMERGENCY_WORD = "important";
    /**
     * Also unprefixed, so the stored key is exactly "_pref_key_contact_upload_service_device_id".
     */
    public static final String PREF_KEY_CONTACT_UPLOAD_SERVICE_DEVICE_ID = "_pref_key_contact_upload_service_device_id";
}
