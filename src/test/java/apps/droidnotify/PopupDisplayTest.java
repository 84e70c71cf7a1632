/*
 * Builds the notification popup activity under Robolectric with bundles read from example property
 * files, lets the main looper settle through Host.idle, and then checks views of the pager's
 * active fragment. Preferences are committed to the default shared preferences before start, so
 * the activity built next reads them. Navigation by button, swipe or showNext is followed by show,
 * which recaptures the page root. All view, text, visibility, buttons and centre lookups search
 * that root.
 */
package apps.droidnotify;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import apps.droidnotify.common.Common;
import apps.droidnotify.emoji.EmojiCommon;
import apps.droidnotify.start.Host;
import apps.droidnotify.theme.NotificationTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupDisplayTest {

	/**
	 * Set by the latest start; swipe and the paging checks reach the view pager through it.
	 */
	private ActivityController<NotificationFragmentActivity> controller;
	/**
	 * Root view of the fragment that was active at the last show call; after any paging it must be
	 * refreshed, or lookups search the previous page.
	 */
	private View page;

	/**
	 * Maps a short name to the example file, e.g. "sms" reads examples/sms.properties into a
	 * Bundle.
	 */
	private static Bundle read(String name) throws Exception {
		return Host.readNotification("examples/" + name + ".properties");
	}

	/**
	 * Takes alternating key and value arguments. A Boolean value is stored as a boolean and every
	 * other value is cast to String, so another type throws ClassCastException, and an odd count
	 * throws on pairs[i + 1].
	 */
	private static void pref(Object... pairs) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Host.context()).edit();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Boolean) {
				editor.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
			}
			else {
				editor.putString((String) pairs[i], (String) pairs[i + 1]);
			}
		}
		// commit writes synchronously, so the stored values are on disk before the test goes on to
		// build the activity.
		editor.commit();
	}

	/**
	 * Every bundle travels in one intent under "notificationBundles", in argument order, and setup
	 * drives the activity through create, start and resume. A later start replaces controller and
	 * page with a new activity.
	 */
	private void start(Bundle... bundles) {
		Intent intent = new Intent(Host.context(), NotificationFragmentActivity.class);
		intent.putParcelableArrayListExtra("notificationBundles", new ArrayList<Bundle>(Arrays.asList(bundles)));
		controller = Robolectric.buildActivity(NotificationFragmentActivity.class, intent).setup();
		show();
	}

	/**
	 * Idling first lets pending looper work finish before the active fragment is read.
	 */
	private void show() {
		Host.idle();
		page = controller.get().getNotificationViewPager().getActiveFragment().getView();
	}

	private View view(int id) {
		return page.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private int visibility(int id) {
		return view(id).getVisibility();
	}

	/**
	 * Joins the labels of the three button slots that are shown, in order, each followed by "|".
	 * For example, Dismiss and Call shown gives "Dismiss|Call|", and none gives "". isShown also
	 * needs every ancestor visible, so a hidden button bar yields "".
	 */
	private String buttons() {
		String shown = "";
		for (int id : new int[] { R.id.button_1, R.id.button_2, R.id.button_3 }) {
			shown += view(id).isShown() ? text(id) + "|" : "";
		}
		return shown;
	}

	/**
	 * Samples the middle pixel of the bitmap behind an ImageView, e.g. pixel (50, 50) of a 100 by
	 * 100 bitmap. A drawable that is not a BitmapDrawable throws ClassCastException.
	 */
	private int centre(int id) {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void missedCallShowsContactFormattedNumberPhotoTimeAndCallButtons() throws Exception {
		// Fixes the network country and the 24-hour clock so that the number and time strings
		// expected below have one fixed format.
		shadowOf((TelephonyManager) Host.context().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
		Settings.System.putString(Host.context().getContentResolver(), Settings.System.TIME_12_24, "24");
		// Contact 77 is mapped to the example image, and the bundle's contactId points the popup
		// at it.
		Host.CONTACT_PHOTOS.put(77L, new File("examples/mms_photo.png"));
		Bundle call = read("missed_call");
		call.putLong("contactId", 77);
		// Keeps today's date and sets only the hour and minute, so the info line reads 21:05.
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, 21);
		time.set(Calendar.MINUTE, 5);
		call.putLong("timeStamp", time.getTimeInMillis());
		start(call);
		assertEquals("Alex Martin", text(R.id.contact_name_text_view));
		assertEquals("(212) 555-0123", text(R.id.contact_number_text_view));
		assertEquals("Missed call at 21:05", text(R.id.notification_info_text_view));
		assertSame(view(R.id.contact_photo_image_view), ((ViewSwitcher) view(R.id.contact_photo_view_switcher)).getCurrentView());
		// The displayed bitmap's centre must match the source image's pixel at (60, 40), and its
		// drawable must report an intrinsic width of 100.
		assertEquals(BitmapFactory.decodeStream(new FileInputStream("examples/mms_photo.png")).getPixel(60, 40), centre(R.id.contact_photo_image_view));
		assertEquals(100, ((ImageView) view(R.id.contact_photo_image_view)).getDrawable().getIntrinsicWidth());
		assertEquals("Dismiss|Call|", buttons());
		assertEquals(View.GONE, visibility(R.id.notification_details_text_view));
		assertEquals(View.GONE, visibility(R.id.quickreply_linear_layout));
	}

	@Test
	public void smsShowsEmojiBodyQuickReplyCountAndAllowedButtons() throws Exception {
		start(read("sms"));
		Spanned body = (Spanned) ((TextView) view(R.id.notification_details_text_view)).getText();
		assertEquals("Running late, see you at 7 \uFFFC \uFFFC", body.toString());
		assertEquals(2, body.getSpans(0, body.length(), ImageSpan.class).length);
		assertEquals(View.VISIBLE, visibility(R.id.quickreply_linear_layout));
		assertEquals("160/0", text(R.id.character_count_text_view));
		((EditText) view(R.id.message_edit_text)).setText(new String(new char[170]).replace('\0', 'a'));
		assertEquals("150/1", text(R.id.character_count_text_view));
		assertEquals("Dismiss|", buttons());
		// Second pass: with HTML display off, the tags stay as literal text while ":)" still
		// becomes one image span. With quick reply off, the reply box goes away and a Reply button
		// takes its place.
		pref("notification_body_display_html", false, "quick_reply_enabled", false);
		Bundle sms = read("sms");
		sms.putString("message", "<b>Hi</b> :)");
		start(sms);
		body = (Spanned) ((TextView) view(R.id.notification_details_text_view)).getText();
		assertEquals("<b>Hi</b> \uFFFC", body.toString());
		assertEquals(View.GONE, visibility(R.id.quickreply_linear_layout));
		assertEquals("Dismiss|Reply|", buttons());
	}

	@Test
	public void mmsShowsProviderImagesAboveTextAndTheCompleteMessageLink() throws Exception {
		start(read("mms"));
		// For an MMS the provider image comes first and the text view second, inside a scroll view
		// that replaces the plain details text.
		ViewGroup mms = (ViewGroup) view(R.id.mms_linear_layout);
		assertEquals(View.VISIBLE, visibility(R.id.mms_scroll_view));
		assertEquals(View.GONE, visibility(R.id.notification_details_text_view));
		assertEquals(2, mms.getChildCount());
		assertEquals(160, ((ImageView) mms.getChildAt(0)).getDrawable().getIntrinsicWidth());
		assertEquals(R.id.mms_text_view, mms.getChildAt(1).getId());
		assertEquals("Look at this view!", text(R.id.mms_text_view));
		assertEquals(View.VISIBLE, visibility(R.id.link_text_view));
		assertEquals("View the complete MMS message", text(R.id.link_text_view));
	}

	@Test
	public void calendarShowsTitleEventSnoozeSpinnerAndViewButton() throws Exception {
		// Interval "30" is expected as the spinner's preselected "30 minutes" entry.
		pref("calendar_reminder_interval", "30");
		start(read("calendar"));
		assertEquals("Dentist appointment", text(R.id.contact_name_text_view));
		// The details text holds the event time on the first line and the location on the second.
		assertEquals("Today 3:00 PM - 3:30 PM\n12 Main Street", text(R.id.notification_details_text_view));
		assertEquals("30 minutes", ((Spinner) view(R.id.calendar_snooze_spinner)).getSelectedItem());
		assertTrue(view(R.id.calendar_snooze_spinner).isShown());
		assertTrue(view(R.id.snooze_image_button).isShown());
		assertEquals(View.GONE, visibility(R.id.contact_number_text_view));
		assertEquals(View.GONE, visibility(R.id.contact_photo_view_switcher));
		assertEquals("Dismiss|View|", buttons());
	}

	@Test
	public void emailShowsAddressPlaceholderPhotoAndDeleteReplyButtons() throws Exception {
		// Placeholder choice "2" is checked by comparing the shown photo's centre with pixel (32,
		// 32) of contact_placeholder_2.
		pref("contact_placeholder", "2");
		start(read("email"));
		assertEquals("jo@example.com", text(R.id.contact_number_text_view));
		assertEquals(BitmapFactory.decodeResource(Host.context().getResources(), R.drawable.contact_placeholder_2).getPixel(32, 32), centre(R.id.contact_photo_image_view));
		assertEquals("Dismiss|Delete|Reply|", buttons());
	}

	@Test
	public void appNotificationCopiesItsContentViewAndOffersOnlyItsIntents() throws Exception {
		// Immutable broadcast intent with request code 3, used only as the one action of the built
		// notification.
		PendingIntent intent = PendingIntent.getBroadcast(Host.context(), 3, new Intent("read"), PendingIntent.FLAG_IMMUTABLE);
		Bundle app = read("app");
		// The big content view carries a title, a body, a when-time and an action. The checks
		// below expect only the body text to be copied into the popup.
		app.putParcelable("bigContentView", new android.app.Notification.Builder(Host.context(), "chat").setSmallIcon(R.drawable.icon_sms).setContentTitle("Chat group")
			.setContentText("Dana: lunch at noon?").setShowWhen(true).addAction(new android.app.Notification.Action.Builder(null, "Mark read", intent).build()).createBigContentView());
		start(app);
		// Child 1 of the body layout holds the copied content; visibleText gathers the text that
		// is shown within it.
		String copied = Host.visibleText(((ViewGroup) view(R.id.body_linear_layout)).getChildAt(1));
		assertTrue(copied, copied.contains("Dana: lunch at noon?"));
		for (String hidden : new String[] { "Chat group", "now", "Mark read", "(image)" }) {
			assertFalse(copied, copied.contains(hidden));
		}
		assertEquals(View.GONE, visibility(R.id.notification_details_text_view));
		// Index 0 of the compound drawables is the start or left one, where the app icon is drawn;
		// its pixel (4, 4) is expected to be orange.
		BitmapDrawable icon = (BitmapDrawable) ((TextView) view(R.id.notification_info_text_view)).getCompoundDrawables()[0];
		assertEquals(Color.rgb(255, 140, 0), icon.getBitmap().getPixel(4, 4));
		assertEquals("Dismiss|Delete|View|", buttons());
		// Each start rebuilds the popup from the same bundle. Removing the delete intent and then
		// the view intent drops their buttons one after the other, leaving only Dismiss.
		app.remove("deletePendingIntent");
		start(app);
		assertEquals("Dismiss|View|", buttons());
		app.remove("viewPendingIntent");
		start(app);
		assertEquals("Dismiss|", buttons());
	}

	/**
	 * Sends a drag at y = 100: one DOWN, ten MOVEs 10 ms apart, each a tenth of the way along,
	 * then an UP at 110 ms. For 300 to 20 the moves land at 272, 244, ..., 20, because (toX -
	 * fromX) * i / 10 is exact for a span of 280.
	 */
	private void swipe(int fromX, int toX) {
		View pager = controller.get().getNotificationViewPager();
		long time = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 100, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, toX, 100, 0));
		Host.idle();
		// The frames that a phone draws end the page's scroll.
		pager.computeScroll();
		pager.computeScroll();
		// The page changed, so the root is recaptured.
		show();
	}

	@Test
	public void severalNotificationsCountAndMoveByButtonsAndSwipes() throws Exception {
		// Three notifications; the counter reads position/total, starting at 1/3.
		start(read("sms"), read("missed_call"), read("email"));
		assertEquals("1/3", text(R.id.notification_count_text_view));
		assertEquals(View.INVISIBLE, visibility(R.id.previous_button));
		view(R.id.next_button).performClick();
		// Clicking next changes the active fragment, so show must run before the second page is
		// read.
		show();
		assertEquals("2/3 Alex Martin", text(R.id.notification_count_text_view) + " " + text(R.id.contact_name_text_view));
		assertEquals(View.VISIBLE, visibility(R.id.previous_button));
		assertEquals(View.VISIBLE, visibility(R.id.next_button));
		// A leftward drag moves forward, from the second to the third notification.
		swipe(300, 20);
		assertEquals("3/3 Jo Park", text(R.id.notification_count_text_view) + " " + text(R.id.contact_name_text_view));
		assertEquals(View.INVISIBLE, visibility(R.id.next_button));
		view(R.id.previous_button).performClick();
		// Only idles, so page still points at the third page until the swipe's own show.
		Host.idle();
		swipe(20, 300);
		assertEquals("1/3", text(R.id.notification_count_text_view));
	}

	@Test
	public void themeButtonStyleFontsAlignmentAndHiddenHeaderFollowPreferences() throws Exception {
		Context context = Host.context();
		// Style "1" is expected to replace the text button bar with image buttons, while the other
		// values set the theme, the name font and the body alignment and hide the header for a
		// single notification.
		pref("app_theme", "apps.droidnotify.theme.default.holo.light", "button_display_style", "1", "contact_name_font_size", "30", "bold_contact_name", true,
			"center_align_body_text", true, "hide_single_message_header_enabled", true);
		start(read("email"));
		TextView name = (TextView) view(R.id.contact_name_text_view);
		assertEquals(context.getColor(R.color.theme_holo_light_panel), ((ColorDrawable) view(R.id.notification_linear_layout).getBackground()).getColor());
		assertEquals(context.getColor(R.color.theme_holo_light_primary), name.getCurrentTextColor());
		assertEquals(30f, name.getTextSize(), 0.1f);
		assertTrue(name.getTypeface().isBold());
		// The mask keeps just the horizontal gravity bits, so vertical bits in the gravity don't
		// affect the check.
		assertEquals(Gravity.CENTER_HORIZONTAL, ((TextView) view(R.id.notification_details_text_view)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(View.GONE, visibility(R.id.header_relative_layout));
		assertEquals(View.GONE, visibility(R.id.button_linear_layout));
		assertTrue(view(R.id.image_button_3).isShown());
		// The device theme with style "0" gives text buttons sized 20 and bold. The null check
		// shows that button_divider_1 is not in that layout at all.
		pref("app_theme", "apps.droidnotify.theme.default.device", "button_display_style", "0", "button_font_size", "20", "bold_button_text", true);
		start(read("email"));
		assertNull(view(R.id.button_divider_1));
		assertEquals(context.getColor(R.color.theme_device_panel), ((ColorDrawable) view(R.id.notification_linear_layout).getBackground()).getColor());
		TextView dismiss = (TextView) view(R.id.button_1);
		assertEquals(20f, dismiss.getTextSize(), 0.1f);
		assertEquals(Typeface.BOLD, dismiss.getTypeface().getStyle());
		assertEquals("Dismiss|Delete|Reply|", buttons());
	}

	@Test
	public void privacyModeShowsOneLinkAndHiddenBodyHidesTheBody() throws Exception {
		// SMS privacy hides the first page behind one link, while hiding the K-9 body affects the
		// second page only.
		pref("sms_message_privacy_enabled", true, "k9_hide_notification_body_enabled", true);
		start(read("sms"), read("email"));
		for (int id : new int[] { R.id.contact_photo_view_switcher, R.id.contact_name_text_view, R.id.contact_number_text_view, R.id.notification_details_text_view, R.id.quickreply_linear_layout }) {
			assertEquals(View.GONE, visibility(id));
		}
		assertEquals(View.VISIBLE, visibility(R.id.link_text_view));
		assertEquals("Tap to view the message", text(R.id.link_text_view));
		// showNext moves the pager without a touch; show then reads the email page.
		controller.get().getNotificationViewPager().showNext();
		show();
		assertEquals(View.GONE, visibility(R.id.notification_details_text_view));
		assertEquals(View.GONE, visibility(R.id.link_text_view));
		assertEquals(View.VISIBLE, visibility(R.id.contact_name_text_view));
	}

	@Test
	public void sizePositionAndLandscapeLineLimitFollowTheDisplay() throws Exception {
		// Vertical location "2" is expected as bottom gravity. The 12-line limit holds in portrait
		// but is capped in landscape below.
		pref("popup_vertical_location", "2", "notification_body_max_lines", "12");
		start(read("sms"));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view(R.id.notification_linear_layout).getLayoutParams();
		TextView body = (TextView) view(R.id.notification_details_text_view);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
		assertEquals(304, params.width);
		assertEquals(12, body.getMaxLines());
		// "+land" adds landscape to the current qualifiers, and configurationChange delivers it to
		// the running activity instead of rebuilding it.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(controller.get().getResources().getConfiguration()));
		Host.idle();
		// The params object read before the change is checked again, so the activity must update
		// that same object in place: 304 becomes 352, and the body limit drops to 3 lines.
		assertEquals(352, params.width);
		assertEquals(3, body.getMaxLines());
		// A fresh start on a 1280 by 800 dp landscape screen expects a width of 800 and 6 body
		// lines.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
		start(read("sms"));
		assertEquals(800, view(R.id.notification_linear_layout).getLayoutParams().width);
		assertEquals(6, ((TextView) view(R.id.notification_details_text_view)).getMaxLines());
	}

	@Test
	public void emoticonsSurviveHtmlAndUnknownThemeNamesFallBack() {
		Context context = Host.context();
		// The text is encoded, turned into emoji and parsed as HTML with emojiGetter. "<3" and
		// ";)" become image spans, <b> is parsed away and ">_<" stays as text.
		Spanned text = Html.fromHtml(EmojiCommon.convertTextToEmoji(context, Common.encodeCommonUnusedEmoticons("I <3 <b>you</b> >_< ;)")), EmojiCommon.emojiGetter, null);
		assertEquals("I \uFFFC you >_< \uFFFC", text.toString());
		ImageSpan[] emoji = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals("emoji_heart", emoji[0].getSource());
		assertEquals(24, emoji[0].getDrawable().getIntrinsicWidth());
		// An unknown theme name falls back to the holo dark package, and an out-of-range
		// placeholder number such as 9 maps to placeholder 1.
		pref("app_theme", "apps.droidnotify.theme.other");
		assertEquals("apps.droidnotify.theme.default.holo.dark", new NotificationTheme(context).getThemePackageName());
		assertEquals(R.drawable.contact_placeholder_1, NotificationTheme.getContactPhotoPlaceholderResourceId(9));
	}
}
