package org.alvalix.velvalin.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.alvalix.velvalin.utils.Validator;
import org.velvalin.nettalktext.R;

/**
 * Custom Alert Dialog that includes an Edit Text.
 *
 */
public class CustomEditTextDialog {

    /**
     * Each instance owns one Dialog built in the constructor. show() only fills it, so visibility
     * changes made by earlier show() calls on the same instance persist.
     */
    private Dialog mDialog;
    private Button mYes;
    private Button mNo;
    private TextView mTitleTv;
    private EditText mEditText;
    private TextView mTextAbove;
    private TextView mTextBelow;
    private Object mObject;

    /**
     * Basic Constructor. Some views visibility will change according to user input.
     *
     * @param context Instance of Context.Method doesn't do any validation.
     */
    public CustomEditTextDialog(Context context) {
        // All views are looked up once here, and the other methods use them without null checks.
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.custom_edit_text_dialog);
        mDialog.setCancelable(true);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mYes = (Button) mDialog.findViewById(R.id.custom_edit_text_dialog_yes_button);
        mNo = (Button) mDialog.findViewById(R.id.custom_edit_text_dialog_no_button);

        mTitleTv = (TextView) mDialog.findViewById(R.id.custom_edit_text_dialog_title);
        mTextAbove = (TextView) mDialog.findViewById(R.id.custom_edit_text_dialog_text_above);
        mTextBelow = (TextView) mDialog.findViewById(R.id.custom_edit_text_dialog_text_below);
        mEditText = (EditText) mDialog.findViewById(R.id.custom_edit_text_dialog_edit_text);
    }

    /**
     * Set a custom error on the Edit Text field
     *
     * @param error Error message.
     */
    public void setError(String error) {
        // The error is shown on the field and cleared by EditText when the user edits it.
        mEditText.setError(error);
    }

    /**
     * Check if the Edit Text field is empty.
     *
     * @return true if is empty, false if not.
     */
    public boolean isFieldEmpty() {
        // This checks the untrimmed text, unlike getFieldText.
        return Validator.isNullOrEmpty(mEditText.getText().toString());
    }

    /**
     * Get the Edit Text field text.
     *
     * @return Current text. Never return null, but might return empty instead.
     */
    public String getFieldText() {
        // Surrounding whitespace is removed. For example, "  abc " returns "abc".
        return mEditText.getText().toString().trim();
    }

    /**
     * Set how the Edit Text field displays its text, e.g. hidden for passwords.
     *
     * @param method {@link android.text.method.TransformationMethod}.
     */
    public void setFieldType(TransformationMethod method) {
        mEditText.setTransformationMethod(method);
    }

    /**
     * Show the Custom Dialog
     *
     * @param title                 Title.
     * @param fieldHint             Hint of the Edit Text field.
     * @param bodyTextBeforeField   Text before the Edit Text field. If null or empty it won't show.
     * @param bodyTextAfterField    Text after the Edit Text field. If null or empty it won't show.
     * @param yesBtnText            Text of the YES button.
     * @param yesButtonListener     Click listener of the YES button.
     * @param noBtnText             Text of the NO button. If null it will hide the button.
     * @param noButtonListener      Click listener of the NO button. If null it will hide the button.
     */
    public void show(String title
            , String fieldHint
            , String bodyTextBeforeField
            , String bodyTextAfterField
            , String yesBtnText
            , View.OnClickListener yesButtonListener
            , String noBtnText
            , View.OnClickListener noButtonListener) {

        // The constructor always sets mDialog, so this check never fails for a constructed
        // instance.
        if (mDialog != null) {
            mTitleTv.setText(title);
            mEditText.setHint(fieldHint);
            mYes.setText(yesBtnText);
            mYes.setOnClickListener(yesButtonListener);

            // The no button needs both text and a listener; without them it is hidden.
            if (noButtonListener != null && noBtnText != null) {
                mNo.setVisibility(View.VISIBLE);
                mNo.setText(noBtnText);
                mNo.setOnClickListener(noButtonListener);
            } else {
                mNo.setVisibility(View.GONE);
                mYes.setText(yesBtnText);
            }

            // Texts above and below show only when given; an empty text hides them.
            if (!Validator.isNullOrEmpty(bodyTextBeforeField)) {
                mTextAbove.setVisibility(View.VISIBLE);
                mTextAbove.setText(bodyTextBeforeField);
            } else {
                mTextAbove.setVisibility(View.GONE);
            }

            if (!Validator.isNullOrEmpty(bodyTextAfterField)) {
                mTextBelow.setVisibility(View.VISIBLE);
                mTextBelow.setText(bodyTextAfterField);
            } else {
                mTextBelow.setVisibility(View.GONE);
            }

            mDialog.show();
        }
    }

    /**
     * Dismiss dialog.
     */
    public void dismiss() {
        // This only dismisses the dialog. The instance can be shown again with show().
        if (mDialog != null) mDialog.dismiss();
    }

    /**
     * Add custom tag.
     *
     * @param object object
     */
    public void setTag(Object object) {
        // This lets callers attach an object, for example to read it back inside a button
        // listener.
        this.mObject = object;
    }

    /**
     * Get custom tag.
     *
     * @return object instance. If never set then returns null.
     */
    public Object getTag() {
        return this.mObject;
    }
}
