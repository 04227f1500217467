package org.alvalix.velvalin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the phone app as a person would from the home screen: the manifest's launcher activity,
 * then every screen it opens. Prints the screen in front and its texts, and saves a picture of it.
 * The backend replacement runs in this JVM (prosody must be running). Run with the README's start
 * command; kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherMobile {

    @Test
    public void launch() throws Exception {
        TestAccounts.backend();
        AppDriver driver = new AppDriver();
        Activity screen = driver.start(AppDriver.launcherIntent());
        AppDriver.waitFor(() -> false, Long.getLong("launcher.settle", 2000L));
        screen = driver.follow();
        File png = AppDriver.screenshot(screen, new File("target/launcher-mobile.png"));
        System.out.println("Foreground activity: " + screen.getClass().getName());
        System.out.println("Title: " + screen.getTitle());
        for (String text : AppDriver.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
