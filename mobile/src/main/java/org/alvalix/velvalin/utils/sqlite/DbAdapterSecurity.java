/*
 * Keeps one security record per address, made of an integer type, the address and a pin string.
 * saveSecurity reads the existing rows through getSecurityForAddress, removes them with
 * deleteItemsForAddress and inserts the new record, so lookups normally return a one-item list.
 * getSecurityList walks the cursor, builds each item with createSecurity and closes the cursor in
 * a finally block.
 */
package org.alvalix.velvalin.utils.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.models.SecurityItem;
import org.alvalix.nettalkcommon.utils.Logger;

public class DbAdapterSecurity {
    private static final String LOG_TAG = DbAdapter.class.getCanonicalName();

	private static final String NT_ID = "id";
	private static final String NT_TYPE = "nt_type";
	private static final String NT_ADDRESS = "nt_address";
	private static final String NT_PIN = "nt_pin";

	public static final String SMS_SECURITY_TABLE = "nt_security";

	public static final String SMS_SECURITY_CREATE = "CREATE TABLE IF NOT EXISTS "+SMS_SECURITY_TABLE+" (" + NT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NT_TYPE
			+ " INT, " + NT_ADDRESS + " text," + NT_PIN + " text" + ");";

	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDb;

	public DbAdapterSecurity(Context ctx) {
		this.mDBHelper = new DatabaseHelper(ctx);
		this.mDb = mDBHelper.open();
	}

	public int saveSecurity(SecurityItem securityItem){
		Logger.d("", "####### Will try to save the message: "
				+ securityItem.toString());
		List<SecurityItem> existing = getSecurityForAddress(securityItem.getAddress());
		if (existing != null && existing.size() > 0) {
			// The stored address equals the queried one, so this removes every record for the
			// address, not just the first.
			deleteItemsForAddress(existing.get(0).getAddress());
		}
		
        ContentValues initialValues = new ContentValues();
        initialValues.put(NT_TYPE, securityItem.getType());
        initialValues.put(NT_ADDRESS, securityItem.getAddress());
        initialValues.put(NT_PIN, securityItem.getPin());

		Logger.i(LOG_TAG, "###### Inserting new message.");
        long retval = mDb.insert(SMS_SECURITY_TABLE, null, initialValues);
        if(retval==-1){
        	Logger.d(LOG_TAG, "##### Some error occurred");
        }
		// This is the row id from insert, or -1 when the insert fails; the int cast would wrap ids
		// above 2147483647.
		return (int)retval;
	}
	
	public List<SecurityItem> getSecurityForAddress(String address){
		// Ascending id order puts the oldest record first when more than one exists.
		Cursor cursor = this.mDb.rawQuery("select * from "+SMS_SECURITY_TABLE+" where "+NT_ADDRESS+" = ? order by id asc", new String[]{ address });
		return getSecurityList(cursor);
	}
	
	private List<SecurityItem> getSecurityList(Cursor cursor){
		List<SecurityItem> finalList = new ArrayList<SecurityItem>();
		try{
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					finalList.add(createSecurity(cursor));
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
	
	private SecurityItem createSecurity(Cursor c) {
		SecurityItem securityItem = new SecurityItem();
		// select * returns columns in create order (0 id, 1 type, 2 address, 3 pin), and these
		// indexes depend on that order.
		securityItem.setType(c.getInt(1));
		securityItem.setAddress(c.getString(2));
		securityItem.setPin(c.getString(3));
		return securityItem;
	}

	public synchronized boolean deleteAll() {
		return ((this.mDb.delete(SMS_SECURITY_TABLE, null, null) > 0));
	}
	
	public synchronized boolean deleteItemsForAddress(String address) {
		// Records are matched by address alone, not by type, so every record stored for the
		// address is removed.
		int ret = this.mDb.delete(SMS_SECURITY_TABLE,NT_ADDRESS +" = ?",  new String[]{  address });
		return ret>0;
	}
	

}
