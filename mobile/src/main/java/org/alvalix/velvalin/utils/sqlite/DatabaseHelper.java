package org.alvalix.velvalin.utils.sqlite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes Android call onUpgrade on existing installs. Fresh installs only run
     * onCreate, so onCreate must always build the latest schema.
     */
    private final static int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "velvalin_sms";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds every table at the current version in one pass. IF NOT EXISTS lets the upgrade
     * fallback run these statements again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DbAdapter.SMS_MESSAGE_CREATE);
        db.execSQL("CREATE TABLE IF NOT EXISTS nt_security (id INTEGER PRIMARY KEY AUTOINCREMENT, nt_type INT, nt_address text,nt_pin text);");
        db.execSQL(DbAdapterDelay.SMS_DELAY_CREATE);
        db.execSQL(DbAdapterBlock.SMS_BLOCK_CREATE);
        db.execSQL("CREATE TABLE IF NOT EXISTS nt_roster (id INTEGER PRIMARY KEY AUTOINCREMENT, nt_jid varchar(30), nt_display_name text,nt_presence INT );");
        db.execSQL("CREATE TABLE IF NOT EXISTS nt_roster_avatar (id INTEGER PRIMARY KEY AUTOINCREMENT, nt_jid varchar(30), nt_photo BLOB );");
        db.execSQL(DbAdapterCrypto.SMS_CRYPTO_CREATE);
        db.execSQL("CREATE TABLE IF NOT EXISTS nt_draft (id INTEGER PRIMARY KEY AUTOINCREMENT, nt_draft text, nt_address text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs when the install is older than its version, so an upgrade across several
        // versions applies every step in turn. An upgrade from version 6 on, which no step covers,
        // drops and rebuilds all tables, losing every stored row.
        if (oldVersion < 2) {
            db.execSQL(DbAdapterCrypto.SMS_CRYPTO_CREATE);
        }
        if (oldVersion < 5) {
            // Roster rows are discarded here, and the table is rebuilt empty.
            db.execSQL("DROP TABLE IF EXISTS nt_roster");
            db.execSQL("CREATE TABLE IF NOT EXISTS nt_roster (id INTEGER PRIMARY KEY AUTOINCREMENT, nt_jid varchar(30), nt_display_name text,nt_presence INT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS nt_roster_avatar (id INTEGER PRIMARY KEY AUTOINCREMENT, nt_jid varchar(30), nt_photo BLOB );");

            // These CREATE INDEX statements lack IF NOT EXISTS and throw if the index is already
            // present.
            db.execSQL("CREATE INDEX nt_roster_nt_jid_idx ON nt_roster(nt_jid);");
            db.execSQL(DbAdapter.SMS_MESSAGE_INDEX_CREATE);
            db.execSQL("CREATE INDEX nt_roster_avatar_nt_jid_idx ON nt_roster_avatar(nt_jid);");
        }
        if (oldVersion < 6) {
            db.execSQL("CREATE TABLE IF NOT EXISTS nt_draft (id INTEGER PRIMARY KEY AUTOINCREMENT, nt_draft text, nt_address text);");
        } else {
            db.execSQL("DROP TABLE IF EXISTS " + DbAdapter.SMS_MESSAGE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS nt_security");
            db.execSQL("DROP TABLE IF EXISTS " + DbAdapterDelay.SMS_DELAY_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DbAdapterBlock.SMS_BLOCK_TABLE);
            db.execSQL("DROP TABLE IF EXISTS nt_roster");
            db.execSQL("DROP TABLE IF EXISTS nt_roster_avatar");
            db.execSQL("DROP TABLE IF EXISTS " + DbAdapterCrypto.SMS_CRYPTO_TABLE);
            db.execSQL("DROP TABLE IF EXISTS nt_draft");
            onCreate(db);
        }
    }

    /**
     * Open the database for reading and writing, creating or upgrading it
     * if needed.
     * 
     * @return the writable database
     * @throws SQLException if the database could be neither opened or created
     */
    public SQLiteDatabase open() throws SQLException {
        return getWritableDatabase();
    }

    /**
     * Close the database
     */
    @Override
    public void close() {
        super.close();
    }
}
