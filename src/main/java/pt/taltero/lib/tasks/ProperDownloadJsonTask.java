/*
 * Performs one HTTP request chosen by methodType, which is a plain GET, a form-urlencoded POST of
 * nameValuePairs, or a POST of jsonPostBody as application/json, and parses the response body as a
 * JSON object. The caller sets the method and its payload through the setters before execute. The
 * handler then receives onDownloadStart on the UI thread, the request and parsing run in
 * doInBackground, and finally onDownloadedData or onDownloadError arrives with the task id. Each
 * request helper catches its own I/O errors and returns an empty string, which then fails JSON
 * parsing, so every failure ends as a null result.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.lib.util.Show;

/**
 * Makes regular http calls to an URL, the constructor needs a Interface
 * implementation to manage the callback events.
 * <br><br>
 * - <b>Requirements</b>: <code>Permission INTERNET (android.permission)</code> in the 
 * manifest
 * <br>
 * - <b>TYPE_GET</b>: A GET call, retrieving the server's response
 * <br>
 * - <b>TYPE_POST</b>: A POST call, form-urlencoded, retrieving the server's response
 * <br>
 * - <b>TYPE_JSON_POST</b>: A POST call, as an Json, also retrieving the server's response
 * in json.
 * <br>
 */
public class ProperDownloadJsonTask extends AsyncTask<String, Void, JSONObject> {
    private static final String LOG_TAG = "ProperDownloadJsonTask";

    /**
     * Values accepted by setMethodType. Any other value is logged in doInBackground and leads to
     * an error callback.
     */
    public static final int TYPE_GET = 0;
    public static final int TYPE_POST = 1;
    public static final int TYPE_JSON_POST = 2;

    protected IDownloadJSONActivity handler;
	protected int taskId;
	
    /**
     * Has the same callbacks as DownloadJsonTask's interface but is a separate type, so a handler
     * must implement this one to be used here.
     */
    public interface IDownloadJSONActivity {
        public abstract void onDownloadStart(int taskId);
        public abstract void onDownloadError(int taskId, Throwable throwable);
        public abstract void onDownloadedData(int taskId, JSONObject object);
    }

    int methodType = TYPE_GET;
    protected String jsonPostBody = "";
    /**
     * Starts empty, so a TYPE_POST request made without setNameValuePairs sends an empty form
     * body.
     */
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
	
	

    public ProperDownloadJsonTask(IDownloadJSONActivity handler, int taskId) {
        this.handler = handler;
        this.taskId = taskId;
        
    }
    
    public List<NameValuePair> getNameValuePairs() {
		return nameValuePairs;
	}

	public void setNameValuePairs(List<NameValuePair> nameValuePairs) {
		this.nameValuePairs = nameValuePairs;
	}

    public int getMethodType() {
		return methodType;
	}

	public void setMethodType(int methodType) {
		this.methodType = methodType;
	}

	public String getJsonPostBody(){
        return this.jsonPostBody;
    }

    public void setJsonPostBody(String jsonPostBody) {
		this.jsonPostBody = jsonPostBody;
	}

	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.handler.onDownloadStart(this.taskId);
    }

    @Override
    protected JSONObject doInBackground(String... strings) {

        try {

            URL msgURL = new URL(strings[0]);
            
            String resultString = "";

            // An unknown type leaves resultString as "", which makes the JSONObject constructor
            // throw, so the method returns null.
            switch (methodType) {
            case TYPE_GET:
            	resultString = executeGet(msgURL);
				break;
            case TYPE_POST:
            	resultString = executePost(msgURL);
				break;
            case TYPE_JSON_POST:
            	resultString = executeJsonPost(msgURL);
            	break;
			default:
				Show.e(LOG_TAG, "doInBackground() - ERROR, switch didnt enter any of the cases.");
				break;
			}
            
            // Example: a body such as {"ok":true} followed by a newline parses to an object with
            // the key ok, while an empty string or an HTML error page throws JSONException.
            return new JSONObject(resultString);
            

        } catch (MalformedURLException e) {
        	// Exceptions are printed rather than passed on, so the handler only learns that no
        	// result came back.
        	e.printStackTrace();
        } catch (JSONException e) {
			e.printStackTrace();
		}
        Show.e(LOG_TAG, "doInBackground() - ERROR, exceptions thrown.");
        
        return null;
    }
    
    private String executeGet(URL msgURL){
    	HttpURLConnection urlConnection;
    	try {
    		urlConnection = (HttpURLConnection) msgURL.openConnection();

    		// Times out after 25 seconds when connecting or 20 seconds when reading. A status of
    		// 400 or more makes getInputStream throw, and the helper then returns an empty string.
    		urlConnection.setReadTimeout(20000);
    		urlConnection.setConnectTimeout(25000);
    		urlConnection.setRequestMethod("GET");
    		urlConnection.setDoInput(true);
    		urlConnection.connect();

    		InputStream is = urlConnection.getInputStream();

    		// The reader is given an 8-character buffer. Lines are decoded as UTF-8 and rejoined
    		// with newlines because readLine strips them.
    		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
    		StringBuilder jsonBuilder = new StringBuilder();

    		String line;
    		while ((line = reader.readLine()) != null) {
    		    jsonBuilder.append(line + "\n");
    		}

    		is.close();

    		return jsonBuilder.toString();
    	} catch (IOException e) {
    		Show.e(LOG_TAG, "executeGet() - ERROR, exception thrown.");
    		e.printStackTrace();
    	}
    	return "";
    }
    
    private String executePost(URL msgURL){

        try {

        	HttpClient httpClient = new DefaultHttpClient();
        	HttpPost httpPost = new HttpPost(msgURL.toString());
        	// Pairs are form-urlencoded as UTF-8. The response status is not checked, so any body
        	// that comes back is handed on for parsing.
        	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        	
        	Show.i(LOG_TAG, "executePost() - httpPost: "+httpPost.toString());
			
			HttpResponse response = httpClient.execute(httpPost);
			InputStream is = response.getEntity().getContent();

			// No charset is given here, so the platform default decodes the response.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder jsonBuilder = new StringBuilder();
			
			String line;
			while ((line = reader.readLine()) != null) {
			    jsonBuilder.append(line + "\n");
			}

			is.close();			

			return jsonBuilder.toString();

        } catch(IOException e) {
			Show.e(LOG_TAG, "executePost() - ERROR, exception thrown.");
			e.printStackTrace();
		}
        return "";
    }
    
    private String executeJsonPost(URL msgURL){

        try {

            // The body is sent as given, with JSON Accept and Content-Type headers, and an empty
            // jsonPostBody sends an empty body.
            StringEntity se = new StringEntity(jsonPostBody);
            HttpClient httpClient = new DefaultHttpClient();

            HttpPost httpPost = new HttpPost(msgURL.toString());
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-Type", "application/json");
            
            Show.i(LOG_TAG, "POST: "+ httpPost.toString());

            HttpResponse httpResponse = httpClient.execute(httpPost);

            InputStream is = httpResponse.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder jsonBuilder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line + "\n");
            }

            is.close();

            return jsonBuilder.toString();
		} catch(IOException e) {
			Show.e(LOG_TAG, "executePost() - ERROR, exception thrown.");
			e.printStackTrace();
		}
        return "";
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        if ( jsonObject != null ) {
            this.handler.onDownloadedData(taskId, jsonObject);
        } else {
            // A failed request and an unparsable body both arrive here as the same generic
            // exception.
            this.handler.onDownloadError(taskId, new Exception("Can't get json result from server"));
        }
    }
}
