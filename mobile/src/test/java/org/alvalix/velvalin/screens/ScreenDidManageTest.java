/*
 * Drives the path from the drawer's get-phone link, through the E911 screen, to assigning a
 * number. Each step is checked against the app's stored state and the server's device record
 * through ScreenSteps helpers. Skipping the address still leaves an FL e911 state on the device.
 * The state, area code and city spinners are then filled in order, each wait lasting until the
 * next spinner loads more than its first entry. The assigned number is checked on the screen, on
 * the server and in the drawer header.
 */
package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.view.View;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.utils.Formatter;
import org.alvalix.velvalin.utils.accounts.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velvalin.nettalktext.R;

import static org.alvalix.velvalin.screens.ScreenSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenDidManageTest {

    @After
    public void tearDown() {
        // Resets shared state after the test through ScreenSteps.
        cleanUp();
    }

    @Test
    public void getPhoneLinkSkipsTheAddressAndAssignsAFloridaNumberShownInTheDrawer() throws Exception {
        TestAccounts account = signedIn("did");
        AppDriver driver = new AppDriver();
        Activity home = openHome(driver);

        click(home, R.id.cell_menu_header_item_phone_get);
        Activity e911 = driver.follow();
        assertTrue(e911 instanceof ScreenE911Manage);
        // Skipping from the E911 screen's menu leads to the number screen.
        shadowOf(e911).clickMenuItem(R.id.menu_manage_e911_skip);
        assertTrue(AppDriver.waitFor(() -> driver.follow() instanceof ScreenDidManage, 20000));
        Activity did = driver.foreground();
        assertEquals("FL", device(account.deviceId).getJSONObject("e911").getString("state"));

        select(did, R.id.screen_did_manage_state_spinner, "Florida");
        // More than one entry means the area codes for the chosen state have loaded.
        assertTrue(AppDriver.waitFor(() -> entries(did, R.id.screen_did_manage_areacode_spinner) > 1, 20000));
        select(did, R.id.screen_did_manage_areacode_spinner, "305");
        assertTrue(AppDriver.waitFor(() -> entries(did, R.id.screen_did_manage_citycode_spinner) > 1, 20000));

        // No city yet: the button sends nothing.
        click(did, R.id.screen_did_manage_asignphone_button);
        // waitFor giving false after 500 ms shows no number was assigned, and the message view
        // stays hidden.
        assertFalse(AppDriver.waitFor(() -> new Message(app()).hasPrimaryDid(), 500));
        assertEquals(View.GONE, did.findViewById(R.id.screen_did_manage_message).getVisibility());

        select(did, R.id.screen_did_manage_citycode_spinner, "204 - Miami");
        click(did, R.id.screen_did_manage_asignphone_button);
        assertTrue(AppDriver.waitFor(() -> new Message(app()).hasPrimaryDid(), 20000));
        String number = new Message(app()).getPrimaryDid();
        // The number starts with the chosen area code 305 followed by city code 204, and the
        // server holds the same value.
        assertTrue(number, number.startsWith("305204"));
        assertEquals(number, device(account.deviceId).getString("primarydid"));
        assertEquals(did.getString(R.string.string_successfully_assigned_phone_number, Formatter.formatPhoneNumber(number)),
                text(did, R.id.screen_did_manage_message));

        // After success the button reads Continue. Clicking it finishes the screen and returns to
        // home, whose drawer header shows the formatted number.
        assertEquals(did.getString(R.string.dialog_continue_label), text(did, R.id.screen_did_manage_asignphone_button));
        click(did, R.id.screen_did_manage_asignphone_button);
        assertTrue(did.isFinishing());
        assertTrue(driver.back() instanceof ScreenHome);
        assertEquals(Formatter.formatPhoneNumber(number), text(home, R.id.cell_menu_header_item_phone));
        assertEquals(View.VISIBLE, home.findViewById(R.id.cell_menu_header_item_phone).getVisibility());
    }
}
