/*
 * Callback reporting that a delay ended, with a success flag and untyped data.
 */
package org.alvalix.velvalin.utils.delegates;

public interface OnDelayFinishedListener {

	public void onDelayFinishedListener(boolean success, Object data);
}
