/*
 * Holds an email value and description with a type from an enum whose only constant is None; all
 * three fields are final.
 */
package org.alvalix.velvalin.models;

public class Email {
	public enum EmailType {
		None,
	}

	private final EmailType mType;
	private final String mValue;
	private final String mDescription;

	public Email(EmailType type, String value, String description) {
		mType = type;
		mValue = value;
		mDescription = description;
	}

	public String getValue() {
		return mValue;
	}

	public EmailType getEmailType() {
		return mType;
	}

	public String getDescription() {
		return mDescription;
	}
}
