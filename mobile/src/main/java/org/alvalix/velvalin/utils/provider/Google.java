/*
 * Google sign-in provider built on Play services: it lets the user pick a Google account and then
 * gets an OAuth token for profile and email. startChooseAccountDialog launches the picker, whose
 * result arrives in the caller's onActivityResult under PICK_GOOGLE_ACCOUNT. The chosen account
 * must be given to setAuthAccount before requestAuthToken. The token is fetched on a new thread,
 * and every listener callback runs on that thread. Permission prompts are started through the
 * stored fragment if one was given, else through the Context as an Activity.
 */
package org.alvalix.velvalin.utils.provider;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;

import java.io.IOException;

import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.nettalkcommon.utils.Logger;
import org.velvalin.nettalktext.R;

public class Google extends SocialNetworks {

    public static final String TAG = Google.class.getCanonicalName();

    /**
     * Request codes that let onActivityResult tell the consent screen (3000) from the account
     * picker (3001); 3000 is also the status reported to the listener when consent is needed.
     */
    public static final int REQUEST_AUTH_PERMISSION = 3000;
    public static final int PICK_GOOGLE_ACCOUNT = 3001;

    private String emailAddress;
    private Context context;
    private Fragment mFragment;

    public Google(Context context) {
        super(Provider.PROVIDER_TYPE.GOOGLE, context);
        this.context = context;
    }

    public void setAuthAccount(String account) {
        emailAddress = account;
    }

    /**
     * Uses the stored Context as the caller, so nothing opens unless that Context is an Activity.
     */
    public void startChooseAccountDialog(String action) {
        handleChooseAccount(action, context);
    }

    /**
     * Stores the fragment so that a later consent screen is also started from it.
     */
    public void startChooseAccountDialog(String action, Fragment caller) {
        mFragment = caller;
        handleChooseAccount(action, caller);
    }

    /**
     * A caller that is neither Activity nor Fragment opens nothing. The picker lists only
     * com.google accounts, and the action text is formatted into the error dialog shown when no
     * activity can handle the picker intent.
     */
    private void handleChooseAccount(String action, Object caller) {
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, false, null, null, null, null);
        try {
            if(caller instanceof Activity) {
                ((Activity)caller).startActivityForResult(intent, PICK_GOOGLE_ACCOUNT);
            }
            else if(caller instanceof Fragment) {
                ((Fragment)caller).startActivityForResult(intent, PICK_GOOGLE_ACCOUNT);
            }
        } catch (ActivityNotFoundException e) {
            CustomDialog.show(true, context,
                    context.getResources().getString(R.string.string_oops),
                    String.format(context.getResources().getString(R.string.string_google_activity_chooser_not_found), action),
                    context.getResources().getString(R.string.dialog_ok_label),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CustomDialog.dismiss();
                        }
                    }, null, null);
        }
    }

    @Override
    public void requestAuthToken(final OnHttpRequestListener listener) {
        if(listener != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // GoogleAuthUtil takes an oauth2: prefix followed by space-separated scopes,
                    // so the two scopes are joined with one space.
                    final String scope1 = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
                    final String scope2 = "https://www.googleapis.com/auth/userinfo.email";

                    try {
                        listener.onRequestStarted(Provider.REQUEST_TYPE.TOKEN, Provider.PROVIDER_TYPE.GOOGLE);

                        String token = GoogleAuthUtil.getToken(context.getApplicationContext(),
                                emailAddress, scope1 + " " + scope2);

                        // A null or empty token ends the thread without onRequestFinished, so the
                        // listener has only seen onRequestStarted.
                        if (!Validator.isNullOrEmpty(token)) {
                            listener.onRequestFinished(Provider.REQUEST_TYPE.TOKEN, Provider.PROVIDER_TYPE.GOOGLE, 200, null, token);
                        }
                    } catch (UserRecoverableAuthException e) {
                        // Consent must be granted through an activity; with no fragment stored,
                        // the Context is cast to Activity.
                        if (mFragment != null && mFragment instanceof Fragment) {
                            mFragment.startActivityForResult(e.getIntent(), REQUEST_AUTH_PERMISSION);
                        } else {
                            ((Activity) context).startActivityForResult(e.getIntent(), REQUEST_AUTH_PERMISSION);
                        }

                        // Status REQUEST_AUTH_PERMISSION with a null token lets the listener tell
                        // a pending consent request from success (200) and failure (500).
                        listener.onRequestFinished(REQUEST_TYPE.TOKEN, Provider.PROVIDER_TYPE.GOOGLE, REQUEST_AUTH_PERMISSION, null, null);
                    } catch (IOException e) {
                        Logger.d(TAG, "IOException: " + e.getMessage());
                        // IO and auth failures both report status 500 with no token.
                        listener.onRequestFinished(Provider.REQUEST_TYPE.TOKEN, PROVIDER_TYPE.GOOGLE, 500, null, null);
                    } catch (GoogleAuthException e) {
                        Logger.d(TAG, "GoogleAuthException: " + e.getMessage());
                        listener.onRequestFinished(Provider.REQUEST_TYPE.TOKEN, PROVIDER_TYPE.GOOGLE, 500, null, null);
                    }
                }
            }).start();
        }
    }
}
