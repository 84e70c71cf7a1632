/*
 * Runs the notification popup end to end under Robolectric. It sets the device qualifiers, loads
 * preferences, and turns each input file into a bundle through Host. It then starts
 * NotificationFragmentActivity with the whole list under notificationBundles. Steps run one at a
 * time, each followed by an idle and a print of any alert dialog left open. Finally it prints the
 * page count, the visible text and the screenshot path, or that the popup closed, and then the
 * phone events in either case.
 */
package apps.droidnotify.start;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import apps.droidnotify.NotificationFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the popup as the system would, under Robolectric (the Android host):
 *   mvn -q test -Dtest=PopupStart -Dinputs=examples/sms.properties,examples/missed_call.properties
 * Options: -Dprefs=FILE (preferences), -Dqualifiers=land (the device), -Dout=popup.png and
 * -Dsteps="click:button_1;type:message_edit_text=Hi;longclick:button_1;dialog:ok;menu:View;stt:words;rotate:land"
 * Prints the visible text of the page shown, what the app asked of the phone, and saves a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupStart {

	@Test
	public void start() throws Exception {
		// Qualifiers must be set before the activity is built so its resources match the chosen
		// device; the default is portrait.
		RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "port"));
		Host.loadPreferences(System.getProperty("prefs"));
		ArrayList<Bundle> bundles = new ArrayList<Bundle>();
		// Files are read in the given order, and that order becomes the order of the bundles
		// passed to the activity.
		for (String file : System.getProperty("inputs", "examples/sms.properties").split(",")) {
			bundles.add(Host.readNotification(file.trim()));
		}
		Intent intent = new Intent(Host.context(), NotificationFragmentActivity.class);
		intent.putParcelableArrayListExtra("notificationBundles", bundles);
		// setup() takes the activity through creation, start, resume and visibility, so its views
		// exist before the first step.
		ActivityController<NotificationFragmentActivity> controller = Robolectric.buildActivity(NotificationFragmentActivity.class, intent).setup();
		NotificationFragmentActivity activity = controller.get();
		// Lets delayed page work and the text-to-speech init happen before any step acts on the
		// page.
		Host.idle();
		for (String step : System.getProperty("steps", "").split(";")) {
			// Skips the empty piece left by a trailing ';' or an empty -Dsteps, and every step
			// after the popup has begun to finish.
			if (step.isEmpty() || activity.isFinishing()) {
				continue;
			}
			// The action is the text before the first colon and the argument is everything after
			// it: "type:message_edit_text=Hi" gives type and "message_edit_text=Hi".
			String action = step.substring(0, step.indexOf(':'));
			String argument = step.substring(step.indexOf(':') + 1);
			System.out.println("> " + step);
			if (action.equals("rotate")) {
				// The leading "+" adds the qualifier to the current ones instead of replacing
				// them, so rotate:land keeps the other qualifiers.
				RuntimeEnvironment.setQualifiers("+" + argument);
				controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
			}
			else if (action.equals("dialog")) {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// Any argument other than "ok" presses the negative button.
				dialog.getButton(argument.equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			}
			else if (action.equals("menu")) {
				// Clicks every entry of the latest dialog's list whose text equals the argument.
				ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
				for (int i = 0; i < list.getCount(); i++) {
					if (String.valueOf(list.getAdapter().getItem(i)).equals(argument)) {
						list.performItemClick(null, i, 0);
					}
				}
			}
			else if (action.equals("stt")) {
				Intent result = new Intent();
				ArrayList<String> words = new ArrayList<String>();
				words.add(argument);
				result.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words);
				// The result answers the intent last started by the activity, normally the speech
				// recognizer, and the argument becomes its only recognized phrase. Taking it here
				// also keeps it out of phoneEvents.
				shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_OK, result);
			}
			else {
				// For type steps the view id is the part before '='.
				String id = argument.contains("=") ? argument.substring(0, argument.indexOf('=')) : argument;
				// The id is looked up only inside the active page's fragment view, not in the
				// whole window.
				View view = activity.getNotificationViewPager().getActiveFragment().getView().findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
				if (action.equals("click")) {
					view.performClick();
				}
				else if (action.equals("longclick")) {
					view.performLongClick();
				}
				else if (action.equals("type")) {
					((EditText) view).setText(argument.substring(argument.indexOf('=') + 1));
				}
			}
			// Without this idle, effects that the app posts to the looper would be missed by the
			// dialog check and the final report.
			Host.idle();
			// A dialog the step opened: a confirmation or a context menu.
			if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
				// List entries are printed for context menus; a plain confirmation prints only its
				// title and message.
				AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
				CharSequence title = shadowOf(dialog).getTitle();
				CharSequence message = shadowOf(dialog).getMessage();
				System.out.print("dialog: " + (title == null ? "" : title + " ") + (message == null ? "" : message + " "));
				for (int i = 0; dialog.getListView() != null && i < dialog.getListView().getCount(); i++) {
					System.out.print("[" + dialog.getListView().getAdapter().getItem(i) + "] ");
				}
				System.out.println();
			}
		}
		if (activity.isFinishing()) {
			System.out.println("The popup closed.");
		}
		else {
			// Page count and visible text describe the state after all steps, using the page
			// active at the end.
			System.out.println("Pages: " + activity.getNotificationViewPager().getNotifications().size());
			System.out.print(Host.visibleText(activity.getNotificationViewPager().getActiveFragment().getView()));
			Host.screenshot(activity.getWindow().getDecorView(), System.getProperty("out", "popup.png"));
			System.out.println("Screenshot: " + System.getProperty("out", "popup.png"));
		}
		// Printed even when the popup closed, since closing often follows a reply, call or
		// deletion worth reporting.
		System.out.print(Host.phoneEvents());
	}
}
