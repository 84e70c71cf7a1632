package apps.droidnotify.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The list preference of the settings XML whose summary the settings screen keeps on the chosen entry.
 */
public class CustomListPreference extends ListPreference {

	/**
	 * The (Context, AttributeSet) constructor is the one used when the settings XML is inflated.
	 */
	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
