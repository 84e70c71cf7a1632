/*
 * Drives the settings activity under Robolectric in two layouts: a phone's single list in normal
 * portrait with a nested screen per source, and extra-large landscape headers that show a fragment
 * per source. start rebuilds the activity, destroying the previous one, so one test can reopen
 * screens many times. open picks the layout from an index. click and choose tap rows through the
 * screen's root adapter and pick dialog entries, and the checks read enabled states, summaries,
 * started intents and scheduled alarms. Provider answers media and calendar queries with fixed
 * rows timed from its due field.
 */
package apps.droidnotify.settings;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import apps.droidnotify.NotificationFragmentActivity;
import apps.droidnotify.R;
import apps.droidnotify.calendar.CalendarCommon;
import apps.droidnotify.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Each row pairs the key prefix used in preference keys with the stem of that source's
	 * fragment class name. Indices 0 to 3 address the phone screens and 4 to 7 the same sources as
	 * fragments, through i % 4.
	 */
	private static final String[][] SOURCES = {{"sms", "SMS"}, {"missed_call", "MissedCall"}, {"calendar", "Calendar"}, {"k9", "K9"}};
	/**
	 * Provider answers any media query with row 1 titled "Chime", so this URI's summary is
	 * expected as "Chime".
	 */
	private static final String CHIME = "content://media/internal/audio/media/1";
	/**
	 * Controller and activity from the latest start; start tears the controller down before
	 * replacing it.
	 */
	private ActivityController<NotificationsSettingsActivity> controller;
	private NotificationsSettingsActivity activity;

	@Test
	public void phoneListOpensEachSourceScreenWithUp() {
		PreferenceScreen root = start(null);
		assertEquals(4, root.getPreferenceCount());
		for (String[] source : SOURCES) {
			// Clicking a nested PreferenceScreen row opens its screen in a dialog, which must show
			// Up in its action bar.
			Dialog dialog = ((PreferenceScreen) click(root, source[0] + "_notifications_settings_screen")).getDialog();
			assertTrue(dialog.isShowing());
			assertTrue((dialog.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
			// Walks up from the home view to the first ancestor that has a click listener. If none
			// has one, the walk reaches a parent that is not a View and the cast throws.
			View up = dialog.findViewById(android.R.id.home);
			while (!up.hasOnClickListeners()) {
				up = (View) up.getParent();
			}
			up.performClick();
			assertFalse(dialog.isShowing());
		}
		// Up from the activity's own menu finishes the activity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void xlargeHeadersOpenTheirFragments() {
		start("SMS");
		String[] titles = {"SMS and MMS", "Missed calls", "Calendar", "E-mail (K-9 Mail)", "Notify+", "Upgrade to Pro"};
		ListView list = activity.getListView();
		assertEquals(6, list.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) list.getAdapter().getItem(i);
			assertEquals(titles[i], header.getTitle(activity.getResources()));
			// Clicks header i. The shown fragment's class must match the header, and it must hold
			// the source's vibrate setting for i < 4, the Notify+ button for i = 4 and the upgrade
			// button for i = 5.
			list.performItemClick(null, i, i);
			Host.idle();
			PreferenceFragment fragment = fragment();
			assertEquals(header.fragment, fragment.getClass().getName());
			assertNotNull(i < 4 ? fragment.findPreference(SOURCES[i][0] + "_notification_vibrate_setting") : fragment.getView().findViewById(i == 4 ? R.id.notify_plus_button : R.id.upgrade_button));
		}
	}

	@Test
	public void vibrateNeverDisablesPatternAndInCallOnEachScreen() {
		// Eight passes: the four phone screens, then the four fragments.
		for (int i = 0; i < 8; i++) {
			String source = SOURCES[i % 4][0];
			PreferenceScreen screen = open(i);
			// A phone opens with "Always"; the fragment then opens with the "Never" left by the phone.
			assertEquals(i < 4, screen.findPreference(source + "_notification_vibrate_pattern").isEnabled());
			// Picks entry 2 and then entry 1. The summary follows the chosen entry, and entry 1
			// alone disables the pattern and in-call vibrate.
			for (int choice = 2; choice > 0; choice--) {
				ListPreference vibrate = choose(screen, source + "_notification_vibrate_setting", choice);
				assertEquals(vibrate.getEntries()[choice], vibrate.getSummary());
				assertEquals(choice != 1, screen.findPreference(source + "_notification_vibrate_pattern").isEnabled());
				assertEquals(choice != 1, screen.findPreference(source + "_notification_in_call_vibrate_enabled").isEnabled());
			}
		}
	}

	@Test
	public void soundSummaryShowsTitleOrSilent() {
		// Registering media info lets the media player shadow accept the chime URI when its title
		// is looked up.
		provide("media");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.context(), Uri.parse(CHIME)), new ShadowMediaPlayer.MediaInfo());
		for (int i = 0; i < 8; i++) {
			String key = SOURCES[i % 4][0] + "_notification_sound";
			prefs().edit().putString(key, CHIME).commit();
			PreferenceScreen screen = open(i);
			Preference sound = screen.findPreference(key);
			assertEquals("Chime", sound.getSummary());
			// Three picker results: none gives "Silent", an unknown URI gives no summary, and the
			// chime gives "Chime" again.
			for (String uri : new String[] {null, "content://media/internal/audio/media/9", CHIME}) {
				click(screen, key);
				Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri == null ? null : Uri.parse(uri));
				// The ringtone picker intent started by the click is answered with result code -1,
				// RESULT_OK, and the chosen URI or null.
				shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), -1, picked);
				assertEquals(uri == null ? "Silent" : CHIME.equals(uri) ? "Chime" : null, sound.getSummary());
			}
		}
	}

	@Test
	public void calendarMonitoringShowsDueRemindersInThePopup() throws Exception {
		provide("com.android.calendar");
		PreferenceScreen screen = open(2);
		AlarmManager alarmManager = (AlarmManager) Host.context().getSystemService(Context.ALARM_SERVICE);
		// After the two toggles an alarm is scheduled, and its intent targets the calendar alarm
		// receiver.
		click(screen, "calendar_notifications_enabled");
		click(screen, "calendar_notifications_enabled");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		assertEquals(CalendarCommon.CalendarAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The reminder choice stays disabled while the calendar's own reminders are used.
		assertFalse(screen.findPreference("calendar_reminder_settings").isEnabled());
		// Due now: the event's own reminder (12 minutes), not again at the next check, then the chosen one (1 hour).
		for (String title : new String[] {"Dentist", null, "Meeting"}) {
			if ("Meeting".equals(title)) {
				click(screen, "use_current_calendar_reminder_settings");
				assertTrue(screen.findPreference("calendar_reminder_settings").isEnabled());
				choose(screen, "calendar_reminder_settings", 5);
			}
			if (title != null) {
				// Resetting due to now puts the events 12 and 60 minutes ahead. The null pass
				// keeps due, so the second check finds nothing new and starts no popup.
				Provider.due = System.currentTimeMillis();
			}
			// Fires the check by sending the alarm's PendingIntent directly instead of advancing
			// time.
			alarm.operation.send();
			Host.idle();
			Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (title == null) {
				assertNull(popup);
				continue;
			}
			assertEquals(NotificationFragmentActivity.class.getName(), popup.getComponent().getClassName());
			ArrayList<Bundle> bundles = popup.getParcelableArrayListExtra("notificationBundles");
			assertEquals(1, bundles.size());
			// Each due reminder arrives as one bundle of type 3 that carries the event title.
			assertEquals(3, bundles.get(0).getInt("notificationType"));
			assertEquals(title, bundles.get(0).getString("title"));
		}
		// Turning monitoring off leaves no alarm scheduled.
		click(screen, "calendar_notifications_enabled");
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
	}

	@Test
	public void emailOnWithoutClientOffersClientsElsePermissionsNotice() {
		prefs().edit().putBoolean("app_enabled", true).putBoolean("k9_notifications_enabled", true).commit();
		// Stored on without a client: the phone's list shows it off as it opens.
		assertFalse(((CheckBoxPreference) start(null).findPreference("k9_notifications_enabled")).isChecked());
		// i is 3 and then 7: the K-9 screen on a phone, then its fragment.
		for (int i = 3; i < 8; i += 4) {
			PreferenceScreen screen = open(i);
			for (int button : new int[] {R.id.k9_mail_button, R.id.kaiten_mail_button}) {
				// Without a mail client the toggle stays off, both on screen and in storage, and a
				// dialog offers the clients instead.
				assertFalse(((CheckBoxPreference) click(screen, "k9_notifications_enabled")).isChecked());
				assertFalse(prefs().getBoolean("k9_notifications_enabled", true));
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				dialog.findViewById(button).performClick();
				assertFalse(dialog.isShowing());
				// Each client button closes the dialog and opens that client's store page.
				assertEquals("market://details?id=" + (button == R.id.k9_mail_button ? "com.fsck.k9" : "com.kaitenmail"), started().getData().toString());
			}
			// Once K-9 is installed the toggle stays on and the permissions notice is shown. The
			// package is then removed so the next pass starts without a client.
			install("com.fsck.k9");
			assertTrue(((CheckBoxPreference) click(screen, "k9_notifications_enabled")).isChecked());
			assertEquals(activity.getString(R.string.k9_permissions), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			shadowOf(Host.context().getPackageManager()).removePackage("com.fsck.k9");
		}
	}

	@Test
	public void wifiOnlyAndAppOffDisableTheSourceToggles() {
		TelephonyManager telephonyManager = (TelephonyManager) Host.context().getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no phone type counts as Wi-Fi only. Its SMS and missed call screens (i 0
		// and 1) are disabled, while calendar and K-9 stay enabled.
		shadowOf(telephonyManager).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		for (int i = 0; i < 4; i++) {
			PreferenceScreen screen = (PreferenceScreen) start(null).findPreference(SOURCES[i][0] + "_notifications_settings_screen");
			assertEquals(i > 1, screen.isEnabled());
			assertEquals(i > 1, screen.findPreference(SOURCES[i][0] + "_notifications_enabled").isEnabled());
		}
		// Wi-Fi only with the app on, then a phone with the app off and on.
		for (int run = 0; run < 3; run++) {
			shadowOf(telephonyManager).setPhoneType(run == 0 ? TelephonyManager.PHONE_TYPE_NONE : TelephonyManager.PHONE_TYPE_GSM);
			prefs().edit().putBoolean("app_enabled", run != 1).commit();
			for (int i = 4; i < 8; i++) {
				// Run 0 enables only calendar and K-9 (i 6 and 7), run 1 with the app off enables
				// none, and run 2 enables all four.
				assertEquals(run == 2 || (run == 0 && i > 5), open(i).findPreference(SOURCES[i % 4][0] + "_notifications_enabled").isEnabled());
			}
		}
	}

	@Test
	public void companionAndUpgradeFragmentsOpenTheStoreOrTheApp() {
		// First pass without the companion app, then with it installed.
		for (int installed = 0; installed < 2; installed++) {
			start("NotifyPlus");
			if (installed == 1) {
				// With the companion installed, showing its fragment starts that app straight
				// away.
				assertEquals("apps.droidnotifyplus", started().getComponent().getPackageName());
			}
			View view = fragment().getView();
			assertEquals(activity.getString(installed == 1 ? R.string.open_notify_plus_description : R.string.notify_plus_description), ((TextView) view.findViewById(R.id.description)).getText().toString());
			view.findViewById(R.id.notify_plus_button).performClick();
			Intent intent = started();
			assertEquals(installed == 1 ? "apps.droidnotifyplus" : "market://details?id=apps.droidnotifyplus", installed == 1 ? intent.getComponent().getPackageName() : intent.getDataString());
			// Installed here so the second pass sees the companion.
			install("apps.droidnotifyplus");
		}
		start("Upgrade");
		View view = fragment().getView();
		assertTrue(Host.visibleText(view).contains(activity.getString(R.string.upgrade_description)));
		view.findViewById(R.id.upgrade_button).performClick();
		// The upgrade button opens the store page of the pro package.
		assertEquals("market://details?id=apps.droidnotifypro", started().getDataString());
	}

	@Test
	public void chosenLanguageIsAppliedToTheScreen() {
		// The empty setting keeps the default en_US locale, while "fr" and "pt_BR" become the
		// screen's first locale.
		for (String language : new String[] {"", "fr", "pt_BR"}) {
			prefs().edit().putString("language", language).commit();
			start(null);
			Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
			assertEquals(language.isEmpty() ? "en_US" : language, locale.toString());
		}
	}

	@Test
	public void eachSourceScreenHoldsThePopupSettingsItReads() throws Exception {
		String[] keys = {
			"sms_display_dismiss_button sms_display_reply_button sms_notification_count_action quick_reply_enabled mms_display_message_button sms_message_privacy_enabled sms_hide_notification_body_enabled",
			"missed_call_display_dismiss_button missed_call_display_call_button missed_call_notification_count_action missed_call_privacy_enabled",
			"calendar_display_dismiss_button calendar_display_view_button calendar_display_snooze_button calendar_reminder_interval calendar_notification_count_action calendar_privacy_enabled calendar_hide_notification_body_enabled",
			"k9_display_dismiss_button k9_display_reply_button k9_display_delete_button confirm_k9_deletion k9_notification_count_action email_message_privacy_enabled k9_hide_notification_body_enabled"};
		PreferenceScreen screen = null;
		// Runs from 3 down to 0 so that screen ends as the SMS screen, which the later checks use.
		for (int i = 3; i >= 0; i--) {
			screen = open(i);
			for (String key : keys[i].split(" ")) {
				assertNotNull(key, screen.findPreference(key));
			}
		}
		// From KitKat on the SMS screen leaves out deleting, which the popup no longer offers.
		for (String key : new String[] {"sms_display_delete_button", "sms_delete_button_action", "confirm_sms_deletion"}) {
			// None of the SMS deletion keys may be present on that screen.
			assertNull(screen.findPreference(key));
		}
		// Turning on SMS privacy here must make a newly built popup show the tap-to-view text
		// instead of the message body.
		click(screen, "sms_message_privacy_enabled");
		ArrayList<Bundle> bundles = new ArrayList<Bundle>();
		bundles.add(Host.readNotification("examples/sms.properties"));
		Intent intent = new Intent(Host.context(), NotificationFragmentActivity.class).putParcelableArrayListExtra("notificationBundles", bundles);
		NotificationFragmentActivity popup = Robolectric.buildActivity(NotificationFragmentActivity.class, intent).setup().get();
		Host.idle();
		String text = Host.visibleText(popup.getWindow().getDecorView());
		assertTrue(text.contains(popup.getString(R.string.click_to_view_message)));
		assertFalse(text.contains("Running late"));
	}

	/** Starts the settings: a phone's list (null), or the extra-large headers with the fragment of that name shown. */
	private PreferenceScreen start(String fragment) {
		// The old activity is paused, stopped and destroyed before the qualifiers change and a new
		// one is built.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// The qualifiers choose the layout: normal-port gives the single list and xlarge-land
		// gives headers beside fragments.
		RuntimeEnvironment.setQualifiers(fragment == null ? "normal-port" : "xlarge-land");
		Intent intent = new Intent(Host.context(), NotificationsSettingsActivity.class);
		if (fragment != null) {
			// The stem names a nested class, e.g. "SMS" gives
			// NotificationsSettingsActivity$SMSPreferenceFragment.
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, NotificationsSettingsActivity.class.getName() + "$" + fragment + "PreferenceFragment");
		}
		controller = Robolectric.buildActivity(NotificationsSettingsActivity.class, intent).setup();
		activity = controller.get();
		Host.idle();
		return fragment == null ? activity.getPreferenceScreen() : fragment().getPreferenceScreen();
	}

	/** Source i % 4: its nested screen opened from a phone's list (i < 4), or its extra-large fragment. */
	private PreferenceScreen open(int i) {
		// A phone index also clicks the source's nested screen row and returns that screen, while
		// a fragment index returns the fragment's own screen.
		PreferenceScreen screen = start(i < 4 ? null : SOURCES[i % 4][1]);
		return i < 4 ? (PreferenceScreen) click(screen, SOURCES[i][0] + "_notifications_settings_screen") : screen;
	}

	private PreferenceFragment fragment() {
		// Returns the last fragment in the manager's list, or null when there is none; a last
		// fragment that is not a PreferenceFragment throws on the cast.
		PreferenceFragment shown = null;
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			shown = (PreferenceFragment) fragment;
		}
		return shown;
	}

	/** Taps the row of that preference in the screen's list. */
	private static Preference click(PreferenceScreen screen, String key) {
		// Rows are matched by identity against the root adapter. If the key is missing or its row
		// is absent, nothing is clicked, yet the preference, or null, is still returned.
		Preference preference = screen.findPreference(key);
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				screen.onItemClick(null, null, i, i);
			}
		}
		Host.idle();
		return preference;
	}

	/** Taps a list preference and picks the entry at that index in its dialog. */
	private static ListPreference choose(PreferenceScreen screen, String key, int index) {
		ListPreference preference = (ListPreference) click(screen, key);
		// The index counts from the first entry of the dialog that the click has just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		Host.idle();
		return preference;
	}

	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(Host.context());
	}

	private static void install(String packageName) {
		// Registers a bare package under that name, enough for install checks and for launches
		// into it.
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		shadowOf(Host.context().getPackageManager()).installPackage(packageInfo);
	}

	private static void provide(String authority) {
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		// Creates a Provider under the given authority, so queries to that authority reach it.
		Robolectric.buildContentProvider(Provider.class).create(info);
	}

	/** The phone's media store (one sound) and calendar: two events, with their own reminders of 12 and 10 minutes, that begin 12 and 60 minutes after due. */
	public static class Provider extends ContentProvider {

		/**
		 * Base time for the calendar rows; the tests set it to now when a reminder should fall
		 * due.
		 */
		static long due;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The cursor takes the caller's projection, so each added row must have as many values
			// as that projection has columns, or addRow throws.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getAuthority().equals("media")) {
				cursor.addRow(new Object[] {1, "Chime"});
			}
			else if (uri.getPath().startsWith("/instances")) {
				// Dentist runs from due + 12 min to due + 40 min, i.e. 720000 to 2400000 ms after
				// due. Meeting runs from 60 to 90 min after due.
				cursor.addRow(new Object[] {1, "Dentist", due + 12 * 60000, due + 40 * 60000, 0, "12 Main Street", null});
				cursor.addRow(new Object[] {2, "Meeting", due + 60 * 60000, due + 90 * 60000, 0, null, null});
			}
			else {
				// Any other query is read as a reminder lookup: event "1" gets 12 minutes and
				// every other event gets 10.
				cursor.addRow(new Object[] {selectionArgs[0].equals("1") ? 12 : 10});
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
