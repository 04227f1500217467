/*
 * Entry screen: shows the version number, initialises the Facebook SDK, and on every resume checks
 * Google Play services. Only when they are available does it route on, to the home screen for a
 * user with a device account or else to a sign-in screen chosen by the invitation-only flag, and
 * then it finishes.
 */
package org.alvalix.velvalin.screens;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.alvalix.velvalin.screens.provisioning.ScreenSignIn;
import org.alvalix.velvalin.screens.provisioning.ScreenSignInDeepLink;
import org.alvalix.velvalin.utils.DeviceHelper;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.velvalin.nettalktext.R;

public class ScreenSplash extends BaseActivity {
	private static final String TAG = ScreenSplash.class.getCanonicalName();	
	private User mCustomer;
	private TextView mVersion;
	
	@Override
	protected void init() {
		mVersion = (TextView) findViewById(R.id.screen_splash_version_number);
		mVersion.setText(DeviceHelper.getViesionNumber(this));
		getSupportActionBar().hide();
		FacebookSdk.sdkInitialize(getApplicationContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_splash);
		// Created before init and read by showNextScreen on each resume.
		mCustomer = new User(this);
		init();
	}

	@Override
	protected boolean supportAnimation() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (checkPlayServices()) {
			showNextScreen();
		}
	}

	private void showNextScreen() {
		if (mCustomer.hasDeviceAccount()) {
			startActivity(new Intent(this, ScreenHome.class));
		} else {
			startActivity(new Intent(this,  ConfigurationPreferences.BRAND_INVITATION_ONLY_ENABLED ? ScreenSignInDeepLink.class : ScreenSignIn.class));
		}
		// Removes the splash so Back from the next screen does not return here.
		finish();
	}
	
	@Override
	public boolean isSignInRequired() {
		return  false;
	}
	
	public boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS blocks navigation. A resolvable error shows the services
		// dialog with request code 10, and coming back to this screen rechecks through onResume.
		if(result != ConnectionResult.SUCCESS) {
			if(googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result,
						10).show();
			}
			return false;
		}
		return true;
	}
}
