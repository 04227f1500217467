/*
 * Holds the string keys that the phone app's intents use for actions and extras, all built from
 * one prefix. The general-info keys form the one path the shown code uses end to end.
 * BaseActivity.broadcastInfo puts a title, message and type under the three EXTRA_GENERAL_INFO
 * keys and sends them with ACTION_GENERAL_INFO_BROADCAST. The receiver that BaseActivity registers
 * in onCreate filters on that action and reads the same three keys back before calling
 * showInfoView.
 */
package org.alvalix.velvalin.application;

/**
 * Intent actions and extra keys of the phone app. Every value is prefixed with this class's
 * canonical name, so the strings stay unique to this app and distinct from each other.
 */
public class ApplicationIntents {
    /**
     * Computed at class load through getCanonicalName, so TAG and every value built on it is not a
     * compile-time constant and is not inlined into other classes. Moving or renaming this class
     * changes all of the strings at once. For example, ACTION_GENERAL_INFO_BROADCAST evaluates to
     * "org.alvalix.velvalin.application.ApplicationIntents_ACTION_GENERAL_INFO_BROADCAST".
     */
    public static final String TAG                                                     =       ApplicationIntents.class.getCanonicalName();

    // Actions
    public static final String ACTION_CHAT_LOCATION_MAP_CLICK_BROADCAST                =       TAG     +   "_ACTION_CHAT_LOCATION_MAP_CLICK_BROADCAST";
    /**
     * Sent through LocalBroadcastManager, so it reaches only receivers registered in this app's
     * process. In the shown code it is the only action BaseActivity's receiver filters on; intents
     * with other actions are ignored there.
     */
    public static final String ACTION_GENERAL_INFO_BROADCAST                           =       TAG     +   "_ACTION_GENERAL_INFO_BROADCAST";
    public static final String ACTION_HOME_INVITE_BROADCAST                            =       TAG     +   "_ACTION_HOME_INVITE_BROADCAST";
    public static final String ACTION_MESSANGER_CONNECTION_CHANGE_BROADCAST            =       TAG     +   "_ACTION_MESSANGER_CONNECTION_CHANGE_BROADCAST";
    public static final String ACTION_MESSANGER_CONTACTSERVICE_STATE_CHANGED_BROADCAST =       TAG     +   "_ACTION_MESSANGER_CONTACTSERVICE_STATE_CHANGED_BROADCAST";
    public static final String ACTION_MESSANGER_LAST_ACTIVE_BROADCAST                  =       TAG     +   "_ACTION_MESSANGER_LAST_ACTIVE_BROADCAST";
    public static final String ACTION_MESSANGER_NEW_INCOMING_MESSAGE_BROADCAST         =       TAG     +   "_ACTION_MESSANGER_NEW_INCOMING_MESSAGE_BROADCAST";
    public static final String ACTION_MESSANGER_NEW_OUTGOING_MESSAGE_BROADCAST         =       TAG     +   "_ACTION_MESSANGER_NEW_OUTGOING_MESSAGE_BROADCAST";
    public static final String ACTION_MESSANGER_ROSTER_AVATAR_CHANGE_BROADCAST         =       TAG     +   "_ACTION_MESSANGER_ROSTER_AVATAR_CHANGE_BROADCAST";
    public static final String ACTION_MESSANGER_ROSTER_CHANGE_BROADCAST                =       TAG     +   "_ACTION_MESSANGER_ROSTER_CHANGE_BROADCAST";
    public static final String ACTION_MESSANGER_SENDER_NOT_IN_ROSTER_BROADCAST         =       TAG     +   "_ACTION_MESSANGER_SENDER_NOT_IN_ROSTER_BROADCAST";
    public static final String ACTION_REFERRED_BROADCAST_DEEP_LINK                     =       TAG     +   "_ACTION_REFERRED_BROADCAST_DEEP_LINK";
    public static final String ACTION_SETTINGS_LOGOUT_BROADCAST                        =       TAG     +   "_ACTION_SETTINGS_LOGOUT_BROADCAST";
    public static final String ACTION_TAPJOY_ON_CONTENT_NOT_AVAILABLE_ACTION           =       TAG     +   "_ACTION_TAPJOY_ON_CONTENT_NOT_AVAILABLE_ACTION";
    public static final String ACTION_TAPJOY_ON_CONTENT_READY_ACTION                   =       TAG     +   "_ACTION_TAPJOY_ON_CONTENT_READY_ACTION";
    public static final String ACTION_TAPJOY_ON_REQUEST_FALURE_ACTION                  =       TAG     +   "_ACTION_TAPJOY_ON_REQUEST_FALURE_ACTION";

