package apps.droidnotify.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import apps.droidnotify.log.Log;

/**
 * Keeps the screen on while the popup shows; when the screen timeout alarm fires, this service
 * lets the screen go again.
 */
public class ScreenManagementService extends Service {

	/**
	 * Static, so the lock taken in setScreenTimeoutAlarm is the same one the alarm-started service
	 * releases.
	 */
	private static PowerManager.WakeLock _wakeLock = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// The lock is only acquired when not held, so one release frees it; releasing an
			// unheld lock would throw.
			if (_wakeLock != null && _wakeLock.isHeld()) {
				_wakeLock.release();
			}
			stopSelf();
		}
		catch (Exception ex) {
			Log.e(this, "ScreenManagementService.onStartCommand() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
		// The service is not restarted after being killed; the next alarm starts it again.
		return START_NOT_STICKY;
	}

	/**
	 * Wakes the screen and keeps it on, and (re)sets the one alarm for the end of the device's
	 * screen timeout (30 s when it has none).
	 */
	public static void setScreenTimeoutAlarm(Context context) {
		try {
			if (_wakeLock == null) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				_wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, ScreenManagementService.class.getName());
			}
			if (!_wakeLock.isHeld()) {
				_wakeLock.acquire();
			}
			int timeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
			// The same request code and intent give the same PendingIntent, so each call replaces
			// the pending alarm and moves the timeout later.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, ScreenManagementService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Example: a 60000 ms timeout fires one minute after this call and wakes the device if
			// needed.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, pendingIntent);
		}
		catch (Exception ex) {
			Log.e(context, "ScreenManagementService.setScreenTimeoutAlarm() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
	}

}
