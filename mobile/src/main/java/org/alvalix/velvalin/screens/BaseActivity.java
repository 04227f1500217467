package org.alvalix.velvalin.screens;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tapjoy.Tapjoy;

import java.util.Iterator;
import java.util.Map;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.screens.provisioning.ScreenSignIn;
import org.alvalix.velvalin.utils.UriUtils;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.accounts.Message;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.nettalkcommon.utils.Logger;
import org.velvalin.nettalktext.R;

/**
 * @class BaseActivity provides all the common action items that we like to have in every activity.
 *
 */
public abstract class BaseActivity extends  ActionBarActivity {


    /**
     * Travels in the info intent as a Serializable extra and is cast back by the receiver in
     * onCreate.
     */
    public enum GENERAL_INFO_TYPE {
        GENERAL_ERROR,
        GENERAL_INFO
    }

    private BroadcastReceiver mGlovalBroadcast;

    /**
     * All-null title, message and type is the form showInfoView reads as "remove the info view".
     */
    private View.OnClickListener errorViewListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // this broadcast is used to remove the error view from screen
            broadcastInfo(null, null, null);
        }
    };

    /**
     * The bar is taken out of its inflated parent first, because Android rejects adding a view
     * that already has a parent as the action bar's custom view.
     */
    private void addProgressBarToActionBar() {
        //Create a new progress bar
        ViewGroup actionBarView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.view_progressbar_item, null);
        ProgressBar pb = (ProgressBar) actionBarView.findViewById(R.id.view_progressbar_item_custom);
        ViewGroup content = (ViewGroup)pb.getParent();
        if (content != null) {
            content.removeView(pb);
        }


        // Starts hidden; showProgress alone decides when it is visible.
        pb.setVisibility(View.GONE);

        //Assign the element as the customView to the actionBar
        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        // Raw pixels, not dp, so the gap looks smaller on dense screens.
        layoutParams.rightMargin = 20;
        pb.setLayoutParams(layoutParams);

        pb.setIndeterminate(true);

        // Without enabling custom display, the custom view is set but never drawn.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(pb);
    }

    /**
     * Shows an animated progress control in the header of the main wrapper activity
     * @param show <boolean> </>
     */
    public void showProgress(final boolean show) {

        // Posted to the UI thread so worker callbacks can call it. The bar is created lazily on
        // first use. Any other custom view placed in the action bar would be shown or hidden here
        // instead.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if ( getSupportActionBar().getCustomView() == null) {
                    addProgressBarToActionBar();
                }
                getSupportActionBar().getCustomView().setVisibility(show ? View.VISIBLE: View.GONE);

            }
        });

    }

    /**
     * Show an Ok Dialog with title and message
     * @param title <String> </>
     * @param message  <String> </>
     */
    public void showOkDialog(final String title, final String message) {

        // Runs on the UI thread so it can be called from background callbacks.
        runOnUiThread(new Runnable()  {

            @Override
            public void run() {
                CustomDialog.show(true, BaseActivity.this, title,
                        message, getResources().getString(R.string.dialog_ok_label),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                CustomDialog.dismiss();
                            }
                        }, null, null);
            }
        });

    }

    /**
     * Thread safe Toast notification
     * @param message <String> </>
     */
    protected void toastMessage(final String message) {

        // Runs on the UI thread so it can be called from background callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Dismiss Keyboard
     */
    protected void dismissKeyboardForField(EditText field) {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard even if it was shown explicitly.
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    /**
     * Fill spinner with items
     * @param spinner <Spinner> {@link android.widget}</>
     * @param elements <String[]> </>
     */
    protected void loadSpinnerArray(Spinner spinner, String[] elements) {

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, elements);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        dataAdapter.notifyDataSetChanged();
        spinner.setAdapter(dataAdapter);
    }

    /**
     * Displaying a general information as a view on the top level content view holder
     * @param title <String> </>
     * @param message <String> </>
     * @param type <GENERAL_INFO_TYPE> </>
     * @see #GENERAL_INFO_TYPE
     */
    protected void showInfoView(String title, String message, GENERAL_INFO_TYPE type) {

        // android.R.id.content holds the setContentView layout as child 0, and the info view, when
        // present, is the last child. Removing only above one child keeps the layout in place.
        // Adding only at exactly one child allows at most one info view.
        FrameLayout viewHolder = (FrameLayout) findViewById(android.R.id.content);
        // if there is no info item just remove the element
        if (Validator.isNullOrEmpty(title) && Validator.isNullOrEmpty(message) && type == null) {
            // check to see if there there is any child exists
            if (viewHolder.getChildCount() > 1) {
                viewHolder.removeViewAt(viewHolder.getChildCount()-1);
            }
        }

        else {
            // we assume there is no child is existed to avoid multiple instances.
            if (viewHolder.getChildCount() == 1) {
                // With a root given, View.inflate returns viewHolder rather than the item, so
                // these lookups search the whole content frame.
                View errorView = View.inflate(this, R.layout.view_error_item, viewHolder);
                ((TextView)errorView.findViewById(R.id.view_error_item_title)).setText(title);
                ((TextView)errorView.findViewById(R.id.view_error_item_message)).setText(message);
                ((LinearLayout)errorView.findViewById(R.id.view_error_item_id)).setOnClickListener(errorViewListener);
            }
        }
    }

    /**
     * Sends the general information broadcast to this app's activities.
     * @param title <String> </>
     * @param message <String> </>
     * @param type <GENERAL_INFO_TYPE> </>
     * @see #GENERAL_INFO_TYPE
     */
    public void broadcastInfo(String title, String message, GENERAL_INFO_TYPE type) {
          // Null title, message or type are stored as null extras and read back as null by the
          // receiver.
          Intent intent = new Intent();
          Bundle data = new Bundle();
          data.putString(ApplicationIntents.EXTRA_GENERAL_INFO_TITLE, title);
          data.putString(ApplicationIntents.EXTRA_GENERAL_INFO_MESSAGE, message);
          data.putSerializable(ApplicationIntents.EXTRA_GENERAL_INFO_TYPE, type);
          intent.putExtras(data);
          intent.setAction(ApplicationIntents.ACTION_GENERAL_INFO_BROADCAST);
          LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Adds a fragment to the activity
     */
    protected void addFragment(@IdRes int containerViewId,
                               @NonNull Fragment fragment,
                               @NonNull String fragmentTag) {

        // The tag check makes repeated calls add the fragment only once (the commit runs at once,
        // so the next call finds it). It stays off the back stack, so Back does not remove it.
        if(getSupportFragmentManager().findFragmentByTag(fragmentTag) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(containerViewId, fragment, fragmentTag)

                    .disallowAddToBackStack()
                    .commitNow();
        }
    }

    /**
     * Removes a fragment from activity id it does exist in the container
     * @param fragment
     */
    protected void removeFragment(String fragment) {
        // Failures are logged and swallowed. A commit after the activity state is saved, for
        // example, throws IllegalStateException.
        try {
            if (getSupportFragmentManager().findFragmentByTag(fragment) != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(fragment)).commitNow();
            }
        } catch (Exception e) {
            // exist on unable to remove fragments
            Logger.d("", "### Unable to remove fragment: " + e.getMessage());
        }
    }

    /**
     * Decides to enable deep linking for activities
     * @return
     */
    protected boolean supportDeepLink() {
        // Off by default; subclasses return true to have handleDeepLink called from onCreate.
        return false;
    }

    /**
     * Check is the activity supports animation
     * @return
     */
    protected boolean supportAnimation() {
        // When true, startActivity uses scene transitions on API 21 and later.
        return true;
    }

    /**
     * Check if activity supports ads
     * @return
     */
    protected boolean supportAds() {
        return false;
    }

    protected abstract void init();

    @Override
    public void onStart() {
        super.onStart();
        // Tapjoy start and stop calls are gated by the same flag so they stay paired.
        if (ConfigurationPreferences.MARKETING_TAPJOY_PUBLISHER_ENABLED) {
            Tapjoy.onActivityStart(this);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (ConfigurationPreferences.MARKETING_TAPJOY_PUBLISHER_ENABLED) {
            Tapjoy.onActivityStop(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a phone account the activity opens ScreenSignIn and finishes. Subclass onResume
        // code after super.onResume still runs. Override isSignInRequired to skip this check.
        if (isSignInRequired()) {
            // check and see if the user has signed in yet
            Message messageHelpr = new Message(this);
            if (!messageHelpr.hasPhoneAccount()) {
                // if the user has not signed in
                toastMessage(getResources().getString(R.string.string_authentication_required));
                startActivity(new Intent(this, ScreenSignIn.class));
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;

        }
        // Home goes through onBackPressed, yet the item is still passed to super and its result
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent first so later getIntent calls see this newest intent, not the launching one.
        setIntent(intent);
        handleIntent(intent);
    }

    @SuppressLint("NewApi")
    @Override
    public void startActivity(Intent intent) {

        // Scene transitions need API 21. The two-argument overload is called, so this override is
        // not re-entered.
        if (supportAnimation() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());

        }
        else {
            super.startActivity(intent);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView. Subclasses call setContentView
        // after super.onCreate, so this order holds.
        super.onCreate(savedInstanceState);

        // The flag lets the window draw the system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // INDICTAING WINDOW HAS PROGRESSBAR
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);

        // APPLY CUSTOM PROGRESSBAR
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // handle the supplied intent either via start activity or on new intent
        handleIntent(getIntent());

        //handle deep linking
        if (supportDeepLink()) {
            // Options come from the launching intent's data URI; a missing URI gives an empty
            // Bundle.
            handleDeepLink(parseDeepLinkOptions(getIntent().getData()));
        }

        // Registered here and unregistered in onDestroy, so info broadcasts are handled even while
        // the activity is stopped.
        mGlovalBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ApplicationIntents.ACTION_GENERAL_INFO_BROADCAST.equals(action)) {
                    Bundle bundle = intent.getExtras();
                    // Intents without extras are ignored. A missing type extra reads back as null.
                    if (bundle != null) {
                        String title = bundle.getString(ApplicationIntents.EXTRA_GENERAL_INFO_TITLE);
                        String message = bundle.getString(ApplicationIntents.EXTRA_GENERAL_INFO_MESSAGE);
                        GENERAL_INFO_TYPE type = (GENERAL_INFO_TYPE) bundle.getSerializable(ApplicationIntents.EXTRA_GENERAL_INFO_TYPE);
                        showInfoView(title, message, type);
                    }
                }
            }
        };

        IntentFilter generalInfoFilter = new IntentFilter();
        generalInfoFilter.addAction(ApplicationIntents.ACTION_GENERAL_INFO_BROADCAST);
        LocalBroadcastManager.getInstance(this).registerReceiver(mGlovalBroadcast, generalInfoFilter);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, pairing the registration made in onCreate.
        if (mGlovalBroadcast != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mGlovalBroadcast);
        }
        super.onDestroy();
    }

    /**
     * Returns the size of the Action Bar
     * @return <int><>
     */
    @SuppressLint("InlinedApi")
    public int getActionBarHeight() {
        // know what is the ActionBar size
        int actionBarHeight = 0;
        int []abSzAttr;
        final int attrIndex;
        // Both branches read index 0 of a one-attribute array. Older platforms use the app's own
        // actionBarSize attribute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            attrIndex = 0;
            abSzAttr = new int[] {android.R.attr.actionBarSize};
        } else {
            attrIndex = 0;
            abSzAttr = new int[] { R.attr.actionBarSize };
        }
        TypedArray a = obtainStyledAttributes(abSzAttr);
        // Returns -1 when the theme does not define the attribute.
        actionBarHeight = a.getDimensionPixelSize(attrIndex, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Handles the supplied intents
     */
    protected void handleIntent(Intent intent) {

        // Search intents are forwarded both at creation and from onNewIntent.
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {

            final String query = intent.getStringExtra(SearchManager.QUERY);

            // for search startup only then transfer data to search results screen
            ScreenSearchResults.startSearchResultsForQuery(this, query);
        }
    }

    /**
     * Handling deep linking and dispatching the intent, needs to be overridden from subclass
     */
    protected void handleDeepLink(Bundle options) {};

    /**
     * Authenticating the user is required for the implementing activity
     * Override this method and return false to indicate we don't need to authenticate the current user.
     */
    protected boolean isSignInRequired() {
        return true;
    }

    /**
     * This will get the information from the uri and wrap the results in a bundle
     * @param uri <Uri> deep linking uri to be parsed</>
     * @return
     */
    protected Bundle parseDeepLinkOptions(Uri uri) {
        Log.d("", "########################## here is the uri: " + uri);

        Bundle bundle = new Bundle();

        if (uri != null) {
            // Each map entry is copied as a String extra under its own key. A null URI or null map
            // leaves the Bundle empty.
            Map<String, String> parameters = UriUtils.getQueryParameters(uri);
            if (parameters != null) {

                Iterator keys = parameters.keySet().iterator();
                while( keys.hasNext() ){
                    String key = (String) keys.next();
                    String value = parameters.get(key);
                    bundle.putString(key, value);
                }
            }
        }

        return bundle;
    }
}
