/*
 * Activates this device for an existing account by asking the user for the account password.
 * startActivity puts a device alias and the login request, as JSON, into the intent, and init
 * reads them back into mEnableData and mLoginData. A button click checks the password and sends
 * the enable-device request. An OK response to it starts a second request for device info, using
 * the saved login data. An OK response to that adds the account, records this device and opens the
 * home screen, with both requests reporting back through OnHttpRequestListener.
 */
package org.alvalix.velvalin.screens.provisioning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.screens.ScreenHome;
import org.alvalix.velvalin.utils.accounts.Account;
import org.alvalix.velvalin.utils.accounts.AccountManage;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.json.EnableDeviceData;
import org.alvalix.velvalin.utils.json.LoginData;
import org.alvalix.velvalin.utils.json.RequestData;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.provider.ProviderFactory;
import org.alvalix.nettalkcommon.utils.Logger;
import org.json.JSONObject;
import org.velvalin.nettalktext.R;

/**
 * @ClassName: ScreenEnableDevice
 * @Description: this class is used to enable the device
 **/
public class ScreenEnableDevice extends BaseProvisioningActivity implements
		OnHttpRequestListener {
	
	// attributes
	private Button mActivateButton;
	private TextView mInfo;
	private EditText mPasswordField;
	/**
	 * Request body for the enable call: the alias comes from the intent, the email from the login
	 * data and the password from the field at click time.
	 */
	private EnableDeviceData mEnableData;
	private Provider mProvider;
	private Account mAccount;
	/**
	 * Login request rebuilt from the intent's JSON; it is reused unchanged for the device-info
	 * request once enabling succeeds.
	 */
	private LoginData mLoginData;
	
	// methods
	/**
	 * init() 
	 * @category customize init which is triggered on onCreate layout's life cycle 
	 * **/
	@Override
	protected void init() {
		mPasswordField = (EditText) findViewById(R.id.screen_enable_device_field);
		mActivateButton = (Button) findViewById(R.id.screen_enable_device_button);
		mInfo = (TextView) findViewById(R.id.screen_enable_device_info);
		mAccount = new AccountManage(this);
		mProvider = ProviderFactory.createProvider(Provider.PROVIDER_TYPE.VELVALIN, this);
		mEnableData = new EnableDeviceData();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle bundle = getIntent().getExtras();
		// Both extras are optional: without the alias the info text keeps its layout default, and
		// without the data object mLoginData stays null and no email is set.
		if(bundle != null) {
			// set mEnableData values
			if(bundle.containsKey(
					ApplicationIntents.EXTRA_ENABLE_DEVICE_ALIAS)) {
				String alias = bundle.getString(
						ApplicationIntents.EXTRA_ENABLE_DEVICE_ALIAS);
				mEnableData.setAlias(alias);
				
				// update the info message
				mInfo.setText(getResources().getString(
						R.string.string_enable_device_message, alias));
			}
			
			if(bundle.containsKey(
					ApplicationIntents.EXTRA_ENABLE_DEVICE_DATA_OBJECT)) {
				mLoginData = new LoginData(bundle.getString(
						ApplicationIntents.EXTRA_ENABLE_DEVICE_DATA_OBJECT));
				// The email sent in the enable request is the username field of the login data.
				mEnableData.setEmail(mLoginData.getValueFor("username"));
			}
		}
	}
	
	
	/**
	 * checkFields() 
	 * @category Validate the password
	 * @return true if the password is set otherwise false
	 * **/
	private boolean checkFields() {
		boolean check = true;
		
		// validate the password
		mPasswordField.setError(null);
		// setPassword both stores the text and reports whether it was accepted; the earlier error
		// reset means a corrected entry does not keep an old message, while a rejected one is
		// marked as required.
		if(!mEnableData.setPassword(mPasswordField.getText().toString())) {
			mPasswordField.setError(getResources().getString(R.string.string_required));
			check = false;
		}
		return check;
	}
	
	/*****************************************************************************
	 * START LIFE CYCLE METHODS 
	 ****************************************************************************/
	/**
	 * onResume() 
	 * @category override
	 * @category layout lifecycle
	 * **/
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	/**
	 * onCreate() 
	 * @category override
	 * @category layout lifecycle
	 * **/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// init
		setContentView(R.layout.screen_enable_device);
		// init must run after setContentView, because it looks up views in that layout, and before
		// the listener below, which needs mActivateButton to be set.
		init();
		
		// Activate the device if the password is set
		mActivateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(checkFields()) {
					// The request is sent only after validation passes; its result comes back
					// through onRequestFinished.
					mProvider.excecuteEnableDeviceRequest(ScreenEnableDevice.this, 
							mEnableData);
				}
			}
		});
	}
	/*****************************************************************************
	 * END LIFE CYCLE METHODS 
	 ****************************************************************************/
	
	
	
	/**
	 * startActivity() 
	 * @category opens this screen with the device alias and the login data
	 * **/
	public static void startActivity(Context context, String deviceAlias,
			RequestData loginData) {
		Bundle bundle = new Bundle();
		bundle.putString(ApplicationIntents.EXTRA_ENABLE_DEVICE_ALIAS, deviceAlias);
		// The login request travels as its JSON text, and init turns it back into an object with
		// the LoginData constructor.
		bundle.putString(ApplicationIntents.EXTRA_ENABLE_DEVICE_DATA_OBJECT, 
				loginData.toJson());
		context.startActivity(new Intent(context, ScreenEnableDevice.class)
			.putExtras(bundle));
	}
	
	
	
	/*****************************************************************************
	 * START SUBMITTING REQUEST 
	 ****************************************************************************/
	/**
	 * onRequestStarted() 
	 * @category showing progress
	 * **/
	@Override
	public void onRequestStarted(Provider.REQUEST_TYPE requestType,
			Provider.PROVIDER_TYPE providerType) {
		showProgress(true);
	}
	
	/*****************************************************************************
	 * END SUBMITTING REQUEST 
	 ****************************************************************************/
	
	
	/*****************************************************************************
	 * START PROCESSING RESPONSE
	 ****************************************************************************/
	/**
	 * onRequestFinished() 
	 * @category start processing the response
	 * **/
	@Override
	public void onRequestFinished(final Provider.REQUEST_TYPE type, final Provider.PROVIDER_TYPE provider,
			final int responseCode, final String headerResponse, final Object value) {
		showProgress(false);
		// Handling the response touches views, toasts and dialogs, so it is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if(type == Provider.REQUEST_TYPE.ENABLE_DEVICE) {
						switch (responseCode) {
						case HttpURLConnection.HTTP_OK:
							
							// request the device info
							mProvider.getDeviceInfo(
									ScreenEnableDevice.this, mLoginData);
							break;
							
						// HTTP 415 is read here as the device already being claimed by another
						// user.
						case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
							showOkDialog(getResources().getString(R.string.string_sorry), 
									getResources().getString(R.string.string_enable_device_claimed_by_another_user));
							break;
							
						// HTTP 403 means a wrong password: the field gets an inline error, and a
						// toast repeats the same text.
						case HttpURLConnection.HTTP_FORBIDDEN:
							Logger.d("", "###################### adding the error");
							
							// show the error
							mPasswordField.setError(getResources().getString(
									R.string.string_invalid_password));
							toastMessage(getResources().getString(
									R.string.string_invalid_password));
							break;
						
						default:
							toastMessage(getResources()
									.getString(R.string.string_unable_to_process_request));
							break;
						}
					}
					else if(type == Provider.REQUEST_TYPE.DEVICE_INFO) {
						switch (responseCode) {
						case HttpURLConnection.HTTP_OK:
							
							// create the account
							String response = (String) value;
							// The device-info body is expected as a JSON string; a failed cast or
							// parse goes to the catch below.
							JSONObject jsonResponse = new JSONObject(response);
							// The flow continues only if addAccount succeeds; otherwise the screen
							// stays open and no message is shown.
							if(mAccount.addAccount(jsonResponse)) {
								
								// update the device list
								User user = new User(ScreenEnableDevice.this);
								// Records this device's id as a physical device under the alias it
								// was enabled with.
								user.addNewAvailableDevice(user.getDeviceId(), "physical", 
										mEnableData.getValueFor("alias"));
								
								// Open the home screen once the account is added
								ScreenEnableDevice.this.startActivity(new Intent(
										ScreenEnableDevice.this, ScreenHome.class));
								// Finishing removes this screen, so pressing back on the home
								// screen does not return here.
								ScreenEnableDevice.this.finish();
							}
							break;
							
						default:
							toastMessage(getResources()
									.getString(R.string.string_unable_to_process_request));
							break;
						}
					}
					
				} catch (Exception e) {
					// Any failure sets RESULT_CANCELED, logs and tells the user.
					setResult(RESULT_CANCELED);
					toastMessage(getResources().getString(R.string.string_unable_to_process_request));
					Logger.d("", "######### unable to enable device");
				}
			}
		});
	}
	/*****************************************************************************
	 * END PROCESSING RESPONSE
	 ****************************************************************************/
	
	@Override
	protected boolean supportAnimation() {
		return false;
	}
}
