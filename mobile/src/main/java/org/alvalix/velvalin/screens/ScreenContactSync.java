/*
 * Uploads the device contacts through the application object and shows progress and the outcome on
 * screen. onCreate sets the layout before init looks up the button. init may start the upload at
 * once when the launching intent asks for it; otherwise the button starts it. The upload reports
 * back through the listener methods, which switch the action bar progress and the button label on
 * the UI thread. A successful upload ends the activity with RESULT_OK once the user confirms the
 * dialog.
 */
package org.alvalix.velvalin.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.utils.delegates.OnContactUploadListener;
import org.alvalix.velvalin.utils.provider.Provider;
import org.velvalin.nettalktext.R;

/**
 * @class ScreenContactSync provides a simple UI so that users can send their contact database raw to the server
 * to be processed and then let them to chat with all their connections on the cloud.
 *
 */
public class ScreenContactSync extends BaseActivity implements OnContactUploadListener {

    private Button mSyncButton;
    private Messanger mMessanger;

    @Override
    protected void init() {

        mSyncButton = (Button) findViewById(R.id.screen_contact_sync_button);
        // The cast means this screen only works when the app's Application class is a Messanger;
        // any other type throws ClassCastException here.
        mMessanger = (Messanger) getApplication();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // start the upload right away when the caller asked for it
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Both checks together mean only an explicit true starts the upload; a missing key or
            // a false value leaves it to the button.
            if (bundle.containsKey(ApplicationIntents.EXTRA_CONTACT_SYNC_AUTOSTART)
                && bundle.getBoolean(ApplicationIntents.EXTRA_CONTACT_SYNC_AUTOSTART)) {

                // This runs during onCreate, so mMessanger must be assigned above this point or
                // startUpload would hit a null field.
                startUpload();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_contact_sync);
        // init has to follow setContentView because findViewById searches the inflated layout;
        // called earlier, mSyncButton would be null and the listener line below would throw.
        init();

        mSyncButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startUpload();
            }
        });
    }

    private void startUpload() {
        // This activity registers itself as the listener, so every upload callback below lands
        // here and posts its UI work with runOnUiThread.
        mMessanger.startContactUploadWithListener(this);
    }

    private void handleSuccessUploadedContacts() {

        CustomDialog.show(true, this, getResources().getString(R.string.string_success),
        getResources().getString(R.string.string_success_uploaded_contacts),
        getResources().getString(R.string.dialog_ok_label),
            new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    CustomDialog.dismiss();
                    // The result is set before finish so that a caller which started this screen
                    // for a result receives RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                }
            }, null, null);
    }

    @Override
    public void onContactUploadRequestStarted(Provider.REQUEST_TYPE requestType) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showProgress(true);
                mSyncButton.setText(getResources().getString(R.string.string_finding));
            }
        });
    }

    @Override
    public void onContactUploadRequestFinished(Provider.REQUEST_TYPE requestType) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showProgress(false);
                mSyncButton.setText(getResources().getString(R.string.string_start));
            }
        });
    }

    @Override
    public void onContactUploadContactsNotReady(String message, Provider.REQUEST_TYPE requestType) {
        // A not-ready report looks the same as a started request: progress stays visible, the
        // label shows the finding text, and the message argument is not displayed.
        onContactUploadRequestStarted(requestType);
    }

    @Override
    public void onContactUploaded(final boolean result, Provider.REQUEST_TYPE requestType) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // On failure the sorry dialog appears and the activity stays open, so the user can
                // press the button again.
                if (result) {
                    handleSuccessUploadedContacts();
                }

                else {
                    showOkDialog(getResources().getString(R.string.string_sorry),
                            getResources().getString(R.string.string_unable_to_process_request));
                }
            }
        });
    }
}
