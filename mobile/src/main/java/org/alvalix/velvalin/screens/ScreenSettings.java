/*
 * Settings screen. The activity swaps a PreferenceFragment into its content area. That fragment
 * loads preference_settings, looks up its preferences by key and fills their summaries from shared
 * preferences. While alive, the fragment listens for preference changes: picking another entry in
 * the account list sends a device-info request through a provider, and a 200 response stores the
 * returned account, switches the device id, reconnects and rebuilds the list. Logout is a local
 * broadcast followed by leaving the screen, and two public static helpers ask for the device's
 * phone number and report whether one is still awaited.
 */
package org.alvalix.velvalin.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.View;
import android.support.v4.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.util.List;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.ApplicationPreferenceKeys;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.dialogs.CustomEditTextDialog;
import org.alvalix.velvalin.models.DeviceItem;
import org.alvalix.velvalin.services.SharedPreferencesService;
import org.alvalix.velvalin.utils.DeviceHelper;
import org.alvalix.velvalin.utils.Formatter;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.accounts.Account;
import org.alvalix.velvalin.utils.accounts.AccountManage;
import org.alvalix.velvalin.utils.accounts.Message;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.json.LoginData;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.provider.ProviderFactory;
import org.alvalix.nettalkcommon.utils.Logger;
import org.json.JSONObject;
import org.velvalin.nettalktext.R;

