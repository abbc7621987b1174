package pt.taltero.lib.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 
 * Methods extending what JSONObject already offers.
 */
public class UtilJParser {
	/**
	 * Ends with " - " so messages read "UtilJsonParser - [parseFloat] ...". They go through Log
	 * and print only when Log.LOG is true.
	 */
	private static final String TAG = "UtilJsonParser - ";

	/**
	 * Special method to parser null JSON values. <br>
	 * The default parse methods of the JSONObject class cannot handle the null
	 * values sent by the server! If you try, you will most likely get
	 * exceptions!
	 * 
	 * @param jObject
	 *            The JSONObject.
	 * @param attributeName
	 *            The key to query
	 * @return Returns true if the value is an object with a non-empty "nil"
	 *         entry.
	 */
	public static boolean isNil(JSONObject jObject, String attributeName) {
		boolean isNil = false;
		try {
			// True only when the value is itself an object holding a non-empty "nil" entry, e.g.
			// {"x":{"nil":"true"}}. A missing key or a non-object value throws and yields false.
			if (jObject.getJSONObject(attributeName).getString("nil").length() > 0) {
				isNil = true;
			}
		} catch (JSONException e) {
			isNil = false;
		}
		return isNil;
	}

	/**
	 * Returns a JSONArray from a JSONObject. <br>
	 * Some queries in the worked data structure get returned as 1 single
	 * JSONObject, instead of a JSONArray of 1 JSONObject. So this method
	 * handles that.
	 */
	public static JSONArray parseArray(JSONObject jObject, String key) {
		JSONArray jArray = new JSONArray();

		// Nil or missing keys, and values that are neither object nor array, all give an empty
		// array, never null.
		if (isNil(jObject, key) == false) {
			try {
				Object object = jObject.get(key);
				if (object != null) {
					// A lone object is wrapped into a one-element array. An array is returned as
					// the same instance held by jObject.
					if (object instanceof JSONObject)
						jArray.put(object);
					else if (object instanceof JSONArray)
						jArray = (JSONArray) object;
				}
			} catch (JSONException e) {
				
			}
		}
		return jArray;
	}

	/**
	 * Parse a JSON object text element. <br>
	 * 
	 * @return Returns "" in case something goes wrong.
	 * 
	 */
	public static String parseString(JSONObject jobj, String key) {
		String output = "";

		// Note: isNull() isnt enough.. we have to check the nil() too.. it DOES
		// happen.
		if (jobj.isNull(key) == false && isNil(jobj, key) == false) {
			// Non-string values come back as text, e.g. 3 becomes "3".
			output = jobj.optString(key, "");
		}
		return output;
	}

	/**
	 * Parse a JSON object float element. <br>
	 * If something abnormal happens, returns 0.
	 */
	public static float parseFloat(JSONObject jobj, String key) {
		float output = 0;
		try {
			String tmp = parseString(jobj, key);
			// Missing, null and nil values come back as "" from parseString and end as 0, the same
			// as a real zero.
			if (tmp.equals("") == false) {
				output = Float.valueOf(tmp);
			}
		} catch (NumberFormatException e) {
			Log.w(TAG + "[parseFloat] " + e.getMessage());
		}
		return output;
	}

	/**
	 * Parse a JSON object boolean element. <br>
	 * 
	 * @return Returns false in the case of normal or abnormal operations.
	 * 
	 */
	public static boolean parseBoolean(JSONObject jobj, String key) {
		boolean output = false;
		try {
			// A value that is not a boolean is logged and gives false.
			if (isNil(jobj, key) == false && jobj.isNull(key) == false) {
				output = jobj.getBoolean(key);
			}
		} catch (JSONException e) {
			Log.w(TAG + "[parseBoolean] " + e.getMessage());
		}

		return output;
	}

	/**
	 * Parse a JSON object int element. <br>
	 * 
	 * @return Returns 0 inn case something goes wrong.
	 * 
	 */
	@SuppressWarnings("deprecation")
	public static int parseInteger(JSONObject jobj, String key) {
		int output = 0;
		try {
			String tmp = parseString(jobj, key);
			if (tmp.equals("") == false) {
				// Decimal text such as "2.5" fails here and gives 0.
				output = Integer.valueOf(tmp);
			}
		} catch (NumberFormatException e) {
			Log.w(TAG + "[parseInteger] " + e.getMessage());
		}
		return output;
	}

	/**
	 * Parse a JSON object double element. <br>
	 * 
	 * 
	 * @return Returns 0 inn case something goes wrong.
	 */

	@SuppressWarnings("deprecation")
	public static double parseDouble(JSONObject jobj, String key) {
		double output = 0;
		try {
			String tmp = parseString(jobj, key);
			if (tmp.equals("") == false) {
				output = Double.valueOf(tmp);
			}
		} catch (NumberFormatException e) {
			Log.w(TAG + "[parseDouble] " + e.getMessage());
		}
		return output;
	}

}
