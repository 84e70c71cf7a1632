/*
 * Applies the language chosen in settings to an activity's resources; an empty preference leaves
 * the device locale in place.
 */
package apps.droidnotify.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import apps.droidnotify.log.Log;

import java.util.Locale;

/**
 * The application's language setting.
 */
public class LanguageListPreference {

	/**
	 * Applies the "language" preference (e.g. "fr" or "pt_BR"), when it is set, to the activity's resources.
	 */
	public static void setApplicationLanguage(Context context, Activity activity) {
		try {
			String language = PreferenceManager.getDefaultSharedPreferences(context).getString("language", "");
			if (!language.equals("")) {
				// "pt_BR" splits into "pt" and "BR" and gives a language-and-country locale; "fr"
				// gives one part and a language-only locale.
				String[] parts = language.split("_");
				Locale locale = (parts.length > 1) ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
				Locale.setDefault(locale);
				Resources resources = activity.getResources();
				// A copy of the current configuration is changed, then written back with
				// updateConfiguration.
				Configuration configuration = new Configuration(resources.getConfiguration());
				configuration.setLocale(locale);
				resources.updateConfiguration(configuration, resources.getDisplayMetrics());
			}
		}
		catch (Exception ex) {
			Log.e(context, "LanguageListPreference.setApplicationLanguage() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

}
