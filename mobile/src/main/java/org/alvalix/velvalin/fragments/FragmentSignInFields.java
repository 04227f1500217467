/*
 * Username and password sign-in form. A button tap or the keyboard's Done action hands both fields
 * to ProvisioningService, which reports back through the OnProvisioningListening callbacks: a
 * started request calls showLoading(true), which shows progress, disables the button and overlays
 * FragmentDeemLoading, a finished request reverses that, and a successful sign-in opens ScreenHome
 * and finishes the host activity. The remember checkbox writes its state through AccountManage,
 * and onResume restores the saved username when that flag is set while always clearing the
 * password.
 */
package org.alvalix.velvalin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.alvalix.velvalin.screens.ScreenHome;
import org.alvalix.velvalin.screens.provisioning.ScreenRecoverPassword;
import org.alvalix.velvalin.services.ProvisioningService;
import org.alvalix.velvalin.utils.accounts.Account;
import org.alvalix.velvalin.utils.accounts.AccountManage;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.delegates.OnProvisioningListening;
import org.alvalix.velvalin.utils.provider.Provider;
import org.velvalin.nettalktext.R;

public class FragmentSignInFields extends BaseFragment implements OnProvisioningListening {
	private static final String TAG = FragmentSignInFields.class.getCanonicalName();

	private View mRootView;
	private TextView mForgotPassword;
	private Button mVelvalin;
	private FragmentDeemLoading mDeemLoading;
	private View mActionbarView;
	private ProvisioningService mProvisioning;
	private EditText mUsername, mPassword;
	private CheckBox mRemember;
	private Account mAccount;

	@Override
	protected void init() {
		mVelvalin=(Button)mRootView.findViewById(R.id.fragment_sign_in_field_velvalin_signin);
		mForgotPassword=(TextView)mRootView.findViewById(R.id.fragment_sign_in_field_forgot_password_link);
		mUsername=(EditText)mRootView.findViewById(R.id.fragment_sign_in_field_username);
		mPassword=(EditText)mRootView.findViewById(R.id.fragment_sign_in_field_password);
		mRemember=(CheckBox)mRootView.findViewById(R.id.fragment_sign_in_field_checkbox);
		// Created once and reused; the base class flag keeps it from being added twice while
		// shown.
		mDeemLoading=new FragmentDeemLoading();
		mProvisioning=new ProvisioningService(this,this);
		mActionbarView=mRootView.findViewById(R.id.fragment_sign_in_fields_actionbar_height);
		// Sizes this spacer view to the host activity's action bar height.
		mActionbarView.getLayoutParams().height= getActionBarHeight();
		mAccount = new AccountManage(getActivity());
		
	}

	/**
	 * Runs on the UI thread because provisioning callbacks may arrive from another thread.
	 */
	private void showLoading(final boolean show){
		
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				showProgress(show);
				mVelvalin.setEnabled(!show);
				if (show)
					addFragment(R.id.fragment_sign_in_fields_root, mDeemLoading);
				else
					removeFragment(mDeemLoading);
			}
		});
	}
	
	@Override
	 public void onResume() {
		super.onResume();
		// If this changes the checked state, the listener set in onCreateView fires and writes the
		// same value back through setRememberUsername.
		mRemember.setChecked(mAccount.isUsernameRememberedSet());
		// The saved username is filled in only when remembering is on; otherwise the field is
		// blanked.
		mUsername.setText(mRemember.isChecked()?new User(getActivity()).getUserName():"");
		mPassword.setText("");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
		mRootView=inflater.inflate(R.layout.fragment_sign_in_fields, container, false);
		init();
		
		mForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(getActivity(),ScreenRecoverPassword.class));
			}
		});
		mVelvalin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Fields are passed as views, so the service reads their current text; the
				// keyboard is hidden afterwards.
				mProvisioning.signInUsingVelvalin(mUsername,mPassword);
				dismissKeyboardForField(mUsername);
				dismissKeyboardForField(mPassword);
				
			}
		});

		mRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				mAccount.setRememberUsername(isChecked);
			}
		});
		
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done action starts sign-in; returning false leaves the event to the
                // default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mProvisioning.signInUsingVelvalin(mUsername, mPassword);
                    dismissKeyboardForField(mUsername);
                    dismissKeyboardForField(mPassword);
                }
                return false;
            }
        });
		
		return mRootView;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Every result is passed unfiltered to the provisioning service.
        mProvisioning.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onProvisioningRquestStarted(Provider.REQUEST_TYPE type, Provider.PROVIDER_TYPE providerType) {
        showLoading(true);
    }

    @Override
    public void onProvisioningRquestFinished(Provider.REQUEST_TYPE type, Provider.PROVIDER_TYPE providerType) {
        showLoading(false);
    }

    /**
     * Account creation needs no handling on this screen.
     */
    @Override
    public void onProvisioningDidCreatedAccount(Provider.REQUEST_TYPE type, Provider.PROVIDER_TYPE providerType, boolean status, Object object) {

    }

    @Override
    public void onProvisioningDidSignIn(Provider.REQUEST_TYPE type, Provider.PROVIDER_TYPE providerType, boolean status, Object object) {

        // A failed sign-in does nothing here; the loading state is cleared by the finished
        // callback.
        if (status) {

            startActivity(new Intent(getActivity(), ScreenHome.class));
            // Finishing the host removes the sign-in screen from the back stack, so Back from home
            // does not return to it.
            getActivity().finish();
        }
    }
}
