package apps.droidnotify.log;

import android.content.Context;

/**
 * Logging over android.util.Log with the application's tag. The context is not needed and may be null.
 */
public class Log {

	/**
	 * Every message of the application goes out under this one tag, at every level.
	 */
	private static final String TAG = "DroidNotify";

	public static void e(Context context, String message) {
		android.util.Log.e(TAG, message);
	}

	public static void w(Context context, String message) {
		android.util.Log.w(TAG, message);
	}

	public static void i(Context context, String message) {
		android.util.Log.i(TAG, message);
	}

	public static void v(Context context, String message) {
		android.util.Log.v(TAG, message);
	}

}
