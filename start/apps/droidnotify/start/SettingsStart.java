package apps.droidnotify.start;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;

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
 *   mvn -q test -Dtest=SettingsStart [-Dxlarge=true] [-Dprefs=FILE] [-Dopen=...] [-Dclick=...] [-Dout=settings.png]
 * A phone shows one list (-Dopen=KEY opens one of its nested screens); an extra-large screen shows
 * the headers and the fragment named by -Dopen (e.g. CalendarPreferenceFragment).
 * -Dclick=KEY,... taps preferences of the screen shown by key; a name that is no key taps the
 * open dialog's view of that id, or its list entry of that text.
 * Prints the preference list and saves a PNG of the screen or of the dialog on top.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsStart {

	@Test
	@SuppressWarnings("deprecation")
	public void start() throws Exception {
		boolean xlarge = Boolean.getBoolean("xlarge");
		// An extra-large landscape screen shows headers and a fragment side by side; a normal
		// portrait one shows a single list.
		RuntimeEnvironment.setQualifiers(xlarge ? "xlarge-land" : "normal-port");
		Host.loadPreferences(System.getProperty("prefs"));
		String open = System.getProperty("open", "");
		Intent intent = new Intent(Host.context(), NotificationsSettingsActivity.class);
		if (xlarge && !open.isEmpty()) {
			// -Dopen names a nested class of the settings activity.
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, NotificationsSettingsActivity.class.getName() + "$" + open);
		}
		NotificationsSettingsActivity activity = Robolectric.buildActivity(NotificationsSettingsActivity.class, intent).setup().get();
		Host.idle();
		PreferenceScreen screen = activity.getPreferenceScreen();
		if (xlarge) {
			for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
				System.out.println("header: " + ((PreferenceActivity.Header) activity.getListAdapter().getItem(i)).getTitle(activity.getResources()));
			}
			// The last preference fragment with a screen becomes the one clicked and printed;
			// other fragments are printed as text.
			for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
				if (fragment instanceof PreferenceFragment && ((PreferenceFragment) fragment).getPreferenceScreen() != null) {
					screen = ((PreferenceFragment) fragment).getPreferenceScreen();
				}
				else if (fragment.getView() != null) {
					System.out.print(Host.visibleText(fragment.getView()));
				}
			}
		}
		else if (!open.isEmpty()) {
			tap(screen, open);
			Host.idle();
			// From here on, clicks and printing use the opened nested screen; the key must name a
			// PreferenceScreen.
			screen = (PreferenceScreen) activity.findPreference(open);
		}
		for (String name : System.getProperty("click", "").split(",")) {
			if (name.isEmpty()) {
				continue;
			}
			System.out.println("> " + name);
			// The dialog left open by the previous click, or null if none has been shown.
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A name is tried first as a preference key, then as a view id in the dialog, then as
			// the text of a list entry.
			if (screen != null && screen.findPreference(name) != null) {
				tap(screen, name);
			}
			else if (dialog.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())) != null) {
				dialog.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())).performClick();
			}
			else {
				ListView list = ((AlertDialog) dialog).getListView();
				for (int i = 0; i < list.getCount(); i++) {
					if (String.valueOf(list.getAdapter().getItem(i)).equals(name)) {
						list.performItemClick(null, i, 0);
					}
				}
			}
			Host.idle();
		}
		if (screen != null) {
			print(screen, "");
		}
		View window = activity.getWindow().getDecorView();
		// On a phone an opened nested screen shows in its own dialog, so that window is drawn.
		if (!xlarge && screen != null && screen.getDialog() != null) {
			window = screen.getDialog().getWindow().getDecorView();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog lies on top and is drawn instead.
		if (dialog != null && dialog.isShowing()) {
			System.out.print("dialog: " + Host.visibleText(dialog.getWindow().getDecorView()));
			window = dialog.getWindow().getDecorView();
		}
		String out = System.getProperty("out", "settings.png");
		Host.screenshot(window, out);
		System.out.println("Screenshot: " + out);
		System.out.print(Host.phoneEvents());
	}

	/** A tap on the preference's row, as a finger would: it opens a screen or dialog, or toggles. */
	private static void tap(PreferenceScreen screen, String key) {
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			// Matches by identity. The position is the row in the root adapter, which counts
			// category rows too.
			if (screen.getRootAdapter().getItem(i) == screen.findPreference(key)) {
				screen.onItemClick(null, null, i, 0);
			}
		}
	}

	/** One line per preference: title, summary, and whether it is off. */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			// Categories are never marked disabled.
			System.out.println(indent + preference.getTitle() + (preference.getSummary() == null ? "" : " - " + preference.getSummary()) + (preference.isEnabled() || preference instanceof PreferenceCategory ? "" : " (disabled)"));
			// Categories are expanded in place with an indent; nested screens are not, because
			// they open on their own.
			if (preference instanceof PreferenceGroup && !(preference instanceof PreferenceScreen)) {
				print((PreferenceGroup) preference, indent + "  ");
			}
		}
	}
}
