/*
 * Callback when a roster vCard is ready, with a success flag, the username and the vCard bytes.
 */
package org.alvalix.velvalin.utils.delegates;

public interface OnRosterVcardReadyListener {
	
	public void onRosterVcardReady(boolean success, String username, byte[] vcard);

}
