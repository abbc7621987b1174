/*
 * Shared base for the app's server calls, each run as an AsyncTask whose background step posts
 * form fields and returns the parsed JSON reply. Subclasses build a parameter map and then either
 * call the two-argument doInBackground, which runs callAPI and then parseServerData, or call
 * callAPI directly and do their own parsing. parseServerData walks data.childs and, for each
 * child, its episodes with their records and its shares, creating or updating rows keyed by
 * _sync_id, then stores the sync time in shared preferences. The db field is opened and closed
 * inside each pass.
 */
package pt.taltero.medikids.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;
import pt.taltero.medikids.models.Share;

abstract public class BaseRequest extends AsyncTask<String, Void, JSONObject> {

    private static String TAG = "BaseRequest";

    protected Context appContext;
    /**
     * Reassigned to a fresh DatabaseHelper at the start of each parsing or parameter-building pass
     * and closed at its end; it is null before the first pass.
     */
    protected DatabaseHelper db;

    public BaseRequest(Context c) {
        super();
        appContext = c;
    }

    /**
     * An overload, not an override of AsyncTask's varargs method, so subclasses call it from their
     * own doInBackground. Errors are logged, not thrown. The caller gets null when the network
     * call failed, and gets the parsed reply even when saving its data failed partway.
     */
    protected JSONObject doInBackground(String url, HashMap<String, String> params) {
        JSONObject json = null;

        try {
            json = callAPI(url, params);
            parseServerData(json);

        } catch(JSONException e) {
            Log.e(TAG, "[doInBackground] Error while parsing received json..." + e.getLocalizedMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, "[doInBackground] ERROR:" + e.getLocalizedMessage(), e);
        }

        return json;
    }

