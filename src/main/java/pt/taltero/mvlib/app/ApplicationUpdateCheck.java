package pt.taltero.mvlib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Check for application version upgrades and provide callback functions for it
 */

public class ApplicationUpdateCheck {

    final private static String TAG = "ApplicationUpdateCheck";

    final private static String PREF_KEY_VERSION_CODE = "pt.taltero.mvlib.prefs.lastversioncode";

    Context context;

    /**
     * Called at most once per check, and only when the stored and current version codes differ.
     */
    public interface ApplicationUpdateCheckHandler {
        void onUpgrade(int lastVersion, int currentVersion);
    }

    public ApplicationUpdateCheck(Context applicationContext) {
        this.context = applicationContext;
    }

    /**
     * Check for application update. If a handler is provided, it will be notified with the
     * last and the current version codes
     *
     * @param updateHandler callback function to be notified
     */
    public void checkAppUpdate(ApplicationUpdateCheckHandler updateHandler) {

        SharedPreferences prefs = context.getSharedPreferences("pt.taltero.mvlib", Context.MODE_PRIVATE);
        // 0 when nothing was stored yet, so a first run counts as a change from version 0.
        int lastVersionCode = prefs.getInt(PREF_KEY_VERSION_CODE, 0);
        int currentVersionCode = -1;

        Log.i(TAG, "[onCreate] Current version  :" + currentVersionCode);
        Log.i(TAG, "[onCreate] Last version     :" + lastVersionCode);

        // Saved before the handler runs, so a handler that throws does not cause the same upgrade
        // to be reported again on the next check.
        prefs.edit().putInt(PREF_KEY_VERSION_CODE, currentVersionCode).apply();

        if (currentVersionCode != lastVersionCode) {
            if(updateHandler != null) {
                updateHandler.onUpgrade(lastVersionCode, currentVersionCode);
            }
        }
    }

}
