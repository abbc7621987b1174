package pt.taltero.lib.tasks;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.lib.util.Show;

/**
 * 
 * Task to be run asynchronously to execute a web request, using GET or POST. <br >
 * You must specify the url and, in case of a POST request, the POST parameters.<br >
 * This class handles logging itself. You can control (enable/disable) with the
 * showDebugLogs variable. <br> <br>
 * The request is run in the onPostExecute/onPreExecute/doInBackground
 * execution model.
 * 
 * @see Requestable
 * @see AsyncTask
 * 
 */
public class RequestTask extends AsyncTask<Void, Void, String> {

    /**
     * Values for methodType. doInBackground treats any other value as an error and returns an
     * empty string.
     */
    public static final int TYPE_GET = 0;
    public static final int TYPE_POST = 1;

    private static final String TAG = "RequestTask";

    /**
     * Only one of handler and handlerString is set, by the constructor used, and isJSONresult
     * records which one receives every callback.
     */
    protected Requestable handler;
    protected RequestableForString handlerString;
    boolean isJSONresult;
    String url;

    List<NameValuePair> postParams;

    List<NameValuePair> headers;

    /**
     * GET unless setMethodType(TYPE_POST) is called before execute().
     */
    int methodType = TYPE_GET;

    /**
     * Id to be returned in onDownloadedData/onDownloadError/onDownloadStart,
     * so that the parent class can differentiate between various request made
     * to the same Requestable class.
     */
    protected int taskId;

    /**
     * Set to true to turn on the logging (called through the log()
     * method).
     */
    private boolean showDebugLogs = true;

    /**
     * Constructor that allows setting of a taskId to be returned in the 3
     * callback methods, thereby making the same Requestable class distinguish
     * between the callbacks.
     *
     * @param handler
     *            The handler to the class that implements callback
     *            methods.
     */
    public RequestTask(Requestable handler, int taskId) {
        // Leaves url null, so setUrl() must be called before execute().
        this.handler = handler;
        this.taskId = taskId;
        isJSONresult = true;
    }

    /**
     * Constructor that allows setting of a taskId to be returned in the 3
     * callback methods, thereby making the same Requestable class distinguish
     * between the callbacks.
     *
     * @param handler The handler to the class that implements callback
     *                methods.
     * @param taskId  Passed as param on those callback methods. Use with
     *                switch() to identify them.
     * @param url     The url for the request.
     */
    public RequestTask(Requestable handler, int taskId, String url) {
        this.handler = handler;
        this.taskId = taskId;
        this.url = url;
        isJSONresult = true;
    }

    /**
     * Constructor that allows setting of a taskId to be returned in the 3
     * callback methods, thereby making the same Requestable class distinguish
     * between the callbacks.
     *
     * @param handler
     *            The handler to the class that implements callback
     *            methods.
     */
    public RequestTask(RequestableForString handler, int taskId) {
        // Selects the plain-text path: the response body is handed on as a String without JSON
        // parsing.
        this.handlerString = handler;
        this.taskId = taskId;
        isJSONresult = false;
    }

