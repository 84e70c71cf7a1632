package apps.droidnotify.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

import apps.droidnotify.R;
import apps.droidnotify.log.Log;

/**
 * Turns text emoticons into emoji images for Html.fromHtml.
 */
public class EmojiCommon {

	// "<3" arrives HTML encoded, as "&lt;3".
	private static final String[] EMOTICONS = {":-)", ":)", ":(", ";)", ":D", ":P", "&lt;3"};
	/**
	 * Entry i replaces EMOTICONS[i], so both arrays must keep the same length and order.
	 */
	private static final int[] EMOJI_RESOURCE_IDS = {R.drawable.emoji_smile, R.drawable.emoji_smile, R.drawable.emoji_sad, R.drawable.emoji_wink, R.drawable.emoji_grin, R.drawable.emoji_tongue, R.drawable.emoji_heart};

	// Application context, for the resources of emojiGetter.
	private static Context _context = null;

	/**
	 * Replaces each text emoticon by an <img src="emoji_name"/> tag.
	 */
	public static String convertTextToEmoji(Context context, String text) {
		try {
			// Kept for emojiGetter, which gets no context. Until this method has run once, the
			// getter returns null for every source.
			_context = context.getApplicationContext();
			Resources resources = _context.getResources();
			for (int i = 0; i < EMOTICONS.length; i++) {
				// Null text throws here and comes back as null. The tag names the resource entry,
				// e.g. src="emoji_smile".
				text = text.replace(EMOTICONS[i], "<img src=\"" + resources.getResourceEntryName(EMOJI_RESOURCE_IDS[i]) + "\"/>");
			}
		}
		catch (Exception ex) {
			Log.e(context, "EmojiCommon.convertTextToEmoji() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
		return text;
	}

	/**
	 * The emoji drawable of an img tag made by convertTextToEmoji, null for any other source.
	 */
	public static Html.ImageGetter emojiGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			try {
				Resources resources = _context.getResources();
				for (int resourceId : EMOJI_RESOURCE_IDS) {
					if (resources.getResourceEntryName(resourceId).equals(source)) {
						Drawable drawable = resources.getDrawable(resourceId);
						// Html.fromHtml draws the image inside these bounds, here the drawable's
						// own size.
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						return drawable;
					}
				}
			}
			catch (Exception ex) {
				Log.e(_context, "EmojiCommon.emojiGetter.getDrawable() ERROR: " + android.util.Log.getStackTraceString(ex));
			}
			return null;
		}
	};

}
