/*
 * Keeps one text draft per address in SQLite. saveDraft looks the address up through
 * getDraftForAddress, clears its rows with deleteItemsForAddress and inserts the new draft, so
 * reads normally return a one-item list. getDraftList turns each cursor row into a DraftItem
 * through createDraft and closes the cursor when done. Each instance builds its own DatabaseHelper
 * and keeps the opened database for every call.
 */
package org.alvalix.velvalin.utils.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.models.DraftItem;
import org.alvalix.nettalkcommon.utils.Logger;

public class DbAdapterDraft {

	private static final String NT_ID = "id";
	private static final String NT_DRAFT = "nt_draft";
	private static final String NT_ADDRESS = "nt_address";

	public static final String SMS_DRAFT_TABLE = "nt_draft";

	public static final String SMS_DRAFT_CREATE = "CREATE TABLE IF NOT EXISTS "+SMS_DRAFT_TABLE+" (" + NT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NT_DRAFT
			+ " text, " + NT_ADDRESS + " text" + ");";

	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDb;

	public DbAdapterDraft(Context ctx) {
		this.mDBHelper = new DatabaseHelper(ctx);
		this.mDb = mDBHelper.open();
	}

	public int saveDraft(DraftItem draftItem){
		Logger.d("", "####### Will try to save the message: "
				+ draftItem.toString());

		// Matched rows carry the queried address, so the delete removes every draft for that
		// address; when none exist the insert simply adds the first row.
		List<DraftItem> existing = getDraftForAddress(draftItem.getAddress());
		if (existing != null && existing.size() > 0) {
			deleteItemsForAddress(existing.get(0).getAddress());
		}
				
        ContentValues initialValues = new ContentValues();
        initialValues.put(NT_DRAFT, draftItem.getDraft());
        initialValues.put(NT_ADDRESS, draftItem.getAddress());
        
        long retval = mDb.insert(SMS_DRAFT_TABLE, null, initialValues);
        if(retval==-1){
        	Logger.d("", "##### Some error occurred");
        }
		// insert returns the new row id, or -1 when it fails; ids above 2147483647 would wrap in
		// the int cast.
		return (int)retval;
	}
	
	public List<DraftItem> getDraftForAddress(String address){
		Cursor cursor = this.mDb.rawQuery("select * from "+SMS_DRAFT_TABLE+" where "+NT_ADDRESS+" = ? order by id asc", new String[]{ address });
		return getDraftList(cursor);
	}
	
	private List<DraftItem> getDraftList(Cursor cursor){
		List<DraftItem> finalList = new ArrayList<DraftItem>();
		try{
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					finalList.add(createDraft(cursor));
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

	private DraftItem createDraft(Cursor c) {
		DraftItem draftItem = new DraftItem();
		// With select *, columns follow the create statement: 0 is id, 1 the draft text and 2 the
		// address.
		draftItem.setDraft(c.getString(1));
		draftItem.setAddress(c.getString(2));
		return draftItem;
	}

	public synchronized boolean deleteAll() {
		// True only if at least one row was removed, so an already empty table gives false.
		return ((this.mDb.delete(SMS_DRAFT_TABLE, null, null) > 0));
	}
	
	public synchronized boolean deleteItemsForAddress(String address) {
		int ret = this.mDb.delete(SMS_DRAFT_TABLE,NT_ADDRESS +" = ?",  new String[]{ address});
		return ret>0;
	}

}
