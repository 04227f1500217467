/*
 * Completes sign-up after the first form: it collects a confirmation code or password, plus an
 * alias and phone, then drives a chain of server requests through a Provider whose results are
 * handled in onRequestFinished. The usual chain is create user, add the virtual device, fetch
 * customer info, then, after a device is selected, fetch device info, which stores the account and
 * opens the home screen. mRequest records the last finished request and decides what the Finish
 * button does, so one button both advances and retries the chain. mCreateUserData is filled from
 * intent extras, or from a registration link plus stored preferences, and supplies the username
 * and credentials for every later step. The mLoginData built for customer info is reused for
 * device info.
 */
package org.alvalix.velvalin.screens.provisioning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.ApplicationPreferenceKeys;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.dialogs.CustomEditTextDialog;
import org.alvalix.velvalin.models.DeviceItem;
import org.alvalix.velvalin.screens.ScreenHome;
import org.alvalix.velvalin.services.SharedPreferencesService;
import org.alvalix.velvalin.utils.DeviceHelper;
import org.alvalix.velvalin.utils.Formatter;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.accounts.Account;
import org.alvalix.velvalin.utils.accounts.AccountManage;
import org.alvalix.velvalin.utils.accounts.Message;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.exceptions.AliasException;
import org.alvalix.velvalin.utils.exceptions.PasswordValidationException;
import org.alvalix.velvalin.utils.json.AccessCodeData;
import org.alvalix.velvalin.utils.json.AddDeviceData;
import org.alvalix.velvalin.utils.json.LoginData;
import org.alvalix.velvalin.utils.json.NewAccountData;
import org.alvalix.velvalin.utils.json.RequestData;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.provider.Provider.PROVIDER_TYPE;
import org.alvalix.velvalin.utils.provider.Provider.REQUEST_TYPE;
import org.alvalix.velvalin.utils.provider.ProviderFactory;
import org.alvalix.nettalkcommon.utils.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velvalin.nettalktext.R;

/**
 * activity for adding user info to the local account <br/>
 * bundle options available:<br/>
 * {@link ApplicationIntents#EXTRA_SIGNUP_DATA_OBJECT} data to be added to any
 * request done to the server<br/>
 * {@link ApplicationIntents#EXTRA_SIGNUP_DATA_PROVIDER_TYPE} provider to be
 * used<br/>
 * {@link ApplicationIntents#EXTRA_SIGNUP_ADD_DEVICE_TO_ACCOUNT} mode for add
 * device to account where a new user should not be created
 */
public class ScreenSignUpMore extends BaseProvisioningActivity implements OnHttpRequestListener {

    /**
     * Used as the log tag on the error path of onRequestFinished.
     */
    public final static String TAG = ScreenSignUpMore.class.getCanonicalName();

    private EditText mCode;
    private EditText mPhoneNumber;
    private EditText mAlias;
    /**
     * These are composite password rows, not EditTexts; their inner field is reached through the
     * ScreenSignUp helpers or by view_password_item_field.
     */
    private View mPassword;
    private View mRePassword;
    /**
     * initFromIntent shows one of these two rows depending on the provider type, and hides both in
     * add-device mode.
     */
    private LinearLayout mCodeLayout;
    private LinearLayout mPasswordLayout;
    private TextView mResendCode;
    private Button mFinish;

    // request data
    private NewAccountData mCreateUserData;
    /**
     * Rebuilt on each call to checkAddDeviceFields; the alias-conflict dialog edits this same
     * instance before resending it.
     */
    private AddDeviceData mAddDeviceData;
    /**
     * Built by checkLoginFields; a SELECTED_DEVICE result adds a device id to it, and the
     * DEVICE_INFO case of Finish resends it without validation.
     */
    private LoginData mLoginData;
    /**
     * Created from the provider type in the extras; every request except the resend-code request
     * goes through it, and its type decides which fields are validated.
     */
    private Provider mProvider;
    /**
     * Starts as CREATE_USER, becomes ADD_VIRTUAL_DEVICE in add-device mode, and is overwritten
     * with the type of each finished request, so pressing Finish after a failure repeats the step
     * that failed.
     */
    private Provider.REQUEST_TYPE mRequest;
    /**
     * Set by handleDeepLink and read once in init, after the intent extras.
     */
    private Bundle mRegistrationDeepLink;

    /**
     * Holds the name, last name, email and password saved for the registration-link flow.
     */
    private SharedPreferencesService mPreferences;

