package apps.droidnotify.common;

/**
 * Application wide constants.
 */
public class Constants {

	// "0": a long press on the dismiss button dismisses all notifications (after its confirm dialog).
	public static final String DISMISS_BUTTON_LONG_PRESS_ACTION_DEFAULT = "0";

}
