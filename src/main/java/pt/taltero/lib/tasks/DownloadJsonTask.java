/*
 * Fetches a JSON object on a background thread and reports to an IDownloadJSONActivity:
 * onDownloadStart before the request, then onDownloadedData with the object or onDownloadError
 * when none was obtained, each tagged with the caller's task id. setMethod and setPostBody must be
 * called before execute, because doInBackground reads them on the worker thread. The caching
 * subclass overrides doInBackground and calls this one to reuse the network step.
 */
package pt.taltero.lib.tasks;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.lib.util.Log;

public class DownloadJsonTask extends AsyncTask<String, Void, JSONObject> {
    private static final String LOG_TAG = "DownloadJsonTask";

    protected IDownloadJSONActivity handler;
	protected int taskId;

    public interface IDownloadJSONActivity {
        abstract public void onDownloadStart(int taskId);
        abstract public void onDownloadError(int taskId, Throwable throwable);
        abstract public void onDownloadedData(int taskId, JSONObject object);
    }

    /**
     * Only the exact string "POST" selects the Apache client branch. Any other value, including
     * this default, is passed to HttpURLConnection as the request method.
     */
    protected String method = "GET";
    protected String postBody = "";

    public DownloadJsonTask(IDownloadJSONActivity handler, int taskId) {
        this.handler = handler;
        this.taskId = taskId;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setPostBody(String postBody) {
        this.postBody = postBody;
    }

    public String getPostBody(){
        return this.postBody;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.handler.onDownloadStart(this.taskId);
    }

    @Override
    protected JSONObject doInBackground(String... strings) {

        JSONObject result = null;

        try {

            URL msgURL = new URL(strings[0]);

            // Sends postBody as a JSON body and parses whatever body comes back, without checking
            // the status code.
            if ("POST".equals(this.method)) {

                StringEntity se = new StringEntity(this.postBody);
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(msgURL.toString());
                httpPost.setEntity(se);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-Type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);

                // The response is read with the platform's default charset, unlike the GET branch,
                // which decodes it as UTF-8.
                InputStream is = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder jsonBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    // A newline is appended after each line because readLine strips line
                    // terminators.
                    jsonBuilder.append(line + "\n");
                }

                is.close();

                JSONObject json = new JSONObject(jsonBuilder.toString());
                result = json;

            } else {
                HttpURLConnection urlConnection = (HttpURLConnection) msgURL.openConnection();

                // Times out after 25 seconds when connecting or 20 seconds when waiting for data.
                // Either timeout raises an IOException and ends in a null result.
                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(25000);
                urlConnection.setRequestMethod(method);
                urlConnection.setDoInput(true);
                urlConnection.connect();

                // A status of 400 or above makes getInputStream throw an IOException, so error
                // responses also give null.
                InputStream is = urlConnection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder jsonBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    jsonBuilder.append(line + "\n");
                }

                is.close();

                JSONObject json = new JSONObject(jsonBuilder.toString());
                result = json;

            }

        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "[doInBackground] MalformedURLException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, "[doInBackground] IOException: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "[doInBackground] JSONException: " + e.getMessage());
        } catch(OutOfMemoryError e){
            Log.e(LOG_TAG, "[doInBackground] OutOfMemoryError: " + strings[0] + " \n " + e.getMessage());
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        if ( jsonObject != null ) {
            this.handler.onDownloadedData(taskId, jsonObject);
        } else {
            // Every failure in doInBackground, whatever its cause, reaches the handler as this one
            // generic exception.
            this.handler.onDownloadError(taskId, new Exception("Can't get json result from server"));
        }
    }
}
