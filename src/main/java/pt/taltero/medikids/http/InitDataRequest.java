/*
 * Fetches start-up data from the init endpoint with no parameters, so callAPI sends it as a GET.
 * On the UI thread, the app version name and code from data.app are stored in the app's settings
 * file. The reply is never passed to parseServerData, so nothing reaches the local database.
 */
package pt.taltero.medikids.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.medikids.app.MediKidConfig;

public class InitDataRequest extends BaseRequest {

    private static String TAG = "InitDataRequest";

    public InitDataRequest(Context c) {
        super(c);
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        String url = MediKidConfig.URL_API_INIT_DATA;
        JSONObject json = null;
        Log.i(TAG, "doInBackground: "+url);
        try {
            json = callAPI(url, prepareParametersForServer());
        }
        catch(JSONException e) {
            Log.e(TAG, "[doInBackground] Error while parsing received json..." + e.getLocalizedMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, "[doInBackground] ERROR:" + e.getLocalizedMessage(), e);
        }

        return json;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        try {
            JSONObject jsonData = null;
            // When the call failed json is null; the resulting exception lands in the general
            // catch below and is only logged.
            int error_code = json.getInt("error_code");
            if (error_code>0) {
                Toast.makeText(appContext, json.getString("error_text"), Toast.LENGTH_SHORT).show();
            }
            else {
                // A missing data or app key throws JSONException here, so nothing is stored.
                jsonData = json.getJSONObject("data");
                if (jsonData != null) {
                    JSONObject jsonApp = jsonData.getJSONObject("app");
                    String version_name = jsonApp.getString("version_name");
                    int version_code = jsonApp.getInt("version_code");

                    // Written to MediKidConfig.SETTING_FILE with commit, which writes
                    // synchronously on the UI thread; version_code must be an integer in the
                    // reply.
                    SharedPreferences prefs = appContext.getSharedPreferences(MediKidConfig.SETTING_FILE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(MediKidConfig.SETTING_APP_VERSION_NAME, version_name);
                    editor.putInt(MediKidConfig.SETTING_APP_VERSION_CODE, version_code);
                    editor.commit();
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing received json..."+e.toString(), e);
        } catch (Exception e) {
            Log.e(TAG, "Error while parsing received json..."+e.toString(), e);
        }
    }

    /**
     * An empty map means callAPI builds no request body.
     */
    private HashMap<String, String> prepareParametersForServer() {

        HashMap<String, String> parameters = new HashMap<>();

        return parameters;
    }

}
