package pt.taltero.mvlib.tasks;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check ip-api.com REST api for the country of the device internet connection address
 */

public class IPApiJSONRequestTask extends HTTPRequestTask {

    final private static String TAG = "IPApiJSONRequestTask";

    public IPApiJSONRequestTask() {
        super("http://ip-api.com/json");
    }

    @Override
    protected String doInBackground(Void... voids) {

        // Raw response body from the base request, parsed below.
        String jsonResponse = super.doInBackground();

        try {
            // gather country info
            JSONObject jsonObject = new JSONObject(jsonResponse);
            // optString gives "" when the response has no "country" field; null is returned only
            // when the body fails to parse.
            return jsonObject.optString("country");

        } catch (JSONException e) {
            Log.e(TAG, "[doInBackground] " + e.getLocalizedMessage(), e);
        }

        return null;
    }
}
