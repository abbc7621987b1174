/*
 * Reads device and account facts from the Android platform: the build manufacturer, model and OS
 * release, the installed app's version name, and account names that look like email addresses.
 * Util compares these live values with the ones it stored and puts them into the registration
 * request.
 */
package pt.taltero.mvtracking;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class UtilPhone
{
	  

	 /**
	  * Avoids repeating the maker when the model already starts with it: manufacturer acme with
	  * model X1 gives Acme X1, and model acme X1 also gives Acme X1; the prefix match is
	  * case-sensitive.
	  */
	 public static String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		  } else {
		    return capitalize(manufacturer) + " " + model;
		  }
		}
	 
	 public static ArrayList<String> getPhoneEmailAccounts(Context ctx)
	 {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
            AccountManager m = AccountManager.get(ctx);
            Account[] accounts = m.getAccounts();

            // The set drops repeated names while the list keeps the accounts' first-seen order.
            Set<String> phoneEmailSet = new HashSet<String>();
            ArrayList<String> phoneEmailArrayList = new ArrayList<String>();
            for (Account a : accounts) {
                if (emailPattern.matcher(a.name).matches()){
                	String possibleEmail = a.name;
                	if(!phoneEmailSet.contains(possibleEmail)) {
                		phoneEmailSet.add(possibleEmail);
                		phoneEmailArrayList.add(possibleEmail);
            		}
                }
                    
            }
            return phoneEmailArrayList;
	   
	 }
	 
	 public static ArrayList<String> getGoogleAccounts(Context ctx)
	 {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
        AccountManager accountManager = AccountManager.get(ctx); 
        // Only accounts of type com.google are read, and unlike getPhoneEmailAccounts the names
        // are not deduplicated.
        Account[] accounts = accountManager.getAccountsByType("com.google"); 

        ArrayList<String> googleEmailArrayList = new ArrayList<String>();
        for (Account a : accounts) {
            if (emailPattern.matcher(a.name).matches())
            	googleEmailArrayList.add(a.name);
                    
        }		 
		 return googleEmailArrayList;
	 }
	  
	  public static String getAppVersion(Context context)
		{
			// Stays empty if the package lookup fails.
			String versionName = ""; 
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // nothing
				
            }
			return versionName ;
		}

	    public static String getOSVersion()
	    {
	    	return Build.VERSION.RELEASE;
	    }
	    
	    public static int getSDKVersion()
	    {
	    	return Build.VERSION.SDK_INT;
	    }
	    
	    /**
	     * Only the first character is upper-cased and the rest is left as is, so acme becomes
	     * Acme; null or empty input gives an empty string.
	     */
	    public static String capitalize(String s) {
	        if (s == null || s.length() == 0) {
	          return "";
	        }
	        char first = s.charAt(0);
	        if (Character.isUpperCase(first)) {
	          return s;
	        } else {
	          return Character.toUpperCase(first) + s.substring(1);
	        }
	      } 

	    
	    	
}
