/*
 * Pairs an address with raw image bytes and can be serialized; toString shows only the address, so
 * the image bytes never appear in that string.
 */
package org.alvalix.velvalin.models;

import java.io.Serializable;

public class AvatarItem implements Serializable {

	private String mAddress;
	private byte[] mImage;

	public AvatarItem(String address, byte[] image) {
		mAddress = address;
		mImage = image;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public void setImage(byte[] image) {
		mImage = image;
	}

	public String getAddress() {
		return mAddress;
	}

	public byte[] getImage() {
		return mImage;
	}

	@Override
	public String toString() {
		return "address (" + mAddress + ")";
	}
}
