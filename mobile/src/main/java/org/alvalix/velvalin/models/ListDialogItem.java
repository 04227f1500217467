/*
 * Pairs a dialog row title with an optional resource of any type, left null by the one-argument
 * constructor.
 */
package org.alvalix.velvalin.models;

public class ListDialogItem {

	private String mTitle;
	private Object mResource;

	public ListDialogItem(String title) {
		mTitle = title;
	}

	public ListDialogItem(String title, Object resource) {
		this(title);
		mResource = resource;
	}

	public String getTitle() {
		return mTitle;
	}

	public Object getResource() {
		return mResource;
	}

}
