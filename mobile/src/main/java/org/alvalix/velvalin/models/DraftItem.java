/*
 * Pairs draft text with an address; the empty constructor leaves both null for the setters, and
 * toString joins them with a space, so "hi" and "a1" give "hi a1".
 */
package org.alvalix.velvalin.models;

public class DraftItem {

	private String mDraft;
	private String mAddress;

	public DraftItem() {
	}

	public DraftItem(String draft, String address) {
		this();
		mDraft = draft;
		mAddress = address;
	}

	public String getDraft() {
		return mDraft;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setDraft(String draft) {
		mDraft = draft;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	@Override
	public String toString() {
		return mDraft + " " + mAddress;
	}
}
