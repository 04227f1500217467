package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.templates.AES256Crypt;
import org.alvalix.velvalin.utils.templates.Template;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's parts the home-screen tests need: the device address book (a contacts provider
 * written from how a device stores raw contacts and data rows), another account's plain XMPP client,
 * image files as an image picker or share source hands them over, and the app's dialogs.
 */
final class HomeHost {

    private HomeHost() {
    }

    /** Signs a new account in on the phone with one friend in its roster; contacts count as uploaded. */
    static TestAccounts signedInWithFriend(TestAccounts friend) throws Exception {
        TestAccounts me = TestAccounts.create("home").befriend(friend).signInOnPhone(AppDriver.context());
        PreferenceManager.getDefaultSharedPreferences(AppDriver.context()).edit()
                .putString("_pref_key_contact_upload_service_device_id", me.deviceId).commit();
        return me;
    }

    /** Waits until the home list shows at least the given rows (the app connects on resume). */
    static ListView rosterOf(ScreenHome home, int rows) {
        ListView list = (ListView) home.findViewById(org.velvalin.nettalktext.R.id.screen_home_list_view);
        if (!AppDriver.waitFor(() -> list.getAdapter().getCount() >= rows, 30000)) {
            throw new AssertionError("roster not shown");
        }
        return list;
    }

