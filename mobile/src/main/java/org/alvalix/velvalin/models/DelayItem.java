/*
 * Pairs an address with an int delay; the three constants offer preset values 10, 20 and 30, but
 * setDelay stores any int unchecked, and a fresh item holds 0.
 */
package org.alvalix.velvalin.models;

public class DelayItem {

	public static final int DELAY_10_S = 10;
	public static final int DELAY_20_S = 20;
	public static final int DELAY_30_S = 30;
	
	private String mAddress;
	private int mDelay;

	public void setAddress(String address) {
		mAddress = address;
	}

	public void setDelay(int delay) {
		mDelay = delay;
	}

	public String getAddress() {
		return mAddress;
	}

	public int getDelay() {
		return mDelay;
	}

	@Override
	public String toString() {
		return "Address (" + mAddress + ") with delay (" + mDelay + ")";
	}
}
