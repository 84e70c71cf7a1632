package apps.droidnotify;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import apps.droidnotify.log.Log;
import apps.droidnotify.theme.NotificationTheme;

import java.util.ArrayList;

/**
 * The pager of the popup. It holds the notifications, one page each, and the theme that every
 * page is drawn with. Pages are rebuilt whenever the list changes, so each header's "n/N" stays
 * right.
 */
public class NotificationViewPager extends ViewPager {

	private Context mContext = null;
	private ArrayList<Notification> _notifications = new ArrayList<Notification>();
	private NotificationTheme _notificationTheme = null;
	private NotificationPagerAdapter _notificationPagerAdapter = null;

	public NotificationViewPager(FragmentActivity fragmentActivity) {
		super(fragmentActivity);
		mContext = fragmentActivity;
		try {
			// The adapter's fragments are placed by this id.
			setId(View.generateViewId());
			_notificationTheme = new NotificationTheme(mContext);
			_notificationPagerAdapter = new NotificationPagerAdapter(fragmentActivity);
			setAdapter(_notificationPagerAdapter);
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationViewPager.NotificationViewPager() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	public NotificationTheme getNotificationTheme() {
		return _notificationTheme;
	}

	public ArrayList<Notification> getNotifications() {
		return _notifications;
	}

	public Notification getActiveNotification() {
		try {
			// With no pages the lookup throws, and null is returned after logging.
			return _notifications.get(getCurrentItem());
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationViewPager.getActiveNotification() ERROR: " + android.util.Log.getStackTraceString(ex));
			return null;
		}
	}

	/**
	 * The page on screen, or null before the first page is built.
	 */
	public NotificationFragment getActiveFragment() {
		return _notificationPagerAdapter.getPrimaryFragment();
	}

	public void addNotification(Notification notification) {
		try {
			_notifications.add(notification);
			// Every page is rebuilt, so each header's total takes in the new notification.
			_notificationPagerAdapter.notifyDataSetChanged();
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationViewPager.addNotification() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Removes the page on screen. The popup closes with its last page.
	 */
	public void removeActiveNotification() {
		try {
			int position = getCurrentItem();
			// Guards the removal when the current position is outside the list.
			if (position < _notifications.size()) {
				_notifications.remove(position);
			}
			// The adapter has to be told after every change to the list, or ViewPager throws on
			// its next layout.
			_notificationPagerAdapter.notifyDataSetChanged();
			if (_notifications.size() == 0) {
				((Activity) mContext).finish();
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationViewPager.removeActiveNotification() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	public void showPrevious() {
		// ViewPager clamps the position, so this does nothing on the first page, and showNext does
		// nothing on the last.
		setCurrentItem(getCurrentItem() - 1);
	}

	public void showNext() {
		setCurrentItem(getCurrentItem() + 1);
	}

	/**
	 * Keeps the draft reply on the notification, so a rebuilt page gets it back through its bundle.
	 */
	public void setQuickReplyText(int position, String text) {
		try {
			_notifications.get(position).setQuickReplyText(text);
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationViewPager.setQuickReplyText() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	private class NotificationPagerAdapter extends FragmentStatePagerAdapter {

		private NotificationFragment _primaryFragment = null;
		private NotificationFragment _shownFragment = null;

		public NotificationPagerAdapter(FragmentActivity fragmentActivity) {
			super(fragmentActivity.getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets its position and the total for its "n/N" header. The notification
			// supplies any saved draft reply.
			return NotificationFragment.newInstance(mContext, _notifications.get(position), position, _notifications.size());
		}

		@Override
		public int getCount() {
			return _notifications.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Every page is rebuilt, because each one shows its position and the total.
			return POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// The page on screen; it is set before finishUpdate runs.
			_primaryFragment = (NotificationFragment) object;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			// Once its view exists, a page is sized and placed for this display when it is first
			// shown, and its body line limit is scaled for the orientation.
			if (_primaryFragment != null && _primaryFragment != _shownFragment && _primaryFragment.getView() != null) {
				// Remembers the page already laid out, so the layout is done once per new page
				// rather than on every update.
				_shownFragment = _primaryFragment;
				_shownFragment.setLayoutSize();
				_shownFragment.setLayoutPosition();
				_shownFragment.setNotificationBodyMaxLines();
			}
		}

		public NotificationFragment getPrimaryFragment() {
			return _primaryFragment;
		}
	}
}
