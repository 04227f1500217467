/*
 * Guides the user through picking and reserving a phone number in four steps: country, state or
 * province, area code (NPA) and city code (NXX). Each spinner choice writes one field into the
 * shared SelectDidData and, for state and area code, asks the provider for the next level. The
 * provider answers through onRequestStarted and onRequestFinished, which fill the next spinner or
 * show a message. mNxxArray must hold the latest city response, because city spinner positions map
 * onto it with an offset of one for the placeholder entry. After a successful reservation the
 * button switches to a continue label, and the next tap closes the screen.
 */
package org.alvalix.velvalin.screens;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.HttpURLConnection;

import org.alvalix.velvalin.utils.AnimHelper;
import org.alvalix.velvalin.utils.Formatter;
import org.alvalix.velvalin.utils.StateParcer;
import org.alvalix.velvalin.utils.StateParcer.STATE;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.accounts.Message;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.json.SelectDidData;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.provider.Provider.PROVIDER_TYPE;
import org.alvalix.velvalin.utils.provider.Provider.REQUEST_TYPE;
import org.alvalix.velvalin.utils.provider.ProviderFactory;
import org.alvalix.nettalkcommon.utils.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velvalin.nettalktext.R;

/**
 * This screen contains the several states of select did
 */
public class ScreenDidManage extends BaseActivity implements OnHttpRequestListener {

	private static final String TAG							= ScreenDidManage.class.getCanonicalName();
	public static final String 	DID_SELECTED				= "did_selected";
	/**
	 * The US state spinner offers only these two names, and the state listener matches them
	 * case-insensitively to "FL" and "AR".
	 */
	public static final String 	STATE_FLORIDA				= "Florida";
	public static final String 	STATE_ARKANSAS				= "Arkansas";
	/**
	 * Parsed responses that filled the area code and city code spinners; position n in a spinner
	 * corresponds to element n - 1 here.
	 */
	private JSONArray			mNpaArray;
	private JSONArray			mNxxArray;
	private LinearLayout 		mDidView;
	private Provider	 		mProvider;
	/**
	 * Collects country, state, NPA, NXX and zone as the user picks them, and is sent whole with
	 * every provider request.
	 */
	private SelectDidData 		mRequestData;
	/**
	 * Receives the assigned number as its primary DID once a reservation succeeds.
	 */
	private Message 			mPhone;
	private StateParcer 		mStateParcer;
	private Button 				mButton;
	private TextView 			mMessage;
	private Spinner 			mCountry;
    private Spinner 			mState;
	private Spinner 			mAreaCode;
	private Spinner 			mCityCode;
	
