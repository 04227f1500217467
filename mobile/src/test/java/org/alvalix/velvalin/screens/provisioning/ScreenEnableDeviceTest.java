/*
 * Signs in through the sign-in screen, on Robolectric and against a test backend, with an account
 * whose only device is a physical one added by the backend. The enable-device screen must then
 * name that device's alias, refuse an altered device password, and accept the password the backend
 * returned when it added the device.
 */
package org.alvalix.velvalin.screens.provisioning;

import android.app.Activity;
import android.content.Intent;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.application.Messanger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.velvalin.nettalktext.R;

import static org.alvalix.velvalin.screens.provisioning.Provisioning.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenEnableDeviceTest {

    private final Messanger app = phone();
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        closeDialogs();
    }

    @Test
    public void anUnlinkedDeviceIsEnabledWithItsPassword() throws Exception {
        // The only device of the account is a physical one the host added (its password is mailed).
        // The backend shares a physical device among the users given the same alias: use a new one.
        String email = userWithoutDevices("duo");
        // The timestamp makes the alias new on each run, so this user gets a device of its own and
        // not one an earlier run made with the same alias.
        String alias = "Home" + System.currentTimeMillis();
        String devicePassword = TestAccounts.backend().addPhysicalDevice(email, alias);
        Activity signIn = driver.start(new Intent(app, ScreenSignIn.class));
        // Item 1 of the static pager is the page with the fields (ScreenSignInTest reaches it from
        // the greeting); false skips the scroll animation.
        ScreenSignIn.viewPager.setCurrentItem(1, false);
        type(signIn, R.id.fragment_sign_in_field_username, email);
        type(signIn, R.id.fragment_sign_in_field_password, PASSWORD);
        click(signIn, R.id.fragment_sign_in_field_velvalin_signin);

        ScreenEnableDevice screen = waitForScreen(driver, ScreenEnableDevice.class);
        // The info text is the enable-device message formatted with this run's alias.
        assertEquals(app.getString(R.string.string_enable_device_message, alias), text(screen, R.id.screen_enable_device_info));
        // Appending "x" makes a password that cannot equal the issued one; for example "abc"
        // becomes "abcx".
        type(screen, R.id.screen_enable_device_field, devicePassword + "x");
        click(screen, R.id.screen_enable_device_button);
        waitForError(screen, R.id.screen_enable_device_field, app.getString(R.string.string_invalid_password));
        // The same invalid-password text is expected both as the field's error and as the latest
        // toast.
        assertEquals(app.getString(R.string.string_invalid_password), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.screen_enable_device_field, devicePassword);
        click(screen, R.id.screen_enable_device_button);
        assertSignedIn(driver, app, email);
    }
}
