/*
 * Static helpers that the screen tests call instead of touching views directly. Setting text does
 * not idle, but every click or tap helper idles the main looper afterwards, so posted work has run
 * before the next assertion. Navigation goes through openHome, which dismisses the contact-upload
 * prompt, then openSettings, which taps the drawer entry. Preference helpers work on the
 * PreferenceFragment in the content frame. cleanUp() is meant for each test's teardown.
 */
package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.dialogs.CustomListDialog;
import org.alvalix.velvalin.models.DrawerMenuItem;
import org.alvalix.velvalin.utils.adapters.HomeDrawerAdapter;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.velvalin.nettalktext.R;

/**
 * What a user does on the settings, E911 and phone-number screens, for their tests.
 */
final class ScreenSteps {

    /**
     * Only static helpers are provided; the class is never instantiated.
     */
    private ScreenSteps() {
    }

    static Messanger app() {
        return (Messanger) AppDriver.context();
    }

    /** A fresh account stored on the phone as a finished sign-in leaves it. */
    static TestAccounts signedIn(String name) throws Exception {
        return TestAccounts.create(name).signInOnPhone(app());
    }

    /**
     * Unlike click, setting text does not idle the looper.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        AppDriver.idle();
    }

    /**
     * The Activity overloads search from the decor view, so views anywhere in the window are
     * found.
     */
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
        // The entry must equal the adapter item itself, and the first match wins. If nothing
        // matches, an AssertionError is thrown. Passing false to setSelection selects without
        // animation.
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
        // Returns null both when no dialog exists and when the latest one has been dismissed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String dialogTexts() {
        Dialog dialog = dialog();
        // Gives an empty string when no dialog is showing, so a contains check on it fails.
        return dialog == null ? "" : AppDriver.texts(dialog.getWindow().getDecorView()).toString();
    }

    /** The backend replacement's record of the device (its inspect/device answer). */
    static JSONObject device(String deviceId) throws Exception {
        return new JSONObject(TestAccounts.call("GET", "inspect/device", ConfigurationPreferences.USER_API_KEY,
                new JSONObject().put("id", deviceId)));
    }

    /** Puts the other account in the roster of this account's device (the contact upload of that device). */
    static void befriendOnDevice(TestAccounts account, String deviceId, TestAccounts other) throws Exception {
        // The contact carries the other account's e-mail as its first name and in a single-entry
        // e-mail list of type "None"; the phones list is empty.
        JSONObject contact = new JSONObject().put("first_name", other.email).put("last_name", "").put("middle_name", "")
                .put("comments", "").put("phones", new JSONArray())
                .put("emails", new JSONArray().put(new JSONObject().put("email", other.email).put("type", "None")));
        TestAccounts.call("PUT", "user/contact", ConfigurationPreferences.USER_API_KEY, new JSONObject().put("username", account.email)
                .put("deviceid", deviceId).put("type", "roster").put("contacts", new JSONArray().put(contact)));
    }

    /** Starts the home screen and answers its contact-upload prompt with Cancel. */
    static Activity openHome(AppDriver driver) {
        Activity home = driver.start(new Intent(app(), ScreenHome.class));
        Dialog prompt = dialog();
        // Only a showing dialog with a negative button is answered; otherwise home is returned
        // untouched.
        if (prompt != null && prompt.findViewById(R.id.custom_dialog_negative_button) != null) {
            click(prompt.getWindow().getDecorView(), R.id.custom_dialog_negative_button);
        }
        return home;
    }

    /** Taps the drawer's Settings item on the home screen. */
    static Activity openSettings(AppDriver driver, Activity home) {
        ListView menu = (ListView) home.findViewById(R.id.screen_home_side_menu);
        // The loop does not stop at the first match, so every Settings entry in the drawer is
        // clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((DrawerMenuItem) menu.getAdapter().getItem(i)).getTag() == HomeDrawerAdapter.MENU_EVENT.EVENT_SETTINGS) {
                menu.performItemClick(null, i, i);
            }
        }
        // follow() gives the screen that the click opened.
        return driver.follow();
    }

    static PreferenceFragment settings(Activity screen) {
        // The settings screens are expected to host their PreferenceFragment in
        // android.R.id.content; any other fragment there fails the cast.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static Preference preference(Activity screen, String key) {
        return settings(screen).findPreference(key);
    }

    /** Taps the preference's row in the settings list. */
    static void tap(Activity screen, String key) {
        ListView list = (ListView) settings(screen).getView().findViewById(android.R.id.list);
        // Root-adapter positions count category rows as well, so an index taken from the adapter
        // is the matching position in the ListView.
        ListAdapter rows = settings(screen).getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                AppDriver.idle();
                return;
            }
        }
        // Reached only when no preference row has the key.
        throw new AssertionError("no preference " + key);
    }

    /** Leaves no connection and no shared dialog to the next test. */
    static void cleanUp() {
        // The connection and both shared dialogs are cleared, because they would otherwise outlive
        // the test.
        app().disconnect();
        CustomDialog.dismiss();
        CustomListDialog.dismiss();
    }
}
