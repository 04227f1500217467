package org.alvalix.velvalin.screens.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.templates.AES256Crypt;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velvalin.nettalktext.R;

import java.time.Duration;

import static org.alvalix.velvalin.screens.provisioning.Provisioning.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The invitation link: velvalin://link/signin?user=..&token=.. (token = the password, AES256Crypt with APP_ENC_KEY). */
@RunWith(RobolectricTestRunner.class)
public class ScreenSignInDeepLinkTest {

    private final Messanger app = phone();
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        closeDialogs();
    }

    /** Opens the link and lets the logo animation end (a quick sign-in may already be on home). */
    private Activity open(String query) {
        Activity screen = driver.start(
                new Intent(Intent.ACTION_VIEW, Uri.parse("velvalin://link/signin?" + query)));
        // Advances the main looper's clock by 1500 ms, so messages posted with a delay up to then
        // run before any check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return screen;
    }

    @Test
    public void theInvitationLinkSignsIn() throws Exception {
        TestAccounts account = TestAccounts.create("invited");
        // The token is made with the same AES256Crypt and APP_ENC_KEY that the link format names,
        // so the password can be recovered from it.
        String token = new AES256Crypt().encrypt(account.password, ConfigurationPreferences.APP_ENC_KEY);
        // Both values are URL-encoded because an e-mail or a ciphertext can hold characters such
        // as '@', '+' or '=' that would break the query.
        open("user=" + Uri.encode(account.email) + "&token=" + Uri.encode(token));

        assertSignedIn(driver, app, account.email);
    }

    @Test
    public void aLinkWithoutTheTokenIsInvalid() {
        // The cast only holds because a link without a token keeps ScreenSignInDeepLink in front.
        ScreenSignInDeepLink screen = (ScreenSignInDeepLink) open("user=" + Uri.encode(TestAccounts.newEmail("nolink")));

        assertEquals(app.getString(R.string.string_sign_in_deeplink_invalid), text(screen, R.id.screen_sign_in_deep_link_info_text));
        // isShown is true only when the view and all of its ancestors are visible.
        assertTrue(screen.findViewById(R.id.screen_sign_in_deep_link_info).isShown());
    }
}
