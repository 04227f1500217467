/*
 * Tests the sign-in screen: sign-in with a password and the remembered name, validation of empty
 * fields, the server's message for a wrong password, and Google and Facebook sign-in for unknown
 * users. fieldsPage starts a new screen and moves it to the fields page through the greeting's
 * "sign in" text, and signIn fills and submits that page. The Facebook test picks its e-mail
 * through a system property, which tearDown clears.
 */
package org.alvalix.velvalin.screens.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.facebook.login.LoginManager;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.utils.accounts.User;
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
public class ScreenSignInTest {

    private final Messanger app = phone();
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        closeDialogs();
        // System properties last for the whole JVM; without clearing this one, the Facebook e-mail
        // would still be set in later tests.
        System.clearProperty(LoginManager.EMAIL_PROPERTY);
    }

    /** ScreenSignIn turned to the fields page by its "sign in" text. */
    private Activity fieldsPage() {
        Activity screen = driver.start(new Intent(app, ScreenSignIn.class));
        click(screen, R.id.fragment_sign_in_greeting_login);
        // The pager is static, so its current item is read from the class rather than from the
        // screen.
        assertEquals(1, ScreenSignIn.viewPager.getCurrentItem());
        return screen;
    }

    private void signIn(Activity screen, String email, String password) {
        type(screen, R.id.fragment_sign_in_field_username, email);
        type(screen, R.id.fragment_sign_in_field_password, password);
        click(screen, R.id.fragment_sign_in_field_velvalin_signin);
    }

    @Test
    public void signInWithPasswordEndsOnHomeAndRemembersTheName() throws Exception {
        TestAccounts account = TestAccounts.create("signin");
        signIn(fieldsPage(), account.email, account.password);

        assertSignedIn(driver, app, account.email);
        // The device ID the app stores must be the one created with the account.
        assertEquals(account.deviceId, new User(app).getDeviceId());
        // The backend must have recorded PHONE as the local number of that device.
        assertEquals(PHONE, TestAccounts.backend().localNumber(account.deviceId));

        // Next visit: the name is kept while "remember" is checked, cleared once it is not.
        Activity again = fieldsPage();
        assertEquals(account.email, text(again, R.id.fragment_sign_in_field_username));
        // The name was kept, so "remember" was checked; this click unchecks it.
        click(again, R.id.fragment_sign_in_field_checkbox);
        // A second fieldsPage call starts a new screen, whose username must now be empty.
        assertEquals("", text(fieldsPage(), R.id.fragment_sign_in_field_username));
        // driver.foreground() is that newest screen, and its checkbox must stay unchecked.
        assertFalse(((CheckBox) driver.foreground().findViewById(R.id.fragment_sign_in_field_checkbox)).isChecked());
    }

    @Test
    public void emptyFieldsAreRequiredAndAWrongPasswordShowsTheServerMessage() throws Exception {
        Activity screen = fieldsPage();
        // A single space must count as an empty username, so both fields show "required".
        signIn(screen, " ", "");
        assertEquals("required", error(screen, R.id.fragment_sign_in_field_username).toString());
        assertEquals("required", error(screen, R.id.fragment_sign_in_field_password).toString());

        TestAccounts account = TestAccounts.create("wrongpass");
        signIn(screen, account.email, "Wrong1234");
        // The server's usrmsg (joined with a trailing space).
        assertTrue(AppDriver.waitFor(() -> "The password is not correct. ".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // driver.follow() returns the same activity, so the refused sign-in opened no other
        // screen.
        assertEquals(screen, driver.follow());
    }

    @Test
    public void googleSignInCreatesAnUnknownUser() {
        String account = TestAccounts.newEmail("google");
        Activity screen = driver.start(new Intent(app, ScreenSignIn.class));
        click(screen, R.id.fragment_sign_in_greeting_google_signin);
        chooseGoogleAccount(screen, account);

        assertSignedIn(driver, app, account);
        // A user made by a social sign-in gets a first device with the alias "Mobile".
        assertEquals("Mobile", new User(app).getAvailableDevicesArray().get(0).getAlias());
    }

    @Test
    public void facebookSignInCreatesAnUnknownUser() {
        String email = TestAccounts.newEmail("facebook");
        // The Facebook sign-in in this test takes its e-mail from this property.
        System.setProperty(LoginManager.EMAIL_PROPERTY, email);
        Activity screen = driver.start(new Intent(app, ScreenSignIn.class));
        click(screen, R.id.fragment_sign_in_greeting_facebook_signin);

        assertSignedIn(driver, app, email);
        assertEquals("Mobile", new User(app).getAvailableDevicesArray().get(0).getAlias());
    }
}