    /**
     * Constructor that allows setting of a taskId to be returned in the 3
     * callback methods, thereby making the same Requestable class distinguish
     * between the callbacks.
     *
     * @param handler The handler to the class that implements callback
     *                methods.
     * @param taskId  Passed as param on those callback methods. Use with
     *                switch() to identify them.
     * @param url     The url for the request.
     */
    public RequestTask(RequestableForString handler, int taskId, String url) {
        this.handlerString = handler;
        this.taskId = taskId;
        this.url = url;
        isJSONresult = false;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the headers
     */
    public List<NameValuePair> getHeaders() {
        return headers;
    }

    /**
     * @param headers the headers to set
     */
    public void setHeaders(List<NameValuePair> headers) {
        // The list is kept as given and every pair is added as a request header. Null means no
        // extra headers.
        this.headers = headers;
    }

    public List<NameValuePair> getPostParams() {
        return postParams;
    }

    /**
     * Used only for POST, where the pairs become the form-encoded request body.
     */
    public void setPostParams(List<NameValuePair> postParams) {
        this.postParams = postParams;
    }

    public int getMethodType() {
        return methodType;
    }

    public void setMethodType(int methodType) {
        this.methodType = methodType;
    }

    /**
     * Calls the onDownloadStart() method callback, informing that the execution
     * of this request has started.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the start callback always comes before
        // the data or error callback.
        if (isJSONresult) {
            handler.onDownloadStart(taskId);
        } else {
            handlerString.onDownloadStart(taskId);
        }
    }

    /**
     * Executes the GET or POST web request to the url, depending on the
     * methodType. If its a post, also uses the postParams parameters. <br>
     * All data is returned by the function, and no data is returned by any
     * parameters. <br>
     * On error, null is returned. <br>
     * This method runs the request in a background thread, allowing
     * asynchronous execution of an HTTP request.
     *
     * @return Returns the data received in the webservice's response. Can be
     * null if an error occured or nothing was returned. <br>
     * See the "On error" part of the description for details.
     */
    @Override
    protected String doInBackground(Void... params) {
        // Runs on a worker thread. A malformed url ends the request here with null, which the JSON
        // path reports through onDownloadError.
        URL url = buildURL(this.url);

        if (url == null)
            return null;

        showURL();

        String response = null;
        switch (methodType) {
            case TYPE_GET:
                response = executeGet(url);
                break;
            case TYPE_POST:
                response = executePost(url);
                break;
            // An unknown methodType sends no request and yields an empty string rather than null.
            default:
                loge("doInBackground() - ERROR, switch didnt enter any of the cases.");
                response = "";
                break;
        }
        return response;
    }

    private URL buildURL(String url) {
        URL retUrl = null;
        try {
            retUrl = new URL(url);
        } catch (MalformedURLException e) {
            loge("buildURL() - ERROR, MalformedURLException thrown");
            e.printStackTrace();
        }
        return retUrl;
    }

    /**
     * Logs the string field, not the parsed URL, so the value matches what setUrl() received.
     */
    private void showURL() {
        if (!showDebugLogs)
            return;
        log("showURL() - url: " + url);
    }

    /**
     * Executes the GET request and returns the response as a String. <br>
     * Any Exceptions will be caught and just dump the error stack trace to the
     * debug console.
     */
    private String executeGet(URL url) {
        HttpGet httpGet = new HttpGet(url.toString());
        setHeadersIfExistant(httpGet);
        return executeAndGetReponseString(httpGet);
    }

    private void setHeadersIfExistant(HttpRequestBase httpRequest) {
        if (headers == null)
            return;

        // showHeaders is reached only after the null check, so it can iterate headers without
        // checking again.
        showHeaders();
        for (NameValuePair pair : headers) {
            httpRequest.addHeader(pair.getName(), pair.getValue());
        }
    }

    private void showHeaders() {
        if (!showDebugLogs)
            return;

        for (NameValuePair pair : headers) {
            log("showHeaders() - name: " + pair.getName() + " value: " + pair.getValue());
        }
    }

    private String executeAndGetReponseString(HttpRequestBase httpRequest) {
        StringBuilder responseStrBuilder = null;
        // A new client is created for every request, so tasks share no connections.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream is = httpEntity.getContent();

            // Decodes with the platform default charset. The response's declared charset is not
            // consulted.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is));
            responseStrBuilder = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                // Line breaks are normalised to "\n", and one is appended after the last line too,
                // e.g. "a\r\nb" becomes "a\nb\n".
                responseStrBuilder.append(line + "\n");
            }
            is.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
            responseStrBuilder = null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        String response = null;

        // The builder is null when the request or the reading of the body fails, and that case
        // returns null.
        if (responseStrBuilder != null)
            response = responseStrBuilder.toString();

        return response;
    }

