/*
 * Callback after a data message send, with new and success flags, the originating object and an
 * image id.
 */
package org.alvalix.velvalin.utils.delegates;

public interface OnDataMessageSentListener {
	
	public void onDataMessageSent(boolean isNew, boolean success, Object originatingClass, String imageId);

}
