/*
 * Starts the Google Play services app-invite flow and logs its outcome. The context must be an
 * Activity, because it is cast to start the invite for a result. The hosting activity must pass
 * its own onActivityResult on to this class's onActivityResult.
 */
package org.alvalix.velvalin.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.appinvite.AppInviteInvitation;

import org.alvalix.nettalkcommon.utils.Logger;
import org.velvalin.nettalktext.R;

public class InvitationService extends BaseService {

    /**
     * Request code the invite result comes back with.
     */
    public static final int INVITE_BUDDY = 1000;

    public InvitationService(Context context) {
        super(context);

    }

    public void onInvitationRequested(){
        Intent intent = new AppInviteInvitation.IntentBuilder(mContext.getResources().getString(R.string.string_invite))
                .setMessage(mContext.getResources().getString(R.string.string_invitation_message))
                .build();
        ((Activity)mContext).startActivityForResult(intent, INVITE_BUDDY);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // The request code is not checked; any RESULT_OK result is treated as a finished invite,
        // and the returned ids are only logged.
        if (resultCode == Activity.RESULT_OK) {

            String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
            Logger.d("", "######### here are the ids: " + ids);


        } else {
            Logger.d("", "##### error while sending invitation");
        }
    }
}