public class ScreenSettings extends BaseActivity {
	@Override
	protected void init() {
		getWindow().setBackgroundDrawableResource(R.drawable.app_background_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replace rather than add, so the fragment fills the whole content view; commit() only
		// schedules the transaction, so the fragment's onCreate runs after this method returns.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		// With readAgain false the XML defaults are written only if they have not been applied
		// before, so values the user already chose are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preference_settings, false);
		init();
	}

	@SuppressLint("NewApi")
	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, OnHttpRequestListener {
		private Preference mInfo;
		private ListPreference mAccount;
		private Preference mDevicePhone;
		private CheckBoxPreference mWalkAndText;
		private Preference mOtherApps;
		private Preference mLogout;
		private Provider mProvider;
		private LoginData mLoginData;
		private CheckBoxPreference mNotificationEnabled;
		private RingtonePreference mRingtone;

		/**
		 * Must run after addPreferencesFromResource, because every findPreference here returns
		 * null before the XML is loaded; the casts assume the XML declares a ListPreference,
		 * CheckBoxPreferences and a RingtonePreference under these keys.
		 */
		@SuppressLint("NewApi")
		private void init() {
			mInfo = findPreference("pref_key_settings_general_app_info");
			mAccount = (ListPreference) findPreference("pref_key_setting_account");
			mDevicePhone = findPreference("pref_key_settings_general_device_number");
			mWalkAndText = (CheckBoxPreference) findPreference("pref_key_settings_general_walk_and_text");
			mNotificationEnabled = (CheckBoxPreference) findPreference("pref_key_settings_notification_feedback_enable");
			mRingtone = (RingtonePreference) findPreference("pref_key_settings_notification_sound");
			mOtherApps = findPreference("pref_key_settings_other_apps_from_developer");
			mLogout = findPreference("pref_key_settings_logout");
			// The stored local number becomes the device-number summary; with none stored, the
			// generic "select" string is shown instead.
			String phone = mDevicePhone.getSharedPreferences().getString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_LOCAL_DID, "");

			if (Validator.isNullOrEmpty(phone)) {
				phone = getResources().getString(R.string.string_select);
			}

			mDevicePhone.setSummary(phone);
			configureAccountListPreference();
			mRingtone.setSummary(getActivity().getString(R.string.string_notification_sound) + " " + getRingToneName());
			mInfo.setSummary(getActivity().getString(R.string.string_version, DeviceHelper.getViesionNumber(getActivity())));
			// Registered only after configureAccountListPreference, so the setValue made there
			// while building the list is not seen as an account switch.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			// Created last; only the account-switch branch of onSharedPreferenceChanged uses
			// mProvider.
			mProvider = ProviderFactory.createProvider(Provider.PROVIDER_TYPE.VELVALIN, getActivity());
		}

		@Override
		public void onDestroy() {
			// Registered in init; a destroyed fragment has no activity for the callbacks.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Preferences must be loaded before init looks them up.
			addPreferencesFromResource(R.xml.preference_settings);
			init();
			mInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					getActivity().startActivity(new Intent(getActivity(), ScreenAbout.class));
					// Returning false leaves the click unconsumed, so the preference's default
					// handling still runs after the screen is started.
					return false;
				}
			});

			mDevicePhone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					ScreenSettings.handleDevicePhone(getActivity());
					return false;
				}
			});

			mOtherApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					getActivity().startActivity(new Intent(getActivity(), ScreenSettingsOtherApps.class));
					return false;
				}
			});
			
			mLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The broadcast goes out before onBackPressed closes this screen, while
					// getActivity() is still attached.
					broadcastLoutout();
					getActivity().onBackPressed();
					return false;
				}

			});
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only these four keys react; any other changed key is ignored.
			if (key.equals("pref_key_settings_notification_sound")) {
				mRingtone.setSummary(getActivity().getString(R.string.string_notification_sound) + " " + getRingToneName());
			}
			else if (key.equals(ApplicationPreferenceKeys.PREF_KEY_DEVICE_LOCAL_DID)) {
				// Unlike init, an empty number here gives an empty summary rather than the
				// "select" text.
				mDevicePhone.setSummary(sharedPreferences.getString(key, ""));
			}
			else if (key.equals("pref_key_settings_general_use_vpn_security")) {
				((Messanger) getActivity().getApplication()).reconnect();
			}
			else if (key.equals("pref_key_setting_account")){
				User user = new User(getActivity());
				// The current device id is the default, so a missing value counts as no change,
				// and a request goes out only when the chosen id differs.
				String newAccount = sharedPreferences.getString(key, user.getDeviceId());
				if (!newAccount.equals(user.getDeviceId())) {
					// Kept in a field because onRequestFinished reads the chosen device id back
					// from it when the response arrives.
					mLoginData = new LoginData();
					mLoginData.setUsername(user.getUserName());
					mLoginData.setDeviceId(newAccount);
					mProvider.getDeviceInfo(this, mLoginData);
				}
			}
		}

		/**
		 * Builds the bracketed suffix for the sound summary. With no stored choice it falls back
		 * to the system notification-sound URI. A title containing "Default" becomes "(Default)"
		 * and any other title t becomes "(t)", e.g. "Chime" gives "(Chime)". Any failure, such as
		 * no ringtone for the URI, is logged and yields an empty string, leaving just the label.
		 */
		private String getRingToneName() {
			String name = "";
			String uri = mRingtone.getSharedPreferences()
			.getString("pref_key_settings_notification_sound", "content://settings/system/notification_sound");

			try {
				Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), Uri.parse(uri));
				name = ringtone.getTitle(getActivity().getApplicationContext()).contains("Default") ? "(Default)" : "(" + ringtone.getTitle(getActivity().getApplicationContext()) + ")";

			} catch (Exception e) {
				Logger.d("", "failed to get the ring tone name ");
			}

			return name;
		}
		
		/**
		 * Sent through LocalBroadcastManager, so only receivers in this process registered for
		 * this action get it; the intent carries no extras.
		 */
		private void broadcastLoutout() {
			Intent intent = new Intent();
			intent.setAction(ApplicationIntents.ACTION_SETTINGS_LOGOUT_BROADCAST);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		}
		
		/**
		 * Fills the account list from the user's available devices, with entries and entryValues
		 * as parallel arrays: alias and device id share index x. The summary takes the alias of
		 * the device whose id equals the current one, and if none matches the old summary stays.
		 * E.g. devices (Home,id1),(Work,id2) with current id2 give summary "Work" and value id2.
		 * Called from init and again after a successful switch.
		 */
		private void configureAccountListPreference() {
			User user = new User(getActivity());
			new SharedPreferencesService(getActivity());
			List<DeviceItem> devices = user.getAvailableDevicesArray();
			String[] entries = new String[devices.size()];
			String[] entryValues = new String[devices.size()];
			
			for (int x = 0; x < devices.size(); x++) {
				DeviceItem each = devices.get(x);
				
				if (each.getDeviceId().equals(user.getDeviceId())) {
					mAccount.setSummary(each.getAlias());
				}
				
				entries[x] = each.getAlias();
				entryValues[x] = each.getDeviceId();
			}
			
			mAccount.setEntries(entries);
			mAccount.setEntryValues(entryValues);
			mAccount.setValue(user.getDeviceId());
		}

		/**
		 * Shows the activity's progress indicator while a provider request runs; onRequestFinished
		 * hides it.
		 */
		@Override
		public void onRequestStarted(Provider.REQUEST_TYPE type, Provider.PROVIDER_TYPE provider) {
			((BaseActivity) getActivity()).showProgress(true);
			
		}

		/**
		 * Only DEVICE_INFO with HTTP 200 changes anything; other types and codes just clear the
		 * progress. The work is posted to the UI thread because it rebuilds preferences. Any
		 * exception, such as value not being JSON text, is logged and the switch is dropped.
		 */
		@Override
		public void onRequestFinished(final Provider.REQUEST_TYPE type, final Provider.PROVIDER_TYPE providerType, final int responseCode, String headerMessage, final Object value) {
			((BaseActivity) getActivity()).showProgress(false);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (type == Provider.REQUEST_TYPE.DEVICE_INFO) {
							switch (responseCode) {
								case HttpURLConnection.HTTP_OK:
									Account account = new AccountManage(getActivity());
									// The primary DID is cleared before the new account is stored
									// (setPrimaryDid refuses an empty value).
									new SharedPreferencesService(getActivity()).putString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_PRIMARY_DID, "");
									// When addAccount reports false, nothing further happens.
									if (account.addAccount(new JSONObject((String)value))) {
										// The new device id comes from the same mLoginData that
										// started the request; then the application reconnects and
										// the list is rebuilt to select the new device.
										account.setDeviceId(mLoginData.getValueFor("deviceid"));	
										((Messanger) getActivity().getApplication()).reconnect();

										configureAccountListPreference();
									}

									break;
								default:
									break;
							}
						}
					}
					catch (Exception e) {
						Logger.d("", "############# Unable to swap devices from settings");
					}
				}
			});
			
		}
	}

	/**
	 * Asks for the device's own phone number and sends it with phone/provision (Message stores it,
	 * which also updates the "Device number" summary).
	 */
	public static void handleDevicePhone(final Context context) {
		// Final so the click listeners can read its field and dismiss it.
		final CustomEditTextDialog dialog = new CustomEditTextDialog(context);
		dialog.show(context.getString(R.string.pref_title_device_number), context.getString(R.string.string_phone_number), null, null,
				context.getString(R.string.dialog_ok_label), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the digits are sent, so text without any is refused.
						String did = Formatter.onlyNumeric(dialog.getFieldText());
						// On empty input the dialog stays open showing the "required" error.
						if (Validator.isNullOrEmpty(did)) {
							dialog.setError(context.getString(R.string.string_required));
						} else {
							dialog.dismiss();
							new Message(context).updateLocalDid(did);
						}
					}
				}, context.getString(R.string.dialog_cancel_label), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Pending once a sign-out marked the local number so (Message.removeAccount) until a number is
	 * stored again.
	 */
	public static boolean isPendingLocalDid(Context context) {
		SharedPreferencesService preferences = new SharedPreferencesService(context);
		// Both must hold: the pending flag set and the stored local number empty, e.g. flag true
		// with "5551234" stored gives false.
		boolean pending = preferences.getBoolean(ApplicationPreferenceKeys.PREF_KEY_DEVICE_LOCAL_DID_PENDING, false)
				&& Validator.isNullOrEmpty(preferences.getString(ApplicationPreferenceKeys.PREF_KEY_DEVICE_LOCAL_DID, ""));
		return pending;
	}
}
