/*
 * Tests the "other apps" settings list. A package with a launcher activity is installed into the
 * shadow package manager, then ScreenSettingsOtherApps is started. The test checks each row's
 * texts and icon. Clicking the installed app's row launches its component, and clicking the other
 * row opens a store page for a package that is not installed.
 */
package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ImageView;
import android.widget.ListView;

import org.alvalix.velvalin.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velvalin.nettalktext.R;

import java.util.Arrays;

import static org.alvalix.velvalin.screens.ScreenSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenSettingsOtherAppsTest {

    @Test
    public void installedAppIsOpenedAndTheOtherOneOffersItsStorePage() throws Exception {
        // A stored account is needed before the settings screens can be opened.
        signedIn("otherapps");
        // The host has the calling app installed, with a launcher activity.
        ComponentName talk = new ComponentName("org.velvaLin.smartphone", "org.velvaLin.smartphone.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = talk.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = talk.getPackageName();
        // The row below shows this label instead of a fixed name, so the test can tell that the
        // label came from the installed package.
        info.applicationInfo.nonLocalizedLabel = "VelvaLin Talk";
        shadowOf(app().getPackageManager()).installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter on the component makes it resolvable as a launcher activity,
        // which is what row 0's click is expected to start.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(talk);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(talk, launcher);

        Activity screen = new AppDriver().start(new Intent(app(), ScreenSettingsOtherApps.class));
        ListView list = (ListView) screen.findViewById(R.id.screen_settings_other_apps_listview);
        assertEquals(Arrays.asList("VelvaLin Talk", "Calling app", "Installed"), AppDriver.texts(list.getChildAt(0)));
        // This app is not installed, so its row offers installation.
        assertEquals(Arrays.asList("DUO Settup", "DUO Setup app ", "Tap to install"), AppDriver.texts(list.getChildAt(1)));
        // This only proves that row 0 does not use the bundled drawable once the app is installed.
        assertNotEquals(R.drawable.launcher_calling_app, iconOf(list, 0));
        assertEquals(R.drawable.launcher_settup_app, iconOf(list, 1));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(talk, shadowOf(screen).getNextStartedActivity().getComponent());
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link carries the missing app's package id.
        assertEquals("market://details?id=com.velvaLin.screen", store.getDataString());
    }

    /**
     * The icon is identified by the resource id its drawable was created from, read through the
     * Robolectric shadow.
     */
    private static int iconOf(ListView list, int row) {
        ImageView icon = (ImageView) list.getChildAt(row).findViewById(R.id.cell_other_apps_item_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
