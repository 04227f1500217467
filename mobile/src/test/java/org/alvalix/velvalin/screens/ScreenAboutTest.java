package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.FrameLayout;

import org.alvalix.velvalin.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velvalin.nettalktext.R;

import java.util.Calendar;

import static org.alvalix.velvalin.screens.ScreenSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenAboutTest {

    @Test
    public void aboutShowsVersionAndCopyrightAndSupportOpensAnEmailToSupport() throws Exception {
        signedIn("about");
        Activity about = new AppDriver().start(new Intent(app(), ScreenAbout.class));
        assertEquals("Version 1.0", text(about, R.id.screen_about_version));
        // The year is read from the calendar when the test runs, so the expected text always
        // follows the current year.
        assertEquals("Copyright " + Calendar.getInstance().get(Calendar.YEAR) + " Velvalin", text(about, R.id.screen_about_copyright));

        click(about, R.id.screen_about_customer_support);
        // Robolectric only records the started intent, so the checks below look at the intent's
        // fields and nothing is launched.
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"), mail.getComponent());
        assertArrayEquals(new String[]{about.getString(R.string.company_customer_service_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("plain/text", mail.getType());
        assertEquals("Android Application", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // An error view a screen shows goes away when tapped.
        FrameLayout content = (FrameLayout) about.findViewById(android.R.id.content);
        ((BaseActivity) about).showInfoView("Oops", "No network", BaseActivity.GENERAL_INFO_TYPE.GENERAL_ERROR);
        // The content frame holds the screen's own layout plus the added info view; the tap must
        // remove only the info view.
        assertEquals(2, content.getChildCount());
        click(about, R.id.view_error_item_id);
        assertEquals(1, content.getChildCount());
    }
}
