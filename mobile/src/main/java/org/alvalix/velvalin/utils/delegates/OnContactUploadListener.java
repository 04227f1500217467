/*
 * Callbacks around a contact upload request of a given type: start and finish, contacts not yet
 * ready for a username, and whether the upload succeeded.
 */
package org.alvalix.velvalin.utils.delegates;

import org.alvalix.velvalin.utils.provider.Provider.REQUEST_TYPE;

public interface OnContactUploadListener {
	
	public void onContactUploadRequestStarted(REQUEST_TYPE type);
	public void onContactUploadRequestFinished(REQUEST_TYPE type);
	public void onContactUploadContactsNotReady(String username, REQUEST_TYPE type);
	public void onContactUploaded(boolean success, REQUEST_TYPE type);
}
