/*
 * Drives account creation from a form. The user enters first name, last name, email, a password
 * and its repeat, and must accept the terms. The entries are validated into a NewAccountData. A
 * valid form stores the entered values in shared preferences and asks ConfirmationService to
 * confirm the email. Its callback then opens ScreenSignUpMore, offers a switch to sign-in on a
 * conflict, or shows a toast. A Google path also fills mRequestData: account choice and permission
 * arrive through onActivityResult, the token through onRequestFinished, and that also ends in
 * ScreenSignUpMore.
 */
package org.alvalix.velvalin.screens.provisioning;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.net.HttpURLConnection;

import org.alvalix.velvalin.application.ApplicationPreferenceKeys;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.services.ConfirmationService;
import org.alvalix.velvalin.services.ConfirmationService.CONFIRMATION_TYPE;
import org.alvalix.velvalin.services.SharedPreferencesService;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.adapters.SignInPageAdapter;
import org.alvalix.velvalin.utils.delegates.OnConfirmationServiceListener;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.exceptions.EmailValidationException;
import org.alvalix.velvalin.utils.exceptions.NameValidationException;
import org.alvalix.velvalin.utils.exceptions.PasswordValidationException;
import org.alvalix.velvalin.utils.json.NewAccountData;
import org.alvalix.velvalin.utils.provider.Google;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.provider.Provider.PROVIDER_TYPE;
import org.alvalix.velvalin.utils.provider.Provider.REQUEST_TYPE;
import org.alvalix.velvalin.utils.provider.ProviderFactory;
import org.json.JSONObject;
import org.velvalin.nettalktext.R;

/**
 * implements sign up screen
 *
 */
public class ScreenSignUp extends BaseProvisioningActivity implements  OnHttpRequestListener, OnConfirmationServiceListener
{
	private static final String 	TAG = ScreenSignUp.class.getCanonicalName();
	/**
	 * Stays null until the Google button is clicked; onActivityResult casts it to Google, so those
	 * results rely on that click having happened first.
	 */
	private Provider 				mProvider;
	private Button 					mVelvalinSignup;
	private View 					mGoogleSignup;
	private EditText 				mName;
	private EditText 				mLastName;
	private EditText 				mEmail;
	/**
	 * Both password views are containers, not EditTexts; the static helpers below reach the actual
	 * field through view_password_item_field inside them.
	 */
	private View 					mPassword;
	private View 					mRePassword;
	private CheckBox 				mTermsOfService;
	private TextView 				mSignInLink;
	/**
	 * Replaced on every validation run and every Google click; the callbacks write the account,
	 * token or confirmation code into whichever instance is current at that moment.
	 */
	private NewAccountData 			mRequestData;

