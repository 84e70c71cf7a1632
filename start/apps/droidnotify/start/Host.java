/*
 * Plays the phone around the app under Robolectric for the start tests. Property files become
 * default preferences and notification bundles, and a notification file also fills the static
 * MMS_PARTS and CONTACT_PHOTOS maps, which PhoneProvider serves under the mms and
 * com.android.contacts authorities. readNotification registers that provider each time it runs, so
 * input files must be read before the app asks for parts or photos. idle runs the main looper's
 * due work and answers the text-to-speech init. visibleText, phoneEvents and screenshot then
 * report what the app showed and what it asked of the phone.
 */
package apps.droidnotify.start;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the starts and the tests: it stands in for the phone around the app. It
 * reads preferences and notifications from property files, serves MMS parts and contact photos
 * through a small provider (the phone's MMS and contacts providers), plays the text-to-speech
 * engine, and prints and draws what the screen shows.
 */
public class Host {

	/** MMS image parts and contact photos served by PhoneProvider, by message id / contact id. */
	public static final java.util.Map<Long, ArrayList<File>> MMS_PARTS = new java.util.HashMap<Long, ArrayList<File>>();
	/**
	 * Keyed by the bundle's contactId. Nothing in this class removes entries from either map, so
	 * entries stay for the whole run, and a later file with the same id replaces the earlier
	 * entry.
	 */
	public static final java.util.Map<Long, File> CONTACT_PHOTOS = new java.util.HashMap<Long, File>();

	public static Context context() {
		// Every helper goes through the Robolectric application, so the preferences, package
		// manager and content resolver touched here are the ones the app sees.
		return RuntimeEnvironment.getApplication();
	}

	/** Loads -Dprefs (a property file) into the default preferences; "true"/"false" are booleans. */
	public static void loadPreferences(String file) throws Exception {
		// A missing or empty -Dprefs leaves the preferences untouched.
		if (file == null || file.isEmpty()) {
			return;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context()).edit();
		for (java.util.Map.Entry<Object, Object> entry : read(file).entrySet()) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			// Only the exact lowercase words become booleans: "True" and numbers such as "5" are
			// stored as strings.
			if (value.equals("true") || value.equals("false")) {
				editor.putBoolean(key, Boolean.parseBoolean(value));
			}
			else {
				editor.putString(key, value);
			}
		}
		// commit writes synchronously, so the values are in place before the activity under test
		// is built.
		editor.commit();
	}

	/**
	 * One notification as the system would hand it over: the keys of the file go into the bundle.
	 * The host builds what only a phone has: another app's content view (contentTitle,
	 * contentText), its PendingIntents (deleteIntent / viewIntent = true), MMS images (mmsImages)
	 * and a contact photo (contactPhoto).
	 */
	public static Bundle readNotification(String file) throws Exception {
		Properties properties = read(file);
		// Image and photo names are resolved against the notification file's own folder, so
		// examples/sms.properties with mmsImages=a.png points to examples/a.png.
		File folder = new File(file).getAbsoluteFile().getParentFile();
		Bundle bundle = new Bundle();
		for (String key : properties.stringPropertyNames()) {
			String value = properties.getProperty(key);
			if (key.equals("notificationType") || key.equals("notificationSubType")) {
				// A non-numeric value here throws NumberFormatException and stops the start.
				bundle.putInt(key, Integer.parseInt(value));
			}
			else if (key.equals("timeStamp") || key.startsWith("calendarEvent") || key.endsWith("Id")) {
				// Any key ending in "Id" goes through time() as well, so messageId and contactId
				// are stored as longs, which is what the MMS and photo lookups below read back.
				bundle.putLong(key, time(value));
			}
			else {
				// The keys that trigger the extras below (contentTitle, mmsImages, deleteIntent
				// and so on) are also kept as plain strings in the bundle.
				bundle.putString(key, value);
			}
		}
		// Without contentText, no content view is built, even if contentTitle is given; a missing
		// title becomes an empty first line.
		if (properties.containsKey("contentText")) {
			RemoteViews contentView = new RemoteViews(context().getPackageName(), android.R.layout.simple_list_item_2);
			contentView.setTextViewText(android.R.id.text1, properties.getProperty("contentTitle", ""));
			contentView.setTextViewText(android.R.id.text2, properties.getProperty("contentText"));
			bundle.putParcelable("contentView", contentView);
		}
		if (properties.containsKey("deleteIntent")) {
			// Only the key's presence counts; its value is never read, so deleteIntent=false still
			// adds the intent.
			bundle.putParcelable("deletePendingIntent", PendingIntent.getBroadcast(context(), 1, new Intent("delete"), PendingIntent.FLAG_IMMUTABLE));
		}
		if (properties.containsKey("viewIntent")) {
			bundle.putParcelable("viewPendingIntent", PendingIntent.getBroadcast(context(), 2, new Intent("view"), PendingIntent.FLAG_IMMUTABLE));
		}
		if (properties.containsKey("mmsImages")) {
			ArrayList<File> images = new ArrayList<File>();
			// Comma-separated and trimmed: "a.png, b.png" gives two files in that order, and that
			// order decides the part index.
			for (String image : properties.getProperty("mmsImages").split(",")) {
				images.add(new File(folder, image.trim()));
			}
			// With no messageId in the file, getLong returns 0, so the images are filed under
			// message 0.
			MMS_PARTS.put(bundle.getLong("messageId"), images);
		}
		if (properties.containsKey("contactPhoto")) {
			// A file without contactId files the photo under contact 0, for the same reason.
			CONTACT_PHOTOS.put(bundle.getLong("contactId"), new File(folder, properties.getProperty("contactPhoto")));
		}
		if (properties.containsKey("packageName")) {
			// The posting app is installed, with a plain orange icon.
			android.content.pm.PackageInfo packageInfo = new android.content.pm.PackageInfo();
			packageInfo.packageName = properties.getProperty("packageName");
			packageInfo.applicationInfo = new android.content.pm.ApplicationInfo();
			packageInfo.applicationInfo.packageName = packageInfo.packageName;
			// Installing the package lets the app look up the posting app's icon and label through
			// the shadow package manager.
			shadowOf(context().getPackageManager()).installPackage(packageInfo);
			shadowOf(context().getPackageManager()).setApplicationIcon(packageInfo.packageName, new android.graphics.drawable.ColorDrawable(Color.rgb(255, 140, 0)));
		}
		// Registering after the maps are filled means a query from the app finds this file's
		// parts.
		registerPhoneProvider();
		return bundle;
	}

	/** A number, "now", or "now-5m" / "now+2h" style offsets. */
	private static long time(String value) {
		// A value without the "now" prefix must be a plain epoch-millisecond number.
		if (!value.startsWith("now")) {
			return Long.parseLong(value);
		}
		long time = System.currentTimeMillis();
		// Exactly "now" stays the current time.
		if (value.length() > 3) {
			// Drops "now" and the unit letter: "now-5m" gives -5, so 5 × 60000 = 300000 ms is
			// subtracted; "now+2h" adds 2 × 3600000 = 7200000 ms. Any unit letter other than h
			// counts as minutes.
			long amount = Long.parseLong(value.substring(3, value.length() - 1));
			time += amount * (value.endsWith("h") ? 3600000L : 60000L);
		}
		return time;
	}

	private static Properties read(String file) throws Exception {
		Properties properties = new Properties();
		// Reading through a UTF-8 reader keeps non-ASCII message text intact; Properties.load on a
		// raw stream would decode it as ISO-8859-1.
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	public static void registerPhoneProvider() {
		// One provider class serves both authorities; query tells them apart by the URI's
		// authority.
		for (String authority : new String[] { "mms", "com.android.contacts" }) {
			ProviderInfo info = new ProviderInfo();
			info.authority = authority;
			Robolectric.buildContentProvider(PhoneProvider.class).create(info);
		}
	}

	/** Runs what the main looper has due, including the pages' delayed and background work. */
	public static void idle() {
		// Three rounds of 600 ms of looper time, with 100 ms of real sleep between them, give
		// background threads time to post results back. The final idle runs what they posted.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException ex) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The text-to-speech engine: it is ready as soon as it is asked.
		TextToSpeech textToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// onInit is sent only while nothing has been spoken and the engine is not shut down, so an
		// engine that already spoke does not get a second init.
		if (textToSpeech != null && shadowOf(textToSpeech).getLastSpokenText() == null && !shadowOf(textToSpeech).isShutdown()) {
			shadowOf(textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		}
	}

	/** The visible text of a view tree, one line per text view, with its id. */
	public static String visibleText(View view) {
		StringBuilder text = new StringBuilder();
		appendText(view, text);
		return text.toString();
	}

	private static void appendText(View view, StringBuilder text) {
		// isShown is false when the view or any ancestor is hidden, so a hidden subtree adds
		// nothing.
		if (!view.isShown()) {
			return;
		}
		// Views without an id (View.NO_ID is -1) are listed with an empty bracket.
		String id = view.getId() > 0 ? idName(view) : "";
		if (view instanceof TextView) {
			CharSequence value = ((TextView) view).getText();
			// Blank text is skipped, and newlines are joined so each view stays on one line:
			// "Hi\nthere" prints as "[id] Hi / there".
			if (value != null && value.toString().trim().length() > 0) {
				text.append("[").append(id).append("] ").append(value.toString().replace("\n", " / ")).append("\n");
			}
		}
		else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && !id.isEmpty()) {
			// Images are listed only when they have a drawable and a resolvable id name, so
			// decorative unnamed images are left out.
			text.append("[").append(id).append("] (image)\n");
		}
		// The parent's line comes before its children's lines, so the output follows depth-first
		// layout order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				appendText(group.getChildAt(i), text);
			}
		}
	}

	private static String idName(View view) {
		try {
			// Ids that are not resource entries, such as generated ones, make this throw; they are
			// then shown with no name.
			return view.getResources().getResourceEntryName(view.getId());
		}
		catch (Exception ex) {
			return "";
		}
	}

	/** What the app asked the phone to do: started activities, SMS, alarms, deletions. */
	public static String phoneEvents() {
		StringBuilder events = new StringBuilder();
		Intent intent;
		// getNextStartedActivity removes each intent it returns, so a second call reports only
		// activities started since the first.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// An intent with an action is shown by its action; an explicit one without an action
			// is shown by its component's short class name, followed by any data URI.
			events.append("started: ").append(intent.getAction() == null ? intent.getComponent().getShortClassName() : intent.getAction()).append(" ").append(intent.getData() == null ? "" : intent.getData()).append("\n");
		}
		SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(android.telephony.SubscriptionManager.getDefaultSmsSubscriptionId());
		// Only the last single-part and the last multipart message are reported, not every message
		// sent.
		if (shadowOf(smsManager).getLastSentTextMessageParams() != null) {
			events.append("sms to ").append(shadowOf(smsManager).getLastSentTextMessageParams().getDestinationAddress()).append(": ").append(shadowOf(smsManager).getLastSentTextMessageParams().getText()).append("\n");
		}
		if (shadowOf(smsManager).getLastSentMultipartTextMessageParams() != null) {
			events.append("sms in parts to ").append(shadowOf(smsManager).getLastSentMultipartTextMessageParams().getDestinationAddress()).append(": ").append(shadowOf(smsManager).getLastSentMultipartTextMessageParams().getParts()).append("\n");
		}
		AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			// Adding 30000 before dividing by 60000 rounds to the nearest minute: a trigger 299000
			// ms away prints (299000 + 30000) / 60000 = 5.
			events.append("alarm in ").append((alarm.getTriggerAtMs() - System.currentTimeMillis() + 30000) / 60000).append(" min: ").append(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName()).append("\n");
		}
		for (Uri uri : shadowOf(context().getContentResolver()).getDeletedUris()) {
			events.append("deleted: ").append(uri).append("\n");
		}
		TextToSpeech textToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (textToSpeech != null && shadowOf(textToSpeech).getLastSpokenText() != null) {
			events.append("spoken: ").append(shadowOf(textToSpeech).getLastSpokenText()).append("\n");
		}
		return events.toString();
	}

	/** Draws a window into a PNG file. */
	public static void screenshot(View decorView, String file) throws Exception {
		// At least 1×1, because Bitmap.createBitmap rejects a zero width or height, which a window
		// not laid out yet would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decorView.getWidth(), 1), Math.max(decorView.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// What lies behind a translucent popup.
		canvas.drawColor(Color.DKGRAY);
		decorView.draw(canvas);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The phone's MMS part and contact photo providers, serving the files the input names. */
	public static class PhoneProvider extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// MMS part queries return metadata rows; the part bytes themselves come through
			// openFile.
			if (uri.getAuthority().equals("mms")) {
				MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "ct", "mid" });
				// The message id is taken from the first selection argument or, if there are none,
				// from the digits in the selection: "mid=42" gives 42.
				long messageId = Long.parseLong(selectionArgs != null ? selectionArgs[0] : selection.replaceAll("[^0-9]", ""));
				ArrayList<File> images = MMS_PARTS.get(messageId);
				for (int i = 0; images != null && i < images.size(); i++) {
					// Part ids encode message and index as messageId × 100 + index, so the second
					// image of message 42 is 4201; this holds while a message has fewer than 100
					// images.
					cursor.addRow(new Object[] { messageId * 100 + i, "image/png", messageId });
				}
				return cursor;
			}
			// Any other authority is treated as a contact photo query answered with a single
			// data15 blob column.
			MatrixCursor cursor = new MatrixCursor(new String[] { "data15" });
			// The second path segment is the contact id: .../contacts/7/photo has the segments
			// contacts, 7, photo, which gives contact 7.
			File photo = CONTACT_PHOTOS.get(Long.parseLong(uri.getPathSegments().get(1)));
			// A missing or unreadable photo both give an empty cursor.
			try {
				if (photo != null) {
					cursor.addRow(new Object[] { Files.readAllBytes(photo.toPath()) });
				}
			}
			catch (Exception ex) {
			}
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Reverses the part-id encoding: 4201 / 100 = 42 selects the message's list, and 4201
			// % 100 = 1 selects its second file.
			long partId = Long.parseLong(uri.getLastPathSegment());
			return ParcelFileDescriptor.open(MMS_PARTS.get(partId / 100).get((int) (partId % 100)), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
