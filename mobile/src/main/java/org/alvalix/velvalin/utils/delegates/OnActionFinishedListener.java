/*
 * Callback reporting that an action ended, with a success flag and untyped result data.
 */
package org.alvalix.velvalin.utils.delegates;

public interface OnActionFinishedListener {
	
	public void onActionFinishedListener(boolean success, Object data);
}
