/*
 * Holds a device's alias, id, type and migrated flag, all set once in the constructor; with no
 * setters, they can only be read afterwards.
 */
package org.alvalix.velvalin.models;

public class DeviceItem {

	private String mAlias;
	private String mDeviceId;
	private String mDeviceType;
	private boolean mDeviceMigrated;

	public DeviceItem(String alias, String deviceId, String deviceType, boolean deviceMigrated) {
		mAlias = alias;
		mDeviceId = deviceId;
		mDeviceType = deviceType;
		mDeviceMigrated = deviceMigrated;
	}

	public String getAlias() {
		return mAlias;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getDeviceType() {
		return mDeviceType;
	}

	public boolean isDeviceMigrated() {
		return mDeviceMigrated;
	}

}
