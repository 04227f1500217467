/*
 * Robolectric tests of the E911 address form: local required-field checks, the server's validation
 * errors, and the address stored on the device record. fill picks the country first because the
 * country decides whether the state is a spinner or a typed field, then fills the rest. A valid
 * address leads to ScreenDidManage, which phoneNumberScreenOpens polls for up to 20 s. Each test
 * signs in its own account, and cleanUp runs after it.
 */
package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.models.ListDialogItem;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.velvalin.nettalktext.R;

import static org.alvalix.velvalin.screens.ScreenSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenE911ManageTest {

    /**
     * JUnit creates a new instance for each test, so each test has its own driver.
     */
    private final AppDriver mDriver = new AppDriver();

    @After
    public void tearDown() {
        cleanUp();
    }

    private Activity openForm() {
        return mDriver.start(new Intent(app(), ScreenE911Manage.class));
    }

    /**
     * The visibility check has to come after the country is selected, since the country decides
     * which state control is shown.
     */
    private static void fill(Activity form, String country, String address, String city, String state, String zip) {
        select(form, R.id.screen_e911_manage_country, country);
        type(form, R.id.screen_e911_manage_address, address);
        type(form, R.id.screen_e911_manage_city, city);
        if (form.findViewById(R.id.screen_e911_manage_stateprovince_spinner).getVisibility() == View.VISIBLE) {
            select(form, R.id.screen_e911_manage_stateprovince_spinner, state);
        } else {
            type(form, R.id.screen_e911_manage_stateprovince, state);
        }
        type(form, R.id.screen_e911_manage_zipcode, zip);
    }

    private boolean phoneNumberScreenOpens() {
        return AppDriver.waitFor(() -> mDriver.follow() instanceof ScreenDidManage, 20000);
    }

    @Test
    public void suggestedAddressIsPickedResentAndOpensThePhoneNumberScreen() throws Exception {
        TestAccounts account = signedIn("e911");
        Activity form = openForm();
        // The nine-digit zip is typed without a dash. The suggestion and the stored record show it
        // as 33101-1234, and the apt is added as an APT line.
        fill(form, "United States", "200 N Main Street", "Miami", "Florida", "331011234");
        type(form, R.id.screen_e911_manage_apt, "4B");
        click(form, R.id.screen_e911_manage_continue_button);

        assertTrue(AppDriver.waitFor(() -> dialog() != null, 20000));
        ListView suggestions = (ListView) dialog().findViewById(R.id.custom_list_dialog_list_view);
        // Exactly one suggestion comes back. Picking it submits that address and opens the number
        // screen.
        assertEquals(1, suggestions.getAdapter().getCount());
        assertEquals("200 N Main Street\nAPT 4B\nMiami FL, 33101-1234",
                ((ListDialogItem) suggestions.getAdapter().getItem(0)).getTitle());
        suggestions.performItemClick(null, 0, 0);

        assertTrue(phoneNumberScreenOpens());
        JSONObject stored = device(account.deviceId).getJSONObject("e911");
        assertEquals("33101-1234", stored.getString("zip"));
        // The stored state is the two-letter code, not the chosen name.
        assertEquals("FL", stored.getString("state"));
    }

    @Test
    public void formChecksRequiredFieldsAndShowsTheServersErrors() throws Exception {
        TestAccounts account = signedIn("e911checks");
        Activity form = openForm();
        String required = form.getString(R.string.string_required);

        // Nothing filled in, no state chosen: every field is marked and nothing is sent.
        click(form, R.id.screen_e911_manage_continue_button);
        // Each empty text field carries the required error. The state is a spinner here, so its
        // error comes as a toast.
        assertEquals(required, error(form, R.id.screen_e911_manage_address));
        assertEquals(required, error(form, R.id.screen_e911_manage_city));
        assertEquals(required, error(form, R.id.screen_e911_manage_zipcode));
        assertEquals("State is required", ShadowToast.getTextOfLatestToast());

        // Outside the US and Canada the state is typed, and is required too.
        fill(form, "Mexico", "Avenida Reforma 10", "Ciudad de Mexico", "", "06600");
        // For Mexico the state spinner is hidden. The filled address loses its error, and the
        // empty typed state is flagged.
        assertEquals(View.GONE, form.findViewById(R.id.screen_e911_manage_stateprovince_spinner).getVisibility());
        click(form, R.id.screen_e911_manage_continue_button);
        assertNull(error(form, R.id.screen_e911_manage_address));
        assertEquals(required, error(form, R.id.screen_e911_manage_stateprovince));
        // A request sent would have brought back the server's error dialog.
        assertFalse(AppDriver.waitFor(() -> dialog() != null, 1000));

        // A zip the server cannot read: its errors come back (406) in a dialog.
        fill(form, "United States", "1 Ocean Drive", "Miami", "Florida", "abc");
        click(form, R.id.screen_e911_manage_continue_button);
        assertTrue(AppDriver.waitFor(() -> dialog() != null, 20000));
        // dialogTexts() is also the failure message, so a mismatch prints what the dialog showed.
        assertTrue(dialogTexts(), dialogTexts().contains("1-The zip code abc is not valid."));
        click(dialog().getWindow().getDecorView(), R.id.custom_dialog_positive_button);
        assertNull(dialog());
        // After the rejected request the device's e911 object is still empty.
        assertEquals(0, device(account.deviceId).getJSONObject("e911").length());
    }

    @Test
    public void canadianAddressCarriesItsProvince() throws Exception {
        TestAccounts account = signedIn("e911canada");
        Activity form = openForm();
        fill(form, "Canada", "100 Queen Street W", "Toronto", "Ontario", "M5H 2N2");
        click(form, R.id.screen_e911_manage_continue_button);

        // dialogTexts() as the message shows any dialog that stopped the form from moving on.
        assertTrue(dialogTexts(), phoneNumberScreenOpens());
        JSONObject stored = device(account.deviceId).getJSONObject("e911");
        // The province is stored as its two-letter code, and the postal code keeps its space as
        // typed.
        assertEquals("ON", stored.getString("state"));
        assertEquals("M5H 2N2", stored.getString("zip"));
    }
}
