/*
 * Callback delivering a chosen item's untyped data together with its position index.
 */
package org.alvalix.velvalin.utils.delegates;

public interface OnActionSelectedListener {
	
	public void onActionSelectedEvent(Object data, int position);
}
