/*
 * Builds and wires the card that shows one notification inside a pager of notifications.
 * newInstance packs the notification's bundle together with its pager position and the total
 * count. onCreateView rebuilds a Notification from those arguments, inflates a holo or a standard
 * layout, then runs a fixed sequence of steps that theme the card, show or hide panels, attach
 * listeners and fill in the header, contact and body. The numeric notification type selects the
 * buttons, the body handling and whether quick reply appears. Listeners later pass user actions to
 * the Notification, the hosting activity and the view pager.
 */
package apps.droidnotify;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import apps.droidnotify.common.Common;
import apps.droidnotify.common.Constants;
import apps.droidnotify.emoji.EmojiCommon;
import apps.droidnotify.log.Log;
import apps.droidnotify.services.ScreenManagementService;
import apps.droidnotify.settings.PhoneNumberFormatPreference;
import apps.droidnotify.sms.SMSCommon;
import apps.droidnotify.theme.NotificationTheme;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance holds the views of one notification card. initLayoutItems fills most fields once,
 * and the later setup steps and listeners read them, so a field stays null if onCreateView fails
 * before that lookup or if the inflated layout lacks the id.
 */
public class NotificationFragment extends Fragment {

	/**
	 * Set to the hosting activity at the top of onCreateView, before any other step reads it.
	 */
	private Context mContext = null;
	/**
	 * Compared with JELLY_BEAN to choose between setBackground and setBackgroundDrawable, and with
	 * KITKAT to hide the SMS delete button.
	 */
	private int mApiLevel = 0;
	private SharedPreferences mPreferences = null;
	private NotificationFragmentActivity _notificationFragmentActivity = null;
	private NotificationViewPager _notificationViewPager = null;
	/**
	 * Static, so it is shared by every instance. It holds the pager's theme only while
	 * onCreateView runs and is set back to null at the end, so every step that reads it must run
	 * inside that sequence.
	 */
	private static NotificationTheme _notificationTheme = null;

	private View mNotificationFragmentView = null;
	/**
	 * Rebuilt from the fragment arguments in onCreateView. Every button, link and header action is
	 * delegated to this object.
	 */
	private Notification _notification = null;
	// 0 missed call, 1 SMS, 2 MMS, 3 calendar, 4 e-mail, 1000 generic
	private int _notificationType = -1;
	private int _notificationSubType = -1;

	/**
	 * The two default holo names select the holo layout and skip themed button backgrounds. The
	 * default device name skips all themed backgrounds, the quick-reply text color, the spinner
	 * styling and the privacy-link padding.
	 */
	private String _themePackageName = null;
	
	private FrameLayout mNotificationLayout = null;
	private LinearLayout _notificationWindowLinearLayout = null;
	private LinearLayout _contactLinearLayout = null;
	private LinearLayout _contactInfoLinearLayout = null;
	private LinearLayout _quickReplyLinearLayout = null;
	private LinearLayout _notificationBodyLinearLayout = null;

	private RelativeLayout _headerRelativeLayout = null;
	private ViewSwitcher _contactPhotoViewSwitcher = null;
	private ImageView _photoImageView = null;
	private TextView _contactNameTextView = null;
	private TextView _contactNumberTextView = null;
	private TextView _notificationCountTextView = null;
	private TextView _notificationInfoTextView = null;
	private TextView _notificationDetailsTextView = null;
	private TextView _privacyLinkTextView = null;
	private TextView _calendarSnoozeTextView = null;
	private TextView _quickReplyCharacterCountTextView = null;
	private Spinner _calendarSnoozeSpinner = null;

	/**
	 * Read from display_navigation_buttons in setLayoutProperties, which must run before
	 * setupLayoutTheme and setupViewHeaderButtons read it.
	 */
	private boolean _displayNavigationButtons = true;
	private Button _previousButton = null;
	private Button _nextButton = null;
	
	private LinearLayout _buttonLinearLayout = null;
	private LinearLayout _imageButtonLinearLayout = null;
	/**
	 * True when the image-button row is shown instead of the text-button row. setLayoutProperties
	 * decides it, and it is always false for the generic type 1000. Every later button step reads
	 * it to pick which set of views to wire.
	 */
	private boolean _usingImageButtons = false;
	private Button _button1 = null;
	private Button _button2 = null;
	private Button _button3 = null;
	/**
	 * Divider views exist only in the holo layout. They are looked up only when _isHoloTheme is
	 * true and otherwise stay null, which is why every access to a divider is guarded by that
	 * flag.
	 */
	private View _buttonDivider1 = null;
	private View _buttonDivider2 = null;
	private ImageButton _imageButton1 = null;
	private ImageButton _imageButton2 = null;
	private ImageButton _imageButton3 = null;
	private View _imageButtonDivider1 = null;
	private View _imageButtonDivider2 = null;

	/**
	 * Selector colors and drawables copied out of the theme in initLongPressView. The contact
	 * panel's touch listener fires after the static theme has been cleared, so it needs its own
	 * copies.
	 */
	private int _listSelectorBackgroundColorResourceId = 0;
	private int _listSelectorBackgroundTransitionColorResourceId = 0;
	private Drawable _listSelectorBackgroundDrawable = null;
	private TransitionDrawable _listSelectorBackgroundTransitionDrawable = null;
	private EditText _messageEditText = null;
	private ImageButton _rescheduleImageButton = null;
	private ImageButton _ttsImageButton = null;
	private ImageButton _sttImageButton = null;
	private ImageButton _sendImageButton = null;
	private ImageButton _snoozeImageButton = null;
	/**
	 * Tracks the last keyboard state seen by the global layout listener, so panels are hidden or
	 * restored once per change rather than on every layout pass.
	 */
	private boolean _softKeyboardOnScreen = false;
	/**
	 * Zero-based index in the pager. The header shows it plus one, and it decides whether the
	 * previous and next buttons appear.
	 */
	private int _position = 0;
	private int _totalNotifications = 0;
	/**
	 * Becomes true only when hide_single_message_header_enabled is on and exactly one notification
	 * exists. It also stops the notification-count tap listener from being attached.
	 */
	private boolean _hideNotificationCount = false;
	private boolean _isHoloTheme = false;
	/**
	 * Set when a generic notification's RemoteViews content was inflated into the body. The plain
	 * details text and the contact number are then hidden, so the same content does not appear
	 * twice.
	 */
	private boolean _isUsingContentView = false;

	private ScrollView _mmsScrollView = null;
	private LinearLayout _mmsLinearLayout = null;
	/**
	 * Set by setNotificationMessage when MMS images were found. populateViewInfo and
	 * setMMSScrollViewHeight read it, so it must be decided before either of them uses it.
	 */
	private boolean _useMMSLayout = false;

	/**
	 * Returns null instead of throwing when the bundle cannot be built, so callers must check the
	 * result. The bundle from getNotificationBundle(0) carries what onCreateView needs to rebuild
	 * the Notification, and position and totalNotifications are added next to it.
	 */
	public static NotificationFragment newInstance(Context context, Notification notification, int position, int totalNotifications) {
		NotificationFragment notificationFragment = null;
		try {
			notificationFragment = new NotificationFragment();
			Bundle bundle = notification.getNotificationBundle(0);
			bundle.putInt("position", position);
			bundle.putInt("totalNotifications", totalNotifications);
			notificationFragment.setArguments(bundle);
		}
		catch (Exception ex) {
			Log.e(context, "NotificationFragment.newInstance() ERROR: " + android.util.Log.getStackTraceString(ex));
			notificationFragment = null;
		}
		return notificationFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		_notificationFragmentActivity = (NotificationFragmentActivity) getActivity();
		mContext = _notificationFragmentActivity;

		try {
			mApiLevel = Common.getDeviceAPILevel();
	
			mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	
			Bundle bundle = getArguments();
	
			_position = bundle.getInt("position");
			_totalNotifications = bundle.getInt("totalNotifications");
	
			// A fresh Notification is built from the argument bundle, so this fragment's copy is
			// separate from the object used by newInstance.
			_notification = new Notification(mContext, bundle);
			_notificationType = _notification.getNotificationType();
	
			_notificationViewPager = _notificationFragmentActivity.getNotificationViewPager();
	
			_notificationTheme = _notificationViewPager.getNotificationTheme();
			_themePackageName = _notificationTheme.getThemePackageName();
	
			_notificationSubType = _notification.getNotificationSubType();
	
			// Only the two default holo theme packages get the holo layout. Every other package,
			// including the device default, uses the standard layout and leaves _isHoloTheme false
			// for later divider checks.
			if (_themePackageName.equals("apps.droidnotify.theme.default.holo.dark") ||
				_themePackageName.equals("apps.droidnotify.theme.default.holo.light")) {
				mNotificationFragmentView = inflater.inflate(R.layout.notification_holo, container, false);
				_isHoloTheme = true;
			}
			else {
				mNotificationFragmentView = inflater.inflate(R.layout.notification, container, false);
				_isHoloTheme = false;
			}
	
			// Must run first, because every later step reads the view fields it fills.
			initLayoutItems();
			// Decides _usingImageButtons and _displayNavigationButtons and may set
			// _isUsingContentView. setupLayoutTheme, the button steps and populateViewInfo all
			// depend on these values.
			setLayoutProperties();
			setupLayoutTheme();
			setupQuickReply();
	
			initLongPressView();
	
			// Sets _hideNotificationCount before setupViewButtons decides whether to attach the
			// count-tap listener.
			setupViewHeaderButtons();
			setupViewButtons();
			// Calls setNotificationMessage, which sets _useMMSLayout. setLayoutSize below relies
			// on that flag to size the MMS image scroll view.
			populateViewInfo();
	
			setLayoutSize();
			setLayoutPosition();
			setLongClickHapticFeedback();
	
			// Drops the shared theme. Listeners that fire later use values captured from it
			// earlier, such as the selector colors and the final spinner text color, not this
			// field.
			_notificationTheme = null;
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.onCreateView() ERROR: " + android.util.Log.getStackTraceString(ex));
			mNotificationFragmentView = null;
		}

		return mNotificationFragmentView;
	}

	@Override 
	public void onViewStateRestored (Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		_messageEditText.setText(_notification.getQuickReplyText());
	}

	public Notification getNotification() {
		return _notification;
	}

