/*
 * Reads and writes text messages in the nt_messages table through one writable SQLiteDatabase,
 * which the constructor opens and keeps in mDb. Each list query hands its cursor to
 * getMessagesList. That method builds MessageItem objects with createMessage, which reads columns
 * by position, so the column order in SMS_MESSAGE_CREATE is part of the contract. Unread state is
 * held in nt_isnew as 1 or 0. getCountForAddress and clearCountForAddress use the same filter, so
 * clearing an address brings its count to zero. Rows in the 'Trash' folder are left out of the
 * grouped listing and the two total counts.
 */
package org.alvalix.velvalin.utils.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.nettalkcommon.utils.Logger;

/**
 * Database access helper for the stored messages. Provides saving, listing,
 * counting and deleting of messages.
 */
public class DbAdapter {

	public static final String SMS_MESSAGE_TABLE = "nt_messages";
	/**
	 * Creation dates are stored as text in this pattern and formatted with US conventions. The
	 * same mSdf writes them in saveMessage and parses them in createMessage, so rows written under
	 * an earlier pattern would no longer parse.
	 */
	private static final String DATE_SAVING_FORMAT = "MM d, yyyy HH:mm:ss";

	private static final String NT_ID = "id";
	private static final String NT_STATUS = "nt_status";
	private static final String NT_TYPE = "nt_type";
	private static final String NT_ADDRESS = "nt_address";
	private static final String NT_MESSAGE = "nt_message";
	private static final String NT_LATITUDE = "nt_latitude";
	private static final String NT_LONGITUDE = "nt_longitude";
	private static final String NT_FOLDER_NAME = "nt_folder_name";
	private static final String NT_CREATION_DATE = "nt_creation_date";
	private static final String NT_COMMENTS = "nt_comments";
	private static final String NT_EXTRA = "nt_extra";
	private static final String NT_ISNEW = "nt_isnew";

	/**
	 * The column order here fixes the positions 0 to 11 that createMessage reads after "select *".
	 * Adding a column anywhere but the end shifts every later index.
	 */
	public static final String SMS_MESSAGE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ SMS_MESSAGE_TABLE
			+ " ("
			+ NT_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ NT_STATUS
			+ " varchar(16), "
			+ NT_TYPE
			+ " int,"
			+ NT_ADDRESS
			+ " text,"
			+ NT_MESSAGE
			+ " text,"
			+ NT_LATITUDE
			+ " float,"
			+ NT_LONGITUDE
			+ "  float,"
			+ NT_FOLDER_NAME
			+ "  text,"
			+ NT_CREATION_DATE
			+ " datetime,"
			+ NT_COMMENTS
			+ " text," + NT_EXTRA + " text," + NT_ISNEW + " int );";

	/**
	 * The index on nt_address serves the per-address lookups, counts and deletes. DatabaseHelper
	 * runs it in its upgrade step for versions below 5, not in onCreate.
	 */
	public static final String SMS_MESSAGE_INDEX_CREATE = "CREATE INDEX "
			+ SMS_MESSAGE_TABLE + "_" + NT_ADDRESS + "_idx ON "
			+ SMS_MESSAGE_TABLE + "(" + NT_ADDRESS + ");";

	private static final String LOG_TAG = DbAdapter.class.getCanonicalName();

	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDb;
	private SimpleDateFormat mSdf = new SimpleDateFormat(DATE_SAVING_FORMAT,
			Locale.US);

	/**
	 * Constructor - takes the helper to allow the database to be
	 * opened/created
	 * 
	 * @param dbhelper
	 *            the helper that manages the database
	 * @param context
	 *            the Context within which to work
	 */
	public DbAdapter(DatabaseHelper dbhelper, Context context) {
		mDBHelper = dbhelper;
		// Opening here lets every query use mDb at once. Only messageExists reopens it after
		// close() has set mDb to null.
		open();
	}

