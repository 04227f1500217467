/*
 * First sign-in page offering four entries: a link that slides the host ViewPager to the
 * credential fields page, a sign-up button that opens ScreenSignUp, and Google and Facebook
 * buttons that start provider sign-in through ProvisioningService. It follows the same loading
 * pattern as the fields page: the service's started and finished callbacks toggle progress,
 * disable every entry and add or remove the FragmentDeemLoading overlay, and a successful sign-in
 * opens ScreenHome and finishes the host activity.
 */
package org.alvalix.velvalin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.alvalix.velvalin.screens.ScreenHome;
import org.alvalix.velvalin.screens.provisioning.ScreenSignIn;
import org.alvalix.velvalin.screens.provisioning.ScreenSignUp;
import org.alvalix.velvalin.services.ProvisioningService;
import org.alvalix.velvalin.utils.adapters.SignInPageAdapter;
import org.alvalix.velvalin.utils.delegates.OnProvisioningListening;
import org.alvalix.velvalin.utils.provider.Provider;
import org.velvalin.nettalktext.R;

public class FragmentSignInGreeting extends BaseFragment implements OnProvisioningListening{

	private View mRootView;
	private TextView mSignIn;
	private View mSignUp,mSignInFacebook,mSignInGoogle;
	private FragmentDeemLoading mDeemLoading;
	private ProvisioningService mProvisioning;

	@Override
	protected void init() {
		mSignIn=(TextView)mRootView.findViewById(R.id.fragment_sign_in_greeting_login);
		mSignUp=mRootView.findViewById(R.id.fragment_sign_in_greeting_signup_button);
		mSignInGoogle=mRootView.findViewById(R.id.fragment_sign_in_greeting_google_signin);
		mSignInFacebook=mRootView.findViewById(R.id.fragment_sign_in_greeting_facebook_signin);
		mDeemLoading=new FragmentDeemLoading();
		mProvisioning=new ProvisioningService(this,this);
		
		String alreadyHaveAccount=getResources().getString(R.string.string_already_have_account);
		String login=getResources().getString(R.string.string_sign_in);
		// Html.fromHtml renders the prompt as plain text followed by the sign-in label, bold and
		// wrapped in an H5 tag.
		mSignIn.setText(Html.fromHtml(alreadyHaveAccount + " "+"<H5><b>" + login + "</b></H5>"));
	}

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        // Forwards every result to the provisioning service so its provider sign-in flows can
        // complete.
        mProvisioning.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
		mRootView=inflater.inflate(R.layout.fragment_sign_in_greeting, container, false);
		init();
		mSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Relies on the static ScreenSignIn.viewPager having been set, so this page must
				// be shown inside ScreenSignIn; true animates the scroll.
				ScreenSignIn.viewPager.setCurrentItem(SignInPageAdapter.PAGE_FIELDS, true);
				
			}
		});
		mSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Goes through the base class override, so the scene transition is used on API 21
				// and later.
				startActivity(new Intent(getActivity(),ScreenSignUp.class));
			}
		});

		
		mSignInGoogle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

                mProvisioning.signInUsingGoogle();
			}
		});
		mSignInFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
                mProvisioning.signInUsingFacebook();
			}
		});
		return mRootView;
	}
	
	private void showLoading(final boolean show){
		
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				showProgress(show);
				// All four entries are disabled while a request runs, so no second request can
				// start until the finished callback re-enables them.
				mSignInFacebook.setEnabled(!show);
				mSignInGoogle.setEnabled(!show);
				mSignUp.setEnabled(!show);
				mSignIn.setEnabled(!show);
				if (show)
					addFragment(R.id.fragment_sign_in_greeting_root, mDeemLoading);
				else
					removeFragment(mDeemLoading);
			}
		});
	}

    @Override
    public void onProvisioningRquestStarted(Provider.REQUEST_TYPE type, Provider.PROVIDER_TYPE providerType) {

        showLoading(true);
    }

    @Override
    public void onProvisioningRquestFinished(Provider.REQUEST_TYPE type, Provider.PROVIDER_TYPE providerType) {

        showLoading(false);

    }

    @Override
    public void onProvisioningDidCreatedAccount(Provider.REQUEST_TYPE type, Provider.PROVIDER_TYPE providerType, boolean status, Object object) {

    }

    @Override
    public void onProvisioningDidSignIn(Provider.REQUEST_TYPE type, Provider.PROVIDER_TYPE providerType, boolean status, Object object) {

        // A false status leaves the user on this page with the entries re-enabled by the finished
        // callback.
        if (status) {

            startActivity(new Intent(getActivity(), ScreenHome.class));
            getActivity().finish();
        }
    }
}
