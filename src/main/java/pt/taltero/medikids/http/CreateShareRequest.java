/*
 * Asks the server to create a named share for a child by posting the user's id, the share name and
 * the child's sync id. The returned data is merged into the local database through the base
 * class's parsing pass, which also updates the last-sync time.
 */
package pt.taltero.medikids.http;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.mvtracking.Util;

abstract public class CreateShareRequest extends BaseRequest {

    private static String TAG = "CreateShareRequest";

    String shareName;
    String childSyncID;

    public CreateShareRequest(Context c, String shareName, String childSyncID) {
        super(c);
        this.shareName = shareName;
        this.childSyncID = childSyncID;
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        return super.doInBackground(MediKidConfig.URL_API_CREATE_SHARE, prepareParametersForServer());
    }

    private HashMap<String, String> prepareParametersForServer() {

        // The stored user id must parse as an int; it is re-sent as a decimal string.
        int app_user_id = Integer.parseInt(Util.getUserAppId(appContext));

        Log.d(TAG, "app user id: "+app_user_id);
        Log.d(TAG, "share_name: "+shareName);
        Log.d(TAG, "child_id: "+childSyncID);

        HashMap<String, String> parameters = new HashMap<>();

        parameters.put("app_user_id", "" + app_user_id);
        parameters.put("share_name", shareName);
        parameters.put("child_id", childSyncID);

        return parameters;
    }

}
