/*
 * Collects the images attached to one MMS by reading its parts from the MMS content provider and
 * decoding each image part into a bitmap.
 */
package apps.droidnotify.sms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import apps.droidnotify.log.Log;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * SMS and MMS helpers.
 */
public class SMSCommon {

	/**
	 * The image parts of the MMS, decoded from the MMS provider; null when it has none.
	 */
	public static Bitmap[] getAllMMSImages(Context context, long messageId) {
		Bitmap[] bitmaps = null;
		Cursor cursor = null;
		try {
			ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
			// Columns 0 and 1 read below are _id and ct, in this projection's order; mid selects
			// the parts of this message.
			cursor = context.getContentResolver().query(Uri.parse("content://mms/part"), new String[] {"_id", "ct"}, "mid=?", new String[] {String.valueOf(messageId)}, null);
			while (cursor.moveToNext()) {
				if (cursor.getString(1).startsWith("image/")) {
					InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + cursor.getString(0)));
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					// A part that does not decode gives null and is left out.
					if (bitmap != null) {
						bitmapList.add(bitmap);
					}
				}
			}
			// An exception anywhere above leaves bitmaps null, so images decoded before it are
			// dropped.
			if (bitmapList.size() > 0) {
				bitmaps = bitmapList.toArray(new Bitmap[bitmapList.size()]);
			}
		}
		catch (Exception ex) {
			Log.e(context, "SMSCommon.getAllMMSImages() ERROR: " + android.util.Log.getStackTraceString(ex));
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bitmaps;
	}

}
