/*
 * Tests sign-up and the ScreenSignUpMore step that follows it: the mailed code with a resend, the
 * form's checks, an existing e-mail sent on to sign-in, a wrong code, a device alias that is taken
 * in the meantime, and Google sign-up. Most tests follow one path: Provisioning.signUpForm sends
 * the form, the test waits for ScreenSignUpMore, confirms the enter-code dialog, then types a code
 * and an alias. The backend field is read directly for sent mails, codes and device numbers.
 * passwordError reads the error of the field inside a password include.
 */
package org.alvalix.velvalin.screens.provisioning;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.alvalix.backend.Backend;
import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.velvalin.nettalktext.R;

import static org.alvalix.velvalin.screens.provisioning.Provisioning.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenSignUpTest {

    private final Messanger app = phone();
    /**
     * The test backend, read for the mails sent to an address, the last code and the local number
     * of a device.
     */
    private final Backend backend = TestAccounts.backend();
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        closeDialogs();
    }

    /** Fills the sign-up form and taps Next. */
    private Activity signUpForm(String email) {
        // Every sign-up in this class uses the first name "Ana".
        return Provisioning.signUpForm(driver, app, "Ana", email);
    }

    @Test
    public void signUpWithTheMailedCodeEndsOnHome() throws Exception {
        String email = TestAccounts.newEmail("signup");
        signUpForm(email);
        ScreenSignUpMore more = waitForScreen(driver, ScreenSignUpMore.class);
        clickInDialog(waitForDialog(app.getString(R.string.string_enter_code_message)), R.id.custom_dialog_positive_button);

        // Resending shows the enter-code dialog again, and it is confirmed the same way.
        click(more, R.id.screen_sign_up_more_resend_code);
        clickInDialog(waitForDialog(app.getString(R.string.string_enter_code_message)), R.id.custom_dialog_positive_button);
        // The address is new, so exactly two mails exist: the first request and the resend.
        assertEquals(2, backend.mails(email).size());
        // lastCode gives the code of the resent mail.
        type(more, R.id.screen_sign_up_more_code, backend.lastCode(email));
        // The device name left empty: the user is made, then the name is asked for.
        click(more, R.id.screen_sign_up_more_finish);
        // The required error appears only after the user is made, so it is polled for up to 10000
        // ms; String.valueOf turns a missing error into "null" instead of throwing.
        assertTrue(AppDriver.waitFor(() -> app.getString(R.string.string_required)
                .equals(String.valueOf(error(more, R.id.screen_sign_up_more_alias))), 10000));
        type(more, R.id.screen_sign_up_more_alias, "Phone");
        click(more, R.id.screen_sign_up_more_finish);

        assertSignedIn(driver, app, email);
        // The new device must carry PHONE as its local number on the backend.
        assertEquals(PHONE, backend.localNumber(new User(app).getDeviceId()));
    }

    @Test
    public void formChecksThenAnExistingEmailOffersSignIn() throws Exception {
        Activity signIn = driver.start(new Intent(app, ScreenSignIn.class));
        click(signIn, R.id.fragment_sign_in_greeting_signup_button);
        Activity screen = waitForScreen(driver, ScreenSignUp.class);
        String required = app.getString(R.string.string_required);

        // Submitting the empty form: name, e-mail and last name each show the required text, and
        // the unticked terms give a toast.
        click(screen, R.id.screen_sign_up_fields_velvalin_signup);
        assertEquals(required, error(screen, R.id.screen_sign_up_fields_name).toString());
        assertEquals(required, error(screen, R.id.screen_sign_up_fields_email).toString());
        assertEquals(required, error(screen, R.id.screen_sign_up_fields_lname).toString());
        assertEquals(app.getString(R.string.string_accept_terms_of_service), ShadowToast.getTextOfLatestToast());

        // "Ana!" breaks the alphanumeric rule with its "!"; "short1" and "short2" are 6
        // characters, under the 8 minimum, and they also differ.
        type(screen, R.id.screen_sign_up_fields_name, "Ana!");
        type(screen, R.id.screen_sign_up_fields_lname, "Tester");
        type(screen, R.id.screen_sign_up_fields_email, "ana@example.com");
        typePassword(screen, R.id.screen_sign_up_fields_password, "short1");
        typePassword(screen, R.id.screen_sign_up_fields_repassword, "short2");
        // Ticking the terms here means the errors that follow come only from the fields.
        click(screen, R.id.screen_sign_up_fields_terms_of_service);
        click(screen, R.id.screen_sign_up_fields_velvalin_signup);
        assertEquals("Only alphanumeric allowed", error(screen, R.id.screen_sign_up_fields_name).toString());
        assertEquals("Password should be 8 to 32 characters long", passwordError(screen, R.id.screen_sign_up_fields_password));
        assertEquals(app.getString(R.string.string_password_dont_match), passwordError(screen, R.id.screen_sign_up_fields_repassword));
        // The mismatch must also show as text inside the repassword include, not only as the
        // field's error.
        assertTrue(AppDriver.texts(screen.findViewById(R.id.screen_sign_up_fields_repassword)).contains("don't match"));

        TestAccounts existing = TestAccounts.create("existing");
        // The last name "Tester" stays; only the name, e-mail and passwords are fixed, with the
        // e-mail of an account that exists.
        type(screen, R.id.screen_sign_up_fields_name, "Ana");
        type(screen, R.id.screen_sign_up_fields_email, existing.email);
        typePassword(screen, R.id.screen_sign_up_fields_password, PASSWORD);
        typePassword(screen, R.id.screen_sign_up_fields_repassword, PASSWORD);
        click(screen, R.id.screen_sign_up_fields_velvalin_signup);
        clickInDialog(waitForDialog(app.getString(R.string.string_account_already_exists_signin)), R.id.custom_dialog_positive_button);
        // OK on the "already exists" dialog finishes sign-up and leaves the sign-in pager on item
        // 1, its fields page.
        assertTrue(screen.isFinishing());
        assertEquals(1, ScreenSignIn.viewPager.getCurrentItem());
    }

    @Test
    public void aWrongCodeIsRefused() {
        String email = TestAccounts.newEmail("wrongcode");
        signUpForm(email);
        ScreenSignUpMore more = waitForScreen(driver, ScreenSignUpMore.class);
        clickInDialog(waitForDialog(app.getString(R.string.string_enter_code_message)), R.id.custom_dialog_positive_button);
        // A made-up code; the alias is filled so that the code is the only thing left to refuse.
        type(more, R.id.screen_sign_up_more_code, "12345");
        type(more, R.id.screen_sign_up_more_alias, "Phone");
        click(more, R.id.screen_sign_up_more_finish);

        // The invalid-code text is expected both as the code field's error and as the latest
        // toast.
        waitForError(more, R.id.screen_sign_up_more_code, app.getString(R.string.string_invalid_confirmation_code));
        assertEquals(app.getString(R.string.string_invalid_confirmation_code), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTakenAliasAsksForANewOne() throws Exception {
        // A user without devices signs in: the app asks for a device. Meanwhile another phone of
        // the user added "Mobile".
        String email = userWithoutDevices("alias");
        Activity signIn = driver.start(new Intent(app, ScreenSignIn.class));
        ScreenSignIn.viewPager.setCurrentItem(1, false);
        type(signIn, R.id.fragment_sign_in_field_username, email);
        type(signIn, R.id.fragment_sign_in_field_password, PASSWORD);
        click(signIn, R.id.fragment_sign_in_field_velvalin_signin);
        ScreenSignUpMore more = waitForScreen(driver, ScreenSignUpMore.class);
        // The device is added through the user API only after ScreenSignUpMore is open, so
        // "Mobile" is taken between the screen asking and the user answering.
        TestAccounts.call("POST", "user/device", ConfigurationPreferences.USER_API_KEY, new JSONObject()
                .put("username", email).put("type", "vduo").put("alias", "Mobile").put("phone", ""));

        type(more, R.id.screen_sign_up_more_alias, "Mobile");
        click(more, R.id.screen_sign_up_more_finish);
        // The conflict dialog holds a field for another alias; "Tablet" is typed there and
        // confirmed with its yes button.
        Dialog dialog = waitForDialog(app.getString(R.string.string_device_conflict));
        ((EditText) dialog.findViewById(R.id.custom_edit_text_dialog_edit_text)).setText("Tablet");
        clickInDialog(dialog, R.id.custom_edit_text_dialog_yes_button);

        // Sign-in then ends only once the new "Tablet" device is chosen.
        chooseDevice("Tablet");
        assertSignedIn(driver, app, email);
    }

    @Test
    public void googleSignUpEndsOnHome() throws Exception {
        String account = TestAccounts.newEmail("gsignup");
        Activity screen = driver.start(new Intent(app, ScreenSignUp.class));
        click(screen, R.id.screen_sign_up_fields_google_signup);
        chooseGoogleAccount(screen, account);
        ScreenSignUpMore more = waitForScreen(driver, ScreenSignUpMore.class);

        // A Google sign-up types no code, but it still needs the password twice and a device name.
        typePassword(more, R.id.screen_sign_up_more_password, PASSWORD);
        typePassword(more, R.id.screen_sign_up_more_repassword, PASSWORD);
        type(more, R.id.screen_sign_up_more_alias, "Phone");
        click(more, R.id.screen_sign_up_more_finish);

        assertSignedIn(driver, app, account);
    }

    private static String passwordError(Activity screen, int includeId) {
        // includeId is the include's id; the EditText inside it is found by
        // view_password_item_field, and its error is returned as a String, or null when there is
        // none.
        CharSequence error = ((EditText) screen.findViewById(includeId).findViewById(R.id.view_password_item_field)).getError();
        return error == null ? null : error.toString();
    }
}
