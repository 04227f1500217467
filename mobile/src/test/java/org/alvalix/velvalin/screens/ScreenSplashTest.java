/*
 * Two tests check where the launcher intent ends up. With no stored account flag it lands on
 * ScreenSignIn, on the first page of its pager. With PREF_KEY_DEVICE_HAS_ACCOUNT stored as true in
 * the default shared preferences it lands on ScreenHome.
 */
package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.application.ApplicationPreferenceKeys;
import org.alvalix.velvalin.screens.provisioning.ScreenSignIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenSplashTest {

    @Test
    public void launcherWithoutAccountEndsOnSignInGreeting() {
        Activity screen = new AppDriver().start(AppDriver.launcherIntent());

        // The class name is the failure message, showing which screen was reached instead.
        assertTrue(screen.getClass().getName(), screen instanceof ScreenSignIn);
        // viewPager is a static field of ScreenSignIn, and page 0 is the greeting.
        assertEquals(0, ScreenSignIn.viewPager.getCurrentItem());
    }

    @Test
    public void launcherWithDeviceAccountEndsOnHome() {
        // commit() writes synchronously, so the flag is stored before the launcher intent starts.
        PreferenceManager.getDefaultSharedPreferences(AppDriver.context()).edit()
                .putBoolean(ApplicationPreferenceKeys.PREF_KEY_DEVICE_HAS_ACCOUNT, true).commit();

        Activity screen = new AppDriver().start(AppDriver.launcherIntent());

        assertTrue(screen.getClass().getName(), screen instanceof ScreenHome);
    }
}