	/**
	 * here init should call to set screen components
	 */
	@Override
	protected void init() 
	{
		mVelvalinSignup 	= (Button) findViewById(R.id.screen_sign_up_fields_velvalin_signup);
		mGoogleSignup 	= findViewById(R.id.screen_sign_up_fields_google_signup);
		((TextView) mGoogleSignup.findViewById(R.id.view_google_button_title)).setText( getResources().getString(R.string.string_sign_up_google) );
		mName 			= (EditText) findViewById(R.id.screen_sign_up_fields_name);
		mLastName 		= (EditText) findViewById(R.id.screen_sign_up_fields_lname);
		mEmail 			= (EditText) findViewById(R.id.screen_sign_up_fields_email);
		mPassword 		= findViewById(R.id.screen_sign_up_fields_password);
		mRePassword 	= findViewById(R.id.screen_sign_up_fields_repassword);
		((EditText) mRePassword.findViewById(R.id.view_password_item_field)).setHint( getResources().getString(R.string.string_repassword) );
		mTermsOfService = (CheckBox) findViewById(R.id.screen_sign_up_fields_terms_of_service);
		mSignInLink 	= (TextView) findViewById(R.id.screen_sign_up_fields_sign_in_link);
		// The terms label is HTML built from nested string resources, with the link text wrapped
		// by string_link; the movement method set next is what makes that link clickable inside
		// the checkbox.
		mTermsOfService.setText( Html.fromHtml( getResources().getString(R.string.string_agree_with_terms_of_service,
					 												getResources().getString(R.string.company_name),
					 												getResources().getString(R.string.string_link,
					 																	 	 getResources().getString(R.string.company_termsofservice),
					 																	 	 getResources().getString(R.string.string_terms_of_service))) ) );
		mTermsOfService.setMovementMethod( LinkMovementMethod.getInstance() );
		
		// Only the main password field gets the show/hide toggle; the repeat field keeps its
		// default look.
		setPasswordShow(mPassword);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
	
	/**
	 * reset actual error states of multiple fields
	 */
	private void resetFields()
	{
		// Errors are cleared first so that after a check only the failures of the current attempt
		// remain visible.
		mName.setError(null);
		mLastName.setError(null);
		mEmail.setError(null);
		setPasswordField(mPassword, null, null);
		setPasswordField(mRePassword, null, null);
	}
	
	/**
	 * 
	 * @return true in case every field passes validations
	 */
	private boolean checkRequiredFields()
	{
		// ok only moves from true to false, and every check still runs after a failure, so one tap
		// marks all bad fields at once.
		boolean ok = true;
		resetFields();
		// A fresh data object per attempt keeps values from an earlier attempt out of the request.
		mRequestData = new NewAccountData();
		
		// Plain text comparison: two empty fields count as a match here, leaving an empty password
		// to the setPassword check below.
		if( !getPasswordField(mRePassword).equals( getPasswordField(mPassword) ) )
		{
			ok = false;
			setPasswordField(mRePassword, null, getResources().getString(R.string.string_password_dont_match));
		}
		
		if( !mTermsOfService.isChecked() )
		{
			ok = false;
			toastMessage(getResources().getString(R.string.string_accept_terms_of_service));
		}
		
		// Name has its own try so that a NameValidationException does not skip the email, password
		// and last-name checks.
		try 
		{
			if( !mRequestData.setName( mName.getText().toString()) )
			{
				ok = false;
				mName.setError (getResources().getString(R.string.string_required) );
			}
		}
		catch (NameValidationException e) 
		{
			ok = false;
			mName.setError( e.getMessage() );
		}
			
		// These three setters share one try: if one throws, the rest are skipped and the catch
		// picks the field by exception type. For example, an EmailValidationException marks the
		// email field and leaves password and last name unchecked this round. Any other exception
		// type lands on the last-name field.
		try 
		{
			if( !mRequestData.setEmail( mEmail.getText().toString() ) )
			{
				ok = false;
				mEmail.setError( getResources().getString(R.string.string_required) );
			}
			
			if( !mRequestData.setPassword( getPasswordField(mPassword) ) )
			{
				ok = false;
				setPasswordField(mPassword, null, getResources().getString(R.string.string_required));
			}
			
			if( !mRequestData.setLName( mLastName.getText().toString() ) )
			{
				ok = false;
				mLastName.setError( getResources().getString(R.string.string_required) );
			}
		}
		catch (Exception e) 
		{
			ok = false;
			if( e instanceof EmailValidationException )
				mEmail.setError( e.getMessage() );
			else if ( e instanceof PasswordValidationException )
				setPasswordField(mPassword, null, e.getMessage());
			else
				mLastName.setError( e.getMessage() );
		}
		return ok;
	}

	/**
	 * executes sign up next step action
	 */
	public void excecuteVelvalinNextStep() 
	{
		// Nothing is stored or sent unless every check passed.
		if( checkRequiredFields() )
		{
			SharedPreferencesService preferences = new SharedPreferencesService(this);
			preferences.putString(ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_NAME, mName.getText().toString());
			preferences.putString(ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_LASTNAME, mLastName.getText().toString());
			preferences.putString(ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_EMAIL, mEmail.getText().toString());
			preferences.putString(ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_PASSWORD, getPasswordField(mPassword));
			// The activity is both context and listener, so progress and the result come back
			// through onConfirmationServiceStarted and onConfirmationServiceFinished.
			ConfirmationService service = new ConfirmationService(this, this);
			service.Confirm(mEmail.getText().toString());
		}
	}

	/** 
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
	}

	/** 
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// setContentView must run before init, because init looks up every widget by id in that
		// layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_sign_up_fields);
		init();
		
		/**
		 *  set click listener for sign in link
		 */
		mSignInLink.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Closes this screen and moves the static pager of ScreenSignIn to its fields
				// page; this only works while that static pager is set.
				finish();
				ScreenSignIn.viewPager.setCurrentItem(SignInPageAdapter.PAGE_FIELDS, true);
			}
		});
		
		/**
		 *  set action for next button! here check for required fields and handle fields errors if were any
		 */
		mVelvalinSignup.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				excecuteVelvalinNextStep();
			}
		});
		
		/**
		 *  google sign up button starts the google account selection
		 */
		mGoogleSignup.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// A new Google provider and an empty data object on each click, so this path does
				// not carry over values from the form.
				mProvider 	 = ProviderFactory.createProvider( PROVIDER_TYPE.GOOGLE, ScreenSignUp.this);
				mRequestData = new NewAccountData();
				( (Google) mProvider ).startChooseAccountDialog( getResources().getString(R.string.string_sign_up) );
			}
		});
		
		((EditText) mRePassword.findViewById(R.id.view_password_item_field)).setOnEditorActionListener(new OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// Only the Done action submits; returning false leaves the event marked as not
				// consumed.
				if(actionId==EditorInfo.IME_ACTION_DONE)
					excecuteVelvalinNextStep();
				return false;
			}
		});
		
		((EditText) mRePassword.findViewById(R.id.view_password_item_field)).addTextChangedListener(new TextWatcher() 
		{
			// Runs on every change to the repeat field only; editing the main password does not
			// refresh the match message.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				//invoke this in order to check if the typed values for password and re-password match each other!
				checkIfpasswordsMatch(mPassword, mRePassword);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// Only the two Google request codes are handled; any other code is ignored.
		switch (requestCode) 
		{
			// Reached after the user grants the authorization prompt; the token request is
			// repeated with the account already set.
			case Google.REQUEST_AUTH_PERMISSION:
				if (resultCode == Activity.RESULT_OK) 
					( (Google) mProvider ).requestAuthToken(ScreenSignUp.this);
				break;
	
			case Google.PICK_GOOGLE_ACCOUNT:
				if (resultCode == Activity.RESULT_OK) 
				{
					// The chosen account name goes into both the request data and the provider
					// before the token is requested; the token comes back through
					// onRequestFinished.
					String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					mRequestData.setAccount(accountName);
					( (Google) mProvider ).setAuthAccount(accountName);
					( (Google) mProvider ).requestAuthToken(ScreenSignUp.this);
				}
				break;
		}
	}
	
	/**
	 * set visual for show password feature
	 * @param password
	 */
	public static void setPasswordShow(View password) 
	{
		// The container is stored as the icon's tag, so the click handler finds its field from the
		// clicked view alone.
		final View showView = password.findViewById(R.id.view_password_item_imageview);
		((ImageView)showView).setImageResource(R.drawable.app_icon_password_show);
		showView.setVisibility(View.VISIBLE);
		showView.setTag(password);

		showView.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				EditText field = (EditText) ((View) v.getTag()).findViewById(R.id.view_password_item_field);
				// Compares against the shared PasswordTransformationMethod instance: when the
				// field is masked, a click shows plain text and switches the icon to hide; any
				// other state masks the field again and restores the show icon.
				if (field.getTransformationMethod() == PasswordTransformationMethod.getInstance()) 
				{
					field.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					((ImageView)showView).setImageResource(R.drawable.app_icon_password_hide);
				} 
				else 
				{
					field.setTransformationMethod(PasswordTransformationMethod.getInstance());
					((ImageView)showView).setImageResource(R.drawable.app_icon_password_show);
				}
			}
		});
	}
	
	/**
	 * handles set field behavior
	 * @param passwordView view containing password field
	 * @param text text for field
	 * @param error optional error message
	 */
	public static void setPasswordField(View passwordView, String text, String error) 
	{
		// Text is replaced only when non-empty, so null or empty keeps the current text, while the
		// error is always set and null clears it; resetFields relies on this with (null, null).
		if (!Validator.isNullOrEmpty(text)) 
			((EditText) passwordView.findViewById(R.id.view_password_item_field)).setText(text);

		((EditText) passwordView.findViewById(R.id.view_password_item_field)).setError(error);
	}
	
	/**
	 * handles logic for show the "match/don't match" message on repassword field
	 * @param password view containing password field
	 * @param repassword view containing re-password field
	 */
	public static void checkIfpasswordsMatch(View password, View repassword)
	{
		// The match message is shown only while the main password is non-empty; otherwise it is
		// hidden whatever the repeat field holds.
		View messageView 	= repassword.findViewById(R.id.view_password_item_message);
		String passText 	= getPasswordField(password);
		
		if(!Validator.isNullOrEmpty(passText))
		{
			String repassText = getPasswordField(repassword);
			messageView.setVisibility(View.VISIBLE);
			if( passText.equals(repassText) )
				((TextView)messageView.findViewById(R.id.view_bordered_message_item_message)).setText("match");
			else
				((TextView)messageView.findViewById(R.id.view_bordered_message_item_message)).setText("don't match");
		}
		else
		{
			messageView.setVisibility(View.GONE);
		}
	}

	/**
	 * gets value typed in a password field
	 */
	public static String getPasswordField(View passwordView) 
	{
		// Never returns null, since getText().toString() gives an empty string for an empty field.
		return ((EditText) passwordView.findViewById(R.id.view_password_item_field)).getText().toString();
	}

	/* (non-Javadoc)
	 * @see org.alvalix.velvalin.utils.delegates.OnHttpRequestListener#onRequestStarted
	 */
	@Override
	public void onRequestStarted(REQUEST_TYPE type, PROVIDER_TYPE provider) 
	{
		showProgress(true);
	}

	/* (non-Javadoc)
	 * @see org.alvalix.velvalin.utils.delegates.OnHttpRequestListener#onRequestFinished
	 */
	@Override
	public void onRequestFinished(final REQUEST_TYPE type, final PROVIDER_TYPE providerType, final int responseCode, String headerMessage, final Object value) 
	{
		// Progress is hidden on every finish, whatever the request type or response code.
		showProgress(false);
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Only a TOKEN request with HTTP 200 moves on, and only if setToken accepts the
				// value; every other outcome is dropped without a message.
				if(type == REQUEST_TYPE.TOKEN && responseCode == HttpURLConnection.HTTP_OK) 
					if(mRequestData.setToken((String) value))
						ScreenSignUpMore.startScreenSignUpMoreWithDataAndProvider(ScreenSignUp.this, mRequestData, providerType);
				}
		});
	}

	@Override
	public void onConfirmationServiceStarted(CONFIRMATION_TYPE type)
	{
		showProgress(true);
	}

	@Override
	public void onConfirmationServiceFinished(final CONFIRMATION_TYPE type, final int responseCode, final Object value, String other)
	{
		showProgress(false);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					switch (responseCode)
					{
						case HttpURLConnection.HTTP_OK:
							// Only the digits confirmation carries an authcode in the JSON body;
							// optString yields an empty string when the key is missing. Other
							// confirmation types go straight to the next screen.
							if (type == CONFIRMATION_TYPE.CONFIRMATION_DIGITS)
							{
								mRequestData.setConfirmationCode(new JSONObject((String) value).optString("authcode"));
							}
							ScreenSignUpMore.startScreenSignUpMoreWithDataAndProvider(ScreenSignUp.this, mRequestData, PROVIDER_TYPE.VELVALIN);
							break;
						// A conflict asks whether to sign in instead: yes closes this screen and
						// opens the sign-in fields page, no clears the email so another can be
						// typed.
						case HttpURLConnection.HTTP_CONFLICT:
							CustomDialog.show(true, ScreenSignUp.this, getResources().getString(R.string.string_oops), getResources().getString(R.string.string_account_already_exists_signin), getResources().getString(
                                    R.string.dialog_yes_label), new OnClickListener()
							{

								@Override
								public void onClick(View v)
								{
									CustomDialog.dismiss();
									finish();
									ScreenSignIn.viewPager.setCurrentItem(SignInPageAdapter.PAGE_FIELDS, true);
								}
							}, getResources().getString(R.string.dialog_no_label),  new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									CustomDialog.dismiss();
									mEmail.setText("");
								}
							});
							break;
						default:
							toastMessage(getResources().getString(R.string.string_unable_to_process_request));
							break;
					}
				}
				catch (Exception e)
				{
					// Covers a body that fails to parse as JSON or to cast to String in the OK
					// branch.
					toastMessage(getResources().getString(R.string.string_unable_to_process_request));
				}
			}
		});
		
	}

}
