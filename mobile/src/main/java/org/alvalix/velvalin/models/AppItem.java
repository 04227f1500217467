/*
 * Holds the data for one listed app: its name, description, icon Drawable, install status and
 * package name, with the status enum supplying a display label. The constructor sets every field,
 * and setters can later replace all of them except the package name.
 */
package org.alvalix.velvalin.models;

import android.graphics.drawable.Drawable;

public class AppItem {

	public enum APP_STATUS {
		APP_INSTALLED, APP_NOT_INSTALLED;

		/**
		 * Maps each constant to its label text, e.g. APP_NOT_INSTALLED gives "Tap to install"; the
		 * default only leaves the empty string for a constant added without its own case.
		 */
		public String getName() {
			String name = "";
			switch (APP_STATUS.this) {
			case APP_INSTALLED:
				name = "Installed";
				break;
			case APP_NOT_INSTALLED:
				name = "Tap to install";
				break;

			default:
				break;
			}
			return name;
		}
	}

	private String mName;
	private String mDescription;
	private Drawable mResource;
	private APP_STATUS mStatus;
	private String mPackageName;

	public AppItem(String name, String description, Drawable resource, APP_STATUS status, String packageName) {
		mName = name;
		mResource = resource;
		mDescription = description;
		mStatus = status;
		mPackageName = packageName;
	}

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public Drawable getResource() {
		return mResource;
	}

	public APP_STATUS getStatus() {
		return mStatus;
	}

	public String getPackage() {
		return mPackageName;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setResource(Drawable resource) {
		mResource = resource;
	}

	public void setStatus(APP_STATUS status) {
		mStatus = status;
	}

}
