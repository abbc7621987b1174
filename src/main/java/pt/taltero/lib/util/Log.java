package pt.taltero.lib.util;

/**
 * Abreviations for Log.d() and Log.e(). Since the static methods are almost
 * identical, it unifies the constant TAG. You just set the desired TAG to the
 * value held at this class, and the Log functions will automatically use it. It
 * it just a Helper class. <br>
 * <br>
 * Its use is as follows: <br>
 * - Set the TAG field to the desired value (default is "MyApplication") and
 * set LOG to true to enable the messages. <br>
 * - Call the first codable (when you dont want to define a tag) log static
 * method of this Log class LIKE YOU WOULD NORMALLY DO WITH THE NATIVE ANDROID
 * Log CLASS. <br>
 * - For logs with an extra argument (the tag), keep using this class and it's
 * static methods like you would with the default Log class.
 * 
 * @see android.util.Log
 * 
 */
@Deprecated
public class Log {

	/** When false, disables all Log messages by this class. Default is false. */
	public static boolean LOG;

	/**
	 * Used by the single-argument methods. Changing it affects every later call that omits a tag.
	 */
	public static String TAG = "MyApplication";

	@Deprecated
	public static void v(String msg) {
		// Each single-argument method delegates to its two-argument form, so the LOG check lives
		// only there.
		v(TAG, msg);
	}

	@Deprecated
	public static void d(String msg) {
		d(TAG, msg);
	}

	@Deprecated
	public static void i(String msg) {
		i(TAG, msg);
	}

	@Deprecated
	public static void w(String msg) {
		w(TAG, msg);
	}

	@Deprecated
	public static void e(String msg) {
		e(TAG, msg);
	}

	@Deprecated
	public static void wtf(String msg) {
		wtf(TAG, msg);
	}

	@Deprecated
	public static void v(String tag, String msg) {
		// LOG is a static boolean and so starts false. Nothing is printed until a caller sets it
		// to true.
		if (LOG) {
			android.util.Log.v(tag, msg);
		}
	}

	@Deprecated
	public static void d(String tag, String msg) {
		if (LOG) {
			android.util.Log.d(tag, msg);
		}
	}

	@Deprecated
	public static void i(String tag, String msg) {
		if (LOG) {
			android.util.Log.i(tag, msg);
		}
	}

	@Deprecated
	public static void w(String tag, String msg) {
		if (LOG) {
			android.util.Log.w(tag, msg);
		}
	}

	@Deprecated
	public static void e(String tag, String msg) {
		if (LOG) {
			android.util.Log.e(tag, msg);
		}
	}

	@Deprecated
	public static void wtf(String tag, String msg) {
		if (LOG) {
			android.util.Log.wtf(tag, msg);
		}
	}
}
