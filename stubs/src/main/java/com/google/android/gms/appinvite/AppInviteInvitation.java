// Stand-in for Google Play services' AppInviteInvitation (the invitation screen and servers are
// not rebuilt): builds the Intent that asks the host to send invitations, and reads the ids of
// the invitations sent from the host's answer. A host answers the Intent (action
// ACTION_APP_INVITE) with RESULT_OK and EXTRA_INVITATION_IDS, a String[].
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

public final class AppInviteInvitation {

    public static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    public static final String EXTRA_TITLE = "com.google.android.gms.appinvite.TITLE";
    public static final String EXTRA_MESSAGE = "com.google.android.gms.appinvite.MESSAGE";
    public static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";
    public static final int MAX_MESSAGE_LENGTH = 100;

    private AppInviteInvitation() {
    }

    public static final class IntentBuilder {
        private final CharSequence mTitle;
        private CharSequence mMessage;

        public IntentBuilder(CharSequence title) {
            if (title == null || title.length() == 0) {
                throw new IllegalArgumentException("title must not be empty");
            }
            mTitle = title;
        }

        public IntentBuilder setMessage(CharSequence message) {
            if (message != null && message.length() > MAX_MESSAGE_LENGTH) {
                throw new IllegalArgumentException("message is longer than " + MAX_MESSAGE_LENGTH + " characters");
            }
            mMessage = message;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(ACTION_APP_INVITE);
            intent.putExtra(EXTRA_TITLE, mTitle);
            intent.putExtra(EXTRA_MESSAGE, mMessage);
            return intent;
        }
    }

    /** The ids the host answered with; none unless the result is RESULT_OK. */
    public static String[] getInvitationIds(int resultCode, Intent result) {
        if (resultCode != Activity.RESULT_OK || result == null) {
            return new String[0];
        }
        String[] ids = result.getStringArrayExtra(EXTRA_INVITATION_IDS);
        return ids == null ? new String[0] : ids;
    }
}