	/**
	 * Open the database for reading and writing.
	 * 
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	private void open() throws SQLException {
		mDb = mDBHelper.getWritableDatabase();
	}

	public void close() {
		// Closing the helper closes the database it handed out. mDb is cleared so that
		// messageExists knows to open a fresh handle.
		mDBHelper.close();
		mDb = null;
	}

	private MessageItem createMessage(Cursor c) {
		MessageItem mesg = new MessageItem();
		mesg.setId(c.getInt(0));
		mesg.setStatus(c.getString(1));
		mesg.setType(c.getInt(2));
		mesg.setAddress(c.getString(3));
		String finalMessageText = EscapeChars.unescapeChars(c.getString(4));
		// MESSAGE STORED IN THE DB COMES WITH ESCAPE CHARACTERS
		// FINAL FORMAT WILL BE DISPLAYED BACK TO THE USER
		mesg.setMessageText(finalMessageText);
		mesg.setLatitude(c.getFloat(5));
		mesg.setLongitude(c.getFloat(6));
		mesg.setFolderName(c.getString(7));
		try {
			String date = c.getString(8);
			// A message saved without a date keeps the item's default date
			if (date != null) {
				mesg.setCreationDate(mSdf.parse(date));
			}
		} catch (ParseException e) {
			// A stored date that does not match DATE_SAVING_FORMAT is only logged, so the item
			// keeps its default date and the rest of the row still loads.
			Logger.d("", "##### Unable to convert message date");
		}
		mesg.setComments(c.getString(9));
		mesg.setExtras(c.getString(10));
		// Only the value 1 reads as new. This matches the 1 or 0 that saveMessage writes.
		mesg.setNew((c.getInt(11) == 1) ? true : false);
		return mesg;
	}

	private List<MessageItem> getMessagesList(Cursor c) {
		List<MessageItem> finalList = new ArrayList<MessageItem>();

		if (c != null) {
			try {
				// moveToFirst is false on an empty result, which gives an empty list. The finally
				// block closes the cursor even if createMessage throws, so callers never hold the
				// cursor.
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						finalList.add(createMessage(c));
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
	 * This returns the newest non-Trash message of each address, oldest conversation first.
	 * Example: address A has ids 1 and 4 and address B has id 3, so the result is ids 3 then 4. If
	 * id 4 were in Trash, the subquery would pick 1 for A, giving ids 1 then 3.
	 */
	public List<MessageItem> getGroupedMessages() {
		// Group by name/address.
		Cursor c = mDb
				.rawQuery(
						"select * from "
								+ SMS_MESSAGE_TABLE
								+ " where ifnull(nt_folder_name, '') != 'Trash' "
								+ "and id in (select max(id) from nt_messages where ifnull(nt_folder_name, '') != 'Trash' "
								+ "GROUP BY nt_address) order by id asc", null);
		return getMessagesList(c);
	}

	public List<MessageItem> getMessagesForAddress(String address) {
		// Return messages for specific address.
		Cursor c = mDb.rawQuery("select * from " + SMS_MESSAGE_TABLE
				+ " where " + NT_ADDRESS + " = ? order by " + NT_ID + " asc",
				new String[] { address });
		return getMessagesList(c);
	}

	public List<MessageItem> getLatestMessageForAddress(String address) {
		// Return the latest message for specific address.
		Cursor c = mDb.rawQuery("select * from " + SMS_MESSAGE_TABLE
				+ " where " + NT_ADDRESS + " = ? order by " + NT_ID
				+ " desc limit 1", new String[] { address });
		return getMessagesList(c);
	}

	/**
	 * The bare columns of this grouped "select *" come from one row of each address group as
	 * SQLite chooses it, so that row need not be the newest. Trash rows are included here, unlike
	 * in getGroupedMessages.
	 */
	public List<MessageItem> getFrequentMessages() {
		// One message per address, newest ids first.
		Cursor c = mDb.rawQuery("select * from " + SMS_MESSAGE_TABLE
				+ " group by " + NT_ADDRESS + " order by "
				+ NT_ID + " desc", null);
		return getMessagesList(c);
	}

	/**
	 * This counts only new messages of types 1, 2 and 4 for the address. count(*) always gives one
	 * row, so the loop runs once, and 0 remains only when the cursor is null or empty.
	 */
	public int getCountForAddress(String address) {
		Cursor c = mDb
				.rawQuery(
						"select count(*) from nt_messages where nt_address = ? and nt_isnew = 1 and (nt_type = 1 or nt_type = 2 or nt_type = 4 )",
						new String[] { address });

		int retval = 0;
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						retval = c.getInt(0);
						c.moveToNext();
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return retval;
	}

	/**
	 * This marks as read exactly the rows that getCountForAddress counts, so the two filters must
	 * change together. It returns the number of rows updated, which is 0 when nothing was new.
	 */
	public int clearCountForAddress(String address) {
		ContentValues read = new ContentValues();
		read.put(NT_ISNEW, 0);
		return mDb
				.update("nt_messages",
						read,
						"nt_address = ? and nt_isnew = 1 and (nt_type = 1 or nt_type = 2 or nt_type = 4)",
						new String[] { address });
	}

