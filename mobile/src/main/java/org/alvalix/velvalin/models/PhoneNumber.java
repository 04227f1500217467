package org.alvalix.velvalin.models;

public class PhoneNumber {
	/**
	 * The address book's phone kinds; the name is what the contact upload sends as "type".
	 */
	public enum PhoneType {
		None,
		Home,
		Mobile,
		Work,
		Other,
	}

	private final PhoneType mType;
	private final String mNumber;

	public PhoneNumber(PhoneType type, String number) {
		mType = type;
		mNumber = number;
	}

	/**
	 * The number as the address book holds it, formatting included.
	 */
	public String getNumber() {
		return mNumber;
	}

	public PhoneType getPhoneType() {
		return mType;
	}
}
