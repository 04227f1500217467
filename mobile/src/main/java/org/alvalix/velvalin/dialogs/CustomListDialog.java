/*
 * Shows a titled list dialog from static state. show always builds a new Dialog from
 * custom_list_dialog and fills its ListView through ListDialogAdapter with the item texts and
 * images. It attaches whichever click and long-click listeners are non-null, then displays the
 * dialog. dismiss closes only the most recently built one.
 */
package org.alvalix.velvalin.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.alvalix.velvalin.utils.adapters.ListDialogAdapter;
import org.velvalin.nettalktext.R;

public class CustomListDialog {

    /**
     * Replaced on every show, so it refers only to the newest dialog.
     */
    static Dialog dialog;

    /**
     * Custom dialog with a list that can be clicked by user.
     */
    public static void show(boolean cancelable, Context context, String title, Object[] imagesArray, String[] itemsArray, AdapterView.OnItemClickListener itemClickListener, AdapterView.OnItemLongClickListener itemLongClickListener) {
        // There is no check for a dialog already on screen; a second call opens another one and
        // replaces the reference.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_list_dialog);
        dialog.setCancelable(cancelable);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ListView list = (ListView) dialog.findViewById(R.id.custom_list_dialog_list_view);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.custom_list_dialog_title);

        dialogTitle.setText(title);

        // Both listeners are optional; leaving one null means that kind of tap on an item has no
        // handler.
        if (itemClickListener != null) {
            list.setOnItemClickListener(itemClickListener);
        }
        if(itemLongClickListener != null){
        	list.setOnItemLongClickListener(itemLongClickListener);
        }

        list.setAdapter(new ListDialogAdapter(context, itemsArray, imagesArray));
        dialog.show();
    }

    /**
     * Before the first show the field is null, so this does nothing.
     */
    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
