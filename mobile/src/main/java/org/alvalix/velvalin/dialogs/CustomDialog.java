/*
 * Shows one app-wide confirm dialog that is kept in static state. show builds a fresh Dialog from
 * the custom_dialog layout and wires the confirm button. It wires the cancel button only when both
 * its text and listener are given, then displays the dialog. dismiss closes the last dialog built.
 * Because the dialog field is shared by all callers, a show made while a dialog is on screen is
 * ignored.
 */
package org.alvalix.velvalin.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.alvalix.velvalin.utils.Validator;
import org.velvalin.nettalktext.R;

/**
 * Custom Alert Dialog.
 *
 */
public class CustomDialog {

    /**
     * Holds the most recently built dialog for dismiss and for the on-screen check in show.
     */
    static Dialog dialog;
    /**
     * Points at the title view of the last dialog built, so outside code can change the title
     * while it is shown.
     */
    public static TextView title;

    /**
     * Custom Dialog
     */
    public static void show(boolean cancelable, Context context, String titleHeader, String body, String confirm, View.OnClickListener confirmListener, String cancel, View.OnClickListener cancelListener) {
        // A call made while a dialog is visible builds nothing, so its texts and listeners are
        // discarded.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog);
            // This is overridden by the cancelable argument just before the dialog is shown.
            dialog.setCancelable(true);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button confirmBtn = (Button) dialog.findViewById(R.id.custom_dialog_positive_button);
            Button cancelBtn = (Button) dialog.findViewById(R.id.custom_dialog_negative_button);
            TextView bodyTv = (TextView) dialog.findViewById(R.id.custom_dialog_text);
            title = (TextView) dialog.findViewById(R.id.custom_dialog_title);

            bodyTv.setText(body);
            confirmBtn.setText(confirm);
            // Clicking confirm only runs the given listener; the dialog stays open unless that
            // listener calls dismiss.
            confirmBtn.setOnClickListener(confirmListener);

            // An empty or null cancel text, or a null listener, removes the cancel button from the
            // layout entirely.
            if (!Validator.isNullOrEmpty(cancel) && cancelListener != null) {
                cancelBtn.setText(cancel);
                cancelBtn.setOnClickListener(cancelListener);
            } else {
                cancelBtn.setVisibility(View.GONE);
            }

            title.setText(titleHeader);
            dialog.setCancelable(cancelable);
            dialog.show();
        }
    }

    /**
     * Dismiss dialog.
     */
    public static void dismiss() {
        // Before the first show the field is null, so this does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
