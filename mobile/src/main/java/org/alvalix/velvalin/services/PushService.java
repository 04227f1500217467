/*
 * Keeps the device's GCM push token, registers it with the app's server through a Google provider,
 * and asks that provider to send push messages. A token cached in shared preferences is loaded at
 * construction and dropped if the app version changed since it was saved. registerDeviceToken
 * either fetches a new token in the background or, when a device account exists, posts the cached
 * token to the server. The background fetch reports back through onRequestFinished, which
 * re-enters registerDeviceToken so the new token goes on to the server. Server replies arrive
 * through the same listener method, and a successful registration sets the stored registered flag.
 */
package org.alvalix.velvalin.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.alvalix.velvalin.application.ApplicationPreferenceKeys;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.accounts.AccountManage;
import org.alvalix.velvalin.utils.accounts.Message;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.json.PushMessageData;
import org.alvalix.velvalin.utils.json.PushRegistrationData;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.provider.ProviderFactory;
import org.alvalix.nettalkcommon.utils.Logger;
import org.velvalin.nettalktext.R;

/**
 * Acts as its own listener: every provider request passes this, so all responses come back to
 * onRequestFinished.
 */
public class PushService
    implements OnHttpRequestListener
{
    private Context mContext;
    private Provider mProvider = null;
    private GoogleCloudMessaging mGcm;
    /**
     * Current GCM token, empty when none is cached or the cached one is stale; the background
     * fetch in requestPushToken overwrites it.
     */
    private String mRegid;
    private SharedPreferencesService mPreferences;
    private String mDeviceToken;

    public PushService(Context pContext)
    {
        mContext = pContext;
        mProvider = ProviderFactory.createProvider(Provider.PROVIDER_TYPE.GOOGLE, mContext);
        mPreferences = new SharedPreferencesService(mContext);
        mGcm = GoogleCloudMessaging.getInstance(pContext);
        // Reads mPreferences, so it must stay after the preferences service is created above.
        mRegid = getRegistrationId(pContext.getApplicationContext());
    }

    public void registerDeviceToken()
    {
        // With the brand switch off the method does nothing: no token is fetched and nothing is
        // sent.
        if (ConfigurationPreferences.BRAND_REGISTER_PUSH_ENABLED)
        {
            // if there is no registration id stored, then request a new one
            if (Validator.isNullOrEmpty(mRegid))
            {
                // Returns at once; the token arrives later on a background thread, which calls
                // onRequestFinished and so brings control back here with mRegid set.
                requestPushToken();
            }
            else
            {
                // check if user exists
                AccountManage manager = new AccountManage(mContext);

                // The server is told about the token only when a device account exists and this
                // token has not been registered before. A success response sets the flag, so
                // later calls skip the request; a new token clears it.
                if (manager.hasDeviceAccount())
                {
                    boolean isPushRegistered = mPreferences.getBoolean(ApplicationPreferenceKeys.PREF_KEY_PUSH_NOTIFICATION_REGISTERED, false);

                    if (!isPushRegistered)
                    {
                        PushRegistrationData data = new PushRegistrationData();

                        User user = new User(mContext);

                        data.setDeviceId(user.getDeviceId());
                        data.setUsername(user.getUserName());
                        data.setToken(mRegid);

                        // The server's answer is delivered to onRequestFinished as
                        // PUSH_REGISTRATION.
                        mProvider.requestPushRegistration(this, data);
                    }
                }
            }
        }
    }

    public void sendMessage(String message, String toAddress)
    {
        PushMessageData data = new PushMessageData();
        User user = new User(mContext);

        data.setUsername(user.getUserName());
        data.setDeviceId(user.getDeviceId());
        data.setAddressTo(toAddress);
        // The sender is the local SIP username, while the recipient address comes from the caller.
        data.setAddressFrom(new Message(mContext).getSipUsername());
        data.setSubject(mContext.getResources().getString(R.string.string_pushservice_xmpp_subject));

        // The message body itself is never sent; it only decides which of the two fixed resource
        // strings goes out.
        if (Validator.isEmergency(message))
        {
            // add emergency message
            data.setMessage(mContext.getResources().getString(R.string.string_pushservice_xmpp_emergency_message));
        }
        else
        {
            // add generic message
            data.setMessage(mContext.getResources().getString(R.string.string_pushservice_xmpp_message));
        }

        // The reply arrives as PUSH_MESSAGE, where only failures are logged.
        mProvider.requestPushMessageSend(this, data);
    }

    private String getRegistrationId(Context pContext)
    {
        String registrationId = mPreferences.getString(ApplicationPreferenceKeys.PREF_KEY_PUSH_NOTIFICATION_REG_ID, "");

        if (Validator.isNullOrEmpty(registrationId))
        {
            Logger.d("", " ###### registration not found.");

            registrationId = "";
        }
        else
        {
            // A missing version key reads as Integer.MIN_VALUE, so an id saved without a version
            // counts as stale. For example, an id saved at versionCode 7 and read after an update
            // to 8 is discarded and an empty string is returned, which makes registerDeviceToken
            // fetch a new token.
            int registeredVersion = mPreferences.getInt(ApplicationPreferenceKeys.PREF_KEY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(pContext);

            if (registeredVersion != currentVersion)
            {
                Logger.d("", "###### app version changed.");

                registrationId = "";
            }
        }

        return registrationId;
    }

    private void storeRegistrationId(Context pContext, String pRegistrationId)
    {
        // The version is saved next to the id so that getRegistrationId can detect a later app
        // update.
        int appVersion = getAppVersion(pContext);

        mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_PUSH_NOTIFICATION_REG_ID, pRegistrationId);
        mPreferences.putInt(ApplicationPreferenceKeys.PREF_KEY_APP_VERSION, appVersion);
    }

    private int getAppVersion(Context pContext)
    {
        int version = 0;
        try
        {
            PackageInfo packageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
            version = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException pException)
        {
            // should never happen
            throw new RuntimeException("Could not get package name: " + pException);
        }

        return version;
    }

    /**
     * Requests a GCM registration id in the background and stores it.
     */
    private void requestPushToken()
    {
        // Runs the registration off the calling thread, since register is a blocking network call.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(final Void... pV)
            {
                try
                {
                    if (mGcm == null)
                    {
                        mGcm = GoogleCloudMessaging.getInstance(mContext.getApplicationContext());
                    }

                    // On IOException the assignment does not happen, mRegid keeps its old value,
                    // and nothing else in the block runs, so neither the flag nor the stored id
                    // changes.
                    mRegid = mGcm.register(ConfigurationPreferences.UTILS_PUSH_SENDER_ID);
                    // A new token has not been sent to the server yet.
                    mPreferences.putBoolean(ApplicationPreferenceKeys.PREF_KEY_PUSH_NOTIFICATION_REGISTERED, false);

                    // Runs on the background thread and re-enters registerDeviceToken, which sends
                    // the new token to the server before storeRegistrationId below saves it.
                    PushService.this.onRequestFinished(Provider.REQUEST_TYPE.PUSH_REGISTRATION_GCM, Provider.PROVIDER_TYPE.GOOGLE, HttpURLConnection.HTTP_OK, "", mRegid);

                    storeRegistrationId(mContext.getApplicationContext(), mRegid);
                }
                catch (final IOException pException)
                {
                    Logger.d("", "######## unable to register for push push");
                }

                return null;
            }

        }.execute(null, null, null);
    }

    /*
     * start request notifications
     */
    @Override
    public void onRequestStarted(Provider.REQUEST_TYPE pRequestType, Provider.PROVIDER_TYPE pProviderType)
    {

    }

    /*
     * finish request notifications
     */
    @Override
    public void onRequestFinished(Provider.REQUEST_TYPE pRequestType, Provider.PROVIDER_TYPE pProviderType, int pResponseCode, String pHeaderMessage, Object pResponseObject)
    {
        // Three request types are handled; any other type is ignored.
        if (pRequestType == Provider.REQUEST_TYPE.PUSH_REGISTRATION_GCM)
        {
            switch (pResponseCode)
            {
                case HttpURLConnection.HTTP_OK:

                    // mRegid is already set here, so this call takes the server-registration
                    // branch instead of fetching again.
                    registerDeviceToken();

                    break;

                default:

                    Logger.d("", "#### something went wrong while registering with GCM");

                    break;
            }
        }
        else if (pRequestType == Provider.REQUEST_TYPE.PUSH_MESSAGE)
        {
            switch (pResponseCode)
            {
                case HttpURLConnection.HTTP_OK:

                    // do nothing here

                    break;

                default:

                    Logger.d("", "###### Something went wrong with the message");

                    break;
            }
        }
        else if (pRequestType == Provider.REQUEST_TYPE.PUSH_REGISTRATION)
        {
            switch (pResponseCode)
            {
                case HttpURLConnection.HTTP_OK:

                    // Set only on success, so a failed registration is tried again on the next
                    // registerDeviceToken call.
                    mPreferences.putBoolean(ApplicationPreferenceKeys.PREF_KEY_PUSH_NOTIFICATION_REGISTERED, true);

                    break;

                default:

                    Logger.d("", "#### Something went wrong with PUSH registration");

                    break;
            }
        }
    }
}
