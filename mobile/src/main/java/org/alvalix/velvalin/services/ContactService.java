package org.alvalix.velvalin.services;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.models.Contact;
import org.alvalix.velvalin.models.Email;
import org.alvalix.velvalin.models.PhoneNumber;
import org.alvalix.velvalin.utils.ObservableObject;
import org.alvalix.nettalkcommon.utils.Logger;

/**
 * The device address book, read through ContactsContract. Loading runs on a background thread;
 * the result is published on the main thread, then observers are notified and the application
 * broadcasts that the contacts state changed (a deferred contact upload waits for that).
 */
public class ContactService extends BaseService
{
    private static final String TAG = ContactService.class.getCanonicalName();

    /**
     * The loaded contacts, sorted by name. The list is replaced as a whole on every load and is
     * empty, never null, before the first one.
     */
    public static class ObservableContacts extends ObservableObject
    {
        private volatile List<Contact> mList = Collections.emptyList();

        public List<Contact> getList()
        {
            return mList;
        }

        private void setList(List<Contact> list)
        {
            mList = Collections.unmodifiableList(list);
            setChangedAndNotifyObservers(mList);
        }
    }

    private final ObservableContacts mObservableContacts = new ObservableContacts();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mReady;
    private boolean mLoading;
    private boolean mReloadPending;
    private ContentObserver mObserver;

    public ContactService()
    {
        super(Messanger.getAppContext());
    }

