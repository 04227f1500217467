/*
 * Exercises the SQLite message store through DbAdapter on a Robolectric context: saving, counting
 * all and unread messages, looking up ids, grouping the newest message per address, and upgrading
 * a database left at schema version 4. The first test relies on saveMessage returning the new row
 * id. The second builds the old tables by hand with the adapters' own create statements, then
 * opens the database through DatabaseHelper so that its upgrade runs.
 */
package org.alvalix.velvalin.utils.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.models.MessageItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The stored messages: counts, the latest per address, and an older install's upgrade. */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    private final Context context = AppDriver.context();

    /**
     * Only address, text and type are set; every other field keeps MessageItem's default unless a
     * test overrides it.
     */
    private static MessageItem message(String address, String text, MessageItem.MESSAGE_TYPE type) {
        MessageItem item = new MessageItem(type);
        item.setAddress(address);
        item.setMessageText(text);
        return item;
    }

    @Test
    public void messagesAreCountedGroupedAndFoundById() {
        DbAdapter store = new DbAdapter(new DatabaseHelper(context), context);
        store.saveMessage(message("ann@localhost", "hi", MessageItem.MESSAGE_TYPE.TYPE_INCOMING_TEXT));
        MessageItem sent = message("ann@localhost", "hello", MessageItem.MESSAGE_TYPE.TYPE_OUTOING_TEXT);
        // Marked as read, so only two of the three saved messages count as unread.
        sent.setNew(false);
        store.saveMessage(sent);
        MessageItem undated = message("bob@localhost", "yo", MessageItem.MESSAGE_TYPE.TYPE_INCOMING_TEXT);
        // A null creation date checks that saving and grouping accept a message with no date.
        undated.setCreationDate(null);
        int last = store.saveMessage(undated);

        assertEquals(3, store.getTotalMessageCount());
        assertEquals(2, store.getUnreadMessageCount());
        // The last save returns the highest id, which getMaxSmsId must match; last + 1 has not
        // been used yet.
        assertEquals(last, store.getMaxSmsId());
        assertTrue(store.messageExists(last));
        assertFalse(store.messageExists(last + 1));
        List<MessageItem> latest = store.getGroupedMessages();
        assertEquals(2, latest.size());
        // One entry per address: ann's newest message is the outgoing "hello", and bob's only
        // message is "yo".
        assertEquals("hello", latest.get(0).getMessageText());
        assertEquals("yo", latest.get(1).getMessageText());
    }

    @Test
    public void anInstallAtVersionFourGetsTheLaterSteps() {
        // Deleting first ensures that no database left by another test is reused, so the file
        // really starts at version 4.
        context.deleteDatabase("velvalin_sms");
        SQLiteDatabase old = context.openOrCreateDatabase("velvalin_sms", Context.MODE_PRIVATE, null);
        old.execSQL(DbAdapter.SMS_MESSAGE_CREATE);
        old.execSQL(DbAdapterCrypto.SMS_CRYPTO_CREATE);
        old.execSQL("CREATE TABLE nt_roster (id INTEGER PRIMARY KEY AUTOINCREMENT, nt_jid varchar(30), nt_display_name text);");
        old.setVersion(4);
        old.close();

        // The helper finds version 4 and must run every later upgrade step, creating the draft and
        // avatar tables and the two indexes queried below.
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        Cursor found = db.rawQuery("select name from sqlite_master where name in "
                + "('nt_draft', 'nt_roster_avatar', 'nt_roster_nt_jid_idx', 'nt_messages_nt_address_idx')", null);
        assertEquals(4, found.getCount());
        found.close();
        db.close();
    }
}
