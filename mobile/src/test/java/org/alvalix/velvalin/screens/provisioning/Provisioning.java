package org.alvalix.velvalin.screens.provisioning;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.screens.ScreenHome;
import org.alvalix.velvalin.utils.accounts.Message;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.velvalin.nettalktext.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the provisioning tests do on the screens and as the host (phone, mailbox, dialogs). */
final class Provisioning {

    static final String PASSWORD = "Secret123";
    static final String PHONE = "3055550147";

    private Provisioning() {
    }

    /**
     * The phone as installed: READ_PHONE_STATE granted (the manifest asks for it) and a SIM number.
     * Like a new process, no shared CustomDialog is left from an earlier test.
     */
    static Messanger phone() {
        closeDialogs();
        Messanger app = (Messanger) AppDriver.context();
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE);
        return app;
    }

    /** A user registered on the backend without any device; returns the e-mail (password PASSWORD). */
    static String userWithoutDevices(String name) throws Exception {
        String email = TestAccounts.newEmail(name);
        TestAccounts.call("GET", "user/authcode", ConfigurationPreferences.USER_API_KEY, new JSONObject()
                .put("username", email).put("owner", email).put("type", "registration").put("delivery", "email"));
        TestAccounts.call("POST", "user/user", ConfigurationPreferences.USER_API_KEY, new JSONObject()
                .put("username", email).put("password", PASSWORD).put("code", TestAccounts.backend().lastCode(email))
                .put("firstname", name).put("lastname", "Tester").put("provider", 3));
        return email;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types into the field of a password include (view_password_item). */
    static void typePassword(Activity screen, int includeId, String text) {
        ((EditText) screen.findViewById(includeId).findViewById(R.id.view_password_item_field)).setText(text);
    }

    /** Taps a shown, enabled view. */
    /** Opens ScreenSignUp, fills its form for the name and e-mail and taps Next. */
    static Activity signUpForm(AppDriver driver, Context context, String name, String email) {
        Activity screen = driver.start(new Intent(context, ScreenSignUp.class));
        type(screen, R.id.screen_sign_up_fields_name, name);
        type(screen, R.id.screen_sign_up_fields_lname, "Tester");
        type(screen, R.id.screen_sign_up_fields_email, email);
        typePassword(screen, R.id.screen_sign_up_fields_password, PASSWORD);
        typePassword(screen, R.id.screen_sign_up_fields_repassword, PASSWORD);
        click(screen, R.id.screen_sign_up_fields_terms_of_service);
        click(screen, R.id.screen_sign_up_fields_velvalin_signup);
        return screen;
    }

    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        AppDriver.idle();
    }

    static CharSequence error(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getError();
    }

    /** Waits until the driver's foreground screen is of the class. */
    static <T extends Activity> T waitForScreen(final AppDriver driver, final Class<T> screen) {
        assertTrue("still on " + driver.foreground(), AppDriver.waitFor(() -> screen.isInstance(driver.follow()), 20000));
        return screen.cast(driver.foreground());
    }

    /** Waits for a shown dialog whose texts contain the text. */
    static Dialog waitForDialog(final String text) {
        assertTrue("no dialog with " + text, AppDriver.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && AppDriver.texts(dialog.getWindow().getDecorView()).contains(text);
        }, 20000));
        return ShadowDialog.getLatestDialog();
    }

    static void clickInDialog(Dialog dialog, int id) {
        assertTrue(dialog.findViewById(id).performClick());
        AppDriver.idle();
    }

    /** Waits until the field shows the error. */
    static void waitForError(Activity screen, int id, String text) {
        assertTrue("no error " + text, AppDriver.waitFor(() -> error(screen, id) != null && text.equals(error(screen, id).toString()), 20000));
    }

    /** ScreenHome with the account stored and Messanger logged in to prosody; disconnects after. */
    static void assertSignedIn(AppDriver driver, Messanger app, String email) {
        waitForScreen(driver, ScreenHome.class);
        assertEquals(email, new User(app).getUserName());
        assertTrue(new Message(app).hasPhoneAccount());
        assertTrue("not logged in to prosody", AppDriver.waitFor(() -> {
            XMPPConnection connection = ReflectionHelpers.getField(app, "mXMPPConnection");
            return connection != null && connection.isAuthenticated();
        }, 20000));
        app.disconnect();
    }

    /**
     * Forgets the shared CustomDialog, which the app keeps in a static that outlives a test (a
     * showing one makes CustomDialog.show do nothing).
     */
    static void closeDialogs() {
        ReflectionHelpers.setStaticField(CustomDialog.class, "dialog", null);
    }

    /** Answers the account chooser the screen asked for, as the host does, with the account. */
    static void chooseGoogleAccount(Activity screen, String account) {
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountPicker.ACTION_CHOOSE_ACCOUNT, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
    }

    /** Taps the row of the "select account" list dialog that shows the alias. */
    static void chooseDevice(String alias) {
        ListView list = (ListView) waitForDialog(AppDriver.context().getString(R.string.string_select_account))
                .findViewById(R.id.custom_list_dialog_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (alias.equals(((TextView) row.findViewById(R.id.cell_custom_list_dialog_item_title)).getText().toString())) {
                assertTrue(list.performItemClick(row, i, list.getAdapter().getItemId(i)));
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no device " + alias);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