    /**
     * Executes the POST request and returns the response as a String. <br>
     * Any Exceptions will be caught and just dump the error stack trace to the
     * debug console.
     */
    private String executePost(URL url) {
        HttpPost httpRequest = new HttpPost(url.toString());

        setHeadersIfExistant(httpRequest);

        setPostParams(httpRequest);

        return executeAndGetReponseString(httpRequest);
    }

    /**
     * Overloads the public setter by parameter type. This one attaches the stored postParams as a
     * UTF-8 form body, e.g. name "a b" is sent as "name=a+b".
     */
    private void setPostParams(HttpPost httpRequest) {
        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(postParams,
                    "UTF-8"));

            // Logged only after the entity is built, so nothing is logged when encoding fails.
            showPostParams();
        } catch (UnsupportedEncodingException e) {
            loge("setPostParams() - ERROR, UnsupportedEncodingException thrown");
            e.printStackTrace();
        }
    }

    private void showPostParams() {
        if (!showDebugLogs)
            return;

        for (NameValuePair pair : postParams) {
            log("showPostParams() - name: " + pair.getName() + " value: " + pair.getValue());
        }
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Runs on the UI thread with doInBackground's result and dispatches to the handler chosen
        // by the constructor.
        if (isJSONresult)
            onPostExecuteJSON(response);
        else
            onPostExecuteString(response);
    }

    private void onPostExecuteJSON(String response) {

        // null covers a malformed url and any failure before the body is read.
        if (response == null) {
            handler.onDownloadError(taskId,
                    new Exception("Can't get json result from server"));
            return;
        }

        try {
            // The body must be a single JSON object. A top-level array does not parse here.
            JSONObject jObject = new JSONObject(response);
            handler.onDownloadedData(taskId, jObject);
        } catch (JSONException e) {
            loge("onPostExecuteJSON() - ERROR, JSONException");
            e.printStackTrace();
            handler.onDownloadError(taskId, e);
        }
    }

    private void onPostExecuteString(String response) {

        if (response == null) {
            handlerString.onDownloadError(taskId,
                    new Exception("Can't get json result from server"));
            return;
        }

        handlerString.onDownloadedData(taskId, response);
    }

    /**
     * Interface that must be implemented by classes that want to make web
     * requests. <br>
     * It has 3 callback functions, that will be called depending on the request:
     * onDownloadStart ( to display a message, for example), onDownloadedData,
     * onDownloadError.
     *
     */
    public interface Requestable {

        /**
         * Called on the UI thread.
         *
         * @param jObject A Json object with the data returned by the web
         *                service.
         */
        public void onDownloadedData(int taskId, JSONObject jObject);

        /**
         * @param t The throwable that caused the error, so its Class type
         *          can be checked and the correct operation done.
         */
        public void onDownloadError(int taskId, Throwable t);

        /**
         * Called on the UI thread from onPreExecute, before any request is sent.
         */
        public void onDownloadStart(int taskId);
    }

    /**
     * Interface that must be implemented by classes that want to make web
     * requests. <br>
     * It has 3 callback functions, that will be called depending on the request:
     * onDownloadStart ( to display a message, for example), onDownloadedData,
     * onDownloadError.
     *
     */
    public interface RequestableForString {

        /**
         * Called on the UI thread.
         *
         */
        public void onDownloadedData(int taskId, String strData);


        /**
         * @param t The throwable that caused the error, so its Class type
         *          can be checked and the correct operation done.
         */
        public void onDownloadError(int taskId, Throwable t);

        /**
         * Called on the UI thread from onPreExecute, before any request is sent.
         */
        public void onDownloadStart(int taskId);
    }

    private void log(String message) {
        // Goes through Show, which logs under the app-wide tag with "RequestTask - " prefixed to
        // the message.
        Show.i(TAG, message);
    }

    private void loge(String message) {
        Show.e(TAG, message);
    }

}
