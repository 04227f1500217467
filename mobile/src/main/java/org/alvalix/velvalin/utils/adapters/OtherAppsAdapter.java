/*
 * Lists companion apps as rows of icon, name, description and install status, one per AppItem. The
 * list starts empty and is replaced whole by setItems, which also asks the view to redraw. getView
 * recycles rows through a ViewHolder kept in each row's tag, so every bind sets all four fields
 * again.
 */
package org.alvalix.velvalin.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.models.AppItem;
import org.velvalin.nettalktext.R;

/**
 * Rows of companion apps: icon, name, description and install status.
 */
public class OtherAppsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<AppItem> mItems = new ArrayList<AppItem>();

	public OtherAppsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the rows. Null empties the list.
	 */
	public void setItems(List<AppItem> items) {
		// The caller's list is kept as the same object, not copied.
		mItems = items != null ? items : new ArrayList<AppItem>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public AppItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Passing parent with false applies the parent's layout params to the row without
			// attaching it, because the list view attaches rows itself.
			convertView = mInflater.inflate(R.layout.cell_other_apps_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.cell_other_apps_item_icon);
			holder.name = (TextView) convertView.findViewById(R.id.cell_other_apps_item_name);
			holder.description = (TextView) convertView.findViewById(R.id.cell_other_apps_item_description);
			holder.status = (TextView) convertView.findViewById(R.id.cell_other_apps_item_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppItem item = getItem(position);
		holder.icon.setImageDrawable(item.getResource());
		holder.name.setText(item.getName());
		holder.description.setText(item.getDescription());
		// A null status shows an empty string, so a recycled row never keeps the previous app's
		// status.
		holder.status.setText(item.getStatus() != null ? item.getStatus().getName() : "");
		return convertView;
	}

	private class ViewHolder {
		ImageView icon;
		TextView name;
		TextView description;
		TextView status;
	}
}
