package org.alvalix.velvalin.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;

import java.text.DecimalFormat;

import org.alvalix.nettalkcommon.utils.Logger;

public class Formatter {

	/** The Constant TAG. */
	private static final String TAG = Formatter.class.getCanonicalName();

	/**
	 * Formats a number with the given DecimalFormat pattern.
	 * 
	 * Example Format = ###,###.##
	 * 
	 * @param number
	 * @param format
	 * @return String
	 */
	public static String formatDecimal(double number, String format) {
		String retval = "";
		// A null or empty pattern, or one that DecimalFormat rejects, yields an empty string.
		// Example: 1234.5 with "###,###.##" gives "1,234.5" in a US locale.
		if (!Validator.isNullOrEmpty(format)) {
			try {
				DecimalFormat df = new DecimalFormat(format);
				retval = df.format(number);
			} catch (Exception ex) {
				Logger.d(TAG, "Unable to format the number");
			}
		}
		return retval;
	}

	/**
	 * The method formats a number. Note: The formatting is based on the locale of the phone,
	 * so a number of type +1xxxxxxxx will be added the US format. For more control, use
	 * formatPhoneNumber(String, String), which includes the country code.
	 *
	 * @param phoneNumber	The number to format.
	 * @return				The formatted number, OR the original number if passed number is null or empty
	 */
	public static String formatPhoneNumber(String phoneNumber) {
		if (!Validator.isNullOrEmpty(phoneNumber)) {
			return PhoneNumberUtils.formatNumber(phoneNumber);
		}

		return phoneNumber;
	}

	/**
	 * The method formats a number.
	 * Available for API21+
	 *
	 * @param phoneNumber	The number to format.
	 * @param countryCode   ISO 3166-1 two letters country code
	 * @return				The formatted number, OR the original number if passed number is null or empty
	 */
	@SuppressLint("NewApi")
	public static String formatPhoneNumber(String phoneNumber, String countryCode) {
		// Below LOLLIPOP, or with a null or empty country code, the input comes back unformatted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& !Validator.isNullOrEmpty(phoneNumber) && !Validator.isNullOrEmpty(countryCode)) {
			return PhoneNumberUtils.formatNumber(phoneNumber, countryCode);
		}

		return phoneNumber;
	}

	public static String formatName(String displayName) {
		String retval = displayName;
		if (!Validator.isNullOrEmpty(retval)) {
			// Drops every character outside the class, spaces included, so "Ann O'Neil" becomes
			// "AnnO'Neil". Null and empty input are returned as is.
			retval = retval.replaceAll("[^0-9a-zA-Z-#@';]", "").trim();
		}
		return retval;
	}

	/**
	 * Only numeric from string.
	 * @param string the string to be parsed
	 * @return fixed string
	 */
	public static String onlyNumeric(String string){
		String retval = string;
		if (!Validator.isNullOrEmpty(retval)) {
			// "(555) 123-4567" becomes "5551234567"; null and empty input are returned as is.
			retval = retval.replaceAll("[^0-9]",
					"").trim();
		}
		return retval;
	}

	/**
	 *  Convert date to friendly date.
	 * @param dateInMilliseconds the date
	 * @param dateformat the date format
	 * @return the string of date
	 */
	public static String formatDate(long dateInMilliseconds, String dateformat) {
		// Uses android.text.format.DateFormat patterns, e.g. "MMM d", with the default time zone.
		return DateFormat.format(dateformat, dateInMilliseconds).toString();
	}

}
