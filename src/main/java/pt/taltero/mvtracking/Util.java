/*
 * Keeps the app's registration state in the default SharedPreferences and builds the request data
 * for a tracking service. The stored app_user_id, app_version and os_version are compared with the
 * live values that UtilPhone reads from the device. doAppAndOSVerifications and
 * getRegisterUser1stTime each return a map, made by hashToSaveUserVars, that holds the values to
 * save plus the service URL with a registered=0, 1 or 2 query. saveUserVars writes such a map back
 * into the preferences, and later comparisons read those stored values.
 */
package pt.taltero.mvtracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

public class Util
{


	/**
	 * Every key in this class, registration and version values alike, lives in the one default
	 * preferences file of the context's package.
	 */
	public static SharedPreferences getGCMPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}


	public static String getAppVersion(Context context)
	{

			// Returns the app version last stored by saveUserVars, or an empty string before any
			// save; the installed version comes from UtilPhone instead.
			return getGCMPreferences(context).getString("app_version", "");

	}




	public static String getUserAppId(Context context)
	{
		// Defaults to "0", which isUserRegistered treats as the unregistered marker.
		return getGCMPreferences(context).getString("app_user_id", "0");
	}
	
	

	   
	  public static String getRegId(Context context)
	  {
		  return getGCMPreferences(context).getString("user_reg_id", "");
	  }
		    
	   
	   /**
	     * Stores the registration ID in the application's
	     * {@code SharedPreferences}.
	     *
	     * @param context application's context.
	     * @param regId registration ID
	     */
	    public static void setRegId(Context context, String regId) {
	        final SharedPreferences prefs = getGCMPreferences(context);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("user_reg_id", regId);
	        // commit writes synchronously, so the ID is persisted by the time the method returns.
	        editor.commit();
	    }
		   
	    public static void resetSavedVars(Context context)
	    {
	        SharedPreferences.Editor editor = getGCMPreferences(context).edit();
	        // Only the registration ID and device token are reset; app_user_id and the stored
	        // versions stay, so isUserRegistered is unaffected.
	        editor.putString("user_reg_id","0");
	        editor.putString("user_device_token","");
	        editor.commit();
	    }	    
	    
	    public static boolean isUserRegistered(Context context)
	    {
	    	// Any stored value other than "0", including an empty string, counts as registered.
	    	return !getUserAppId(context).equals("0");
	    }
	    
	    private static boolean isAppVersionTheSame(Context context)
	    {
	    	// Before any save the stored version is empty, so this is false unless the installed
	    	// version name is also empty.
	    	return UtilPhone.getAppVersion(context).equals( getAppVersion(context) );
	    }
	    
	    public static String getOSVersion(Context context)
	    {

			return getGCMPreferences(context).getString("os_version", "");

	    }	    
	    private static boolean isOSVersionTheSame(Context context)
	    {
	    	// As with the app version, an empty stored OS version makes this false for any
	    	// non-empty release string.
	    	return UtilPhone.getOSVersion().equals( getOSVersion(context) );
	    }
	    
	    public static void saveUserVars(Context context,
	    		HashMap<String,String> hashMap)
	    {
	    	SharedPreferences prefs = getGCMPreferences(context);
	    	//save user id and app version saved on Sharedpreferences
	    	//only if we have an app user id! 
	    	String user_app_id = hashMap.get("app_user_id");
	    	Log.i("mvtracking", "user_app_id1.5: "+user_app_id);
	    	// A map without app_user_id leaves the preferences untouched; the no-change map from
	    	// doAppAndOSVerifications holds a null id and so is not saved.
	    	if(user_app_id==null)
	    		return;
	    	
	    	String app_version = hashMap.get("app_version");
	    	String os_version = hashMap.get("os_version");
	    	String user_device_token = hashMap.get("user_device_token");
	        SharedPreferences.Editor editor = prefs.edit();
	        // Null versions fall back to the stored ones, so saving does not blank a version the
	        // map did not carry.
	        if(os_version==null) os_version = getOSVersion(context);
			if(app_version==null) app_version = getAppVersion(context);
	        editor.putString("app_user_id", user_app_id);
	        editor.putString("app_version", app_version);
	        editor.putString("os_version", os_version);
	        editor.putString("user_device_token", user_device_token);
	        editor.commit();
	    }
	    /*
	     * 
	     * Just to return an HashMap! That's all!
	     * 
	     */
	    public static HashMap<String,String> hashToSaveUserVars(Context context,
	    		String user_app_id, String app_version, String os_version,
	    		String user_device_token, String url)
	    {
	    	// Null versions are filled from the stored preferences, while a null id or token is
	    	// put into the map as null.
	    	HashMap<String,String> hash = new HashMap<String,String>();
	        if(os_version==null) os_version = getOSVersion(context);
			if(app_version==null) app_version = getAppVersion(context);
	        hash.put("app_user_id", user_app_id);
	        hash.put("app_version", app_version);
	        hash.put("os_version", os_version);
	        hash.put("user_device_token", user_device_token);
	        hash.put("url", url);
	        
	        return hash;
	    }
	    
	    //Situations of user update
	    public static HashMap<String,String> doAppAndOSVerifications(Context context,String url)
	    {
	    	//HashMap will have 5 items: the app_user_id, the new app version, the os version,
	    	//the device token and the url for service call!
	    	String user_id = getUserAppId(context);
	    	// Nothing changed: the map carries no id, the stored versions and a URL such as
	    	// url?registered=1&app_user_id=42.
	    	if(isAppVersionTheSame(context) && isOSVersionTheSame(context)) return hashToSaveUserVars(context, null, null,null,null,url+"?registered=1&app_user_id="+user_id);
	    	// An app update is checked before an OS update; with 1.2 stored and 1.3 installed the
	    	// URL becomes url?registered=2&app_user_id=42&app_version=1.3 and the token is set to
	    	// empty.
	    	if(!isAppVersionTheSame(context))
	    	{
	    		String new_app_version = UtilPhone.getAppVersion(context);
	    		return hashToSaveUserVars(context, user_id, new_app_version,null,"",url+"?registered=2&app_user_id="+user_id+"&app_version="+new_app_version);
	    	}
	    	if(!isOSVersionTheSame(context))
	    	{
	    		// OS change alone: the map holds the new OS release and an empty URL.
	    		return hashToSaveUserVars(context, user_id, null,UtilPhone.getOSVersion(),"","");
	    	}

	    	return null;
	    }

	    public static String escape(String url)
	    {
	    	try {
	    		// Parsing with URL and rebuilding through the multi-argument URI constructor
	    		// percent-encodes characters that are illegal in each part, e.g. a space in the
	    		// query becomes %20; a getPort of -1 means no port.
	    		URL parsedUrl = new URL(url);
	    		URI uri = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(),parsedUrl.getPort(), 
                		parsedUrl.getPath(), parsedUrl.getQuery(), parsedUrl.getRef());
	    		return uri.toURL().toString();
	    	}
	    	catch (URISyntaxException ex) {
	    		ex.printStackTrace();
	    		// Any parse failure yields an empty string instead of an exception.
	    		return "";
	    	}
	    	catch (MalformedURLException ex) {
	    		ex.printStackTrace();
	    		return "";
	    	}
	    	

	    	
	    }
	    
	    public static HashMap<String,String> getRegisterUser1stTime(Context context,String url)
		{
	  	  
	  	  
	  	  // ANDROID_ID can come back null, and the empty fallback keeps the text "null" out of the
	  	  // query.
	  	  String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		     if (android_id==null) android_id = "";
		     String name = UtilPhone.getDeviceName();
		     String model = Build.MODEL;
		     String OSname = "Android";

		     String OSV = UtilPhone.getOSVersion();
		     String version = UtilPhone.getAppVersion(context);

		     // First registration sends an empty id and token, the device's app and OS versions,
		     // and a registered=0 URL; it is escaped because the device name and model may contain
		     // spaces.
		     return hashToSaveUserVars(context,"",version,OSV,"",
	    				Util
	    					.escape(url
		     					+"?registered=0&device_id="+android_id
								 +"&name="+name+"&model="+model+"&os_name="+OSname+"&os_version="+OSV+"&app_version="+version)
				);
	  	  
	  	  
		}	   
	      

	   


}
