/*
 * The popup activity: it turns each Bundle in the "notificationBundles" extra into a Notification
 * page on a NotificationViewPager that is its whole content view. Both onCreate and onNewIntent
 * feed addNotifications, so a new batch joins the pages already shown. Dismiss-all variants,
 * speech output, speech input for quick reply and the context menus all act on the pager's current
 * page. The context menus route to the Notification methods, each of which removes its page
 * through the pager.
 */
package apps.droidnotify;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;

import apps.droidnotify.common.Common;
import apps.droidnotify.log.Log;
import apps.droidnotify.services.ScreenManagementService;

import java.util.ArrayList;

/**
 * The popup. It is started with one Bundle per notification in the "notificationBundles" extra,
 * shows them in a NotificationViewPager, one page each, and closes when the last page goes.
 */
public class NotificationFragmentActivity extends FragmentActivity {

	/**
	 * Matched in onActivityResult to pick out the speech recognizer's answer.
	 */
	private static final int SPEECH_RECOGNITION_REQUEST_CODE = 1;

	/**
	 * Item ids shared by onCreateContextMenu and onContextItemSelected.
	 */
	private static final int MENU_ITEM_DISMISS_ALL = 1;
	private static final int MENU_ITEM_DISMISS_ALL_SAME_USER = 2;
	private static final int MENU_ITEM_DISMISS_ALL_SAME_APP = 3;
	private static final int MENU_ITEM_CALL = 4;
	private static final int MENU_ITEM_REPLY = 5;
	private static final int MENU_ITEM_VIEW = 6;

