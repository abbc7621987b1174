/*
 * Performs blocking HTTP calls and parses each response body as one JSON object, so callers must
 * run it off the main thread. callPostService sends form-encoded parameters by POST through an
 * Apache HttpClient, and getJsonObj fetches a URL by GET through HttpURLConnection. Both read the
 * body as UTF-8 text line by line before parsing. Network, protocol and JSON failures are logged
 * and turned into a null return, so callers check for null rather than catch exceptions.
 */
package pt.taltero.mvtracking;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilJson
{

	private static final String TAG = "UtilJson";

	/**
	 * Each call builds its own client and shuts its connection manager down in the finally block,
	 * on success or failure, so no connection is reused between calls.
	 */
	public static JSONObject callPostService(String url, List<NameValuePair> params){

		// Creating HTTP client
		HttpClient httpClient = new DefaultHttpClient();
		// Creating HTTP Post
		HttpPost httpPost = new HttpPost(url);
		

		try {
			// Adding request params
			httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			
			
			
			// Restates the form content type with the same UTF-8 charset used to encode the
			// params.
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Making HTTP Request
			HttpResponse httpResponse = httpClient.execute(httpPost);

			JSONObject jsonObj;
			HttpEntity de = httpResponse.getEntity();
			InputStream is = de.getContent();
	        
	        BufferedReader reader = new BufferedReader(
	                new InputStreamReader(is, "UTF-8"),8);
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        // readLine drops line endings, so each line is rejoined with \n, which the JSON parser
	        // treats as whitespace.
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	        is.close();
	        String jsonStr = sb.toString();
	        
			// The status code is not checked, so an error response body is parsed like any other;
			// a body that is not a JSON object throws JSONException and ends in the null return.
			jsonObj = new JSONObject(jsonStr);


			return jsonObj;

			
		} catch (ClientProtocolException e) {
			Log.e(TAG,String.valueOf(e.getLocalizedMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG,String.valueOf(e.getLocalizedMessage()));
			e.printStackTrace();
		} catch (JSONException e) {
			Log.e(TAG,e.getLocalizedMessage());	
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		// Reached only after one of the caught exceptions.
		return null;

	}

	/**
	 * Returns the parsed object, or null on a malformed URL, an I/O failure or timeout, a non-JSON
	 * body, or running out of memory while buffering.
	 */
	public static JSONObject getJsonObj(String url) {
		InputStream is = null;
		JSONObject jObj = null;

		try {
			URL parsedUrl = new URL(url);
			
			boolean postMethod = false;
			if(postMethod)
			{

		        StringEntity tmp = null;

		        // Creating HTTP client
		        DefaultHttpClient httpClient = new DefaultHttpClient();
		        
		        // Creating HTTP Post
		        HttpPost httpPost = new HttpPost(parsedUrl.toString());

		        tmp = new StringEntity("");
		            
		            
		            httpPost.setEntity(tmp);
		            
		            httpPost.setHeader("Accept", "application/json");
		            httpPost.setHeader("Content-Type", "application/json");
		            
		            // Making HTTP Request
					HttpResponse httpResponse = httpClient.execute(httpPost);
		            HttpEntity de = httpResponse.getEntity();
		            is = de.getContent();

		            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		                sb.append(line + "\n");
		            }
		            is.close();
		            String jsonStr = sb.toString();
		            jObj = new JSONObject(jsonStr);
		                        
			}
			else
			{

	            HttpURLConnection urlConnection = (HttpURLConnection) parsedUrl.openConnection();
	            // Both timeouts are 100000 ms, i.e. 100 seconds each for connecting and for
	            // waiting on reads.
	            urlConnection.setReadTimeout(100000);
	            urlConnection.setConnectTimeout(100000);
	            urlConnection.setRequestMethod("GET");
	            // getInputStream throws an IOException for error status codes, which lands in the
	            // IOException branch and returns null.
	            urlConnection.setDoInput(true);
	            // Starts the query
	            urlConnection.connect();

	            // stream to strings
	            is = urlConnection.getInputStream();
	
	            BufferedReader reader = new BufferedReader(
	                    new InputStreamReader(is, "UTF-8"),8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            is.close();
	            String jsonStr = sb.toString();
	            
	        	jObj = new JSONObject(jsonStr);
	            
			}
	
	        return jObj;

		} catch (MalformedURLException e) {
			Log.e(TAG, "[doInBackground] MalformedURLException: "+e.getMessage());
			return null;
		} catch (IOException e) {
			Log.e(TAG, "[doInBackground] IOException: "+e.getMessage());
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			Log.e(TAG, "[doInBackground] JSONException: "+e.getMessage());
			return null;
		} catch(OutOfMemoryError e) {
			// The whole body is held in memory as a string, so an oversized response can exhaust
			// memory; the URL is logged to identify it.
			Log.e(TAG, "[doInBackground] OutOfMemoryError: "+url+" \n " + e.getMessage());
			return null;
		}
	}


}
