/*
 * Holds one popup notification's data and carries out the actions of its buttons. The constructor
 * rebuilds the data from a Bundle, and getNotificationBundle writes it back under the same keys.
 * delete, view, reply, call and sendQuickReply each do their work and then call dismiss, which
 * cancels any reminder alarm (unless rescheduling) and removes the pager's current page. If the
 * work throws, the catch skips dismiss and the page stays. Reminder alarms reopen the popup with
 * this notification's bundle; reschedule and cancelReminder both go through
 * getReminderPendingIntent, so they build the same request code and reach the same alarm.
 */
package apps.droidnotify;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.widget.RemoteViews;

import apps.droidnotify.log.Log;

import java.util.ArrayList;

/**
 * One notification of the popup: its data (a round trip through a Bundle) and the actions of its
 * buttons. Every action ends by removing the page through dismiss().
 * Types: 0 missed call, 1 SMS, 2 MMS, 3 calendar, 4 e-mail, 1000 generic.
 */
public class Notification {

	/**
	 * Used for preferences, alarms and logging where a method is not handed its own context.
	 */
	private Context mContext = null;
	private SharedPreferences mPreferences = null;

	/**
	 * -1 when the bundle has no type; no case in delete or view matches it, so those actions only
	 * dismiss the page.
	 */
	private int _notificationType = -1;
	private int _notificationSubType = -1;
	private String _sentFromAddress = null;
	/**
	 * Same -1 default as the constructor uses when the key is missing; calendar bundles set it to
	 * -1 explicitly.
	 */
	private long _contactId = -1;
	private String _contactName = null;
	private String _lookupKey = null;
	private String _title = null;
	private String _message = null;
	/**
	 * Bundle.getLong defaults these to 0 when a key is absent; delete and view append them to
	 * provider URIs as they are.
	 */
	private long _messageId = 0;
	private long _threadId = 0;
	private long _timeStamp = 0;
	private String _packageName = null;
	/**
	 * The draft reply typed on the page; it travels in the bundle, so a rebuilt page gets it back.
	 */
	private String _quickReplyText = null;
	private RemoteViews _contentView = null;
	private RemoteViews _bigContentView = null;
	/**
	 * Only generic (1000) notifications use these: delete sends the first, view sends the second.
	 */
	private PendingIntent _deletePendingIntent = null;
	private PendingIntent _viewPendingIntent = null;
	/**
	 * Used only by view for type 3, which opens this event instance at these begin and end times.
	 */
	private long _calendarEventId = 0;
	private long _calendarEventStartTime = 0;
	private long _calendarEventEndTime = 0;
	/**
	 * view parses the first and opens it; delete parses the second and deletes through the content
	 * resolver.
	 */
	private String _emailUri = null;
	private String _emailDeleteUri = null;