    /**
     * Starts following changes of the address book, which trigger a reload. Returns false when
     * there is no application context to read it with.
     */
    public boolean start()
    {
        if (mContext == null) {
            return false;
        }
        if (mObserver == null) {
            mObserver = new ContentObserver(mMainHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    load(true);
                }
            };
            try {
                mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
            } catch (Exception e) {
                Logger.d(TAG, "Unable to observe the contacts: " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Reads the address book in the background. With force false an already loaded book is kept.
     * A request made while a load runs is coalesced into one more load afterwards.
     */
    public void load(boolean force)
    {
        if (mContext == null || (!force && mReady)) {
            return;
        }
        synchronized (this) {
            if (mLoading) {
                mReloadPending = true;
                return;
            }
            mLoading = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Contact> contacts = readContacts();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        publish(contacts);
                    }
                });
            }
        }, "ContactService-load").start();
    }

    public boolean isReady()
    {
        return mReady;
    }

    public ObservableContacts getObservableContacts()
    {
        return mObservableContacts;
    }

    /**
     * The first contact with a number of the same digits. Numbers of ten digits or more match on
     * their last ten digits, so "+1 (212) 555-0100" finds "2125550100". Null for null, empty or
     * digitless input, or no match.
     */
    public Contact getContactByPhoneNumber(String number)
    {
        String wanted = digitsOf(number);
        if (wanted.length() == 0) {
            return null;
        }
        for (Contact each : mObservableContacts.getList()) {
            for (PhoneNumber eachNumber : each.getPhoneNumbers()) {
                if (sameNumber(wanted, digitsOf(eachNumber.getNumber()))) {
                    return each;
                }
            }
        }
        return null;
    }

    /**
     * The first contact with this e-mail address, ignoring case and surrounding blanks. Null for
     * null or empty input, or no match.
     */
    public Contact getContactByEmail(String email)
    {
        if (email == null || email.trim().length() == 0) {
            return null;
        }
        String wanted = email.trim();
        for (Contact each : mObservableContacts.getList()) {
            for (Email eachEmail : each.getEmails()) {
                if (eachEmail.getValue() != null && eachEmail.getValue().trim().equalsIgnoreCase(wanted)) {
                    return each;
                }
            }
        }
        return null;
    }

    /**
     * Inserts a new raw contact (no account) with the name, every non-empty phone (mobile) and
     * e-mail (other), and the photo when given. Returns true when the provider applied every
     * operation; the book is then reloaded.
     */
    public boolean createContact(Bitmap photo, String displayName, List<String> phones, List<String> emails)
    {
        if (mContext == null) {
            return false;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        if (displayName != null && displayName.trim().length() > 0) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, displayName.trim())
                    .build());
        }

        if (phones != null) {
            for (String each : phones) {
                if (each != null && each.trim().length() > 0) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, each.trim())
                            .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                            .build());
                }
            }
        }

        if (emails != null) {
            for (String each : emails) {
                if (each != null && each.trim().length() > 0) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, each.trim())
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
                            .build());
                }
            }
        }

        if (photo != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (photo.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                        .withValue(Photo.PHOTO, stream.toByteArray())
                        .build());
            }
        }

        boolean success = false;
        try {
            ContentProviderResult[] results = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            success = results != null && results.length == ops.size() && results[0].uri != null;
        } catch (Exception e) {
            Logger.d(TAG, "Unable to create the contact: " + e.getMessage());
        }

        if (success) {
            load(true);
        }
        return success;
    }

    /**
     * Runs on the main thread: marks the service ready, publishes the list to the observers, tells
     * the application, and starts a coalesced reload if one was asked for meanwhile.
     */
    private void publish(List<Contact> contacts)
    {
        mReady = true;
        mObservableContacts.setList(contacts);
        if (mContext instanceof Messanger) {
            ((Messanger) mContext).broadcastContactsStateChanged();
        }
        boolean again;
        synchronized (this) {
            mLoading = false;
            again = mReloadPending;
            mReloadPending = false;
        }
        if (again) {
            load(true);
        }
    }

    /**
     * Contacts, then their phone and e-mail rows, grouped by contact id and sorted by name
     * ignoring case. A missing provider or permission gives what could be read (maybe nothing).
     */
    private List<Contact> readContacts()
    {
        ContentResolver resolver = mContext.getContentResolver();
        Map<Long, Contact> byId = new LinkedHashMap<Long, Contact>();
        Cursor c = null;

        try {
            c = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
                    null, null, null);
            while (c != null && c.moveToNext()) {
                byId.put(c.getLong(0), new Contact(c.getString(1)));
            }
        } catch (Exception e) {
            Logger.d(TAG, "Unable to read the contacts: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            c = null;
        }

        try {
            c = resolver.query(Phone.CONTENT_URI,
                    new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE },
                    null, null, null);
            while (c != null && c.moveToNext()) {
                String number = c.getString(2);
                if (number == null || number.trim().length() == 0) {
                    continue;
                }
                Contact contact = contactFor(byId, c.getLong(0), c.getString(1));
                int type = c.isNull(3) ? -1 : c.getInt(3);
                contact.getPhoneNumbers().add(new PhoneNumber(phoneTypeOf(type), number));
            }
        } catch (Exception e) {
            Logger.d(TAG, "Unable to read the phone numbers: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            c = null;
        }

        try {
            c = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Email.ADDRESS,
                            ContactsContract.CommonDataKinds.Email.LABEL },
                    null, null, null);
            while (c != null && c.moveToNext()) {
                String address = c.getString(2);
                if (address == null || address.trim().length() == 0) {
                    continue;
                }
                Contact contact = contactFor(byId, c.getLong(0), c.getString(1));
                contact.getEmails().add(new Email(Email.EmailType.None, address.trim(), c.getString(3)));
            }
        } catch (Exception e) {
            Logger.d(TAG, "Unable to read the e-mails: " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }

        List<Contact> contacts = new ArrayList<Contact>(byId.values());
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact a, Contact b) {
                return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
            }
        });
        Logger.d(TAG, "Loaded " + contacts.size() + " contacts");
        return contacts;
    }

    private static Contact contactFor(Map<Long, Contact> byId, long id, String displayName)
    {
        Contact contact = byId.get(id);
        if (contact == null) {
            contact = new Contact(displayName);
            byId.put(id, contact);
        }
        return contact;
    }

    private static PhoneNumber.PhoneType phoneTypeOf(int type)
    {
        switch (type) {
            case Phone.TYPE_HOME:
                return PhoneNumber.PhoneType.Home;
            case Phone.TYPE_MOBILE:
                return PhoneNumber.PhoneType.Mobile;
            case Phone.TYPE_WORK:
                return PhoneNumber.PhoneType.Work;
            case -1:
                return PhoneNumber.PhoneType.None;
            default:
                return PhoneNumber.PhoneType.Other;
        }
    }

    private static String digitsOf(String number)
    {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    private static boolean sameNumber(String a, String b)
    {
        if (a.length() >= 10 && b.length() >= 10) {
            return a.substring(a.length() - 10).equals(b.substring(b.length() - 10));
        }
        return a.equals(b);
    }
}
