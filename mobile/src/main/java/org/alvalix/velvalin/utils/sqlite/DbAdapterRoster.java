/*
 * Keeps the contact roster in SQLite, one row per JID, and reads it joined with the avatar table
 * that DbAdapterRosterAvatar writes. saveRoster and saveAvatar each delete the JID's old row
 * before inserting, which stops the left joins from repeating a contact. getRosterItems and
 * getRosterForAddress select the same five columns in the same order, so both share getRosterList
 * and createRoster, which close the cursor after reading. replaceAll wraps deleteAll and repeated
 * saveRoster calls in one transaction on mDb.
 */
package org.alvalix.velvalin.utils.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.models.AvatarItem;
import org.alvalix.velvalin.models.RosterItem;
import org.alvalix.nettalkcommon.utils.Logger;

public class DbAdapterRoster {

	private static final String NT_ID = "id";
	private static final String NT_JID = "nt_jid";
	private static final String NT_DISPLAY_NAME = "nt_display_name";
	private static final String NT_PRESENCE = "nt_presence";

	public static final String SMS_ROSTER_TABLE = "nt_roster";

	public static final String SMS_ROSTER_CREATE = "CREATE TABLE IF NOT EXISTS "+SMS_ROSTER_TABLE+" (" + NT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NT_JID
			+ " varchar(30)" + ", " + NT_DISPLAY_NAME + " text,"+NT_PRESENCE +" INT );";
	
	/**
	 * Indexes the JID column, which every per-address lookup, join and delete filters on.
	 */
	public static final String SMS_ROSTER_INDEX_CREATE = "CREATE INDEX " + SMS_ROSTER_TABLE + "_" + NT_JID + "_idx ON " + SMS_ROSTER_TABLE + "("
			+ NT_JID + ");";

	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDb;
	private DbAdapterRosterAvatar mAvatarAdapter;

    public DbAdapterRoster(Context context) {
		this.mDBHelper = new DatabaseHelper(context);
		this.mDb = mDBHelper.open();
		// The avatar adapter opens its own DatabaseHelper; this class reads its rows back through
		// the joins below.
		this.mAvatarAdapter = new DbAdapterRosterAvatar(context);
	}
    
    public int saveRosterAvatar(AvatarItem avatarItem){
    	if(avatarItem!=null){
    		return mAvatarAdapter.saveAvatar(avatarItem);    		
    	}
    	return (-1);
    }

	public int saveRoster(RosterItem roster){
		Logger.d("", "####### Will try to save the roster: "+roster.toString());

        // Removing the old row first makes this an upsert by JID, so a name or presence update
        // does not leave a second row for the contact.
        deleteItemsForAddress(roster.getJid());

        ContentValues initialValues = new ContentValues();
        initialValues.put(NT_JID, roster.getJid());
        initialValues.put(NT_DISPLAY_NAME, roster.getDisplayName());
        initialValues.put(NT_PRESENCE, roster.getPrecense());

		Logger.i("", "###### Inserting new message.");
        long retval = mDb.insert(SMS_ROSTER_TABLE, null, initialValues);
        if(retval==-1){
        	Logger.d("", "##### Some error occurred");
        }
		return (int)retval;
	}
	
	public List<RosterItem> getRosterItems(){
		// For each address in nt_messages, the subquery takes the highest message id. Sorting on
		// that id descending lists the contacts with the newest conversation first. Contacts with
		// no messages get NULL, which SQLite sorts last in descending order.
		Cursor roster = this.mDb.rawQuery("select "+
							"roster.id, roster.nt_jid, nt_display_name, avatars.nt_photo , nt_presence "+
							"from "+SMS_ROSTER_TABLE+ " as roster " +
							"left join "+DbAdapterRosterAvatar.SMS_ROSTER_AVATAR_TABLE+ " as avatars on "+
								"roster."+NT_JID+" = avatars."+NT_JID+" "+
							"left join ("+
									"select max(id) as id, nt_address, max(nt_message) as nt_message from " +
										"nt_messages group by nt_address "+
									"order by id desc"+
								 ") as innerMessages on roster."+NT_JID+" = innerMessages.nt_address "+
							"order by innerMessages.id desc", null);
		return getRosterList(roster);
	}