	/**
	 * Missing string and Parcelable keys leave null, and missing long keys leave 0 or the -1
	 * default given here. If a read throws, the fields read so far keep their values and the rest
	 * keep their initial values.
	 */
	public Notification(Context context, Bundle bundle) {
		mContext = context;
		try {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			_notificationType = bundle.getInt("notificationType", -1);
			_notificationSubType = bundle.getInt("notificationSubType", -1);
			_sentFromAddress = bundle.getString("sentFromAddress");
			_contactId = bundle.getLong("contactId", -1);
			_contactName = bundle.getString("contactName");
			_lookupKey = bundle.getString("lookupKey");
			_title = bundle.getString("title");
			_message = bundle.getString("message");
			_messageId = bundle.getLong("messageId");
			_threadId = bundle.getLong("threadId");
			_timeStamp = bundle.getLong("timeStamp");
			_packageName = bundle.getString("packageName");
			_quickReplyText = bundle.getString("quickReplyText");
			_contentView = bundle.getParcelable("contentView");
			_bigContentView = bundle.getParcelable("bigContentView");
			_deletePendingIntent = bundle.getParcelable("deletePendingIntent");
			_viewPendingIntent = bundle.getParcelable("viewPendingIntent");
			_calendarEventId = bundle.getLong("calendarEventId");
			_calendarEventStartTime = bundle.getLong("calendarEventStartTime");
			_calendarEventEndTime = bundle.getLong("calendarEventEndTime");
			_emailUri = bundle.getString("emailUri");
			_emailDeleteUri = bundle.getString("emailDeleteUri");
		}
		catch (Exception ex) {
			Log.e(context, "Notification.Notification() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Every field in a Bundle, read back by the constructor. The number has no use.
	 */
	public Bundle getNotificationBundle(int notificationNumber) {
		// Created outside the try, so the caller always gets a Bundle, holding every field put
		// before any failure.
		Bundle bundle = new Bundle();
		try {
			bundle.putInt("notificationType", _notificationType);
			bundle.putInt("notificationSubType", _notificationSubType);
			bundle.putString("sentFromAddress", _sentFromAddress);
			bundle.putLong("contactId", _contactId);
			bundle.putString("contactName", _contactName);
			bundle.putString("lookupKey", _lookupKey);
			bundle.putString("title", _title);
			bundle.putString("message", _message);
			bundle.putLong("messageId", _messageId);
			bundle.putLong("threadId", _threadId);
			bundle.putLong("timeStamp", _timeStamp);
			bundle.putString("packageName", _packageName);
			bundle.putString("quickReplyText", _quickReplyText);
			bundle.putParcelable("contentView", _contentView);
			bundle.putParcelable("bigContentView", _bigContentView);
			bundle.putParcelable("deletePendingIntent", _deletePendingIntent);
			bundle.putParcelable("viewPendingIntent", _viewPendingIntent);
			bundle.putLong("calendarEventId", _calendarEventId);
			bundle.putLong("calendarEventStartTime", _calendarEventStartTime);
			bundle.putLong("calendarEventEndTime", _calendarEventEndTime);
			bundle.putString("emailUri", _emailUri);
			bundle.putString("emailDeleteUri", _emailDeleteUri);
		}
		catch (Exception ex) {
			Log.e(mContext, "Notification.getNotificationBundle() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
		return bundle;
	}

	public int getNotificationType() {
		return _notificationType;
	}

	public int getNotificationSubType() {
		return _notificationSubType;
	}

	public String getSentFromAddress() {
		return _sentFromAddress;
	}

	public long getContactId() {
		return _contactId;
	}

	public String getContactName() {
		return _contactName;
	}

	public String getLookupKey() {
		return _lookupKey;
	}

	public String getTitle() {
		return _title;
	}

	public String getMessage() {
		return _message;
	}

	public long getMessageId() {
		return _messageId;
	}

	public long getTimeStamp() {
		return _timeStamp;
	}

	public String getPackageName() {
		return _packageName;
	}

	public String getQuickReplyText() {
		return _quickReplyText;
	}

	/**
	 * The pager calls this so the draft is in the next bundle built from this notification.
	 */
	public void setQuickReplyText(String quickReplyText) {
		_quickReplyText = quickReplyText;
	}

	public RemoteViews getContentView() {
		return _contentView;
	}

	public RemoteViews getBigContentView() {
		return _bigContentView;
	}

	public PendingIntent getDeletePendingIntent() {
		return _deletePendingIntent;
	}

	public PendingIntent getViewPendingIntent() {
		return _viewPendingIntent;
	}

	/**
	 * Removes the page. A reschedule keeps its new alarm; anything else cancels the reminder.
	 */
	public void dismiss(Context context, NotificationViewPager notificationViewPager, boolean isReschedule) {
		try {
			if (!isReschedule) {
				// Runs before the page goes, while this notification's type and time stamp still
				// identify its alarm.
				cancelReminder();
			}
			// Removes whichever page is current, not necessarily this notification's; callers such
			// as dismissNotifications select its page first.
			notificationViewPager.removeActiveNotification();
		}
		catch (Exception ex) {
			Log.e(context, "Notification.dismiss() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Cancels the alarm that would show this notification again, if one is set.
	 */
	public void cancelReminder() {
		try {
			// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a notification
			// never rescheduled has nothing to cancel.
			PendingIntent pendingIntent = getReminderPendingIntent(PendingIntent.FLAG_NO_CREATE);
			if (pendingIntent != null) {
				((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
				// Cancelling the PendingIntent too means a later FLAG_NO_CREATE lookup finds
				// nothing.
				pendingIntent.cancel();
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "Notification.cancelReminder() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Shows this notification again at the given time, then removes the page.
	 */
	public void reschedule(Context context, NotificationViewPager notificationViewPager, long time, int method) {
		try {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// An equal PendingIntent replaces any earlier alarm, and FLAG_UPDATE_CURRENT refreshes
			// its bundle, so rescheduling twice leaves one reminder at the latest time.
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, getReminderPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT));
			// true keeps cancelReminder from cancelling the alarm just set.
			dismiss(context, notificationViewPager, true);
		}
		catch (Exception ex) {
			Log.e(context, "Notification.reschedule() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * SMS / MMS: the message, or its thread when "sms_delete_button_action" is "1"; e-mail: through
	 * the client's delete URI; generic: its delete PendingIntent.
	 */
	public void delete(Context context, Activity activity, NotificationViewPager notificationViewPager) {
		try {
			// Types 0 and 3 delete nothing and only dismiss.
			switch (_notificationType) {
				case 1:
				case 2:
					Uri uri = null;
					// An unset preference reads as "0", which deletes the single message.
					if (mPreferences.getString("sms_delete_button_action", "0").equals("1")) {
						uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, _threadId);
					}
					else {
						// Type 1 deletes from the SMS table and type 2 from the MMS table, by
						// message id.
						uri = ContentUris.withAppendedId(_notificationType == 1 ? Telephony.Sms.CONTENT_URI : Telephony.Mms.CONTENT_URI, _messageId);
					}
					context.getContentResolver().delete(uri, null, null);
					break;
				case 4:
					context.getContentResolver().delete(Uri.parse(_emailDeleteUri), null, null);
					break;
				case 1000:
					_deletePendingIntent.send();
					break;
			}
			// Skipped when the deletion throws, so a failed delete leaves the page on screen.
			dismiss(context, notificationViewPager, false);
		}
		catch (Exception ex) {
			Log.e(context, "Notification.delete() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Opens what the notification is about: the call log, the SMS thread, the calendar event,
	 * the e-mail, or a generic notification's own view PendingIntent.
	 */
	public void view(Context context, Activity activity, NotificationViewPager notificationViewPager) {
		try {
			Intent intent = null;
			// Generic notifications send their own PendingIntent and leave intent null, so no
			// activity is started below.
			switch (_notificationType) {
				case 0:
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(CallLog.Calls.CONTENT_URI, CallLog.Calls.CONTENT_TYPE);
					break;
				case 1:
				case 2:
					intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, _threadId));
					break;
				case 3:
					intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, _calendarEventId));
					// The begin and end extras pick this instance of the event rather than only
					// its series.
					intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, _calendarEventStartTime);
					intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, _calendarEventEndTime);
					break;
				case 4:
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_emailUri));
					break;
				case 1000:
					_viewPendingIntent.send();
					break;
			}
			if (intent != null) {
				activity.startActivity(intent);
			}
			dismiss(context, notificationViewPager, false);
		}
		catch (Exception ex) {
			Log.e(context, "Notification.view() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * E-mail: a reply to the sender; otherwise the messaging app's compose screen for the address.
	 */
	public void reply(Context context, Activity activity, NotificationViewPager notificationViewPager) {
		try {
			Intent intent = null;
			if (_notificationType == 4) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + _sentFromAddress));
				intent.putExtra(Intent.EXTRA_SUBJECT, "Re: " + _title);
			}
			else {
				// Every non-e-mail type, missed calls included, replies by SMS to the sender's
				// address.
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + _sentFromAddress));
			}
			activity.startActivity(intent);
			dismiss(context, notificationViewPager, false);
		}
		catch (Exception ex) {
			Log.e(context, "Notification.reply() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	public void call(Context context, Activity activity, NotificationViewPager notificationViewPager) {
		try {
			// ACTION_CALL dials at once and needs the CALL_PHONE permission; without it the
			// SecurityException is caught and the page stays.
			activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + _sentFromAddress)));
			dismiss(context, notificationViewPager, false);
		}
		catch (Exception ex) {
			Log.e(context, "Notification.call() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Sends the text as SMS to the address, in parts when it is longer than one message.
	 */
	public void sendQuickReply(Context context, NotificationViewPager notificationViewPager, String message) {
		try {
			// Sends through the device's default SMS subscription.
			SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId());
			ArrayList<String> parts = smsManager.divideMessage(message);
			// A text within one message's limit comes back as one part. A 200-character plain GSM
			// text goes over the 160-character single-message limit and comes back as two parts,
			// which need the multipart call.
			if (parts.size() == 1) {
				smsManager.sendTextMessage(_sentFromAddress, null, message, null, null);
			}
			else {
				smsManager.sendMultipartTextMessage(_sentFromAddress, null, parts, null, null);
			}
			dismiss(context, notificationViewPager, false);
		}
		catch (Exception ex) {
			Log.e(context, "Notification.sendQuickReply() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * The notification count's action: 1 view, 2 dismiss all, anything else nothing.
	 */
	public void notificationCountAction(Context context, NotificationFragmentActivity notificationFragmentActivity, NotificationViewPager notificationViewPager, int action) {
		try {
			switch (action) {
				// View opens and dismisses only this page; dismiss all goes through the activity
				// over every page.
				case 1: view(context, notificationFragmentActivity, notificationViewPager); break;
				case 2: notificationFragmentActivity.dismissAllNotifications(); break;
			}
		}
		catch (Exception ex) {
			Log.e(context, "Notification.notificationCountAction() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	public void viewPrivacyAction(Context context, Activity activity, NotificationViewPager notificationViewPager) {
		try {
			// The privacy view shares view's path, including the dismiss at its end.
			view(context, activity, notificationViewPager);
		}
		catch (Exception ex) {
			Log.e(context, "Notification.viewPrivacyAction() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Quick reply is for SMS and MMS only, when "quick_reply_enabled" is on.
	 */
	public boolean displayQuickReply() {
		try {
			// An unset preference counts as enabled.
			return (_notificationType == 1 || _notificationType == 2) && mPreferences.getBoolean("quick_reply_enabled", true);
		}
		catch (Exception ex) {
			Log.e(mContext, "Notification.displayQuickReply() ERROR: " + android.util.Log.getStackTraceString(ex));
			return false;
		}
	}

	/**
	 * The PendingIntent of the reminder alarm: the popup with this notification. Its request code
	 * comes from the type and time stamp, so reschedule and cancelReminder find the same one.
	 */
	private PendingIntent getReminderPendingIntent(int flags) {
		Intent intent = new Intent(mContext, NotificationFragmentActivity.class);
		ArrayList<Bundle> bundles = new ArrayList<Bundle>();
		// The intent carries a list with only this notification, so a reminder opens the popup
		// with one page. The bundle includes the current draft reply.
		bundles.add(getNotificationBundle(0));
		intent.putParcelableArrayListExtra("notificationBundles", bundles);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The cast applies to the time stamp alone and keeps its low 32 bits before the type is
		// added. For example, time stamp 5,000,000,000 becomes 705,032,704, and type 1 gives
		// request code 705,032,705. The caller's flag is combined with FLAG_IMMUTABLE.
		return PendingIntent.getActivity(mContext, (int) _timeStamp + _notificationType, intent, flags | PendingIntent.FLAG_IMMUTABLE);
	}

}
