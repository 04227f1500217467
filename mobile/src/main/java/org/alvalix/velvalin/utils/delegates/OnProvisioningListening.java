/*
 * Callbacks for provisioning requests, keyed by request and provider type: start and finish
 * notices, plus result calls for account creation and sign-in that each carry a success flag and
 * the response object.
 */
package org.alvalix.velvalin.utils.delegates;

import org.alvalix.velvalin.utils.provider.Provider.PROVIDER_TYPE;
import org.alvalix.velvalin.utils.provider.Provider.REQUEST_TYPE;

public interface OnProvisioningListening {
	
	public void onProvisioningRquestStarted(REQUEST_TYPE request, PROVIDER_TYPE provider);
	public void onProvisioningRquestFinished(REQUEST_TYPE request, PROVIDER_TYPE provider);
	public void onProvisioningDidCreatedAccount(REQUEST_TYPE request, PROVIDER_TYPE provider, boolean success, Object response);
	public void onProvisioningDidSignIn(REQUEST_TYPE request, PROVIDER_TYPE provider, boolean success, Object response);

}
