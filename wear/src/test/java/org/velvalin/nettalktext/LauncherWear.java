package org.velvalin.nettalktext;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the watch app as a person would from the watch's app list: the manifest's launcher
 * activity with the real Application class. Prints the screen in front and its texts, and saves
 * a picture of it. No phone answers here, so home shows its loading overlay. Run with the
 * README's start command; kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherWear {

    @Test
    public void launch() throws Exception {
        WearDriver driver = new WearDriver();
        driver.start(WearDriver.launcherIntent());
        WearDriver.waitFor(() -> false, Long.getLong("launcher.settle", 2000L));
        Activity screen = driver.follow();
        File png = WearDriver.screenshot(screen, new File("target/launcher-wear.png"));
        System.out.println("Application: " + screen.getApplication().getClass().getName());
        System.out.println("Foreground activity: " + screen.getClass().getName());
        System.out.println("Title: " + screen.getTitle());
        for (String text : WearDriver.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
