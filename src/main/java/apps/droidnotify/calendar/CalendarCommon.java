/*
 * Checks the calendar provider on a repeating alarm and shows event reminders that have fallen due
 * in the popup. startMonitoringCalendar stores a baseline time and starts the alarm, and
 * stopMonitoringCalendar cancels it through the same PendingIntent. Each alarm runs
 * CalendarAlarmReceiver, which looks at the window since the stored time and moves the stored time
 * to now. For each event instance it finds reminder times from the event's own reminders or from
 * preference defaults. Each instance with a reminder in the window becomes a type 3 bundle, and
 * all of them open one popup.
 */
package apps.droidnotify.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.format.DateUtils;

import apps.droidnotify.NotificationFragmentActivity;
import apps.droidnotify.log.Log;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Watches the calendar provider and shows each event reminder in the popup when it falls due.
 */
public class CalendarCommon {

	// How often the calendar is checked, so a reminder shows within this time of falling due.
	private static final long CHECK_INTERVAL = 60 * 1000;
	// How far ahead events are looked at: reminders set further before their event are not seen.
	private static final long LOOKAHEAD = 28 * AlarmManager.INTERVAL_DAY;

	/**
	 * Sets the repeating alarm that checks the calendar, starting now.
	 */
	public static void startMonitoringCalendar(Context context) {
		try {
			long now = System.currentTimeMillis();
			// Reminders that fell due while nothing was watching are not shown.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("calendar_last_check_time", now).commit();
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The first check fires right away, with the window starting at the time just stored.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, now, CHECK_INTERVAL, getAlarmPendingIntent(context));
		}
		catch (Exception ex) {
			Log.e(context, "CalendarCommon.startMonitoringCalendar() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Cancels the calendar checks.
	 */
	public static void stopMonitoringCalendar(Context context) {
		try {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(getAlarmPendingIntent(context));
		}
		catch (Exception ex) {
			Log.e(context, "CalendarCommon.stopMonitoringCalendar() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	private static PendingIntent getAlarmPendingIntent(Context context) {
		// Request code 0 and the same receiver intent on every call, so start and stop resolve to
		// the same PendingIntent and the cancel matches.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, CalendarAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Runs each check: shows every event instance with a reminder due since the previous check.
	 */
	public static class CalendarAlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				ContentResolver contentResolver = context.getContentResolver();
				long now = System.currentTimeMillis();
				// With no stored time the window is empty, so the first check only sets the
				// baseline.
				long lastCheck = preferences.getLong("calendar_last_check_time", now);
				// Saved before the queries, so consecutive windows touch without overlap and a
				// later failure does not show this window's reminders again.
				preferences.edit().putLong("calendar_last_check_time", now).commit();
				// On, the event's own reminders are used; off, one default taken from the
				// preferences.
				boolean useEventReminders = preferences.getBoolean("use_current_calendar_reminder_settings", true);
				ArrayList<Bundle> notificationBundles = new ArrayList<Bundle>();
				String[] projection = new String[] {Instances.EVENT_ID, Instances.TITLE, Instances.BEGIN, Instances.END, Instances.ALL_DAY, Instances.EVENT_LOCATION, Instances.DESCRIPTION};
				// Returns instances overlapping the range, with one row per occurrence of a
				// recurring event.
				Cursor cursor = Instances.query(contentResolver, projection, lastCheck, now + LOOKAHEAD);
				while (cursor.moveToNext()) {
					long eventId = cursor.getLong(0);
					long begin = cursor.getLong(2);
					long end = cursor.getLong(3);
					boolean allDay = (cursor.getInt(4) == 1);
					// All-day events begin at midnight UTC; their reminders count from local midnight.
					long reminderBase = allDay ? begin - TimeZone.getDefault().getOffset(begin) : begin;
					ArrayList<Long> reminderMinutes = new ArrayList<Long>();
					if (useEventReminders) {
						// An event with no reminder rows adds no times and is never shown.
						Cursor reminderCursor = Reminders.query(contentResolver, eventId, new String[] {Reminders.MINUTES});
						while (reminderCursor.moveToNext()) {
							reminderMinutes.add(reminderCursor.getLong(0));
						}
						reminderCursor.close();
					}
					else if (allDay) {
						// The stored value is in minutes; a non-numeric value throws and is caught
						// below, ending this check without a popup.
						reminderMinutes.add(Long.parseLong(preferences.getString("calendar_reminder_all_day_settings", "360")));
					}
					else {
						reminderMinutes.add(Long.parseLong(preferences.getString("calendar_reminder_settings", "15")));
					}
					for (long minutes : reminderMinutes) {
						// A timed event beginning at 10:00 with a 15-minute reminder gives 9:45.
						// An all-day event at UTC+2 has its base moved back 7,200,000 ms to local
						// midnight, and the default 360 minutes then gives 18:00 the day before.
						long reminderTime = reminderBase - (minutes * 60 * 1000);
						// The window is open at lastCheck and closed at now, so a reminder exactly
						// on a boundary is shown once.
						if ((reminderTime > lastCheck) && (reminderTime <= now)) {
							// The time range, then the location and description, one per line.
							String message = DateUtils.formatDateRange(context, begin, end, allDay ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_UTC : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
							// Columns 5 and 6 are location and description in the projection's
							// order; "<br/>" breaks lines because the message is read as HTML.
							for (int column = 5; column <= 6; column++) {
								String text = cursor.getString(column);
								if ((text != null) && !text.equals("")) {
									message += "<br/>" + text;
								}
							}
							Bundle notificationBundle = new Bundle();
							notificationBundle.putInt("notificationType", 3);
							notificationBundle.putString("title", cursor.getString(1));
							notificationBundle.putString("message", message);
							// The begin time becomes the time stamp, which Notification uses in
							// its reminder request code.
							notificationBundle.putLong("timeStamp", begin);
							notificationBundle.putLong("calendarEventId", eventId);
							notificationBundle.putLong("calendarEventStartTime", begin);
							notificationBundle.putLong("calendarEventEndTime", end);
							notificationBundle.putLong("contactId", -1);
							notificationBundles.add(notificationBundle);
							// One popup page per instance per check, even if several of its
							// reminders fall in the window.
							break;
						}
					}
				}
				cursor.close();
				// Nothing due means no popup; otherwise every due instance arrives as a page of
				// one popup.
				if (notificationBundles.size() > 0) {
					Intent popupIntent = new Intent(context, NotificationFragmentActivity.class);
					popupIntent.putParcelableArrayListExtra("notificationBundles", notificationBundles);
					// Needed to start an activity from a receiver's context, which is not an
					// activity.
					popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(popupIntent);
				}
			}
			catch (Exception ex) {
				Log.e(context, "CalendarCommon.CalendarAlarmReceiver.onReceive() ERROR: " + android.util.Log.getStackTraceString(ex));
			}
		}

	}

}
