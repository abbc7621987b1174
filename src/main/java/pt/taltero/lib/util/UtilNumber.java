/*
 * Rounds a float by scaling by 10^places, rounding, then dividing back.
 */
package pt.taltero.lib.util;

public class UtilNumber {

	public static float round(float value, int decimalPlaces) {
		float power = (int) Math.pow(10, decimalPlaces);
		int temp = Math.round(value * power);
		return temp / power;
	}
}
