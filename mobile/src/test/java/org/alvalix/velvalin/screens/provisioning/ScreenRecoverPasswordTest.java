/*
 * Tests password recovery from the sign-in page's "forgot password" link to a finished screen.
 * requestCode sends the e-mail and confirms the code dialog, and finishWithNewPassword sets
 * NEW_PASSWORD and closes the screen; each test does its code step between them. In the first test
 * the code is read from the backend's record and typed in by hand, and the sign-in screen then
 * refuses the old password and accepts the new one. In the second test the mailed link is opened
 * and must fill the code, and the backend is then asked to authenticate the new password.
 */
package org.alvalix.velvalin.screens.provisioning;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.application.Messanger;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecoverPasswordTest {

    /**
     * Ten letters and digits, used both to reset the password and afterwards to sign in or
     * authenticate.
     */
    private static final String NEW_PASSWORD = "Renewed456";

    private final Messanger app = phone();
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        closeDialogs();
    }

    /** From the sign-in page's "forgot password" link: e-mail, Next, OK on the code dialog. */
    private Activity requestCode(String email) {
        Activity signIn = driver.start(new Intent(app, ScreenSignIn.class));
        ScreenSignIn.viewPager.setCurrentItem(1, false);
        click(signIn, R.id.fragment_sign_in_field_forgot_password_link);
        Activity screen = waitForScreen(driver, ScreenRecoverPassword.class);
        type(screen, R.id.screen_recover_password_email_layout_email, email);
        click(screen, R.id.screen_recover_password_button);
        // The screen, not the dialog, is returned, because callers type the code into it next.
        clickInDialog(waitForDialog(app.getString(R.string.string_enter_code_message)), R.id.custom_dialog_positive_button);
        return screen;
    }

    /** New password twice, Finish, then OK on the success dialog, which must close. */
    private void finishWithNewPassword(Activity screen) {
        typePassword(screen, R.id.screen_recover_password_layout_password, NEW_PASSWORD);
        typePassword(screen, R.id.screen_recover_password_layout_re_password, NEW_PASSWORD);
        click(screen, R.id.screen_recover_password_button);
        Dialog success = waitForDialog(app.getString(R.string.string_success_reset_password));
        clickInDialog(success, R.id.custom_dialog_positive_button);
        // One OK must do two things: close the success dialog and finish the recovery screen.
        assertFalse(success.isShowing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recoveredPasswordSignsInAndTheOldOneNoLonger() throws Exception {
        TestAccounts account = TestAccounts.create("recover");
        Activity screen = requestCode(account.email);
        // The code comes from the backend's record of the last mail to this address.
        type(screen, R.id.screen_recover_password_layout_code, TestAccounts.backend().lastCode(account.email));
        finishWithNewPassword(screen);

        Activity signIn = driver.start(new Intent(app, ScreenSignIn.class));
        ScreenSignIn.viewPager.setCurrentItem(1, false);
        type(signIn, R.id.fragment_sign_in_field_username, account.email);
        type(signIn, R.id.fragment_sign_in_field_password, account.password);
        click(signIn, R.id.fragment_sign_in_field_velvalin_signin);
        // The old password must now fail: the test polls for up to 20000 ms until the latest toast
        // is the server's message, trailing space included.
        assertTrue(AppDriver.waitFor(() -> "The password is not correct. ".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Only the password is retyped; the username stays from the refused attempt.
        type(signIn, R.id.fragment_sign_in_field_password, NEW_PASSWORD);
        click(signIn, R.id.fragment_sign_in_field_velvalin_signin);
        assertSignedIn(driver, app, account.email);
    }

    @Test
    public void theMailedLinkFillsTheCode() throws Exception {
        TestAccounts account = TestAccounts.create("recoverlink");
        requestCode(account.email);
        String code = TestAccounts.backend().lastCode(account.email);

        // The link is started as an ACTION_VIEW intent, and the app must route it to
        // ScreenRecoverPassword.
        Activity linked = driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(TestAccounts.backend().lastLink(account.email))));
        assertTrue(linked instanceof ScreenRecoverPassword);
        // The prefilled code must equal the one the backend issued for this address.
        assertEquals(code, text(linked, R.id.screen_recover_password_layout_code));
        finishWithNewPassword(linked);
        // The backend now takes the new password (it throws on any other answer than 200).
        TestAccounts.call("GET", "user/authenticate", ConfigurationPreferences.USER_API_KEY, new JSONObject()
                .put("type", "advanced").put("username", account.email).put("password", NEW_PASSWORD).put("provider", 3));
    }
}
