/*
 * Encodes one value per frame: newline, space, the value rounded to a signed four-digit integer,
 * then carriage return, so 12.6 becomes +0013 and -5 becomes -0005.
 */
package nl.dralevan.wgs.distribution;

import java.text.DecimalFormat;

import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

public class SESAMEncoder implements Encoder {
	private static final DecimalFormat FORMATTER = new DecimalFormat("+0000;-0000");
	private static final String errorMessage = "\nA+9999\r";

	public String encode(StorableData data) {
		if (data.isValid()) {
			StringBuffer result = new StringBuffer();
			// Valid data must be a StorableValue or the cast throws; invalid data gives the fixed
			// A+9999 frame.
			result.append("\n ").append(FORMATTER.format(((StorableValue) data).getValue())).append('\r');
			return result.toString();
		} else {
			return errorMessage;
		}
	}

	public String[] encode(StorableData[] data) {
		String[] result = new String[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = encode(data[i]);		
		return result;
	}

	public String getEncoderName() {
		return "sesam";
	}

}
