/*
 * Tests vCard messages in a chat against a scripted XMPP peer. A card shared from outside goes
 * through the home screen into a chat and reaches the peer as a "Contact" message whose
 * contact_vcard extension carries the card in Base64. A received card shows in the chat and opens
 * a preview that can store it in the stubbed address book. A body that is no card closes the
 * preview. setUp installs the address book and connects the fixture before each test, and tearDown
 * closes the fixture.
 */
package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.util.Base64;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.alvalix.velvalin.AddressBook;
import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.ChatFixture;
import org.alvalix.velvalin.XmppPeer;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.models.RosterItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.velvalin.nettalktext.R;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenChatContactTest {

    private final AppDriver driver = new AppDriver();
    private AddressBook book;
    private ChatFixture f;
    private XmppPeer peer;

    /** A card with a name, two numbers, an e-mail and a 48 x 48 photo. */
    static String card() {
        // The photo is PNG-compressed, then Base64-encoded with NO_WRAP so the PHOTO value stays
        // on one line; properties end in CRLF, as vCard 3.0 lines do.
        Bitmap photo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ada Lovelace\r\nN:Lovelace;Ada;;;\r\n"
                + "TEL;TYPE=CELL:+44 20 7946 0000\r\nTEL;TYPE=WORK:+44 20 7946 0001\r\nEMAIL;TYPE=INTERNET:ada@example.com\r\n"
                + "PHOTO;ENCODING=b;TYPE=PNG:" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\r\nEND:VCARD\r\n";
    }

    @Before
    public void setUp() throws Exception {
        CustomDialog.dismiss();
        book = AddressBook.install();
        f = new ChatFixture("peer").connect();
        // The peer is the fixture's first peer, the one the app sends to and that sends to the app
        // in these tests.
        peer = f.peers.get(0);
    }

    @After
    public void tearDown() {
        f.close();
    }

    /**
     * Returns null while no chat row holds the view, so the waitFor lambdas can poll before the
     * message is drawn.
     */
    private static String text(Activity chat, int id) {
        View view = ChatFixture.row(chat, id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    @Test
    public void sharingAVcardIntoAChatSendsAContactMessage() throws Exception {
        String card = card();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/x-vcard")
                .putExtra(Intent.EXTRA_STREAM, book.share("ada", card));
        // The share intent names no component, yet the cast shows it lands on ScreenHome, where a
        // chat is picked to share into.
        ScreenHome home = (ScreenHome) driver.start(share);
        CustomDialog.dismiss();
        ListView contacts = (ListView) home.findViewById(R.id.screen_home_list_view);
        String jid = f.jid(0);
        // Finds the roster row whose JID is the peer's; if several match the last one wins, and
        // position stays -1 if none does.
        int position = -1;
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            if (((RosterItem) contacts.getAdapter().getItem(i)).getJid().equals(jid)) {
                position = i;
            }
        }
        // A null view is enough, because performItemClick only hands the position to the list's
        // click listener.
        contacts.performItemClick(null, position, position);
        Activity chat = driver.follow();
        assertTrue(chat instanceof ScreenChat);
        assertTrue(AppDriver.waitFor(() -> ((ListView) chat.findViewById(R.id.screen_chat_listview)).getAdapter() != null, 15000));
        // The chat handles the shared card a second after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The peer must get body "Contact", and decoding contact_vcard as UTF-8 must give back
        // exactly the card string built above.
        XmppPeer.Received got = peer.receive(15000);
        assertNotNull(got);
        assertEquals("Contact", got.text);
        assertEquals(card, new String(Base64.decode(got.extensions.get("contact_vcard"), Base64.DEFAULT), "UTF-8"));
        assertTrue(AppDriver.waitFor(() -> "Ada Lovelace".equals(text(chat, R.id.cell_chat_outgoing_media_vcard_item_name)), 5000));
        ImageView photo = (ImageView) ChatFixture.row(chat, R.id.cell_chat_outgoing_media_vcard_item_contact_avatar);
        // Pixel (24, 24) is the centre of the 48 x 48 magenta photo, so the avatar must come from
        // the card's PHOTO.
        assertEquals(Color.MAGENTA, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(24, 24));
    }

    @Test
    public void receivedContactOpensItsPreviewAndIsAddedToTheAddressBook() throws Exception {
        Activity chat = f.startChat(driver);
        // The incoming card has the same shape the first test expects the app to send: body
        // "Contact" and Base64 in contact_vcard.
        peer.sendText(f.me, "Contact", "contact_vcard", Base64.encodeToString(card().getBytes("UTF-8"), Base64.NO_WRAP));
        assertTrue(AppDriver.waitFor(() -> "Ada Lovelace".equals(text(chat, R.id.cell_chat_incoming_media_vcard_item_name)), 15000));

        ((ListView) chat.findViewById(R.id.screen_chat_listview)).performItemClick(null, 0, 0);
        // follow picks up the activity that tapping row 0 started.
        Activity preview = driver.follow();
        assertTrue(preview instanceof ScreenVcardPreview);
        // Each value is followed by its label, and the TYPE parameter is lower-cased in
        // parentheses, so TYPE=WORK shows as "Phone (work)".
        assertEquals(Arrays.asList("Ada Lovelace", "Name", "+44 20 7946 0000", "Phone (cell)", "+44 20 7946 0001", "Phone (work)",
                "ada@example.com", "Email (internet)"), AppDriver.texts(preview.findViewById(R.id.screen_vcard_preview_listview)));

        preview.findViewById(R.id.screen_vcard_preview_add).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Add contact", ((TextView) prompt.findViewById(R.id.custom_dialog_title)).getText().toString());
        ((Button) prompt.findViewById(R.id.custom_dialog_positive_button)).performClick();
        // Accepting the prompt writes one name, both numbers in card order, the e-mail and a photo
        // into the stubbed address book.
        assertEquals("Successfully added the contact", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Ada Lovelace"), book.values(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("+44 20 7946 0000", "+44 20 7946 0001"), book.values(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
        assertEquals(Collections.singletonList("ada@example.com"), book.values(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
        assertTrue(book.hasPhoto());
    }

    @Test
    public void contactThatDoesNotParseClosesThePreview() throws Exception {
        Activity chat = f.startChat(driver);
        // A body that is no vCard still gets an incoming card row, so the wait is for the row
        // alone and not for a name.
        peer.sendText(f.me, "Contact", "contact_vcard", Base64.encodeToString("no card here".getBytes("UTF-8"), Base64.NO_WRAP));
        assertTrue(AppDriver.waitFor(() -> ChatFixture.row(chat, R.id.cell_chat_incoming_media_vcard_item_name) != null, 15000));

        ((ListView) chat.findViewById(R.id.screen_chat_listview)).performItemClick(null, 0, 0);
        Activity preview = driver.follow();
        assertTrue(preview instanceof ScreenVcardPreview);
        // The preview opens and then finishes itself, which is what the test expects when the card
        // cannot be parsed.
        assertTrue(preview.isFinishing());
    }
}