	/**
	 * Appends only the first speech-recognition result and ignores the others. It adds a
	 * separating space unless the box already ends in a space or a line break. For example, "see
	 * you" plus "soon" gives "see you soon", while "ok\n" plus "thanks" gives "ok\nthanks". An
	 * empty result list changes nothing.
	 */
	public void setQuickReplyText(ArrayList<String> recognizedTextResults) {
		try {

			String text = "";
			String lastCharacter = "";
			int length = 0;

			text = _messageEditText.getText().toString();
			length = text.length();
			if (length > 0){
				lastCharacter = _messageEditText.getText().toString().substring(length - 1);
			}

			if (recognizedTextResults.size() > 0){
				if (lastCharacter.equals(" ")) {
					_messageEditText.append(recognizedTextResults.get(0));
				}
				else if (lastCharacter.equals("\n")) {
					_messageEditText.append(recognizedTextResults.get(0));
				}
				else {
					_messageEditText.append(" " + recognizedTextResults.get(0));
				}
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setQuickReplyText() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Applies the size from Common.getDesiredLayoutSize only when it returns exactly two values.
	 * For MMS it then resizes the image scroll view, which does nothing unless images were found.
	 */
	public void setLayoutSize() {
		try {
			int[] layoutSizeArray = Common.getDesiredLayoutSize(mContext);

			if (layoutSizeArray != null) {
				if (layoutSizeArray.length == 2) {
					setLayoutSize(layoutSizeArray[0], layoutSizeArray[1]);
				}
			}

			if (_notificationType == 2) {
				setMMSScrollViewHeight();
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setLayoutSize() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Maps popup_vertical_location to vertical gravity: "0" top, "2" bottom, and any other value,
	 * including the default "1", vertical center. The private overload adds horizontal centering.
	 */
	public void setLayoutPosition() {
		try {
			int position;
			String verticalLocation = mPreferences.getString("popup_vertical_location", "1");

			if (verticalLocation.equals("0")) {
				position = Gravity.TOP;
			}
			else if (verticalLocation.equals("2")) {
				position = Gravity.BOTTOM;
			}
			else {
				position = Gravity.CENTER_VERTICAL;
			}

			setLayoutPosition(position);
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setLayoutPosition() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Reduces the body's maximum lines in landscape by a divisor chosen from the screen width,
	 * with a floor of 2. Portrait uses the preference value unchanged. An unparsable preference
	 * throws, which is logged, and the limit is left as it was.
	 */
	public void setNotificationBodyMaxLines() {
		try {
			int maxLines;

			int displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			maxLines = Integer.parseInt(mPreferences.getString("notification_body_max_lines", "5"));

			int orientation = mContext.getResources().getConfiguration().orientation;
	
			// Width from 800 to 1279 divides by 3, width 1280 or more divides by 2, and narrower
			// screens divide by 4. A quotient of 2 or less becomes 2.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// With width 1000, a preference of 9 gives 9 / 3 = 3, and a preference of 5 gives
				// 5 / 3 = 1, which is raised to 2. Values below 3 are left as they are.
				if ((displayWidth >= 800) && (displayWidth < 1280)) {
					if (maxLines >= 3) {
						if ((maxLines / 3) > 2) {
							maxLines = maxLines / 3;
						}
						else {
							maxLines = 2;
						}
					}
				}
				else if (displayWidth >= 1280) {
					// With width 1280, a preference of 10 gives 5, and 4 gives 4 / 2 = 2, which
					// stays 2. A value of 1 is kept.
					if (maxLines >= 2) {
						if ((maxLines / 2) > 2) {
							maxLines = maxLines / 2;
						}
						else {
							maxLines = 2;
						}
					}
				}
				else {
					// On screens narrower than 800, 12 gives 3, 7 gives 1 and is raised to 2, and
					// anything below 4, even 1, becomes 2.
					if (maxLines < 4) {
						maxLines = 2;
					}
					else if ((maxLines / 4) > 2) {
						maxLines = maxLines / 4;
					}
					else {
						maxLines = 2;
					}
				}
			}

			setNotificationBodyMaxLines(maxLines);
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setNotificationBodyMaxLines() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Besides the line limit, turns off link clicking in the body when
	 * disable_notification_body_links is on. The flag is never turned back on here.
	 */
	public void setNotificationBodyMaxLines(int maxLines) {
		try {
			_notificationDetailsTextView.setMaxLines(maxLines);
			if (mPreferences.getBoolean("disable_notification_body_links", false)) {
				_notificationDetailsTextView.setLinksClickable(false);
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setNotificationBodyMaxLines() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * When haptic_feedback_enabled is off, turns off the system long-press vibration on each view
	 * that can be long-pressed. Only the button set in use, text or image, is changed. Null checks
	 * allow for views a layout does not contain.
	 */
	private void setLongClickHapticFeedback() {
		boolean hapticEnabled = mPreferences.getBoolean("haptic_feedback_enabled", true);

		if (!hapticEnabled) {
			if (_contactLinearLayout != null) {
				_contactLinearLayout.setHapticFeedbackEnabled(false);
			}
			if (_contactInfoLinearLayout != null) {
				_contactInfoLinearLayout.setHapticFeedbackEnabled(false);
			}
			if (_photoImageView != null) {
				_photoImageView.setHapticFeedbackEnabled(false);
			}
			if (_notificationInfoTextView != null) {
				_notificationInfoTextView.setHapticFeedbackEnabled(false);
			}
			if (_notificationDetailsTextView != null) {
				_notificationDetailsTextView.setHapticFeedbackEnabled(false);
			}
			if (_previousButton != null) {
				_previousButton.setHapticFeedbackEnabled(false);
			}
			if (_nextButton != null) {
				_nextButton.setHapticFeedbackEnabled(false);
			}
			if (_usingImageButtons) {
				if (_imageButton1 != null) {
					_imageButton1.setHapticFeedbackEnabled(false);
				}
				if (_imageButton2 != null) {
					_imageButton2.setHapticFeedbackEnabled(false);
				}
				if (_imageButton3 != null) {
					_imageButton3.setHapticFeedbackEnabled(false);
				}
			}
			else {
				if (_button1 != null) {
					_button1.setHapticFeedbackEnabled(false);
				}
				if (_button2 != null) {
					_button2.setHapticFeedbackEnabled(false);
				}
				if (_button3 != null) {
					_button3.setHapticFeedbackEnabled(false);
				}
			}
			if (_messageEditText != null) {
				_messageEditText.setHapticFeedbackEnabled(false);
			}
		}
	}

	/**
	 * Writes the first value into the window layout's FrameLayout params. The params must be
	 * re-set for the new width to take effect.
	 */
	private void setLayoutSize(int width, int height) {
		FrameLayout.LayoutParams layoutParamsFrameLayout = (FrameLayout.LayoutParams) _notificationWindowLinearLayout.getLayoutParams();
		layoutParamsFrameLayout.width = width;
		_notificationWindowLinearLayout.setLayoutParams(layoutParamsFrameLayout);
	}

	/**
	 * Combines the chosen vertical gravity with CENTER_HORIZONTAL, so the card is always
	 * horizontally centered inside the frame.
	 */
	private void setLayoutPosition(int position) {
		FrameLayout.LayoutParams layoutParamsFrameLayout = (FrameLayout.LayoutParams) _notificationWindowLinearLayout.getLayoutParams();
		layoutParamsFrameLayout.gravity = position | Gravity.CENTER_HORIZONTAL;
		_notificationWindowLinearLayout.setLayoutParams(layoutParamsFrameLayout);
	}

	/**
	 * Looks up each view once by id in the inflated fragment view. Ids the current layout lacks
	 * give null fields, and the holo-only dividers are fetched only when the holo layout was
	 * inflated.
	 */
	private void initLayoutItems() {
		mNotificationLayout = (FrameLayout) mNotificationFragmentView.findViewById(R.id.notification_frame_layout);
		_notificationWindowLinearLayout = (LinearLayout) mNotificationFragmentView.findViewById(R.id.notification_linear_layout);
		_contactLinearLayout = (LinearLayout) mNotificationFragmentView.findViewById(R.id.contact_wrapper_linear_layout);
		_contactInfoLinearLayout = (LinearLayout) mNotificationFragmentView.findViewById(R.id.contact_info_linear_layout);
		_quickReplyLinearLayout = (LinearLayout) mNotificationFragmentView.findViewById(R.id.quickreply_linear_layout);
		_notificationBodyLinearLayout = (LinearLayout) mNotificationFragmentView.findViewById(R.id.body_linear_layout);

		_buttonLinearLayout = (LinearLayout) mNotificationFragmentView.findViewById(R.id.button_linear_layout);
		_imageButtonLinearLayout = (LinearLayout) mNotificationFragmentView.findViewById(R.id.image_button_linear_layout);

		_headerRelativeLayout = (RelativeLayout) mNotificationFragmentView.findViewById(R.id.header_relative_layout);

		_contactPhotoViewSwitcher = (ViewSwitcher) mNotificationFragmentView.findViewById(R.id.contact_photo_view_switcher);
		_photoImageView = (ImageView) mNotificationFragmentView.findViewById(R.id.contact_photo_image_view);	
		_notificationCountTextView = (TextView) mNotificationFragmentView.findViewById(R.id.notification_count_text_view);
		_notificationInfoTextView = (TextView) mNotificationFragmentView.findViewById(R.id.notification_info_text_view);
		_contactNameTextView = (TextView) mNotificationFragmentView.findViewById(R.id.contact_name_text_view);
		_contactNumberTextView = (TextView) mNotificationFragmentView.findViewById(R.id.contact_number_text_view);

		_calendarSnoozeTextView = (TextView) mNotificationFragmentView.findViewById(R.id.calendar_snooze_text_view);
		_quickReplyCharacterCountTextView = (TextView) mNotificationFragmentView.findViewById(R.id.character_count_text_view);
		_notificationDetailsTextView = (TextView) mNotificationFragmentView.findViewById(R.id.notification_details_text_view);
		_privacyLinkTextView = (TextView) mNotificationFragmentView.findViewById(R.id.link_text_view);
		_calendarSnoozeSpinner = (Spinner) mNotificationFragmentView.findViewById(R.id.calendar_snooze_spinner);
		
		_rescheduleImageButton = (ImageButton) mNotificationFragmentView.findViewById(R.id.reschedule_button_image_button);
		_ttsImageButton = (ImageButton) mNotificationFragmentView.findViewById(R.id.tts_button_image_button);

		_previousButton = (Button) mNotificationFragmentView.findViewById(R.id.previous_button);
		_nextButton = (Button) mNotificationFragmentView.findViewById(R.id.next_button);

		_button1 = (Button) mNotificationFragmentView.findViewById(R.id.button_1);
		_button2 = (Button) mNotificationFragmentView.findViewById(R.id.button_2);
		_button3 = (Button) mNotificationFragmentView.findViewById(R.id.button_3);
		if (_isHoloTheme) {
			_buttonDivider1 = mNotificationFragmentView.findViewById(R.id.button_divider_1);
			_buttonDivider2 = mNotificationFragmentView.findViewById(R.id.button_divider_2);
		}
		_imageButton1 = (ImageButton) mNotificationFragmentView.findViewById(R.id.image_button_1);
		_imageButton2 = (ImageButton) mNotificationFragmentView.findViewById(R.id.image_button_2);
		_imageButton3 = (ImageButton) mNotificationFragmentView.findViewById(R.id.image_button_3);
		if (_isHoloTheme) {
			_imageButtonDivider1 = mNotificationFragmentView.findViewById(R.id.image_button_divider_1);
			_imageButtonDivider2 = mNotificationFragmentView.findViewById(R.id.image_button_divider_2);
		}

		_snoozeImageButton = (ImageButton) mNotificationFragmentView.findViewById(R.id.snooze_image_button);

		_messageEditText = (EditText) mNotificationFragmentView.findViewById(R.id.message_edit_text);
		_sttImageButton = (ImageButton) mNotificationFragmentView.findViewById(R.id.stt_image_button);
		_sendImageButton = (ImageButton) mNotificationFragmentView.findViewById(R.id.send_image_button);

		_mmsScrollView = (ScrollView) mNotificationFragmentView.findViewById(R.id.mms_scroll_view);
		_mmsLinearLayout = (LinearLayout) mNotificationFragmentView.findViewById(R.id.mms_linear_layout);
	}

	/**
	 * Applies the wallpaper background, chooses the button row, and for generic notifications
	 * inflates the other app's own notification layout into the body. Failures in the RemoteViews
	 * part are caught on their own, so the button-row and preference steps that follow still run.
	 */
	@SuppressLint("NewApi")
	private void setLayoutProperties() {

		try {
			// Uses the system wallpaper as the frame background when show_wallpaper is on. A null
			// wallpaper drawable leaves the layout background untouched.
			if (mPreferences.getBoolean("show_wallpaper", false)) {
				WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
				Drawable bg = wallpaperManager.getDrawable();
				if (bg != null) {
					if (mApiLevel < VERSION_CODES.JELLY_BEAN) {
						mNotificationLayout.setBackgroundDrawable(bg);
					}
					else {
						mNotificationLayout.setBackground(bg);
					}
					
				}
			}

			String buttonDisplayStyle = mPreferences.getString("button_display_style", "0");
			// Generic notifications always use the text-button row, whatever button_display_style
			// says, and may show the source app's own content.
			if (_notificationType == 1000) {
				_usingImageButtons = false;
				_buttonLinearLayout.setVisibility(View.VISIBLE);
				_imageButtonLinearLayout.setVisibility(View.GONE);

				try {
					RemoteViews remoteViews = null;
					// The expanded layout is preferred. The collapsed content view is used only
					// when no big content view exists.
					remoteViews = _notification.getBigContentView();
					if (remoteViews == null) {
						Log.i(mContext, "NotificationFragment.setLayoutProperties() BigContentView is null.");
						remoteViews = _notification.getContentView();
					}
					if (remoteViews != null) {
						// With display_notification_body off, nothing is inflated and
						// _isUsingContentView stays false even when RemoteViews exist.
						if (mPreferences.getBoolean("display_notification_body", true)) {
							LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// Inflates the remote layout into a new, unattached ViewGroup and
							// reapplies the RemoteViews actions to it. This gives a local copy of
							// the other app's content that this card can restyle.
							ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(remoteViews.getLayoutId(), null);
							remoteViews.reapply(mContext, viewGroup);
							if (viewGroup != null) {
								try {
									// Visits each view of the copied layout. It hides icons, the
									// time, buttons, clock-like text and text repeating the
									// contact name or address, and recolors and resizes the
									// remaining text. Every ImageView except one with id
									// overflow_divider ends up hidden.
									LayoutTraverser traverser = LayoutTraverser.build(new LayoutTraverser.Processor() {
										@Override
										public void process(View viewToProcess) {
											boolean foundIcon = false;
											boolean foundTime = false;
											String text = null;
											int resourceId = viewToProcess.getId();
											String id = null;
											// Views without an id skip the id-based rules below
											// and are judged only by their class.
											if (resourceId > -1) {
												id = getResources().getResourceEntryName(resourceId);
											}
											String iconId = "icon";
											String rightIconId = "right_icon";
											String dividerId = "action_divider";
											String overflowId = "overflow_divider";
											String timeId = "time";
											if (id != null) {
												if (id.equals(dividerId)) {
												}
												if (id.equals(overflowId)) {
												}
												// Views named icon or right_icon are hidden because
												// the header already shows the app icon.
												if (id.equals(rightIconId) || id.equals(iconId)) {
													viewToProcess.setVisibility(View.GONE);
													foundIcon = true;
												}
												// A view whose id is time is hidden directly, and
												// foundTime makes it skip the text pattern checks
												// below.
												if (id.equals(timeId)) {
													viewToProcess.setVisibility(View.GONE);
													foundTime = true;
												}
											}
											// Buttons from the source layout are hidden. The
											// card's own buttons provide the actions.
											if (viewToProcess instanceof Button) {
												viewToProcess.setVisibility(View.GONE);
											}
											else if (viewToProcess instanceof TextView) {
												TextView textProcessView = (TextView) viewToProcess;
												if (textProcessView.getText() != null)
												{
													text = textProcessView.getText().toString().trim();
													if (!text.equals("")) {

														// Time text without a time id is caught by pattern
														// instead. The first pattern matches forms such as
														// "9:41 PM".
														if (!foundTime) {
															Pattern p = Pattern.compile("^[0-9]?[0-9]?:[0-9]?[0-9]? (AM|PM)$");
															Matcher m = p.matcher(text);
															boolean b = m.matches();
															if (b) {
																viewToProcess.setVisibility(View.GONE);
															}
															// The second pattern matches hour-style forms such
															// as "14h30" or "9H".
															p = Pattern.compile("^[0-9]?[0-9]?(h|H)[0-9]?[0-9]?$");
															m = p.matcher(text);
															b = m.matches();
															if (b) {
																viewToProcess.setVisibility(View.GONE);
															}
														}

														// Text equal to the contact name or the address,
														// with or without a trailing colon, is hidden
														// because the card shows those fields itself. For
														// example, "Sam:" is hidden when the contact name is
														// "Sam".
														String contactName = _notification.getContactName();
														if (contactName != null) {
															if (text.equals(contactName)) {
																viewToProcess.setVisibility(View.GONE);
															}
															if (text.equals(contactName + ":")) {
																viewToProcess.setVisibility(View.GONE);
															}
														}
														String address = _notification.getSentFromAddress();
														if (address != null) {
															if (text.equals(address)) {
																viewToProcess.setVisibility(View.GONE);
															}
															if (text.equals(address + ":")) {
																viewToProcess.setVisibility(View.GONE);
															}
														}
														// Remaining visible text takes the body font size
														// preference, 14 sp by default, and the theme body
														// color for both text and links.
														float textSize = Float.parseFloat(mPreferences.getString("notification_body_font_size", "14"));

														textProcessView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
														int textColor = _notificationTheme.getBodyTextColorId(true);
														textProcessView.setTextColor(textColor);
														textProcessView.setLinkTextColor(textColor);
													}
												}
											}
											else if (viewToProcess instanceof ImageView) {
												boolean process = false;
												if (id != null) {
													if (id.equals(dividerId)) {
														viewToProcess.setVisibility(View.GONE);
														process = true;
													}
													if (id.equals(overflowId)) {
														process = true;
													}
												}
												if (!process) {
													if (!foundIcon) {
														viewToProcess.setVisibility(View.GONE);
													}
												}
											}
										}
									});
									traverser.traverse(viewGroup);
								}
								catch (Exception ex) { Log.e(mContext, "NotificationFragment.setLayoutProperties Parse RemoteViews ERROR: " + android.util.Log.getStackTraceString(ex)); }

								// Inserted as the second child, at index 1, so it sits after the
								// first child the layout defines.
								_notificationBodyLinearLayout.addView(viewGroup, 1);
								_isUsingContentView = true;
							}
						}
					}
					else {
						Log.i(mContext, "NotificationFragment.setLayoutProperties() ContentView is null.");
						_isUsingContentView = false;
					}
				}
				catch (Exception ex) { Log.e(mContext, "NotificationFragment.setLayoutProperties() RemoteViews ERROR: " + android.util.Log.getStackTraceString(ex)); }
			}
			else {
				// Style "1" selects the image-button row, and any other value, including the
				// default "0", selects the text-button row.
				if (buttonDisplayStyle.equals("1")) {
					_usingImageButtons = true;
					_buttonLinearLayout.setVisibility(View.GONE);
					_imageButtonLinearLayout.setVisibility(View.VISIBLE);
				}
				else {
					_usingImageButtons = false;
					_buttonLinearLayout.setVisibility(View.VISIBLE);
					_imageButtonLinearLayout.setVisibility(View.GONE);
				}
			}

			_displayNavigationButtons = mPreferences.getBoolean("display_navigation_buttons", true);

			// Together with the disable_context_menu check in setupContextMenus, this leaves the
			// contact panel without a context menu.
			if (mPreferences.getBoolean("disable_context_menu", false)) {
				_contactLinearLayout.setClickable(false);
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setLayoutProperties() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	@SuppressLint("NewApi")
	private void setupLayoutTheme() {
		Drawable rescheduleDrawable = null;
		Drawable ttsDrawable = null;
		Drawable sttDrawable = null;
		Drawable sendDrawable = null;
		int textColor = 0;
		int headerTextColor = 0;
		int contactNameTextColor = 0;
		int contactNumberTextColor = 0;
		int bodyTextColor = 0;
		int buttonTextColor = 0;

		// setBackground exists only from JELLY_BEAN on, so older devices use the deprecated
		// setBackgroundDrawable for the same effect.
		if (mApiLevel < VERSION_CODES.JELLY_BEAN) {
			_notificationWindowLinearLayout.setBackgroundDrawable(_notificationTheme.getBackgroundPanel());
			// Navigation backgrounds are set only on buttons that have a neighbor. At position 0
			// of 3, only the next button gets one.
			if (_displayNavigationButtons) {
				if (_position > 0) {
					_previousButton.setBackgroundDrawable(_notificationTheme.getPreviousStateListDrawable());
				}
				if (_position < _totalNotifications - 1) {
					_nextButton.setBackgroundDrawable(_notificationTheme.getNextStateListDrawable());
				}
			}
		}
		else {
			_notificationWindowLinearLayout.setBackground(_notificationTheme.getBackgroundPanel());
			if (_displayNavigationButtons) {
				if (_position > 0) {
					_previousButton.setBackground(_notificationTheme.getPreviousStateListDrawable());
				}
				if (_position < _totalNotifications - 1) {
					_nextButton.setBackground(_notificationTheme.getNextStateListDrawable());
				}
			}
		}

		rescheduleDrawable = _notificationTheme.getRescheduleDrawable();
		ttsDrawable = _notificationTheme.getTTSDrawable();
		sttDrawable = _notificationTheme.getSTTDrawable();
		sendDrawable = _notificationTheme.getSendDrawable();

		textColor = _notificationTheme.getNotificationCountTextColorId(true);
		headerTextColor = _notificationTheme.getHeaderInfoTextColorId(true);
		contactNameTextColor = _notificationTheme.getContactNameTextColorId(true);
		contactNumberTextColor = _notificationTheme.getContactNumberTextColorId(true);
		bodyTextColor = _notificationTheme.getBodyTextColorId(true);
		buttonTextColor = _notificationTheme.getButtonTextColorId(true);

		// A color of 0 from the theme means no override, so the layout's own color is kept.
		if (textColor != 0) { _notificationCountTextView.setTextColor(textColor); }
		if (headerTextColor != 0) { _notificationInfoTextView.setTextColor(headerTextColor); }
		if (contactNameTextColor != 0) { _contactNameTextView.setTextColor(contactNameTextColor); }
		if (contactNumberTextColor != 0) { _contactNumberTextView.setTextColor(contactNumberTextColor); }
		if (bodyTextColor != 0) {
			_privacyLinkTextView.setTextColor(bodyTextColor);
			_calendarSnoozeTextView.setTextColor(bodyTextColor);
			_notificationDetailsTextView.setTextColor(bodyTextColor);
			_notificationDetailsTextView.setLinkTextColor(bodyTextColor);
		}
		if (!_usingImageButtons) {
			if (buttonTextColor != 0) {
				_button1.setTextColor(buttonTextColor);
				_button2.setTextColor(buttonTextColor);
				_button3.setTextColor(buttonTextColor);
			}
		}

		// The device default theme skips everything in this block and keeps the platform styling
		// of buttons, spinner and edit text.
		if (!_themePackageName.equals("apps.droidnotify.theme.default.device")) {
			// Holo themes already style buttons, spinner and edit text through the holo layout, so
			// only the other themes get backgrounds from the theme.
			if (!_themePackageName.equals("apps.droidnotify.theme.default.holo.dark") &&
				!_themePackageName.equals("apps.droidnotify.theme.default.holo.light")) {
				if (mApiLevel < VERSION_CODES.JELLY_BEAN) {
					if (!_usingImageButtons) {
						_button1.setBackgroundDrawable(_notificationTheme.getButtonStateListDrawable());
						_button2.setBackgroundDrawable(_notificationTheme.getButtonStateListDrawable());
						_button3.setBackgroundDrawable(_notificationTheme.getButtonStateListDrawable());
					}
					else {
						_imageButton1.setBackgroundDrawable(_notificationTheme.getButtonStateListDrawable());
						_imageButton2.setBackgroundDrawable(_notificationTheme.getButtonStateListDrawable());
						_imageButton3.setBackgroundDrawable(_notificationTheme.getButtonStateListDrawable());
					}
					_calendarSnoozeSpinner.setBackgroundDrawable(_notificationTheme.getSpinnerStateListDrawable());
					_messageEditText.setBackgroundDrawable(_notificationTheme.getEditTextStateListDrawable());
				}
				else {
					if (!_usingImageButtons) {
						_button1.setBackground(_notificationTheme.getButtonStateListDrawable());
						_button2.setBackground(_notificationTheme.getButtonStateListDrawable());
						_button3.setBackground(_notificationTheme.getButtonStateListDrawable());
					}
					else {
						_imageButton1.setBackground(_notificationTheme.getButtonStateListDrawable());
						_imageButton2.setBackground(_notificationTheme.getButtonStateListDrawable());
						_imageButton3.setBackground(_notificationTheme.getButtonStateListDrawable());
					}
					_calendarSnoozeSpinner.setBackground(_notificationTheme.getSpinnerStateListDrawable());
					_messageEditText.setBackground(_notificationTheme.getEditTextStateListDrawable());
				}
			}

			// Captured into finals so the spinner listener can still use the color after the
			// static theme is cleared at the end of onCreateView.
			final int quickReplyTextColorId = _notificationTheme.getQuickReplyTextColorId();
			final int spinnerTextColorId = _notificationTheme.getSpinnerTextColorId();
			_messageEditText.setTextColor(quickReplyTextColorId);

			// Spinner item views are created on selection, so the theme's text color is applied to
			// the selected view each time one is chosen. The cast assumes a TextView, and a
			// NullPointerException is only logged as a warning.
			_calendarSnoozeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					if (v != null) {
						try {
							((TextView) v).setTextColor(spinnerTextColorId);
						}
						catch (NullPointerException ex) {
							Log.w(mContext, "CalendarSpinner.onItemSelected() ERROR: " + android.util.Log.getStackTraceString(ex));
                        }
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});

			// Holo themes and packages starting with the icecreamsandwich name get a pressable
			// dark item background on the privacy link. All non-device themes get the same
			// padding.
			if (_themePackageName.equals("apps.droidnotify.theme.default.holo.dark") ||
					_themePackageName.equals("apps.droidnotify.theme.default.holo.light") ||
					_themePackageName.startsWith("apps.droidnotify.theme.icecreamsandwich")) {
				_privacyLinkTextView.setBackgroundResource(R.drawable.item_background_holo_dark);
			}
			_privacyLinkTextView.setPadding(5,25,5,25);
		}

		// Header and quick-reply icons come from the theme for every theme, including the device
		// default, even when those buttons are later hidden.
		_rescheduleImageButton.setImageDrawable(rescheduleDrawable);
		_ttsImageButton.setImageDrawable(ttsDrawable);
		_sttImageButton.setImageDrawable(sttDrawable);
		_sendImageButton.setImageDrawable(sendDrawable);
	}

	@SuppressLint("NewApi")
	private void initLongPressView() {
		try {
			if (!mPreferences.getBoolean("disable_context_menu", false)) {

				if (!_themePackageName.equals("apps.droidnotify.theme.default.holo.dark") &&
						!_themePackageName.equals("apps.droidnotify.theme.default.holo.light")) {
					_listSelectorBackgroundDrawable = _notificationTheme.getListSelectorBackgroundDrawable();
					_listSelectorBackgroundTransitionDrawable = _notificationTheme.getListSelectorBackgroundTransitionDrawable();
					_listSelectorBackgroundColorResourceId = _notificationTheme.getListSelectorBackgroundColorResourceId();
					_listSelectorBackgroundTransitionColorResourceId = _notificationTheme.getListSelectorBackgroundTransitionColorResourceId();

					LinearLayout contactWrapperLinearLayout = (LinearLayout) mNotificationFragmentView.findViewById(R.id.contact_wrapper_linear_layout);

					// Looks the view up again by the same id as _contactLinearLayout, so this
					// listener is on that same panel.
					contactWrapperLinearLayout.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							TransitionDrawable drawable = null;
							switch (event.getAction()) {
								// On press, swaps in the transition drawable, starts a 300 ms
								// cross-fade, and switches the header and contact texts to the
								// pressed color.
								case MotionEvent.ACTION_DOWN:
									if (_listSelectorBackgroundTransitionDrawable != null) {
										drawable = _listSelectorBackgroundTransitionDrawable;
										if (mApiLevel < VERSION_CODES.JELLY_BEAN) {
											v.setBackgroundDrawable(drawable);
										}
										else {
											v.setBackground(drawable);
										}
										drawable.setCrossFadeEnabled(true);
										drawable.startTransition(300);
									}
									if (_listSelectorBackgroundTransitionColorResourceId != 0) {
										_notificationInfoTextView.setTextColor(_listSelectorBackgroundTransitionColorResourceId);
										_contactNameTextView.setTextColor(_listSelectorBackgroundTransitionColorResourceId);
										_contactNumberTextView.setTextColor(_listSelectorBackgroundTransitionColorResourceId);
									}
									break;
								// Cancel and release both restore the resting background and text
								// color, so a drag off the panel does not leave it highlighted.
								case MotionEvent.ACTION_CANCEL:
									if (_listSelectorBackgroundDrawable != null) {
										if (mApiLevel < VERSION_CODES.JELLY_BEAN) {
											v.setBackgroundDrawable(_listSelectorBackgroundDrawable);
										}
										else {
											v.setBackground(_listSelectorBackgroundDrawable);
										}
									}
									if (_listSelectorBackgroundColorResourceId != 0) {
										_notificationInfoTextView.setTextColor(_listSelectorBackgroundColorResourceId);
										_contactNameTextView.setTextColor(_listSelectorBackgroundColorResourceId);
										_contactNumberTextView.setTextColor(_listSelectorBackgroundColorResourceId);
									}
									break;
								case MotionEvent.ACTION_UP:
									if (_listSelectorBackgroundDrawable != null) {
										if (mApiLevel < VERSION_CODES.JELLY_BEAN) {
											v.setBackgroundDrawable(_listSelectorBackgroundDrawable);
										}
										else {
											v.setBackground(_listSelectorBackgroundDrawable);
										}
									}
									if (_listSelectorBackgroundColorResourceId != 0) {
										_notificationInfoTextView.setTextColor(_listSelectorBackgroundColorResourceId);
										_contactNameTextView.setTextColor(_listSelectorBackgroundColorResourceId);
										_contactNumberTextView.setTextColor(_listSelectorBackgroundColorResourceId);
									}
									break;
							}
							// Returning false lets the touch continue to the normal click and
							// long-press handling, which opens the registered context menu.
							return false;
						}
				   });
				}
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.initLongPressView() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Sets up the header row: the "n/total" count, the previous and next buttons, and the optional
	 * text-to-speech and reschedule buttons. Preferences decide visibility. It also sets
	 * _hideNotificationCount, which later steps read.
	 */
	private void setupViewHeaderButtons() {
		try {
			boolean isTTSEnabled = mPreferences.getBoolean("display_text_to_speech_button", false);
			boolean isRescheduleEnabled = mPreferences.getBoolean("display_reschedule_button", false);

			// The flag changes only when this preference is on. Otherwise it keeps its default of
			// false and the count is shown.
			if (mPreferences.getBoolean("hide_single_message_header_enabled", false)) {
				if (_totalNotifications == 1) {
					_hideNotificationCount = true;
				}
				else {
					_hideNotificationCount = false;
				}
			}

			// With the count hidden, the whole header disappears unless a text-to-speech or
			// reschedule button still needs it. In that case only the count and navigation are
			// hidden.
			if (_hideNotificationCount) {
				if (!isTTSEnabled && !isRescheduleEnabled) {
					_headerRelativeLayout.setVisibility(View.GONE);
				}
				else {
					// INVISIBLE keeps the navigation buttons' space so the remaining header
					// buttons stay in place, unlike GONE.
					_notificationCountTextView.setVisibility(View.GONE);
					_previousButton.setVisibility(View.INVISIBLE);
					_nextButton.setVisibility(View.INVISIBLE);
				}
			}
			else {
				_headerRelativeLayout.setVisibility(View.VISIBLE);

				float textSize = Float.parseFloat(mPreferences.getString("notification_count_font_size", "14"));
				_notificationCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				// Position is zero-based, so the third of five notifications shows "3/5".
				_notificationCountTextView.setText(String.valueOf((_position + 1)) + "/" + String.valueOf(_totalNotifications));
			}

			// Previous appears only when position > 0, and next only when position < total - 1.
			// With one notification neither is shown, though INVISIBLE keeps their space.
			if (_displayNavigationButtons) {
				if (_position > 0) {
					_previousButton.setVisibility(View.VISIBLE);
					_previousButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Common.customPerformHapticFeedback(mContext, 1);
							_notificationViewPager.showPrevious();
						}
					});
				}
				else {
					_previousButton.setVisibility(View.INVISIBLE);
				}
				if (_position < _totalNotifications - 1) {
					_nextButton.setVisibility(View.VISIBLE);
					_nextButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Common.customPerformHapticFeedback(mContext, 1);
							_notificationViewPager.showNext();
						}
					});
				}
				else {
					_nextButton.setVisibility(View.INVISIBLE);
				}
			}
			else {
				_previousButton.setVisibility(View.GONE);
				_nextButton.setVisibility(View.GONE);
			}

			if (isTTSEnabled) {
				_ttsImageButton.setVisibility(View.VISIBLE);
				_ttsImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ttsClick();
					}
				});
			}
			else {
				_ttsImageButton.setVisibility(View.GONE);
			}

			if (isRescheduleEnabled) {
				_rescheduleImageButton.setVisibility(View.VISIBLE);
				_rescheduleImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// reschedule_time is in minutes. The default "60" gives 3600 seconds and
						// 3,600,000 ms from now, passed with method code 3. The snooze path uses
						// code 2.
						long seconds = Long.parseLong(mPreferences.getString("reschedule_time", "60")) * 60; 
						long rescheduleTime = seconds * 1000;
						reschedule(System.currentTimeMillis() + rescheduleTime, 3);
					}
				});
			}
			else {
				_rescheduleImageButton.setVisibility(View.GONE);
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setupViewHeaderButtons() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Applies font and height settings to the text buttons, then dispatches on type to label and
	 * wire the buttons, then adds icons and the dismiss long-press action. The icons must follow
	 * the type step, because both assume the same button roles.
	 */
	private void setupViewButtons() {
		try {
			if (!_usingImageButtons) {
				float fontSize = Float.parseFloat(mPreferences.getString("button_font_size", "14"));
				_button1.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				_button2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				_button3.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

				if (mPreferences.getBoolean("bold_button_text", false)) {
					_button1.setTypeface(null, Typeface.BOLD);
					_button2.setTypeface(null, Typeface.BOLD);
					_button3.setTypeface(null, Typeface.BOLD);
				}
				else {
					_button1.setTypeface(null, Typeface.NORMAL);
					_button2.setTypeface(null, Typeface.NORMAL);
					_button3.setTypeface(null, Typeface.NORMAL);
				}

				int minButtonHeight = _notificationTheme.getButtonMinHeight();
				if (minButtonHeight > 0) {
					_button1.setMinHeight(minButtonHeight);
					_button2.setMinHeight(minButtonHeight);
					_button3.setMinHeight(minButtonHeight);
				}
			}

			// SMS and MMS share one wiring, and any type not listed gets no button listeners.
			switch (_notificationType) {
				case 0: setupViewPhoneButtons(); break;
				case 1: setupViewSMSButtons(); break;
				case 2: setupViewSMSButtons(); break;
				case 3: setupViewCalendarButtons(); break;
				case 4: setupViewK9Buttons(); break;
				case 1000: setupViewGenericButtons(); break;
			}

			// Button 1 is dismiss in every type, so the icon and long-press steps can target it
			// without checking the type.
			setupButtonIcons();
			setupDismissButtonLongClickAction();
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setupViewButtons() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Missed calls use dismiss and call only, so the third button and its divider are always
	 * hidden. Each remaining button is removed when its missed_call_display_* preference is off.
	 */
	private void setupViewPhoneButtons() {
		try {
			// A count action of 0, the default, leaves the count text with no tap handler. Any
			// positive value is passed to the Notification when the count is tapped.
			final int notificationCountAction = Integer.parseInt(mPreferences.getString("missed_call_notification_count_action", "0"));
			if (notificationCountAction > 0) {
				if (!_hideNotificationCount) {
					_notificationCountTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							notificationCountClick(notificationCountAction);
						}
				   });
				}
			}
			if (_usingImageButtons) {
				_imageButton3.setVisibility(View.GONE);
				if (_isHoloTheme) {
					_imageButtonDivider2.setVisibility(View.GONE);
				}

				if (mPreferences.getBoolean("missed_call_display_dismiss_button", true)) {
					_imageButton1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { dismiss(); }
					});
				}
				else {
					_imageButton1.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_imageButtonDivider1.setVisibility(View.GONE);
					}
				}

				if (mPreferences.getBoolean("missed_call_display_call_button", true)) {
					_imageButton2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { call(); }
					});
				}
				else {
					_imageButton2.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_imageButtonDivider1.setVisibility(View.GONE);
					}
				}
			}
			else {
				_button3.setVisibility(View.GONE);
				if (_isHoloTheme) {
					_buttonDivider2.setVisibility(View.GONE);
				}
	
				_button1.setText(R.string.dismiss);
				if (mPreferences.getBoolean("missed_call_display_dismiss_button", true)) {
					_button1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { dismiss(); }
					});
				}
				else {
					_button1.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_buttonDivider1.setVisibility(View.GONE);
					}
				}
	
				_button2.setText(R.string.call);
				if (mPreferences.getBoolean("missed_call_display_call_button", true)) {
					_button2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { call(); }
					});
				}
				else {
					_button2.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_buttonDivider1.setVisibility(View.GONE);
					}
				}
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setupViewPhoneButtons() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Wires dismiss, delete and reply for SMS and MMS. Delete is hidden on KITKAT and later and
	 * when sms_display_delete_button is off. Reply is hidden when quick reply is shown.
	 */
	private void setupViewSMSButtons() {

		try {
			boolean disableKitKat = false;
			// From KITKAT on, the delete button is always hidden for SMS and MMS, whatever the
			// preference says.
			if (mApiLevel >= VERSION_CODES.KITKAT) {
				disableKitKat = true;
			}

			final int notificationCountAction = Integer.parseInt(mPreferences.getString("sms_notification_count_action", "0"));
			if (notificationCountAction > 0) {
				if (!_hideNotificationCount) {
					_notificationCountTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							notificationCountClick(notificationCountAction);
						}
				   });
				}
			}

			// Reply shows only when sms_display_reply_button is on and quick reply is not
			// displayed. An inline reply box makes the separate reply button redundant.
			boolean displayReplyButton = mPreferences.getBoolean("sms_display_reply_button", true);
			if (displayReplyButton) {
				boolean isQuickReplyEnabled = _notification.displayQuickReply();
				if (isQuickReplyEnabled) {
					displayReplyButton = false;
				}
				else {
					displayReplyButton = true;
				}
			}

			if (_usingImageButtons) {
				if (mPreferences.getBoolean("sms_display_dismiss_button", true)) {
					_imageButton1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { dismiss(); }
					});
				}
				else {
					_imageButton1.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_imageButtonDivider1.setVisibility(View.GONE);
					}
				}

				if (disableKitKat || !mPreferences.getBoolean("sms_display_delete_button", true)) {
					_imageButton2.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_imageButtonDivider2.setVisibility(View.GONE);
					}
				}
				else {
					_imageButton2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { delete(); }
					});
				}

				if (displayReplyButton) {
					_imageButton3.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { reply(); }
					});
				}
				else {
					_imageButton3.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_imageButtonDivider2.setVisibility(View.GONE);
					}
				}
			}
			else {
				_button1.setText(R.string.dismiss);
				if (mPreferences.getBoolean("sms_display_dismiss_button", true)) {
					_button1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { dismiss(); }
					});
				}
				else {
					_button1.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_buttonDivider1.setVisibility(View.GONE);
					}
				}
	
				_button2.setText(R.string.delete);
				if (disableKitKat || !mPreferences.getBoolean("sms_display_delete_button", true)) {
					_button2.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_buttonDivider2.setVisibility(View.GONE);
					}
				}
				else {
					_button2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { delete(); }
					});
				}
	
				_button3.setText(R.string.reply);
				if (displayReplyButton) {
					_button3.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { reply(); }
					});
				}
				else {
					_button3.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_buttonDivider2.setVisibility(View.GONE);
					}
				}
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setupViewSMSButtons() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Calendar events use dismiss and view plus an optional snooze row, so the third button is
	 * always hidden.
	 */
	private void setupViewCalendarButtons() {

		try {
			final int notificationCountAction = Integer.parseInt(mPreferences.getString("calendar_notification_count_action", "0"));
			if (notificationCountAction > 0) {
				if (!_hideNotificationCount) {
					_notificationCountTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							notificationCountClick(notificationCountAction);
						}
				   });
				}
			}

			// The snooze label, spinner and button appear together. The spinner's selection is set
			// later by a delayed post.
			if (mPreferences.getBoolean("calendar_display_snooze_button", true)) {
				_calendarSnoozeTextView.setVisibility(View.VISIBLE);
				_calendarSnoozeSpinner.setVisibility(View.VISIBLE);
				setupCalendarSnoozeSpinner();
				_snoozeImageButton.setVisibility(View.VISIBLE);
				_snoozeImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						snoozeCalendarEvent();
					}
			   });
			}
			else {
				_calendarSnoozeTextView.setVisibility(View.GONE);
				_calendarSnoozeSpinner.setVisibility(View.GONE);
				_snoozeImageButton.setVisibility(View.GONE);
			}

			if (_usingImageButtons) {
				_imageButton3.setVisibility(View.GONE);
				if (_isHoloTheme) {
					_imageButtonDivider2.setVisibility(View.GONE);
				}

				if (mPreferences.getBoolean("calendar_display_dismiss_button", true)) {
					_imageButton1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { dismiss(); }
					});
				}
				else {
					_imageButton1.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_imageButtonDivider1.setVisibility(View.GONE);
					}
				}

				if (mPreferences.getBoolean("calendar_display_view_button", true)) {
					_imageButton2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { view(); }
					});
				}
				else {
					_imageButton2.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_imageButtonDivider1.setVisibility(View.GONE);
					}
				}
			}
			else {
				_button3.setVisibility(View.GONE);
				if (_isHoloTheme) {
					_buttonDivider2.setVisibility(View.GONE);
				}

				_button1.setText(R.string.dismiss);
				if (mPreferences.getBoolean("calendar_display_dismiss_button", true)) {
					_button1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { dismiss(); }
					});
				}
				else {
					_button1.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_buttonDivider1.setVisibility(View.GONE);
					}
				}

				_button2.setText(R.string.view);
				if (mPreferences.getBoolean("calendar_display_view_button", true)) {
					_button2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { view(); }
					});
				}
				else {
					_button2.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_buttonDivider1.setVisibility(View.GONE);
					}
				}
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setupViewCalendarButtons() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Wires dismiss, delete and reply in the same order as SMS, but each button depends only on
	 * its k9_display_* preference, with no API-level rule and no quick-reply check.
	 */
	private void setupViewK9Buttons() {

		try {
			final int notificationCountAction = Integer.parseInt(mPreferences.getString("k9_notification_count_action", "0"));
			if (notificationCountAction > 0) {
				if (!_hideNotificationCount) {
					_notificationCountTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							notificationCountClick(notificationCountAction);
						}
				   });
				}
			}

			if (_usingImageButtons) {
				if (mPreferences.getBoolean("k9_display_dismiss_button", true)) {
					_imageButton1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { dismiss(); }
					});
				}
				else {
					_imageButton1.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_imageButtonDivider1.setVisibility(View.GONE);
					}
				}

				if (mPreferences.getBoolean("k9_display_delete_button", true)) {
					_imageButton2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { delete(); }
					});
				}
				else {
					_imageButton2.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_imageButtonDivider2.setVisibility(View.GONE);
					}
				}

				if (mPreferences.getBoolean("k9_display_reply_button", true)) {
					_imageButton3.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { reply(); }
					});
				}
				else {
					_imageButton3.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_imageButtonDivider2.setVisibility(View.GONE);
					}
				}
			}
			else {
				_button1.setText(R.string.dismiss);
				if (mPreferences.getBoolean("k9_display_dismiss_button", true)) {
					_button1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { dismiss(); }
					});
				}
				else {
					_button1.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_buttonDivider1.setVisibility(View.GONE);
					}
				}
	
				_button2.setText(R.string.delete);
				if (mPreferences.getBoolean("k9_display_delete_button", true)) {
					_button2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { delete(); }
					});
				}
				else {
					_button2.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_buttonDivider2.setVisibility(View.GONE);
					}
				}
	
				_button3.setText(R.string.reply);
				if (mPreferences.getBoolean("k9_display_reply_button", true)) {
					_button3.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { reply(); }
					});
				}
				else {
					_button3.setVisibility(View.GONE);
					if (_isHoloTheme) {
						_buttonDivider2.setVisibility(View.GONE);
					}
				}
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setupViewK9Buttons() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Dismiss is always shown. Delete and view appear only when the Notification carries the
	 * matching PendingIntent, and no preferences apply. Only the text-button row is used, because
	 * setLayoutProperties never selects image buttons for this type.
	 */
	private void setupViewGenericButtons() {
		try {
			_button1.setText(R.string.dismiss);
			_button1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { dismiss(); }
			});

			_button2.setText(R.string.delete);

			PendingIntent intent = _notification.getDeletePendingIntent();
			if (intent != null) {
				_button2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) { delete(); }
				});
			}
			else {
				_button2.setVisibility(View.GONE);
				if (_isHoloTheme) {
					_buttonDivider2.setVisibility(View.GONE);
				}
			}

			_button3.setText(R.string.view);

			intent = _notification.getViewPendingIntent();
			if (intent != null) {
				_button3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) { view(); }
				});
			}
			else {
				_button3.setVisibility(View.GONE);
				if (_isHoloTheme) {
					_buttonDivider2.setVisibility(View.GONE);
				}
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setupViewGenericButtons() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Sets themed icons on the buttons in their type roles: dismiss on button 1, then call, delete
	 * or view on button 2 and reply on button 3. It does nothing for style "2" or generic
	 * notifications, whose buttons stay text-only.
	 */
	private void setupButtonIcons() {
		try {
			Drawable dismissButtonDrawable = null;
			Drawable deleteButtonDrawable = null;
			Drawable replySMSButtonDrawable = null;
			Drawable callButtonDrawable = null;
			Drawable replyEmailButtonDrawable = null;
			Drawable viewCalendarButtonDrawable = null;
			Drawable snoozeCalendarButtonDrawable = null;

			String buttonDisplayStyle = mPreferences.getString("button_display_style", "0");
			if (buttonDisplayStyle.equals("2") || _notificationType == 1000) {
				return;
			}
			
			dismissButtonDrawable = _notificationTheme.getDismissButtonIcon();
			deleteButtonDrawable = _notificationTheme.getDeleteButtonIcon();
			callButtonDrawable = _notificationTheme.getCallButtonIcon();
			replySMSButtonDrawable = _notificationTheme.getReplySMSButtonIcon();
			replyEmailButtonDrawable = _notificationTheme.getReplyEmailButtonIcon();
			viewCalendarButtonDrawable = _notificationTheme.getViewCalendarButtonIcon();
			snoozeCalendarButtonDrawable = _notificationTheme.getSnoozeCalendarButtonIcon();  

			// Image buttons get the icon as their image, and text buttons get it as a left
			// compound drawable beside the label.
			if (_usingImageButtons) {
				_imageButton1.setImageDrawable(dismissButtonDrawable);
			}
			else {
				_button1.setCompoundDrawablesWithIntrinsicBounds(dismissButtonDrawable, null, null, null);
			}

			switch (_notificationType) {
				case 0:
					if (_usingImageButtons) {
						_imageButton2.setImageDrawable(callButtonDrawable);
					}
					else {
						_button2.setCompoundDrawablesWithIntrinsicBounds(callButtonDrawable, null, null, null);
					}
					break;
				case 1:
					if (_usingImageButtons) {
						_imageButton2.setImageDrawable(deleteButtonDrawable);
						_imageButton3.setImageDrawable(replySMSButtonDrawable);
					}
					else {
						_button2.setCompoundDrawablesWithIntrinsicBounds(deleteButtonDrawable, null, null, null);
						_button3.setCompoundDrawablesWithIntrinsicBounds(replySMSButtonDrawable, null, null, null);
					}
					break;
				case 2:
					if (_usingImageButtons) {
						_imageButton2.setImageDrawable(deleteButtonDrawable);
						_imageButton3.setImageDrawable(replySMSButtonDrawable);
					}
					else {
						_button2.setCompoundDrawablesWithIntrinsicBounds(deleteButtonDrawable, null, null, null);
						_button3.setCompoundDrawablesWithIntrinsicBounds(replySMSButtonDrawable, null, null, null);
					}
					break;
				case 3:
					if (_usingImageButtons) {
						_imageButton2.setImageDrawable(viewCalendarButtonDrawable);
					}
					else {
						_button2.setCompoundDrawablesWithIntrinsicBounds(viewCalendarButtonDrawable, null, null, null);
					}
					// The calendar snooze button gets its icon even if the snooze row was hidden.
					_snoozeImageButton.setImageDrawable(snoozeCalendarButtonDrawable);
					break;
				case 4:
					if (_usingImageButtons) {
						_imageButton2.setImageDrawable(deleteButtonDrawable);
						_imageButton3.setImageDrawable(replyEmailButtonDrawable);
					}
					else {
						_button2.setCompoundDrawablesWithIntrinsicBounds(deleteButtonDrawable, null, null, null);
						_button3.setCompoundDrawablesWithIntrinsicBounds(replyEmailButtonDrawable, null, null, null);
					}
					break;
			}  
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setupButtonIcons() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	private void setupDismissButtonLongClickAction() {
		int longPressDismissButtonAction = 0;

		// Value 1 is handled in setupContextMenus by registering button 1 for the context menu.
		// Any other unlisted value leaves the button with no long-press action. A non-numeric
		// preference throws out of this method, and setupViewButtons logs it.
		longPressDismissButtonAction = Integer.parseInt(mPreferences.getString("long_press_dismiss_button_action", Constants.DISMISS_BUTTON_LONG_PRESS_ACTION_DEFAULT));

		// 0 dismiss all, 2 dismiss same user, 3 dismiss same application
		switch(longPressDismissButtonAction) {
			case 0:
				if (_usingImageButtons) {
					_imageButton1.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
				            // Each variant shows a confirmation dialog, and only OK triggers the
				            // bulk dismissal on the activity.
				            AlertDialog.Builder builder = new AlertDialog.Builder(_notificationFragmentActivity);
				            builder.setIcon(android.R.drawable.ic_dialog_alert);
				            builder.setTitle(mContext.getString(R.string.dismiss_all));
				            builder.setMessage(mContext.getString(R.string.dismiss_all_dialog_text));
				            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
									_notificationFragmentActivity.dismissAllNotifications();
									dialog.dismiss();
				                }
				            })
				            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                     dialog.cancel();
				                 }
				             });
				    		AlertDialog alert = builder.create();
							alert.show();
							// Returning true consumes the long press so it is not also handled as
							// a normal press.
							return true;
						}
					});
				}
				else {
					_button1.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
				            AlertDialog.Builder builder = new AlertDialog.Builder(_notificationFragmentActivity);
				            builder.setIcon(android.R.drawable.ic_dialog_alert);
				            builder.setTitle(mContext.getString(R.string.dismiss_all));
				            builder.setMessage(mContext.getString(R.string.dismiss_all_dialog_text));
				            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
									_notificationFragmentActivity.dismissAllNotifications();
									dialog.dismiss();
				                }
				            })
				            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                     dialog.cancel();
				                 }
				             });
				    		AlertDialog alert = builder.create();
							alert.show();
							return true;
						}
					});
				}
			break;
			case 3:
				if (_usingImageButtons) {
					_imageButton1.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
				            AlertDialog.Builder builder = new AlertDialog.Builder(_notificationFragmentActivity);
				            builder.setIcon(android.R.drawable.ic_dialog_alert);
				            builder.setTitle(mContext.getString(R.string.dismiss_all_same_app));
				            builder.setMessage(mContext.getString(R.string.dismiss_all_same_app_dialog_text));
				            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
									_notificationFragmentActivity.dismissAllAppNotifications();
									dialog.dismiss();
				                }
				            })
				            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                     dialog.cancel();
				                 }
				             });
				    		AlertDialog alert = builder.create();
							alert.show();
							return true;
						}
					});
				}
				else {
					_button1.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
				            AlertDialog.Builder builder = new AlertDialog.Builder(_notificationFragmentActivity);
				            builder.setIcon(android.R.drawable.ic_dialog_alert);
				            builder.setTitle(mContext.getString(R.string.dismiss_all_same_app));
				            builder.setMessage(mContext.getString(R.string.dismiss_all_same_app_dialog_text));
				            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
									_notificationFragmentActivity.dismissAllAppNotifications();
									dialog.dismiss();
				                }
				            })
				            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                     dialog.cancel();
				                 }
				             });
				    		AlertDialog alert = builder.create();
							alert.show();
							return true;
						}
					});
				}
				break;
			case 2:
				if (_usingImageButtons) {
					_imageButton1.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
				            AlertDialog.Builder builder = new AlertDialog.Builder(_notificationFragmentActivity);
				            builder.setIcon(android.R.drawable.ic_dialog_alert);
				            builder.setTitle(mContext.getString(R.string.dismiss_all_same_user));
				            builder.setMessage(mContext.getString(R.string.dismiss_all_same_user_dialog_text));
				            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
									_notificationFragmentActivity.dismissAllUserNotifications();
									dialog.dismiss();
				                }
				            })
				            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                     dialog.cancel();
				                 }
				             });
				    		AlertDialog alert = builder.create();
							alert.show();
							return true;
						}
					});
				}
				else {
					_button1.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
				            AlertDialog.Builder builder = new AlertDialog.Builder(_notificationFragmentActivity);
				            builder.setIcon(android.R.drawable.ic_dialog_alert);
				            builder.setTitle(mContext.getString(R.string.dismiss_all_same_user));
				            builder.setMessage(mContext.getString(R.string.dismiss_all_same_user_dialog_text));
				            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
									_notificationFragmentActivity.dismissAllUserNotifications();
									dialog.dismiss();
				                }
				            })
				            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                     dialog.cancel();
				                 }
				             });
				    		AlertDialog alert = builder.create();
							alert.show();
							return true;
						}
					});
				}
				break;
		}
	}

	/**
	 * Fills the contact, number, photo, body and header text from the Notification and the display
	 * preferences. It then applies type-specific privacy and hiding rules, which can override the
	 * visibility chosen earlier. The header info and context menus are set last.
	 */
	private void populateViewInfo() {
		try {
			boolean displayContactName = false;
			boolean displayContactNumber = false;
			boolean displayContactPhoto = false;

			String contactName = _notification.getContactName();
			String address = _notification.getSentFromAddress();
			long contactId = _notification.getContactId();
			String title = _notification.getTitle();

			// A missing or empty title falls back to the localized "unknown" string. Calendar
			// events show the title in the name slot.
			if ((title == null) || (title.equals(""))) {
				title = mContext.getString(R.string.unknown);
			}

			if (mPreferences.getBoolean("display_notification_body", true)) {
				_notificationDetailsTextView.setVisibility(View.VISIBLE);
				setNotificationMessage();

				// Uses the raw preference value, not the landscape-reduced value from the
				// no-argument overload.
				setNotificationBodyMaxLines(Integer.parseInt(mPreferences.getString("notification_body_max_lines", "5")));

				float fontSize = Float.parseFloat(mPreferences.getString("notification_body_font_size", "14")); 
				_notificationDetailsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

				if (mPreferences.getBoolean("bold_notification_body", false)) {
					_notificationDetailsTextView.setTypeface(null, Typeface.BOLD);
				}
				else {
					_notificationDetailsTextView.setTypeface(null, Typeface.NORMAL);
				}

			}
			else {
				_notificationDetailsTextView.setVisibility(View.GONE);
			}

			// When the source app's layout was inflated, it replaces the plain body text.
			if ((_notificationType == 1000) && _isUsingContentView) {
				_notificationDetailsTextView.setVisibility(View.GONE);
			}

			// Calendar events show only the title. Number and photo are removed, and the info
			// padding is cleared so the title sits flush.
			if (_notificationType == 3) {
				_contactNameTextView.setText(title);
				_contactNumberTextView.setVisibility(View.GONE);
				_contactPhotoViewSwitcher.setVisibility(View.GONE);
				_contactInfoLinearLayout.setPadding(0, 0, 0, 0);
			}
			else {
				// A non-empty name is shown unless it equals "unknown" and
				// hide_unknown_contact_name is on. For generic notifications, a missing or
				// "unknown" name is never shown.
				if (mPreferences.getBoolean("display_contact_name", true)){
					if (contactName != null && !contactName.equals("")) {
						if (contactName.equals(mContext.getString(R.string.unknown))) {
							if (!mPreferences.getBoolean("hide_unknown_contact_name", false)) {
								displayContactName = true;
							}
						}
						else {
							displayContactName = true;
						}
					}
					if (_notificationType == 1000) {
						if ((contactName == null) || (contactName.equals( "")) || (contactName.equals(mContext.getString(R.string.unknown)))) {
							displayContactName = false;
						}
					}
				}

				if (displayContactName) {
					_contactNameTextView.setText(contactName);
					float fontSize = Float.parseFloat(mPreferences.getString("contact_name_font_size", "22")); 
					_contactNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

					if (mPreferences.getBoolean("bold_contact_name", false)) {
						_contactNameTextView.setTypeface(null, Typeface.BOLD);
					}
					else {
						_contactNameTextView.setTypeface(null, Typeface.NORMAL);
					}

					int position = Gravity.LEFT;
					if (mPreferences.getBoolean("center_align_contact_name", false)) {
						position = Gravity.CENTER_HORIZONTAL;
					}

					_contactNameTextView.setGravity(position);
					_contactNameTextView.setVisibility(View.VISIBLE);
				}
				else {
					_contactNameTextView.setVisibility(View.GONE);
				}

				// A number is shown only when an address exists. For unknown contacts,
				// display_unknown_contact_number decides. Generic notifications drop an empty or
				// "unknown" address.
				if (mPreferences.getBoolean("display_contact_number", true)) {
					displayContactNumber = true;
					if (address == null || address.equals("")) {
						displayContactNumber = false;
					}
					else {
						if (mContext.getString(R.string.unknown).equals(contactName)) {
							displayContactNumber = mPreferences.getBoolean("display_unknown_contact_number", true);
						}
					}
					if (_notificationType == 1000) {
						if ((address == null) || (address.equals( "")) || (address.equals(mContext.getString(R.string.unknown)))) {
							displayContactNumber = false;
						}
					}
				}

				if (_notificationType == 1000 && _isUsingContentView) {
					displayContactNumber = false;
				}

				if (displayContactNumber) {
					// Addresses containing "@" are shown as is. Anything else goes through the
					// user's phone number format.
					if (address.contains("@")) {
						_contactNumberTextView.setText(address);
					}
					else {
						_contactNumberTextView.setText(PhoneNumberFormatPreference.formatPhoneNumber(mContext, address));
					}

					float fontSize = Float.parseFloat(mPreferences.getString("contact_number_font_size", "18")); 
					_contactNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

					if (mPreferences.getBoolean("bold_contact_number", false)) {
						_contactNumberTextView.setTypeface(null, Typeface.BOLD);
					}
					else {
						_contactNumberTextView.setTypeface(null, Typeface.NORMAL);
					}

					int position = Gravity.LEFT;
					if (mPreferences.getBoolean("center_align_contact_number", false)) {
						position = Gravity.CENTER_HORIZONTAL;
					}

					_contactNumberTextView.setGravity(position);
					_contactNumberTextView.setVisibility(View.VISIBLE);
				}
				else {
					_contactNumberTextView.setVisibility(View.GONE);
				}
	
				// An empty or absent contact_photo_padding leaves the padding as it is. Generic
				// notifications show a photo only when they have a contact id other than -1.
				if (mPreferences.getBoolean("display_contact_photo", true)) {
					String padding = mPreferences.getString("contact_photo_padding", null);
					if (padding != null && !padding.equals("")) {
						int i = Integer.parseInt(padding);
						_photoImageView.setPadding(i, i, i, i);
					}

					displayContactPhoto = true;
					if (_notificationType == 1000) {
						if (contactId == -1) {
							displayContactPhoto = false;
						}
					}
				}
	
				if (displayContactPhoto) {
					_contactPhotoViewSwitcher.setVisibility(View.VISIBLE);
					setupQuickContact();
					// The photo is decoded off the UI thread. Until it arrives, the view switcher
					// shows its first child.
					new setNotificationContactImageAsyncTask().execute(_notification.getContactId());
				}
				else {
					_contactPhotoViewSwitcher.setVisibility(View.GONE);
					_contactInfoLinearLayout.setPadding(0, 0, 0, 0);
				}
				// Non-calendar types never show the snooze row, even if an earlier step made it
				// visible.
				_calendarSnoozeTextView.setVisibility(View.GONE);
				_calendarSnoozeSpinner.setVisibility(View.GONE);
				_snoozeImageButton.setVisibility(View.GONE);
			}

			String privacyText = null;
			boolean privacyEnabled = false;
			// Missed calls never show a body. The other types either hide the body or replace the
			// whole card content with a single tap-to-view link, depending on their privacy and
			// hide preferences.
			switch(_notificationType) {
				case 0:
					_notificationDetailsTextView.setVisibility(View.GONE);
					if (mPreferences.getBoolean("missed_call_privacy_enabled", false)) {
						privacyEnabled = true;
						privacyText = mContext.getString(R.string.click_to_view_log);
					}
					break;
				case 1:
					if (mPreferences.getBoolean("sms_hide_notification_body_enabled", false)) {
						_notificationDetailsTextView.setVisibility(View.GONE);
					}
					else if (mPreferences.getBoolean("sms_message_privacy_enabled", false)) {
						privacyEnabled = true;
						privacyText = mContext.getString(R.string.click_to_view_message);
					}
					break;
				// Shows either the image scroll view or the plain body, as decided in
				// setNotificationMessage. The hide-body preference then removes the image view.
				case 2:
					if (_useMMSLayout) {
						_notificationDetailsTextView.setVisibility(View.GONE);
						_mmsScrollView.setVisibility(View.VISIBLE);
					}
					else {
						_notificationDetailsTextView.setVisibility(View.VISIBLE);
						_mmsScrollView.setVisibility(View.GONE);
					}

					if (mPreferences.getBoolean("sms_hide_notification_body_enabled", false)) {
						_mmsScrollView.setVisibility(View.GONE);
					}
					else if (mPreferences.getBoolean("sms_message_privacy_enabled", false)) {
						privacyEnabled = true;
						privacyText = mContext.getString(R.string.click_to_view_message);
					}
					break;
				case 3:
					if (mPreferences.getBoolean("calendar_hide_notification_body_enabled", false)) {
						_notificationDetailsTextView.setVisibility(View.GONE);
					}
					else if (mPreferences.getBoolean("calendar_privacy_enabled", false)) {
						privacyEnabled = true;
						privacyText = mContext.getString(R.string.click_to_view_event);
					}
					break;
				case 4:
					if (mPreferences.getBoolean("k9_hide_notification_body_enabled", false)) {
						_notificationDetailsTextView.setVisibility(View.GONE);
					}
					else if (mPreferences.getBoolean("email_message_privacy_enabled", false)) {
						privacyEnabled = true;
						privacyText = mContext.getString(R.string.click_to_view_message);
					}
					break;
			}

			// Privacy mode hides the contact, body, quick reply and snooze views, and shows only a
			// link that calls privacyClick.
			if (privacyEnabled) {
				_contactPhotoViewSwitcher.setVisibility(View.GONE);
				_contactNameTextView.setVisibility(View.GONE);
				_contactNumberTextView.setVisibility(View.GONE);
				_notificationDetailsTextView.setVisibility(View.GONE);
				_quickReplyLinearLayout.setVisibility(View.GONE);
				_calendarSnoozeTextView.setVisibility(View.GONE);
				_calendarSnoozeSpinner.setVisibility(View.GONE);
				_snoozeImageButton.setVisibility(View.GONE);

				_privacyLinkTextView.setVisibility(View.VISIBLE);
				_privacyLinkTextView.setText(privacyText);
				float fontSize = Float.parseFloat(mPreferences.getString("notification_body_font_size", "14")); 
				_privacyLinkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

				_privacyLinkTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						privacyClick();
					}
				});
			}

			setNotificationTypeInfo();
			setupContextMenus();
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.populateViewInfo() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Tapping the photo opens the system quick-contact panel for the lookup key. The tap is
	 * ignored when quick contact is disabled or the key is null or empty.
	 */
	private void setupQuickContact() {
		if (!mPreferences.getBoolean("disable_quick_contact", false)) {
			final String lookupKey = _notification.getLookupKey();
			if (lookupKey != null && !lookupKey.equals("")) {
				_photoImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Common.customPerformHapticFeedback(mContext, 1);
						_notification.cancelReminder();
						try {
							// Launch failures are only logged, so a missing contact does not crash
							// the card.
							ContactsContract.QuickContact.showQuickContact(mContext, _photoImageView, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey), ContactsContract.QuickContact.MODE_MEDIUM, null);
						}
						catch (Exception ex) { Log.e(mContext, "Contact Photo Clicked ContactsContract.QuickContact.showQuickContact() Error: " + android.util.Log.getStackTraceString(ex)); }
					}
				});
			}
		}
	}

	/**
	 * Chooses the body text for the type and, for MMS, loads the images into a scroll view. The
	 * text is set through posted runnables, rendered as HTML or as escaped plain text, with emoji
	 * conversion when emoticons are enabled.
	 */
	private void setNotificationMessage() {
		try {
			String notificationString = null;
			TextView notificationBodyTextView = null;

			if (mPreferences.getBoolean("display_notification_body", true)) {
				final boolean displayHTML = mPreferences.getBoolean("notification_body_display_html", true);
				boolean emoticonsEnabled = mPreferences.getBoolean("emoticons_enabled", true);

				// Missed calls and unknown types return here without touching the body, and
				// generic notifications return when their own layout is shown.
				switch(_notificationType) {
					case 1:
						if (displayHTML) {
							notificationString = Common.encodeCommonUnusedEmoticons(_notification.getMessage());
						}
						else {
							notificationString = _notification.getMessage();
						}
						break;
					// MMS images and text are loaded only when neither the hide-body nor the
					// privacy preference is on. Otherwise the body text stays empty.
					case 2:
						boolean displayMessage = true;
						if (mPreferences.getBoolean("sms_hide_notification_body_enabled", false)) {
							displayMessage = false;
						}
						else if (mPreferences.getBoolean("sms_message_privacy_enabled", false)) {
							displayMessage = false;
						}

						if (displayMessage) {
							// A null array means no images were found. The card then falls back to
							// the plain body view and _useMMSLayout stays false.
							Bitmap[] bitmaps = SMSCommon.getAllMMSImages(mContext, _notification.getMessageId());
							if (bitmaps != null) {
								for (Bitmap bitmap : bitmaps) {
									ImageView imageView = new ImageView(mContext);
									Bitmap resizedBitmap = getResizedMMSBitmap(bitmap);
									if (resizedBitmap != null) {
										imageView.setImageBitmap(resizedBitmap);
										LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
										if (mPreferences.getBoolean("center_align_body_text", false)) {
											linearLayoutParams.gravity = Gravity.CENTER;
										}
										else {
											linearLayoutParams.gravity = Gravity.LEFT;
										}
										linearLayoutParams.setMargins(0, 10, 0, 5);
										imageView.setLayoutParams(linearLayoutParams);
										// Each image is inserted at index 0, so they appear in
										// reverse order. Images A, B and C end up as C, B, A above
										// the text.
										_mmsLinearLayout.addView(imageView, 0);
									}
								}
								setMMSScrollViewHeight();
								_useMMSLayout = true;
							}
							else {
								_useMMSLayout = false;
								_mmsScrollView.setVisibility(View.GONE);
								_notificationDetailsTextView.setVisibility(View.VISIBLE);
							}
	
							// Even when images are shown, the MMS text is still chosen. Below it
							// goes into the mms_text_view inside the image layout.
							if (displayHTML) {
								notificationString = Common.encodeCommonUnusedEmoticons(_notification.getMessage());
							}
							else {
								notificationString = _notification.getMessage();
							}
	
							// Reuses the privacy link to offer the complete MMS message. It may be
							// overwritten if privacy mode is applied later in populateViewInfo.
							if (mPreferences.getBoolean("mms_display_message_button", true)) {
								_privacyLinkTextView.setVisibility(View.VISIBLE);
								_privacyLinkTextView.setText(mContext.getString(R.string.view_complete_mms_message));
								float fontSize = Float.parseFloat(mPreferences.getString("notification_body_font_size", "14")); 
								_privacyLinkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
	
								_privacyLinkTextView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										privacyClick();
									}
								});
							}
						}

						break;
					case 3:
						notificationString = _notification.getMessage();
						break;
					case 4:
						if (displayHTML) {
							notificationString = Common.encodeCommonUnusedEmoticons(_notification.getMessage());
						}
						else {
							notificationString = _notification.getMessage();
						}
						break;
					case 1000:
						if (_isUsingContentView) {
							return;
						}
						if (displayHTML) {
							notificationString = Common.encodeCommonUnusedEmoticons(_notification.getMessage());
						}
						else {
							notificationString = _notification.getMessage();
						}
						break;
					default:
						return;
				}

				// MMS with images writes into the text view inside the image layout, and
				// everything else writes into the normal details view.
				if ((_notificationType == 2) && _useMMSLayout) {
					notificationBodyTextView = (TextView) _mmsLinearLayout.findViewById(R.id.mms_text_view);
				}
				else {
					notificationBodyTextView = (TextView) mNotificationFragmentView.findViewById(R.id.notification_details_text_view);
				}

				final TextView view = notificationBodyTextView;
				if (notificationString != null) {
					final String finalNotificationText = notificationString;
					// Used only for the plain text path: <br/> tags become line separators before
					// the text is HTML escaped, and line breaks become <br/> again after it.
					final String noUnicodeText = finalNotificationText.replace("<br/>", System.getProperty("line.separator"));
					if (emoticonsEnabled) {
						try {
							// Setting the text through post runs it on the UI thread after the
							// view is ready. In the HTML path, emoji image spans are resolved by
							// EmojiCommon.emojiGetter.
							notificationBodyTextView.post(new Runnable() {
				                @Override
				                public void run() {
									if (displayHTML) {
										view.setText(Html.fromHtml(EmojiCommon.convertTextToEmoji(mContext, finalNotificationText), EmojiCommon.emojiGetter, null));
									}
									else {
										// Plain text is HTML-escaped and its line breaks turned
										// back into br tags, so Html.fromHtml shows it literally
										// with its line breaks kept. For example, "a<b\nc" renders
										// as "a<b", then a line break, then "c".
										view.setText(Html.fromHtml(EmojiCommon.convertTextToEmoji(mContext, TextUtils.htmlEncode(noUnicodeText).replace("\n", "<br/>")), EmojiCommon.emojiGetter, null));
									}
				                }
				            });
						}
						catch (Exception ex) {
							// If posting the emoji version fails, the same text is posted without
							// emoji conversion. As a last resort the raw string is set directly.
							Log.e(mContext, "NotificationFragment.setNotificationMessage() EMOJI LOADING ERROR: " + android.util.Log.getStackTraceString(ex));
							try {
									notificationBodyTextView.post(new Runnable() {
					                @Override
					                public void run() {
										if (displayHTML) {
											view.setText(Html.fromHtml(finalNotificationText));
										}
										else {
											view.setText(Html.fromHtml(TextUtils.htmlEncode(noUnicodeText).replace("\n", "<br/>")));
										}
					                }
					            });
							}
							catch (Exception ex2) {
								Log.e(mContext, "NotificationFragment.setNotificationMessage() NotificationBodyTextView.setText() ERROR: " + android.util.Log.getStackTraceString(ex2));
								notificationBodyTextView.setText(finalNotificationText);
							}
						}
					}
					else {
						try {
							notificationBodyTextView.post(new Runnable() {
				                @Override
				                public void run() {
									if (displayHTML) {
										view.setText(Html.fromHtml(finalNotificationText));
									}
									else {
										view.setText(Html.fromHtml(TextUtils.htmlEncode(noUnicodeText).replace("\n", "<br/>")));
									}
				                }
				            });
						}
						catch (Exception ex) {
							Log.e(mContext, "NotificationFragment.setNotificationMessage() NotificationBodyTextView.setText() ERROR: " + android.util.Log.getStackTraceString(ex));
							notificationBodyTextView.setText(finalNotificationText);
						}
					}
				}
				
				// Posted after the text runnables so the body starts at the top after the new text
				// is laid out.
				notificationBodyTextView.post(new Runnable() {
	                @Override
	                public void run() {
	                    view.scrollTo(0, 0);
	                }
	            });

				int position = Gravity.LEFT;
				if (mPreferences.getBoolean("center_align_body_text", false)) {
					position = Gravity.CENTER_HORIZONTAL;
				}
				notificationBodyTextView.setGravity(position);
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.setNotificationMessage() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * Writes the header line, such as "message at 9:41 pm", with the type's icon, or hides it when
	 * display_notification_type_info is off. The time is formatted and then lower-cased.
	 */
	private void setNotificationTypeInfo() {
		if (mPreferences.getBoolean("display_notification_type_info", true)) {
			Drawable icon = null;
			String notificationText = "";
			String time = Common.formatTimestamp(mContext, _notification.getTimeStamp());
			// Lower-casing with Locale.US turns "9:41 PM" into "9:41 pm" whatever the device
			// locale is.
			time = time.toLowerCase(Locale.US);

			switch (_notificationType) {
				case 0:
					icon = _notificationTheme.getIconDrawableMissedCall();
					notificationText = mContext.getString(R.string.missed_call_at_text, time);
					break;
				case 1:
					icon = _notificationTheme.getIconDrawableSMS();
					notificationText = mContext.getString(R.string.message_at_text, time);
					break;
				case 2:
					icon = _notificationTheme.getIconDrawableSMS();
					notificationText = mContext.getString(R.string.message_at_text, time);
					break;
				case 3:
					icon = _notificationTheme.getIconDrawableCalendar();
					notificationText = mContext.getString(R.string.calendar_event_text);
					break;
				case 4:
					icon = _notificationTheme.getIconDrawableEmail();
					notificationText = mContext.getString(R.string.email_at_text, time);
					break;
				case 1000:
					// Generic notifications show the source app's resized package icon, wrapped as
					// a drawable for the compound slot.
					icon = new BitmapDrawable(mContext.getResources(), Common.getResizedPackageIcon(mContext, _notification.getPackageName()));
					notificationText = mContext.getString(R.string.message_at_text, time);
					
					break;
			}

			_notificationInfoTextView.setVisibility(View.VISIBLE);
			float fontSize = Float.parseFloat(mPreferences.getString("notification_type_info_font_size", "14")); 
			_notificationInfoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

			_notificationInfoTextView.setText(notificationText);

			int position = Gravity.LEFT;
			// Generic notifications make the line fill the width and center it through text
			// gravity. The other types wrap the text and center the view through layout gravity
			// instead.
			if (_notificationType == 1000) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.LEFT;
				_notificationInfoTextView.setLayoutParams(params);

				if (mPreferences.getBoolean("center_align_notification_type_info", false)) {
					position = Gravity.CENTER_HORIZONTAL;
				}
			}
			else {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if (mPreferences.getBoolean("center_align_notification_type_info", false)) {
					params.gravity = Gravity.CENTER_HORIZONTAL;
				}
				else {
					params.gravity = Gravity.LEFT;
				}
				_notificationInfoTextView.setLayoutParams(params);
			}
			_notificationInfoTextView.setGravity(position | Gravity.CENTER_VERTICAL);

			if (mPreferences.getBoolean("bold_notification_type_info", false)) {
				_notificationInfoTextView.setTypeface(null, Typeface.BOLD);
			}
			else {
				_notificationInfoTextView.setTypeface(null, Typeface.NORMAL);
			}

			// Icons may be turned off separately. A null icon, as for an unknown type, leaves the
			// text without a drawable.
			if (mPreferences.getBoolean("display_notification_type_info_icon", true) && (icon != null)) {
				_notificationInfoTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				_notificationInfoTextView.setCompoundDrawablePadding(5);
			}
		}
		else {
			_notificationInfoTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Registers the contact panel for the activity's context menu unless disable_context_menu is
	 * on. It registers button 1 as well when the long-press preference is 1.
	 */
	private void setupContextMenus() {
		if (!mPreferences.getBoolean("disable_context_menu", false)) {
			 _notificationFragmentActivity.registerForContextMenu(_contactLinearLayout);
		}

		int longPressDismissButtonAction = 0;
		longPressDismissButtonAction = Integer.parseInt(mPreferences.getString("long_press_dismiss_button_action", Constants.DISMISS_BUTTON_LONG_PRESS_ACTION_DEFAULT));

		// 1: long press on the dismiss button opens the context menu
		if (longPressDismissButtonAction == 1) {
			_notificationFragmentActivity.registerForContextMenu(_button1);
		}
	}

	/**
	 * Runs on the AsyncTask's background thread. It uses the contact's photo when there is one,
	 * otherwise the user-selected placeholder, and passes contact_photo_size (default 100) as both
	 * width and height. Any error gives null.
	 */
	private Bitmap getNotificationContactImage(long contactId) {
		Bitmap returnBitmap = null;
		try {
			int width = Integer.parseInt(mPreferences.getString("contact_photo_size", "100"));
			Bitmap bitmap = getContactImage(contactId);
			if (bitmap != null) {
				returnBitmap = Common.getProcessedBitmap(bitmap, 5, true, mPreferences.getBoolean("round_contact_photo_corners", false), width, width);
			}
			else {
				// contact_placeholder (default "1") is converted to a drawable resource id by the
				// theme class and decoded from the app's resources.
				String placeholderType = mPreferences.getString("contact_placeholder", "1");
				bitmap = BitmapFactory.decodeResource(mContext.getResources(), NotificationTheme.getContactPhotoPlaceholderResourceId(Integer.parseInt(placeholderType)));
				returnBitmap = Common.getProcessedBitmap(bitmap, 5, true, mPreferences.getBoolean("round_contact_photo_corners", false), width, width);
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.getNotificationContactImage() ERROR: " + android.util.Log.getStackTraceString(ex));
			returnBitmap = null;
		}
		return returnBitmap;
	}

	/**
	 * Returns null without querying for a negative contact id, and also when the contact has no
	 * photo or decoding fails. The stream is closed after decoding.
	 */
	private Bitmap getContactImage(long contactId) {
		try {
			InputStream inputStream = null;
			Uri uri = null;
			Bitmap bitmap = null;
			if (contactId < 0) {
				Log.i(mContext, "NotificationFragment.getContactImage() ContactId < 0. Exiting...");
			}
			else {
				uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
				inputStream = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), uri);
				bitmap = BitmapFactory.decodeStream(inputStream);
				if (inputStream != null) {
					inputStream.close();
				}
				if (bitmap != null) {
					return bitmap;
				}
			}
		}
		catch (Exception ex) {
			Log.e(mContext, "NotificationFragment.getContactImage() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
		return null;
	}

	/**
	 * Selects the spinner entry matching calendar_reminder_interval after a 500 ms delay. The two
	 * arrays are parallel by index, so the minute value found at index i maps to the label at i,
	 * whose position is then looked up in the spinner's adapter. If no value matches, the
	 * selection is left unchanged.
	 */
	private void setupCalendarSnoozeSpinner(){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				String[] displayArray = mContext.getResources().getStringArray(R.array.reminder_options);
				String[] valuesArray  = mContext.getResources().getStringArray(R.array.reminder_values);

				// The default interval is 10 minutes. The loop stops at the first matching value.
				int interval = Integer.parseInt(mPreferences.getString("calendar_reminder_interval", "10"));

				int count = valuesArray.length;
				for (int i = 0; i < count; i++) {
					if (Integer.parseInt(valuesArray[i]) == interval) {
						@SuppressWarnings("unchecked")
						ArrayAdapter<String> calendarSnoozeSpinnerArrayAdapter = (ArrayAdapter<String>) _calendarSnoozeSpinner.getAdapter();

						int position = calendarSnoozeSpinnerArrayAdapter.getPosition(displayArray[i]);
						_calendarSnoozeSpinner.setSelection(position);
						break;
					}
				}
			}
		}, 500);
	}

	/**
	 * Cancels the pending reminder, maps the selected label back to minutes through the parallel
	 * arrays, and reschedules with method code 2. A label not found in the array does nothing
	 * after the cancel.
	 */
	private void snoozeCalendarEvent() {
		Common.customPerformHapticFeedback(mContext, 1);
		_notification.cancelReminder();
		String value = _calendarSnoozeSpinner.getSelectedItem().toString();

		String[] displayArray = mContext.getResources().getStringArray(R.array.reminder_options);
		String[] valuesArray  = mContext.getResources().getStringArray(R.array.reminder_values);

		int count = displayArray.length;
		for (int i = 0; i < count; i++) {
			if (displayArray[i].equals(value)) {
				// Minutes to milliseconds. A value of "10" gives 10 × 60 × 1000 = 600,000 ms from
				// now.
				long milliseconds = (Integer.parseInt(valuesArray[i]) * 60) * 1000;
				reschedule(System.currentTimeMillis() + milliseconds, 2);
				break;
			}
		}
	}

	/**
	 * Only SMS and MMS can show quick reply, and only when the Notification allows it. The
	 * keyboard listener is added only together with it.
	 */
	private void setupQuickReply() {
		switch (_notificationType) {
			case 0: _quickReplyLinearLayout.setVisibility(View.GONE); break;
			case 1:
				if (_notification.displayQuickReply()) {
					setupQuickReplySMS();
					setKeyboardListener();
				}
				else {
					_quickReplyLinearLayout.setVisibility(View.GONE);
				}
			break;
			case 2:
				if (_notification.displayQuickReply()) {
					setupQuickReplySMS();
					setKeyboardListener();
				}
				else {
					_quickReplyLinearLayout.setVisibility(View.GONE);
				}
			break;
			case 3: _quickReplyLinearLayout.setVisibility(View.GONE); break;
			case 4: _quickReplyLinearLayout.setVisibility(View.GONE); break;
			case 1000: _quickReplyLinearLayout.setVisibility(View.GONE); break;
			default: _quickReplyLinearLayout.setVisibility(View.GONE); break;
		}
	}

	/**
	 * Shows the reply panel, then attaches the text watcher and the speech and send handlers.
	 */
	private void setupQuickReplySMS() {
		_quickReplyLinearLayout.setVisibility(View.VISIBLE);
		setupQuickReplyEditText();
		setupQuickReplyButtons();
	}

	/**
	 * Adds a text watcher for SMS or MMS. The watcher stores each edit in the view pager for this
	 * position, resets the screen timeout, and shows the character count as remaining/completed
	 * 160-character blocks when that preference is on.
	 */
	private void setupQuickReplyEditText() {
		final boolean displayCharacterCount = mPreferences.getBoolean("display_character_count", true);

		if (displayCharacterCount) {
			_quickReplyCharacterCountTextView.setVisibility(View.VISIBLE);
		}
		else {
			_quickReplyCharacterCountTextView.setVisibility(View.GONE);
		}

		switch (_notificationType) {
			case 1:
				TextWatcher textWatcherSMS = new TextWatcher() {
					public void afterTextChanged(Editable s) {
						String text = s.toString();
						// The pager keeps the draft per position, so text typed on this card is
						// kept by the pager, not only by the EditText.
						_notificationViewPager.setQuickReplyText(_position, text);
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						// Each keystroke calls setScreenTimeoutAlarm, so typing keeps renewing the
						// screen timeout.
						ScreenManagementService.setScreenTimeoutAlarm(mContext);
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if (displayCharacterCount) {
							int totalCharacters = s.length();
							// 170 characters give 170 / 160 = 1 full block and 160 - (170 - 160) =
							// 150 remaining, shown as "150/1". An empty box shows "160/0", and
							// exactly 160 characters show "160/1".
							int messageCount = totalCharacters / 160;
							int charactersRemaining = 160 - (totalCharacters - (messageCount * 160));
							String characterCount = String.valueOf(charactersRemaining) + "/" + String.valueOf(messageCount);
							_quickReplyCharacterCountTextView.setText(characterCount);
						}
					}
				};
				_messageEditText.addTextChangedListener(textWatcherSMS);
				break;
			case 2:
				// Same counting and storing as the SMS watcher, attached when the type is MMS.
				TextWatcher textWatcherMMS = new TextWatcher() {
					public void afterTextChanged(Editable s) {
						String text = s.toString();
						_notificationViewPager.setQuickReplyText(_position, text);
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						ScreenManagementService.setScreenTimeoutAlarm(mContext);
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if (displayCharacterCount) {
							int totalCharacters = s.length();
							int messageCount = totalCharacters / 160;
							int charactersRemaining = 160 - (totalCharacters - (messageCount * 160));
							String characterCount = String.valueOf(charactersRemaining) + "/" + String.valueOf(messageCount);
							_quickReplyCharacterCountTextView.setText(characterCount);
						}
					}
				};
				_messageEditText.addTextChangedListener(textWatcherMMS);
				break;
		}
	}

	/**
	 * The speech button starts recognition through the activity, whose result comes back through
	 * setQuickReplyText. The send button is disabled before sending so a second tap cannot send
	 * twice.
	 */
	private void setupQuickReplyButtons() {
		_sttImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sttClick();
			}
	   });
		_sendImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_sendImageButton.setEnabled(false);
				sendQuickReply();
			}
	   });
	}

	/**
	 * Adds a global layout listener only when at least one panel should hide while the keyboard is
	 * open. In portrait, the chosen panels are hidden when the keyboard appears and restored when
	 * it goes.
	 */
	private void setKeyboardListener() {
		final boolean hideHeaderPanel = mPreferences.getBoolean("quick_reply_hide_header_panel", false);
		final boolean hideContactPanel = mPreferences.getBoolean("quick_reply_hide_contact_panel", false);
		final boolean hideButtonPanel = mPreferences.getBoolean("quick_reply_hide_button_panel", false);

		if (hideHeaderPanel || hideContactPanel || hideButtonPanel) {
			_notificationWindowLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int orientation = mContext.getResources().getConfiguration().orientation;
					Rect r = new Rect();
					_notificationWindowLinearLayout.getWindowVisibleDisplayFrame(r);
					// With a root view 1920 px tall and a visible frame of 1100 px, the difference
					// is 820, so the keyboard counts as shown.
					int bodyHeight = r.bottom - r.top;
					int notificationLayoutHeight = _notificationWindowLinearLayout.getRootView().getHeight();

					int heightDifference = notificationLayoutHeight - bodyHeight;
					if (heightDifference > 200) { // a height loss above 200px is taken as the soft keyboard being shown
						// The flag makes the change happen once per keyboard appearance, even
						// though layout passes repeat.
						if (!_softKeyboardOnScreen) {
							_softKeyboardOnScreen = true;
							// In landscape the flag still changes, but the panels are left as they
							// are.
							if (orientation == Configuration.ORIENTATION_PORTRAIT) {
								if (hideHeaderPanel) {
									_headerRelativeLayout.setVisibility(View.GONE);
								}
								if (hideContactPanel) {
									_contactLinearLayout.setVisibility(View.GONE);
								}
								if (hideButtonPanel) {
									_buttonLinearLayout.setVisibility(View.GONE);
									_imageButtonLinearLayout.setVisibility(View.GONE);
								}
							}
						}
					}
					else {
						if (_softKeyboardOnScreen) {
							_softKeyboardOnScreen = false;
							if (orientation == Configuration.ORIENTATION_PORTRAIT) {
								if (hideHeaderPanel) {
									_headerRelativeLayout.setVisibility(View.VISIBLE);
								}
								if (hideContactPanel) {
									_contactLinearLayout.setVisibility(View.VISIBLE);
								}
								if (hideButtonPanel) {
									// The button row is restored from button_display_style,
									// matching the choice made in setLayoutProperties for SMS and
									// MMS.
									String buttonDisplayStyle = mPreferences.getString("button_display_style", "0");
									if (buttonDisplayStyle.equals("1")) {
										_buttonLinearLayout.setVisibility(View.GONE);
										_imageButtonLinearLayout.setVisibility(View.VISIBLE);
									}
									else {
										_buttonLinearLayout.setVisibility(View.VISIBLE);
										_imageButtonLinearLayout.setVisibility(View.GONE);
									}
								}
							}
						}
					}
				}
			});
		}
	}

	private void notificationCountClick(int notificationCountAction) {
		Common.customPerformHapticFeedback(mContext, 1);
		_notification.notificationCountAction(mContext, _notificationFragmentActivity, _notificationViewPager, notificationCountAction);
	}

	/**
	 * The pending reminder is cancelled before text-to-speech starts. STT, snooze and quick
	 * contact do the same.
	 */
	private void ttsClick() {
		Common.customPerformHapticFeedback(mContext, 1);
		_notification.cancelReminder();
		_notificationFragmentActivity.speak();
	}
	
	private void privacyClick() {
		Common.customPerformHapticFeedback(mContext, 1);
		_notification.viewPrivacyAction(mContext, _notificationFragmentActivity, _notificationViewPager);
	}

	private void dismiss() {
		Common.customPerformHapticFeedback(mContext, 1);
		_notification.dismiss(mContext, _notificationViewPager, false);
	}

	private void delete() {
		Common.customPerformHapticFeedback(mContext, 1);
		processDelete();
	}

	/**
	 * Decides whether to confirm and which message to show, then deletes through the Notification.
	 * Generic notifications are deleted without a dialog. Missed calls, calendar events and
	 * unknown types return without deleting.
	 */
	private void processDelete() {
		String message = null;
		boolean confirmDeletion = false;
		switch(_notificationType) {
			case 1: 
				confirmDeletion = mPreferences.getBoolean("confirm_sms_deletion", true);
				// sms_delete_button_action "0" asks about the single message, "1" about the whole
				// thread. Any other value leaves the dialog message null.
				if (mPreferences.getString("sms_delete_button_action", "0").equals("0")) {
					message = mContext.getString(R.string.delete_message_dialog_text);
				}
				else if (mPreferences.getString("sms_delete_button_action", "0").equals("1")) {
					message = mContext.getString(R.string.delete_thread_dialog_text);
				}
				break;
			case 2: 
				confirmDeletion = mPreferences.getBoolean("confirm_sms_deletion", true);
				if (mPreferences.getString("sms_delete_button_action", "0").equals("0")) {
					message = mContext.getString(R.string.delete_message_dialog_text);
				}
				else if (mPreferences.getString("sms_delete_button_action", "0").equals("1")) {
					message = mContext.getString(R.string.delete_thread_dialog_text);
				}
				break;
			case 4:
				confirmDeletion = mPreferences.getBoolean("confirm_k9_deletion", true);
				message = mContext.getString(R.string.delete_email_dialog_text);
				break;
			// Another app's notification is deleted without asking.
			case 1000: break;
			default: return;
		}

		// With confirmation on, deletion happens only when the dialog's delete button is pressed.
		// Cancel leaves the notification in place.
		if (confirmDeletion) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_notificationFragmentActivity);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(mContext.getString(R.string.delete));
            builder.setMessage(message);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
					_notification.delete(mContext, _notificationFragmentActivity, _notificationViewPager);
					dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                     dialog.cancel();
                 }
             });
    		AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			_notification.delete(mContext, _notificationFragmentActivity, _notificationViewPager);
		}
	}

	private void view() {
		Common.customPerformHapticFeedback(mContext, 1);
		_notification.view(mContext, _notificationFragmentActivity, _notificationViewPager);
	}

	private void reply() {
		Common.customPerformHapticFeedback(mContext, 1);
		_notification.reply(mContext, _notificationFragmentActivity, _notificationViewPager);
	}

	private void call() {
		Common.customPerformHapticFeedback(mContext, 1);
		_notification.call(mContext, _notificationFragmentActivity, _notificationViewPager);
	}

	/**
	 * Passes an absolute time in epoch milliseconds and a method code: 3 from the header
	 * reschedule button, 2 from the calendar snooze.
	 */
	private void reschedule(long rescheduledTime, int rescheduleMethod) {
		Common.customPerformHapticFeedback(mContext, 1);
		_notification.reschedule(mContext, _notificationViewPager, rescheduledTime, rescheduleMethod);
	}

	private void sttClick() {
		Common.customPerformHapticFeedback(mContext, 1);
		_notification.cancelReminder();
		_notificationFragmentActivity.startStt();
	}

	/**
	 * Reads the reply, hides the keyboard and clears the box before sending. An empty reply sends
	 * nothing and re-enables the send button, which the click handler had disabled.
	 */
	private void sendQuickReply() {
		Common.customPerformHapticFeedback(mContext, 1);
		String reply = _messageEditText.getText().toString();
		hideSoftKeyboard();
		_messageEditText.getEditableText().clear();
		if (!reply.equals("")) {
			_notification.sendQuickReply(mContext, _notificationViewPager, reply);
		}
		else {
			_sendImageButton.setEnabled(true);
		}
	}

	private void hideSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(_messageEditText.getWindowToken(), 0); 
	}

	/**
	 * Only acts when images are shown. The height is a fraction of the display height: a tenth in
	 * landscape with the MMS message button, a sixth in landscape without it, and a quarter in
	 * portrait. A 1920 px portrait display gives 480 px.
	 */
	private void setMMSScrollViewHeight() {

		if (_useMMSLayout) {
			int displayHeight = mContext.getResources().getDisplayMetrics().heightPixels;
			int scrollViewHeight = 0;
			int orientation = mContext.getResources().getConfiguration().orientation;

			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (mPreferences.getBoolean("mms_display_message_button", true)) {
					scrollViewHeight = displayHeight / 10;
				}
				else {
					scrollViewHeight = displayHeight / 6;
				}
			}
			else {
				scrollViewHeight = displayHeight / 4;
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _mmsScrollView.getLayoutParams();
			params.height = scrollViewHeight;
	
			_mmsScrollView.setLayoutParams(params);
		}
	}

	/**
	 * Target width is a fifth of the display width in landscape and half in portrait, so a 1080 px
	 * portrait display gives 540 px. Common.getResizedBitmap may return null, and the caller then
	 * skips that image.
	 */
	private Bitmap getResizedMMSBitmap(Bitmap bitmap) {
		Bitmap returnBitmap = null;

		int displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		int imageWidth = 0;
		int orientation = mContext.getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			imageWidth = displayWidth / 5;
		}
		else {
			imageWidth = displayWidth / 2;
		}

		returnBitmap = Common.getResizedBitmap(bitmap, imageWidth);
		return returnBitmap;
	}

	/**
	 * Loads the contact photo off the UI thread and shows it afterwards. The padding is cleared
	 * while loading and set to 5 px on the left once the photo is shown.
	 */
	private class setNotificationContactImageAsyncTask extends AsyncTask<Long, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			_contactInfoLinearLayout.setPadding(0, 0, 0, 0);
		}

		@Override
		protected Bitmap doInBackground(Long... params) {
			return getNotificationContactImage(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			_photoImageView.setImageBitmap(result);
			// Switches the view switcher from its first child to the photo view. A null result
			// still switches, with no image set.
			_contactPhotoViewSwitcher.showNext();
			_contactInfoLinearLayout.setPadding(5, 0, 0, 0);
		}
	}
}
