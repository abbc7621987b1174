package pt.taltero.lib.util;

/**
 * Class to help displaying on the debug (or native Android) debug console. This
 * is the same basically as the native Android Log class, but it allows for the
 * log tag to be called with the wrapping method () for even faster logging.
 *
 * The second difference is that you may use the init() method with an argument
 * to set the app name, which is very usefull when shipping the code and you dont
 * want a plethora of combinations of Log TAGs.
 *
 * @see android.util.Log
 *
 */
public class Show {

    /** App name for logs */
    private static String APP_NAME = "<give name to Show.APP_NAME>";

    /**
     * How it works: we receive the desired tag and message. Since we want to
     * log with a unified tag (the app name), we prepend the tag to the
     * message.
     */

    public static void init(String appName) {
        // Sets the tag for every later Show message. Before this call, messages go out under the
        // placeholder name.
        APP_NAME = appName;
    }

    /**
     * Unlike Log, Show always prints. There is no on/off switch.
     */
    public static void i(String tag, String msg) {
        // The caller's tag becomes a message prefix, e.g. i("RequestTask", "done") logs
        // "RequestTask - done" under APP_NAME.
        msg = prepClassTag(tag) + msg;
        android.util.Log.i(APP_NAME, msg);
    }

    public static void e(String tag, String msg) {
        msg = prepClassTag(tag) + msg;
        android.util.Log.e(APP_NAME, msg);
    }

    private static String prepClassTag(String className) {
        return className + " - ";
    }
}
