/*
 * Sends each screen view and user action to two sinks in turn. First, a Firebase Analytics event
 * goes through the tracker that FebreIDor's app context hands out. Then an MVTracking call goes to
 * the URL from MediKidConfig. The string constants are the screen names, action categories and
 * action names that callers pass in. Both trackAction overloads funnel into the one private track,
 * and they differ only in whether a number is attached.
 */
package pt.taltero.medikids.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import pt.mitebex.febreidor.FebreIDor;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.mvtracking.MVTracking;

/**
 * Sends every screen view and action both to Firebase Analytics and to MVTracking. Safe to call
 * from worker threads; a null context falls back to the application.
 */
public class UtilAnalytics {

    // Screens
    public static final String
            STATS_SCREEN_ABOUT = "about",
            STATS_SCREEN_ADD_DRUG_IBUPROFENO = "add_drug_ibuprofeno",
            STATS_SCREEN_ADD_DRUG_IBUPROFENO_INFO = "add_drug_ibuprofeno_info",
            STATS_SCREEN_ADD_DRUG_PARACETAMOL = "add_drug_paracetamol",
            STATS_SCREEN_ADD_DRUG_PARACETAMOL_INFO = "add_drug_paracetamol_info",
            STATS_SCREEN_BEST_PRACT = "best_pract",
            STATS_SCREEN_BULA = "bula",
            STATS_SCREEN_DASHBOARD = "dashboard",
            STATS_SCREEN_DOCTOR = "doctor",
            STATS_SCREEN_EPISODE_DETAIL = "episode_detail",
            STATS_SCREEN_FEVER = "fever",
            STATS_SCREEN_FEVER_ACTION = "fever_action",
            STATS_SCREEN_LAUNCH = "launch",
            STATS_SCREEN_PAIN = "pain",
            STATS_SCREEN_PROFILE = "profile",
            STATS_SCREEN_PROFILE_EDIT = "profile_edit",
            STATS_SCREEN_PROFILE_EDIT_DOSAGE = "profile_edit_dosage",
            STATS_SCREEN_PROFILE_FORM_NEW = "profile_form_new",
            STATS_SCREEN_SHARE = "share",
            STATS_SCREEN_SHARE_ADD = "share_add",
            STATS_SCREEN_WHAT_IS = "what_is";

    // Action categories
    public static final String
            STATS_ACTIONS_CATEGORY_CHILD = "child",
            STATS_ACTIONS_CATEGORY_CONTACT = "contact",
            STATS_ACTIONS_CATEGORY_FEVER = "fever",
            STATS_ACTIONS_CATEGORY_PAIN = "pain",
            STATS_ACTIONS_CATEGORY_RECORD = "record",
            STATS_ACTIONS_CATEGORY_SHARE = "share";

    // Actions
    public static final String
            STATS_ACTIONS_CHILD_ADD_FROM_SHARE = "child_add_from_share",
            STATS_ACTIONS_CHILD_ALARM_UPDATE = "child_alarm_update",
            STATS_ACTIONS_CHILD_CREATE = "child_create",
            STATS_ACTIONS_CHILD_CREATE_AGE = "child_create_age",
            STATS_ACTIONS_CHILD_CREATE_WEIGHT = "child_create_weight",
            STATS_ACTIONS_CHILD_DELETE = "child_delete",
            STATS_ACTIONS_CHILD_EDIT = "child_edit",
            STATS_ACTIONS_CHILD_EDIT_DILUTION = "child_edit_dilution",
            STATS_ACTIONS_CHILD_EDIT_DOSAGE = "child_edit_dosage",
            STATS_ACTIONS_CONTACT_SEND = "contact_send",
            STATS_ACTIONS_FEVER_ACTION = "fever_action",
            STATS_ACTIONS_FEVER_CLOSE = "fever_close",
            STATS_ACTIONS_FEVER_DELETE = "fever_delete",
            STATS_ACTIONS_FEVER_MEASURE = "fever_measure",
            STATS_ACTIONS_FEVER_START = "fever_start",
            STATS_ACTIONS_PAIN_CLOSE = "pain_close",
            STATS_ACTIONS_PAIN_DELETE = "pain_delete",
            STATS_ACTIONS_PAIN_GIVE_MEDICATION = "pain_give_medication",
            STATS_ACTIONS_PAIN_START = "pain_start",
            STATS_ACTIONS_RECORD_DELETE = "record_delete",
            STATS_ACTIONS_RECORD_UPDATE_DATE = "record_update_date",
            STATS_ACTIONS_RECORD_UPDATE_VALUE = "record_update_value",
            STATS_ACTIONS_SHARE_CREATE = "share_create",
            STATS_ACTIONS_SHARE_DELETE = "share_delete",
            STATS_ACTIONS_SHARE_EDIT = "share_edit",
            STATS_ACTIONS_SHARE_SEND_CODE = "share_send_code",
            STATS_ACTIONS_SHARE_STATUS = "share_status";
    public static void sendScreenView(Activity activity, String screenName) {
        // With a null activity, the SCREEN_CLASS below is the application's class name instead of
        // an activity's, for example MainActivity.
        Context ctx = activity != null ? activity : FebreIDor.getAppContext();

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, ctx.getClass().getSimpleName());
        // The Firebase event always goes through the app context's tracker, whatever was passed
        // in. ctx only feeds the class name and the MVTracking call.
        FebreIDor.getAppContext().getTracker().logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);

        MVTracking.getInstance(ctx).track_screen(ctx, MediKidConfig.getMVTrackingUrl(), screenName);
    }

    public static void trackAction(Context ctx, String action, String category, String label) {
        track(ctx, action, category, label, null);
    }

    /**
     * The float is boxed to a non-null Float here, so a value of 0 is still sent as a value. It is
     * not treated as absent.
     */
    public static void trackAction(Context ctx, String action, String category, String label, float value) {
        track(ctx, action, category, label, value);
    }

    /**
     * value null means no value: Firebase gets no value param and MVTracking gets "".
     */
    private static void track(Context ctx, String action, String category, String label, Float value) {
        // Only the MVTracking call below uses this ctx. Firebase reads the app context directly.
        if (ctx == null) ctx = FebreIDor.getAppContext();

        Bundle params = new Bundle();
        // category and label are custom keys, not Firebase's predefined params. A null label or
        // category is put as-is.
        params.putString("category", category);
        params.putString("label", label);
        // Firebase receives the float widened to double, so 0.1f arrives as about 0.10000000149.
        if (value != null) params.putDouble(FirebaseAnalytics.Param.VALUE, value);
        FebreIDor.getAppContext().getTracker().logEvent(action, params);

        // MVTracking receives String.valueOf of the Float: 37.5f becomes "37.5" and 38f becomes
        // "38.0".
        MVTracking.getInstance(ctx).track_action(ctx, MediKidConfig.getMVTrackingUrl(), action, category, label, value == null ? "" : String.valueOf(value));
    }
}
