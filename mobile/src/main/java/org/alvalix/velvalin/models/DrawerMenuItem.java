/*
 * Describes one drawer entry: its title, image and background ids, the Activity class to launch, a
 * MENU_EVENT tag and its item type; fields are set only in a constructor.
 */
package org.alvalix.velvalin.models;

import android.app.Activity;

import org.alvalix.velvalin.utils.adapters.HomeDrawerAdapter.MENU_EVENT;

public class DrawerMenuItem {

	private String title;
	private int imageId;
	private int backgroundId;
	private Class<? extends Activity> launchClass;
	private MENU_EVENT tag;
	private ITEM_TYPE type;

	public enum ITEM_TYPE {
		SECTION_DEVIDER, SECTION_ITEM, ACCOUNT_ITEM
	}

	public DrawerMenuItem(String title, int imageId, int backgroundId, Class<? extends Activity> launchClass, MENU_EVENT tag, ITEM_TYPE type) {
		this.title = title;
		this.imageId = imageId;
		this.backgroundId = backgroundId;
		this.launchClass = launchClass;
		this.tag = tag;
		this.type = type;
	}

	/**
	 * Builds a title-only entry with no launch class, image id 0, background id left at 0, and the
	 * tag fixed to EVENT_ACCOUNT whatever type is passed.
	 */
	public DrawerMenuItem(String title, ITEM_TYPE type) {
		this.title = title;
		this.type = type;
		this.launchClass = null;
		this.imageId = 0;
		this.tag = MENU_EVENT.EVENT_ACCOUNT;
	}

	public String getTitle() {
		return title;
	}

	public int getImageId() {
		return imageId;
	}

	public int getBackgroundId() {
		return backgroundId;
	}

	public Class<? extends Activity> getLaunchClass() {
		return launchClass;
	}

	public MENU_EVENT getTag() {
		return tag;
	}

	public ITEM_TYPE getType() {
		return type;
	}

}
