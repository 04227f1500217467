/*
 * Callback after a location request, with a success flag and the resulting Location.
 */
package org.alvalix.velvalin.utils.delegates;

import android.location.Location;

public interface OnLocationRequestFinishedListener {
	
	public void onLocationRequestFinishedListener(boolean success, Location location);
}
