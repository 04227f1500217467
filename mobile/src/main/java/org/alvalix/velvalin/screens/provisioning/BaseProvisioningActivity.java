package org.alvalix.velvalin.screens.provisioning;

import org.alvalix.velvalin.screens.BaseActivity;

/**
 * @ClassName: BaseProvisioningActivity 
 * @Description: parent class for all provisioning screens
 */
public abstract class BaseProvisioningActivity extends BaseActivity {
	
	/**
	 * isSignInRequired() 
	 * @category layout lifecycle
	 * @category override
	 * @return false because these screens are used for SignIn and SignUp or 
	 * 			recovering the password
	 * **/
	@Override
	protected boolean isSignInRequired() {
		// These screens run before any account exists, so requiring sign-in would block reaching
		// them.
		return false;
	}
}