	private Context mContext = null;
	private NotificationViewPager _notificationViewPager = null;
	/**
	 * At most one engine at a time: speak shuts down the previous one and onDestroy shuts down the
	 * last.
	 */
	private TextToSpeech _textToSpeech = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		try {
			_notificationViewPager = new NotificationViewPager(this);
			setContentView(_notificationViewPager);
			addNotifications(getIntent());
			// With no pages to show, for example when started without the extra, the popup closes
			// at once.
			if (_notificationViewPager.getNotifications().size() == 0) {
				finish();
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragmentActivity.onCreate() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * New notifications join the open popup as new pages.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Pages are appended after the ones already shown.
		addNotifications(intent);
	}

	@Override
	protected void onDestroy() {
		// Releases the speech engine that speak created, if any.
		if (_textToSpeech != null) {
			_textToSpeech.shutdown();
		}
		super.onDestroy();
	}

	public NotificationViewPager getNotificationViewPager() {
		return _notificationViewPager;
	}

	private void addNotifications(Intent intent) {
		try {
			// Null when the intent has no such extra; then nothing is added and no alarm is set.
			ArrayList<Bundle> notificationBundles = intent.getParcelableArrayListExtra("notificationBundles");
			if (notificationBundles != null) {
				for (Bundle notificationBundle : notificationBundles) {
					_notificationViewPager.addNotification(new Notification(mContext, notificationBundle));
				}
				// Called once per batch, including when the batch is an empty list.
				ScreenManagementService.setScreenTimeoutAlarm(mContext);
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragmentActivity.addNotifications() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * The pages are sized and placed again, and their body line limits scaled, for the new
	 * orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				// Fragments without a view are skipped; the pager adapter sizes a page when it is
				// first shown.
				if (fragment instanceof NotificationFragment && fragment.getView() != null) {
					NotificationFragment notificationFragment = (NotificationFragment) fragment;
					notificationFragment.setLayoutSize();
					notificationFragment.setLayoutPosition();
					notificationFragment.setNotificationBodyMaxLines();
				}
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragmentActivity.onConfigurationChanged() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	public void dismissAllNotifications() {
		// Neither filter is on, so every page matches.
		dismissNotifications(false, false);
	}

	/**
	 * Dismisses every notification from the current page's sender.
	 */
	public void dismissAllUserNotifications() {
		dismissNotifications(true, false);
	}

	/**
	 * Dismisses every notification of the current page's type; for other apps' notifications,
	 * every one from the same package.
	 */
	public void dismissAllAppNotifications() {
		dismissNotifications(false, true);
	}

	/**
	 * Each matching page goes through the same path as one dismiss, from the last page back.
	 */
	private void dismissNotifications(boolean sameUser, boolean sameApp) {
		try {
			// Taken before the loop, so every page is compared with the page shown when the action
			// began, even as the current item moves.
			Notification activeNotification = _notificationViewPager.getActiveNotification();
			ArrayList<Notification> notifications = _notificationViewPager.getNotifications();
			// Removing page i shifts only pages after it, so walking backwards keeps every
			// remaining index valid. With pages A, B, C and no filter, C goes first, then B, then
			// A, and the last removal closes the activity.
			for (int i = notifications.size() - 1; i >= 0; i--) {
				Notification notification = notifications.get(i);
				// String.valueOf turns a null address into "null", so two pages without an address
				// count as the same sender.
				if (sameUser && !String.valueOf(notification.getSentFromAddress()).equals(String.valueOf(activeNotification.getSentFromAddress()))) {
					continue;
				}
				if (sameApp) {
					if (notification.getNotificationType() != activeNotification.getNotificationType()) {
						continue;
					}
					// Generic notifications share one type, so they must also come from the same
					// package.
					if (notification.getNotificationType() == 1000 && !String.valueOf(notification.getPackageName()).equals(String.valueOf(activeNotification.getPackageName()))) {
						continue;
					}
				}
				// The pager removes its current page, so page i is selected first, without
				// animation.
				_notificationViewPager.setCurrentItem(i, false);
				// false: a bulk dismiss also cancels each page's reminder.
				notification.dismiss(mContext, _notificationViewPager, false);
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragmentActivity.dismissNotifications() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Reads the current notification aloud: who it is from, then its message.
	 */
	public void speak() {
		try {
			Notification notification = _notificationViewPager.getActiveNotification();
			// A calendar notification names its event by title; the others name the contact,
			// falling back to the address.
			String from = notification.getNotificationType() == 3 ? notification.getTitle() : notification.getContactName();
			if (from == null || from.equals("")) {
				from = notification.getSentFromAddress();
			}
			// The message may hold HTML, such as the calendar's line breaks, and is turned into
			// plain text before being spoken. With no sender at all, only the message is read.
			final String text = (from == null ? "" : from + ". ") + Html.fromHtml(Common.encodeCommonUnusedEmoticons(String.valueOf(notification.getMessage()))).toString();
			if (_textToSpeech != null) {
				// Shutting down the previous engine keeps repeated presses from leaving several
				// engines alive.
				_textToSpeech.shutdown();
			}
			_textToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						// Speaks only once the engine is ready; QUEUE_FLUSH drops anything still
						// queued.
						_textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
					}
				}
			});
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragmentActivity.speak() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Starts the speech recognizer; its result goes to the current page's quick reply.
	 */
	public void startStt() {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			// The result comes back through onActivityResult with this request code.
			startActivityForResult(intent, SPEECH_RECOGNITION_REQUEST_CODE);
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragmentActivity.startStt() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// A cancelled or failed recognition is ignored, leaving the draft as it was.
			if (requestCode == SPEECH_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
				// The whole list of recognizer candidates goes to the page on screen.
				_notificationViewPager.getActiveFragment().setQuickReplyText(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragmentActivity.onActivityResult() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * The dismiss button's menu offers the three dismiss-all variants; the contact panel's menu
	 * offers the actions that the current notification's type has.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		try {
			// The dismiss button gets only the dismiss-all items.
			if (view.getId() == R.id.button_1) {
				menu.add(0, MENU_ITEM_DISMISS_ALL, 0, R.string.dismiss_all);
				menu.add(0, MENU_ITEM_DISMISS_ALL_SAME_USER, 0, R.string.dismiss_all_same_user);
				menu.add(0, MENU_ITEM_DISMISS_ALL_SAME_APP, 0, R.string.dismiss_all_same_app);
			}
			else {
				Notification notification = _notificationViewPager.getActiveNotification();
				// Missed calls get Call and SMS/MMS get Call and Reply. E-mail gets Reply, and
				// calendar events fall through to View alone.
				switch (notification.getNotificationType()) {
					case 0:
						menu.add(0, MENU_ITEM_CALL, 0, R.string.call);
						break;
					case 1:
					case 2:
						menu.add(0, MENU_ITEM_CALL, 0, R.string.call);
						menu.add(0, MENU_ITEM_REPLY, 0, R.string.reply);
						break;
					case 4:
						menu.add(0, MENU_ITEM_REPLY, 0, R.string.reply);
						break;
					case 1000:
						if (notification.getViewPendingIntent() == null) {
							// A generic notification with nothing to open gets an empty menu.
							return;
						}
						break;
				}
				// View is added for every type that reaches this point.
				menu.add(0, MENU_ITEM_VIEW, 0, R.string.view);
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragmentActivity.onCreateContextMenu() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		try {
			// Read up front for the per-page actions; the dismiss-all items do not use it.
			Notification notification = _notificationViewPager.getActiveNotification();
			switch (menuItem.getItemId()) {
				case MENU_ITEM_DISMISS_ALL: dismissAllNotifications(); return true;
				case MENU_ITEM_DISMISS_ALL_SAME_USER: dismissAllUserNotifications(); return true;
				case MENU_ITEM_DISMISS_ALL_SAME_APP: dismissAllAppNotifications(); return true;
				case MENU_ITEM_CALL: notification.call(mContext, this, _notificationViewPager); return true;
				case MENU_ITEM_REPLY: notification.reply(mContext, this, _notificationViewPager); return true;
				case MENU_ITEM_VIEW: notification.view(mContext, this, _notificationViewPager); return true;
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragmentActivity.onContextItemSelected() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
		// Reached for ids not handled above, and after an exception.
		return super.onContextItemSelected(menuItem);
	}
}