    protected String convertInputStreamToString(InputStream in) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(in));
        String result = "";
        String line = "";

        // readLine strips line terminators and nothing is put back, so a body of "a\nb" comes out
        // as "ab".
        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        // The caller's stream is closed here, so it cannot be read again afterwards.
        in.close();

        return result;
    }

    protected String encodeImageToBase64(String filePath) {
        Bitmap bm = BitmapFactory.decodeFile(filePath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the JPEG as close to the decoded bitmap as the format allows; the file
        // is re-encoded as JPEG whatever its original format.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();

        // The DEFAULT flag inserts line breaks into the Base64 text, and the form field carries
        // them as they are.
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    protected Date stringToDate(String str, String patternHint) {
        Date date = null;

        // These two timestamp strings count as no date and give null before any parsing.
        if (str == null || str.equals("0000-00-00 00:00:00") || str.equals("1970-01-01 01:00:00")) {
            return null;
        }

        // An empty hint, as used for alert_date, falls back to the full date-time pattern.
        String pattern = patternHint.equals("") ? "yyyy-MM-dd HH:mm:ss" : patternHint;

        try {
            // Parsing uses the device's default locale and time zone, so the same string can map
            // to different instants on differently configured devices.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
            date = sdf.parse(str);
        } catch (ParseException e) {
        }

        // A string that does not match the pattern leaves date null, because the parse exception
        // is swallowed.
        return date;
    }

    /*
    * Parse json serve data and save it in local database
     */
    protected void parseServerData(JSONObject json) throws JSONException {

        // isNull is true both when data is absent and when it is JSON null, so a reply without a
        // payload returns here without touching the database or the sync time.
        if (json.isNull("data")) {
            return;
        }

        JSONObject jsonData = json.getJSONObject("data");
        if (jsonData == null) {
            return;
        }

        // An empty data object likewise returns before the last-sync time is written.
        int data_length = jsonData.length();
        if (data_length == 0) {
            return;
        }

        db = new DatabaseHelper(appContext);

        // parse childs
        JSONArray childs_json = jsonData.optJSONArray("childs");
        JSONObject child_json = null;

        // The null check lets a reply without a childs array skip the loop and still reach the
        // sync-time update below.
        for (int i=0; childs_json != null && i<childs_json.length(); i++) {

            // parse child from server response data
            child_json = childs_json.getJSONObject(i);

            // The stored row is fetched only to choose between create and update; all new values
            // come from the server JSON.
            Child child_local = db.getChild(child_json.getString("_sync_id"));
            String episode_syncID_active = child_json.getString("episode_sync_id");

            // Weight and the dosage and concentration fields arrive as strings and go through
            // Float.parseFloat, so a non-numeric value throws and stops the whole pass. The
            // manual-dosage flags are true only for the integer 1. fever_measure_type alone is
            // optional and defaults to 0.
            Child child = new Child(
                    child_json.getInt("app_user_id"),
                    child_json.getString("name"),
                    Float.parseFloat(child_json.getString("weight")),
                    stringToDate(child_json.getString("birthday"), "yyyy-MM-dd"),
                    child_json.getString("photo_path"),
                    episode_syncID_active,
                    Float.parseFloat(child_json.getString("ibuprofeno_dosage")),
                    child_json.getInt("ibuprofeno_manual_dosage") == 1 ? true : false,
                    Float.parseFloat(child_json.getString("paracetamol_dosage")),
                    child_json.getInt("paracetamol_manual_dosage") == 1 ? true : false,
                    child_json.getString("alert_msg"),
                    stringToDate(child_json.getString("alert_date"), ""),
                    Float.parseFloat(child_json.getString("paracetamol_concentration")),
                    Float.parseFloat(child_json.getString("ibuprofeno_concentration")),
                    child_json.getInt("active"),
                    child_json.optInt("fever_measure_type", 0),
                    child_json.getString("_sync_id"),
                    0,
                    child_json.getInt("_sync_timestamp")
            );

            child.setAvatarPresetImage(child_json.getString("avatar_preset_image"));

            // check if exists child in local database
            // if not, create child
            if (child_local == null) {
                db.createChild(child);
            }
            // else, update child
            else {
                db.updateChild(child);
            }

            // download image
            child.downloadImageFromServer(appContext);

            // parse episodes for this child
            JSONArray episodes_json = child_json.getJSONArray("episodes");
            JSONObject episode_json = null;

            for (int j = 0; j < episodes_json.length(); j++) {
                episode_json = episodes_json.getJSONObject(j);

                Episode episode_local = db.getEpisode(episode_json.getString("_sync_id"));
                Episode episode = new Episode(
                        episode_json.getString("child_sync_id"),
                        episode_json.getInt("type"),
                        episode_json.getInt("pain_type"),
                        stringToDate(episode_json.getString("start_date"), "yyyy-MM-dd HH:mm:ss"),
                        stringToDate(episode_json.getString("end_date"), "yyyy-MM-dd HH:mm:ss"),
                        episode_json.getInt("active"),
                        episode_json.getString("_sync_id"),
                        0,
                        episode_json.getInt("_sync_timestamp")
                );

                episode.setTitle(episode_json.getString("title"));

                // check if exists episode in local database
                // if not, create episode
                if (episode_local == null) {
                    db.createEpisode(episode);
                }
                // else, update episode
                else {
                    // An episode with no end date counts as still open; open episodes are only
                    // logged before the update.
                    boolean is_active_episode = episode.getEndDate() != null ? false : true;
                    if (is_active_episode) {
                        Log.e(TAG, "Episode: "+ episode.get_syncID() +" || "+episode.getEndDate());
                    }

                    db.updateEpisode(episode, false);
                }

                // parse records for this episode
                JSONArray records_json = episode_json.getJSONArray("records");
                JSONObject record_json = null;

                for (int k = 0; k < records_json.length(); k++) {
                    record_json = records_json.getJSONObject(k);

                    Record record_local = db.getRecord(record_json.getString("_sync_id"));
                    // value is read as a double and narrowed to float; manual_dosage maps 1 to
                    // true and any other integer to false.
                    Record record = new Record(
                            record_json.getInt("record_type"),
                            record_json.getString("child_sync_id"),
                            record_json.getString("episode_sync_id"),
                            record_json.getString("share_sync_id"),
                            record_json.getInt("drug_id"),
                            (float) record_json.getDouble("value"),
                            record_json.getInt("manual_dosage") == 1 ? true : false,
                            stringToDate(record_json.getString("date"), "yyyy-MM-dd HH:mm:ss"),
                            record_json.getInt("active"),
                            record_json.getInt("fever_measure_type"),
                            record_json.getString("_sync_id"),
                            0,
                            record_json.getInt("_sync_timestamp")
                    );

                    // local, doctor and obs are required keys; a missing one throws before the
                    // record is saved.
                    record.setLocal(record_json.getString("local"));
                    record.setDoctor(record_json.getString("doctor"));
                    record.setObs(record_json.getString("obs"));

                    // check if exists record in local database
                    // if not, create record
                    if (record_local == null) {
                        db.createRecord(record);
                    }
                    // else, update record
                    else {
                        db.updateRecord(record);
                    }

                }
            }

            // parse shares for this child
            JSONArray shares_json = child_json.getJSONArray("shares");
            JSONObject share_json = null;

            for (int j = 0; j < shares_json.length(); j++) {
                share_json = shares_json.getJSONObject(j);

                Share share_local = db.getShare(share_json.getString("_sync_id"));
                // Shares get the same create-or-update handling keyed by _sync_id, and both of
                // their dates use the full date-time pattern.
                Share share = new Share(
                        share_json.getString("child_sync_id"),
                        share_json.getInt("app_user_id"),
                        share_json.getString("name"),
                        share_json.getInt("state"),
                        share_json.getInt("push_notifications"),
                        stringToDate(share_json.getString("activation_date"), "yyyy-MM-dd HH:mm:ss"),
                        share_json.getInt("activation_status"),
                        share_json.getString("activation_code"),
                        stringToDate(share_json.getString("creation_date"), "yyyy-MM-dd HH:mm:ss"),
                        share_json.getInt("active"),
                        share_json.getString("_sync_id"),
                        0,
                        share_json.getInt("_sync_timestamp")
                );

                // check if exists share in local database
                // if not, create share
                if (share_local == null) {
                    db.createShare(share);
                }
                // else, update share
                else {
                    db.updateShare(share);
                }

            }
        }

        // Rows saved before an exception stay saved, but only reaching this point closes the
        // database and stamps the sync time, so a pass that fails partway records no sync time.
        db.closeDB();

        // The time goes to the "MyPrefsFile" preferences with commit, which writes synchronously
        // on this background thread.
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(MediKidConfig.SETTING_LAST_SYNC_DATE, System.currentTimeMillis());
        editor.commit();
    }

    protected JSONObject callAPI(String url, HashMap<String, String> parameters) throws IOException, JSONException {

        // A new client is built for each call, with 30-second connect and write timeouts and a
        // 60-second read timeout.
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        MultipartBody.Builder postParameters;

        RequestBody requestBody = null;
        // Only a non-empty map produces a multipart form body; with no parameters no body is built
        // and the request below stays a GET.
        if (parameters.size() > 0) {
            postParameters = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for(String key : parameters.keySet()){
                postParameters.addFormDataPart(key, parameters.get(key));
            }
            requestBody = postParameters.build();
        }

        Request.Builder builder = new Request.Builder().url(url);
        if (requestBody!=null) {
            builder = builder.post(requestBody);
        }
        Request request = builder.build();
        // execute blocks the calling thread, which is why this runs from doInBackground. Non-2xx
        // responses are not treated as errors, and their body is parsed like any other.
        Response response = client.newCall(request).execute();
        ResponseBody body = response.body();
        String result = body.string();

        JSONObject json = null;
        // An empty body gives null instead of throwing, while a non-JSON body throws JSONException
        // to the caller.
        if (result!=null && result.length()>0) {
            json = new JSONObject(result);
        }

        return json;
    }

}
