package org.alvalix.velvalin.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of adapters whose rows come from itemsToDisplay(). The list is built on first use and
 * rebuilt on every notifyDataSetChanged, so a subclass refreshes by calling that.
 */
public abstract class MasterAdapter extends BaseAdapter {
	protected Context context;
	protected LayoutInflater inflater;
	private List<Object> mItems;

	public MasterAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * The rows, in display order. Null is taken as no rows.
	 */
	protected abstract List<Object> itemsToDisplay();

	private List<Object> items() {
		if (mItems == null) {
			List<Object> items = itemsToDisplay();
			mItems = items != null ? items : new ArrayList<Object>();
		}
		return mItems;
	}

	@Override
	public int getCount() {
		return items().size();
	}

	@Override
	public Object getItem(int position) {
		return items().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		mItems = null;
		super.notifyDataSetChanged();
	}
}
