/*
 * Maps the theme stored in preferences to a row index once, in the constructor, and serves the
 * popup's drawables and text colours from it. Drawables come through getThemeDrawable and colours
 * through getThemeColor; both log failures and return null or 0 instead of throwing. Only the
 * background panel and the colours depend on the theme; the state lists and icons are the same
 * resources for every theme.
 */
package apps.droidnotify.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.preference.PreferenceManager;

import apps.droidnotify.R;
import apps.droidnotify.log.Log;

import java.util.Arrays;

/**
 * The look of the popup for the built-in themes: panel, state lists, icons and text colours. The
 * theme name comes from the "app_theme" preference; an unknown name falls back to holo dark.
 */
public class NotificationTheme {

	/**
	 * Stored values of the "app_theme" preference; a name's position is its row in
	 * THEME_RESOURCES, so both arrays must keep the same order.
	 */
	private static final String[] THEME_NAMES = { "apps.droidnotify.theme.default.holo.dark", "apps.droidnotify.theme.default.holo.light", "apps.droidnotify.theme.default.device" };

	// One row per theme, in THEME_NAMES order: the background panel, then the colours of the
	// notification count, header info, contact name, contact number, body, buttons, quick reply,
	// spinner, list selector and pressed list selector. 0 keeps the layout's own colour.
	private static final int[][] THEME_RESOURCES = {
		{ R.color.theme_holo_dark_panel, R.color.theme_holo_dark_accent, R.color.theme_holo_dark_secondary, R.color.theme_holo_dark_primary, R.color.theme_holo_dark_secondary, R.color.theme_holo_dark_primary,
			R.color.theme_holo_dark_primary, R.color.theme_holo_dark_primary, R.color.theme_holo_dark_primary, R.color.theme_holo_dark_primary, R.color.theme_holo_dark_accent },
		{ R.color.theme_holo_light_panel, R.color.theme_holo_light_accent, R.color.theme_holo_light_secondary, R.color.theme_holo_light_primary, R.color.theme_holo_light_secondary, R.color.theme_holo_light_primary,
			R.color.theme_holo_light_primary, R.color.theme_holo_light_primary, R.color.theme_holo_light_primary, R.color.theme_holo_light_primary, R.color.theme_holo_light_accent },
		{ R.color.theme_device_panel, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

	/**
	 * Indexed by placeholder number minus one.
	 */
	private static final int[] CONTACT_PLACEHOLDERS = { R.drawable.contact_placeholder_1, R.drawable.contact_placeholder_2, R.drawable.contact_placeholder_3 };

	private Context mContext = null;
	/**
	 * Row of THEME_RESOURCES and index of THEME_NAMES; 0, holo dark, until the constructor finds
	 * the stored name.
	 */
	private int _themeIndex = 0;

	/**
	 * mContext is kept for every later resource lookup; if reading the preference throws, the
	 * index stays 0.
	 */
	public NotificationTheme(Context context) {
		mContext = context;
		try {
			String themePackageName = PreferenceManager.getDefaultSharedPreferences(context).getString("app_theme", THEME_NAMES[0]);
			// indexOf gives -1 for a name not in the list, which max turns into 0, so an unknown
			// stored name selects holo dark.
			_themeIndex = Math.max(0, Arrays.asList(THEME_NAMES).indexOf(themePackageName));
		}
		catch (Exception ex) {
			Log.e(context, "NotificationTheme.NotificationTheme() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * The placeholder photo for the "contact_placeholder" preference (1 to 3; anything else gets
	 * the first).
	 */
	public static int getContactPhotoPlaceholderResourceId(int placeholder) {
		// For example 2 returns placeholder 2 at index 1, while 0 or 4 is reset to 1 and returns
		// placeholder 1.
		if (placeholder < 1 || placeholder > CONTACT_PLACEHOLDERS.length) {
			placeholder = 1;
		}
		return CONTACT_PLACEHOLDERS[placeholder - 1];
	}

	public String getThemePackageName() {
		return THEME_NAMES[_themeIndex];
	}

	/**
	 * Column 0 of the row is the panel; columns 1 to 10 are the colours read by getThemeColor.
	 */
	public Drawable getBackgroundPanel() { return getThemeDrawable(THEME_RESOURCES[_themeIndex][0]); }
	public Drawable getPreviousStateListDrawable() { return getThemeDrawable(R.drawable.navigation_button); }
	public Drawable getNextStateListDrawable() { return getThemeDrawable(R.drawable.navigation_button); }
	public Drawable getButtonStateListDrawable() { return getThemeDrawable(R.drawable.item_background_holo_dark); }
	public Drawable getSpinnerStateListDrawable() { return getThemeDrawable(R.drawable.item_background_holo_dark); }
	public Drawable getEditTextStateListDrawable() { return getThemeDrawable(R.drawable.edit_text_background); }
	public Drawable getListSelectorBackgroundDrawable() { return getThemeDrawable(android.R.color.transparent); }
	/**
	 * The cast needs the resource to inflate as a TransitionDrawable; it sits outside
	 * getThemeDrawable's catch, so a ClassCastException would reach the caller.
	 */
	public TransitionDrawable getListSelectorBackgroundTransitionDrawable() { return (TransitionDrawable) getThemeDrawable(R.drawable.list_selector_transition); }

	public Drawable getRescheduleDrawable() { return getThemeDrawable(R.drawable.icon_reschedule); }
	public Drawable getTTSDrawable() { return getThemeDrawable(R.drawable.icon_tts); }
	public Drawable getSTTDrawable() { return getThemeDrawable(R.drawable.icon_stt); }
	public Drawable getSendDrawable() { return getThemeDrawable(R.drawable.icon_send); }
	public Drawable getDismissButtonIcon() { return getThemeDrawable(R.drawable.icon_dismiss); }
	public Drawable getDeleteButtonIcon() { return getThemeDrawable(R.drawable.icon_delete); }
	public Drawable getCallButtonIcon() { return getThemeDrawable(R.drawable.icon_call); }
	public Drawable getReplySMSButtonIcon() { return getThemeDrawable(R.drawable.icon_sms); }
	public Drawable getReplyEmailButtonIcon() { return getThemeDrawable(R.drawable.icon_email); }
	public Drawable getViewCalendarButtonIcon() { return getThemeDrawable(R.drawable.icon_calendar); }
	public Drawable getSnoozeCalendarButtonIcon() { return getThemeDrawable(R.drawable.icon_reschedule); }
	public Drawable getIconDrawableMissedCall() { return getThemeDrawable(R.drawable.icon_missed_call); }
	public Drawable getIconDrawableSMS() { return getThemeDrawable(R.drawable.icon_sms); }
	public Drawable getIconDrawableCalendar() { return getThemeDrawable(R.drawable.icon_calendar); }
	public Drawable getIconDrawableEmail() { return getThemeDrawable(R.drawable.icon_email); }

	/**
	 * Each getter reads a fixed column, 1 to 10, in the order listed above THEME_RESOURCES; for
	 * the device theme every column is 0.
	 */
	public int getNotificationCountTextColorId(boolean enabled) { return getThemeColor(1); }
	public int getHeaderInfoTextColorId(boolean enabled) { return getThemeColor(2); }
	public int getContactNameTextColorId(boolean enabled) { return getThemeColor(3); }
	public int getContactNumberTextColorId(boolean enabled) { return getThemeColor(4); }
	public int getBodyTextColorId(boolean enabled) { return getThemeColor(5); }
	public int getButtonTextColorId(boolean enabled) { return getThemeColor(6); }
	public int getQuickReplyTextColorId() { return getThemeColor(7); }
	public int getSpinnerTextColorId() { return getThemeColor(8); }
	public int getListSelectorBackgroundColorResourceId() { return getThemeColor(9); }
	public int getListSelectorBackgroundTransitionColorResourceId() { return getThemeColor(10); }

	/**
	 * The minimum height of the text buttons in pixels (48dp).
	 */
	public int getButtonMinHeight() {
		// Density scales dp to px and the cast truncates: at density 1.5 this is 72, at 2.0 it is
		// 96.
		return (int) (48 * mContext.getResources().getDisplayMetrics().density);
	}

	private Drawable getThemeDrawable(int resourceId) {
		try {
			// A missing resource id throws inside getDrawable and ends here as null after logging.
			return mContext.getResources().getDrawable(resourceId);
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationTheme.getThemeDrawable() ERROR: " + android.util.Log.getStackTraceString(ex));
			return null;
		}
	}

	/**
	 * The colour value of this theme's column, or 0 when the theme keeps the layout's own colour.
	 */
	private int getThemeColor(int column) {
		try {
			// A column past the row's end also lands in the catch and yields 0.
			int resourceId = THEME_RESOURCES[_themeIndex][column];
			// 0 in the table marks keeping the layout's colour, so it is returned without a
			// resource lookup; callers get the same 0 as on failure.
			if (resourceId == 0) {
				return 0;
			}
			return mContext.getResources().getColor(resourceId);
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationTheme.getThemeColor() ERROR: " + android.util.Log.getStackTraceString(ex));
			return 0;
		}
	}
}
