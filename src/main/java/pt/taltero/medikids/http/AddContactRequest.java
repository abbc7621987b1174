/*
 * Posts a message with the user's id to the send-contact endpoint and stores contacts from the
 * reply in the local database, without using the base class's child-sync parsing. The background
 * step calls callAPI and then parseContactData, which walks data.contacts and inserts each contact
 * whose _sync_id is not yet stored. Any exception is logged, and the raw response, possibly null,
 * is still returned to the caller.
 */
package pt.taltero.medikids.http;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.models.Contact;
import pt.taltero.mvtracking.Util;

abstract public class AddContactRequest extends BaseRequest {

    private static String TAG = "AddContactRequest";

    String msg;

    public AddContactRequest(Context c, String msg) {
        super(c);
        this.msg = msg;
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        String url = MediKidConfig.URL_API_SEND_CONTACT;
        JSONObject json = null;

        try {
            json = callAPI(url, prepareParametersForServer());
            // Runs instead of parseServerData, so a reply carrying childs is not merged here and
            // the last-sync time is not updated.
            parseContactData(json);
        }
        catch(JSONException e) {
            Log.e(TAG, "[doInBackground] Error while parsing received json..." + e.getLocalizedMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, "[doInBackground] ERROR:" + e.getLocalizedMessage(), e);
        }

        return json;
    }

    /*
    * Parse json serve data and save it in local database
     */
    private void parseContactData(JSONObject json) throws JSONException {

        // A missing data key and a JSON-null one both stop here, before the database is opened.
        if (json.isNull("data")) {
            return;
        }

        JSONObject jsonData = json.getJSONObject("data");
        if (jsonData == null) {
            return;
        }

        int data_length = jsonData.length();
        if (data_length == 0) {
            return;
        }

        db = new DatabaseHelper(appContext);

        // parse contacts
        JSONArray contacts_json = jsonData.optJSONArray("contacts");
        JSONObject contact_json = null;

        for (int i = 0; i < contacts_json.length(); i++) {
            contact_json = contacts_json.getJSONObject(i);
            // Looked up before the new object is built, but only its presence matters: a stored
            // contact is left as it is and only a log line is written.
            Contact contact_local = db.getContact(contact_json.getString("_sync_id"));
            Contact contact = new Contact();

            contact.setAppUserID(contact_json.getInt("app_user_id"));
            contact.setMsg(contact_json.getString("msg"));
            // An unparseable or sentinel createdon value gives a null date rather than an error,
            // because stringToDate swallows parse failures.
            contact.setDate(stringToDate(contact_json.getString("createdon"), "yyyy-MM-dd HH:mm:ss"));
            contact.setIs_user(contact_json.getInt("is_user"));
            contact.setActive(contact_json.getInt("active"));
            contact.set_syncID(contact_json.getString("_sync_id"));
            contact.setSyncTimestamp(contact_json.getInt("_sync_timestamp"));

            if (contact_local == null) {
                Log.d(TAG, "create");
                db.createContact(contact);
            }
            else {
                Log.d(TAG, "update");
            }

        }

        db.closeDB();
    }

    private HashMap<String, String> prepareParametersForServer() {

        int app_user_id = Integer.parseInt(Util.getUserAppId(appContext));

        Log.d(TAG, "app user id: "+app_user_id);
        Log.d(TAG, "msg: "+msg);

        HashMap<String, String> parameters = new HashMap<>();

        parameters.put("app_user_id", "" + app_user_id);
        parameters.put("msg", msg);

        return parameters;
    }

}
