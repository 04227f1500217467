package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on the settings, E911 and phone-number screens, for their tests.
 */
final class ScreenSteps {

    private ScreenSteps() {
    }

    static Messanger app() {
        return (Messanger) AppDriver.context();
    }

    /** A fresh account stored on the phone as a finished sign-in leaves it. */
    static TestAccounts signedIn(String name) throws Exception {
        return TestAccounts.create(name).signInOnPhone(app());
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        AppDriver.idle();
    }

    static void type(Activity screen, int id, String text) {
        type(screen.getWindow().getDecorView(), id, text);
    }

    static void click(Activity screen, int id) {
        click(screen.getWindow().getDecorView(), id);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static CharSequence error(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getError();
    }

    /** Chooses the spinner entry with this text, as a tap in its drop-down does. */
    static void select(Activity screen, int id, String entry) {
        Spinner spinner = (Spinner) screen.findViewById(id);
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (entry.equals(adapter.getItem(i))) {
                spinner.setSelection(i, false);
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in the spinner");
    }

    static int entries(Activity screen, int id) {
        return ((Spinner) screen.findViewById(id)).getAdapter().getCount();
    }

    /** The dialog on top, if one is showing. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String dialogTexts() {
        Dialog dialog = dialog();
        return dialog == null ? "" : AppDriver.texts(dialog.getWindow().getDecorView()).toString();
    }

    /** The backend replacement's record of the device (its inspect/device answer). */
    static JSONObject device(String deviceId) throws Exception {
        return new JSONObject(TestAccounts.call("GET", "inspect/device", ConfigurationPreferences.USER_API_KEY,
                new JSONObject().put("id", deviceId)));
    }
}
