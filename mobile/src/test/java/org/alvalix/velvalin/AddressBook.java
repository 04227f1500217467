package org.alvalix.velvalin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The device's address book for the tests: a small contacts provider under ContactsContract's
 * authority holding raw contacts and their name, phone, e-mail and photo rows, answering the
 * queries ContactService makes and serving a contact's vCard as the contacts app shares it.
 */
public class AddressBook extends ContentProvider {

    /** While set, queries wait for it: the book is still loading. */
    public volatile CountDownLatch gate;
    private final List<ContentValues> mData = new ArrayList<>();
    private final Map<String, String> mCards = new HashMap<>();
    private long mNextId = 1;

    public static AddressBook install() {
        return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Adds a contact with one phone and e-mail (either may be null) as the contacts app would. */
    public void add(String name, String phone, String email) {
        Uri raw = insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long id = ContentUris.parseId(raw);
        insert(ContactsContract.Data.CONTENT_URI, row(id, StructuredName.CONTENT_ITEM_TYPE, name));
        if (phone != null) {
            insert(ContactsContract.Data.CONTENT_URI, row(id, Phone.CONTENT_ITEM_TYPE, phone));
        }
        if (email != null) {
            insert(ContactsContract.Data.CONTENT_URI, row(id, Email.CONTENT_ITEM_TYPE, email));
        }
    }

    /** The vCard URI the contacts app shares for a card. */
    public Uri share(String key, String vcard) {
        mCards.put(key, vcard);
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key);
    }

    /** The data rows of one MIME type, values in data1. */
    public List<String> values(String mimeType) {
        List<String> out = new ArrayList<>();
        for (ContentValues each : mData) {
            if (mimeType.equals(each.getAsString(ContactsContract.Data.MIMETYPE))) {
                out.add(each.getAsString("data1"));
            }
        }
        return out;
    }

    public boolean hasPhoto() {
        for (ContentValues each : mData) {
            if (each.getAsByteArray("data15") != null) {
                return true;
            }
        }
        return false;
    }

    private static ContentValues row(long id, String mimeType, String value) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put("data1", value);
        return values;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = mNextId++;
        if (uri.getPath().startsWith("/data")) {
            mData.add(new ContentValues(values));
        }
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        try {
            CountDownLatch wait = gate;
            if (wait != null) {
                wait.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String path = uri.getPath();
        String kind = path.equals("/data/phones") ? Phone.CONTENT_ITEM_TYPE
                : path.equals("/data/emails") ? Email.CONTENT_ITEM_TYPE : StructuredName.CONTENT_ITEM_TYPE;
        MatrixCursor cursor = new MatrixCursor(projection);
        synchronized (this) {
            for (ContentValues each : mData) {
                if (!kind.equals(each.getAsString(ContactsContract.Data.MIMETYPE))) {
                    continue;
                }
                long id = each.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    out[i] = column.equals("_id") || column.equals("contact_id") ? id
                            : column.equals("display_name") ? nameOf(id) : each.get(column);
                }
                cursor.addRow(out);
            }
        }
        return cursor;
    }

    private String nameOf(long id) {
        for (ContentValues each : mData) {
            if (StructuredName.CONTENT_ITEM_TYPE.equals(each.getAsString(ContactsContract.Data.MIMETYPE))
                    && each.getAsLong(ContactsContract.Data.RAW_CONTACT_ID) == id) {
                return each.getAsString("data1");
            }
        }
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        try {
            byte[] card = mCards.get(uri.getLastPathSegment()).getBytes("UTF-8");
            File file = File.createTempFile("card", ".vcf");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(card);
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, card.length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
