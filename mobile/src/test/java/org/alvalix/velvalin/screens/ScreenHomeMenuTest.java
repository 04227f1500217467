/*
 * Tests the home screen's invite buttons, side drawer and share handling on Robolectric. Activity
 * starts are captured through the shadow activity instead of being launched, and answers from the
 * invite UI and image picker are fed back with receiveResult. HomeHost supplies a signed-in
 * account with one friend, the roster list, taps, PIN entry and generated image files. XmppPeer
 * connects the friend as a second client, so a test can check what the server delivered. After
 * each test, any CustomDialog is dismissed and the app disconnected, so the next test starts with
 * neither.
 */
package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInviteInvitation;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.XmppPeer;
import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.velvalin.models.SecurityItem;
import org.alvalix.velvalin.models.ShareItem;
import org.alvalix.velvalin.utils.sqlite.DbAdapterSecurity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velvalin.nettalktext.R;

import java.util.ArrayList;
import java.util.List;

import io.intercom.android.sdk.Intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ScreenHome's invite button, drawer and share target. */
@RunWith(RobolectricTestRunner.class)
public class ScreenHomeMenuTest {

    /**
     * The application cast to Messanger, used to sign in, read stored messages and disconnect.
     */
    private final Messanger app = (Messanger) AppDriver.context();

    @After
    public void close() {
        CustomDialog.dismiss();
        app.disconnect();
    }

