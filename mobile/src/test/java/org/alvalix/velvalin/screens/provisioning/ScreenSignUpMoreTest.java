/*
 * Tests the registration link from the sign-up mail. signUpForm sends the form, waits for
 * ScreenSignUpMore, confirms the enter-code dialog and returns the backend's last link for that
 * address. The link is either opened directly or delivered inside an install-referrer broadcast,
 * and the code must then be filled in; a forged link for another address must be refused, and the
 * screen must finish.
 */
package org.alvalix.velvalin.screens.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.application.Messanger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velvalin.nettalktext.R;

import static org.alvalix.velvalin.screens.provisioning.Provisioning.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The registration link of the sign-up mail. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSignUpMoreTest {

    private final Messanger app = phone();
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        closeDialogs();
    }

    /** The sign-up form sent; returns the link of the mail. */
    private String signUpForm(String email) {
        // The helper has the same name as this method, so the Provisioning class is named in the
        // call.
        Provisioning.signUpForm(driver, app, "Bo", email);
        waitForScreen(driver, ScreenSignUpMore.class);
        clickInDialog(waitForDialog(app.getString(R.string.string_enter_code_message)), R.id.custom_dialog_positive_button);
        return TestAccounts.backend().lastLink(email);
    }

    @Test
    public void theRegistrationLinkFillsTheCodeAndEndsOnHome() {
        String email = TestAccounts.newEmail("link");
        String link = signUpForm(email);

        // Opening the link as a view intent must bring ScreenSignUpMore, with the code already
        // filled.
        Activity screen = driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertTrue(screen instanceof ScreenSignUpMore);
        assertEquals(TestAccounts.backend().lastCode(email), text(screen, R.id.screen_sign_up_more_code));
        // A device name is typed so Finish has everything it needs.
        type(screen, R.id.screen_sign_up_more_alias, "Phone");
        click(screen, R.id.screen_sign_up_more_finish);
        assertSignedIn(driver, app, email);
    }

    @Test
    public void anInstallFromAnInvitationOpensItsRegistrationLink() {
        String email = TestAccounts.newEmail("referred");
        String link = signUpForm(email);

        // The Play Store's broadcast after an install from an invitation.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "invitation_id=inv42&deep_link=" + Uri.encode(link)));
        // The test starts no activity here; driver.follow() picks up the one the broadcast opened.
        Activity screen = driver.follow();
        assertTrue(screen instanceof ScreenSignUpMore);
        // The screen's data must be the decoded link, exactly as the backend stored it.
        assertEquals(link, screen.getIntent().getDataString());
        assertEquals(TestAccounts.backend().lastCode(email), text(screen, R.id.screen_sign_up_more_code));
    }

    @Test
    public void aLinkForAnotherEmailIsInvalid() {
        signUpForm(TestAccounts.newEmail("mine"));
        String other = TestAccounts.newEmail("other");
        Activity screen = driver.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("velvalin://link/signup?code=123456&email=" + Uri.encode(other))));

        clickInDialog(waitForDialog(app.getString(R.string.string_invalid_activation_link)), R.id.custom_dialog_positive_button);
        // OK on the invalid-link dialog must finish the screen.
        assertTrue(screen.isFinishing());
    }
}
