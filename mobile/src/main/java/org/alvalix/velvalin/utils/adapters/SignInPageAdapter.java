/*
 * Supplies the sign-in pager's two pages: a greeting at position 0 and the sign-in fields at
 * position 1. The PAGE constants are also the PageItem ids and must match the order in which the
 * pages are added. The base class calls getPageItems once while the adapter is being built, so
 * each page's fragment is created a single time.
 */
package org.alvalix.velvalin.utils.adapters;

import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.fragments.FragmentSignInFields;
import org.alvalix.velvalin.fragments.FragmentSignInGreeting;
import org.alvalix.velvalin.models.PageItem;

public class SignInPageAdapter extends PagerAdapter {

	public static final int PAGE_GREETING = 0;
	public static final int PAGE_FIELDS = 1;
	
	public SignInPageAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	protected List<PageItem> getPageItems() {
		List<PageItem> response = new ArrayList<PageItem>();
		
		response.add(new PageItem("Greeting", PAGE_GREETING, null, new FragmentSignInGreeting()));
		response.add(new PageItem("Fields", PAGE_FIELDS, null, new FragmentSignInFields()));
		
		return response;
	}
}
