package apps.droidnotify.start;

import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import apps.droidnotify.settings.NotificationsSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the notification settings screen under Robolectric (the Android host):
 *   mvn -q test -Dtest=SettingsStart [-Dxlarge=true] [-Dprefs=FILE] [-Dopen=KEY] [-Dout=settings.png]
 * A phone shows one list (-Dopen=KEY opens one of its nested screens); an extra-large screen shows
 * the headers and the fragment of the one chosen with -Dopen=FRAGMENT_CLASS_SUFFIX.
 * Prints the preference list and saves a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsStart {

	@Test
	@SuppressWarnings("deprecation")
	public void start() throws Exception {
		boolean xlarge = Boolean.getBoolean("xlarge");
		RuntimeEnvironment.setQualifiers(xlarge ? "xlarge-land" : "normal-port");
		Host.loadPreferences(System.getProperty("prefs"));
		String open = System.getProperty("open", "");
		android.content.Intent intent = new android.content.Intent(Host.context(), NotificationsSettingsActivity.class);
		if (xlarge && !open.isEmpty()) {
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, NotificationsSettingsActivity.class.getName() + "$" + open);
		}
		NotificationsSettingsActivity activity = Robolectric.buildActivity(NotificationsSettingsActivity.class, intent).setup().get();
		Host.idle();
		String out = System.getProperty("out", "settings.png");
		if (xlarge) {
			for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
				System.out.println("header: " + ((PreferenceActivity.Header) activity.getListAdapter().getItem(i)).getTitle(activity.getResources()));
			}
			for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
				if (fragment instanceof PreferenceFragment && ((PreferenceFragment) fragment).getPreferenceScreen() != null) {
					print(((PreferenceFragment) fragment).getPreferenceScreen(), "");
				}
				else if (fragment.getView() != null) {
					System.out.print(Host.visibleText(fragment.getView()));
				}
			}
			Host.screenshot(activity.getWindow().getDecorView(), out);
		}
		else if (!open.isEmpty()) {
			// A tap on the screen's row, which opens it as a dialog.
			PreferenceScreen screen = (PreferenceScreen) activity.findPreference(open);
			for (int i = 0; i < activity.getPreferenceScreen().getRootAdapter().getCount(); i++) {
				if (activity.getPreferenceScreen().getRootAdapter().getItem(i) == screen) {
					activity.getPreferenceScreen().onItemClick(null, null, i, 0);
				}
			}
			Host.idle();
			print(screen, "");
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null) {
				Host.screenshot(dialog.getWindow().getDecorView(), out);
			}
		}
		else {
			print(activity.getPreferenceScreen(), "");
			Host.screenshot(activity.getWindow().getDecorView(), out);
		}
		System.out.println("Screenshot: " + out);
		System.out.print(Host.phoneEvents());
	}

	/** One line per preference: title, summary, and whether it is off. */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			System.out.println(indent + preference.getTitle() + (preference.getSummary() == null ? "" : " - " + preference.getSummary()) + (preference.isEnabled() || preference instanceof PreferenceCategory ? "" : " (disabled)"));
			if (preference instanceof PreferenceGroup && !(preference instanceof PreferenceScreen)) {
				print((PreferenceGroup) preference, indent + "  ");
			}
		}
	}
}
