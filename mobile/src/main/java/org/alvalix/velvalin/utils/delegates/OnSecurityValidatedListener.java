/*
 * Callback after user validation, with a validity flag and an untyped response.
 */
package org.alvalix.velvalin.utils.delegates;

public interface OnSecurityValidatedListener {
	
	public void onSecurityValidatedListener(boolean isValidUser, Object response);
}