	/**
	 * Selects the message background; ERROR_NPA also hides the area and city section.
	 */
	private enum MESSAGE_TYPE {
		ERROR_NPA,
		ERROR,
		SUCCESS
	}
	/**
	 * Binds the views, so it must run after setContentView. It also seeds the request with the
	 * device id and leaves the area and city spinners empty until the state lookup answers.
	 */
	@Override
	protected void init() {
		/* Initialize */
		mButton		= (Button) findViewById(R.id.screen_did_manage_asignphone_button);
		mMessage 	= (TextView) findViewById(R.id.screen_did_manage_message);
		mCountry 	= (Spinner) findViewById(R.id.screen_did_manage_country_spinner);
		mState 		= (Spinner) findViewById(R.id.screen_did_manage_state_spinner);
		mAreaCode 	= (Spinner) findViewById(R.id.screen_did_manage_areacode_spinner);
		mCityCode 	= (Spinner) findViewById(R.id.screen_did_manage_citycode_spinner);
		mDidView	= (LinearLayout) findViewById(R.id.screen_did_manage_did_view);
		mProvider = ProviderFactory.createProvider(PROVIDER_TYPE.VELVALIN, this);
		mRequestData = new SelectDidData();
		mRequestData.setDeviceId(new User(this).getDeviceId());
		mPhone = new Message(this); /* Storing phone number in message structure */
		loadSpinnerArray(mCountry, getResources().getStringArray(R.array.available_countries_for_did));
		loadSpinnerArray(mAreaCode, getResources().getStringArray(R.array.empty_array));
		loadSpinnerArray(mCityCode, getResources().getStringArray(R.array.empty_array));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	/**
	 * Handle the message
	 * @param type kind of message, decides the background color
	 * @param string text to show; hides the message view when empty
	 */
	private void displayMessage(MESSAGE_TYPE type, String string) {
		// Null or empty text hides the message view instead of showing a blank bar.
		if (Validator.isNullOrEmpty(string)) {
			mMessage.setVisibility(View.GONE);
		} else {
			mMessage.setText(string);
			mMessage.setVisibility(View.VISIBLE);
			switch (type) {
				// No break here on purpose: ERROR_NPA hides the DID section, then falls into ERROR
				// to get the red background.
				case ERROR_NPA:
					mDidView.setVisibility(View.GONE);
				case ERROR:
					mMessage.setBackgroundColor(getResources().getColor(R.color.color_err_red));
					break;
				
				case SUCCESS:
					mMessage.setBackgroundColor(getResources().getColor(R.color.color_trans_green));
					break;
			}	
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {    
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.screen_did_manage);
		/* Initialize */
		init();
		// Listeners go on after init() so that the spinners exist; each level only triggers the
		// lookup for the next level.
		mCountry.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String selectedItem = (String) parent.getItemAtPosition(pos);
            	// Any entry other than "United States" is treated as Canada, and a new StateParcer
            	// is built for that country.
            	if (selectedItem.equals("United States")) {
            		mRequestData.setCountryCode("USA");
            		mStateParcer = new StateParcer(ScreenDidManage.this, STATE.US);
            		loadSpinnerArray(mState, new String[] { getResources().getString(org.velvalin.nettalktext.R.string.string_select),
            				STATE_FLORIDA, STATE_ARKANSAS });
            	} else {
            		mRequestData.setCountryCode("CAN");
            		mStateParcer = new StateParcer(ScreenDidManage.this, STATE.CANADA);
            		loadSpinnerArray(mState, mStateParcer.getStateNames());
            	}
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });
		mState.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String selectedItem = (String) parent.getItemAtPosition(pos);
            	int currentStateIndex = parent.getSelectedItemPosition();
            	// Position 0 is treated as the placeholder, so selecting it sends no request.
            	if (currentStateIndex != 0) {
            		if (selectedItem.equalsIgnoreCase(STATE_FLORIDA)) {
                		mRequestData.setStateProvince("FL");
                	} else if (selectedItem.equalsIgnoreCase(STATE_ARKANSAS)) {
                		mRequestData.setStateProvince("AR");
                	} else {
                		// Shifts by one to skip the placeholder: spinner position 3 maps to
                		// abbreviation index 2 of the parser.
                		mRequestData.setStateProvince(mStateParcer.getStateAbbrByIndex(currentStateIndex - 1));	
                	}
                	mProvider.requestNpaAvailabilityByState(ScreenDidManage.this, mRequestData);
            	}
            	
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
		mAreaCode.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            	// A non-zero position is a real NPA, because position 0 holds the "Select area"
            	// entry added by populateSpinnerData.
            	int selected = parent.getSelectedItemPosition();
            	if (selected != 0) {
                	String npa = (String) parent.getItemAtPosition(pos);
    				mRequestData.setNpa(npa);
                	mProvider.requestNpaNxxAvailabilityByNpa(ScreenDidManage.this, mRequestData);
            	}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
		mCityCode.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    			int selected = parent.getSelectedItemPosition();
            	if (selected != 0) {
            		try {
            			// Subtracts one to skip "Select city", so position 1 reads the first NXX
            			// object, and both "nxx" and "zone" come from it.
            			JSONObject selection = (JSONObject) mNxxArray.get(selected - 1);
            			mRequestData.setNxx(selection.getString("nxx"));
            			mRequestData.setZone(selection.getString("zone"));
            			// The reserve button is shown only once a full NPA and NXX pair is set; a
            			// parse failure is logged and leaves it hidden.
            			AnimHelper.fadeIn(ScreenDidManage.this, mButton, 0);
            		} catch (Exception e) {
            			Logger.d(TAG, "Unable to parce the response");
            		}
				}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
		/* Click listeners */
		mButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a successful reservation the button carries the continue label, so a tap
				// closes the screen instead of reserving again.
				if (mButton.getText().toString().equals(getResources().getString(R.string.dialog_continue_label))) {
					finish();
					return;
				}
				int areaCodePosition = mAreaCode.getSelectedItemPosition();
				int cityCodePosition = mCityCode.getSelectedItemPosition();
				// Guards against sending a reservation while either spinner still shows its
				// placeholder.
				if (areaCodePosition == 0 || cityCodePosition == 0) {
					return;
				}
				mProvider.requestReserveAsignDidFromNpaNxx(ScreenDidManage.this, mRequestData);
			}
		});
	}
	
		
	/**
	 * Parse through the data and return the array
	 * @param data entries to show
	 * @param fields keys joined into each entry's text
	 * @param defaultMessage first entry of the result
	 * @return the spinner entries, starting with defaultMessage
	 * @throws JSONException
	 */
	private String[] populateSpinnerData(JSONArray data, String fields[], String defaultMessage) throws JSONException {
		final String SEPARATOR 	= " - ";
		// One extra slot for the placeholder, so an empty data array returns just { defaultMessage
		// }.
		String[] response = new String[data.length() + 1];
		response[0] = defaultMessage;
		for (int x = 0; x < data.length(); x++) {
			JSONObject current = (JSONObject) data.get(x);
			// Joins the requested keys in order; fields { "nxx", "city" } on {nxx:"123",
			// city:"Springfield"} give "123 - Springfield".
			String res = current.getString(fields[0]);
			for (int index = 1; index < fields.length; index++) {
				res += (SEPARATOR + current.getString(fields[index]));
			}
			response[x + 1] = res;
		}
		return response;
	}
	/* Background methods */
	@Override
	public void onRequestStarted(REQUEST_TYPE type, PROVIDER_TYPE providerType) {
		// Hides any earlier message before the spinner shows, so a stale error does not stay on
		// screen during the next request.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mMessage.getVisibility() == View.VISIBLE) {
					AnimHelper.fadeOut(ScreenDidManage.this, mMessage, 1);
				}
				showProgress(true);
			}
		});
	}

	@Override
	public void onRequestFinished(REQUEST_TYPE type, PROVIDER_TYPE providerType, int responseCode, String headerMessage, Object value) {
		// The progress indicator is cleared before the response is dispatched by request type
		// below.
		showProgress(false);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (type == REQUEST_TYPE.NPA_AVAILABILITY_BY_STATE) {
						switch (responseCode) {
							case HttpURLConnection.HTTP_OK:
								String jsonString = (String) value;
								// Keeps the parsed array so it can be used again, and resets the
								// city spinner so it cannot show cities from an earlier area code.
								mNpaArray = new JSONArray(jsonString);
								String npas [] = populateSpinnerData(mNpaArray, new String[] { "npa" }, "Select area");
								AnimHelper.fadeIn(ScreenDidManage.this, mDidView, 0);
								loadSpinnerArray(mAreaCode, npas);
								loadSpinnerArray(mCityCode, getResources().getStringArray(R.array.empty_array));
								break;
							default:
								displayMessage(MESSAGE_TYPE.ERROR_NPA, "Unable to find area code for the selected State / Province");
								break;
						}
					} else if (type == REQUEST_TYPE.NPA_NXX_AVAILABILITY_BY_NPA) {
						switch (responseCode) {
							case HttpURLConnection.HTTP_OK:
								String jsonString = (String) value;
								// Replaces mNxxArray each time, which keeps it in step with the
								// city entries the listener indexes into.
								mNxxArray = new JSONArray(jsonString);
								String nxxs [] = populateSpinnerData(mNxxArray, new String[] { "nxx", "city" }, "Select city");
								loadSpinnerArray(mCityCode, nxxs);
								break;
							default:
								displayMessage(MESSAGE_TYPE.ERROR, getResources().getString(R.string.string_unable_to_find_did_for_selected_area_code));
								break;
						}
					} else if (type == REQUEST_TYPE.RESERVE_ASIGN_DID_FROM_NPA_NXX) {
						switch (responseCode) {
							case HttpURLConnection.HTTP_OK:
								String jsonString = (String) value;
								JSONObject json = new JSONObject(jsonString);
								String did = json.getString("did");
								displayMessage(MESSAGE_TYPE.SUCCESS, getResources().getString(R.string.string_successfully_assigned_phone_number, Formatter.formatPhoneNumber(did)));
								// Locks all four spinners so the reserved number cannot be
								// changed. The button's continue text also serves as the flag
								// checked in the click handler.
								mButton.setText(getResources().getString(R.string.dialog_continue_label));
								mCountry.setEnabled(false);
								mState.setEnabled(false);
								mAreaCode.setEnabled(false);
								mCityCode.setEnabled(false);
								mPhone.setPrimaryDid(did);
								break;
							default:
								displayMessage(MESSAGE_TYPE.ERROR, getResources().getString(R.string.string_unable_to_process_request));	
								break;
						}
					}
				} catch (Exception e) {
					// Any parse failure or cast failure in a response is swallowed here, so the
					// screen stays in its previous state.
					Logger.d("", "### Unable to save select the did");
				}
			}
		});
	}
}
