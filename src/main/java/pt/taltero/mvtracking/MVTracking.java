/*
 * Records screen views and user actions, keeping them both in SQLite and in an in-memory list, and
 * uploads them as one batch once the list grows past MAX_TRACKS. It also registers the app user
 * and a push token with a server. The single instance reloads leftover rows at construction. Each
 * tracking call runs on its own thread: it inserts a row, appends it to the shared list under a
 * ReentrantLock, and may flush. A flush clears both the list and the table only when the server
 * answers with error_code 0.
 */
package pt.taltero.mvtracking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MVTracking {
    private static MVTracking sInstance;
    private final static String TAG = MVTracking.class.getSimpleName();
    /**
     * Guards the tracks list; worker threads take it with tryLock and a 10 second limit.
     */
    private Lock lock;

    /**
     * A flush fires once the size goes above this value. Example: a list holding 25 reaches 26 on
     * the next add, and all 26 are sent.
     */
    private static int MAX_TRACKS = 25;
    private ArrayList<MVTrack> tracks;

    public static synchronized MVTracking getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MVTracking(context.getApplicationContext());
        }
        return sInstance;
    }

    private MVTracking(Context context) {
        MVTrackSQL datasource = new MVTrackSQL(context);
        datasource.open();
        // Rows saved but not uploaded in earlier runs are loaded here, so they count toward the
        // next batch.
        tracks = datasource.getTracks();
        datasource.close();

        lock = new ReentrantLock();
    }

    /*Google Notifications*/
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public void register_for_push_notifications(final Context c, final String BaseURL, final String SENDER_ID) {
        // With Play services available, a stored registration id means nothing further happens;
        // only an empty id starts registration, which then registers the user. Without Play
        // services, the user is registered directly, with no push token.
        if (checkPlayServices(c)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(c);
            String regID = Util.getRegId(c);
            if (regID.equals("")) {
                registerInBackground(c, gcm, SENDER_ID, BaseURL);
            }
        } else {
            register_user(c, BaseURL);
        }
    }

    public void unregister_push_notifications(final Context c, final String BaseURL) {
        Util.resetSavedVars(c);

        // The GET sends a notif_token of 0 for this app user. It runs on a plain thread and its
        // response is ignored.
        final String url_req = BaseURL + "/app_user_id/" + Util.getUserAppId(c) + "/notif_token/0";
        new Thread(new Runnable() {

            @Override
            public void run() {
                UtilJson.getJsonObj(url_req);
            }
        }).start();
    }

    private boolean checkPlayServices(Context c) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(c);

        // Any result other than SUCCESS, including ones the user could resolve, counts as
        // unavailable.
        boolean has_google_play_services = (resultCode == ConnectionResult.SUCCESS) ? true : false;

        return has_google_play_services;
    }

    private void registerInBackground(final Context c, final GoogleCloudMessaging gcm, final String SENDER_ID, final String BaseURL) {
        // gcm.register blocks on the network, so it runs in doInBackground. The new id is stored
        // before onPostExecute runs.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                String msg = "";
                try {
                    String regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    Util.setRegId(c, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object msg) {
                // Runs on the main thread whether or not registration succeeded. register_user
                // then moves its own network work to another thread.
                register_user(c, BaseURL);
            }
        }.execute(null, null, null);
    }

    public void register_user(final Context c, final String BaseURL) {

        final HashMap<String, String> data = getURL(c, BaseURL);
        // A null map from getURL stops registration before any thread is started.
        if (data == null) return;

        Runnable run = new Runnable() {
            @Override
            public void run() {

                if (data.containsKey("url")) {
                    JSONObject json = UtilJson.getJsonObj(data.get("url"));

                    if (json != null) {
                        try {
                            // A missing error_code, data or app_user_id throws JSONException,
                            // which is swallowed, so that attempt saves nothing.
                            int error = json.getInt("error_code");

                            if (error == 0) {
                                JSONObject jo = json.getJSONObject("data");

                                int app_user_id = jo.getInt("app_user_id");

                                data.put("app_user_id", String.valueOf(app_user_id));

                                // The map from getURL, now holding app_user_id, is persisted
                                // through Util.
                                Util.saveUserVars(c, data);

                                // Atualizar id de notificação
                                String gcm_id = Util.getRegId(c);

                                if (!gcm_id.equals("")) {
                                    // The token URL comes from BaseURL with "trackRegisterUser"
                                    // replaced by "updateDeviceTokenMethod", followed by the app
                                    // user id and the stored token. If BaseURL lacks that text, it
                                    // is used unchanged.
                                    String new_url = BaseURL.replace("trackRegisterUser", "updateDeviceTokenMethod");
                                    new_url += "/app_user_id/" + app_user_id + "/notif_token/" + gcm_id;

                                    UtilJson.getJsonObj(new_url);
                                }

                            }
                        } catch (JSONException e) {
                        }

                    }
                }
            }

        };

        Thread th = new Thread(run);
        th.start();

    }

    public void setUserId(final Context c, final String BaseURL, final int user_id) {

        String app_user_id = Util.getUserAppId(c);
        // An app user id of "0" stops the call before any request is made.
        if (app_user_id.equals("0")) return;

        final String url = BaseURL + "?app_user_id=" + app_user_id + "&user_id=" + user_id;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                UtilJson.getJsonObj(url);
            }
        };

        Thread t = new Thread(runnable);
        t.start();
    }

    public void track_screen(final Context c, final String BaseURL, final String actionId, final String network_id) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                MVTrackSQL datasource = new MVTrackSQL(c);
                datasource.open();

                // Parsed here because the flush URL needs it. A non-numeric id throws
                // NumberFormatException before the insert, ending this thread.
                int app_user_id = Integer.parseInt(Util.getUserAppId(c));

                // The row is written to SQLite before the list is touched, so it is kept even if
                // the lock is never obtained.
                MVTrack track = datasource.createTrack(actionId, network_id);
                datasource.close();
                int size = 0;
                boolean locked = false;

                try {
                    // If the lock is not obtained within 10 seconds, or the wait is interrupted,
                    // size stays 0 and this call cannot start a flush.
                    locked = lock.tryLock(10, TimeUnit.SECONDS);
                    if (locked) {
                        tracks.add(track);
                        size = tracks.size();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (locked) lock.unlock();
                }

                // size is the count right after this add. sendTracksRequest checks it again under
                // the lock, because another thread may have flushed in the meantime.
                if (size > MAX_TRACKS) {

                    String url = BaseURL + "/app_user_id/" + app_user_id;

                    sendTracksRequest(c, url);
                }
            }
        };

        Thread thread = new Thread(run);
        thread.start();
    }

    public void track_screen(final Context c, final String BaseURL, final String currentNetworkId) {
        // The third argument becomes the action id, and the ref id is left empty.
        track_screen(c, BaseURL, currentNetworkId, "");
    }

    public void track_action(final Context c, final String BaseURL, final String actionId, final String category, final String label, final String value, final String network_id) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                MVTrackSQL datasource = new MVTrackSQL(c);
                datasource.open();

                int app_user_id = Integer.parseInt(Util.getUserAppId(c));

                // Same flow as track_screen, but the row is written with is_action 1 plus
                // category, label and value.
                MVTrack track = datasource.createTrack(actionId, category, label, value, network_id);
                datasource.close();
                int size = 0;
                boolean locked = false;

                try {
                    locked = lock.tryLock(10, TimeUnit.SECONDS);
                    if (locked) {
                        tracks.add(track);
                        size = tracks.size();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (locked) lock.unlock();
                }

                if (size > MAX_TRACKS) {

                    String url = BaseURL + "/app_user_id/" + app_user_id;

                    sendTracksRequest(c, url);
                }
            }
        };

        Thread thread = new Thread(run);
        thread.start();
    }

    public void track_action(final Context c, final String BaseURL, final String actionId, final String category, final String label) {
        track_action(c, BaseURL, actionId, category, label, "", "");
    }

    public void track_action(final Context c, final String BaseURL, final String actionId, final String category, final String label, final String value) {
        track_action(c, BaseURL, actionId, category, label, value, "");
    }

    /**
     * Picks the request data for the user endpoint according to whether Util reports the user as
     * registered. register_user treats a null result as nothing to do.
     */
    private static HashMap<String, String> getURL(Context c, String BaseURL) {

        // Verificar Registo de User
        if (Util.isUserRegistered(c)) {
            return Util.doAppAndOSVerifications(c, BaseURL);
        } else {
            return Util.getRegisterUser1stTime(c, BaseURL);
        }
    }

    private void sendTracksRequest(Context c, String url) {

        boolean locked = false;
        try {
            // The lock stays held through the upload and the table delete. Other tracking threads
            // wait meanwhile, and any that wait more than 10 seconds skip the memory list.
            locked = lock.tryLock(10, TimeUnit.SECONDS);
            if (locked) {
                if (tracks.size() > MAX_TRACKS) {

                    ArrayList<MVTrack> temp = new ArrayList<MVTrack>(tracks);
                    // With no connected network nothing is sent and the tracks stay queued. The
                    // next track added above the limit tries again.
                    boolean network_ok = isNetworkAvailable(c);

                    if(network_ok) {
                        boolean requestDone = send_trackings(temp, url);

                        // Only a confirmed success clears the list and every table row. On failure
                        // both are kept for a later attempt.
                        if (requestDone) {

                            tracks.clear();

                            MVTrackSQL datasource = new MVTrackSQL(c);
                            datasource.open();
                            datasource.deleteAllRecords();
                            datasource.close();

                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (locked) lock.unlock();
        }
    }

    private boolean send_trackings(ArrayList<MVTrack> temp, String url) {

        JSONArray arr = new JSONArray();
        for (MVTrack actionObject : temp) {

            try {
                JSONObject item = new JSONObject();
                // Concatenating with "" turns a null field into the text "null". category, label
                // and value are put directly, and org.json drops a key whose value is null.
                item.put("action_id", "" + actionObject.action_id);
                item.put("ref_id", "" + actionObject.ref_id);
                item.put("createdon", "" + actionObject.date);

                //Actions: Categoria, label, value
                item.put("category", actionObject.category);
                item.put("label", actionObject.label);
                item.put("value", actionObject.value);

                item.put("is_action", actionObject.is_action);
                // An item whose put fails is logged and left out of the batch, while the rest are
                // still sent.
                arr.put(item);

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "[send_trackings] " + e.getLocalizedMessage());
            }
        }

        ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();

        // All items travel in one form field, actions, which holds the JSON array as text.
        NameValuePair post = new BasicNameValuePair("actions", arr.toString());
        postData.add(post);

        JSONObject json = UtilJson.callPostService(url, postData);

        if (json != null) {

            int error;
            try {
                error = json.getInt("error_code");
            } catch (JSONException e) {
                // A response without error_code counts as a failure, as does a null response.
                error = 1;
                Log.e(TAG, "[send_trackings] " + e.getLocalizedMessage());
            }

            return (error == 0);

        } else {
            return false;
        }
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // True only when an active network exists and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
