/*
 * Stores one photo blob per JID for the roster. saveAvatar removes any earlier row for the
 * address, then inserts the image and returns the new row id, or -1 on failure. DbAdapterRoster
 * creates this adapter, forwards avatar saves to it and reads the photos by joining this table on
 * the JID column.
 */
package org.alvalix.velvalin.utils.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.alvalix.velvalin.models.AvatarItem;
import org.alvalix.nettalkcommon.utils.Logger;

public class DbAdapterRosterAvatar {

	private static final String NT_ID = "id";
	private static final String NT_JID = "nt_jid";
	private static final String NT_PHOTO = "nt_photo";

	public static final String SMS_ROSTER_AVATAR_TABLE = "nt_roster_avatar";

	public static final String SMS_ROSTER_AVATAR_CREATE = "CREATE TABLE IF NOT EXISTS "+SMS_ROSTER_AVATAR_TABLE+" (" + NT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NT_JID
			+ " varchar(30)" + ", " + NT_PHOTO + " BLOB );";
	
	public static final String SMS_ROSTER_AVATAR_INDEX_CREATE = "CREATE INDEX " + SMS_ROSTER_AVATAR_TABLE + "_" + NT_JID + "_idx ON " + SMS_ROSTER_AVATAR_TABLE + "("
			+ NT_JID + ");";

	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDb;

    public DbAdapterRosterAvatar(Context context) {
		this.mDBHelper = new DatabaseHelper(context);
		this.mDb = mDBHelper.open();
	}
    public int saveAvatar(AvatarItem avatarItem){
		Logger.d("", "####### Will try to save the avatarItem: "+avatarItem.toString());

        // Deleting first keeps a single avatar per JID, so the left join in DbAdapterRoster yields
        // one row per contact.
        deleteItemsForAddress(avatarItem.getAddress());

		ContentValues initialValues = new ContentValues();
		initialValues.put(NT_JID, avatarItem.getAddress());
		initialValues.put(NT_PHOTO, avatarItem.getImage());

		Logger.i("", "###### Inserting new avatar.");
		long retval = mDb.insert(SMS_ROSTER_AVATAR_TABLE, null, initialValues);
		if (retval == -1) {
			Logger.d("", "##### Some error occurred");
		}
		return (int) retval;
	}

	public synchronized boolean deleteItemsForAddress(String address) {
		int ret = this.mDb.delete(SMS_ROSTER_AVATAR_TABLE,NT_JID +" = ?",  new String[]{  address });
		return ret>0;
	}

	public synchronized boolean deleteAll() {
		// Returns true only when at least one avatar row was removed.
		return ((this.mDb.delete(SMS_ROSTER_AVATAR_TABLE, null, null) > 0));
	}
	
	

}
