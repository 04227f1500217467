/*
 * Stores one public key and its status flag per address in the nt_crypto table. The constructor
 * makes its own DatabaseHelper and opens a writable database. addPublicKey replaces an address's
 * entry in three steps: it reads the existing rows with getPublicKeyForAddress, deletes them with
 * deleteItemsForAddress, then inserts the new row. Lookups therefore normally return at most one
 * key. getPublicKeyList builds PublicKeyItem objects from the cursor through createPublicKey,
 * which reads columns by position.
 */
package org.alvalix.velvalin.utils.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.models.PublicKeyItem;
import org.alvalix.nettalkcommon.utils.Logger;

public class DbAdapterCrypto {

	public static final String SMS_CRYPTO_TABLE = "nt_crypto";

	private static final String NT_ID = "id";
	private static final String NT_PUBLIC_KEY = "nt_public_key";
	private static final String NT_STATUS = "nt_status";
	private static final String NT_ADDRESS = "nt_address";

	/**
	 * The column order id, nt_public_key, nt_status, nt_address fixes the indexes 1 to 3 that
	 * createPublicKey reads.
	 */
	public static final String SMS_CRYPTO_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ SMS_CRYPTO_TABLE + " (" + NT_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + NT_PUBLIC_KEY
			+ " TEXT, " + NT_STATUS + " INT," + NT_ADDRESS + " text);";

	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDb;

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public DbAdapterCrypto(Context ctx) {
		mDBHelper = new DatabaseHelper(ctx);
		// The helper's open() creates or upgrades the database the first time it is used.
		mDb = mDBHelper.open();
	}

	public int addPublicKey(PublicKeyItem pubKeyItem) {
		Logger.d("", "####### Will try to save the public key: "
				+ pubKeyItem.toString());
		List<PublicKeyItem> existing = getPublicKeyForAddress(pubKeyItem
				.getAddress());
		// Any stored key for this address is removed first, so adding a key again overwrites it
		// instead of keeping two rows.
		if (existing != null && existing.size() > 0) {
			deleteItemsForAddress(existing.get(0).getAddress());
		}
		ContentValues initialValues = new ContentValues();
		initialValues.put(NT_PUBLIC_KEY, pubKeyItem.getPublicKey());
		initialValues.put(NT_ADDRESS, pubKeyItem.getAddress());
		// The boolean status is stored as 1 or 0. createPublicKey turns only 1 back into true.
		initialValues.put(NT_STATUS, pubKeyItem.getStatus() ? 1 : 0);
		Logger.i("", "###### Inserting new message.");
		// The result is the new row id, or -1 when the insert fails.
		long retval = mDb.insert(SMS_CRYPTO_TABLE, null, initialValues);
		if (retval == -1) {
			Logger.d("", "##### Some error occurred");
		}

		return (int) retval;
	}

	private PublicKeyItem createPublicKey(Cursor c) {
		PublicKeyItem publicKeyItem = new PublicKeyItem();
		// Column 0, the id, is skipped, so the items carry no row id.
		publicKeyItem.setPublicKey((c.getString(1)));
		publicKeyItem.setStatus(c.getInt(2) == 1 ? true : false);
		publicKeyItem.setAddress(c.getString(3));
		return publicKeyItem;
	}

	private List<PublicKeyItem> getPublicKeyList(Cursor c) {
		List<PublicKeyItem> finalList = new ArrayList<PublicKeyItem>();

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						finalList.add(createPublicKey(c));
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
	 * Keys come back oldest first. An address with no key gives an empty list.
	 */
	public List<PublicKeyItem> getPublicKeyForAddress(String address) {
		// Return public keys for specific address.
		Cursor c = mDb.rawQuery("select * from " + SMS_CRYPTO_TABLE
				+ " where " + NT_ADDRESS + " = ? order by " + NT_ID + " asc",
				new String[] { address });
		return getPublicKeyList(c);
	}

	public synchronized boolean deleteAll() {
		boolean retval = false;

		if (mDb.delete(SMS_CRYPTO_TABLE, null, null) > 0) {
			retval = true;
		}

		return retval;
	}

	/**
	 * Delete the public keys for the given address
	 * 
	 * @param address
	 *            address whose entries are deleted
	 * @return true if deleted, false otherwise
	 */
	public synchronized boolean deleteItemsForAddress(String address) {
		// Returns true only if at least one key row for the address was removed.
		int ret = mDb.delete(SMS_CRYPTO_TABLE, NT_ADDRESS + " = ?",
				new String[] { address });
		return ret > 0;
	}
}
