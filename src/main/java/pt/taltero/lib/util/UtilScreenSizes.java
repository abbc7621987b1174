/*
 * Classifies the screen by its smallest width in density-independent pixels; isTablet treats any
 * class other than phone as a tablet.
 */
package pt.taltero.lib.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class UtilScreenSizes {

	private static final String TAG = "UtilScreenSizes";

	public static boolean isTablet(Context context) {
		return getScreenSizeCode(context) != SCREEN_PHONE;
	}

	private static int getScreenSizeCode(Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float scaleFactor = metrics.density;
		// Pixels divided by density give dp, e.g. 1080 px at density 3 gives 360 dp.
		float widthDp = widthPixels / scaleFactor;
		float heightDp = heightPixels / scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);

		Log.i(TAG, "getScreenSizeCode() - widthDp = " + widthDp);

		int tabletMin = 600;
		int tablet1Max = 720;
		// A smallest width of 720 dp or more is the 10-inch class, 600 up to 720 the 7-inch class,
		// and below 600 a phone.
		if (smallestWidth >= tablet1Max) {
			return SCREEN_TABLET_10;
		} else if (smallestWidth >= tabletMin) {
			return SCREEN_TABLET_7;
		} else {
			return SCREEN_PHONE;
		}
	}

	private static final int SCREEN_PHONE = 0;
	private static final int SCREEN_TABLET_7 = 1;
	private static final int SCREEN_TABLET_10 = 2;

}
