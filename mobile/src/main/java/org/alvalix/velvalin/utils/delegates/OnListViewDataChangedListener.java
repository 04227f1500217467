/*
 * Callback after list data changes, with the data, its position and the BaseAdapter showing it.
 */
package org.alvalix.velvalin.utils.delegates;

import android.widget.BaseAdapter;

public interface OnListViewDataChangedListener {
	
	public void OnListViewDataChanged(Object data, int position, BaseAdapter adapter);
}
