/*
 * Callbacks around an HTTP request, keyed by request and provider type; the finish call adds the
 * return code, its descriptive text and the response object.
 */
package org.alvalix.velvalin.utils.delegates;

import org.alvalix.velvalin.utils.provider.Provider.PROVIDER_TYPE;
import org.alvalix.velvalin.utils.provider.Provider.REQUEST_TYPE;

public interface OnHttpRequestListener {
	
	public void onRequestStarted(REQUEST_TYPE request, PROVIDER_TYPE provider);
	public void onRequestFinished(REQUEST_TYPE request, PROVIDER_TYPE provider, int returnCode, String descriptiveCodeMessage, Object response);

}
