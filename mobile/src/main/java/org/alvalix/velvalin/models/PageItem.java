/*
 * Holds one page's name, int tag, bitmap and support-library Fragment, set once by the constructor
 * and only read through getters, since no method reassigns them.
 */
package org.alvalix.velvalin.models;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

public class PageItem {

	private String name;
	private int tag;
	private Bitmap image;
	private Fragment fragment;

	public PageItem(String name, int tag, Bitmap image, Fragment fragment) {
		this.name = name;
		this.tag = tag;
		this.image = image;
		this.fragment = fragment;
	}

	public String getName() {
		return name;
	}

	public int getTag() {
		return tag;
	}

	public Bitmap getImage() {
		return image;
	}

	public Fragment getFragment() {
		return fragment;
	}
}