    /**
     * Must run after setContentView, because every field is looked up in the inflated layout;
     * onCreate calls it right after setting the layout.
     */
    @Override
    protected void init() {
        mCode = (EditText) findViewById(R.id.screen_sign_up_more_code);
        mPhoneNumber = (EditText) findViewById(R.id.screen_sign_up_more_phone);
        mAlias = (EditText) findViewById(R.id.screen_sign_up_more_alias);
        mPassword = findViewById(R.id.screen_sign_up_more_password);
        mRePassword = findViewById(R.id.screen_sign_up_more_repassword);

        ((EditText) mRePassword.findViewById(R.id.view_password_item_field)).setHint(getResources().getString(
                R.string.string_repassword));

        // ScreenSignUp.setPasswordShow is applied to the first password row only; the retype row
        // only gets its hint changed above.
        ScreenSignUp.setPasswordShow(mPassword);
        mCodeLayout = (LinearLayout) findViewById(R.id.screen_sign_up_more_code_layout);
        mPasswordLayout = (LinearLayout) findViewById(R.id.screen_sign_up_more_password_layout);
        mResendCode = (TextView) findViewById(R.id.screen_sign_up_more_resend_code);
        mFinish = (Button) findViewById(R.id.screen_sign_up_more_finish);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Prefills the phone with the device's own number when one is available, formatted for
        // display; checkAddDeviceFields later passes the text through Formatter.onlyNumeric before
        // sending it.
        String tn = DeviceHelper.getLocalTN(this);
        mPhoneNumber.setText(Validator.isNullOrEmpty(tn) ? "" : Formatter.formatPhoneNumber(tn));

        // Preferences must exist before initFromIntent runs, because it reads the stored link data
        // from them; CREATE_USER is the default, which add-device mode may replace.
        mPreferences = new SharedPreferencesService(this);
        mRequest = Provider.REQUEST_TYPE.CREATE_USER;

        // Extras are read first and the deep link second, so the link's pass wins wherever both
        // set something: it can replace mProvider, mCreateUserData, mRequest and the row
        // visibility set by the first pass.
        initFromIntent(getIntent().getExtras());
        if (mRegistrationDeepLink != null) {
            initFromIntent(mRegistrationDeepLink);
        }
    }

    /**
     * Reads one bundle in four steps. The order matters: the link step writes a provider type that
     * the next step reads, and the data-object step needs the mProvider created by the step before
     * it.
     */
    private void initFromIntent(Bundle extras) {
        if (extras != null) {
            // check for the registration link
            if (extras.containsKey("code") && extras.containsKey("email")) {
                // get the stored email from the preferences
                String preferenceEmail = mPreferences.getString(ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_EMAIL,
                        "");
                // check for validation of the email
                if (!preferenceEmail.equals(extras.getString("email"))) {
                    // invalidate the values
                    clearDeepLinkStoredData();
                    CustomDialog.show(true, this,
                            getResources().getString(R.string.string_sorry),
                            getResources().getString(R.string.string_invalid_activation_link),
                            getResources().getString(R.string.dialog_ok_label), new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    CustomDialog.dismiss();
                                    finish();
                                }
                            }, null, null);
                    // Returns before the provider step, so no provider is created from this
                    // bundle.
                    return;
                } else {
                    // Rebuilds the account request from the stored sign-up values plus the link's
                    // code; the catch only logs, so any setters that already ran keep their
                    // values.
                    mCreateUserData = new NewAccountData();
                    mCreateUserData.setConfirmationCode(extras.getString("code"));
                    try {
                        mCreateUserData.setName(mPreferences.getString(
                                ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_NAME, ""));
                        mCreateUserData.setLName(mPreferences.getString(
                                ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_LASTNAME, ""));
                        mCreateUserData.setEmail(mPreferences.getString(
                                ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_EMAIL, ""));
                        mCreateUserData.setPassword(mPreferences.getString(
                                ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_PASSWORD, ""));
                    } catch (Exception e) {
                        Logger.d("", "### unable to get values from preferences");
                    }
                    mCode.setText(extras.getString("code"));
                    mPhoneNumber.requestFocus();
                    // assume it will be from velvalin
                    extras.putSerializable(ApplicationIntents.EXTRA_SIGNUP_DATA_PROVIDER_TYPE,
                            PROVIDER_TYPE.VELVALIN);
                }
            }

