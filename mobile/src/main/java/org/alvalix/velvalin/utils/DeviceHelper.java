package org.alvalix.velvalin.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.alvalix.nettalkcommon.utils.Logger;

/**
 * Static helpers for screen, build, network, telephony and date queries.
 */
public class DeviceHelper {

	private static final String TAG = DeviceHelper.class.getCanonicalName();

	/** The Constant ICS_VERSION. */
	private static final int ICS_VERSION = 14;

	/**
	 * Checks if is tablet.
	 *
	 * @param context the context
	 * @return true, if is tablet
	 */
	@SuppressWarnings("deprecation")
	public static boolean isTablet(Context context) {
		boolean xlarge = false;
		boolean large = false;

		@SuppressWarnings("deprecation")
		int largeScreenParameter = Configuration.SCREENLAYOUT_SIZE_LARGE;
		@SuppressWarnings("deprecation")
		int xlargeScreenParameter = Configuration.SCREENLAYOUT_SIZE_XLARGE;

		// Only the size bits of screenLayout are compared; a large or xlarge layout counts as a
		// tablet.
		xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == xlargeScreenParameter);
		large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == largeScreenParameter);

		return (xlarge || large);
	}

	/**
	 * Checks if is kindleFire.
	 *
	 * @return true, is kindleFire
	 */
	public static boolean isKindleFire() {
		// The manufacturer must be exactly "Amazon", and the model either "Kindle Fire" or
		// starting with "KF".
		return Build.MANUFACTURER.equals("Amazon")
				&& (Build.MODEL.equals("Kindle Fire") || Build.MODEL
						.startsWith("KF"));
	}

	@SuppressLint("NewApi")
	public static boolean checkIfBluetoothConnected(){
		boolean retval = false;
		try {
			// The headset profile query needs API 14. Older releases, and any exception such as a
			// missing adapter, report false.
			if(android.os.Build.VERSION.SDK_INT >= ICS_VERSION){
				retval = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_DISCONNECTED;
			}
		} catch (Exception ex) {
			Logger.d(TAG, "Unable check if bluetooth connnected: " + ex.getMessage());
			retval = false;
		}
		return retval;		
	}

	/**
	 * Gets the viesion number.
	 *
	 * @param context the context
	 * @return the viesion number
	 */
	public static String getViesionNumber(Context context) {
		// Falls back to an empty string when the package lookup throws.
		String retval = "";
		try {
			retval = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Logger.d(TAG, "Unable to retrieve the version");
		}
		return retval;
	}

	/**
	 * Gets the SDK version from Build.VERSION.SDK.
	 *
	 * @return the SDK version
	 */
	public static int getSDKVersion() {
		// Parses the string form of the API level; getOsApiLevel reads the int form.
		return Integer.parseInt(Build.VERSION.SDK);
	}

	/**
	 * Get the level of the API that defines this Android version.
	 * 
	 * @return The corresponding API level
	 */
	public static int getOsApiLevel() {
		int retval = 0;
		try {
			retval = Build.VERSION.SDK_INT;
		} catch (Exception e) {
			Logger.d(TAG, "Unable to retrieve the version code");
		}
		return retval;
	}

	/**
	 * Gets the user profile image.
	 *
	 * @param context the context
	 * @return the user profile image
	 */
	@SuppressLint("NewApi")
	public static Uri getUserProfileImage(Context context) {
		Uri retval = null;
		// The profile contact needs ICE_CREAM_SANDWICH, so older releases get null.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Cursor cursor = context.getContentResolver().query(
					ContactsContract.Profile.CONTENT_URI,
					new String[] { ContactsContract.Profile._ID,
							ContactsContract.Profile.DISPLAY_NAME_PRIMARY,
							ContactsContract.Profile.LOOKUP_KEY,
							ContactsContract.Profile.PHOTO_THUMBNAIL_URI },
					null, null, null);
			// The cursor is closed on every path, including when reading the column throws.
			try {
				if (cursor != null && cursor.moveToFirst()) {
					String photoUri = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Profile.PHOTO_THUMBNAIL_URI));
					if (photoUri != null) {
						retval = Uri.parse(photoUri);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return retval;
	}

	/**
	 * Get Current Device Time
	 * 
	 * @return The current time formatted as h:mm a
	 */
	public static String getCurrentTime() {
		Calendar cal = Calendar.getInstance();
		// Example output: "3:05 PM", using the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
		return (sdf.format(cal.getTime()));

	}
	/**
	 *  Convert date to friendly date.
	 *
	 * @param date the date
	 * @return the string of friendly name
	 */
	public static String convertToFriendlyDate(Date date) {
		// Year, month and day-of-year are compared with now in the default time zone. A date from
		// today gives e.g. "3:05PM", and any other day gives e.g. "Mar 4".
		GregorianCalendar calNow = new GregorianCalendar();
		GregorianCalendar calMsg = new GregorianCalendar();
		calMsg.setTime(date);
		SimpleDateFormat sdf;

		if (calNow.get(Calendar.YEAR) == calMsg.get(Calendar.YEAR)
				&& calNow.get(Calendar.MONTH) == calMsg.get(Calendar.MONTH)
				&& calNow.get(Calendar.DAY_OF_YEAR) == calMsg
				.get(Calendar.DAY_OF_YEAR)) {
			//Today's date: show the time only
			sdf = new SimpleDateFormat("h:mma");
		} else {
			sdf = new SimpleDateFormat("MMM d");
		}
		return sdf.format(date);
	}

	public static String getWifiMacAddress(Context context){
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo().getMacAddress();
	}
	
	/** Get Local Tel Number, if a sim card is available.
	 * 
	 * @param context Context
	 * @return The line 1 number
	 */
	public static String getLocalTN(Context context){
		// getLine1Number may return null or an empty string when no number is available, such as
		// without a SIM.
		return ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		
	}

    /**
     * Checks to see if a data connection is established (either Mobile or Wifi) and that it reports
     * that it is connected
     * @param context The context
     * @return True if we have a data connection established, and we are connected, else False.
     */
    public static boolean checkDataConnectionEstablished(Context context) {
    	// Returns true as soon as any MOBILE or WIFI network reports connected; other network
    	// types are ignored.
    	boolean retval = true;
    	Logger.d(TAG, "checkDataConnectionEstablished()");
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfoList = connMgr.getAllNetworkInfo();
        
        for (int i = 0; i < networkInfoList.length; i++) {
            NetworkInfo networkInfo = networkInfoList[i];
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && 
                    networkInfo.isConnected()) {
            	Logger.d(TAG, " - checkDataConnectionEstablished(): OK");
                return retval;
            } else if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") &&
            		networkInfo.isConnected()) {
            	Logger.d(TAG, " - checkDataConnectionEstablished(): OK");
                return retval;
            }
        }
        Logger.d(TAG, " - checkDataConnectionEstablished(): NO");
        retval = false;
        return retval;
    }

	public static boolean isAbleToMakeCalls(Context context) {
		return !Validator.isNullOrEmpty(getLocalTN(context));
	}
}
