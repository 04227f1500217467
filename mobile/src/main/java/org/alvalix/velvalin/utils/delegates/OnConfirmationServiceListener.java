/*
 * Callback pair around a confirmation run of a given type; the finish call adds a result code,
 * data and a message.
 */
package org.alvalix.velvalin.utils.delegates;

import org.alvalix.velvalin.services.ConfirmationService;

public interface OnConfirmationServiceListener {
	
	public void onConfirmationServiceStarted(ConfirmationService.CONFIRMATION_TYPE type);
	public void onConfirmationServiceFinished(ConfirmationService.CONFIRMATION_TYPE type, int resultCode, Object data, String message);

}
