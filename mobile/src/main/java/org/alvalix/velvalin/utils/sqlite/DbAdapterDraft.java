package org.alvalix.velvalin.utils.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.models.DraftItem;
import org.alvalix.nettalkcommon.utils.Logger;

/**
 * Keeps at most one draft per address, because saveDraft removes earlier rows for that address
 * before it inserts.
 */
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

	public int saveDraft(DraftItem message){
		Logger.d("", "####### Will try to save the message: "
				+ message.toString());

		// Any existing rows for this address are deleted first, so saving again replaces the draft
		// and the new row gets a new id.
		List<DraftItem> foundMessages = getDraftForAddress(message.getAddress());
		if (foundMessages != null && foundMessages.size() > 0) {
			deleteItemsForAddress(foundMessages.get(0).getAddress());
		}
				
        ContentValues initialValues = new ContentValues();
        initialValues.put(NT_DRAFT, message.getDraft());
        initialValues.put(NT_ADDRESS, message.getAddress());
        
        long retval = mDb.insert(SMS_DRAFT_TABLE, null, initialValues);
        if(retval==-1){
        	Logger.d("", "##### Some error occurred");
        }
		// insert returns the new row id, or -1 on failure. The id is narrowed to int, so callers
		// check for -1.
		return (int)retval;
	}
	
	public List<DraftItem> getDraftForAddress(String address){
		Cursor messages = this.mDb.rawQuery("select * from "+SMS_DRAFT_TABLE+" where "+NT_ADDRESS+" = ? order by id asc", new String[]{ address });
		return getBlockList(messages);
	}
	
	private List<DraftItem> getBlockList(Cursor messages){
		List<DraftItem> finalList = new ArrayList<DraftItem>();
		try{
			// A null or empty cursor gives an empty list, never null. The cursor is closed on
			// every path.
			if (messages != null && messages.moveToFirst()) {
				while (!messages.isAfterLast()) {
					DraftItem mesg = createBlock(messages);
					finalList.add(mesg);
					messages.moveToNext();				
				}
			}
		}finally{
			//release
			if(messages!=null){
				messages.close();
			}
		}
		return finalList;
	}

	private DraftItem createBlock(Cursor c) {
		DraftItem message = new DraftItem();
		// Column positions follow SMS_DRAFT_CREATE: 0 id, 1 nt_draft, 2 nt_address. Reordering the
		// create statement breaks these reads.
		message.setDraft(c.getString(1));
		message.setAddress(c.getString(2));
		return message;
	}

	public synchronized boolean deleteAll() {
		return ((this.mDb.delete(SMS_DRAFT_TABLE, null, null) > 0));
	}
	
	public synchronized boolean deleteItemsForAddress(String address) {
		int ret = this.mDb.delete(SMS_DRAFT_TABLE,NT_ADDRESS +" = ?",  new String[]{ address});
		return ret>0;
	}

}
