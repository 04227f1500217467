/*
 * Models one chat message: address, text, status, folder, comments, extras, coordinates, creation
 * date, a new flag and a MESSAGE_TYPE kind. getId turns the type into an int and setType(int)
 * turns it back, so the type can be stored and restored as a number. isEmergencyText passes the
 * text to Validator.isEmergency.
 */
package org.alvalix.velvalin.models;

import java.io.Serializable;
import java.util.Date;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.nettalkcommon.utils.Logger;

public class MessageItem implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public enum MESSAGE_TYPE {
		TYPE_INCOMING_TEXT, TYPE_OUTOING_TEXT, TYPE_INCOMING_MEDIA_LOCATION, TYPE_OUTGOING_MEDIA_LOCATION, TYPE_INCOMING_MEDIA_PHOTO, TYPE_OUTGOING_MEDIA_PHOTO, TYPE_INCOMING_MEDIA_VCARD, TYPE_OUTGOING_MEDIA_VCARD;

		/**
		 * The seven listed constants get ids 1 to 7; TYPE_OUTOING_TEXT has no case and falls to
		 * the default 0, which setType(int) maps back to TYPE_OUTOING_TEXT.
		 */
		public int getId() {
			int type = 0;

			switch (MessageItem.MESSAGE_TYPE.this) {
			case TYPE_INCOMING_TEXT:
				type = 1;
				break;
			case TYPE_INCOMING_MEDIA_LOCATION:
				type = 2;
				break;
			case TYPE_OUTGOING_MEDIA_LOCATION:
				type = 3;
				break;
			case TYPE_INCOMING_MEDIA_PHOTO:
				type = 4;
				break;
			case TYPE_OUTGOING_MEDIA_PHOTO:
				type = 5;
				break;
			case TYPE_INCOMING_MEDIA_VCARD:
				type = 6;
				break;
			case TYPE_OUTGOING_MEDIA_VCARD:
				type = 7;
				break;
			default:
			}
			return type;
		}
	}

	private int mId;
	private String mStatus;
	private String mAddress;
	private String mMessageText;
	private MESSAGE_TYPE mType;
	private double mLatitude;
	private double mLongitude;
	private String mFolderName;
	/**
	 * Defaults to the moment the item is constructed.
	 */
	private Date mCreationDate = new Date();
	private String mComments;
	private String mExtra;
	private boolean mNew = true;

	public MessageItem() { }

	public MessageItem(MESSAGE_TYPE type) {
		this();
		mType = type;
	}

	public MessageItem(String message) {
		this();
		mMessageText = message;
	}

	/**
	 * A field by field copy, to be changed without changing this item.
	 */
	public MessageItem copy() {
		// super.clone copies field references, so the copy shares the same Date object until
		// either item calls setCreationDate; Strings are immutable, so text changes stay separate.
		try {
			return (MessageItem) super.clone();
		} catch (CloneNotSupportedException e) {
			// Object.clone throws this only for classes without Cloneable, which this class
			// implements, so it is rethrown unchecked and callers need no try.
			throw new IllegalStateException(e);
		}
	}

	public void setId(int id) {
		mId = id;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public void setMessageText(String message) {
		mMessageText = message;
	}

	public void setType(MESSAGE_TYPE type) {
		mType = type;
	}

	/**
	 * Inverse of MESSAGE_TYPE.getId: 0 gives outgoing text and 1 to 7 the matching types; any
	 * other number leaves the current type unchanged, e.g. setType(9) on a fresh item keeps it
	 * null.
	 */
	public void setType(int type) {
		switch (type) {
		case 0:
			mType = MESSAGE_TYPE.TYPE_OUTOING_TEXT;
			break;
		case 1:
			mType = MESSAGE_TYPE.TYPE_INCOMING_TEXT;
			break;
		case 2:
			mType = MESSAGE_TYPE.TYPE_INCOMING_MEDIA_LOCATION;
			break;
		case 3:
			mType = MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION;
			break;
		case 4:
			mType = MESSAGE_TYPE.TYPE_INCOMING_MEDIA_PHOTO;
			break;
		case 5:
			mType = MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO;
			break;
		case 6:
			mType = MESSAGE_TYPE.TYPE_INCOMING_MEDIA_VCARD;
			break;
		case 7:

			mType = MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_VCARD;
			break;
		default:
		}
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public void setFolderName(String folderName) {
		mFolderName = folderName;
	}

	public void setCreationDate(Date date) {
		mCreationDate = date;
	}

	public void setComments(String comments) {
		mComments = comments;
	}

	public void setExtras(String extras) {
		mExtra = extras;
	}

	public void setNew(boolean isNew) {
		mNew = isNew;
	}

	public int getId() {
		return mId;
	}

	public String getStatus() {
		return mStatus;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getMessageText() {
		return mMessageText;
	}

	/**
	 * Returns the numeric id rather than the enum, so mType must be set first or this throws
	 * NullPointerException; an outgoing text reports 0.
	 */
	public int getType() {
		return mType.getId();
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getFolderName() {
		return mFolderName;
	}

	public Date getCreationDate() {
		return mCreationDate;
	}

	public String getComment() {
		return mComments;
	}

	public String getExtras() {
		return mExtra;
	}

	public boolean isNew() {
		return mNew;
	}

	/**
	 * The result depends only on Validator.isEmergency applied to the text, which is null if it
	 * was never set.
	 */
	public boolean isEmergencyText() {
		Logger.d("", "#################### here is the test to check: " + this.mMessageText);
		return Validator.isEmergency(mMessageText);
	}

	@Override
	public String toString() {
		return "Message Address (" + mAddress + ") and with message (" + mMessageText
				+ ") and type (" + mType + ")";
	}
}
