/*
 * Posts the user's id with a child id and a share id to the change-owner endpoint and returns the
 * raw reply without writing anything to the local database. Network and JSON errors are logged and
 * give a null result, so the caller interprets the response.
 */
package pt.taltero.medikids.http;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.mvtracking.Util;

abstract public class ChangeOwnerShareRequest extends BaseRequest {

    private static String TAG = "ChangeOwnerShareRequest";

    String childSyncID;
    String shareSyncID;

    public ChangeOwnerShareRequest(Context c, String childSyncID, String shareSyncID) {
        super(c);
        this.childSyncID = childSyncID;
        this.shareSyncID = shareSyncID;
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        String url = MediKidConfig.URL_API_CHANGE_OWNER;
        HashMap<String, String> params = prepareParametersForServer();
        JSONObject json = null;

        try {
            // callAPI is used directly rather than the base two-argument doInBackground, so this
            // reply gets no parseServerData pass and no sync-time update.
            json = callAPI(url, params);
        }
        catch(JSONException e) {
            Log.e(TAG, "[doInBackground] Error while parsing received json..." + e.getLocalizedMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, "[doInBackground] ERROR:" + e.getLocalizedMessage(), e);
        }

        return json;
    }

    private HashMap<String, String> prepareParametersForServer() {

        int app_user_id = Integer.parseInt(Util.getUserAppId(appContext));

        Log.d(TAG, "app user id: "+app_user_id);
        Log.d(TAG, "share_id: "+shareSyncID);
        Log.d(TAG, "child_id: "+childSyncID);

        HashMap<String, String> parameters = new HashMap<>();

        // The keys are share_id and child_id, but the values are the sync ids held by this object.
        parameters.put("app_user_id", "" + app_user_id);
        parameters.put("share_id", shareSyncID);
        parameters.put("child_id", childSyncID);

        return parameters;
    }

}
