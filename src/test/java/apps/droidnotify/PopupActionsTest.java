/*
 * Robolectric tests that drive the notification popup through taps, long presses, menus and
 * dialogs, then check the pages left, activities started, broadcasts, deleted content URIs,
 * scheduled alarms and sent texts. Each test reads example bundles, may override their keys,
 * writes default preferences and starts the popup with the bundles as the "notificationBundles"
 * extra. Helpers idle the main looper after each action so posted work finishes before the
 * asserts. Each start replaces _controller and _activity.
 */
package apps.droidnotify;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import apps.droidnotify.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PopupActionsTest {

	/**
	 * 170 'x' characters: the new array holds only '\0', which replace turns into 'x'. Sent as one
	 * reply, it goes out in two parts.
	 */
	private static final String LONG = new String(new char[170]).replace('\0', 'x');

	private ActivityController<NotificationFragmentActivity> _controller;
	private NotificationFragmentActivity _activity;

	/**
	 * keyValues are key, value pairs written over the example's strings; for example ("sms",
	 * "sentFromAddress", a number) gives the same message from another sender. An odd count throws
	 * at keyValues[i + 1].
	 */
	private static Bundle example(String name, String... keyValues) throws Exception {
		Bundle bundle = Host.readNotification("examples/" + name + ".properties");
		for (int i = 0; i < keyValues.length; i += 2) {
			bundle.putString(keyValues[i], keyValues[i + 1]);
		}
		return bundle;
	}

	/**
	 * Values spelled exactly "true" or "false" are stored as booleans, anything else as strings,
	 * so "5" stays a string. commit writes before returning, so the next start reads the new
	 * values.
	 */
	private static void prefs(String... keyValues) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Host.context()).edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1].matches("true|false")) {
				editor.putBoolean(keyValues[i], Boolean.parseBoolean(keyValues[i + 1]));
			}
			else {
				editor.putString(keyValues[i], keyValues[i + 1]);
			}
		}
		editor.commit();
	}

	/**
	 * Bundle order is page order: the first bundle is page 1.
	 */
	private void start(Bundle... bundles) {
		Intent intent = new Intent(Host.context(), NotificationFragmentActivity.class);
		intent.putParcelableArrayListExtra("notificationBundles", new ArrayList<Bundle>(Arrays.asList(bundles)));
		start(intent);
	}

	private void start(Intent intent) {
		// setup runs the activity through create, start and resume before the looper is idled.
		_controller = Robolectric.buildActivity(NotificationFragmentActivity.class, intent).setup();
		_activity = _controller.get();
		Host.idle();
	}

	/**
	 * Views come from the active page's fragment, so after paging or a dismiss the same id names a
	 * view on another page.
	 */
	private View view(int id) {
		return _activity.getNotificationViewPager().getActiveFragment().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Any flag argument, even false, makes this a long click.
	 */
	private void click(int id, boolean... longClick) {
		if (longClick.length > 0) {
			view(id).performLongClick();
		}
		else {
			view(id).performClick();
		}
		Host.idle();
	}

	/** Answers the latest dialog and returns its message. */
	private static String dialog(boolean ok) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * Long-presses the view, records every list item, each followed by ";", then picks the item at
	 * the given index; the returned string lists the items as they were before the pick.
	 */
	private String menu(int id, int item) {
		click(id, true);
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String items = "";
		for (int i = 0; i < list.getCount(); i++) {
			items += list.getAdapter().getItem(i) + ";";
		}
		list.performItemClick(null, item, 0);
		Host.idle();
		return items;
	}

	/**
	 * A finishing popup counts as 0 pages, so asserts after it closes do not read the pager.
	 */
	private int pages() {
		return _activity.isFinishing() ? 0 : _activity.getNotificationViewPager().getNotifications().size();
	}

	/**
	 * Each call takes the next started activity off the application's queue, so calls must follow
	 * the order of the taps; missing data prints as "null".
	 */
	private static Intent started(String action, String data) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(action + " " + data, intent.getAction() + " " + intent.getData());
		return intent;
	}

	private static String broadcast() {
		java.util.List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return intents.get(intents.size() - 1).getAction();
	}

	/**
	 * Deleted URIs accumulate over the whole test, so index 2 is the third deletion.
	 */
	private static java.util.List<android.net.Uri> deleted() {
		return shadowOf(Host.context().getContentResolver()).getDeletedUris();
	}

	/**
	 * Keeps the alarms whose pending intent targets the given class and sorts them by
	 * ScheduledAlarm's own ordering.
	 */
	private static ArrayList<ScheduledAlarm> alarms(Class<?> target) {
		ArrayList<ScheduledAlarm> alarms = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) Host.context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName())) {
				alarms.add(alarm);
			}
		}
		java.util.Collections.sort(alarms);
		return alarms;
	}

	/** Fires the reminder alarm: the popup starts again with that notification's bundle. */
	private Bundle fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NotificationFragmentActivity.class.getName(), intent.getComponent().getClassName());
		start(intent);
		return intent.<Bundle>getParcelableArrayListExtra("notificationBundles").get(0);
	}

	@Test
	public void dismissRemovesThePageRenumbersAndTheLastClosesThePopup() throws Exception {
		start(example("sms"), example("missed_call"), example("email"));
		assertEquals("1/3", text(R.id.notification_count_text_view));
		click(R.id.next_button);
		assertEquals("2/3", text(R.id.notification_count_text_view));
		// On page 2 of 3 the dismiss removes it and the next notification, the e-mail, takes its
		// place as 2/2.
		click(R.id.button_1);
		assertEquals("2/2", text(R.id.notification_count_text_view));
		assertEquals("Jo Park", text(R.id.contact_name_text_view));
		click(R.id.button_1);
		assertEquals("1/1", text(R.id.notification_count_text_view));
		click(R.id.button_1);
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void deleteConfirmsThenDeletesMessageThreadEmailOrSendsTheIntent() throws Exception {
		start(example("sms"));
		assertEquals(View.GONE, view(R.id.button_2).getVisibility());
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced to 18 so the delete button shows; the finally block puts back the real
		// level for the steps after it and for other tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		try {
			start(example("sms"), example("sms"), example("email"), example("app"));
			click(R.id.button_2);
			assertEquals("Delete this message?", dialog(false));
			assertEquals(4, pages());
			assertTrue(deleted().isEmpty());
			click(R.id.button_2);
			dialog(true);
			// Deleting the whole thread without confirmation removes the second message's page
			// too, leaving the e-mail and app pages; the message URI from the confirmed delete
			// comes first in the list.
			prefs("sms_delete_button_action", "1", "confirm_sms_deletion", "false");
			click(R.id.button_2);
			assertEquals("[content://sms/41, content://mms-sms/conversations/5]", deleted().toString());
			assertEquals(2, pages());
			click(R.id.button_2);
			assertEquals("Delete this e-mail?", dialog(true));
			assertEquals("content://com.fsck.k9.messageprovider/delete_message/3", deleted().get(2).toString());
		}
		finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// On an app notification, delete sends a broadcast with action "delete", and removing the
		// last page finishes the popup.
		click(R.id.button_2);
		assertEquals("delete", broadcast());
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void replyCallAndViewOpenTheRightAppAndRemoveThePage() throws Exception {
		prefs("quick_reply_enabled", "false");
		start(example("sms"), example("missed_call"), example("calendar"), example("email"), example("app"));
		// Every action removes its page, so each tap acts on the next example: SMS reply, call
		// back, calendar view with a start time, e-mail reply with "Re: " before the subject, app
		// view broadcast.
		click(R.id.button_3);
		started(Intent.ACTION_SENDTO, "smsto:2125550187");
		click(R.id.button_2);
		started(Intent.ACTION_CALL, "tel:2125550123");
		click(R.id.button_2);
		assertTrue(started(Intent.ACTION_VIEW, "content://com.android.calendar/events/17").hasExtra("beginTime"));
		click(R.id.button_3);
		assertEquals("Re: Quarterly report", started(Intent.ACTION_SENDTO, "mailto:jo@example.com").getStringExtra(Intent.EXTRA_SUBJECT));
		click(R.id.button_3);
		assertEquals("view", broadcast());
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void quickReplyCountsRestartsTheTimeoutTakesSpeechAndSends() throws Exception {
		SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId());
		shadowOf(smsManager).clearLastSentTextMessageParams();
		start(example("sms"), example("sms", "sentFromAddress", "2125550100"));
		EditText box = (EditText) view(R.id.message_edit_text);
		// Only one screen timeout alarm exists, as setScreenTimeoutAlarm reuses one pending
		// intent; typing sets it again, so its trigger time moves later.
		long timeout = alarms(apps.droidnotify.services.ScreenManagementService.class).get(0).getTriggerAtMs();
		box.setText(LONG);
		assertEquals("150/1", text(R.id.character_count_text_view));
		assertTrue(alarms(apps.droidnotify.services.ScreenManagementService.class).get(0).getTriggerAtMs() > timeout);
		// An empty reply sends nothing, keeps both pages and leaves the send button enabled.
		box.setText("");
		click(R.id.send_image_button);
		assertNull(shadowOf(smsManager).getLastSentTextMessageParams());
		assertEquals(2, pages());
		assertTrue(view(R.id.send_image_button).isEnabled());
		box.setText("Sorry,");
		click(R.id.stt_image_button);
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("on my way")));
		// The speech result is appended to the typed text after a space.
		shadowOf(_activity).receiveResult(started(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, "null"), Activity.RESULT_OK, result);
		assertEquals("Sorry, on my way", box.getText().toString());
		click(R.id.send_image_button);
		assertEquals("2125550187: Sorry, on my way", shadowOf(smsManager).getLastSentTextMessageParams().getDestinationAddress() + ": " + shadowOf(smsManager).getLastSentTextMessageParams().getText());
		assertEquals("", box.getText().toString());
		((EditText) view(R.id.message_edit_text)).setText(LONG);
		// The first page closed after its send, so this long text goes to the remaining page's
		// sender in two parts, and that last send closes the popup.
		click(R.id.send_image_button);
		assertEquals(2, shadowOf(smsManager).getLastSentMultipartTextMessageParams().getParts().size());
		assertEquals("2125550100", shadowOf(smsManager).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void ttsReadsAloudAndRescheduleShowsItAgainLater() throws Exception {
		prefs("display_text_to_speech_button", "true", "display_reschedule_button", "true", "reschedule_time", "5");
		start(example("sms"), example("missed_call"));
		click(R.id.tts_button_image_button);
		assertEquals("Sam Lee. Running late, see you at 7 :) <3", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		long now = System.currentTimeMillis();
		// Each reschedule removes its page; two taps close the popup and leave one reminder alarm
		// per notification, due in reschedule_time minutes, checked by whole-minute division.
		click(R.id.reschedule_button_image_button);
		click(R.id.reschedule_button_image_button);
		assertTrue(_activity.isFinishing());
		ArrayList<ScheduledAlarm> alarms = alarms(NotificationFragmentActivity.class);
		assertEquals(2, alarms.size());
		assertEquals(5, (alarms.get(0).getTriggerAtMs() - now) / 60000);
		assertEquals("Running late, see you at 7 :) <3", fire(alarms.get(0)).getString("message"));
		assertEquals("Sam Lee", text(R.id.contact_name_text_view));
		// Dismissing the re-shown message leaves one reminder alarm, and firing it brings back the
		// missed call.
		click(R.id.button_1);
		alarms = alarms(NotificationFragmentActivity.class);
		assertEquals(1, alarms.size());
		assertEquals("Alex Martin", fire(alarms.get(0)).getString("contactName"));
	}

	@Test
	public void calendarSnoozeShowsTheEventAgainAfterTheChosenInterval() throws Exception {
		start(example("calendar"));
		Spinner spinner = (Spinner) view(R.id.calendar_snooze_spinner);
		assertEquals("10 minutes", spinner.getSelectedItem());
		// Index 3 of the snooze spinner is 30 minutes; the alarm brings back the same calendar
		// event.
		spinner.setSelection(3);
		long now = System.currentTimeMillis();
		click(R.id.snooze_image_button);
		assertTrue(_activity.isFinishing());
		ScheduledAlarm alarm = alarms(NotificationFragmentActivity.class).get(0);
		assertEquals(30, (alarm.getTriggerAtMs() - now) / 60000);
		assertEquals(17, fire(alarm).getLong("calendarEventId"));
	}

	@Test
	public void longPressDismissesAllSameSenderOrSameAppAfterConfirming() throws Exception {
		start(example("sms"), example("missed_call"), example("email"));
		click(R.id.button_1, true);
		assertEquals("Dismiss all notifications?", dialog(false));
		assertEquals(3, pages());
		click(R.id.button_1, true);
		dialog(true);
		assertTrue(_activity.isFinishing());
		prefs("long_press_dismiss_button_action", "2");
		// Action "2" dismisses by sender: the missed call shares the message's number, so only the
		// e-mail, type 4, remains.
		start(example("sms"), example("missed_call", "sentFromAddress", "2125550187"), example("email"));
		click(R.id.button_1, true);
		dialog(true);
		assertEquals(4, _activity.getNotificationViewPager().getActiveNotification().getNotificationType());
		assertEquals(1, pages());
		prefs("long_press_dismiss_button_action", "3");
		// Action "3" dismisses by app: both message pages go whatever their sender, and on an app
		// page only pages of the same package go, leaving the missed call and the other app.
		start(example("sms"), example("missed_call"), example("sms", "sentFromAddress", "2125550100"), example("app"), example("app", "packageName", "com.example.other"));
		click(R.id.button_1, true);
		dialog(true);
		assertEquals(3, pages());
		click(R.id.next_button);
		click(R.id.button_1, true);
		dialog(true);
		assertEquals(2, pages());
		assertEquals("com.example.other", _activity.getNotificationViewPager().getNotifications().get(1).getPackageName());
	}

	@Test
	public void contextMenusOfDismissButtonAndContactPanelAct() throws Exception {
		prefs("long_press_dismiss_button_action", "1");
		start(example("sms"), example("missed_call", "sentFromAddress", "2125550187"), example("email"));
		// With action "1" a long press shows the three choices; "from this sender" again leaves
		// only the e-mail.
		assertEquals("Dismiss all;Dismiss all from this sender;Dismiss all from this app;", menu(R.id.button_1, 1));
		assertEquals(1, pages());
		assertEquals("Reply;View;", menu(R.id.contact_wrapper_linear_layout, 1));
		started(Intent.ACTION_VIEW, "content://com.fsck.k9.messageprovider/inbox_messages/3");
		assertTrue(_activity.isFinishing());
		// A message page's contact menu adds Call, which dials the sender; item 0 of the dismiss
		// menu, dismiss all, closes the popup.
		start(example("sms"), example("missed_call"));
		assertEquals("Call;Reply;View;", menu(R.id.contact_wrapper_linear_layout, 0));
		started(Intent.ACTION_CALL, "tel:2125550187");
		menu(R.id.button_1, 0);
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void countTapRunsItsActionPrivacyLinkViewsAndPhotoOpensTheContactCard() throws Exception {
		start(example("sms"), example("email"));
		// With default count actions the count tap starts no activity and keeps the page; the
		// photo opens the contact card, while the e-mail page's photo starts nothing.
		click(R.id.notification_count_text_view);
		click(R.id.contact_photo_image_view);
		started(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, "content://com.android.contacts/contacts/lookup/sam-8");
		click(R.id.button_1);
		click(R.id.contact_photo_image_view);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(1, pages());
		// Action "1" opens each type's own list or item and removes the page; after three such
		// taps, action "2" on the first of two calendar pages closes the popup.
		prefs("sms_notification_count_action", "1", "missed_call_notification_count_action", "1", "k9_notification_count_action", "1", "calendar_notification_count_action", "2");
		start(example("sms"), example("missed_call"), example("email"), example("calendar"), example("calendar"));
		click(R.id.notification_count_text_view);
		started(Intent.ACTION_VIEW, "content://mms-sms/conversations/5");
		click(R.id.notification_count_text_view);
		started(Intent.ACTION_VIEW, "content://call_log/calls");
		click(R.id.notification_count_text_view);
		started(Intent.ACTION_VIEW, "content://com.fsck.k9.messageprovider/inbox_messages/3");
		click(R.id.notification_count_text_view);
		assertTrue(_activity.isFinishing());
		// With privacy on, the message shows a link that opens its conversation.
		prefs("sms_message_privacy_enabled", "true");
		start(example("sms"));
		click(R.id.link_text_view);
		started(Intent.ACTION_VIEW, "content://mms-sms/conversations/5");
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void tapsVibrateOnlyWhileHapticFeedbackIsOn() throws Exception {
		start(example("sms"), example("missed_call"));
		Vibrator vibrator = (Vibrator) Host.context().getSystemService(Context.VIBRATOR_SERVICE);
		// The 50 ms vibration and the haptic_feedback_enabled preference are those of
		// Common.customPerformHapticFeedback.
		view(R.id.next_button).performClick();
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
		Host.idle();
		prefs("haptic_feedback_enabled", "false");
		view(R.id.previous_button).performClick();
		assertFalse(shadowOf(vibrator).isVibrating());
		start(example("sms"));
		// The buttons' own haptic feedback is off.
		assertFalse(view(R.id.button_1).isHapticFeedbackEnabled());
	}

	@Test
	public void draftSurvivesPageRebuildsAndSendingAnotherReply() throws Exception {
		Bundle sms = example("sms");
		start(sms, example("sms", "sentFromAddress", "2125550100"));
		click(R.id.next_button);
		((EditText) view(R.id.message_edit_text)).setText("Later");
		click(R.id.previous_button);
		((EditText) view(R.id.message_edit_text)).setText("Now");
		// Sending removes the first page, and the second page still shows its own draft.
		click(R.id.send_image_button);
		assertEquals("Later", text(R.id.message_edit_text));
		Intent intent = new Intent(Host.context(), NotificationFragmentActivity.class).putParcelableArrayListExtra("notificationBundles", new ArrayList<Bundle>(Arrays.asList(sms)));
		// Re-sending the first bundle to the running popup adds it as page 2 behind the kept page
		// and draft; its rebuilt notification holds every key of the original bundle.
		_controller.newIntent(intent);
		Host.idle();
		assertEquals("1/2 Later", text(R.id.notification_count_text_view) + " " + text(R.id.message_edit_text));
		click(R.id.next_button);
		Bundle bundle = _activity.getNotificationViewPager().getActiveFragment().getNotification().getNotificationBundle(0);
		for (String key : sms.keySet()) {
			assertEquals(key, sms.get(key), bundle.get(key));
		}
	}
}
