/*
 * Keeps one delay value per address in the nt_delay table. Each instance makes its own
 * DatabaseHelper and opens a writable database in the constructor. saveDelay replaces an address's
 * entry in three steps: it reads the existing rows with getDelayForAddress, deletes them with
 * deleteItemsForAddress, then inserts the new row. As a result, lookups normally see at most one
 * row. getDelayList converts cursors into DelayItem objects through createDelay, which reads
 * columns by position.
 */
package org.alvalix.velvalin.utils.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.models.DelayItem;
import org.alvalix.nettalkcommon.utils.Logger;

public class DbAdapterDelay {

	public static final String SMS_DELAY_TABLE = "nt_delay";

	private static final String NT_ID = "id";
	private static final String NT_DELAY = "nt_delay";
	private static final String NT_ADDRESS = "nt_address";

	/**
	 * The column order id, nt_delay, nt_address fixes the indexes 1 and 2 that createDelay reads.
	 */
	public static final String SMS_DELAY_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ SMS_DELAY_TABLE + " (" + NT_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + NT_DELAY + " INT, "
			+ NT_ADDRESS + " text);";

	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDb;

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public DbAdapterDelay(Context ctx) {
		mDBHelper = new DatabaseHelper(ctx);
		// The helper's open() creates or upgrades the database the first time it is used.
		mDb = mDBHelper.open();
	}

	public int saveDelay(DelayItem delItem) {
		Logger.d("", "####### Will try to save the message: "
				+ delItem.toString());
		List<DelayItem> existing = getDelayForAddress(delItem.getAddress());
		// Earlier rows for this address are deleted before the insert, so saving twice leaves one
		// row holding the latest delay.
		if(existing != null && existing.size() > 0){
			deleteItemsForAddress(existing.get(0).getAddress());
		}
		ContentValues initialValues = new ContentValues();

		initialValues.put(NT_DELAY, delItem.getDelay());
		initialValues.put(NT_ADDRESS, delItem.getAddress());

		Logger.i("", "###### Inserting new message.");
		// The result is the new row id, or -1 when the insert fails.
		long retval = mDb.insert(SMS_DELAY_TABLE, null, initialValues);

		if (retval == -1) {
			Logger.d("", "##### Some error occurred");
		}

		return (int) retval;
	}

	private DelayItem createDelay(Cursor c) {
		DelayItem delayItem = new DelayItem();
		// Column 0, the id, is skipped, so the items carry no row id.
		delayItem.setDelay(c.getInt(1));
		delayItem.setAddress(c.getString(2));
		return delayItem;
	}

	private List<DelayItem> getDelayList(Cursor c) {
		List<DelayItem> finalList = new ArrayList<DelayItem>();

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						finalList.add(createDelay(c));
						c.moveToNext();
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return finalList;
	}

	/**
	 * Rows come back oldest first. An unknown address gives an empty list, not null.
	 */
	public List<DelayItem> getDelayForAddress(String address) {
		// Return delay entries for specific address.
		Cursor c = mDb.rawQuery("select * from " + SMS_DELAY_TABLE + " where "
				+ NT_ADDRESS + " = ? order by " + NT_ID + " asc",
				new String[] { address });
		return getDelayList(c);
	}

	public synchronized boolean deleteAll() {
		boolean retval = false;

		// Returns true only when the table held rows before the delete.
		if (mDb.delete(SMS_DELAY_TABLE, null, null) > 0) {
			retval = true;
		}

		return retval;
	}

	/**
	 * Delete the delay entries for the given address
	 * 
	 * @param address
	 *            address whose entries are deleted
	 * @return true if deleted, false otherwise
	 */
	public synchronized boolean deleteItemsForAddress(String address) {
		int ret = mDb.delete(SMS_DELAY_TABLE, NT_ADDRESS + " = ?",
				new String[] { address });
		return ret > 0;
	}
}
