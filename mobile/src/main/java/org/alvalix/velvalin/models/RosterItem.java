/*
 * Holds one roster contact: jid, display name, optional photo bytes and an int presence value. The
 * four-argument constructor chains through the three-argument one, so the photo is the only field
 * it sets itself.
 */
package org.alvalix.velvalin.models;

public class RosterItem {

	private String mJid;
	private String mDisplayName;
	private byte[] mPhoto;
	private int mPrecense;

	public RosterItem() {
	}

	public RosterItem(String jid, String displayName, int precense) {
		this();
		mJid = jid;
		mDisplayName = displayName;
		mPrecense = precense;
	}

	public RosterItem(String jid, String displayName, byte[] photo, int precense) {
		this(jid, displayName, precense);
		mPhoto = photo;
	}

	public void setJid(String jid) {
		mJid = jid;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public void setPhoto(byte[] photo) {
		mPhoto = photo;
	}

	public void setPrecense(int precense) {
		mPrecense = precense;
	}

	public String getJid() {
		return mJid;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public byte[] getPhoto() {
		return mPhoto;
	}

	public int getPrecense() {
		return mPrecense;
	}

	@Override
	public String toString() {
		// Concatenating the byte array adds its default Object string, not the image contents.
		return "Jid (" + mJid + ") with displayName (" + mDisplayName + ") and photo ("
				+ mPhoto + ")";
	}
}
