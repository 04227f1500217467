/*
 * Defines the schema of an unread-count table, with an integer count and an address on each row,
 * and opens a database through its own DatabaseHelper. It has no queries or writes of its own.
 */
package org.alvalix.velvalin.utils.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DbAdapterMessageCount {

	private static final String NT_ID = "id";
	private static final String NT_UNREAD_COUNT = "nt_unread_count";
	private static final String NT_ADDRESS = "nt_address";

	private static final String SMS_MESSAGE_COUNT_TABLE = "nt_message_count";

	public static final String SMS_MESSAGE_COUNT_CREATE = "CREATE TABLE IF NOT EXISTS "+SMS_MESSAGE_COUNT_TABLE+" (" + NT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NT_UNREAD_COUNT
			+ " INT, " + NT_ADDRESS + " text" + ");";

	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDb;

	public DbAdapterMessageCount(Context ctx) {
		this.mDBHelper = new DatabaseHelper(ctx);
		this.mDb = mDBHelper.open();
	}

	
}
