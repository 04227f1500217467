/*
 * Uploads the app's contact list to the backend provider as a "roster" request and reports each
 * stage to an OnContactUploadListener. upLoadRosterWithListener checks that the application's
 * contact service is ready and has contacts. If it does, startRequest builds a ContactsData
 * payload on a new thread and hands it to the provider. If not, the call sets a pending flag, and
 * the local broadcast receiver retries on the next contact-service state change. The provider
 * calls back through onRequestStarted and onRequestFinished, which toggle mSyncing to block
 * overlapping uploads. A device id kept in shared preferences decides whether the upload dialog is
 * offered.
 */
package org.alvalix.velvalin.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.support.v4.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.util.List;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.models.Contact;
import org.alvalix.velvalin.screens.ScreenContactSync;
import org.alvalix.velvalin.utils.accounts.Message;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.delegates.OnContactUploadListener;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.json.ContactsData;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.provider.Provider.PROVIDER_TYPE;
import org.alvalix.velvalin.utils.provider.Provider.REQUEST_TYPE;
import org.alvalix.velvalin.utils.provider.ProviderFactory;
import org.alvalix.nettalkcommon.utils.Logger;
import org.velvalin.nettalktext.R;

public class ContactUploadService implements OnHttpRequestListener {

    private Provider mProvider;
    private Context mContext;
    private SharedPreferencesService mPreferences;

    /**
     * True from the provider's onRequestStarted until onRequestFinished; while it is true,
     * upLoadRosterWithListener ignores every call, including the scheduled retry.
     */
    private boolean mSyncing;
    /**
     * Set when an upload was asked for before contacts were ready; the receiver consumes it to
     * retry once per state-change broadcast.
     */
    private boolean mSchedule;