	public List<String> getRosterAddresses(){
		Cursor cursor = this.mDb.rawQuery("select "+
				NT_JID+" " +
				"from "+SMS_ROSTER_TABLE, null);
		List<String> finalList = new ArrayList<String>();
		try{
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					finalList.add(cursor.getString(0));
					cursor.moveToNext();
				}
			}
		}finally{
			//release
			if(cursor!=null){
				cursor.close();
			}
		}
		return finalList;
	}
	
	
	public boolean isRosterForAddress(String address){
		Cursor cursor = this.mDb.rawQuery("select * from "+SMS_ROSTER_TABLE+" where "+NT_JID+" = ? order by id asc", new String[]{ address });
		boolean response = false;
		// True when at least one row has this JID; the cursor is closed before returning.
		if(cursor!=null && cursor.getCount()>0){
			response = true;
		}
		if(cursor!=null){
			cursor.close();
		}
		return response;
	}
		
	public List<RosterItem> getRosterForAddress(String address){
		Cursor roster = this.mDb.rawQuery("select "+
				"roster.id, roster.nt_jid, nt_display_name, avatars.nt_photo , nt_presence "+
				"from "+SMS_ROSTER_TABLE+ " as roster " +
				"left join "+DbAdapterRosterAvatar.SMS_ROSTER_AVATAR_TABLE+ " as avatars on "+
					"roster."+NT_JID+" = avatars."+NT_JID+" "+
				"where roster."+NT_JID+" = ? ", new String[]{ address });
		
		Logger.d("", "################################ here is the fucking cursoer: "+roster+" for address: "+address);
		return getRosterList(roster);
	}
	
	private List<RosterItem> getRosterList(Cursor roster){
		List<RosterItem> finalList = new ArrayList<RosterItem>();
		try{
			if (roster != null && roster.moveToFirst()) {
				while (!roster.isAfterLast()) {
					finalList.add(createRoster(roster));
					roster.moveToNext();				
				}
			}
		}finally{
			//release
			if(roster!=null){
				roster.close();
			}
		}
		return finalList;
	}
	
	private RosterItem createRoster(Cursor c) {
		RosterItem roster = new RosterItem();
		roster.setJid(c.getString(1));
		roster.setDisplayName(c.getString(2));
		// Column 3 comes from the avatar left join and is NULL when the JID has no avatar row.
		roster.setPhoto(c.getBlob(3));
		roster.setPrecense(c.getInt(4));
		return roster;
	}

	/**
	 * Replaces every stored item in one transaction, so a read on another thread sees the old
	 * roster or the new one, never the empty table between.
	 */
	public synchronized void replaceAll(List<RosterItem> items) {
		mDb.beginTransaction();
		try {
			// deleteAll and saveRoster use the same mDb, so their changes join this transaction;
			// the nested synchronized call reuses the lock this thread already holds.
			deleteAll();
			for (RosterItem item : items) {
				saveRoster(item);
			}
			// If an exception escapes before this call, endTransaction rolls everything back. An
			// insert that returns -1 does not throw, so it does not stop the commit.
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public synchronized boolean deleteAll() {
		return ((this.mDb.delete(SMS_ROSTER_TABLE, null, null) > 0));
	}
	
	public synchronized boolean deleteAllAvatars(){
		// Clears every avatar row through the avatar adapter's connection; roster rows are left as
		// they are.
		return mAvatarAdapter.deleteAll();
	}

	public synchronized boolean deleteItemsForAddress(String address) {
		int ret = this.mDb.delete(SMS_ROSTER_TABLE,NT_JID +" = ?",  new String[]{  address });
		return ret>0;
	}

}