            if (extras.containsKey(ApplicationIntents.EXTRA_SIGNUP_DATA_PROVIDER_TYPE)) {
                PROVIDER_TYPE pt = (PROVIDER_TYPE) extras
                        .getSerializable(ApplicationIntents.EXTRA_SIGNUP_DATA_PROVIDER_TYPE);
                // VELVALIN accounts confirm with a code and other providers with a password, so
                // only the matching input row is shown.
                if (pt == PROVIDER_TYPE.VELVALIN) {
                    mCodeLayout.setVisibility(View.VISIBLE);
                } else {
                    mPasswordLayout.setVisibility(View.VISIBLE);
                }
                mProvider = ProviderFactory.createProvider(pt, this);
            }
            if (extras.containsKey(ApplicationIntents.EXTRA_SIGNUP_DATA_OBJECT)) {
                // Replaces any account data built from the link with the JSON sent by
                // startScreenSignUpMoreWithDataAndProvider.
                mCreateUserData = new NewAccountData(extras.getString(ApplicationIntents.EXTRA_SIGNUP_DATA_OBJECT));
                String code = mCreateUserData.getValueFor("code");
                // With no code, a VELVALIN user is told to enter the code they received. With a
                // code, the code row is hidden but the code is still placed in the field, so
                // checkAddUserFields reads it there.
                if (Validator.isNullOrEmpty(code)) {
                    if (mProvider.getProviderType() == PROVIDER_TYPE.VELVALIN) {
                        showOkDialog(getResources().getString(R.string.string_confirmation_code),
                                getResources().getString(R.string.string_enter_code_message));
                    }
                } else {
                    mCodeLayout.setVisibility(View.GONE);
                    mCode.setText(code);
                }
            }
            // Add-device mode needs neither a code nor a password, so both rows are hidden and
            // Finish goes straight to adding the device.
            if (extras.containsKey(ApplicationIntents.EXTRA_SIGNUP_ADD_DEVICE_TO_ACCOUNT)) {
                setTitle("Add device");
                mPasswordLayout.setVisibility(View.GONE);
                mCodeLayout.setVisibility(View.GONE);
                mRequest = Provider.REQUEST_TYPE.ADD_VIRTUAL_DEVICE;
            }
        }
    }

    /**
     * this method will be used to reset any error hints from any used widgets
     *
     */
    private void resetFields() {
        // Each check method calls this first, so errors from an earlier attempt do not remain
        // after a new one.
        mCode.setError(null);
        mAlias.setError(null);
        ScreenSignUp.setPasswordField(mPassword, null, null);
        ScreenSignUp.setPasswordField(mRePassword, null, null);
    }

    /**
     * method that is used for validation of the add user interface
     *
     * @return boolean indicating the check of the fields
     */
    private boolean checkAddUserFields() {
        // verify the values in the register.
        boolean check = true;
        resetFields();

        // The provider decides what is validated: VELVALIN needs the confirmation code, and any
        // other provider needs an accepted password that matches the retyped one.
        if (mProvider.getProviderType() == PROVIDER_TYPE.VELVALIN) {
            // setConfirmationCode stores the trimmed code in the request and also reports whether
            // it was accepted.
            check &= mCreateUserData.setConfirmationCode(mCode.getText().toString().trim());
            if (!check) {
                mCode.setError(getResources().getString(R.string.string_required));
            }
        } else {
            try {
                check &= mCreateUserData.setPassword(ScreenSignUp.getPasswordField(mPassword));
                if (!check) {
                    ScreenSignUp.setPasswordField(mPassword, null,
                            getResources().getString(R.string.string_required));
                }
            } catch (PasswordValidationException pve) {
                // A rejected password shows the exception's message instead of the generic
                // required error.
                check = false;
                ScreenSignUp.setPasswordField(mPassword, null, (pve.getMessage()));
            }

            // A mismatch fails the check but sets no error on either row; checkIfpasswordsMatch
            // runs only from the retype field's watcher in onCreate.
            check &= ScreenSignUp.getPasswordField(mPassword).equals(ScreenSignUp.getPasswordField(mRePassword));
        }
        return check;
    }

    /**
     * method used for validation of add device interface
     *
     * @return boolean associated with the check of the interface
     */
    private boolean checkAddDeviceFields() {
        // A fresh object on each call drops the alias and phone from any earlier attempt.
        mAddDeviceData = new AddDeviceData();
        boolean check = true;
        resetFields();
        // setPhone's result is not part of the check, so the phone value never blocks the request
        // here.
        mAddDeviceData.setPhone(Formatter.onlyNumeric(mPhoneNumber.getText().toString()));
        try {
            check &= mAddDeviceData.setAlias(mAlias.getText().toString());
            if (!check) {
                mAlias.setError(getResources().getString(R.string.string_required));
            }
        } catch (AliasException ae) {
            check = false;
            // The AliasException message replaces the generic required error.
            mAlias.setError(ae.getMessage());
        }
        // The username comes from the account data, whether it was created on this screen or
        // passed in through the extras.
        check &= mAddDeviceData.setUsername(mCreateUserData.getValueFor("username"));
        return check;
    }

    /**
     * Builds login data from the account request; the GOOGLE provider logs in with its stored
     * token value instead of a password. The single & still runs setPassword when setUsername has
     * failed, so both values are set before the result is returned.
     */
    public boolean checkLoginFields() {
        mLoginData = new LoginData();
        boolean check = true;
        resetFields();
        check &= mLoginData.setUsername(mCreateUserData.getValueFor("username"));
        return check
                & mLoginData.setPassword(mCreateUserData.getValueFor(mProvider.getProviderType() == PROVIDER_TYPE.GOOGLE ? "token"
                : "password"));
    }

    @Override
    protected boolean supportDeepLink() {
        return true;
    }

    @Override
    protected void handleDeepLink(Bundle data) {
        // Only stores the bundle; init processes it after the intent extras, so it takes effect
        // only if it is stored before init runs.
        mRegistrationDeepLink = data;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_sign_up_more);

        // init must come after setContentView, and the listeners below use the fields that init
        // assigns.
        init();

        mFinish.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // mRequest is updated by onRequestFinished, so this one button drives each step of
                // the flow and retries the last one. ACTIVATION_CODE falls through to CREATE_USER,
                // so after a code resend the button still submits the account. Request types with
                // no case here, such as SELECTED_DEVICE, make a press do nothing.
                switch (mRequest) {

                    case ADD_VIRTUAL_DEVICE:
                        if (checkAddDeviceFields()) {
                            mProvider.addDeviceVirtual(ScreenSignUpMore.this, mAddDeviceData);
                        }
                        break;
                    case CREATE_USER:
                    case ACTIVATION_CODE:
                        if (checkAddUserFields()) {
                            mProvider.createUser(ScreenSignUpMore.this, mCreateUserData);
                        }
                        break;
                    case CUSTOMER_INFO:
                        if (checkLoginFields()) {
                            mProvider.getCustomerInfo(ScreenSignUpMore.this, mLoginData);
                        }
                        break;
                    case DEVICE_INFO:
                        // Nothing is validated here: the login data from the customer-info step,
                        // with any device id added by a SELECTED_DEVICE result, is resent as it
                        // is.
                        mProvider.getDeviceInfo(ScreenSignUpMore.this, mLoginData);
                        break;
                }
            }
        });

        ((EditText) mRePassword.findViewById(R.id.view_password_item_field)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change to the retype field only; editing the first password does
                // not trigger the comparison.
                ScreenSignUp.checkIfpasswordsMatch(mPassword, mRePassword);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mResendCode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resending always uses a new VELVALIN provider rather than mProvider, and it
                // sends the account's username as both owner and username, with the registration
                // type and email delivery.
                Provider provider = ProviderFactory.createProvider(PROVIDER_TYPE.VELVALIN,
                        ScreenSignUpMore.this);
                AccessCodeData accessCodeData = new AccessCodeData();
                accessCodeData.setOwner(mCreateUserData.getValueFor("username"));
                accessCodeData.setUsername(mCreateUserData.getValueFor("username"));
                accessCodeData.setType("registration");
                accessCodeData.setDelivery("email");
                provider.requestActivationCode(ScreenSignUpMore.this,
                        accessCodeData);
            }
        });
    }

    /**
     * Shown after a 409 on adding the device. An accepted new alias goes into the existing
     * mAddDeviceData and the request is resent. An empty or rejected alias keeps the dialog open
     * with an error. Cancel only closes the dialog; mRequest stays ADD_VIRTUAL_DEVICE, so Finish
     * retries with the alias typed in the form.
     */
    private void handleDeviceAliasConflict() {
        final CustomEditTextDialog dialog = new CustomEditTextDialog(this);
        dialog.show(getResources().getString(R.string.string_alias_exists),
                getResources().getString(R.string.string_device_alias),
                getResources().getString(R.string.string_device_conflict), null,
                getResources().getString(R.string.dialog_ok_label), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            if (mAddDeviceData.setAlias(dialog.getFieldText())) {
                                dialog.dismiss();
                                mProvider.addDeviceVirtual(ScreenSignUpMore.this, mAddDeviceData);
                            } else {
                                dialog.setError(getResources().getString(R.string.string_required));
                            }
                        } catch (AliasException ae) {
                            dialog.setError(ae.getMessage());
                        }
                    }
                },
                getResources().getString(R.string.dialog_cancel_label),
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Shown after a 409 on account creation. Yes logs in with the submitted username and password,
     * or the token for GOOGLE, and fetches customer info instead of creating the account. Cancel
     * leaves mRequest as CREATE_USER, so Finish submits the account again.
     */
    private void handleAccountConflict() {
        CustomDialog.show(true, this, null, getResources().getString(R.string.string_account_conflict),
                getResources().getString(R.string.dialog_yes_label), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CustomDialog.dismiss();

                        if (checkLoginFields()) {
                            mProvider.getCustomerInfo(ScreenSignUpMore.this, mLoginData);
                        }
                    }
                }, getResources().getString(R.string.dialog_cancel_label),
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CustomDialog.dismiss();
                    }
                });
    }

    /**
     * method used as a way to start the same activity but with additional data
     * to be merged to the data collected by the provider
     */
    public static void startScreenSignUpMoreWithDataAndProvider(Context context, RequestData data,
            PROVIDER_TYPE providerType) {
        // The provider type is stored as a Serializable and the data as a JSON string, matching
        // how initFromIntent reads both keys back.
        Bundle args = new Bundle();
        args.putSerializable(ApplicationIntents.EXTRA_SIGNUP_DATA_PROVIDER_TYPE, providerType);
        args.putString(ApplicationIntents.EXTRA_SIGNUP_DATA_OBJECT, data.toJson());
        context.startActivity(new Intent(context, ScreenSignUpMore.class).putExtras(args));
    }

    /**
     * runOnUiThread lets provider callbacks call this from any thread; Finish stays disabled while
     * a request runs, so it cannot be sent twice.
     */
    private void showLoading(final boolean show) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showProgress(show);
                mFinish.setEnabled(!show);
            }
        });

    }

    /**
     * Blanks the four values saved for the registration link; this runs after a rejected link and
     * after the user is created.
     */
    private void clearDeepLinkStoredData() {
        mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_NAME, "");
        mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_LASTNAME, "");
        mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_EMAIL, "");
        mPreferences.putString(ApplicationPreferenceKeys.PREF_KEY_PROVISIONING_DL_PASSWORD, "");
    }

    /**
     * The start of every request shows the progress indicator and disables Finish.
     */
    @Override
    public void onRequestStarted(REQUEST_TYPE type, PROVIDER_TYPE providerType) {
        showLoading(true);
    }

    @Override
    public void onRequestFinished(final REQUEST_TYPE type, PROVIDER_TYPE providerType, final int responseCode,
            String headerMessage, final Object value) {
        // Stored before any handling, so Finish repeats this request if the result below is an
        // error.
        mRequest = type;
        showLoading(false);

        // All handling runs on the UI thread because it touches views and dialogs. Any exception,
        // such as a failed JSON parse or a value of an unexpected type, ends in the generic error
        // toast.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (type == REQUEST_TYPE.CREATE_USER) {
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                                // The link data is no longer needed once the user exists on the
                                // server.
                                clearDeepLinkStoredData();
                                Logger.d("", "################ created user successfully! ::will add device::");
                                // Finish adds the device from now on, also after a corrected alias
                                mRequest = REQUEST_TYPE.ADD_VIRTUAL_DEVICE;
                                // Adding the device uses the alias and phone now in the form. If
                                // they fail validation, the field errors are shown and the next
                                // press of Finish sends the corrected form.
                                if (checkAddDeviceFields()) {
                                    mProvider.addDeviceVirtual(ScreenSignUpMore.this, mAddDeviceData);
                                }
                                break;
                            case HttpURLConnection.HTTP_FORBIDDEN:
                                // A 403 means the server rejected the confirmation code, so the
                                // error is placed on the code field.
                                mCode.setError(getResources().getString(R.string.string_invalid_confirmation_code));
                                toastMessage(getResources().getString(R.string.string_invalid_confirmation_code));
                                break;
                            case HttpURLConnection.HTTP_CONFLICT:
                                // A 409 means the account already exists; the dialog offers to log
                                // in to it.
                                handleAccountConflict();
                                break;
                            default:
                                Logger.d("", "####### create user error: " + responseCode);
                                Logger.d("", "######### here is the body: " + (String) value);
                                toastMessage(getResources().getString(R.string.string_unable_to_process_request));
                                break;
                        }
                    } else if (type == REQUEST_TYPE.ACTIVATION_CODE) {
                        // Reached after the resend-code request; a success only shows the
                        // enter-code message.
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                                ScreenSignIn.showActivationCodeMessage(
                                        ScreenSignUpMore.this,
                                        getResources().getString(
                                                R.string.string_confirmation_code),
                                        getResources().getString(R.string.string_enter_code_message));
                                break;
                            default:
                                toastMessage(getResources().getString(R.string.string_unable_to_process_request));
                                break;
                        }
                    } else if (type == REQUEST_TYPE.SELECTED_DEVICE) {
                        // The value is a DeviceItem; its id is added to the login data from the
                        // customer-info step before device info is requested.
                        if (value != null) {
                            DeviceItem deviceItemSelected = (DeviceItem) value;
                            mLoginData.setDeviceId(deviceItemSelected.getDeviceId());
                            mProvider.getDeviceInfo(ScreenSignUpMore.this, mLoginData);
                        }
                    } else if (type == REQUEST_TYPE.ADD_VIRTUAL_DEVICE) {
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                                Logger.d("", "########## success added the device! ::will get the user info::");
                                // Once the device is added, login data is built from the account
                                // request to fetch the full customer record.
                                if (checkLoginFields()) {
                                    mProvider.getCustomerInfo(ScreenSignUpMore.this, mLoginData);
                                }
                                break;
                            case HttpURLConnection.HTTP_CONFLICT:
                                // A 409 on adding means the alias is already taken.
                                handleDeviceAliasConflict();
                                break;
                            default:
                                Logger.d("", "############################### virtual device code: "
                                        + responseCode);
                                toastMessage(getResources().getString(R.string.string_unable_to_process_request));
                                break;
                        }

                    } else if (type == REQUEST_TYPE.CUSTOMER_INFO) {
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                                Logger.d("",
                                        "######### success gotten the customer info! ::will try to get the device info::");
                                // The body is a JSON account whose devices array is passed to
                                // User.handleAvailableDevices. Its result is not acted on here, so
                                // the next step comes only from a later callback such as
                                // SELECTED_DEVICE.
                                String response = (String) value;
                                JSONObject jsonAccount = new JSONObject(response);
                                User user = new User(ScreenSignUpMore.this);
                                if (user.addAccount(jsonAccount)) {
                                    JSONArray deviceInfoArray = jsonAccount.getJSONArray("devices");
                                    if (user.handleAvailableDevices(deviceInfoArray,
                                            ScreenSignUpMore.this)) {
                                    } else {
                                    }
                                }
                                break;
                            default:
                                Logger.d("", "######################### customerInfo code: "
                                        + responseCode);
                                toastMessage(getResources().getString(R.string.string_unable_to_process_request));
                                break;
                        }

                    } else if (type == REQUEST_TYPE.DEVICE_INFO) {
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                                Logger.d("", "########## successfully gotten the device info ::everything went fine::");
                                String deviceInfo = (String) value;
                                // The device info is stored as the local account. Only when that
                                // succeeds does Message.updateLocalDid run, the home screen open
                                // and this screen finish; otherwise the screen stays open with no
                                // message.
                                Account accountManage = new AccountManage(ScreenSignUpMore.this);
                                JSONObject jsonDeviceInfo = new JSONObject(deviceInfo);
                                if (accountManage.addAccount(jsonDeviceInfo)) {
                                    Message dbMessage = new Message(ScreenSignUpMore.this);
                                    dbMessage.updateLocalDid();
                                    startActivity(new Intent(ScreenSignUpMore.this, ScreenHome.class));
                                    finish();
                                }
                                break;
                            default:
                                Logger.d("", "############################# device info code: "
                                        + responseCode);
                                toastMessage(getResources().getString(R.string.string_unable_to_process_request));
                                break;
                        }
                    }
                } catch (Exception e) {
                    // The error is logged under TAG without the exception itself.
                    toastMessage(getResources().getString(R.string.string_unable_to_process_request));
                    Logger.d(TAG, "Unable to process request");
                }

            }
        });
    }
}
