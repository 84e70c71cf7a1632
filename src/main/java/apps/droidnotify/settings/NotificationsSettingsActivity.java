package apps.droidnotify.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import apps.droidnotify.R;
import apps.droidnotify.calendar.CalendarCommon;
import apps.droidnotify.common.Common;
import apps.droidnotify.log.Log;

import com.sevigny.deployment.Deployment;
import com.sevigny.deployment.Market;

import java.util.List;

/**
 * Settings screen for the per-source notification options. On handsets and pre-Honeycomb devices
 * every option is loaded into one list here; on extra-large Honeycomb-or-later screens it shows
 * headers instead, and each section is drawn by one of the nested fragments below.
 */
public class NotificationsSettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

    private Context mContext = null;
    private SharedPreferences mPreferences = null;

    // Always simple prefs
    private static final boolean ALWAYS_SIMPLE_PREFS = false;

    // The ringtone preference onPreferenceChange listener
    private static Preference.OnPreferenceChangeListener ringtoneOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

	    // Refreshes the summary to show the chosen sound before the value is saved. It always
	    // returns true, so the new value is always kept.
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    Context context = preference.getContext();
		    // The stored value is read as a URI string; an empty string is treated as silent
		    // below.
		    String ringtonePreferenceValue = newValue.toString();

		    // Set the summary
		    if (ringtonePreferenceValue == null) {
			// Fall back to the default notification sound
			ringtonePreferenceValue = "content://settings/system/notification_sound";
		    }

		    // Empty values correspond to 'silent' (no ringtone)
		    if (ringtonePreferenceValue.equals("")) {
			// An empty value never reaches RingtoneManager, because an empty URI cannot be looked
			// up.
			preference.setSummary(R.string.silent);
		    } else {
			// A null result here means the URI no longer resolves to a sound, for example one that
			// was removed.
			Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtonePreferenceValue));
			if (ringtone == null) {
			    // Clear the summary if there was a lookup error.
			    preference.setSummary(null);				
			} else {
			    // Set the summary to reflect the new ringtone display
			    // name.
			    String name = ringtone.getTitle(context);
			    preference.setSummary(name);
			}
		    }
	
		    // Returning true lets the preference save newValue; returning false would drop the
		    // user's choice.
		    return true;
	    }
    };

    // On Shared Preference Changed
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	// Switches calendar monitoring on or off straight away, so the change takes effect without
	// reopening anything. The default of true matches the fragment's handling of the same key.
	if (key.equals("calendar_notifications_enabled")) {
	    if (mPreferences.getBoolean("calendar_notifications_enabled", true))
		CalendarCommon.startMonitoringCalendar(mContext);
	    else
		CalendarCommon.stopMonitoringCalendar(mContext);
	} else if (key.equals("use_current_calendar_reminder_settings")) {
	    // Re-evaluates which reminder lists are enabled, because they depend on this checkbox.
	    updateCalendarReminderSettings();
	} else if (key.equals("k9_notifications_enabled")) {
	    // Checks only when the option is turned on. If no client is found, the check writes false
	    // back to this key. That fires this listener again, but getBoolean then reads false, so
	    // the check does not loop.
	    if (mPreferences.getBoolean("k9_notifications_enabled", false))
		checkK9PackageInstallation(true);
	}
    }

    // Is Multi Pane
    @Override
    public boolean onIsMultiPane() {
	// Two panes are used only when headers are in use, which means an extra-large screen and not
	// simple mode.
	return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    // On Build Headers
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
	// In simple mode no headers are loaded, so the activity falls back to the single list built in
	// onCreate.
	if (!isSimplePreferences(this))
	    loadHeadersFromResource(R.xml.notifications_preferences_headers, target);
    }

    // On Preference Tree Click
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
	// Lets the framework open the nested screen first. Its dialog exists only after that, and
	// initializeActionBar needs it.
	super.onPreferenceTreeClick(preferenceScreen, preference);
	// Nested PreferenceScreens open as dialogs. On API 14+ their action bar is given an Up button
	// that closes the dialog.
	if (Common.getDeviceAPILevel() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    if (preference instanceof PreferenceScreen)
		initializeActionBar((PreferenceScreen)preference);
	// Returns false so the click is not treated as fully consumed and the default handling still
	// applies.
	return false;
    }

    // On Options Item Selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// The Up/home button closes this screen.
	switch (item.getItemId()) {
	    case android.R.id.home:
		finish();
		return true;
	}
	return super.onOptionsItemSelected(item);
    }

    // Is Valid Fragment
    protected boolean isValidFragment(String fragmentName) {
	return true;
    }

    // On Create
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// The order below matters. The context and preferences must be set before the locale call, and
	// the locale must be applied before any preference XML is inflated, so that titles load in the
	// chosen language.
	super.onCreate(savedInstanceState);

	// Set the Context
	mContext = this;

	// Set the preferences
	mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

	// Set the locale
	LanguageListPreference.setApplicationLanguage(mContext, this);

	// Setup action bar for API Level 11+ devices.
	setupActionBar();

	// Setup simple prefs.
	setupSimplePreferencesScreen();
    }

    // On Resume
    @Override
    protected void onResume() {
	// Registers only in simple mode, and must stay paired with the check in onPause so the same
	// listener is always added and removed.
	super.onResume();
	if (isSimplePreferences(this)) {
	    mPreferences.registerOnSharedPreferenceChangeListener(this);
	}
    }

    // On Pause
    @Override
    protected void onPause() {
	// Uses the same condition as onResume. If the two checks ever differ, the listener is left
	// registered or is removed without having been added.
	super.onPause();
	if (isSimplePreferences(this)) {
	    mPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}
    }

    // Initialize Action Bar
    @SuppressLint({ "InlinedApi", "NewApi" })
    private void initializeActionBar(PreferenceScreen preferenceScreen) {
	try {
	    final Dialog dialog = preferenceScreen.getDialog();
	    // The dialog is null for screens that are not shown as dialogs; nothing is changed then.
	    if (dialog != null) {
		ActionBar actionBar = dialog.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (Common.getDeviceAPILevel() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		    actionBar.setIcon(R.drawable.ic_launcher); 

		// Make the home button of the nested screen dismiss its dialog.
		View homeBtn = dialog.findViewById(android.R.id.home);
		if (homeBtn != null) {
		    OnClickListener dismissDialogClickListener = new OnClickListener() {
			    @Override
			    public void onClick(View v) {
				dialog.dismiss();
			    }
		    };

		    // Find the best view to attach the listener to.
		    ViewParent homeBtnContainer = homeBtn.getParent();

		    // The home button is an ImageView inside a FrameLayout
		    if (homeBtnContainer instanceof FrameLayout) {
			ViewGroup containerParent = (ViewGroup)((FrameLayout)homeBtnContainer).getParent();
			if (containerParent instanceof LinearLayout) {
			    // This view also contains the title text, set the whole view as clickable
			    ((LinearLayout)containerParent).setOnClickListener(dismissDialogClickListener);
			} else {
			    // Just set it on the home button
			    ((FrameLayout)homeBtnContainer).setOnClickListener(dismissDialogClickListener);
			}
		    } else {
			// The 'If all else fails' default case
			homeBtn.setOnClickListener(dismissDialogClickListener);
		    }
		}
	    }
	} catch (Exception e) {
	    // Failures are logged only; the screen still opens without the Up behaviour.
	    Log.e(mContext, "NotificationsSettingsActivity.initializeActionBar() ERROR: " + android.util.Log.getStackTraceString(e));
	}
    }

    // Setup Action Bar
    @SuppressLint("NewApi")
    private void setupActionBar() {
	if (Common.getDeviceAPILevel() >= Build.VERSION_CODES.HONEYCOMB) {
	    // Show the Up button in the action bar.
	    ActionBar actionBar = getActionBar();
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(true);
	    actionBar.setTitle(R.string.notifications);
	    // setHomeButtonEnabled and setIcon are used only on API 14+, which matches the same guard
	    // in initializeActionBar.
	    if (Common.getDeviceAPILevel() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher); 
	    }
	}
    }

    // Setup Simple Preferences Screen
    private void setupSimplePreferencesScreen() {
	// Two-pane mode loads nothing here; the fragments supply the contents instead.
	if (!isSimplePreferences(this)) {
	    return;
	}

	// Add 'notifications' preferences
	addPreferencesFromResource(R.xml.notifications_preferences);

	// Setup initial preferences
	initPreferences();
    }

    // Is Extra Large Tablet
    @SuppressLint("InlinedApi")
    private static boolean isXLargeTablet(Context context) {
	// The mask keeps only the size bits. The other bits of screenLayout, such as aspect ratio,
	// would otherwise break the comparison.
	return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    // Is Simple Preferences
    private static boolean isSimplePreferences(Context context) {
	return ALWAYS_SIMPLE_PREFS || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeTablet(context);
    }

    // Init Preferences
    private void initPreferences() {
	// Disable sms notifications menu option and checkbox option, if the device
	// is wi-fi only.
	if (Common.isDeviceWiFiOnly(mContext)) {
	    PreferenceScreen smsPreferenceScreen = (PreferenceScreen)findPreference("sms_notifications_settings_screen");
	    smsPreferenceScreen.setEnabled(false);

	    // Disable missed call notifications menu option and checkbox option, if the device
	    // is wi-fi only.
	    PreferenceScreen missedCallPreferenceScreen = (PreferenceScreen)findPreference("missed_call_notifications_settings_screen");
	    missedCallPreferenceScreen.setEnabled(false);
	}

	// Setup custom sms settings elements.
	initSMSPreferences();

	// Setup custom missed call settings elements.
	initMissedCallPreferences();

	// Setup custom calendar settings elements.
	initCalendarPreferences();

	// Setup custom k9 settings elements.
	initK9Preferences();
    }

    // Init SMS Preferences
    private void initSMSPreferences() {
	// Disable sms notifications, if the device is wi-fi only.
	if (Common.isDeviceWiFiOnly(mContext)) {
	    // Disable sms notifications checkbox
	    CheckBoxPreference smsNotificationsEnabledCheckboxPreference = (CheckBoxPreference)findPreference("sms_notifications_enabled");
	    smsNotificationsEnabledCheckboxPreference.setEnabled(false);
	}

	// If API level 19 (kitkat) remove delete button elements.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    PreferenceCategory customizePreferenceCategory = 
		(PreferenceCategory) findPreference("buttons_category");
	    if (customizePreferenceCategory != null) {
		CheckBoxPreference confirmDeletePreference = (CheckBoxPreference)findPreference("confirm_sms_deletion");
		customizePreferenceCategory.removePreference(confirmDeletePreference);
		CustomListPreference dismissButtonActionPreference = (CustomListPreference)findPreference("sms_dismiss_button_action");
		customizePreferenceCategory.removePreference(dismissButtonActionPreference);
		CheckBoxPreference displayDeleteButtonPreference = (CheckBoxPreference)findPreference("sms_display_delete_button");
		customizePreferenceCategory.removePreference(displayDeleteButtonPreference);
		CustomListPreference deleteButtonActionPreference = (CustomListPreference)findPreference("sms_delete_button_action");
		customizePreferenceCategory.removePreference(deleteButtonActionPreference);
	    }
	}

	// Ensure the sms vibration preferences are setup correctly based on vibration setting
	updateSMSVibratePreferences(null);
	final CustomListPreference vibratePreference = (CustomListPreference)findPreference("sms_notification_vibrate_setting");
	// Runs before the new value is saved. It updates the dependent controls, then sets the summary
	// to the entry label whose value matches.
	vibratePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
		    // newValue is passed as is; null makes the update read the stored value instead.
		    updateSMSVibratePreferences(newValue);
		    // A null newValue falls back to the stored value, so that a summary can still be
		    // chosen.
		    if (newValue == null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			newValue = preferences.getString(vibratePreference.getKey(), null);
		    }
		    if (newValue != null) {
			CharSequence[] optionsArray = vibratePreference.getEntries();
			CharSequence[] valuesArray = vibratePreference.getEntryValues();
			int size = optionsArray.length;
			// Entries and entry values are parallel arrays; index i of one labels index i of the
			// other. For example, values ["0","1"] with entries ["Always","Never"]: when "1" is
			// chosen, the summary becomes "Never".
			for (int i=0; i<size; i++) {
			    if (valuesArray[i].equals(newValue)) {
				vibratePreference.setSummary(optionsArray[i]);
				return true;
			    }
			}
			// An unknown value keeps the old summary but is still accepted and saved.
			return true;
		    } else {
			// Re-applies the current summary, so the summary stays unchanged when no value is
			// known.
			vibratePreference.setSummary(vibratePreference.getSummary());
			return true;
		    }
		}
	});

	// Setup the notification sound
	setRingtonePreferenceSummary("sms_notification_sound");
	RingtonePreference ringtonePreference = (RingtonePreference) findPreference("sms_notification_sound");
	ringtonePreference.setOnPreferenceChangeListener(ringtoneOnPreferenceChangeListener);
    }

    // Init Missed Call Preferences
    private void initMissedCallPreferences() {
	// Disable missed call notifications, if the device is wi-fi only.
	if (Common.isDeviceWiFiOnly(mContext)) {
	    // Disable missed call notifications checkbox
	    CheckBoxPreference missedCallNotificationsEnabledCheckboxPreference = (CheckBoxPreference)findPreference("missed_call_notifications_enabled");
	    missedCallNotificationsEnabledCheckboxPreference.setEnabled(false);
	}

	// Ensure the missed call vibration preferences are setup correctly based on vibration setting
	updateMissedCallVibratePreferences(null);
	final CustomListPreference vibratePreference = (CustomListPreference)findPreference("missed_call_notification_vibrate_setting");
	// Same handling as the SMS vibrate listener, for the missed-call keys.
	vibratePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
		    updateMissedCallVibratePreferences(newValue);
		    if (newValue == null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			newValue = preferences.getString(vibratePreference.getKey(), null);
		    }
		    if (newValue != null) {
			CharSequence[] optionsArray = vibratePreference.getEntries();
			CharSequence[] valuesArray = vibratePreference.getEntryValues();
			int size = optionsArray.length;
			for (int i=0; i<size; i++) {
			    if (valuesArray[i].equals(newValue)) {
				vibratePreference.setSummary(optionsArray[i]);
				return true;
			    }
			}
			return true;
		    } else {
			vibratePreference.setSummary(vibratePreference.getSummary());
			return true;
		    }
		}
	});

	// Setup the notification sound
	setRingtonePreferenceSummary("missed_call_notification_sound");
	RingtonePreference ringtonePreference = (RingtonePreference) findPreference("missed_call_notification_sound");
	ringtonePreference.setOnPreferenceChangeListener(ringtoneOnPreferenceChangeListener);
    }

    // Init Calendar Preferences
    private void initCalendarPreferences() {
	// Ensure the calendar vibration preferences are setup correctly based on vibration setting
	updateCalendarVibratePreferences(null);
	final CustomListPreference vibratePreference = (CustomListPreference)findPreference("calendar_notification_vibrate_setting");
	// Same handling as the SMS vibrate listener, for the calendar keys.
	vibratePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
		    updateCalendarVibratePreferences(newValue);
		    if (newValue == null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			newValue = preferences.getString(vibratePreference.getKey(), null);
		    }
		    if (newValue != null) {
			CharSequence[] optionsArray = vibratePreference.getEntries();
			CharSequence[] valuesArray = vibratePreference.getEntryValues();
			int size = optionsArray.length;
			for (int i=0; i<size; i++) {
			    if (valuesArray[i].equals(newValue)) {
				vibratePreference.setSummary(optionsArray[i]);
				return true;
			    }
			}
			return true;
		    } else {
			vibratePreference.setSummary(vibratePreference.getSummary());
			return true;
		    }
		}
	});

	// Setup the notification sound
	setRingtonePreferenceSummary("calendar_notification_sound");

	// Setup calendar reminder settings.
	updateCalendarReminderSettings();

	// Setup the ringtone preference listener.
	RingtonePreference ringtonePreference = (RingtonePreference) findPreference("calendar_notification_sound");
	ringtonePreference.setOnPreferenceChangeListener(ringtoneOnPreferenceChangeListener);
    }

    // Init K9 Preferences
    private void initK9Preferences() {
	// Check the K9 package installation.
	checkK9PackageInstallation(false);

	// Ensure the k9 vibration preferences are setup correctly based on vibration setting
	updateK9VibratePreferences(null);
	final CustomListPreference vibratePreference = (CustomListPreference)findPreference("k9_notification_vibrate_setting");
	// Same handling as the SMS vibrate listener, for the K9 keys.
	vibratePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
		    updateK9VibratePreferences(newValue);
		    if (newValue == null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			newValue = preferences.getString(vibratePreference.getKey(), null);
		    }
		    if (newValue != null) {
			CharSequence[] optionsArray = vibratePreference.getEntries();
			CharSequence[] valuesArray = vibratePreference.getEntryValues();
			int size = optionsArray.length;
			for (int i=0; i<size; i++) {
			    if (valuesArray[i].equals(newValue)) {
				vibratePreference.setSummary(optionsArray[i]);
				return true;
			    }
			}
			return true;
		    } else {
			vibratePreference.setSummary(vibratePreference.getSummary());
			return true;
		    }
		}
	});

	// Setup the notification sound
	setRingtonePreferenceSummary("k9_notification_sound");
	RingtonePreference ringtonePreference = (RingtonePreference) findPreference("k9_notification_sound");
	ringtonePreference.setOnPreferenceChangeListener(ringtoneOnPreferenceChangeListener);
    }

    // Update SMS Vibrate Preferences
    private void updateSMSVibratePreferences(Object newValue) {
	// A non-String newValue would make the cast fail. The catch logs that, and the enabled state
	// is left unchanged.
	try {
	    String value;
	    if (newValue == null)
		value = mPreferences.getString("sms_notification_vibrate_setting", "0");
	    else
		value = (String)newValue;

	    // Either control may be missing from the loaded XML, so each one is null-checked on its
	    // own.
	    Preference vibratePatternPreference = findPreference("sms_notification_vibrate_pattern");
	    CheckBoxPreference vibrateInCallCheckBoxPreference = (CheckBoxPreference)findPreference("sms_notification_in_call_vibrate_enabled");
	    if (value.equals("1")) {
		if (vibratePatternPreference != null)
		    vibratePatternPreference.setEnabled(false);
		if (vibrateInCallCheckBoxPreference != null)
		    vibrateInCallCheckBoxPreference.setEnabled(false);
	    } else {
		if (vibratePatternPreference != null)
		    vibratePatternPreference.setEnabled(true);
		if (vibrateInCallCheckBoxPreference != null)
		    vibrateInCallCheckBoxPreference.setEnabled(true);
	    }
	} catch (Exception e) {
	    Log.e(mContext, "NotificationsSettingsActivity.updateSMSVibratePreferences() ERROR: " + android.util.Log.getStackTraceString(e));
	}
    }

    // Update Missed Call Vibrate Preferences
    private void updateMissedCallVibratePreferences(Object newValue) {
	try {
	    String value;
	    if (newValue == null)
		value = mPreferences.getString("missed_call_notification_vibrate_setting", "0");
	    else
		value = (String)newValue;

	    Preference vibratePatternPreference = findPreference("missed_call_notification_vibrate_pattern");
	    CheckBoxPreference vibrateInCallCheckBoxPreference = (CheckBoxPreference)findPreference("missed_call_notification_in_call_vibrate_enabled");
	    if (value.equals("1")) {
		if (vibratePatternPreference != null)
		    vibratePatternPreference.setEnabled(false);
		if (vibrateInCallCheckBoxPreference != null)
		    vibrateInCallCheckBoxPreference.setEnabled(false);
	    } else {
		if (vibratePatternPreference != null)
		    vibratePatternPreference.setEnabled(true);
		if (vibrateInCallCheckBoxPreference != null)
		    vibrateInCallCheckBoxPreference.setEnabled(true);
	    }
	} catch (Exception e) {
	    Log.e(mContext, "NotificationsSettingsActivity.updateMissedCallVibratePreferences() ERROR: " + android.util.Log.getStackTraceString(e));
	}		
    }

    // Update Calendar Notifications Vibrate Preferences
    private void updateCalendarVibratePreferences(Object newValue) {
	try {
	    String value;
	    if (newValue == null)
		value = mPreferences.getString("calendar_notification_vibrate_setting", "0");
	    else
		value = (String)newValue;

	    Preference vibratePatternPreference = findPreference("calendar_notification_vibrate_pattern");
	    CheckBoxPreference vibrateInCallCheckBoxPreference = (CheckBoxPreference)findPreference("calendar_notification_in_call_vibrate_enabled");
	    if (value.equals("1")) {
		if (vibratePatternPreference != null)
		    vibratePatternPreference.setEnabled(false);
		if (vibrateInCallCheckBoxPreference != null)
		    vibrateInCallCheckBoxPreference.setEnabled(false);
	    } else {
		if (vibratePatternPreference != null)
		    vibratePatternPreference.setEnabled(true);
		if (vibrateInCallCheckBoxPreference != null)
		    vibrateInCallCheckBoxPreference.setEnabled(true);
	    }
	} catch (Exception e) {
	    Log.e(mContext, "NotificationsSettingsActivity.updateCalendarVibratePreferences() ERROR: " + android.util.Log.getStackTraceString(e));
	}		
    }

    // Update Calendar Reminder Settings
    private void updateCalendarReminderSettings() {
	ListPreference eventReminderListPref = (ListPreference)findPreference("calendar_reminder_settings");
	ListPreference allDayEventReminderListPref = (ListPreference)findPreference("calendar_reminder_all_day_settings");
	if (mPreferences.getBoolean("use_current_calendar_reminder_settings", true)) {
	    if (eventReminderListPref != null)
		eventReminderListPref.setEnabled(false);
	    if (allDayEventReminderListPref != null)
		allDayEventReminderListPref.setEnabled(false);
	} else {
	    if (eventReminderListPref != null)
		eventReminderListPref.setEnabled(true);
	    if (allDayEventReminderListPref != null)
		allDayEventReminderListPref.setEnabled(true);
	}
    }

    // Update K9 Vibrate Preferences
    private void updateK9VibratePreferences(Object newValue) {
	try {
	    String value;
	    if (newValue == null)
		value = mPreferences.getString("k9_notification_vibrate_setting", "0");
	    else
		value = (String)newValue;

	    Preference vibratePatternPreference = findPreference("k9_notification_vibrate_pattern");
	    CheckBoxPreference vibrateInCallCheckBoxPreference = (CheckBoxPreference)findPreference("k9_notification_in_call_vibrate_enabled");
	    if (value.equals("1")) {
		if (vibratePatternPreference != null)
		    vibratePatternPreference.setEnabled(false);
		if (vibrateInCallCheckBoxPreference != null)
		    vibrateInCallCheckBoxPreference.setEnabled(false);
	    } else {
		if (vibratePatternPreference != null)
		    vibratePatternPreference.setEnabled(true);
		if (vibrateInCallCheckBoxPreference != null)
		    vibrateInCallCheckBoxPreference.setEnabled(true);
	    }
	} catch (Exception e) {
	    Log.e(mContext, "NotificationsSettingsActivity.updateK9VibratePreferences() ERROR: " + android.util.Log.getStackTraceString(e));
	}		
    }

    // Check K9 Package Installation
    private void checkK9PackageInstallation(boolean showWarnings) {
	try {
	    boolean packageInstalledFlag = false;
	    if (Common.packageExists(mContext, "com.fsck.k9") ||
		Common.packageExists(mContext, "com.kaitenmail") ||
		Common.packageExists(mContext, "com.kaitenmail.adsupported") ||
		Common.packageExists(mContext, "org.koxx.k9ForPureWidget"))
		packageInstalledFlag = true;

	    // One installed client is enough; their order does not matter.
	    if (packageInstalledFlag) {
		if (showWarnings) {
		    // Setup alert builder.
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		    alertDialogBuilder.setTitle(R.string.k9_permissions);
		    alertDialogBuilder.setMessage(R.string.k9_permissions_warning)
			.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				    dialog.dismiss();
				}
			    });

		    // Create alert dialog.
		    AlertDialog alertDialog = alertDialogBuilder.create();

		    // Show the alert dialog.
		    alertDialog.show();
		}
	    } else {
		// Logged at verbose level only, because this is the expected case on devices without a
		// client.
		Log.v(mContext, "NotificationsSettingsActivity.checkK9PackageInstallation() K9 Client Packages Not Found!");

		// Stop monitoring k9 inbox, because the client isn't installed.
		Editor editor = mPreferences.edit();
		editor.putBoolean("k9_notifications_enabled", false);
		editor.commit();

		// Uncheck k9 notifications checkbox.
		CheckBoxPreference k9NotificationsEnabledCheckbox = (CheckBoxPreference)findPreference("k9_notifications_enabled");
		if (k9NotificationsEnabledCheckbox != null)
		    k9NotificationsEnabledCheckbox.setChecked(false);

		// Show warning, if required.
		if (showWarnings) {
		    // Prepare alert builder.
		    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		    // Prepare the View for the dialog box.
		    LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View view = layoutInflater.inflate(R.layout.k9_package_dialog, null);

		    // Get views.
		    Button k9MailButton = (Button) view.findViewById(R.id.k9_mail_button);
		    Button kaitenMailButton = (Button) view.findViewById(R.id.kaiten_mail_button);

		    // Set the view.
		    builder.setView(view);
		    builder.setTitle(R.string.package_not_found);
		    builder.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			    }
			});
		    // The dialog is created before the button listeners so they can dismiss it. It is
		    // declared final so the listeners can capture it.
		    final AlertDialog dialog = builder.create();

		    k9MailButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
				// Get market.
				Market market = Deployment.getMarket();

				// First tries the market app's own URI. If starting that throws, for example
				// because no app handles it, the web URL is used instead.
				String appUri = market.getMarketUriK9Mail();
				try {
				    // Open the market entry for K-9 Mail.
				    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(appUri));
				    // NEW_TASK is added so the start does not depend on this being an activity
				    // context.
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				    // Start the activity.
				    mContext.startActivity(intent);
				} catch (Exception e) {
				    // Get URL.
				    String upgradeUrl = market.getMarketUrlK9Mail();
				    // Open the market web page for K-9 Mail.
				    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(upgradeUrl));
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				    // Start the activity.
				    mContext.startActivity(intent);
				}

				// Dismiss the dialog.
				dialog.dismiss();
			    }
			});

		    kaitenMailButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
				// Get market
				Market market = Deployment.getMarket();

				String appUri = market.getMarketUriKaitenMail();
				try {
				    // Open the market entry for Kaiten Mail.
				    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(appUri));
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				    // Start the activity.
				    mContext.startActivity(intent);
				} catch (Exception e) {
				    // Get URL.
				    String upgradeUrl = market.getMarketUrlKaitenMail();
				    // Open the market web page for Kaiten Mail.
				    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(upgradeUrl));
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				    // Start the activity.
				    mContext.startActivity(intent);
				}

				// Dismiss the dialog.
				dialog.dismiss();
			    }
			});

		    // Show the dialog.
		    dialog.show();
		}
	    }
	} catch (Exception ex) {
	    Log.e(mContext, "NotificationsSettingsActivity.checkK9PackageInstallation() ERROR: " + android.util.Log.getStackTraceString(ex));			
	}
    }

    // Set ringtone preference summary.
    private void setRingtonePreferenceSummary(String key) {
	final RingtonePreference ringtonePreference = (RingtonePreference) findPreference(key);
	if (ringtonePreference != null) {
	    // Set the summary
	    String ringtonePreferenceValue = mPreferences.getString(key, null);
	    // No stored value means the default notification sound, so the summary shows its title.
	    if (ringtonePreferenceValue == null) {
		// Fall back to the default notification sound
		ringtonePreferenceValue = "content://settings/system/notification_sound";
	    }

	    // Empty values correspond to 'silent' (no ringtone)
	    if (ringtonePreferenceValue.equals("")) {
		ringtonePreference.setSummary(R.string.silent);
	    } else {
		Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(ringtonePreferenceValue));
		if (ringtone == null) {
		    // Clear the summary if there was a lookup error.
		    ringtonePreference.setSummary(null);				
		} else {
		    // Set the summary to reflect the new ringtone display
		    // name.
		    String name = ringtone.getTitle(mContext);
		    ringtonePreference.setSummary(name);
		}
	    }
	}
    }

    /**
     * This fragment shows Notify+ specific preferences only. It is used when the
     * activity is showing a two-pane settings UI. Used only for API Level 11+.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotifyPlusPreferenceFragment extends PreferenceFragment {

	private Context mContext = null;
	Activity mParentActivity = null;

	@Override
	    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The parent activity serves as the context; it is only valid while the fragment is
	    // attached.
	    mParentActivity = getActivity();
	    mContext = mParentActivity;
	    LanguageListPreference.setApplicationLanguage(mContext, mParentActivity);
	    // Tries the explicit settings activity first. If that fails, it opens the package's
	    // launcher activity. A failure of that too is ignored, and this fragment's own view stays
	    // on screen.
	    if (Common.packageExists(mContext, "apps.droidnotifyplus")) {
		try {
		    Intent intent = new Intent();
		    intent.setComponent(new ComponentName("apps.droidnotifyplus", "apps.droidnotifyplus.preferences.selectnotifications.SelectNotificationsPreferenceActivity"));
		    mContext.startActivity(intent);
		} catch (Exception ex) {
		    try {
			Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("apps.droidnotifyplus");
			if (intent != null) {
			    intent.addCategory(Intent.CATEGORY_LAUNCHER);
			    mContext.startActivity(intent);
			}
		    } catch (Exception e) {
		    }
		}
	    }
	}

	@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // The description and button text depend on whether Notify+ is installed. This is checked
	    // each time the view is built.
	    View view = inflater.inflate(R.layout.notify_plus_fragment, container, false);
	    TextView descriptionTextView = (TextView)view.findViewById(R.id.description);
	    Button button = (Button)view.findViewById(R.id.notify_plus_button);
	    if (Common.packageExists(mContext, "apps.droidnotifyplus")) {
		descriptionTextView.setText(R.string.open_notify_plus_description);
		button.setText(R.string.open);
		button.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View view) {
			    try {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("apps.droidnotifyplus", "apps.droidnotifyplus.preferences.selectnotifications.SelectNotificationsPreferenceActivity"));
				mContext.startActivity(intent);
			    } catch (Exception ex) {
				try {
				    Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("apps.droidnotifyplus");
				    if (intent != null) {
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					mContext.startActivity(intent);
				    }
				} catch (Exception e) {
				}
			    }
			}
		    });
	    } else {
		descriptionTextView.setText(R.string.notify_plus_description);
		button.setText(R.string.try_it_now);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
			    // Get market.
			    Market market = Deployment.getMarket();
			    // Get URI.
			    String appUri = market.getMarketUriNotifyPlus();
			    // The market URI is tried first; if starting it throws, the web URL is opened
			    // instead.
			    try {
				// Open the market entry for Notify+.
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(appUri));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Start the activity.
				mContext.startActivity(intent);
			    } catch (Exception e) {
				// Get URL.
				String appUrl = market.getMarketUrlNotifyPlus();
				// Open the market web page for Notify+.
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(appUrl));
				// Start the activity.
				mContext.startActivity(intent);
			    }
			}
		    });
	    }
	    return view;
	}
    }

    /**
     * This fragment shows Upgrade to Pro specific preferences only. It is used when the
     * activity is showing a two-pane settings UI. Used only for API Level 11+.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class UpgradePreferenceFragment extends PreferenceFragment {

	private Context mContext = null;
	Activity mParentActivity = null;

	@Override
	    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mParentActivity = getActivity();
	    mContext = mParentActivity;
	    LanguageListPreference.setApplicationLanguage(mContext, mParentActivity);
	}

	@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.upgrade_fragment, container, false);
	    view.setBackgroundResource(R.drawable.preference_pro_ribbon);
	    Button upgradeButton = (Button)view.findViewById(R.id.upgrade_button);
	    upgradeButton.setOnClickListener(new OnClickListener() {
		    public void onClick(View view) {
			// Get market.
			Market market = Deployment.getMarket();
			// Get URI.
			String upgradeUri = market.getMarketUriPro();
			// The market URI is tried first; if starting it throws, the web URL is opened instead.
			try {
			    // Open the market entry for the Pro version.
			    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(upgradeUri));
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			    // Start the activity.
			    mContext.startActivity(intent);
			} catch (Exception e) {
			    // Get URL.
			    String upgradeUrl = market.getMarketUrlPro();
			    // Open the market web page for the Pro version.
			    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(upgradeUrl));
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			    // Start the activity.
			    mContext.startActivity(intent);
			}
		    }
		});
	    return view;
	}
    }

    /**
     * This fragment shows K9 specific preferences only. It is used when the
     * activity is showing a two-pane settings UI. Used only for API Level 11+.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class K9PreferenceFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {

	Activity mParentActivity = null;
	Context mContext = null;
	SharedPreferences mPreferences = null;

	// On Shared Preference Changed
	@Override
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
	    if (key.equals("k9_notifications_enabled")) {
		if (mPreferences.getBoolean("k9_notifications_enabled", false))
		    checkK9PackageInstallation(true);
	    }
	}

	// On Create
	@Override
	    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    mParentActivity = getActivity();
	    mContext = mParentActivity;
	    mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

	    LanguageListPreference.setApplicationLanguage(mContext, mParentActivity);

	    // The preferences must be loaded before initK9Preferences runs, because every
	    // findPreference there depends on this XML.
	    addPreferencesFromResource(R.xml.k9_preferences_fragment);
	    initK9Preferences();
	}

	// On Resume
	@Override
	    public void onResume() {
	    super.onResume();
	    // Registration is paired with onPause so that no callbacks arrive while the fragment is
	    // not visible.
	    mPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	// On Pause
	@Override
	    public void onPause() {
	    super.onPause();
	    mPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	// Init K9 Preferences
	private void initK9Preferences() {
	    // Disable k9 notifications checkbox, if app is not enabled
	    Boolean appEnabled = mPreferences.getBoolean("app_enabled", false);
	    // With app_enabled off, which is the default when unset, the K9 toggle is disabled. The
	    // checks below still run.
	    if (!appEnabled) {
		CheckBoxPreference k9NotificationsEnabledCheckBoxPreference = (CheckBoxPreference)findPreference("k9_notifications_enabled");
		k9NotificationsEnabledCheckBoxPreference.setEnabled(false);
	    }

	    // Check the K9 package installation.
	    checkK9PackageInstallation(false);

	    // Ensure the k9 vibration preferences are setup correctly based on vibration setting
	    updateVibratePreferences(null);
	    final CustomListPreference vibratePreference = (CustomListPreference)findPreference("k9_notification_vibrate_setting");
	    // Same handling as the activity's vibrate listeners, for the K9 keys.
	    vibratePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
			updateVibratePreferences(newValue);
			if (newValue == null) {
			    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			    newValue = preferences.getString(vibratePreference.getKey(), null);
			}
			if (newValue != null) {
			    CharSequence[] optionsArray = vibratePreference.getEntries();
			    CharSequence[] valuesArray = vibratePreference.getEntryValues();
			    int size = optionsArray.length;
			    for (int i=0; i<size; i++) {
				if (valuesArray[i].equals(newValue)) {
				    vibratePreference.setSummary(optionsArray[i]);
				    return true;
				}
			    }
			    return true;
			} else {
			    vibratePreference.setSummary(vibratePreference.getSummary());
			    return true;
			}
		    }
		});

	    // Setup the notification sound
	    setRingtonePreferenceSummary("k9_notification_sound");
	    RingtonePreference ringtonePreference = (RingtonePreference) findPreference("k9_notification_sound");
	    ringtonePreference.setOnPreferenceChangeListener(ringtoneOnPreferenceChangeListener);
	}

	// Update Vibrate Preferences
	private void updateVibratePreferences(Object newValue) {
	    try {
		String value;
		if (newValue == null)
		    value = mPreferences.getString("k9_notification_vibrate_setting", "0");
		else
		    value = (String)newValue;

		Preference vibratePatternPreference = findPreference("k9_notification_vibrate_pattern");
		CheckBoxPreference vibrateInCallCheckBoxPreference = (CheckBoxPreference)findPreference("k9_notification_in_call_vibrate_enabled");
		if (value.equals("1")) {
		    if (vibratePatternPreference != null)
			vibratePatternPreference.setEnabled(false);
		    if (vibrateInCallCheckBoxPreference != null)
			vibrateInCallCheckBoxPreference.setEnabled(false);
		} else {
		    if (vibratePatternPreference != null)
			vibratePatternPreference.setEnabled(true);
		    if (vibrateInCallCheckBoxPreference != null)
			vibrateInCallCheckBoxPreference.setEnabled(true);
		}
	    } catch (Exception e) {
		Log.e(mContext, "NotificationsSettingsActivity.K9PreferenceFragment.updateVibratePreferences() ERROR: " + android.util.Log.getStackTraceString(e));
	    }		
	}

	// Set Ringtone Preference Summary
	private void setRingtonePreferenceSummary(String key) {
	    final RingtonePreference ringtonePreference = (RingtonePreference) findPreference(key);
	    if (ringtonePreference != null) {
		// Set the summary
		String ringtonePreferenceValue = mPreferences.getString(key, null);
		if (ringtonePreferenceValue == null) {
		    // Fall back to the default notification sound
		    ringtonePreferenceValue = "content://settings/system/notification_sound";
		}

		// Empty values correspond to 'silent' (no ringtone)
		if (ringtonePreferenceValue.equals("")) {
		    ringtonePreference.setSummary(R.string.silent);
		} else {
		    Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(ringtonePreferenceValue));
		    if (ringtone == null) {
			// Clear the summary if there was a lookup error.
			ringtonePreference.setSummary(null);				
		    } else {
			// Set the summary to reflect the new ringtone display
			// name.
			String name = ringtone.getTitle(mContext);
			ringtonePreference.setSummary(name);
		    }
		}
	    }
	}

	// Check K9 Package Installation
	private void checkK9PackageInstallation(boolean showWarnings) {
	    try {
		boolean packageInstalledFlag = false;
		if (Common.packageExists(mContext, "com.fsck.k9") ||
		    Common.packageExists(mContext, "com.kaitenmail") ||
		    Common.packageExists(mContext, "com.kaitenmail.adsupported") ||
		    Common.packageExists(mContext, "org.koxx.k9ForPureWidget"))
		    packageInstalledFlag = true;

		if (packageInstalledFlag) {
		    if (showWarnings) {
			// Setup alert builder.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			alertDialogBuilder.setTitle(R.string.k9_permissions);
			alertDialogBuilder.setMessage(R.string.k9_permissions_warning)
			    .setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				    }
				});

			// Create alert dialog.
			AlertDialog alertDialog = alertDialogBuilder.create();

			// Show the alert dialog.
			alertDialog.show();
		    }
		} else {
		    Log.v(mContext, "NotificationsSettingsActivity.K9PreferenceFragment.checkK9PackageInstallation() K9 Client Packages Not Found!");

		    // Stop monitoring k9 inbox, because the client isn't installed.
		    Editor editor = mPreferences.edit();
		    // Committed synchronously, so the stored value is off before the checkbox is updated
		    // below.
		    editor.putBoolean("k9_notifications_enabled", false);
		    editor.commit();

		    // Uncheck k9 notifications checkbox.
		    CheckBoxPreference k9NotificationsEnabledCheckbox = (CheckBoxPreference)findPreference("k9_notifications_enabled");
		    if (k9NotificationsEnabledCheckbox != null)
			k9NotificationsEnabledCheckbox.setChecked(false);

		    // Show warning, if required.
		    if (showWarnings) {
			// Prepare alert builder.
			AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);

			// Prepare the View for the dialog box.
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.k9_package_dialog, null);

			// Get views.
			Button k9MailButton = (Button) view.findViewById(R.id.k9_mail_button);
			Button kaitenMailButton = (Button) view.findViewById(R.id.kaiten_mail_button);

			// Set the view.
			builder.setView(view);
			builder.setTitle(R.string.package_not_found);
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				    dialog.dismiss();
				}
			    });
			final AlertDialog dialog = builder.create();

			k9MailButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				    // Get market.
				    Market market = Deployment.getMarket();
				    // Get URI.
				    String appUri = market.getMarketUriK9Mail();
				    // The market URI is tried first; if starting it throws, the web URL is opened
				    // instead.
				    try {
					// Open the market entry for K-9 Mail.
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(appUri));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// Start the activity.
					mContext.startActivity(intent);
				    } catch (Exception e) {
					// Get URL.
					String upgradeUrl = market.getMarketUrlK9Mail();
					// Open the market web page for K-9 Mail.
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(upgradeUrl));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// Start the activity.
					mContext.startActivity(intent);
				    }
				    // Dismiss the dialog.
				    dialog.dismiss();
				}
			    });

			kaitenMailButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				    // Get market.
				    Market market = Deployment.getMarket();
				    // Get URI.
				    String appUri = market.getMarketUriKaitenMail();
				    // The market URI is tried first; if starting it throws, the web URL is opened
				    // instead.
				    try {
					// Open the market entry for Kaiten Mail.
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(appUri));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// Start the activity.
					mContext.startActivity(intent);
				    } catch (Exception e) {
					// Get URL.
					String upgradeUrl = market.getMarketUrlKaitenMail();
					// Open the market web page for Kaiten Mail.
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(upgradeUrl));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// Start the activity.
					mContext.startActivity(intent);
				    }
				    // Dismiss the dialog.
				    dialog.dismiss();
				}
			    });

			// Show the dialog.
			dialog.show();
		    }
		}
	    } catch (Exception ex) {
		Log.e(mContext, "NotificationsSettingsActivity.K9PreferenceFragment.checkK9PackageInstallation() ERROR: " + android.util.Log.getStackTraceString(ex));			
	    }
	}
    }

    /**
     * This fragment shows Calendar specific preferences only. It is used when the
     * activity is showing a two-pane settings UI. Used only for API Level 11+.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class CalendarPreferenceFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {

	Activity mParentActivity = null;
	Context mContext = null;
	SharedPreferences mPreferences = null;

	// On Shared Preference Changed
	@Override
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
	    if (key.equals("calendar_notifications_enabled")) {
		if (mPreferences.getBoolean("calendar_notifications_enabled", true))
		    CalendarCommon.startMonitoringCalendar(mContext);
		else
		    CalendarCommon.stopMonitoringCalendar(mContext);
	    } else if (key.equals("use_current_calendar_reminder_settings")) {
		updateReminderSettings();
	    }
	}

	// On Create
	@Override
	    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    mParentActivity = getActivity();
	    mContext = mParentActivity;
	    mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

	    LanguageListPreference.setApplicationLanguage(mContext, mParentActivity);

	    // The preferences must be loaded before initCalendarPreferences runs its lookups.
	    addPreferencesFromResource(R.xml.calendar_preferences_fragment);
	    initCalendarPreferences();
	}

	// On Resume
	@Override
	    public void onResume() {
	    super.onResume();
	    mPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	// On Pause
	@Override
	    public void onPause() {
	    super.onPause();
	    mPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	// Init Calendar Preferences
	private void initCalendarPreferences() {
	    // Disable calendar notifications checkbox, if app is not enabled
	    Boolean appEnabled = mPreferences.getBoolean("app_enabled", false);
	    // With app_enabled off, which is the default when unset, the calendar toggle is disabled.
	    if (!appEnabled) {
		CheckBoxPreference calendarNotificationsEnabledCheckBoxPreference = (CheckBoxPreference)findPreference("calendar_notifications_enabled");
		calendarNotificationsEnabledCheckBoxPreference.setEnabled(false);
	    }

	    // Ensure the calendar vibration preferences are setup correctly based on vibration setting
	    updateVibratePreferences(null);
	    final CustomListPreference vibratePreference = (CustomListPreference)findPreference("calendar_notification_vibrate_setting");
	    // Same handling as the activity's vibrate listeners, for the calendar keys.
	    vibratePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
			updateVibratePreferences(newValue);
			if (newValue == null) {
			    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			    newValue = preferences.getString(vibratePreference.getKey(), null);
			}
			if (newValue != null) {
			    CharSequence[] optionsArray = vibratePreference.getEntries();
			    CharSequence[] valuesArray = vibratePreference.getEntryValues();
			    int size = optionsArray.length;
			    for (int i=0; i<size; i++) {
				if (valuesArray[i].equals(newValue)) {
				    vibratePreference.setSummary(optionsArray[i]);
				    return true;
				}
			    }
			    return true;
			} else {
			    vibratePreference.setSummary(vibratePreference.getSummary());
			    return true;
			}
		    }
		});

	    // Setup the notification sound
	    setRingtonePreferenceSummary("calendar_notification_sound");

	    // Setup calendar reminder settings.
	    updateReminderSettings();

	    // Setup the ringtone preference listener.
	    RingtonePreference ringtonePreference = (RingtonePreference) findPreference("calendar_notification_sound");
	    ringtonePreference.setOnPreferenceChangeListener(ringtoneOnPreferenceChangeListener);
	}

	// Update Calendar Notifications Vibrate Preferences
	private void updateVibratePreferences(Object newValue) {
	    try {
		String value;
		if (newValue == null)
		    value = mPreferences.getString("calendar_notification_vibrate_setting", "0");
		else
		    value = (String)newValue;

		Preference vibratePatternPreference = findPreference("calendar_notification_vibrate_pattern");
		CheckBoxPreference vibrateInCallCheckBoxPreference = (CheckBoxPreference)findPreference("calendar_notification_in_call_vibrate_enabled");
		if (value.equals("1")) {
		    if (vibratePatternPreference != null)
			vibratePatternPreference.setEnabled(false);
		    if (vibrateInCallCheckBoxPreference != null)
			vibrateInCallCheckBoxPreference.setEnabled(false);
		} else {
		    if (vibratePatternPreference != null)
			vibratePatternPreference.setEnabled(true);
		    if (vibrateInCallCheckBoxPreference != null)
			vibrateInCallCheckBoxPreference.setEnabled(true);
		}
	    } catch (Exception e) {
		Log.e(mContext, "NotificationsSettingsActivity.CalendarPreferenceFragment.updateVibratePreferences() ERROR: " + android.util.Log.getStackTraceString(e));
	    }		
	}

	// Update Reminder Settings
	private void updateReminderSettings() {
	    ListPreference eventReminderListPref = (ListPreference)findPreference("calendar_reminder_settings");
	    ListPreference allDayEventReminderListPref = (ListPreference)findPreference("calendar_reminder_all_day_settings");
	    if (mPreferences.getBoolean("use_current_calendar_reminder_settings", true)) {
		if (eventReminderListPref != null)
		    eventReminderListPref.setEnabled(false);
		if (allDayEventReminderListPref != null)
		    allDayEventReminderListPref.setEnabled(false);
	    } else {
		if (eventReminderListPref != null)
		    eventReminderListPref.setEnabled(true);
		if (allDayEventReminderListPref != null)
		    allDayEventReminderListPref.setEnabled(true);
	    }
	}

	// Set Ringtone Preference Summary
	private void setRingtonePreferenceSummary(String key) {
	    final RingtonePreference ringtonePreference = (RingtonePreference) findPreference(key);
	    if (ringtonePreference != null) {
		// Set the summary
		String ringtonePreferenceValue = mPreferences.getString(key, null);
		if (ringtonePreferenceValue == null) {
		    // Fall back to the default notification sound
		    ringtonePreferenceValue = "content://settings/system/notification_sound";
		}

		// Empty values correspond to 'silent' (no ringtone)
		if (ringtonePreferenceValue.equals("")) {
		    ringtonePreference.setSummary(R.string.silent);
		} else {
		    Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(ringtonePreferenceValue));
		    if (ringtone == null) {
			// Clear the summary if there was a lookup error.
			ringtonePreference.setSummary(null);				
		    } else {
			// Set the summary to reflect the new ringtone display
			// name.
			String name = ringtone.getTitle(mContext);
			ringtonePreference.setSummary(name);
		    }
		}
	    }
	}
    }

    /**
     * This fragment shows Missed Call specific preferences only. It is used when the
     * activity is showing a two-pane settings UI. Used only for API Level 11+.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MissedCallPreferenceFragment extends PreferenceFragment {

	Activity mParentActivity = null;
	Context mContext = null;
	SharedPreferences mPreferences = null;

	// On Create
	@Override
	    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    mParentActivity = getActivity();
	    mContext = mParentActivity;
	    mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

	    LanguageListPreference.setApplicationLanguage(mContext, mParentActivity);

	    addPreferencesFromResource(R.xml.missed_call_preferences_fragment);

	    // Setup missed call preferences
	    initMissedCallPreferences();
	}

	//  Init Missed Call Preferences
	private void initMissedCallPreferences() {
	    // Disable missed call notifications, if the device is wi-fi only.
	    if (Common.isDeviceWiFiOnly(mContext)) {
		// Disable missed call notifications checkbox
		CheckBoxPreference missedCallNotificationsEnabledCheckBoxPreference = (CheckBoxPreference)findPreference("missed_call_notifications_enabled");
		missedCallNotificationsEnabledCheckBoxPreference.setEnabled(false);
	    }

	    // Disable missed call notifications checkbox, if app is not enabled
	    Boolean appEnabled = mPreferences.getBoolean("app_enabled", false);
	    if (!appEnabled) {
		CheckBoxPreference missedCallNotificationsEnabledCheckBoxPreference = (CheckBoxPreference)findPreference("missed_call_notifications_enabled");
		missedCallNotificationsEnabledCheckBoxPreference.setEnabled(false);
	    }

	    // Ensure the missed call vibration preferences are setup correctly based on vibration setting
	    updateVibratePreferences(null);
	    final CustomListPreference vibratePreference = (CustomListPreference)findPreference("missed_call_notification_vibrate_setting");
	    // Same handling as the activity's vibrate listeners, for the missed-call keys.
	    vibratePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
			updateVibratePreferences(newValue);
			if (newValue == null) {
			    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			    newValue = preferences.getString(vibratePreference.getKey(), null);
			}
			if (newValue != null) {
			    CharSequence[] optionsArray = vibratePreference.getEntries();
			    CharSequence[] valuesArray = vibratePreference.getEntryValues();
			    int size = optionsArray.length;
			    for (int i=0; i<size; i++) {
				if (valuesArray[i].equals(newValue)) {
				    vibratePreference.setSummary(optionsArray[i]);
				    return true;
				}
			    }
			    return true;
			} else {
			    vibratePreference.setSummary(vibratePreference.getSummary());
			    return true;
			}
		    }
		});

	    // Setup the notification sound
	    setRingtonePreferenceSummary("missed_call_notification_sound");
	    RingtonePreference ringtonePreference = (RingtonePreference) findPreference("missed_call_notification_sound");
	    ringtonePreference.setOnPreferenceChangeListener(ringtoneOnPreferenceChangeListener);
	}

	// Update Vibrate Preferences
	private void updateVibratePreferences(Object newValue) {
	    try {
		String value;
		if (newValue == null)
		    value = mPreferences.getString("missed_call_notification_vibrate_setting", "0");
		else
		    value = (String)newValue;

		Preference vibratePatternPreference = findPreference("missed_call_notification_vibrate_pattern");
		CheckBoxPreference vibrateInCallCheckBoxPreference = (CheckBoxPreference)findPreference("missed_call_notification_in_call_vibrate_enabled");
		if (value.equals("1")) {
		    if (vibratePatternPreference != null)
			vibratePatternPreference.setEnabled(false);
		    if (vibrateInCallCheckBoxPreference != null)
			vibrateInCallCheckBoxPreference.setEnabled(false);
		} else {
		    if (vibratePatternPreference != null)
			vibratePatternPreference.setEnabled(true);
		    if (vibrateInCallCheckBoxPreference != null)
			vibrateInCallCheckBoxPreference.setEnabled(true);
		}
	    } catch (Exception e) {
		Log.e(mContext, "NotificationsSettingsActivity.MissedCallPreferenceFragment.updateVibratePreferences() ERROR: " + android.util.Log.getStackTraceString(e));
	    }		
	}

	// Set Ringtone Preference Summary
	private void setRingtonePreferenceSummary(String key) {
	    final RingtonePreference ringtonePreference = (RingtonePreference) findPreference(key);
	    if (ringtonePreference != null) {
		// Set the summary
		String ringtonePreferenceValue = mPreferences.getString(key, null);
		if (ringtonePreferenceValue == null) {
		    // Fall back to the default notification sound
		    ringtonePreferenceValue = "content://settings/system/notification_sound";
		}

		// Empty values correspond to 'silent' (no ringtone)
		if (ringtonePreferenceValue.equals("")) {
		    ringtonePreference.setSummary(R.string.silent);
		} else {
		    Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(ringtonePreferenceValue));
		    if (ringtone == null) {
			// Clear the summary if there was a lookup error.
			ringtonePreference.setSummary(null);				
		    } else {
			// Set the summary to reflect the new ringtone display
			// name.
			String name = ringtone.getTitle(mContext);
			ringtonePreference.setSummary(name);
		    }
		}
	    }
	}
    }

    /**
     * This fragment shows SMS specific preferences only. It is used when the
     * activity is showing a two-pane settings UI. Used only for API Level 11+.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SMSPreferenceFragment extends PreferenceFragment {

	Activity mParentActivity = null;
	Context mContext = null;
	SharedPreferences mPreferences = null;

	// On Create
	@Override
	    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    mParentActivity = getActivity();
	    mContext = mParentActivity;
	    mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

	    LanguageListPreference.setApplicationLanguage(mContext, mParentActivity);

	    addPreferencesFromResource(R.xml.sms_preferences_fragment);

	    // Setup sms preferences.
	    initSMSPreferences();
	}

	// Init SMS Preferences
	private void initSMSPreferences() {
	    // Disable sms notifications, if the device is wi-fi only.
	    if (Common.isDeviceWiFiOnly(mContext)) {
		// Disable sms notifications checkbox
		CheckBoxPreference smsNotificationsEnabledCheckBoxPreference = (CheckBoxPreference)findPreference("sms_notifications_enabled");
		smsNotificationsEnabledCheckBoxPreference.setEnabled(false);
	    }

	    // Disable sms notifications checkbox, if app is not enabled
	    Boolean appEnabled = mPreferences.getBoolean("app_enabled", false);
	    if (!appEnabled) {
		CheckBoxPreference smsNotificationsEnabledCheckBoxPreference = (CheckBoxPreference)findPreference("sms_notifications_enabled");
		smsNotificationsEnabledCheckBoxPreference.setEnabled(false);
	    }

	    // If API level 19 (kitkat) remove delete button elements.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		PreferenceCategory customizePreferenceCategory = 
		    (PreferenceCategory) findPreference("sms_customize_category");
		if (customizePreferenceCategory != null) {
		    CheckBoxPreference confirmDeletePreference = (CheckBoxPreference)findPreference("confirm_sms_deletion");
		    customizePreferenceCategory.removePreference(confirmDeletePreference);
		    CustomListPreference dismissButtonActionPreference = (CustomListPreference)findPreference("sms_dismiss_button_action");
		    customizePreferenceCategory.removePreference(dismissButtonActionPreference);
		    CheckBoxPreference displayDeleteButtonPreference = (CheckBoxPreference)findPreference("sms_display_delete_button");
		    customizePreferenceCategory.removePreference(displayDeleteButtonPreference);
		    CustomListPreference deleteButtonActionPreference = (CustomListPreference)findPreference("sms_delete_button_action");
		    customizePreferenceCategory.removePreference(deleteButtonActionPreference);
		}
	    }

	    // Ensure the sms vibration preferences are setup correctly based on vibration setting
	    updateVibratePreferences(null);
	    final CustomListPreference vibratePreference = (CustomListPreference)findPreference("sms_notification_vibrate_setting");
	    // Same handling as the activity's vibrate listeners, for the SMS keys.
	    vibratePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
			updateVibratePreferences(newValue);
			if (newValue == null) {
			    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			    newValue = preferences.getString(vibratePreference.getKey(), null);
			}
			if (newValue != null) {
			    CharSequence[] optionsArray = vibratePreference.getEntries();
			    CharSequence[] valuesArray = vibratePreference.getEntryValues();
			    int size = optionsArray.length;
			    for (int i=0; i<size; i++) {
				if (valuesArray[i].equals(newValue)) {
				    vibratePreference.setSummary(optionsArray[i]);
				    return true;
				}
			    }
			    return true;
			} else {
			    vibratePreference.setSummary(vibratePreference.getSummary());
			    return true;
			}
		    }
		});

	    // Setup the notification sound
	    setRingtonePreferenceSummary("sms_notification_sound");
	    RingtonePreference ringtonePreference = (RingtonePreference) findPreference("sms_notification_sound");
	    ringtonePreference.setOnPreferenceChangeListener(ringtoneOnPreferenceChangeListener);
	}

	// Update Vibrate Preferences
	private void updateVibratePreferences(Object newValue) {
	    try {
		String value;
		if (newValue == null)
		    value = mPreferences.getString("sms_notification_vibrate_setting", "0");
		else
		    value = (String)newValue;

		Preference vibratePatternPreference = findPreference("sms_notification_vibrate_pattern");
		CheckBoxPreference vibrateInCallCheckBoxPreference = (CheckBoxPreference)findPreference("sms_notification_in_call_vibrate_enabled");
		if (value.equals("1")) {
		    if (vibratePatternPreference != null)
			vibratePatternPreference.setEnabled(false);
		    if (vibrateInCallCheckBoxPreference != null)
			vibrateInCallCheckBoxPreference.setEnabled(false);
		} else {
		    if (vibratePatternPreference != null)
			vibratePatternPreference.setEnabled(true);
		    if (vibrateInCallCheckBoxPreference != null)
			vibrateInCallCheckBoxPreference.setEnabled(true);
		}
	    } catch (Exception e) {
		Log.e(mContext, "NotificationsSettingsActivity.SMSPreferenceFragment.updateVibratePreferences() ERROR: " + android.util.Log.getStackTraceString(e));
	    }		
	}

	// Set Ringtone Preference Summary
	private void setRingtonePreferenceSummary(String key) {
	    final RingtonePreference ringtonePreference = (RingtonePreference) findPreference(key);
	    if (ringtonePreference != null) {
		// Set the summary
		String ringtonePreferenceValue = mPreferences.getString(key, null);
		if (ringtonePreferenceValue == null) {
		    // Fall back to the default notification sound
		    ringtonePreferenceValue = "content://settings/system/notification_sound";
		}

		// Empty values correspond to 'silent' (no ringtone)
		if (ringtonePreferenceValue.equals("")) {
		    ringtonePreference.setSummary(R.string.silent);
		} else {
		    Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(ringtonePreferenceValue));
		    if (ringtone == null) {
			// Clear the summary if there was a lookup error.
			ringtonePreference.setSummary(null);				
		    } else {
			// Set the summary to reflect the new ringtone display
			// name.
			String name = ringtone.getTitle(mContext);
			ringtonePreference.setSummary(name);
		    }
		}
	    }
	}
    }
}
