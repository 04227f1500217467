package org.velvalin.nettalktext.screens;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.widget.Toast;

import org.velvalin.nettalktext.fragments.FragmentDeemLoading;

/**
 * Base of the wear screens: fragments by tag in fragmentContainerId(), the loading overlay and
 * toasts. showProgress and toastMessage may be called from any thread.
 */
public abstract class BaseActivity extends Activity {

    protected abstract void init();

    /**
     * The view the fragments go into; the whole content unless a screen names its own.
     */
    public int fragmentContainerId() {
        return android.R.id.content;
    }

    public void showProgress(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    addFragment(new FragmentDeemLoading(), FragmentDeemLoading.TAG);
                } else {
                    removeFragment(FragmentDeemLoading.TAG);
                }
            }
        });
    }

    public void toastMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adds the fragment unless one with this tag is already shown.
     */
    public void addFragment(Fragment fragment, String tag) {
        FragmentManager manager = getFragmentManager();
        if (manager.findFragmentByTag(tag) == null) {
            manager.beginTransaction()
                    .add(fragmentContainerId(), fragment, tag)
                    .commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
    }

    public void removeFragment(String tag) {
        FragmentManager manager = getFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            manager.beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
    }
}
