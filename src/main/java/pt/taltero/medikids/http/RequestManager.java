/*
 * Gathers every local child with its episodes, records and shares, posts them as one JSON string
 * to the child-sync endpoint, and merges the server's reply back through the base parsing pass.
 * Each entity is always listed so the nesting mirrors the local data. Its "object" slot carries
 * the entity only when its sync status is the need-synching value, and is null otherwise. The
 * payload also carries the highest _sync_timestamp seen across all entities. Nothing is done on
 * the UI thread afterwards.
 */
package pt.taltero.medikids.http;

import android.content.Context;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import pt.taltero.lib.util.UtilNetwork;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;
import pt.taltero.medikids.models.Share;
import pt.taltero.mvtracking.Util;

public class RequestManager extends BaseRequest {

    private static String TAG = "RequestManager";

    public RequestManager(Context c) {
        super(c);
    }

    /*
    * Prepare json parameters from local database
    * to be send to server
     */
    private HashMap<String, String> prepareChildParametersForServer() {
        HashMap<String, String> parameters = new HashMap<>();
        // When offline, the empty map makes callAPI send a GET with no body, so no local data goes
        // out; the reply is still parsed.
        if (!UtilNetwork.isConnected(appContext)) {
            return parameters;
        }

        // The stored user id must parse as an int.
        int app_user_id = Integer.parseInt(Util.getUserAppId(appContext));

        db = new DatabaseHelper(appContext);

        ArrayList<Child> childs_ref = db.getAllChilds();
        ArrayList<HashMap<String, Object>> childs = new ArrayList<>();
        // Starts at 0 and takes the largest sync timestamp of any child, episode, record or share,
        // whatever its sync status; for example, child 100, episode 150, record 120 and share 90
        // give 150.
        int max_timestamp = 0;

        /*
        *
        * CHILDS
        *
         */
        // loop through all childs
        for (int x=0; x<childs_ref.size(); x++) {

            Child child_obj = childs_ref.get(x);

            HashMap<String, Object> child_obj_to_add = new HashMap<>();

            String image = null;
            Child child = null;

            /*
            * Episodes and records
             */
            ArrayList<HashMap<String, Object>> episodes = new ArrayList<>();

            ArrayList<Episode> episodes_ref = db.getAllEpisodesForChild(child_obj.get_syncID(), false);
            // loop through all episodes on episodes_ref array
            for (int y=0; y<episodes_ref.size(); y++) {

                HashMap<String, Object> episode_obj_to_add = new HashMap<>();
                ArrayList<HashMap<String, Object>> records = new ArrayList<>();

                Episode episode_obj = episodes_ref.get(y);
                Episode episode = null;

                if (episode_obj.getSyncStatus() == Episode.SYNC_STATUS_NEED_SYNCHING) {
                    episode = episode_obj;
                }

                // Get records from database
                ArrayList<Record> records_ref = db.getAllRecordsForEpisode(episodes_ref.get(y).get_syncID());
                // loop through all records
                for (int z=0; z<records_ref.size(); z++) {
                    HashMap<String, Object> record_obj_to_add = new HashMap<>();
                    Record record = null;
                    // Records and shares are compared against Episode's status constant, the same
                    // one used for episodes and children.
                    if (records_ref.get(z).getSyncStatus() == Episode.SYNC_STATUS_NEED_SYNCHING) {
                        record = records_ref.get(z);
                    }
                    // Added even when record is null, so a records list always has one entry per
                    // stored record.
                    record_obj_to_add.put("object", record);
                    records.add(record_obj_to_add);

                    // Set max timestamp for sync
                    if (records_ref.get(z).getSyncTimestamp() > max_timestamp) {
                        max_timestamp = records_ref.get(z).getSyncTimestamp();
                    }

                }

                episode_obj_to_add.put("object", episode);
                episode_obj_to_add.put("records", records);

                episodes.add(episode_obj_to_add);

                // Set max timestamp for sync
                if (episodes_ref.get(y).getSyncTimestamp() > max_timestamp) {
                    max_timestamp = episodes_ref.get(y).getSyncTimestamp();
                }
            }

            /*
            * SHARES
             */
            ArrayList<HashMap<String, Object>> shares = new ArrayList<>();

            ArrayList<Share> shares_ref = db.getSharesForChild(child_obj.get_syncID(), false);
            // loop through all shares
            for (int y=0; y<shares_ref.size(); y++) {
                HashMap<String, Object> share_obj_to_add = new HashMap<>();
                Share share_obj = shares_ref.get(y);
                Share share = null;
                if (share_obj.getSyncStatus() == Episode.SYNC_STATUS_NEED_SYNCHING) {
                    share = share_obj;
                }
                share_obj_to_add.put("object", share);
                shares.add(share_obj_to_add);

                // Set max timestamp for sync
                if (shares_ref.get(y).getSyncTimestamp() > max_timestamp) {
                    max_timestamp = shares_ref.get(y).getSyncTimestamp();
                }
            }

            // The child itself, and its photo, go out only when the child needs syncing; an
            // unchanged child still carries its episode and share lists.
            if (child_obj.getSyncStatus() == Episode.SYNC_STATUS_NEED_SYNCHING) {

                child = child_obj;

                // load image and prepare parameters
                if (child.getPhotoPath() != null && !child.getPhotoPath().equals("")) {
                    String filePath = child.getFinalPhotoPath(appContext);
                    image = encodeImageToBase64(filePath);
                }
            }

            child_obj_to_add.put("shares", shares);
            child_obj_to_add.put("episodes", episodes);
            child_obj_to_add.put("image", image);
            child_obj_to_add.put("object", child);

            childs.add(child_obj_to_add);

            // Set max timestamp for sync
            if (childs_ref.get(x).getSyncTimestamp() > max_timestamp) {
                max_timestamp = child_obj.getSyncTimestamp();
            }

        }
        // serializeNulls keeps the null object and image slots as JSON nulls instead of dropping
        // the keys, so every entry has the same keys.
        String childs_json = new GsonBuilder().serializeNulls().create().toJson(childs);

        parameters.put("max_timestamp", "" + max_timestamp);
        parameters.put("app_user_id", "" + app_user_id);
        parameters.put("childs", childs_json);

        // Closed only after the payload is built; the base parsing pass opens its own helper
        // later.
        db.closeDB();

        return parameters;
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        // Parameters are built on the background thread because building them reads the database
        // and image files.
        return super.doInBackground(MediKidConfig.URL_API_SYNC_CHILDS, prepareChildParametersForServer());
    }

    /**
     * Empty because the reply was already merged into the database by parseServerData during the
     * background step.
     */
    @Override
    protected void onPostExecute(JSONObject json) {

    }

}
