/*
 * Abstract base for the app's screen fragments that bundles shared UI helpers: spinner filling, an
 * OK dialog and toasts posted to the UI thread, keyboard hiding, and showing or removing one
 * overlay child fragment. The subclasses shown inflate their layout in onCreateView and then call
 * init to look up views. addFragment and removeFragment share the mIsFragmentAdded flag, so an
 * overlay is added at most once until it is removed. showProgress and getActionBarHeight cast the
 * host to BaseActivity, so the fragment must live in one.
 */
package org.alvalix.velvalin.fragments;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.screens.BaseActivity;
import org.velvalin.nettalktext.R;

public abstract class BaseFragment extends Fragment {

    /**
     * Set true after an add and false after a remove; this one flag covers whatever fragment is
     * passed, so only one overlay at a time is tracked.
     */
    private boolean mIsFragmentAdded;

    protected abstract void init();

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Builds a String adapter over the array with the platform's spinner layouts for the closed
     * and dropdown views, then attaches it.
     */
    protected void loadSpinnerArray(Spinner spinner, String[] array) {
        ArrayAdapter aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, array);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aa.notifyDataSetChanged();
        spinner.setAdapter(aa);
    }

    /**
     * Posted to the UI thread so it can be called from background callbacks; the single OK
     * button's listener just dismisses the dialog.
     */
    protected void showOkDialog(final String title, final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CustomDialog.show(true, getActivity(), title, message, getResources().getString(R.string.dialog_ok_label), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomDialog.dismiss();
                    }
                }, null, null);
            }
        });
    }

    protected void removeFragment(Fragment fragment) {
        if (mIsFragmentAdded) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, which plain commit would reject with an exception.
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            mIsFragmentAdded = false;
        }
    }

    protected void addFragment(int rootLayout, Fragment fragment) {
        if (!mIsFragmentAdded) {
            getFragmentManager().beginTransaction().add(rootLayout, fragment).commitAllowingStateLoss();
            mIsFragmentAdded = true;
        }
    }


    /**
     * Removes this fragment itself through the activity's support manager using plain commit,
     * which throws if state has already been saved.
     */
    protected void dismissFragment() {
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }


    public boolean onBackPressed() {
        return false;
    }


    /**
     * Throws ClassCastException if the host activity is not a BaseActivity.
     */
    protected void showProgress(boolean show) {
        ((BaseActivity) getActivity()).showProgress(show);
    }


    protected void showToast(final String message) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void dismissKeyboardForField(EditText field) {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token to hide the soft keyboard, with no flags.
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    @SuppressLint("NewApi")
    @Override
    public void startActivity(Intent intent) {

        // Scene transition options need API 21; the version check makes the SuppressLint
        // annotation hold, and older devices fall back to a plain start.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());

        } else {
            super.startActivity(intent);
        }
    }

    public int getActionBarHeight() {
        return ((BaseActivity)getActivity()).getActionBarHeight();}

}
