/*
 * Builds a single !W line from a set of data items: the date of the first item, then seven
 * comma-terminated fields each taken from a fixed type code, then a constant 0.0 and CRLF. Each
 * field is found by its own scan of the array and is scaled and rounded to its own number of
 * decimals. A missing type or a value of Float.MAX_VALUE leaves the field empty but keeps its
 * separator, so field positions never shift. Single items are not encoded.
 */
package nl.dralevan.wgs.distribution;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

public class SirimEncoder implements Encoder {
	/**
	 * Pattern letter D is the day of the year, so 1 February is written as 32; these formats are
	 * instance fields shared by all calls on this encoder.
	 */
	private SimpleDateFormat sirimDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss, D");	
	private DecimalFormat digits4 = new DecimalFormat("0.0000");
	private DecimalFormat digits3 = new DecimalFormat("0.000");
	private DecimalFormat digits2 = new DecimalFormat("0.00");
	private DecimalFormat digits1 = new DecimalFormat("0.0");


    /**
     * The first sensor in the array will determine the timestamp.
     */
	public String[] encode(StorableData[] data) {
		StringBuffer result = new StringBuffer();
        StorableData first = data[0];
        // data[0] must exist and be non-null, since only its timestamp is used; the later scans
        // skip null items.
        result.append("!W ").append(sirimDateFormat.format(new Date(first.getTimeStamp()))).append(',');
        int i = 0;

        // Each field holds the first valid value of its type, or stays empty.
        result.append(' ');
        for (i = 0; i < data.length; i++) {
        	StorableData sData = data[i];
        	// Items of the matched types must be StorableValue, or the cast throws
        	// ClassCastException and no line is produced.
        	if ((sData != null) && (sData.getType() == 144)) {
        		float value = ((StorableValue) sData).getValue();
        		if (value != Float.MAX_VALUE) {
        			// Type 144 is divided by 100 and shown with four decimals: a value of 1234
        			// becomes 12.3400.
        			result.append(digits4.format(value / 100));
        		}
        		// The scan stops at the first item of the type whether or not it was written, so a
        		// later item of the same type is never used, even when the first holds
        		// Float.MAX_VALUE.
        		break;
        	}
        }
        result.append(',');

        result.append(' ');
        for (i = 0; i < data.length; i++) {
        	StorableData sData = data[i];
        	if ((sData != null) && (sData.getType() == 102)) {
        		float value = ((StorableValue) sData).getValue();
        		if (value != Float.MAX_VALUE) {
        			result.append(digits2.format(value / 100));
        		}
        		break;
        	}
        }
        result.append(',');

        result.append(' ');
        for (i = 0; i < data.length; i++) {
        	StorableData sData = data[i];
        	if ((sData != null) && (sData.getType() == 106)) {
        		float value = ((StorableValue) sData).getValue();
        		if (value != Float.MAX_VALUE) {
        			// Types 106 and 157 are written unscaled, unlike the other five.
        			result.append(digits2.format(value));
        		}
        		break;
        	}
        }
        result.append(',');

        result.append(' ');
        for (i = 0; i < data.length; i++) {
        	StorableData sData = data[i];
        	if ((sData != null) && (sData.getType() == 148)) {
        		float value = ((StorableValue) sData).getValue();
        		if (value != Float.MAX_VALUE) {
        			result.append(digits4.format(value / 100));
        		}
        		break;
        	}
        }
        result.append(',');

        result.append(' ');
        for (i = 0; i < data.length; i++) {
        	StorableData sData = data[i];
        	if ((sData != null) && (sData.getType() == 129)) {
        		float value = ((StorableValue) sData).getValue();
        		if (value != Float.MAX_VALUE) {
        			result.append(digits2.format(value / 100));
        		}
        		break;
        	}
        }
        result.append(',');

        result.append(' ');
        for (i = 0; i < data.length; i++) {
        	StorableData sData = data[i];
        	if ((sData != null) && (sData.getType() == 132)) {
        		float value = ((StorableValue) sData).getValue();
        		if (value != Float.MAX_VALUE) {
        			// One decimal after dividing by 100: 1234 becomes 12.3.
        			result.append(digits1.format(value / 100));
        		}
        		break;
        	}
        }
        result.append(',');

        result.append(' ');
        for (i = 0; i < data.length; i++) {
        	StorableData sData = data[i];
        	if ((sData != null) && (sData.getType() == 157)) {
        		float value = ((StorableValue) sData).getValue();
        		if (value != Float.MAX_VALUE) {
        			result.append(digits1.format(value));
        		}
        		break;
        	}
        }
        result.append(',');

        // The eighth field is always the literal 0.0, followed by carriage return and newline.
        result.append(" 0.0").append('\r').append('\n');

        return new String[] {result.toString()};
	}
	
	public String encode(StorableData radarData) {
		// Sirim does not use single data values
		return "";
	}

	public String getEncoderName() {
		return "sirim";
	}

}
