package org.alvalix.velvalin.services;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.models.DeviceItem;
import org.alvalix.velvalin.screens.provisioning.ScreenEnableDevice;
import org.alvalix.velvalin.screens.provisioning.ScreenSignUpMore;
import org.alvalix.velvalin.utils.DeviceHelper;
import org.alvalix.velvalin.utils.Formatter;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.accounts.Account;
import org.alvalix.velvalin.utils.accounts.AccountManage;
import org.alvalix.velvalin.utils.accounts.Message;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.delegates.OnProvisioningListening;
import org.alvalix.velvalin.utils.exceptions.PasswordValidationException;
import org.alvalix.velvalin.utils.json.AddDeviceData;
import org.alvalix.velvalin.utils.json.LoginData;
import org.alvalix.velvalin.utils.json.NewAccountData;
import org.alvalix.velvalin.utils.json.ResponseData;
import org.alvalix.velvalin.utils.provider.Facebook;
import org.alvalix.velvalin.utils.provider.Google;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.provider.Provider.PROVIDER_TYPE;
import org.alvalix.velvalin.utils.provider.Provider.REQUEST_TYPE;
import org.alvalix.velvalin.utils.provider.ProviderFactory;
import org.alvalix.nettalkcommon.utils.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velvalin.nettalktext.R;

/**
 * Runs sign-in through the VelvaLin, Google or Facebook providers. Provider callbacks arrive in
 * onRequestFinished, which chains the steps: TOKEN, CUSTOMER_INFO, then SELECTED_DEVICE or
 * DEVICE_INFO. When CUSTOMER_INFO returns 403 for Google or Facebook, it runs CREATE_USER, then
 * ADD_VIRTUAL_DEVICE, then CUSTOMER_INFO again.
 */
public class ProvisioningService extends BaseService implements OnHttpRequestListener 
{	
	private static final String TAG = ProvisioningService.class.getCanonicalName();
	
	OnProvisioningListening mListener;
	
	/**
	 * Shared by every step of one attempt; each new login creates it again.
	 */
	LoginData mLoginData;
	
	private Fragment mFragment;
	
	private Provider mProvider;
	
	private Account mAccount;
	
	private SharedPreferencesService mPreferences;
	
	/**
	 * mContext must be an Activity for the casts in onRequestFinished. With this constructor
	 * mFragment stays null.
	 */
	public ProvisioningService(Context ctx, OnProvisioningListening listener)
	{
		super(ctx);
		
		this.mListener = listener;
		this.mAccount = new AccountManage(this.mContext);
		this.mPreferences = new SharedPreferencesService(this.mContext);
	}
	
	/**
	 * The fragment must already be attached, or getActivity returns null.
	 */
	public ProvisioningService(Fragment fragment, OnProvisioningListening listener)
	{
		this(fragment.getActivity(), listener);

		// set the frgment
		this.mFragment = fragment;
	}
	
	public void signInUsingVelvalin(EditText editUserName, EditText editPassword)
	{
		// set the provider
		this.mProvider = ProviderFactory.createProvider(PROVIDER_TYPE.VELVALIN, this.mContext);
		
		// Logs in only when both fields pass; checkSignInFields also creates mLoginData here.
		if (this.checkSignInFields(editUserName, editPassword))
			// execute the login
			this.executeLogin(this.mProvider.getProviderType());
	}
	
	public void signInUsingGoogle()
	{		
		// set the provider
		this.mProvider = ProviderFactory.createProvider(PROVIDER_TYPE.GOOGLE, this.mContext);
		
		// execute the login
		this.executeLogin(this.mProvider.getProviderType());
	}
	
	public void signInUsingFacebook()
	{
		// set the provider
		this.mProvider = new Facebook(this.mFragment);
		
		// execute the login
		this.executeLogin(this.mProvider.getProviderType());
	}
	
