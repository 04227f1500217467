/*
 * Base type for invite and share providers, plus the static flow that lets the user pick one.
 * notify asks the package manager for launcher activities and keeps those whose package is one of
 * the three known providers. It shows their labels and icons in a list dialog, or a message dialog
 * when none match. Tapping an item dismisses the list and turns the item's title into an
 * EmailNotification, FacebookNotification or TwitterNotification. That object goes to the
 * listener, and then invite or share is called on it according to the requested type. Subclasses
 * get the caller's Context through the protected context field.
 */
package org.alvalix.velvalin.utils.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.dialogs.CustomListDialog;
import org.alvalix.velvalin.models.ListDialogItem;
import org.alvalix.velvalin.utils.delegates.OnNotificationChosenListener;
import org.velvalin.nettalktext.R;

public abstract class Notification {

    /**
     * Package names compared case-insensitively with launcher activities to decide which providers
     * the chooser offers.
     */
    protected final static String FACEBOOK_PACKAGE = "com.facebook.katana";
    protected final static String TWITTER_PACKAGE = "com.twitter.android";
    protected final static String EMAIL_PACKAGE = "com.google.android.gm";

    private static final String[] NOTIFICATION_PROVIDER_PACKAGES = {
            EMAIL_PACKAGE,
            FACEBOOK_PACKAGE,
            TWITTER_PACKAGE
    };
    /**
     * Labels matched exactly against the tapped item's title; index 0 maps to EmailNotification, 1
     * to FacebookNotification and 2 to TwitterNotification, so reordering this array changes which
     * class a tap creates.
     */
    private static final String[] NOTIFICATION_PROVIDER_NAMES = new String[]{
            "Gmail",
            "Facebook",
            "Twitter"
    };
    protected static final String POST_IMAGE_PATH = "https://m.app-vendor.example/templates/nt/_images/icon_smartphone.png";
    protected static final String POST_LINK_PATH = "https://market.android.com/search?q=pname:org.velvaLin.smartphone";

    protected Context context;

    public Notification(Context caller) {
        context = caller;
    }

    /**
     * Fills the two lists in parallel, one name and one icon per launcher activity whose package
     * is in NOTIFICATION_PROVIDER_PACKAGES, so index i of each list describes the same app.
     * Returns false without querying when either list is null; a package with two launcher
     * activities adds two entries.
     */
    public static boolean loadAvailableProviders(Context context, List<String> providerNames, List<Drawable> providerIcons) {
        boolean status = false;

        if(providerNames != null && providerIcons != null) {
            PackageManager manager = context.getPackageManager();

            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> pkgAppsList = manager.queryIntentActivities(i, 0);
            for(ResolveInfo result : pkgAppsList) {
                for(String eachNetwork : NOTIFICATION_PROVIDER_PACKAGES) {
                    if(result.activityInfo.packageName.toLowerCase().equals(eachNetwork.toLowerCase())) {
                        providerNames.add(manager.getApplicationLabel(result.activityInfo.applicationInfo).toString());
                        providerIcons.add(result.loadIcon(manager));
                    }
                }
            }
            // The size check also counts anything the lists held before the call, so callers pass
            // empty lists, as notify does.
            if(providerNames.size() > 0) {
                status = true;
            }
        }
        return status;
    }

    public static void notify(final Context context, NOTIFICATION_TYPE type, final OnNotificationChosenListener listener) {
        final List<String> providerNames = new ArrayList<>();
        final List<Drawable> providerIcons = new ArrayList<>();

        if(loadAvailableProviders(context, providerNames, providerIcons)) {
            showNotificationOptions(context,
                    providerNames.toArray(new String[providerNames.size()]),
                    providerIcons.toArray(new Drawable[providerIcons.size()]),
                    listener, type);
        }
        else {
            showNotProviderDialog(context);
        }
    }

    private static void showNotificationOptions(final Context context, String[] providerNames, Drawable[] providerIcons,
                                       final OnNotificationChosenListener listener, final NOTIFICATION_TYPE type) {

        CustomListDialog.show(true, context, type.getName(), providerIcons, providerNames,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        CustomListDialog.dismiss();

                        ListDialogItem container = (ListDialogItem)parent.getItemAtPosition(position);
                        String name = container.getTitle();

                        // If the app label equals none of the known names, result stays null: the
                        // listener is still called with null and neither invite nor share runs.
                        Notification result = null;
                        if(name.equals(NOTIFICATION_PROVIDER_NAMES[0])) {
                            result = new EmailNotification(context);
                        }
                        else if(name.equals(NOTIFICATION_PROVIDER_NAMES[1])) {
                            result = new FacebookNotification(context);
                        }
                        else if(name.equals(NOTIFICATION_PROVIDER_NAMES[2])) {
                            result = new TwitterNotification(context);
                        }

                        // The listener receives the provider before invite or share is called on
                        // it.
                        if(listener != null) {
                            listener.onNotificationChosen(result);
                        }

                        if(result != null) {
                            switch (type) {
                                case INVITE:
                                    // Null arguments are passed here, so EmailNotification.invite
                                    // returns false and opens nothing, while TwitterNotification
                                    // ignores its argument and posts.
                                    result.invite(null);
                                    break;
                                case SHARE:
                                    result.share(null);
                                    break;
                            }
                        }
                    }
                }, null);
    }

    private static void showNotProviderDialog(Context context) {
        // Shown when no provider package has a launcher activity; its only button dismisses the
        // dialog.
        CustomDialog.show(true, context, null,
                "Unable to find any sharing app installed. Please install Facebook or Twitter",
                context.getResources().getString(R.string.dialog_ok_label),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomDialog.dismiss();
                    }
                }, null, null);
    }

    abstract public boolean invite(Object params);

    abstract public boolean share(Object params);

    public enum NOTIFICATION_TYPE {
        INVITE,
        SHARE;

        /**
         * Supplies the chooser title; it reads resources through Messanger.getAppContext(), so
         * that context must be available when the dialog is built.
         */
        public String getName() {
            String result = "";
            switch(this) {
                case INVITE:
                    result = Messanger.getAppContext().getResources().getString(R.string.string_invite_using);
                    break;
                case SHARE:
                    result = Messanger.getAppContext().getString(R.string.string_share_using);
                    break;
            }
            return result;
        }
    }

}
