/*
 * Reads state or province names and abbreviations for the US or Canada from string-array resources
 * chosen once in the constructor, with the name and abbreviation arrays read by index.
 */
package org.alvalix.velvalin.utils;

import android.content.Context;

import org.velvalin.nettalktext.R;

public class StateParcer {

	private static final String TAG = StateParcer.class.getCanonicalName();
	
	public static enum STATE {US, CANADA};
	
	private Context context;
	private STATE state;
	private int resourceName; 
	private int resourceAbbr;
	
	public StateParcer(Context _context, STATE _state) {
		context = _context;
		state = _state;
		
		// Only CANADA selects the Canadian arrays; any other value, including null, falls back to
		// the US arrays.
		if(this.state == STATE.CANADA) {
			resourceName = R.array.canada_states;
			resourceAbbr = R.array.canada_states_abbr;
		} else {
			resourceName = R.array.usa_states;
			resourceAbbr = R.array.usa_states_abbr;
		}
	}

	public String[] getStateNames() {
		return context.getResources().getStringArray(resourceName);
	}
	
	public String getStateAbbrByName(String name) {
		String[] temp = context.getResources().getStringArray(resourceName);
		// Exact, case-sensitive name match; null when no name matches.
		for(int x=0; x<temp.length; x++){
			if(temp[x].equals(name)) {
				return getStateAbbrByIndex(x - 1);
			}
		}
		return null;
	}

	public String getStateAbbrByIndex(int index){
		return context.getResources().getStringArray(resourceAbbr)[index];
	}
}