	/**
	 * The Facebook callback manager sees every result first, whatever the request code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// set the result for the call back of facebook
		if (this.mProvider instanceof Facebook) {
			((Facebook) this.mProvider).getCallbackManager().onActivityResult(requestCode, resultCode, data);
		}
		
		// depending on the request, and on the result execute the action
		//
		switch(requestCode)
		{
			// Both codes cast mProvider to Google, so they must only follow a Google sign-in.
			case Google.REQUEST_AUTH_PERMISSION:
				
				if (resultCode == Activity.RESULT_OK)
					((Google)this.mProvider).requestAuthToken(this);
				break;
				
			// an account was chosen, so use its name
			case Google.PICK_GOOGLE_ACCOUNT:
				
				if (resultCode == Activity.RESULT_OK)
				{
					// With RESULT_OK the intent is assumed non-null.
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					
					((Google)this.mProvider).setAuthAccount(accountName);
					
					// Relies on the LoginData created by executeLogin for GOOGLE.
					this.mLoginData.setUsername(accountName);
					
					((Google)this.mProvider).requestAuthToken(this);
				}
				
				break;
		}
	}
	
	// REQUEST LISTENER IMPLEMENTATION
	@Override
	public void onRequestStarted(REQUEST_TYPE type, PROVIDER_TYPE provider) 
	{
		this.mListener.onProvisioningRquestStarted(type, provider);
	}

	@Override
	public void onRequestFinished(final REQUEST_TYPE type,final PROVIDER_TYPE providerType,final int responseCode,
			String headerMessage, final Object value) 
	{
		// The listener is told on the calling thread, before the result is handled on the UI
		// thread.
		this.mListener.onProvisioningRquestFinished(type, providerType);
		
		((Activity)this.mContext).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try 
				{
					if (type == REQUEST_TYPE.TOKEN)
					{
						switch(responseCode)
						{
							// A TOKEN response other than 200 is ignored. On 200 the token is kept
							// in the password field and sent as such to getCustomerInfo.
							case HttpURLConnection.HTTP_OK:
								
								// set the username if is facebook
								if (mProvider instanceof Facebook)
                                    mLoginData.setUsername(((Facebook)mProvider).getUsername());

                                // will set the password
								mLoginData.setPassword((String) value);
									
								// get the accounts using the provider's token
								mProvider.getCustomerInfo(ProvisioningService.this, mLoginData);
								
								break;
						}
					}
					else if (type == REQUEST_TYPE.CREATE_USER)
                    {
                        switch(responseCode)
                        {
                            case HttpURLConnection.HTTP_OK:
                                Logger.d("", "################ created user successfully! ::will add device::");

                                AddDeviceData data = new AddDeviceData();
                                data.setUsername(mLoginData.getValueFor("username"));
                                data.setAlias("Mobile");

                                String phoneNumber = DeviceHelper.getLocalTN(mContext);
                                // The phone is sent digits only, or as an empty string when the
                                // device reports none.
                                data.setPhone(Validator.isNullOrEmpty(phoneNumber) ? "" : Formatter.onlyNumeric(phoneNumber));

                                mProvider
                                    .addDeviceVirtual(
                                        ProvisioningService.this,
                                        data);

                                break;

                            // not created....
                            default:
                                showToast(mContext.getResources().getString(R.string.string_unable_to_process_request));
                                break;
                        }
                    }
					else if (type == REQUEST_TYPE.ADD_VIRTUAL_DEVICE)
					{
						switch(responseCode)
						{
							case HttpURLConnection.HTTP_OK:
								Logger.d("", "########## success added the device! ::will get the user info::");
						
								// Account creation is reported before customer info is fetched
								// again to finish sign-in.
								mListener.onProvisioningDidCreatedAccount(type, providerType, true, null);
								
								// get the accounts using the provider's token
								mProvider.getCustomerInfo(ProvisioningService.this, mLoginData);
								
								break;
								
							// not created....		
							default:
								showToast(mContext.getResources().getString(R.string.string_unable_to_process_request));
								break;
						}
					}
					else if (type == REQUEST_TYPE.SELECTED_DEVICE)
					{
						// A null selection does nothing. Devices not yet migrated go to the enable
						// screen; others fetch device info.
						if (value != null) {

							DeviceItem device = (DeviceItem)value;

							// set the device id of the selected device
							mLoginData.setDeviceId(device.getDeviceId());
							
							if (!device.isDeviceMigrated())
							    ScreenEnableDevice.startActivity(mContext, device.getAlias(), mLoginData);
							else
								// get the device info
					            mProvider.getDeviceInfo(ProvisioningService.this, mLoginData);
						}
					}
					else if (type == REQUEST_TYPE.CUSTOMER_INFO) 
					{
						switch(responseCode)
						{
							case HttpURLConnection.HTTP_OK:
							    String jsonString = (String)value;
								                                    
                                /*
								 * Parse response body and set certain values (Provider, Customer, Devices, etc...)
								 */
								JSONObject jobj = new JSONObject(jsonString);
								
