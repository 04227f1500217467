/*
 * Defines the action and extra-key strings that tag in-app broadcasts and fragment arguments. Each
 * one is this class's canonical name plus a suffix, so the keys stay distinct from keys built by
 * other classes or packages.
 */
package org.velvalin.nettalktext.application;

public class ApplicationIntents {
    /**
     * Every constant below is built from this prefix. For example, ACTION_INTRO_SHOW becomes
     * "org.velvalin.nettalktext.application.ApplicationIntents_ACTION_INTRO_SHOW".
     */
    public static final String TAG 												=		ApplicationIntents.class.getCanonicalName();
    public static final String ACTION_INTRO_SHOW                              =       TAG     +   "_ACTION_INTRO_SHOW";

    public static final String ACTION_HOME_ACTIVITY_RELOAD                      =       TAG     +   "_ACTION_HOME_ACTIVITY_RELOAD";
    public static final String EXTRA_HOME_ACTIVITY_RELOAD_DATA                  =       TAG     +   "_EXTRA_HOME_ACTIVITY_RELOAD_DATA";

    public static final String ACTION_PROFILE_MENU_INFO							=		TAG		+	"_ACTION_PROFILE_MENU_INFO";
    public static final String EXTRA_PROFILE_MENU_INFO_USERNAME					=		TAG		+	"_EXTRA_PROFILE_MENU_INFO_USERNAME";

    public static final String ACTION_CHAT_MESSAGES_AVAILABLE					=		TAG		+	"_EXTRA_CHAT_MESSAGES";
    public static final String EXTRA_CHAT_MESSAGE_DATA							=		TAG		+	"_EXTRA_CHAT_MESSAGE_DATA";

    public static final String ACTION_CHATS_REPLAY_MESSAGE_SENT                 =       TAG     +   "_ACTION_CHATS_REPLAY_MESSAGE_SENT";
    public static final String EXTRA_CHATS_REPLAY_MESSAGE_SENT_STATUS           =       TAG     +   "_EXTRA_CHATS_REPLAY_MESSAGE_SENT_STATUS";

    public static final String EXTRA_CHATS_REPLAY_MESSAGE_DATA                  =       TAG     +   "_EXTRA_CHATS_REPLAY_MESSAGE_DATA";


    /**
     * FragmentVoiceConfirmMessage reads these two keys from its arguments: a Serializable
     * MessageItem under the first key and a preview String under the second.
     */
    public static final String EXTRA_VOICE_CONFIRM_MESSAGE_DATA                 =       TAG     +   "_EXTRA_VOICE_CONFIRM_MESSAGE_DATA";
    public static final String EXTRA_VOICE_CONFIRM_MESSAGE_TEXT                 =       TAG     +   "_EXTRA_VOICE_CONFIRM_MESSAGE_TEXT";

}
