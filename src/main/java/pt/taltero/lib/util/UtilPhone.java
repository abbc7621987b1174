/*
 * Reads facts about the device and app: a display name built from the build manufacturer and
 * model, email-shaped account names from the account manager, and the app, OS and SDK versions.
 * The account methods log each match through the deprecated Log helper, which prints only when its
 * LOG flag is on.
 */
package pt.taltero.lib.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

public class UtilPhone {

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// A model that already starts with the manufacturer name is used alone so the name is not
		// repeated; otherwise the capitalized manufacturer is put before it.
		if (model.startsWith(manufacturer)) {
			return UtilString.capitalize(model);
		} else {
			return UtilString.capitalize(manufacturer) + " " + model;
		}
	}

	public static ArrayList<String> getPhoneEmailAccounts(Context context) {
		Log.i("Emails do telem\u00f3vel");

		String possibleEmail = "";
		Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
		Account[] accounts = AccountManager.get(context).getAccounts();

		// The set drops duplicate names across accounts, while the list keeps the order in which
		// the accounts were returned.
		HashSet<String> hashSet = new HashSet<String>();

		ArrayList<String> foundEmails = new ArrayList<String>();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				possibleEmail = account.name;
				if (hashSet.contains(possibleEmail) == false) {
					hashSet.add(possibleEmail);
					foundEmails.add(possibleEmail);
				}
				Log.i(possibleEmail);
			}
		}

		return foundEmails;
	}
	
	
	public static ArrayList<String> getGoogleAccounts(Context context) {
		Log.i("Emails Google do telem\u00f3vel");
		String possibleEmail = "";
		Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
		final String GOOGLE_ACCOUNT_TYPE = "com.google";
		// Only accounts of the Google type are requested, and unlike the general method no
		// duplicate check is made.
		Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
		ArrayList<String> foundEmails = new ArrayList<String>();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				possibleEmail = account.name;
				foundEmails.add(possibleEmail);
				Log.i(possibleEmail);
			}
		}

		return foundEmails;
		
	}
	
	/**
	 * Returns this app's version name, or "" if it cannot be found.
	 */
	public static String getAppVersion(Context context) {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}
}
