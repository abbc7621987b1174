/*
 * Application subclass that stores itself in a static field when created, so other code can reach
 * it through getAppContext, and creates the Firebase Analytics instance only when it is first
 * requested.
 */
package pt.mitebex.febreidor;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FebreIDor extends MultiDexApplication {

    private static final String TAG = "FebreIDor";
    private FirebaseAnalytics mFirebaseAnalytics;
    private static FebreIDor context;

    @Override
    public void onCreate() {
        super.onCreate();

        context = (FebreIDor)getApplicationContext();
        Log.i(TAG, "onCreate: ");

    }

    /**
     * Synchronized so that callers racing on the first request create only one instance.
     */
    public synchronized FirebaseAnalytics getTracker() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }

    public static FebreIDor getAppContext(){
        return context;
    }
}
