package nl.dralevan.wgs.util;

import java.util.Locale;

/**
 * Formats single parameter values as plain numbers for the web pages and the Petronas pages and
 * files: a '.' as decimal separator whatever the locale, and no unit.
 */
public class ValueFormatter {

	public ValueFormatter() {
	}

	/**
	 * Latitude and longitude (145, 146) with five decimals, every other type with two, as
	 * StorableValue shows them.
	 */
	public static String getWebpageFormat(int type, float value) {
		// Locale.ROOT keeps the '.' where the default locale would write ','. 52.1f as type 145
		// gives "52.10000", and as type 7 it gives "52.10".
		return String.format(Locale.ROOT, (type == 145 || type == 146) ? "%.5f" : "%.2f", value);
	}

	/**
	 * Heights (102, 129, 132, 144) are stored in cm and shown in m, so they are divided by
	 * 100; the rest are formatted as on the web pages.
	 */
	public static String getPetronasFormat(int type, float value) {
		switch (type) {
		case 102: case 129: case 132: case 144:
			// A height of 1234 (cm) gives "12.34".
			return getWebpageFormat(type, value / 100);
		default:
			return getWebpageFormat(type, value);
		}
	}
}
