/*
 * Checks that the home list's header row opens ScreenProfileMenu. That screen asks the phone for
 * profile info, then lists the username from the phone's answer as its only row.
 */
package org.velvalin.nettalktext.screens;

import android.app.Activity;
import android.widget.ListView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velvalin.nettalktext.R;
import org.velvalin.nettalktext.WearDriver;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenProfileMenuTest {

    @Test
    public void headerRowOpensTheProfileWithTheUserNameThePhoneSends() throws Exception {
        Wearable.clear();
        WearDriver driver = new WearDriver();
        Activity home = driver.start(WearDriver.launcherIntent());
        // Message 1, the launch reload request, is taken so the profile request is numbered 2.
        WearDriver.sent(1);
        // One contact is enough to fill the list, which puts the "My profile" header at row 0.
        WearDriver.phonePuts("/path_home_activity_reload_data_received", WearDriver.homeAnswer("Ann", "ann@localhost", "Hi"));

        ListView list = (ListView) home.findViewById(R.id.screen_home_listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity profile = driver.follow();
        assertTrue(profile instanceof ScreenProfileMenu);
        MessageEvent request = WearDriver.sent(2);
        // The profile screen asks for its info as soon as it opens.
        assertEquals("/path_profile_menu_info_request", request.getPath());

        DataMap info = new DataMap();
        info.putString("key_profile_menu_info_username", "me@example.com");
        WearDriver.phonePuts("/path_profile_menu_info_response", info);
        ListView menu = (ListView) profile.findViewById(R.id.screen_profile_menu_listview);
        // The menu holds exactly one line, the username string taken from
        // key_profile_menu_info_username.
        assertEquals(Arrays.asList("me@example.com"), WearDriver.texts(menu));
    }
}
