/*
 * Callback receiving an Android Intent that carries an event change.
 */
package org.alvalix.velvalin.utils.delegates;

import android.content.Intent;

public interface OnEventChangeListener {
	
	public void OnEventListenerChange(Intent intent);

}
