package org.alvalix.velvalin.utils.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import org.alvalix.velvalin.models.PageItem;

/**
 * Base pager that serves fragments from a list of PageItem built once by the subclass's
 * getPageItems.
 */
public abstract class PagerAdapter extends FragmentPagerAdapter{
	
	/**
	 * Filled during this class's construction, before any subclass field initializers or
	 * constructor body run, so an override must not rely on subclass instance fields.
	 */
	private List<PageItem> items = getPageItems();
	
	public PagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the fragment stored in the PageItem, so each position always yields the same
		// instance.
		return items != null ? items.get(position).getFragment() : null;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}
	
	public PageItem getItemAtPosition(int position){
		return items != null ? items.get(position) : null;
		
	}

	protected abstract List<PageItem> getPageItems();

}