    /**
     * Drains the main looper first, so that starts posted by a click have run, then pops the
     * oldest captured start; returns null when there is none.
     */
    private static Intent nextStarted(Activity activity) {
        AppDriver.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void inviteFriendsOpensTheAppInviteUiFromTheFabAndTheEmptyRosterView() throws Exception {
        // Signs in an account with no befriend call, so the roster's empty view and its invite
        // button are shown.
        TestAccounts.create("lonely").signInOnPhone(app);
        ScreenHome home = (ScreenHome) new AppDriver().start(new Intent(app, ScreenHome.class));

        // The invite button of the empty roster view must start the invite UI for a result with
        // request code 1000.
        home.findViewById(R.id.fragment_rot_roster_items_invite).performClick();
        AppDriver.idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult fromView = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AppInviteInvitation.ACTION_APP_INVITE, fromView.intent.getAction());
        assertEquals(1000, fromView.requestCode);

        // The floating button starts the same invite action with the same request code 1000.
        home.findViewById(R.id.screen_home_fab).performClick();
        AppDriver.idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult fromFab = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AppInviteInvitation.ACTION_APP_INVITE, fromFab.intent.getAction());
        assertEquals(1000, fromFab.requestCode);
        // The host answers (the progress circle's end animation is not played under Robolectric).
        shadowOf(home).receiveResult(fromFab.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[]{"invitation-1"}));
        AppDriver.idle();
        // Handling the RESULT_OK answer, which carries one invitation id, starts no further
        // activity.
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void drawerShowsTheAccountSetsTheAvatarAndOpensItsItems() throws Exception {
        TestAccounts friend = TestAccounts.create("viewer");
        TestAccounts me = HomeHost.signedInWithFriend(friend);
        ScreenHome home = (ScreenHome) new AppDriver().start(new Intent(app, ScreenHome.class));
        HomeHost.rosterOf(home, 1);
        // The side menu is a ListView whose row 0 is the account header.
        ListView drawer = (ListView) home.findViewById(R.id.screen_home_side_menu);
        // The account's own presence comes back from the server after login, sometimes after the first row.
        assertTrue(AppDriver.waitFor(() -> shadowOf(drawer.getAdapter().getView(0, null, drawer)
                .findViewById(R.id.cell_menu_header_item_connection_status).getBackground()).getCreatedFromResId()
                == R.drawable.background_side_menu_presence_available, 15000));
        // getView with no recycled view builds a fresh header from the adapter's current data.
        View header = drawer.getAdapter().getView(0, null, drawer);
        // The header's texts in order are the display name, the email and the link to get a
        // number; the phone field is hidden because this account has no number.
        assertEquals("[home Tester, " + me.email + ", Get a phone number]", HomeHost.rowTexts(drawer, 0).toString());
        assertEquals(me.email, ((TextView) header.findViewById(R.id.cell_menu_header_item_email)).getText().toString());
        assertEquals(View.GONE, header.findViewById(R.id.cell_menu_header_item_phone).getVisibility());
        // The get-number link opens ScreenE911Manage.
        header.findViewById(R.id.cell_menu_header_item_phone_get).performClick();
        assertEquals(ScreenE911Manage.class.getName(), nextStarted(home).getComponent().getClassName());

        // The avatar: the host's picker answers with an image file.
        header.findViewById(R.id.cell_menu_header_item_avatar).performClick();
        AppDriver.idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        // The avatar picker is started with request code 300, which receiveResult answers with the
        // file's Uri.
        assertEquals(300, pick.requestCode);
        // A 300 by 200 blue image file; the published avatar is checked to be 150 wide, so the app
        // scales the picture before uploading it.
        Uri image = HomeHost.imageFile("avatar", 300, 200, Color.BLUE);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        // The friend's client is closed by try-with-resources even when an assertion fails.
        try (XmppPeer peer = XmppPeer.connect(friend)) {
            String jid = me.jid();
            // avatarOf stays null until the friend's client can fetch the account's new avatar; it
            // is polled for up to 15 seconds.
            assertTrue(AppDriver.waitFor(() -> peer.avatarOf(jid) != null, 15000));
            Bitmap saved = BitmapFactory.decodeByteArray(peer.avatarOf(jid), 0, peer.avatarOf(jid).length);
            assertEquals(150, saved.getWidth());
        }
        // The header is rebuilt again, because the drawable only changes once the app has handled
        // the new avatar.
        ImageView avatar = (ImageView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.cell_menu_header_item_avatar);
        assertTrue(AppDriver.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 150, 10000));

        // Clears the captured starts from the header clicks, so each drawer item check below sees
        // only its own start.
        shadowOf(home).clearNextStartedActivities();
        // Item 0 is the header, which starts nothing.
        drawer.performItemClick(null, 0, 0);
        assertEquals(null, nextStarted(home));
        drawer.performItemClick(null, 1, 1);
        assertEquals(ScreenContactSync.class.getName(), nextStarted(home).getComponent().getClassName());
        // The third item registers the signed-in user with Intercom, by email and device id, and
        // opens its conversation list exactly once.
        drawer.performItemClick(null, 2, 2);
        assertEquals(me.email, Intercom.registeredUser().getEmail());
        assertEquals(me.deviceId, Intercom.registeredUser().getUserId());
        assertEquals(1, Intercom.conversationListRequests());
        drawer.performItemClick(null, 3, 3);
        assertEquals(ScreenSettings.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void sharedImageTextAndImagesAreSentToThePickedContact() throws Exception {
        TestAccounts friend = TestAccounts.create("receiver");
        HomeHost.signedInWithFriend(friend);
        String jid = friend.jid();
        ArrayList<Uri> two = new ArrayList<>();
        two.add(HomeHost.imageFile("blue", 40, 60, Color.BLUE));
        two.add(HomeHost.imageFile("green", 20, 20, Color.GREEN));
        // Three shares: one PNG, one plain text, and two images sent together with
        // ACTION_SEND_MULTIPLE.
        Intent[] shares = {
                new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, HomeHost.imageFile("red", 60, 40, Color.RED)),
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words"),
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, two)};
        // Running totals of messages stored for the friend after each share: one image makes 1,
        // the text makes 2, and the two images make 4.
        int[] sent = {1, 2, 4};
        try (XmppPeer peer = XmppPeer.connect(friend)) {
            for (int i = 0; i < shares.length; i++) {
                // The share intent is resolved to the activity that handles it, and that activity
                // is started as ScreenHome.
                ScreenHome home = (ScreenHome) new AppDriver().start(AppDriver.resolve(shares[i]));
                HomeHost.tap(HomeHost.rosterOf(home, 1), 0);
                // Tapping the only roster row routes the share into that contact's chat screen.
                ScreenChat chat = (ScreenChat) HomeHost.route(home);
                HomeHost.passTime(1100);
                int count = sent[i];
                // The wait's result is ignored; the assertion after it names the share index when
                // the count is wrong.
                AppDriver.waitFor(() -> app.fetchMessagesForAddress(jid).size() == count, 10000);
                assertEquals("share " + i, count, app.fetchMessagesForAddress(jid).size());
                // The chat screen's custom action bar view is hidden during a share.
                assertEquals(View.GONE, chat.getSupportActionBar().getCustomView().getVisibility());
            }
            // All four messages must reach the friend's client within 15 seconds.
            assertTrue(AppDriver.waitFor(() -> peer.received.size() == 4, 15000));
        }
        List<String> kinds = new ArrayList<>();
        for (MessageItem each : app.fetchMessagesForAddress(jid)) {
            kinds.add(each.getType() + ":" + each.getMessageText());
        }
        int photo = MessageItem.MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO.getId();
        // Stored in send order: photos with text "Image", and the shared words as outgoing text.
        assertEquals("[" + photo + ":Image, " + MessageItem.MESSAGE_TYPE.TYPE_OUTOING_TEXT.getId() + ":shared words, " + photo + ":Image, " + photo + ":Image]", kinds.toString());

        // A contact locked with a PIN gets the shared text once the PIN is entered.
        SecurityItem lock = new SecurityItem();
        // The PIN lock is written straight to the security table for the friend's address.
        lock.setAddress(jid);
        lock.setType(SecurityItem.SECURITY_TYPE.TYPE_PIN);
        lock.setPin("2468");
        new DbAdapterSecurity(app).saveSecurity(lock);
        ScreenHome home = (ScreenHome) new AppDriver().start(AppDriver.resolve(shares[1]));
        HomeHost.tap(HomeHost.rosterOf(home, 1), 0);
        // The chat opens only after the right PIN, and the started intent carries the ShareItem
        // holding the shared text.
        HomeHost.enterPin("2468");
        ShareItem shared = (ShareItem) nextStarted(home).getSerializableExtra(ApplicationIntents.EXTRA_CHAT_INFO_SHARE_DATA);
        assertEquals("shared words", shared.getItemToShare());
    }
}
