package org.alvalix.velvalin.models;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

public class PageItem {

	private String name;
	private int tag;
	private Bitmap image;
	private Fragment itemClass;

	/**
	 * Holds the Fragment instance passed in, not a class, and getItemClass returns that same
	 * instance.
	 */
	public PageItem(String name, int tag, Bitmap image, Fragment classObject) {
		this.name = name;
		this.tag = tag;
		this.image = image;
		this.itemClass = classObject;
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

	public Fragment getItemClass() {
		return itemClass;
	}
}
