package org.alvalix.velvalin.screens;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.alvalix.velvalin.AddressBook;
import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.TestAccounts;
import org.alvalix.velvalin.application.Messanger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's parts the home-screen tests need: the search framework, singleTop routing,
 * image files as an image picker or share source hands them over, and the app's dialogs.
 */
final class HomeHost {

    private HomeHost() {
    }

    /** Signs a new account in on the phone with one friend in its roster; contacts count as uploaded. */
    static TestAccounts signedInWithFriend(TestAccounts friend) throws Exception {
        TestAccounts me = TestAccounts.create("home").befriend(friend).signInOnPhone(AppDriver.context());
        PreferenceManager.getDefaultSharedPreferences(AppDriver.context()).edit()
                .putString("_pref_key_contact_upload_service_device_id", me.deviceId).commit();
        return me;
    }

    /** Waits until the home list shows at least the given rows (the app connects on resume). */
    static ListView rosterOf(ScreenHome home, int rows) {
        ListView list = (ListView) home.findViewById(org.velvalin.nettalktext.R.id.screen_home_list_view);
        if (!AppDriver.waitFor(() -> list.getAdapter().getCount() >= rows, 30000)) {
            throw new AssertionError("roster not shown");
        }
        return list;
    }

    static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        AppDriver.idle();
    }

    static void tap(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        AppDriver.idle();
    }

    /** Lets the main looper's clock run on (frames, animations, delayed posts). */
    static void passTime(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Taps rows of a list on screen, as a finger would: on the row views the list shows, one after another. */
    static void tapShown(ListView list, int... positions) {
        passTime(100);
        if (list.getChildCount() == 0) {
            list.requestLayout();
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        for (int position : positions) {
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            list.performItemClick(row, position, position);
        }
        passTime(1000);
    }

    /** The visible texts of a list row as the adapter draws it now. */
    static List<String> rowTexts(ListView list, int position) {
        List<String> out = new ArrayList<>();
        collect(list.getAdapter().getView(position, null, list), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first view of the class under the root, or null. */
    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Plays the system's part for what the activity started: an intent for its own singleTop
     * class goes to its onNewIntent, one for another screen of the app starts that screen.
     * Returns the screen in front; an intent for another app stays with the activity.
     */
    static Activity route(Activity from) {
        while (true) {
            AppDriver.idle();
            Intent next = shadowOf(from).peekNextStartedActivity();
            if (next == null || next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(from.getPackageName())) {
                return from;
            }
            shadowOf(from).getNextStartedActivity();
            if (next.getComponent().getClassName().equals(from.getClass().getName())) {
                ((BaseActivity) from).onNewIntent(next);
            } else {
                try {
                    from = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * The host's search framework: the searchable configuration an activity names in its
     * manifest meta-data (here the app's xml/searchable for both searchable screens).
     */
    @Implements(SearchManager.class)
    public static class HostSearchManager {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            try {
                Context context = RuntimeEnvironment.getApplication();
                XmlResourceParser parser = context.getResources().getXml(org.velvalin.nettalktext.R.xml.searchable);
                while (parser.next() != XmlResourceParser.START_TAG) {
                    // to <searchable>
                }
                return ReflectionHelpers.callConstructor(SearchableInfo.class,
                        ReflectionHelpers.ClassParameter.from(Context.class, context),
                        ReflectionHelpers.ClassParameter.from(AttributeSet.class, Xml.asAttributeSet(parser)),
                        ReflectionHelpers.ClassParameter.from(ComponentName.class, component));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- dialogs

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        AppDriver.idle();
    }

    /** Types into the PIN dialog and presses its OK button. */
    static Dialog enterPin(String pin) {
        Dialog dialog = dialog();
        ((TextView) dialog.findViewById(org.velvalin.nettalktext.R.id.custom_edit_text_dialog_edit_text)).setText(pin);
        click(dialog, org.velvalin.nettalktext.R.id.custom_edit_text_dialog_yes_button);
        return dialog;
    }

    static CharSequence pinError(Dialog dialog) {
        return ((TextView) dialog.findViewById(org.velvalin.nettalktext.R.id.custom_edit_text_dialog_edit_text)).getError();
    }

    /** Picks a row of the shown list dialog. */
    static void pick(int position) {
        ListView list = (ListView) dialog().findViewById(org.velvalin.nettalktext.R.id.custom_list_dialog_list_view);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.idle();
    }

    // ---- files a picker or another app hands over

    static Uri imageFile(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(AppDriver.context().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    // ---- the address book

    /** Stores a contact in the address book and waits until the app has read it. */
    static void addContact(AddressBook book, String name, String phone, String email) {
        book.add(name, phone, email);
        Messanger app = (Messanger) AppDriver.context();
        if (!AppDriver.waitFor(() -> names(app).contains(name), 10000)) {
            throw new AssertionError("address book not read");
        }
    }

    private static List<String> names(Messanger app) {
        List<String> out = new ArrayList<>();
        for (org.alvalix.velvalin.models.Contact each : app.getContactService().getObservableContacts().getList()) {
            out.add(each.getDisplayName());
        }
        return out;
    }
}
