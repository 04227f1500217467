/*
 * Collects an emergency (E911) service address, validates it into an E911AddressData and submits
 * it through a Provider, with this activity receiving the request callbacks. A submission comes
 * from the Continue button with the typed fields or from the skip menu item with a fixed
 * placeholder address. In both cases checkFieldsWith first rebuilds the shared mRequestData.
 * Responses either open ScreenDidManage, list the server's errors, or offer address suggestions.
 * Picking a suggestion merges it into that same mRequestData and submits again. init must run
 * after setContentView because it looks up the layout's views.
 */
package org.alvalix.velvalin.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.net.HttpURLConnection;

import org.alvalix.velvalin.dialogs.CustomListDialog;
import org.alvalix.velvalin.utils.CountryParcer;
import org.alvalix.velvalin.utils.StateParcer;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.accounts.Message;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.json.E911AddressData;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.provider.ProviderFactory;
import org.alvalix.nettalkcommon.utils.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velvalin.nettalktext.R;

public class ScreenE911Manage extends BaseActivity implements OnHttpRequestListener
{
    private final static String TAG = ScreenE911Manage.class.getCanonicalName();
    
    /**
     * Compared with the country spinner's selected text; for these two countries the state comes
     * from the state spinner, and for any other country from the free-text field.
     */
    private static final String COUNTRY_NAME_CAN = "Canada";
    private static final String COUNTRY_NAME_USA = "United States";
    
    private Spinner mCountry;
    /**
     * mState is the free-text state/province field, shown only for countries other than the United
     * States and Canada.
     */
    private EditText mAddress, mApt, mCity, mState, mZipCode;
    private Spinner mStateSpinner;
    private Button mButton;
    
    /**
     * Replaced on every checkFieldsWith call; the suggestion handler merges into and resubmits
     * whatever object was built last.
     */
    private E911AddressData mRequestData;
    
    private Provider mProvider;

