package pt.taltero.lib.util;

import android.content.Context;
import android.text.Html;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

/**
 * String utilities
 * 
 */
public class UtilString {

	/**
	 * Returns a random string using the characters [0-9] and [a-z] composing
	 * the String.
	 * 
	 * @param stringSize
	 *            The number of characters composing the String.
	 */
	public static String randomString(int stringSize) {
		// 36 characters: ten digits and 26 lowercase letters. A size of 0 or less gives "".
		char[] chars = "0123456789qwertyuiopasdfghjklzxcvbnm".toCharArray();
		StringBuilder sb = new StringBuilder();
		Random random = new Random();
		for (int i = 0; i < stringSize; i++) {
			char c = chars[random.nextInt(chars.length)];
			sb.append(c);
		}
		String output = sb.toString();
		return output;
	}

	public static boolean isValidEmail(String email) {
		return (Patterns.EMAIL_ADDRESS).matcher(email).matches();
	}

	public static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			// Only the first character changes, e.g. "phone" becomes "Phone". The rest is kept as
			// is.
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Returns the number of the pixel. Used to get the number of pixels for
	 * text size, because some devices return for eg. '12sp', so we must parse
	 * it.
	 */
	@Deprecated
	public static int getTextDimens(int textDimensId, Context context) {
		String tmp = context.getResources().getString(textDimensId);
		tmp = tmp.substring(0, tmp.length() - 2);
		return (int) Float.parseFloat(tmp);
	}

	/**
	 * Returns the number of the pixel.
	 * 
	 * @param txtDimsId
	 *            E.g. R.string.footer_height.
	 * @param context
	 *            E.g. getApplicationContext()
	 * @return e.g. 10
	 */
	@SuppressWarnings("deprecation")
	public static int getDimens(Context context, int txtDimsId) {
		String tmp = context.getResources().getString(txtDimsId);
		// Drops the last two characters as the unit, e.g. "12sp" gives 12 and "10.5dp" gives 10
		// after truncation. A value without a two-letter unit loses digits or throws.
		tmp = tmp.substring(0, tmp.length() - 2);
		return (int) Float.parseFloat(tmp);
	}

	/**
	 * Simply convert using static parseInt() method of the Integer class.
	 * 
	 * @param str
	 *            The string to be parsed.
	 * @return The int. If the string is not a valid integer, returns -1.
	 */
	public static int parseInt(String str) {
		// -1 is also what "-1" parses to, so the result alone can't signal failure.
		int output = -1;
		try {
			output = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			Log.e("parseInt() - Erro ao fazer parseInt do valor \"" + str
					+ "\". Vou retornar -1.");
		}
		Log.i("parseInt() - valor retornado: " + output);
		return output;
	}

	public static String escape(String urlString) {
		URL url;
		try {
			url = new URL(urlString);
			// The multi-argument URI constructor quotes characters illegal in each part, e.g. a
			// space in the path becomes "%20". Any failure returns "".
			URI uri = new URI(url.getProtocol(), url.getUserInfo(),
					url.getHost(), url.getPort(), url.getPath(),
					url.getQuery(), url.getRef());
			String out = uri.toURL().toString();
			return out;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		return "";
	}

	/** Converts to UTF-8 */
	public static String toUTF8(String str) {
		String output = "";

		try {
			// This is form URL-encoding, not a charset conversion: a space becomes "+" and "é"
			// becomes "%C3%A9".
			output = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("Erro ao fazer o encode da string: " + str);
			e.printStackTrace();
		}
		return output;
	}

	/** Converts from HTML. */
	@SuppressWarnings("deprecation")
	public static String fromHTML(String str) {
		// Markup is dropped and entities decoded, e.g. "a &amp; <b>b</b>" gives "a & b".
		return Html.fromHtml(str).toString();
	}

}
