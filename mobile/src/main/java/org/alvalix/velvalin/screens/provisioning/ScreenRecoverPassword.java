/*
 * Resets a forgotten password in two steps on one screen. First the user enters an email to get a
 * recovery code, then enters that code and a new password twice. mCurrentView records which step
 * is shown, and the main button sends either the code request or the reset request to match it.
 * When a code is requested, the email is saved in shared preferences, so that a deep link opened
 * later with a code and an email can be checked against it and go straight to the password step.
 * onRequestFinished moves to the password step once a code is sent, and goes back once a reset
 * succeeds.
 */
package org.alvalix.velvalin.screens.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;

import org.alvalix.velvalin.application.ApplicationPreferenceKeys;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.services.SharedPreferencesService;
import org.alvalix.velvalin.utils.AnimHelper;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.exceptions.EmailValidationException;
import org.alvalix.velvalin.utils.exceptions.PasswordValidationException;
import org.alvalix.velvalin.utils.json.AccessCodeData;
import org.alvalix.velvalin.utils.json.RecoverPasswordData;
import org.alvalix.velvalin.utils.json.ResponseData;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.provider.ProviderFactory;
import org.alvalix.nettalkcommon.utils.Logger;
import org.velvalin.nettalktext.R;

public class ScreenRecoverPassword extends BaseProvisioningActivity implements
		OnHttpRequestListener {

	/**
	 * The two steps; the value decides what the main button does and which fields checkFields
	 * validates.
	 */
	private enum VIEW_TYPE {
		VIEW_EMAIL,
		VIEW_PASSWORD
	}
	private LinearLayout mPasswordLayout;
	private LinearLayout mEmailLayout;
	private TextView mNotAccountLink;
	private EditText mCode;
	private EditText mEmail;
	/**
	 * The password inputs are compound views; their text is read and their errors set through
	 * ScreenSignUp helpers, or through their view_password_item_field child.
	 */
	private View mPassword;
	private View mRePassword;
	private Button mButton;
	private TextView mResendCode;
	private TextView mInfo;
	private VIEW_TYPE mCurrentView;
	private Provider mProvider;
	private SharedPreferencesService mPreferences;
	/**
	 * Deep-link parameters saved by handleDeepLink and used at the end of init.
	 */
	private Bundle mDeepLink;
	
	@Override
	protected void init() {
		mInfo = (TextView) findViewById(R.id.screen_recover_password_info);
		mResendCode = (TextView) findViewById(R.id.screen_recover_password_resend_code);
		mNotAccountLink = (TextView) findViewById(R.id.screen_recover_password_not_account_link);
		mButton = (Button) findViewById(R.id.screen_recover_password_button);
		mCode = (EditText) findViewById(R.id.screen_recover_password_layout_code);
		mEmail = (EditText) findViewById(R.id.screen_recover_password_email_layout_email);
		mPassword = findViewById(R.id.screen_recover_password_layout_password);
		mRePassword = findViewById(R.id.screen_recover_password_layout_re_password);
		
		((EditText)mRePassword.findViewById(R.id.view_password_item_field))
			.setHint(getResources().getString(R.string.string_repassword));
		
		mPasswordLayout = (LinearLayout) findViewById(R.id.screen_recover_password_password_layout);
		mEmailLayout = (LinearLayout) findViewById(R.id.screen_recover_password_email_layout);
		mProvider = ProviderFactory.createProvider(Provider.PROVIDER_TYPE.VELVALIN, this);
		// Sets the starting step before the deep-link check below can switch to the password step.
		updateView(VIEW_TYPE.VIEW_EMAIL);
		mPreferences = new SharedPreferencesService(this);
		ScreenSignUp.setPasswordShow(mPassword);
		// Must come after mPreferences is created, because the deep-link check reads the saved
		// email from it.
		compleateDeepLinkRequest(mDeepLink);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	private void compleateDeepLinkRequest(Bundle deepLink) {
		// A link is acted on only when it carries both a code and an email.
		if(deepLink != null && 
				deepLink.containsKey("code") &&
					deepLink.containsKey("email")) {
			// The email saved by requestAccessCode, or an empty string if no code was requested.
			String email = mPreferences.getString(
					ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_EMAIL, "");
			
			// A link for an address other than the saved one is rejected, and the saved email is
			// cleared so it cannot match a later link.
			if(!email.equals(deepLink.getString("email"))) {
				mPreferences.putString(
						ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_EMAIL, "");
				showOkDialog(getResources().getString(R.string.string_sorry), 
						getResources().getString(R.string.string_invalid_activation_link));
			}
			else {
				updateView(VIEW_TYPE.VIEW_PASSWORD);
				mCode.setText(mDeepLink.getString("code"));
				mEmail.setText(mDeepLink.getString("email"));
				mPassword.requestFocus();
			}
		}
	}

	private void updateView(VIEW_TYPE type) {
		mCurrentView = type;
		switch (type) {
		case VIEW_EMAIL:
			// Each case switches only when its target layout is hidden, so asking for the current
			// step again does not replay the fade-in; mCurrentView is updated either way.
			if (mEmailLayout.getVisibility() == View.GONE) {
				mPasswordLayout.setVisibility(View.GONE);
				mNotAccountLink.setVisibility(View.VISIBLE);
				AnimHelper.fadeIn(this, mEmailLayout, 0);
				mButton.setText(getResources().getString(R.string.string_next));
				mInfo.setText(getResources().getString(
						R.string.string_recover_password_email_info));
			}
			break;
			
		case VIEW_PASSWORD:
			if (mPasswordLayout.getVisibility() == View.GONE) {
				mEmailLayout.setVisibility(View.GONE);
				mNotAccountLink.setVisibility(View.GONE);
				AnimHelper.fadeIn(this, mPasswordLayout, 0);
				mButton.setText(getResources().getString(R.string.string_finish));
				mInfo.setText(getResources().getString(
						R.string.string_recover_password_password_info));
			}
			break;
		}
	}

	private boolean checkFields(VIEW_TYPE type) {
		boolean check = true;
		// Validator may throw typed exceptions: any exception fails the check, and the two known
		// kinds show their message on the field they concern.
		try {
			switch (type) {
			case VIEW_EMAIL:
				mEmail.setError(null);
				if (!Validator.validateEmailFormat(mEmail.getText().toString())) {
					mEmail.setError(getResources().getString(R.string.string_required));
					check = false;
				}
				break;

			case VIEW_PASSWORD:
				mCode.setError(null);
				ScreenSignUp.setPasswordField(mPassword, null, null);
				ScreenSignUp.setPasswordField(mRePassword, null, null);
				// All three checks run even after one fails, so every invalid field shows its
				// error at the same time.
				if(Validator.isNullOrEmpty(mCode.getText().toString())) {
					mCode.setError(getResources().getString(R.string.string_required));
					check = false;
				}
				
				if (!Validator.validatePassword(ScreenSignUp.getPasswordField(mPassword))) {
					ScreenSignUp.setPasswordField(mPassword, null, getResources().getString(
							R.string.string_required));
					check = false;
				}
				
				// A mismatch between the two passwords fails the check, but no error text is set
				// for it here.
				if(!ScreenSignUp.getPasswordField(mPassword).equals(
						ScreenSignUp.getPasswordField(mRePassword))) {
					check = false;
				}
				break;
			}
		} catch (Exception e) {
			check = false;
			if (e instanceof EmailValidationException) {
				mEmail.setError(e.getMessage());
			} else if (e instanceof PasswordValidationException) {
				ScreenSignUp.setPasswordField(mPassword, null, e.getMessage());
			}
		}
		return check;
	}
	
	private void requestAccessCode() {
		if(checkFields(VIEW_TYPE.VIEW_EMAIL)) {
			
			// remember the email address to verify the deep link later
			mPreferences.putString(
					ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_EMAIL, 
					mEmail.getText().toString());
			
			// The same email is sent as both owner and username, with type "recovery" and delivery
			// "email".
			AccessCodeData data = new AccessCodeData();
			data.setOwner(mEmail.getText().toString());
			data.setUsername(mEmail.getText().toString());
			data.setType("recovery");
			data.setDelivery("email");
			mProvider.requestActivationCode(this, data);
		}
	}

	/*****************************************************************************
	 * START LIFE CYCLE METHODS 
	 ****************************************************************************/
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init
		setContentView(R.layout.screen_recover_password);
		init();

		// Resending always uses the email field; in the password step that field is hidden but
		// still holds the email typed earlier or set from the link.
		mResendCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				requestAccessCode();
			}
		});

		mNotAccountLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScreenRecoverPassword.this.startActivity(new Intent(
						ScreenRecoverPassword.this, ScreenSignUp.class));
				// Finishing means pressing back on sign-up does not come back to this screen.
				ScreenRecoverPassword.this.finish();
			}
		});
		
		mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent arg2) {
				if(actionId == EditorInfo.IME_ACTION_DONE)
					requestAccessCode();
				// Returning false keeps the default handling of the editor action.
				return false;
			}
		});

		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCurrentView == VIEW_TYPE.VIEW_EMAIL) {
					requestAccessCode();
				} 
				else if (mCurrentView == VIEW_TYPE.VIEW_PASSWORD) {
					// The reset request carries the code, the new password, and the email as the
					// username.
					if(checkFields(VIEW_TYPE.VIEW_PASSWORD)) {
						try {
							RecoverPasswordData passData = new RecoverPasswordData();
							passData.setCode(mCode.getText().toString());
							passData.setNewPassword(ScreenSignUp.getPasswordField(mPassword));
							passData.setUsername(mEmail.getText().toString());
							mProvider.requestResetPassword(ScreenRecoverPassword.this, passData);
						} catch (Exception e) {
							Logger.d("", "#### unable to recover password");
						}
					}
				}
			}
		});
		
		((EditText)mRePassword.findViewById(R.id.view_password_item_field))
			.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					// Runs on each change in the confirmation field, comparing it with the first
					// password as the user types.
					ScreenSignUp.checkIfpasswordsMatch(mPassword, mRePassword);
				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {}
				@Override
				public void afterTextChanged(Editable arg0) {}
			});
	}
	
	/**
	 * supportDeepLink() 
	 * @category override
	 * @return true if deep link is supported in the activity
	 * **/
	@Override
	protected boolean supportDeepLink() {
		// Turns on the base activity's deep-link handling, which passes the link's parameters to
		// handleDeepLink.
		return true;
	}
	
	/**
     * handleDeepLink() 
     * stores the deep link parameters until init() processes them
     * **/
    @Override
    protected void handleDeepLink(Bundle bundleParams) {
    	mDeepLink = bundleParams;
    }
	/*****************************************************************************
	 * END LIFE CYCLE METHODS 
	 ****************************************************************************/

	/*****************************************************************************
	 * START SUBMITTING REQUEST 
	 ****************************************************************************/
	@Override
	public void onRequestStarted(Provider.REQUEST_TYPE requestType,
			Provider.PROVIDER_TYPE providerType) {
		showProgress(true);
	}
	/*****************************************************************************
	 * END SUBMITTING REQUEST 
	 ****************************************************************************/
	
	
	/**
	 * onRequestFinished() 
	 * @category start processing the response
	 * **/
	@Override
	public void onRequestFinished(final Provider.REQUEST_TYPE type, final Provider.PROVIDER_TYPE provider,
			final int responseCode, final String headerResponse, final Object value) {
		showProgress(false);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if(type == Provider.REQUEST_TYPE.ACTIVATION_CODE) {
						switch (responseCode) {
						case HttpURLConnection.HTTP_OK:
							// After a code is sent, a dialog tells the user to enter it and the
							// screen moves to the password step; a resend from the password step
							// leaves the screen there.
							ScreenSignIn.showActivationCodeMessage(ScreenRecoverPassword.this,
									getResources().getString(R.string.string_enter_code), 
									getResources().getString(R.string.string_enter_code_message));
							updateView(VIEW_TYPE.VIEW_PASSWORD);
							break;
							
						default:
							// Error bodies are parsed as ResponseData to show the server's user
							// message; a body that cannot be parsed ends in the catch, which only
							// logs it.
							ResponseData responseActivation = new ResponseData((String) value);
							showOkDialog(getResources().getString(R.string.string_oops), 
									responseActivation.getUserMessage());
							break;
						}
					}
					else if(type == Provider.REQUEST_TYPE.RESET_PASSWORD) {
						switch (responseCode) {
						case HttpURLConnection.HTTP_OK:
							
							// Create the dialog
							CustomDialog.show(false, ScreenRecoverPassword.this, getResources().getString(
									R.string.string_success), getResources().getString(
									R.string.string_success_reset_password), getResources().getString(
									R.string.dialog_ok_label), 
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											CustomDialog.dismiss();
											
											// going back to the previous page by calling onBackPressed method
											onBackPressed();
										}
									}, null, null);
							break;
							
						default:
							ResponseData response = new ResponseData((String) value);
							showOkDialog(getResources().getString(R.string.string_oops), 
									response.getUserMessage());
							break;
						}
					}
				}
				catch (Exception e) {
					Logger.d("", "### Unable to retrieve the password");
				}
			}
		});

	}
}