	/**
	 * Returns the first column of the first row, or 0 when the query yields no row. The cursor is
	 * closed in finally even if getInt throws.
	 */
	private int makeQueryForInt(String query) {
		Cursor c = null;

		int retval = 0;
		try {
			c = mDb.rawQuery(query, null);
			if (c != null) {
				if (c.moveToFirst()) {
					retval = c.getInt(0);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return retval;
	}

	/**
	 * Unlike getCountForAddress, this counts new messages of every type and every address. A NULL
	 * folder counts as not Trash through ifnull.
	 */
	public int getUnreadMessageCount() {
		return makeQueryForInt("select count(*) " + " from " + "nt_messages"
				+ " where ifnull(nt_folder_name, '') != 'Trash' "
				+ "and nt_isnew == 1");
	}

	public int getTotalMessageCount() {
		return makeQueryForInt("select count(*) " + " from " + "nt_messages"
				+ " where ifnull(nt_folder_name, '') != 'Trash'");
	}

	/**
	 * max(id) covers the whole table, Trash included, so it gives the largest id still stored.
	 */
	public long getMaxSmsId() {
		Cursor c = null;
		long retval = 0;
		try {
			c = mDb.rawQuery("select max(id) from nt_messages", null);
			if (c != null && c.moveToFirst()) {
				retval = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return retval;
	}

	/**
	 * The argument is compared with the local row id. A missing row leaves the cursor empty and
	 * returns false.
	 */
	public boolean messageExists(long smsIdSMContentProvider) {
		Cursor c = null;
		boolean retval = false;
		try {
			// A handle cleared by close() is reopened here, so this method also works after close.
			if (mDb == null) {
				open();
			}
			c = mDb.rawQuery("select id from nt_messages where id = ?",
					new String[] { String.valueOf(smsIdSMContentProvider) });
			if (c != null && c.moveToFirst()) {
				if (c.isNull(0)) {
					retval = false;
				} else {
					long smsId = c.getLong(0);
					if (smsId == smsIdSMContentProvider)
						retval = true;
				}
			}
		} catch (Exception ex) {
			// A failing query (e.g. a missing table) counts as not found.
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return retval;
	}

	/**
	 * The lock is this adapter instance. Saves through other DbAdapter objects are not ordered
	 * against these.
	 */
	public synchronized int saveMessage(MessageItem msgItem) {
		Logger.d("", "####### Will try to save the message: " + msgItem);
		ContentValues initialValues = new ContentValues();
		initialValues.put(NT_STATUS, msgItem.getStatus());
		initialValues.put(NT_TYPE, msgItem.getType());
		initialValues.put(NT_ADDRESS, msgItem.getAddress());
		String finalMessageText = EscapeChars.unescapeChars(msgItem
				.getMessageText());
		initialValues.put(NT_MESSAGE, finalMessageText);
		initialValues.put(NT_LATITUDE, msgItem.getLatitude());
		initialValues.put(NT_LONGITUDE, msgItem.getLongitude());
		initialValues.put(NT_FOLDER_NAME, msgItem.getFolderName());
		initialValues.put(NT_ISNEW, msgItem.isNew() ? 1 : 0);
		// A null creation date leaves the column NULL. createMessage then keeps the item's default
		// date.
		if (msgItem.getCreationDate() != null) {
			String toSaveDate = mSdf.format(msgItem.getCreationDate());
			initialValues.put(NT_CREATION_DATE, toSaveDate);
		}
		initialValues.put(NT_COMMENTS, msgItem.getComment());
		initialValues.put(NT_EXTRA, msgItem.getExtras());

		Logger.i(LOG_TAG, "###### Inserting new message.");
		// insert returns the new row id, or -1 on failure. The cast to int keeps -1 and is exact
		// while ids stay below 2^31.
		long retval = mDb.insert(SMS_MESSAGE_TABLE, null, initialValues);
		if (retval == -1) {
			Logger.d(LOG_TAG, "##### Some error occurred");
		}

		return (int) retval;
	}

	/**
	 * Delete every smsMessage
	 * 
	 * @return true if anything was deleted, false otherwise
	 */
	public synchronized boolean deleteAllMessages() {
		boolean retval = false;

		// A null where clause deletes every row and returns how many were removed, so an already
		// empty table gives false.
		if (mDb.delete(SMS_MESSAGE_TABLE, null, null) > 0) {
			retval = true;
		}

		return retval;
	}

	/**
	 * Delete the messages for the given address
	 * 
	 * @param address
	 *            address whose messages are deleted
	 * @return true if deleted, false otherwise
	 */
	public synchronized boolean deleteMessages(String address) {
		// The address is bound as a value, so its characters match literally. The method returns
		// true only when at least one row was removed.
		int ret = mDb.delete(SMS_MESSAGE_TABLE, NT_ADDRESS + " = ?",
				new String[] { address });
		return ret > 0;
	}

	/**
	 * Deletes the row with this primary key. It returns false when no such id exists.
	 */
	public synchronized boolean deleteMessagesById(int msg_id) {
		int ret = mDb.delete(SMS_MESSAGE_TABLE, NT_ID + " = ?",
				new String[] { Integer.toString(msg_id) });
		return ret > 0;
	}
}
