/*
 * Keeps one blocked-state value per address in the nt_block table. Each instance makes its own
 * DatabaseHelper and opens a writable database in the constructor. saveBlock replaces an address's
 * entry in three steps: it finds the existing rows with getBlockForAddress, removes them with
 * deleteItemsForAddress, then inserts the new row. As a result, reads normally see at most one row
 * per address. getBlockList turns query cursors into BlockItem objects, which createBlock fills
 * from positional columns.
 */
package org.alvalix.velvalin.utils.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.models.BlockItem;
import org.alvalix.nettalkcommon.utils.Logger;

public class DbAdapterBlock {

	public static final String SMS_BLOCK_TABLE = "nt_block";

	private static final String NT_ID = "id";
	private static final String NT_BLOCK = "nt_block";
	private static final String NT_ADDRESS = "nt_address";

	/**
	 * The column order id, nt_block, nt_address fixes the indexes 1 and 2 that createBlock reads.
	 */
	public static final String SMS_BLOCK_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ SMS_BLOCK_TABLE + " (" + NT_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + NT_BLOCK + " INT, "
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
	public DbAdapterBlock(Context ctx) {
		mDBHelper = new DatabaseHelper(ctx);
		// The helper's open() creates or upgrades the database the first time it is used.
		mDb = mDBHelper.open();
	}

	public int saveBlock(BlockItem bloItem) {
		Logger.d("", "####### Will try to save the message: "
				+ bloItem.toString());
		// Earlier rows for this address are deleted before the insert, so saving twice leaves a
		// single row with the latest state.
		List<BlockItem> existing = getBlockForAddress(bloItem.getAddress());
		if(existing != null && existing.size() > 0){
			deleteItemsForAddress(existing.get(0).getAddress());
		}
		ContentValues initialValues = new ContentValues();

		initialValues.put(NT_BLOCK, bloItem.getBlockedState());
		initialValues.put(NT_ADDRESS, bloItem.getAddress());

		Logger.i("", "###### Inserting new message.");
		// The result is the new row id, or -1 when the insert fails.
		long retval = mDb.insert(SMS_BLOCK_TABLE, null, initialValues);

		if (retval == -1) {
			Logger.d("", "##### Some error occurred");
		}

		return (int) retval;
	}

	private BlockItem createBlock(Cursor c) {
		BlockItem blockItem = new BlockItem();
		// Column 0, the id, is skipped, so the items carry no row id.
		blockItem.setBlock(c.getInt(1));
		blockItem.setAddress(c.getString(2));
		return blockItem;
	}

	private List<BlockItem> getBlockList(Cursor c) {
		List<BlockItem> finalList = new ArrayList<BlockItem>();

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						finalList.add(createBlock(c));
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
	public List<BlockItem> getBlockForAddress(String address) {
		// Return block entries for specific address.
		Cursor c = mDb.rawQuery("select * from " + SMS_BLOCK_TABLE + " where "
				+ NT_ADDRESS + " = ? order by " + NT_ID + " asc",
				new String[] { address });
		return getBlockList(c);
	}

	public synchronized boolean deleteAll() {
		boolean retval = false;

		// Returns true only when the table held rows before the delete.
		if (mDb.delete(SMS_BLOCK_TABLE, null, null) > 0) {
			retval = true;
		}

		return retval;
	}

	/**
	 * Delete the block entries for the given address
	 * 
	 * @param address
	 *            address whose entries are deleted
	 * @return true if deleted, false otherwise
	 */
	public synchronized boolean deleteItemsForAddress(String address) {
		int ret = mDb.delete(SMS_BLOCK_TABLE, NT_ADDRESS + " = ?",
				new String[] { address });
		return ret > 0;
	}
}