	                            // create the user from account passed in json
	                            User user = new User(mContext);
	
	                            // If addAccount fails, nothing more happens and the listener hears
	                            // nothing.
	                            if (user.addAccount(jobj))
	                            {
	                            	// set the valid login data
	                                mLoginData.setUsername(user.getUserName());
	                                
	                                // get the available devices
	                                JSONArray availableDevices = jobj.getJSONArray("devices");
	                                
	                            	// handle the available clients by displaying a list for the user
	                        		// to select which one he/she wants to enable
	                                if (!user.handleAvailableDevices(availableDevices, ProvisioningService.this)) 
	                                    // else the user has an account but does not have any device added
	                                    handleUserWithoutDevices();
	                            }
								
								break;

                            // extensive verification on the error code
                            case HttpURLConnection.HTTP_FORBIDDEN:
                                ResponseData data = new ResponseData((String) value);

                                int errorCode = data.getCode();

                                // Codes 21 and 22 get a dialog with the server message. Other 403
                                // codes create an account for Google and Facebook. For VelvaLin
                                // they show the message as a toast.
                                if (errorCode == 21 ||
                                    errorCode == 22) {

                                    showOkDialog(
                                        mContext.getResources().getString(R.string.string_oops),
                                        data.getUserMessage());
                                }
                                else
                                {
                                    // see how create the account
                                    if (mProvider.getProviderType() == PROVIDER_TYPE.GOOGLE
                                        || mProvider.getProviderType() == PROVIDER_TYPE.FACEBOOK) {
                                        handleUserWithoutAccountUsingGoogle();
                                    } else {
                                        // display the error
                                        showToast(data.getUserMessage());
                                    }
                                }

                                break;

