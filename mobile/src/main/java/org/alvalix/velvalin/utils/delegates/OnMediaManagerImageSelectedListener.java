/*
 * Callback after an image selection, with a success flag, the image bytes and its Uri.
 */
package org.alvalix.velvalin.utils.delegates;

import android.net.Uri;

public interface OnMediaManagerImageSelectedListener {
	
	public void onMediaManagerImageSelected(boolean success, byte[] image, Uri imageUri);
	

}