    /**
     * The listener from the last accepted upload call; the provider callbacks and the scheduled
     * retry both report to it.
     */
    private OnContactUploadListener mListener;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the flag before the retry matters: if contacts are still not ready,
            // upLoadRosterWithListener sets it again, so retries continue on each later broadcast
            // instead of stopping or looping.
            if (intent.getAction().equals(ApplicationIntents.ACTION_MESSANGER_CONTACTSERVICE_STATE_CHANGED_BROADCAST) && mSchedule) {

                mSchedule = false;
                upLoadRosterWithListener(mListener);
            }
        }
    };


    public ContactUploadService(Context context) {
        mContext = context;
        mProvider = ProviderFactory.createProvider(PROVIDER_TYPE.VELVALIN, mContext);
        mPreferences = new SharedPreferencesService(mContext);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ApplicationIntents.ACTION_MESSANGER_CONTACTSERVICE_STATE_CHANGED_BROADCAST);
        // Registered through LocalBroadcastManager, so only in-process broadcasts of the
        // contact-service state action reach the receiver.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, intentFilter);


    }

    public void upLoadRosterWithListener(OnContactUploadListener listener){
        // A null listener or an upload already in progress makes the call a no-op, and the stored
        // listener is left unchanged.
        if(listener != null && !mSyncing){
            mListener = listener;

            Messanger application = (Messanger) Messanger.getAppContext();
            List<Contact> contacts = application.getContactService().getObservableContacts().getList();
            // An empty list counts as not ready: a ready service with 0 contacts still gets the
            // not-ready callback and schedules a retry.
            if(application.getContactService().isReady() && contacts != null && contacts.size() != 0){
                // The listener is told the request started here, before the background thread runs
                // and before the provider reports its own start.
                mListener.onContactUploadRequestStarted(REQUEST_TYPE.CONTACT_UPLOAD_ROSTER);
                startRequest(contacts, REQUEST_TYPE.CONTACT_UPLOAD_ROSTER);
            } else {
                mListener.onContactUploadContactsNotReady("Loading contacts please wait", REQUEST_TYPE.CONTACT_UPLOAD_ROSTER);
                mSchedule = true;
            }
        }
    }

    /**
     * Check if we need to upload the contacts...
     */
    public void checkContactUploadNeededAndShowDialog(final Context context, boolean show){
        // With upload-on-sign-in enabled, only the current device id is recorded and no dialog is
        // shown.
        if(mPreferences.getBoolean("pref_key_settings_general_upload_contacts_on_sign_in", false)){
            mPreferences.putString("_pref_key_contact_upload_service_device_id", new Message(mContext).getDeviceId());
        } else {
            String contactUploadedDeviceId = mPreferences.getString("_pref_key_contact_upload_service_device_id", "");
            // The dialog appears only when the stored id differs from this device's id and the
            // caller passed show=true.
            if(!new Message(mContext).getDeviceId().equals(contactUploadedDeviceId) && show){

                CustomDialog.show(false,
                        context,
                        mContext.getResources().getString(R.string.string_contact_sync_message_title),
                        mContext.getResources().getString(R.string.string_contact_sync_message_dialog),
                        mContext.getResources().getString(R.string.string_start), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Start opens the sync screen with autostart set and does not
                                // record the device id; that is recorded when the roster request
                                // finishes.
                                CustomDialog.dismiss();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean(ApplicationIntents.EXTRA_CONTACT_SYNC_AUTOSTART, true);
                                context.startActivity(new Intent(context, ScreenContactSync.class).putExtras(bundle));
                            }
                        },
                        mContext.getString(R.string.dialog_cancel_label), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CustomDialog.dismiss();
                                // Cancel records the device id, so the dialog is not offered again
                                // on this device.
                                mPreferences.putString("_pref_key_contact_upload_service_device_id", new Message(mContext).getDeviceId());
                            }
                        });
            }
        }
    }

    @Override
    public void onRequestStarted(REQUEST_TYPE requestType, PROVIDER_TYPE providerType) {
        mSyncing = true;
        mListener.onContactUploadRequestStarted(requestType);
    }

    @Override
    public void onRequestFinished(REQUEST_TYPE requestType, PROVIDER_TYPE providerType, int responseCode, String statusLine, Object value) {

        // mSyncing is cleared before the listener is notified, so a listener may start another
        // upload from inside its callback.
        mSyncing = false;
        mListener.onContactUploadRequestFinished(requestType);

        try {
            if(requestType == REQUEST_TYPE.CONTACT_UPLOAD_ROSTER){

                // The device id is recorded whatever the response code, so a failed upload also
                // stops the dialog from being offered.
                mPreferences.putString("_pref_key_contact_upload_service_device_id", new Message(mContext).getDeviceId());

                // Only 200 counts as success; for example a 201 response reports false.
                switch (responseCode){
                    case HttpURLConnection.HTTP_OK:
                        mListener.onContactUploaded(true, requestType);
                        break;
                    default:
                        mListener.onContactUploaded(false, requestType);
                        break;
                }
            }
        } catch (Exception e){
            // Any exception while recording or notifying is logged and reported to the listener as
            // a failed upload.
            Logger.d("", "#### Unable to upload the contacts....: " + e.getMessage());
            mListener.onContactUploaded(false, requestType);
        }
    }

    /**
     * Builds the contact payload on a background thread and sends it to the provider.
     */
    private void startRequest(final List<Contact> contacts, final REQUEST_TYPE requestType){
        // Building the payload off the calling thread keeps a long contact list from blocking the
        // caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContactsData data = new ContactsData();

                User user = new User(mContext);
                data.setDeviceId(user.getDeviceId());
                data.setUsername(user.getUserName());

                // Each contact is added with setContact in list order.
                for (Contact each : contacts) {
                    data.setContact(each);
                }

                /**
                 * Handover to the provider to sync contacts
                 */
                if (requestType == REQUEST_TYPE.CONTACT_UPLOAD_ROSTER) {
                    data.setType("roster");
                    mProvider.requestUploadRoster(ContactUploadService.this, data);
                }
            }
        }).start();
    }


}
