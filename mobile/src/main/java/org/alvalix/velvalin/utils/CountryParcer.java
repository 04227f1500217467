/*
 * Looks up country names, codes and prefixes from three string-array resources read as parallel
 * lists, so index i in each array describes the same country. Each call reloads the array from the
 * Context's resources rather than caching it.
 */
package org.alvalix.velvalin.utils;

import android.content.Context;

import org.velvalin.nettalktext.R;

public class CountryParcer {

	private Context context;
	private int resourceName;
	private int resourceCode;
	private int resourcePrefix;
	
	public CountryParcer(Context _context) {
		context = _context;

		resourceName = R.array.country_names;
		resourceCode = R.array.country_codes;
		resourcePrefix = R.array.country_prefixes;
	}

	public String[] getCountryNames() {
		return context.getResources().getStringArray(resourceName);
	}
	
	/**
	 * Returns the first last+1 names, e.g. last = 2 gives the names at indexes 0, 1 and 2, or null
	 * when last is past the end of the array.
	 */
	public String[] getCountryNamesUpTo(int last) {
		String[] temp = context.getResources().getStringArray(resourceName);
		// Plus 1 because it should include the last item
		String[] response = new String[last + 1];
		
		if(last >= 0 && last < temp.length) {
			for(int x=0; x<=last; x++) {
				response[x] = temp[x];
			}
		} else {
			response = null;
		}
		
		return response;
	}

	public String getCountryNameByIndex(int index) {
		return context.getResources().getStringArray(resourceName)[index];
	}

	/**
	 * Exact, case-sensitive search for the first matching name, whose position then indexes the
	 * code array; null means no name matched.
	 */
	public String getCountryCodeByCountryName(String name) {
		String[] temp = context.getResources().getStringArray(resourceName);
		for (int x = 0; x < temp.length; x++) {
			if (temp[x].equals(name)) {
				return getCountryCodeByIndex(x);
			}
		}
		return null;
	}

	public String getCountryCodeByIndex(int index) {
		return context.getResources().getStringArray(resourceCode)[index];
	}

	public String getCountryPrefixByIndex(int index) {
		return context.getResources().getStringArray(resourcePrefix)[index];
	}
}
