package apps.droidnotify.common;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import apps.droidnotify.log.Log;

/**
 * Static helpers shared by the popup and the settings.
 */
public class Common {

	// Text emoticons whose "<" or ">" Html.fromHtml would take for a tag.
	private static final String[] UNUSED_EMOTICONS = {"</3", "<3", ">:(", ">:)", ">_<"};

	public static int getDeviceAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * True when the device has no telephony.
	 */
	public static boolean isDeviceWiFiOnly(Context context) {
		// Any failure answers false, so a device whose telephony cannot be read is treated as a
		// phone.
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
		}
		catch (Exception ex) {
			Log.e(context, "Common.isDeviceWiFiOnly() ERROR: " + android.util.Log.getStackTraceString(ex));
			return false;
		}
	}

	public static boolean packageExists(Context context, String packageName) {
		try {
			// Flags 0 asks for no extra data; only whether the package is installed matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (NameNotFoundException ex) {
			return false;
		}
	}

	/**
	 * A short vibration when haptic feedback is enabled. The feedback type is not used.
	 */
	public static void customPerformHapticFeedback(Context context, int feedbackType) {
		try {
			// The preference defaults to true and is read on every call, so taps vibrate until the
			// user turns it off.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("haptic_feedback_enabled", true)) {
				((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
			}
		}
		catch (Exception ex) {
			Log.e(context, "Common.customPerformHapticFeedback() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

	/**
	 * {width, height} of the popup panel: 95% of the display width in portrait, 75% in landscape,
	 * at most 800dp; the height wraps its content.
	 */
	public static int[] getDesiredLayoutSize(Context context) {
		try {
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			float share = 0.95f;
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				share = 0.75f;
			}
			// Example: a 1080 px wide portrait display at density 3 gives min(1026, 2400) = 1026;
			// a 1280 px landscape display at density 1 gives min(960, 800) = 800.
			int width = (int) Math.min(displayMetrics.widthPixels * share, 800 * displayMetrics.density);
			return new int[] {width, LinearLayout.LayoutParams.WRAP_CONTENT};
		}
		catch (Exception ex) {
			Log.e(context, "Common.getDesiredLayoutSize() ERROR: " + android.util.Log.getStackTraceString(ex));
			// Callers get null on failure and must check it before reading the array.
			return null;
		}
	}

	/**
	 * The time of the timestamp in the device's 12/24-hour format.
	 */
	public static String formatTimestamp(Context context, long timestamp) {
		try {
			// "h:mm a" shows 15:05 as "3:05 PM"; "H:mm" shows it as "15:05". The date is dropped.
			String format = "h:mm a";
			if (DateFormat.is24HourFormat(context)) {
				format = "H:mm";
			}
			return DateFormat.format(format, timestamp).toString();
		}
		catch (Exception ex) {
			Log.e(context, "Common.formatTimestamp() ERROR: " + android.util.Log.getStackTraceString(ex));
			return "";
		}
	}

	/**
	 * Encodes the "<" and ">" of common text emoticons, so Html.fromHtml keeps them as text.
	 */
	public static String encodeCommonUnusedEmoticons(String text) {
		try {
			if (text != null) {
				for (String emoticon : UNUSED_EMOTICONS) {
					// No replacement holds a "<" or ">", so a later pass never encodes earlier
					// output again. Null text comes back as null.
					text = text.replace(emoticon, emoticon.replace("<", "&lt;").replace(">", "&gt;"));
				}
			}
		}
		catch (Exception ex) {
			Log.e(null, "Common.encodeCommonUnusedEmoticons() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
		return text;
	}

	/**
	 * The package's icon drawn into a 24dp square bitmap, or null when the package is unknown.
	 */
	public static Bitmap getResizedPackageIcon(Context context, String packageName) {
		try {
			Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
			// 24dp, truncated: density 1.5 gives a 36 px square, density 3 gives 72 px.
			int size = (int) (24 * context.getResources().getDisplayMetrics().density);
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			// Without these bounds the drawable paints at whatever bounds it already has, not
			// across the whole bitmap.
			icon.setBounds(0, 0, size, size);
			icon.draw(new Canvas(bitmap));
			return bitmap;
		}
		catch (Exception ex) {
			Log.e(context, "Common.getResizedPackageIcon() ERROR: " + android.util.Log.getStackTraceString(ex));
			return null;
		}
	}

	/**
	 * The bitmap scaled to width x height when scale is set, its corners rounded by cornerRadius px
	 * when roundCorners is set.
	 */
	public static Bitmap getProcessedBitmap(Bitmap bitmap, int cornerRadius, boolean scale, boolean roundCorners, int width, int height) {
		try {
			if (scale) {
				// Scaling comes first, so cornerRadius applies to the final size in pixels.
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			if (roundCorners) {
				Bitmap roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				// CLAMP never shows, because the rectangle below matches the bitmap's size
				// exactly.
				paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
				new Canvas(roundedBitmap).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), cornerRadius, cornerRadius, paint);
				bitmap = roundedBitmap;
			}
			return bitmap;
		}
		catch (Exception ex) {
			Log.e(null, "Common.getProcessedBitmap() ERROR: " + android.util.Log.getStackTraceString(ex));
			return null;
		}
	}

	/**
	 * The bitmap scaled to the width, its aspect ratio kept.
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int width) {
		try {
			// Multiplying before dividing keeps precision: 400x300 to width 200 gives 300 * 200 /
			// 400 = 150. A zero source width throws and yields null.
			return Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
		}
		catch (Exception ex) {
			Log.e(null, "Common.getResizedBitmap() ERROR: " + android.util.Log.getStackTraceString(ex));
			return null;
		}
	}

}
