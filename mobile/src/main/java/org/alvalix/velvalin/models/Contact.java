package org.alvalix.velvalin.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One device address-book contact. The name is never null (empty when the book has none), and the
 * number and e-mail lists are never null.
 */
public class Contact {
	private final String mDisplayName;
	private final List<PhoneNumber> mPhoneNumbers = new ArrayList<PhoneNumber>();
	private final List<Email> mEmails = new ArrayList<Email>();

	public Contact(String displayName) {
		mDisplayName = displayName == null ? "" : displayName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public List<PhoneNumber> getPhoneNumbers() {
		return mPhoneNumbers;
	}

	public List<Email> getEmails() {
		return mEmails;
	}

	/**
	 * Digits of the first phone number, or "" when the contact has none. Never null.
	 */
	public String getPrimaryNumber() {
		for (PhoneNumber each : mPhoneNumbers) {
			String number = each.getNumber();
			if (number != null) {
				String digits = number.replaceAll("[^0-9]", "");
				if (digits.length() > 0) {
					return digits;
				}
			}
		}
		return "";
	}
}
