/*
 * Sends a code with the signed-in user's id to the add-child endpoint on a background thread. The
 * base parsing pass merges any child data the server returns into the local database. On the UI
 * thread, the server's error text is shown as a toast when error_code is positive.
 */
package pt.taltero.medikids.http;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.mvtracking.Util;

public class AddChildRequest extends BaseRequest {

    private static String TAG = "AddChildRequest";

    String code;

    public AddChildRequest(Context c, String code) {
        super(c);
        this.code = code;
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        return super.doInBackground(MediKidConfig.URL_API_ADD_CHILD, prepareParametersForServer());
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        // no response when the request failed
        if (json == null) {
            return;
        }
        try {
            // A missing error_code key throws here and is only logged, so no toast appears.
            int error_code = json.getInt("error_code");
            if (error_code>0) {
                Toast.makeText(appContext, json.getString("error_text"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Log.e("debug", "error while parsing received json..."+e.toString());
        }
    }

    private HashMap<String, String> prepareParametersForServer() {
        // The stored user id must parse as an int; it is sent back as its decimal string.
        int app_user_id = Integer.parseInt(Util.getUserAppId(appContext));
        Log.e("debug", "app user id: "+app_user_id);
        Log.e("debug", "code: "+code);

        HashMap<String, String> parameters = new HashMap<>();

        parameters.put("app_user_id", "" + app_user_id);
        parameters.put("code", code);

        return parameters;
    }

}
