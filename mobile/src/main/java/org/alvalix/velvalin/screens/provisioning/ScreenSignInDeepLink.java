package org.alvalix.velvalin.screens.provisioning;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.HttpURLConnection;

import org.alvalix.velvalin.models.DeviceItem;
import org.alvalix.velvalin.screens.ScreenHome;
import org.alvalix.velvalin.utils.AnimHelper;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.accounts.Account;
import org.alvalix.velvalin.utils.accounts.AccountManage;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.json.LoginData;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.provider.Provider.PROVIDER_TYPE;
import org.alvalix.velvalin.utils.provider.Provider.REQUEST_TYPE;
import org.alvalix.velvalin.utils.provider.ProviderFactory;
import org.alvalix.velvalin.utils.templates.AES256Crypt;
import org.alvalix.nettalkcommon.utils.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velvalin.nettalktext.R;

/**
 * implements a special sign-IN screen that first shows app logo animation and then play two different behaviors:
 * 1. If a deep link bundle was sent to this screen, then proceed to handle login silently
 * 2. If no action applied, just tap on the screen to request like to this app.
 *
 */
public class ScreenSignInDeepLink extends BaseProvisioningActivity 
											implements  AnimationListener, OnHttpRequestListener
{
	private static final String TAG 		= ScreenSignInDeepLink.class.getCanonicalName();
	private Account 			mAccount;
	private Provider 			mProvider;
	private LoginData 			mData;
	private ImageView 			mLogo;
	private View 				mProgressView;
	private View 				mInfoView;
	private TextView 			mInfoText;
	private TextView 			mInfoRequestLink;
	private Bundle 				mDeepLinkBundle 	= null;
	
	/**
	 * here init widgets ...
	 */
	@Override
	protected void init() 
	{
		mLogo 					= (ImageView) findViewById(R.id.screen_sign_in_deep_link_logo);
		mProgressView 			= findViewById(R.id.screen_sign_in_deep_link_progress_view);
		mInfoView 				= findViewById(R.id.screen_sign_in_deep_link_info);
		mInfoText 				= (TextView) findViewById(R.id.screen_sign_in_deep_link_info_text);
		mInfoRequestLink 		= (TextView) findViewById(R.id.screen_sign_in_deep_link_info_request_link);
		
		mAccount 				= new AccountManage(this);
		
		mProvider 				= ProviderFactory.createProvider(Provider.PROVIDER_TYPE.VELVALIN, this);
		
		getSupportActionBar().hide();
		
		startScreenAnimation();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		//Triggered when someone calls this screen using singleTop
		mDeepLinkBundle = parseDeepLinkOptions(intent.getData());
		startScreenAnimation();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.screeen_sign_in_deep_link);
		init();
		
		mInfoRequestLink.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				toastMessage("No available in testing.");
				
				//testing json utils and encrypting!
				AES256Crypt crypt = new AES256Crypt();
				String ecrypted = crypt.encrypt("Nj8wgxXtbOuRgt", ConfigurationPreferences.APP_ENC_KEY);
				Log.d("","##################### here is the encrypted message: "+ecrypted);
				String decrypted = crypt.decrypt(ecrypted, ConfigurationPreferences.APP_ENC_KEY);
				Log.d("","######################## here is the decrypted message: "+decrypted);
			}
		});
		
	}

	/**
	 * shows info view with given message
	 * @param message the message to show
	 * @param showRequestLink whether the request link is shown together with the message
	 */
	private void showInfoView(final String message, final boolean showRequestLink) 
	{
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				if(Validator.isNullOrEmpty(message))
				{
					mInfoView.setVisibility(View.GONE);
				}
				else
				{
					mInfoRequestLink.setVisibility( (showRequestLink) ? View.VISIBLE : View.GONE );
					mInfoText.setText(message);
					AnimHelper.fadeIn(ScreenSignInDeepLink.this, mInfoView, 0);
				}
			}
		});
	}
	
	/**
	 * simple animation ...
	 */
	private void startScreenAnimation() 
	{
		BitmapDrawable drawable = (BitmapDrawable) mLogo.getDrawable();
		drawable.getBitmap();
		int dy = 130;
		TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -dy);
		animation.setDuration(1400);
		animation.setFillAfter(true);
		animation.setAnimationListener(this);
		mLogo.startAnimation(animation);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.alvalix.velvalin.screens.base.BaseActionBarActivity#showProgress
	 * (boolean)
	 */
	@Override
	public void showProgress(final boolean show) 
	{
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				if (show && mProgressView.getVisibility() == View.GONE)
				{
					AnimHelper.fadeIn(ScreenSignInDeepLink.this, mProgressView, 0);
				}
				else if (!show)
				{
					mProgressView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * handles the actual login behavior ...
	 * @param bundleParams parameters passed to this activity in order to automatic sign-in
	 */
	private void handleAutoSignIn(Bundle bundleParams)
	{
		if( bundleParams != null && !bundleParams.isEmpty() && bundleParams.containsKey("user") && bundleParams.containsKey("token") )
		{
			mData = new LoginData();
			mData.setUsername(bundleParams.getString("user"));
			String token = bundleParams.getString("token");
			AES256Crypt crypt = new AES256Crypt();
			mData.setPassword(crypt.decrypt(token, ConfigurationPreferences.APP_ENC_KEY));
			
			mProvider.getCustomerInfo(ScreenSignInDeepLink.this, mData);
		}
		else
		{
			showInfoView(getResources().getString(R.string.string_sign_in_deeplink_invalid), false);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.alvalix.velvalin.screens.base.BaseActionBarActivity#supportAnimation()
	 */
	@Override
	protected boolean supportAnimation() 
	{
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.alvalix.velvalin.screens.base.BaseActionBarActivity#supportDeepLink()
	 */
	@Override
	public boolean supportDeepLink() 
	{
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.alvalix.velvalin.screens.base.BaseActionBarActivity#handleDeepLink(android.os.Bundle)
	 */
	@Override
	public void handleDeepLink(Bundle bundleParams) 
	{
		mDeepLinkBundle = bundleParams;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		if(mDeepLinkBundle != null && !mDeepLinkBundle.isEmpty())
		{
			handleAutoSignIn(mDeepLinkBundle);
		}
		else
		{
			//if not processing login, then display some info about how to take advantage of this screen
			showInfoView(getResources().getString(R.string.string_sign_in_deeplink_tap_on_link), true);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationRepeat(Animation animation) 
	{
		
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationStart(Animation animation) 
	{
		mProgressView.setVisibility(View.GONE);
		mInfoView.setVisibility(View.GONE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.alvalix.velvalin.utils.delegates.OnHttpRequestListener#onRequestStarted
	 */
	@Override
	public void onRequestStarted(REQUEST_TYPE type, PROVIDER_TYPE provider) 
	{
		showProgress(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.alvalix.velvalin.utils.delegates.OnHttpRequestListener#onRequestFinished
	 */
	@Override
	public void onRequestFinished(final REQUEST_TYPE type, final PROVIDER_TYPE providerType, final int responseCode, String headerMessage, final Object value) 
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					if (type == REQUEST_TYPE.SELECTED_DEVICE) 
					{
						if (value != null) 
						{
							DeviceItem item = ((DeviceItem) value);
							mData.setDeviceId(item.getDeviceId());
							
							if (!item.isDeviceMigrated()) {
										showProgress(false);
										ScreenEnableDevice.startActivity(ScreenSignInDeepLink.this, item.getAlias(), mData);
							} 
							else 
							{
								mProvider.getDeviceInfo(ScreenSignInDeepLink.this, mData);
							}
						}
					} 
					else if (type == REQUEST_TYPE.CUSTOMER_INFO) 
					{
						switch (responseCode) {
						case HttpURLConnection.HTTP_OK:
							/*
							 * Good, a valid request, then, for now just save the account and finish try to initiate work on new account
							 */
							String result 		= (String) value;
							JSONObject json 	= new JSONObject(result);
							User user 			= new User(ScreenSignInDeepLink.this);
							if (user.addAccount(json)) {
								JSONArray devices 			= json.getJSONArray("devices");
								user.handleAvailableDevices(devices, ScreenSignInDeepLink.this);
							}
							break;
						case HttpURLConnection.HTTP_FORBIDDEN:
							showProgress(false);
							showInfoView(getResources().getString(R.string.string_sign_in_deeplink_invalid), false);
							break;
						default:
							toastMessage(getResources().getString(R.string.string_unable_to_process_request));
							break;
						}
					} 
					/*
					 * this request actually signs user into this app
					 */
					else if (type == REQUEST_TYPE.DEVICE_INFO) 
					{
							switch (responseCode) 
							{
								case HttpURLConnection.HTTP_OK:
									/*
									 * Good, a valid request, then, for now just save the account and finish try to initiate work on new account
									 */
									String result 		= (String) value;
									JSONObject json 	= new JSONObject(result);
									
									if (mAccount.addAccount(json)) 
									{
										finish();
										startActivity(new Intent(ScreenSignInDeepLink.this, ScreenHome.class));
									}
									break;
								default:
									toastMessage(getResources().getString(R.string.string_unable_to_process_request));
									break;
							}

					}
				}
				catch (Exception e) 
				{
					showProgress(false);
					toastMessage(getResources().getString(R.string.string_unable_to_process_request));
					Logger.d(TAG, "Unable to log in: " + e.getMessage());
				}
			}
		});
	}


}
