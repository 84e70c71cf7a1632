package apps.droidnotify.settings;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import apps.droidnotify.log.Log;

import java.util.Locale;

/**
 * Phone number formatting for the device's country.
 */
public class PhoneNumberFormatPreference {

	/**
	 * The number formatted for the network's, else the SIM's, else the default locale's country;
	 * unchanged when it cannot be formatted.
	 */
	public static String formatPhoneNumber(Context context, String number) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The network country follows the device while roaming; the SIM's country is the home
			// one.
			String countryIso = telephonyManager.getNetworkCountryIso();
			if (countryIso == null || countryIso.isEmpty()) {
				countryIso = telephonyManager.getSimCountryIso();
			}
			if (countryIso == null || countryIso.isEmpty()) {
				countryIso = Locale.getDefault().getCountry();
			}
			// Telephony returns lower-case codes and PhoneNumberUtils takes upper case; Locale.US
			// keeps the case mapping free of locale rules.
			String formattedNumber = PhoneNumberUtils.formatNumber(number, countryIso.toUpperCase(Locale.US));
			// formatNumber returns null when it cannot format the number; the raw number is
			// returned then.
			if (formattedNumber != null) {
				return formattedNumber;
			}
		}
		catch (Exception ex) {
			Log.e(context, "PhoneNumberFormatPreference.formatPhoneNumber() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
		return number;
	}

}
