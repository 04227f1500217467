/*
 * Robolectric tests of the home screen's search and its results screen. Setup signs in with one
 * roster friend, adds three address-book contacts, turns on the telephony feature and starts
 * ScreenHome. A "PAL" query then shows three rows: the roster friend first, then the two "Pal"
 * contacts. Tapping the friend opens ScreenChat. Tapping a contact starts an e-mail or SMS invite
 * and removes that row. The second test recreates the results screen and taps two contacts at
 * once, checking that each is invited exactly once.
 */
package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import org.alvalix.velvalin.AddressBook;
import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.velvalin.nettalktext.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The home SearchView and its results: roster contacts and address-book contacts to invite. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeHost.HostSearchManager.class)
public class ScreenSearchResultsTest {

    /**
     * The same Messanger instance is shared by setup, the tests and close(), which disconnects it
     * after each test.
     */
    private final Messanger app = (Messanger) AppDriver.context();
    private TestAccounts friend;
    private ScreenHome home;

    @Before
    public void openHome() throws Exception {
        friend = TestAccounts.create("pal");
        HomeHost.signedInWithFriend(friend);
        AddressBook book = AddressBook.install();
        HomeHost.addContact(book, "Pal Phone", "+1 (212) 555-0100", "phone@example.org");
        HomeHost.addContact(book, "Pal Mail", "555-0100", "mail@example.org");
        // This contact has no e-mail address and does not match "PAL", so the expected count is 1
        // roster friend plus 2 address-book contacts, giving 3.
        HomeHost.addContact(book, "Nobody Else", "2125550199", null);
        // Telephony is declared on the shadow package manager before ScreenHome starts, so the
        // screen runs as on a device that can send SMS; the SMS invite asserted later is made
        // under this setting.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        home = (ScreenHome) new AppDriver().start(new Intent(app, ScreenHome.class));
        HomeHost.rosterOf(home, 1);
    }

    @After
    public void close() {
        // Dismissing the shared dialog and disconnecting keeps either of them from reaching the
        // next test.
        CustomDialog.dismiss();
        app.disconnect();
    }

    /** Opens the home search, types the query and submits it. */
    private Activity search(String query) {
        home.findViewById(R.id.menu_home_search).performClick();
        // Idling lets the click's posted work run, so the SearchView is in the window before the
        // lookup below.
        AppDriver.idle();
        SearchView searchView = HomeHost.find(home.getWindow().getDecorView(), SearchView.class);
        // The second argument submits the query, which is what starts the results screen returned
        // below.
        searchView.setQuery(query, true);
        return HomeHost.route(home);
    }

    @Test
    public void findsRosterAndAddressBookContactsOpensChatsAndInvites() throws Exception {
        // The query is upper case while the names are "Pal ...", so the three rows show that
        // matching ignores case.
        ScreenSearchResults results = (ScreenSearchResults) search("PAL");
        ListView list = (ListView) results.findViewById(R.id.screen_search_results_listview);
        assertEquals("3", ((TextView) results.findViewById(R.id.screen_search_results_count)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());

        // Row 0 is the roster friend, so the tap must start a chat addressed to the friend's jid.
        HomeHost.tap(list, 0);
        Intent chat = shadowOf(results).getNextStartedActivity();
        assertEquals(ScreenChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend.jid(), chat.getStringExtra(org.alvalix.velvalin.application.ApplicationIntents.EXTRA_CHAT_INFO_ADDRESS));

        // "Pal Mail" has a 7-digit number only: invited by e-mail.
        HomeHost.tapShown(list, 1);
        Intent mail = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"mail@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The invited contact's row is removed: 3 rows become 2, and "Pal Phone" moves up to
        // position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("[Pal Phone, Invite friends]", HomeHost.rowTexts(list, 1).toString());

        // Position 1 now holds "Pal Phone", so this tap sends the SMS invite.
        HomeHost.tapShown(list, 1);
        Intent sms = shadowOf(results).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // The address is passed exactly as stored, with its punctuation kept.
        assertEquals("+1 (212) 555-0100", sms.getStringExtra("address"));
        // After both invites only the roster friend's row is left.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aRecreatedScreenSearchesAndQuickInvitesRemoveTheirOwnRows() throws Exception {
        // The screen is started through the static entry point, and the intent that home started
        // is used to build a controller for it.
        ScreenSearchResults.startSearchResultsForQuery(home, "PAL");
        ActivityController<ScreenSearchResults> shown =
                Robolectric.buildActivity(ScreenSearchResults.class, shadowOf(home).getNextStartedActivity()).setup();
        shown.recreate(); // as on rotation
        ScreenSearchResults results = (ScreenSearchResults) HomeHost.route(shown.get());
        ListView list = (ListView) results.findViewById(R.id.screen_search_results_listview);
        // The recreated screen still shows three rows, so the query survives recreation.
        assertEquals(3, list.getAdapter().getCount());

        // Both address-book contacts tapped before the first row has faded out: each is invited once.
        HomeHost.tapShown(list, 1, 2);
        // The two taps remove one row each, so 3 rows become 1.
        assertEquals(1, list.getAdapter().getCount());
        Intent first = shadowOf(results).getNextStartedActivity();
        Intent second = shadowOf(results).getNextStartedActivity();
        // Exactly two intents were started; the null third shows that neither contact got a
        // duplicate invite.
        assertNull(shadowOf(results).getNextStartedActivity());
        // The test does not rely on the order of the two intents; it picks the e-mail one by its
        // action, and the other must be the SMS.
        Intent mail = Intent.ACTION_SEND.equals(first.getAction()) ? first : second;
        assertArrayEquals(new String[]{"mail@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("+1 (212) 555-0100", (mail == first ? second : first).getStringExtra("address"));
    }
}