    /**
     * The state spinner starts with the US list; the country listener swaps it once a country is
     * selected.
     */
    protected void init()
    {
        mCountry = (Spinner) findViewById(R.id.screen_e911_manage_country);
        mAddress = (EditText) findViewById(R.id.screen_e911_manage_address);
        mApt = (EditText) findViewById(R.id.screen_e911_manage_apt);
        mCity = (EditText) findViewById(R.id.screen_e911_manage_city);
        mState = (EditText) findViewById(R.id.screen_e911_manage_stateprovince);
        mStateSpinner = (Spinner) findViewById(R.id.screen_e911_manage_stateprovince_spinner);
        mZipCode = (EditText) findViewById(R.id.screen_e911_manage_zipcode);
        mButton = (Button) findViewById(R.id.screen_e911_manage_continue_button);
        loadSpinnerArray(mStateSpinner, getResources().getStringArray(R.array.usa_states));
        loadSpinnerArray(mCountry, getResources().getStringArray(R.array.country_names));
        mProvider = ProviderFactory.createProvider(Provider.PROVIDER_TYPE.VELVALIN, this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    /**
     * Submits a fixed placeholder US address, passing it through the same validation as typed
     * input so mRequestData is rebuilt from these values. If validation fails, only a generic
     * toast is shown.
     */
    private void handleSkipE911()
    {
        final String DEFAULT_COUNTRY = "United States";
        final String DEFAULT_ADDRESS = "100 Example Street";
        final String DEFAULT_APT =  "";
        final String DEFAULT_CITY = "Exampleville";
        final String DEFAULT_STATE = "Florida";
        final String DEFAULT_ZIP_CODE = "00000";
        
        if (checkFieldsWith(DEFAULT_COUNTRY, DEFAULT_ADDRESS, DEFAULT_APT, DEFAULT_CITY, DEFAULT_STATE, DEFAULT_ZIP_CODE))
        {
            mProvider.requestAddUpdateE911(this, mRequestData);
        }
        else
        {
            toastMessage(getResources().getString(R.string.string_unable_to_process_request));
        }
    }

    /**
     * Returns true for every item, including those handed to super, such as the up/home button
     * enabled in init.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_manage_e911_skip:
                handleSkipE911();
                break;
            default:
                super.onOptionsItemSelected(item);
                break;
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_manage_e911, menu);
        MenuItem skipMenuItem = menu.findItem(R.id.menu_manage_e911_skip);
        
        // The skip item is hidden when the brand configuration disallows skipping, so
        // handleSkipE911 can only be reached when that flag is on.
        if (ConfigurationPreferences.BRAND_ALLOW_SKIP_E911_ENABLED == false)
        {
            skipMenuItem.setVisible(false);
        }
        
        return true;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Once Message reports a primary DID, the address step counts as done, so coming back to
        // this screen closes it at once.
        if ((new Message(this)).hasPrimaryDid())
        {
            finish();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_e911_manage);
        // init must follow setContentView, since every findViewById in it needs the inflated
        // layout.
        init();

        mButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String country = (String) mCountry.getSelectedItem();
                String address = mAddress.getText().toString();
                String city = mCity.getText().toString();
                // The country check here ignores case, unlike the exact equals used in
                // checkFieldsWith and in the country listener.
                String state = (country.equalsIgnoreCase(COUNTRY_NAME_USA) || country.equalsIgnoreCase(COUNTRY_NAME_CAN)) ? (String) mStateSpinner.getSelectedItem() : mState.getText()
                        .toString();
                String zipCode = mZipCode.getText().toString();

                // A request is sent only when every check passes; otherwise the failing fields
                // already show their errors or a toast.
                if (checkFieldsWith(country, address, mApt.getText().toString(), city, state, zipCode))
                {
                    mProvider.requestAddUpdateE911(ScreenE911Manage.this, mRequestData);
                }
            }
        });

        // Swaps which state widget is visible and reloads the spinner with the matching list, so a
        // state chosen for one country cannot carry over into the other country's list.
        mCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int arg2, long arg3)
            {
                String selection = (String) adapterView.getSelectedItem();
                if (selection.equals(COUNTRY_NAME_USA))
                {
                    mState.setVisibility(View.GONE);
                    mStateSpinner.setVisibility(View.VISIBLE);
                    loadSpinnerArray(mStateSpinner, getResources().getStringArray(R.array.usa_states));
                }
                else if (selection.equals(COUNTRY_NAME_CAN))
                {
                    mState.setVisibility(View.GONE);
                    mStateSpinner.setVisibility(View.VISIBLE);
                    loadSpinnerArray(mStateSpinner, getResources().getStringArray(R.array.canada_states));
                }
                else
                {
                    mState.setVisibility(View.VISIBLE);
                    mStateSpinner.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });
    }

    /**
     * Runs every check without stopping at the first failure, so all missing fields are marked at
     * once. It returns false if any setter rejects its value or no state is chosen. As a side
     * effect it always leaves a fresh mRequestData, even when validation fails.
     */
    private boolean checkFieldsWith(String country, String address, String apt, String city, String state, String zipCode)
    {
        boolean fieldsComplete = true;

        // Clears markers from an earlier attempt so only the current failures stay flagged.
        mAddress.setError(null);
        mState.setError(null);
        mCity.setError(null);
        mZipCode.setError(null);

        mRequestData = new E911AddressData();
        
        CountryParcer parcer = new CountryParcer(this);
        // The Canadian list is used only when the country is exactly Canada; every other country
        // gets the US list, which matters only for the United States branch below.
        StateParcer stateParcer =  new StateParcer(this, country.equals(COUNTRY_NAME_CAN) ? StateParcer.STATE.CANADA : StateParcer.STATE.US);

        if (!mRequestData.setAddress(address))
        {
            mAddress.setError(getResources().getString(R.string.string_required));
            fieldsComplete = false;
        }
        
        if (!mRequestData.setCity(city))
        {
            mCity.setError(getResources().getString(R.string.string_required));
            fieldsComplete = false;
        }
        
        if (!mRequestData.setZipCode(zipCode))
        {
            mZipCode.setError(getResources().getString(R.string.string_required));
            fieldsComplete = false;
        }
        
        if (country.equals(COUNTRY_NAME_USA) || country.equals(COUNTRY_NAME_CAN))
        {
            // The spinner's placeholder entry (the string_select text) counts as no state chosen.
            // A real name such as "Florida" under the US list is turned into its abbreviation
            // before it is set, and a failed lookup also counts as missing.
            if (state.equalsIgnoreCase(getResources().getString(R.string.string_select)))
            {
                toastMessage("State is required");
                fieldsComplete = false;
            }
            else
            {
                if (!mRequestData.setState(stateParcer.getStateAbbrByName(state)))
                {
                    toastMessage("State is required");
                    fieldsComplete = false;
                }
            }
        }
        else if (!mRequestData.setState(state))
        {
            mState.setError(getResources().getString(R.string.string_required));
            fieldsComplete = false;
        }

        // These values have to be set on the request data but may be optional
        mRequestData.setCountry(parcer.getCountryCodeByCountryName(country));
        mRequestData.setLocation(apt);

        // These fields are not collected on this screen and are sent empty
        mRequestData.setHouseNumber("");
        mRequestData.setHouseSuffix("");
        mRequestData.setPreDirection("");
        mRequestData.setStreetName("");
        mRequestData.setStreetType("");
        mRequestData.setPostDirection("");
        mRequestData.setLocaionType("");     
        
        return fieldsComplete;
    }
    
    /**
     * Builds one numbered line per non-empty usrmsg. For example, messages "Bad zip", "" and "Bad
     * city" give "1-Bad zip\n2-Bad city\n", because the counter advances only for lines that are
     * kept. A null or empty array shows nothing at all.
     */
    private void showErrors(JSONArray errors) throws JSONException
    {
        if (errors != null && errors.length() > 0)
        {
            int counter = 0;
            String errorString = "";
            for (int x = 0; x < errors.length(); x++)
            {
                String error = errors.getJSONObject(x).getString("usrmsg");
                if (!Validator.isNullOrEmpty(error))
                {
                    errorString += (++counter + "-" + error + "\n");
                }
            }
            
            if (!Validator.isNullOrEmpty(errorString))
            {
                showOkDialog("Fix following errors", errorString);
            }
            else 
            {
                toastMessage(this.getResources().getString(R.string.string_unable_to_process_request));
            }
        }
    }
    
    /**
     * Each suggestion label has the street address, then an extra line of location_type plus
     * location only when both are non-empty, then "city state, zip". A missing address, city,
     * state or zip throws JSONException to the caller.
     */
    private void showSuggestions(final JSONArray suggestions) throws JSONException
    {
        if (suggestions != null && suggestions.length() > 0)
        {
            String[] subjs = new String[suggestions.length()];
            for(int x = 0 ; x < suggestions.length(); x++)
            {
                JSONObject each = (JSONObject)suggestions.get(x);
                subjs[x] = each.getString("address");
                
                String location_type = each.optString("location_type");
                String location = each.optString("location");
                
                if (!Validator.isNullOrEmpty(location_type) && !Validator.isNullOrEmpty(location))
                {
                    subjs[x] += "\n" + location_type + location;
                }
                
                subjs[x] += "\n" + each.getString("city") + " " + each.getString("state")+ ", "+ each.getString("zip"); 
            }
            
            CustomListDialog.show(true, this, "Suggestions", null, subjs, new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
                {
                    CustomListDialog.dismiss();
                    try
                    {
                        // The tapped row's position matches the index in suggestions because
                        // labels were built in array order.
                        mRequestData.merge(suggestions.getJSONObject(position));
                        mProvider.requestAddUpdateE911(ScreenE911Manage.this, mRequestData);
                    }
                    catch (JSONException e)
                    {
                        Logger.d(TAG, "Unable to parce the response");
                    }
                }
            }, null);
        }
    }
    
    /**
     * The work is posted to the UI thread so it can be called from the request callbacks. The
     * button stays disabled while the progress is shown, which blocks a second submission during a
     * request.
     */
    private void showLoading(final boolean show)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showProgress(show);
                mButton.setEnabled(show ? false : true);
            }
        });
    }

    @Override
    public void onRequestStarted(Provider.REQUEST_TYPE requestType, Provider.PROVIDER_TYPE provider)
    {
        this.showLoading(true);
    }
    
    /**
     * The HTTP code picks the branch: 200 opens ScreenDidManage, and 406 or 424 read value as a
     * JSON string. Any other code only ends the loading state. Parsing failures, including missing
     * keys, are caught and only logged.
     */
    @Override
    public void onRequestFinished(Provider.REQUEST_TYPE requestType, Provider.PROVIDER_TYPE provider, final int responseCode, String description, final Object value)
    {
        this.showLoading(false);
        this.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    switch (responseCode)
                    {
                        case HttpURLConnection.HTTP_OK:
                            Logger.d("", "########### success added the e911 address");
                            ScreenE911Manage.this.startActivity(new Intent(ScreenE911Manage.this, ScreenDidManage.class));
                            break;
                        case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                        case 424:
                            Logger.d("", "########### method failure when adding e911");
                            JSONObject responseJson = (new JSONObject((String)value)).getJSONObject("transaction");
                            // Inside the error branch, the transaction's own code decides the
                            // handling: 406 means field errors. Any other code is read as an
                            // address problem that may come with suggestions, falling back to
                            // errors and then to a generic toast.
                            if (406 == responseJson.getInt("code"))
                            {
                                Logger.d("", "####################### ENTERED THE 406 ERROR" );
                                JSONArray errors = responseJson.getJSONArray("errors");
                                if ( errors != null && errors.length()>0)
                                {
                                    Logger.d("", "################################## ENTERED THE IF STATEMENT");
                                    showErrors(errors);
                                    
                                }
                                else 
                                {
                                    ScreenE911Manage.this.toastMessage(ScreenE911Manage.this.getResources().getString(R.string.string_unable_to_process_request));
                                }
                            }
                            else
                            {
                                JSONArray jsonArray = responseJson.getJSONObject("data").getJSONArray("suggestions");
                                if (jsonArray != null && jsonArray.length() > 0)
                                {
                                    showSuggestions(jsonArray);
                                }
                                else
                                {
                                    jsonArray = responseJson.getJSONArray("errors");
                                    if (jsonArray != null && jsonArray.length() > 0)
                                    {
                                        showErrors(jsonArray);
                                    }else
                                    {
                                        ScreenE911Manage.this.toastMessage(ScreenE911Manage.this.getResources().getString(R.string.string_unable_to_process_request));
                                    }
                                }
                            }
                            break;
                    }

                }
                catch (Exception e)
                {
                    Logger.d(TAG, "Unable to set the e911 address");
                }
            }
        });
    }
}
