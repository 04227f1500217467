/*
 * Records an address with an int block state, which stays 0 until setBlock runs; STATUS_BLOCKED
 * names the value 1.
 */
package org.alvalix.velvalin.models;

public class BlockItem {

	public static final int STATUS_BLOCKED = 1;

	private String mAddress;
	private int mBlocked;

	public void setBlock(int block) {
		mBlocked = block;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public int getBlockedState() {
		return mBlocked;
	}

	public String getAddress() {
		return mAddress;
	}
}
