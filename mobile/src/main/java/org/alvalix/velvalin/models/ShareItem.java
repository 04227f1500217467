package org.alvalix.velvalin.models;

import java.io.Serializable;

/*
 * Represents an item to be shared.
 */
public class ShareItem implements Serializable {
	
	
	private static final long serialVersionUID = 1L;

	/**
	 * Java serializes enum constants by name, so renaming a constant breaks reading back stored
	 * ShareItems. Reordering them does not.
	 */
	public enum SHARE_TYPE {
		
		TYPE_TEXT,				// Indicates that the item to be shared is simple text 
		TYPE_IMAGE,				// Indicates that the item to be shared is one image 
		TYPE_MULTIPLE_IMAGE,	// Indicates that the item to be shared is one or more images
		TYPE_CONTACT_VCARD,		// Indicates that the contacts are shared like this as vCard
	};
	
	
	private SHARE_TYPE mType;
	/**
	 * Holds a String for TYPE_TEXT; for other types the caller picks the object. It must itself be
	 * Serializable, or serializing the ShareItem fails.
	 */
	private Object mShare;

	/**
	 * Text shortcut: the type is always TYPE_TEXT here.
	 */
	public ShareItem(String shareText) {
		
		mType = SHARE_TYPE.TYPE_TEXT;
		mShare = shareText;
	}
	
	public ShareItem(SHARE_TYPE shareType, Object shareItems) {
		
		this.mType = shareType;
		this.mShare = shareItems;
	}
	
	/**
	 * Gets the type of the share item
	 * 
	 * @return
	 */
	public SHARE_TYPE getType() {
		return mType;
	}
	
	/**
	 * Gets the item to be shared
	 * 
	 * @return
	 */
	public Object getItemToShare() {
		return mShare;
	}
	
	/**
	 * Sets the type for the item to be shared
	 * 
	 * @param type
	 */
	public void setType(SHARE_TYPE type) {
		mType = type;
	}
	
	/**
	 * Sets the item to be shared
	 * 
	 * @param item
	 */
	public void setItemToShare(Object item) {
		mShare = item;
	}
	
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("Type: ");
		sb.append(mType);
		sb.append(" and share item: ");
		sb.append(mShare);

		return sb.toString();
	}
}
