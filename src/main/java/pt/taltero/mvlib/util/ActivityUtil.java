package pt.taltero.mvlib.util;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Utility methods for activities
 */

@SuppressWarnings("unused")
public class ActivityUtil {

    final private static String TAG = "ActivityUtil";

    /**
     * Start an activity
     *
     * @param activity          the source activity
     * @param destActivityClass the destination activity class
     */
    public static void startActivity(AppCompatActivity activity, Class destActivityClass) {

        Intent intent = new Intent(activity, destActivityClass);
        activity.startActivity(intent);
    }


    /**
     * Reset a current application stack and start a new activity
     *
     * @param activity          the source activity
     * @param destActivityClass the destination activity class
     */
    public static void startActivityAndClearBackStack(AppCompatActivity activity, Class destActivityClass) {

        // destroy application activity stack and start activity
        Intent intent = new Intent(activity, destActivityClass);
        // CLEAR_TASK only takes effect together with NEW_TASK. The pair empties the current task,
        // so Back leaves the app instead of returning to an old screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }


    /**
     * Reset a current application stack and start a new activity. Prevent android from displaying
     * transition animations
     *
     * @param activity          the source activity
     * @param destActivityClass the destination activity class
     */
    public static void startActivityAndClearBackStackWithNoAnimation(AppCompatActivity activity, Class destActivityClass) {

        // destroy application activity stack and start activity
        Intent intent = new Intent(activity, destActivityClass);
        // Same stack reset as startActivityAndClearBackStack, plus NO_ANIMATION so the switch
        // shows no transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }


    /**
     * Launch message on the UI thread. (Used to message from background processes)
     *
     * @param activity   the activity that started the process
     * @param resourceId the resource id for the text to display
     */
    public static void toastOnMainThread(AppCompatActivity activity, int resourceId) {

        // The string is resolved on the calling thread; only showing the toast is posted to the UI
        // thread.
        String string = activity.getResources().getString(resourceId);
        toastOnMainThread(activity, string);
    }


    /**
     * Launch message on the UI thread. (Used to message from background processes)
     *
     * @param activity    the activity that started the process
     * @param message     the message to show
     */
    public static void toastOnMainThread(AppCompatActivity activity, String message) {

        toastOnMainThread(activity, message, Toast.LENGTH_SHORT);
    }


    /**
     * Launch message on the UI thread. (Used to message from background processes)
     *
     * @param activity    the activity that started the process
     * @param msg         the message to show
     * @param displayTime message display time
     */
    public static void toastOnMainThread(final AppCompatActivity activity, final String msg, final int displayTime) {

        // A Toast must be created and shown on the UI thread. runOnUiThread posts the Runnable
        // from a background thread and runs it at once when already on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, displayTime).show();
            }
        });
    }

}
