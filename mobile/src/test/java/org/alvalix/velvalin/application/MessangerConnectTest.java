/*
 * Logs a freshly signed-in account into the XMPP server and checks the roster it loads: the single
 * befriended account, named by its e-mail. It then fires twenty roster refreshes back to back and
 * reads the stored roster for two seconds. Every read must find exactly one entry, so a refresh
 * that empties the store before refilling it would show up as a read of zero.
 */
package org.alvalix.velvalin.application;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.models.RosterItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessangerConnectTest {

    @Test
    public void connectLogsInToProsodyAndLoadsTheRoster() throws Exception {
        Messanger app = (Messanger) AppDriver.context();
        TestAccounts friend = TestAccounts.create("friend");
        // befriend runs before signInOnPhone and connect, so the roster entry already exists on
        // the server when the app reads it.
        TestAccounts.create("connect").befriend(friend).signInOnPhone(app);

        app.connect();

        // The roster is only read after the login succeeded over TLS.
        assertTrue(AppDriver.waitFor(() -> app.isConnected() && !app.fetchRoster().isEmpty(), 20000));
        RosterItem item = app.fetchRoster().get(0);
        assertEquals(friend.jid(), item.getJid());
        assertEquals(friend.email, item.getDisplayName());

        // Reads while refreshes rewrite the stored roster never find it empty.
        for (int refresh = 0; refresh < 20; refresh++) {
            app.updateRosterAndBroadcast();
        }
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            assertEquals(1, app.fetchRoster().size());
        }
        // Disconnects so the application does not stay logged in after the test.
        app.disconnect();
    }
}
