/*
 * Links an address to a public key string and a boolean status, filled by the constructor or by
 * setters after the empty constructor; toString shows the key and address but not the status.
 */
package org.alvalix.velvalin.models;

public class PublicKeyItem {

	private String mPublicKey;
	private boolean mStatus;
	private String mAddress;

	public PublicKeyItem() {
	}

	public PublicKeyItem(String publicKey, boolean status, String address) {
		this();
		mPublicKey = publicKey;
		mStatus = status;
		mAddress = address;
	}

	public void setPublicKey(String publicKey) {
		mPublicKey = publicKey;
	}

	public void setStatus(boolean status) {
		mStatus = status;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public String getPublicKey() {
		return mPublicKey;
	}

	public boolean getStatus() {
		return mStatus;
	}

	public String getAddress() {
		return mAddress;
	}

	@Override
	public String toString() {
		return "Public key: " + mPublicKey + "  for address: " + mAddress;
	}
}