    static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        AppDriver.idle();
    }

    static void tap(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        AppDriver.idle();
    }

    /** Lets the main looper's clock run on (frames, animations, delayed posts). */
    static void passTime(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Taps a row of a list on screen, as a finger would: on the row view the list shows. */
    static void tapShown(ListView list, int position) {
        passTime(100);
        if (list.getChildCount() == 0) {
            list.requestLayout();
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, position);
        passTime(1000);
    }

    /** The visible texts of a list row as the adapter draws it now. */
    static List<String> rowTexts(ListView list, int position) {
        List<String> out = new ArrayList<>();
        collect(list.getAdapter().getView(position, null, list), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first view of the class under the root, or null. */
    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Plays the system's part for what the activity started: an intent for its own singleTop
     * class goes to its onNewIntent, one for another screen of the app starts that screen.
     * Returns the screen in front; an intent for another app stays with the activity.
     */
    static Activity route(Activity from) {
        while (true) {
            AppDriver.idle();
            Intent next = shadowOf(from).peekNextStartedActivity();
            if (next == null || next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(from.getPackageName())) {
                return from;
            }
            shadowOf(from).getNextStartedActivity();
            if (next.getComponent().getClassName().equals(from.getClass().getName())) {
                ((BaseActivity) from).onNewIntent(next);
            } else {
                try {
                    from = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * The host's search framework: the searchable configuration an activity names in its
     * manifest meta-data (here the app's xml/searchable for both searchable screens).
     */
    @Implements(SearchManager.class)
    public static class HostSearchManager {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            try {
                Context context = RuntimeEnvironment.getApplication();
                XmlResourceParser parser = context.getResources().getXml(org.velvalin.nettalktext.R.xml.searchable);
                while (parser.next() != XmlResourceParser.START_TAG) {
                    // to <searchable>
                }
                return ReflectionHelpers.callConstructor(SearchableInfo.class,
                        ReflectionHelpers.ClassParameter.from(Context.class, context),
                        ReflectionHelpers.ClassParameter.from(AttributeSet.class, Xml.asAttributeSet(parser)),
                        ReflectionHelpers.ClassParameter.from(ComponentName.class, component));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- dialogs

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        AppDriver.idle();
    }

    /** Types into the PIN dialog and presses its OK button. */
    static Dialog enterPin(String pin) {
        Dialog dialog = dialog();
        ((TextView) dialog.findViewById(org.velvalin.nettalktext.R.id.custom_edit_text_dialog_edit_text)).setText(pin);
        click(dialog, org.velvalin.nettalktext.R.id.custom_edit_text_dialog_yes_button);
        return dialog;
    }

    static CharSequence pinError(Dialog dialog) {
        return ((TextView) dialog.findViewById(org.velvalin.nettalktext.R.id.custom_edit_text_dialog_edit_text)).getError();
    }

    /** Picks a row of the shown list dialog. */
    static void pick(int position) {
        ListView list = (ListView) dialog().findViewById(org.velvalin.nettalktext.R.id.custom_list_dialog_list_view);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.idle();
    }

    // ---- files a picker or another app hands over

    static Uri imageFile(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(AppDriver.context().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    // ---- the address book

    /** Puts the address book on the device. */
    static void installAddressBook() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** Stores a contact as the device's contacts app would. */
    static void addContact(String name, String phone, String email) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        if (phone != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        if (email != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email).withValue(Email.TYPE, Email.TYPE_HOME).build());
        }
        AppDriver.context().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        Messanger app = (Messanger) AppDriver.context();
        if (!AppDriver.waitFor(() -> names(app).contains(name), 10000)) {
            throw new AssertionError("address book not read");
        }
    }

    private static List<String> names(Messanger app) {
        List<String> out = new ArrayList<>();
        for (org.alvalix.velvalin.models.Contact each : app.getContactService().getObservableContacts().getList()) {
            out.add(each.getDisplayName());
        }
        return out;
    }

    /**
     * The contacts provider of a device, reduced to raw contacts with data rows (name, phone,
     * e-mail): one aggregated contact per raw contact.
     */
    public static class AddressBook extends ContentProvider {
        private final List<ContentValues> mData = new ArrayList<>();
        private long mRawContacts;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
                return ContentUris.withAppendedId(uri, ++mRawContacts);
            }
            mData.add(new ContentValues(values));
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            return ContentUris.withAppendedId(uri, mData.size());
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String wanted = uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE
                    : uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE : StructuredName.CONTENT_ITEM_TYPE;
            for (ContentValues row : mData) {
                if (!wanted.equals(row.getAsString(ContactsContract.Data.MIMETYPE))) {
                    continue;
                }
                Long contact = row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    if (column.equals(ContactsContract.Contacts._ID) || column.equals(ContactsContract.Data.CONTACT_ID)) {
                        values[i] = contact;
                    } else if (column.equals(ContactsContract.Contacts.DISPLAY_NAME)) {
                        values[i] = nameOf(contact);
                    } else {
                        values[i] = row.get(column);
                    }
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        private String nameOf(Long contact) {
            for (ContentValues row : mData) {
                if (contact.equals(row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID))
                        && StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE))) {
                    return row.getAsString(StructuredName.DISPLAY_NAME);
                }
            }
            return null;
        }

        /** A contact as a vCard file (Contacts.CONTENT_VCARD_URI + the raw contact id), as a contacts app shares it. */
        @Override
        public synchronized android.content.res.AssetFileDescriptor openAssetFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            Long contact = Long.valueOf(uri.getLastPathSegment());
            StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + nameOf(contact) + "\r\n");
            for (ContentValues row : mData) {
                if (contact.equals(row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID))
                        && Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE))) {
                    card.append("TEL:").append(row.getAsString(Phone.NUMBER)).append("\r\n");
                }
            }
            card.append("END:VCARD\r\n");
            try {
                File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(card.toString().getBytes("UTF-8"));
                }
                return new android.content.res.AssetFileDescriptor(android.os.ParcelFileDescriptor.open(file,
                        android.os.ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
            } catch (java.io.IOException e) {
                throw new java.io.FileNotFoundException(e.getMessage());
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

    // ---- the other account's own XMPP client

    /** A plain Smack client logged in as another account: it sends as the app does and keeps what it receives. */
    static final class Peer implements AutoCloseable {
        final TestAccounts account;
        final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());
        private final XMPPTCPConnection mConnection;

        Peer(TestAccounts account) throws Exception {
            this.account = account;
            mConnection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setUsernameAndPassword(account.sipName(), account.sipSecret())
                    .setServiceName(ConfigurationPreferences.DOMAIN_XMPP_SERVICE_NAME)
                    .setHost(ConfigurationPreferences.DOMAIN_XMPP_HOST).setPort(5222).setResource("peer").build());
            mConnection.addAsyncStanzaListener(new StanzaListener() {
                @Override
                public void processPacket(Stanza stanza) {
                    received.add((Message) stanza);
                }
            }, StanzaTypeFilter.MESSAGE);
            mConnection.connect();
            mConnection.login();
        }

        /** A chat message in the app's form: AES body keyed by the recipient and the timestamp. */
        void send(String to, String text) throws Exception {
            final String ts = Long.toString(System.currentTimeMillis());
            Message message = new Message(to, Message.Type.chat);
            message.setBody(new AES256Crypt().encrypt(text, Template.generateTemplate(AppDriver.context(), to, ts)));
            message.addExtension(new ExtensionElement() {
                @Override
                public String getNamespace() {
                    return "jabber:client";
                }

                @Override
                public String getElementName() {
                    return "messagetimestamp";
                }

                @Override
                public CharSequence toXML() {
                    return "<messagetimestamp>" + ts + "</messagetimestamp>";
                }
            });
            mConnection.sendStanza(message);
        }

        /** The avatar of the account's vCard as the server keeps it, or null. */
        byte[] avatarOf(String jid) {
            try {
                return org.jivesoftware.smackx.vcardtemp.VCardManager.getInstanceFor(mConnection).loadVCard(jid).getAvatar();
            } catch (Exception e) {
                return null;
            }
        }

        /** Returns once the server has handled everything sent before. */
        void pingServer() throws Exception {
            org.jivesoftware.smackx.ping.PingManager.getInstanceFor(mConnection).pingMyServer();
        }

        /** The received message carrying the extension element, waiting for it. */
        ExtensionElement waitForExtension(String element) {
            final ExtensionElement[] found = new ExtensionElement[1];
            AppDriver.waitFor(() -> {
                synchronized (received) {
                    for (Message each : received) {
                        for (ExtensionElement e : each.getExtensions()) {
                            if (e.getElementName().equals(element)) {
                                found[0] = e;
                                return true;
                            }
                        }
                    }
                }
                return false;
            }, 15000);
            return found[0];
        }

        @Override
        public void close() {
            mConnection.disconnect();
        }
    }
}
