/*
 * Pairs an address with its unread message count; the empty constructor leaves the count at 0 and
 * the address null until the setters run, and toString reports both.
 */
package org.alvalix.velvalin.models;

public class MessageCountItem {

	private int mUnreadCount;
	private String mAddress;

	public MessageCountItem() {
	}

	public MessageCountItem(int unreadCount, String address) {
		this();
		mUnreadCount = unreadCount;
		mAddress = address;
	}

	public void setUnreadCount(int unreadCount) {
		mUnreadCount = unreadCount;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public int getUnreadCount() {
		return mUnreadCount;
	}

	public String getAddress() {
		return mAddress;
	}

	@Override
	public String toString() {
		return "Message count (" + mUnreadCount + ") for addresss(" + mAddress + ")";
	}
}