							default:
								showToast(mContext.getResources().getString(R.string.string_unable_to_process_request));
								break;
						}
					} 
					else if (type == REQUEST_TYPE.DEVICE_INFO)
					{
						switch(responseCode)
						{
							case HttpURLConnection.HTTP_OK:
							    String jsonString = (String)value;
							    JSONObject obj = new JSONObject(jsonString);
							    
							    // Sign-in is reported only when the account is stored.
							    if (mAccount.addAccount(obj)) 
							    {
							    	// update the local device id field
							    	new Message(mContext).updateLocalDid();
							    	
							    	// if the user has allowed it then try to upload the contacts
							    	boolean uploadContacts = mPreferences.getBoolean("pref_key_settings_general_upload_contacts_on_sign_in", false);
							    	
									if (uploadContacts) {
										((Messanger)((Activity)mContext).getApplication()).startContactUpload();
									}
							    	
							    	// finally did sign in
							    	mListener.onProvisioningDidSignIn(type, providerType, true, value);									
							    }
							    
								break;
							
							default:
								showToast(mContext.getResources().getString(R.string.string_unable_to_process_request));
								break;
						}
					} 
				}
				catch (Exception e) {
					// Any failure here, including a JSON parse error or a
					// PasswordValidationException, is only logged.
					Logger.d(ProvisioningService.TAG, "Unable to log in: " + e.getMessage());
				}
			}
		});
	}
	
	private void showToast(String message)
	{
	    Toast.makeText(this.mContext, message, Toast.LENGTH_LONG)
	     .show();
	}

	private void showOkDialog(String title, String detail)
    {
        CustomDialog.show(
            true,
            this.mContext,
            title,
            detail,
            this.mContext.getResources().getString(R.string.dialog_ok_label),
            new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    CustomDialog.dismiss();
                }
            },
            null, null);
    }
	
	/**
	 * Both fields are checked even if the first fails, so both errors can show at once.
	 */
	private boolean checkSignInFields(EditText editUserName, EditText editPassword)
	{
		boolean fieldOk = true;
		
		// create the login data object
		this.mLoginData = new LoginData();
		
		// reset the errors
		editUserName.setError(null);
		editPassword.setError(null);
		
		if (!this.mLoginData.setUsername(editUserName.getText().toString().trim()))
		{
			// Locale.US keeps lowercasing independent of the device locale.
			editUserName.setError(this.mContext.getResources().getString(R.string.string_required).toLowerCase(Locale.US));
			
			fieldOk = false;
		}
		
		if (!this.mLoginData.setPassword(editPassword.getText().toString().trim()))
		{
			editPassword.setError(this.mContext.getResources().getString(R.string.string_required).toLowerCase(Locale.US));
			
			fieldOk = false;
		}
		
		return fieldOk;
	}
	
	private void executeLogin(PROVIDER_TYPE providerType)
	{
		switch(providerType)
		{
			case VELVALIN:
				// Uses the LoginData filled by checkSignInFields.
				this.mProvider.getCustomerInfo(this, this.mLoginData);
				break;
				
			case GOOGLE:
				// create the login data object
				this.mLoginData = new LoginData();
				
				((Google)this.mProvider).startChooseAccountDialog(
						this.mContext.getResources().getString(R.string.string_sign_in), 
						this.mFragment);
				break;
				
			case FACEBOOK:
				// create the login data object
                this.mLoginData = new LoginData();

                // request the token
				((Facebook)this.mProvider).requestAuthToken(this);
				break;
		}
	}
	
	// for google and facebook
	private void handleUserWithoutAccountUsingGoogle() throws PasswordValidationException
    {
    	// have the account and bearer token
		NewAccountData accountData = new NewAccountData();
		// The provider token sits under the "password" key; the new account gets a random
		// password.
		accountData.setToken(this.mLoginData.getValueFor("password"));
		accountData.setAccount(this.mLoginData.getValueFor("username"));
		accountData.setPassword(Validator.generateRandomPassword());
		
		// will now create the account
		this.mProvider.createUser(this, accountData);
    }
	
	// continue the sign up by adding a device to the existing account
	private void handleUserWithoutDevices()
	{
		Bundle bundle = new Bundle();
		
		// Copies the token under "token" before serializing, since the sign-up screen reads the
		// JSON.
		this.mLoginData.putString("token", this.mLoginData.getValueFor("password"));
		
		// bind the data to the bundle
		bundle.putString(ApplicationIntents.EXTRA_SIGNUP_DATA_OBJECT, this.mLoginData.toJson());
		
		// add the provider type in order to know where to start
		bundle.putSerializable(ApplicationIntents.EXTRA_SIGNUP_DATA_PROVIDER_TYPE, this.mProvider.getProviderType());
		
		bundle.putBoolean(ApplicationIntents.EXTRA_SIGNUP_ADD_DEVICE_TO_ACCOUNT, true);
		
		this.mContext
			.startActivity(new Intent(this.mContext, ScreenSignUpMore.class)
			  	  .putExtras(bundle));
	}
}