    // Extras
    public static final String EXTRA_CHAT_INFO_ADDRESS                                 =       TAG     +   "_EXTRA_CHAT_INFO_ADDRESS";
    public static final String EXTRA_CHAT_INFO_FORWARD_REQUEST                         =       TAG     +   "_EXTRA_CHAT_INFO_FORWARD_REQUEST";
    public static final String EXTRA_CHAT_INFO_NICK                                    =       TAG     +   "_EXTRA_CHAT_INFO_NICK";
    public static final String EXTRA_CHAT_INFO_SHARE_DATA                              =       TAG     +   "_EXTRA_CHAT_INFO_SHARE_DATA";
    public static final String EXTRA_CHAT_INFO_SHOW_KEYBOARD                           =       TAG     +   "_EXTRA_CHAT_INFO_SHOW_KEYBOARD";
    public static final String EXTRA_CHAT_LOCATION_MAP_CLICK_POSITION                  =       TAG     +   "_EXTRA_CHAT_LOCATION_MAP_CLICK_POSITION";
    public static final String EXTRA_CONTACT_SYNC_AUTOSTART                            =       TAG     +   "_EXTRA_CONTACT_SYNC_AUTOSTART";
    public static final String EXTRA_ENABLE_DEVICE_ALIAS                               =       TAG     +   "_EXTRA_ENABLE_DEVICE_ALIAS";
    public static final String EXTRA_ENABLE_DEVICE_DATA_OBJECT                         =       TAG     +   "_EXTRA_ENABLE_DEVICE_DATA_OBJECT";
    /**
     * Read back with Bundle.getString. broadcastInfo stores whatever it is given, null included,
     * so the receiver can get null for this key and for the title.
     */
    public static final String EXTRA_GENERAL_INFO_MESSAGE                              =       TAG     +   "_EXTRA_GENERAL_INFO_MESSAGE";
    public static final String EXTRA_GENERAL_INFO_TITLE                                =       TAG     +   "_EXTRA_GENERAL_INFO_TITLE";
    /**
     * Carries a BaseActivity.GENERAL_INFO_TYPE stored with putSerializable. The receiver casts the
     * value back to that enum, so any other Serializable put under this key would fail the cast
     * with ClassCastException, while a missing value reads as null.
     */
    public static final String EXTRA_GENERAL_INFO_TYPE                                 =       TAG     +   "_EXTRA_GENERAL_INFO_TYPE";
    public static final String EXTRA_MEDIA_PREVIEW_MESSAGE_ITEM                        =       TAG     +   "_EXTRA_MEDIA_PREVIEW_MESSAGE_ITEM";
    public static final String EXTRA_MESSANGER_LAST_ACTIVE_SECONDS                     =       TAG     +   "_EXTRA_MESSANGER_LAST_ACTIVE_SECONDS";
    public static final String EXTRA_MESSANGER_MESSAGE_ADDRESS                         =       TAG     +   "_EXTRA_MESSANGER_MESSAGE_ADDRESS";
    public static final String EXTRA_MESSANGER_MESSAGE_OBJ                             =       TAG     +   "_EXTRA_MESSANGER_MESSAGE_OBJ";
    public static final String EXTRA_MESSANGER_NOTIFICATION_MESSAGE_ADDRESS            =       TAG     +   "_EXTRA_MESSANGER_NOTIFICATION_MESSAGE_ADDRESS";
    public static final String EXTRA_MESSANGER_SENDER_NOT_IN_ROSTER_MESSAGE            =       TAG     +   "_EXTRA_MESSANGER_SENDER_NOT_IN_ROSTER_MESSAGE";
    public static final String EXTRA_MESSANGER_SENDER_NOT_IN_ROSTER_NICKNAME           =       TAG     +   "_EXTRA_MESSANGER_SENDER_NOT_IN_ROSTER_NICKNAME";
    public static final String EXTRA_NOTIFICATION_ADDRESS                              =       TAG     +   "_EXTRA_NOTIFICATION_ADDRESS";
    public static final String EXTRA_SIGNUP_ADD_DEVICE_TO_ACCOUNT                      =       TAG     +   "_EXTRA_SIGNUP_ADD_DEVICE_TO_ACCOUNT";
    public static final String EXTRA_SIGNUP_DATA_OBJECT                                =       TAG     +   "_EXTRA_SIGNUP_DATA_OBJECT";
    public static final String EXTRA_SIGNUP_DATA_PROVIDER_TYPE                         =       TAG     +   "_EXTRA_SIGNUP_DATA_PROVIDER_TYPE";
}
