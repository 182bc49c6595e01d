/*
 * Writes and reads one text line per set of samples: a time=...;sensor=...; header, then one
 * name=value-unit; field per data item, ending in a newline. Both encode methods build the header
 * from one item's timestamp and radar name and pass each item to appendData, which writes an
 * invalid value as -9999. decode goes the other way: it checks the header, maps the sensor name
 * back to a radar index and rebuilds a StorableValue or SpectralValue for each field it can parse.
 */
package nl.dralevan.wgs.distribution;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

public class FGTIEncoder implements Encoder {

	/**
	 * The header comes from data[0] only, so the array must hold at least one non-null item, and
	 * the time and sensor of the other items are not written; the result always holds exactly one
	 * string.
	 */
	public String[] encode(StorableData[] data) {
		StringBuffer result = new StringBuffer();
		StorableData first = data[0];
		result.append("time=").append(first.getTimeStamp()).append(';');
		result.append("sensor=").append(ModuleManager.getRadarModule().getRadarAt(first.getRadarIndex()).getName()).append(";");
		
		for (int i = 0; i < data.length; i++)
			appendData(result, data[i]);

		result.append("\n");
		return new String[] {result.toString()};		
	}
	
	/**
	 * The last spectral element is written outside the loop so that no comma trails it; for values
	 * {1.5, invalid, 3.0} and unit U the field becomes name=1.5,-9999,3.0U;.
	 */
	private void appendData(StringBuffer result, StorableData radarData) {
		result.append(radarData.getName()).append('=');
		if (radarData.isValid()) {
			if (radarData instanceof StorableValue) {				
				result.append(((StorableValue) radarData).getValue());
	    	} else if (radarData instanceof SpectralValue) {
	    		SpectralValue cfr = (SpectralValue) radarData;
	    		float[] values = cfr.getValues();
	    		for (int j = 0; j < values.length - 1; j++) {
	    			if (cfr.isValid(j))
	    				result.append(values[j]).append(',');
	    			else
	    				result.append("-9999,");
	    		}
	    		if (cfr.isValid(values.length - 1))
	    			result.append(values[values.length - 1]);
	    		else
	    			result.append("-9999");
	    	} else {
	    		result.append("UKNOWN TYPE!");
	    	}
			result.append(radarData.getRangeUnit()).append(';'); // add units
			
		} else {
			result.append("-9999");
			result.append(radarData.getRangeUnit()).append(';'); // add units
		}
	}

	
	public String encode(StorableData data) {
		StringBuffer result = new StringBuffer();
		result.append("time=").append(data.getTimeStamp()).append(';');
		result.append("sensor=").append(ModuleManager.getRadarModule().getRadarAt(data.getRadarIndex()).getName()).append(";");
		appendData(result, data);
		result.append("\n");
		return result.toString();
	}

	/**
	 * Reads a line made by encode back into its data, keyed by type, in the order of the line.
	 * Fields that can't be read are left out; a line without time and a known sensor gives an empty map.
	 */
	public static Map<Integer, StorableData> decode(String message) {
		// LinkedHashMap keeps fields in line order; a repeated type name replaces the earlier
		// value but keeps its first position.
		Map<Integer, StorableData> result = new LinkedHashMap<Integer, StorableData>();
		if (message == null)
			return result;
		// trim removes the newline that encode adds, so it does not stay attached to the last
		// field.
		String[] tokens = message.trim().split(";");
		if (tokens.length < 2 || !tokens[0].startsWith("time=") || !tokens[1].startsWith("sensor=")) {
			Logger.log("FGTIEncoder: cannot decode " + message, Logger.VERBOSE);
			return result;
		}
		long time;
		try {
			time = Long.parseLong(tokens[0].substring(5));
		} catch (NumberFormatException e) {
			Logger.log("FGTIEncoder: bad time in " + message, Logger.VERBOSE);
			return result;
		}
		// substring(7) skips the seven characters of sensor=; a negative index is treated as a
		// sensor the radar module does not know.
		int radarIndex = ModuleManager.getRadarModule().getRadarIndexByName(tokens[1].substring(7));
		if (radarIndex < 0) {
			Logger.log("FGTIEncoder: unknown sensor in " + message, Logger.VERBOSE);
			return result;
		}
		for (int i = 2; i < tokens.length; i++) {
			int equals = tokens[i].indexOf('=');
			if (equals < 0)
				continue;
			try {
				int type = StorableData.getTypeFromName(tokens[i].substring(0, equals).trim());
				String value = tokens[i].substring(equals + 1);
				String unit = StorableData.getRangeUnit(type);
				// The unit is stripped only when it is non-empty and really ends the value, so a
				// field written without its unit still parses.
				if (!unit.isEmpty() && value.endsWith(unit))
					value = value.substring(0, value.length() - unit.length());
				int size = StorableData.getDataTypeSize(type);
				if (size == 1) {
					result.put(type, new StorableValue(type, decodeValue(value), radarIndex, time));
				} else {
					// A wholly invalid spectral field is a lone -9999, which becomes size null
					// elements and so size invalid values; otherwise the array length follows the
					// number of comma-separated elements on the line, not size.
					String[] elements = value.equals("-9999") ? new String[size] : value.split(",");
					float[] values = new float[elements.length];
					for (int j = 0; j < elements.length; j++)
						values[j] = elements[j] == null ? StorableData.INVALID_VALUE : decodeValue(elements[j]);
					result.put(type, new SpectralValue(type, radarIndex, values, time));
				}
			} catch (RuntimeException e) {
				Logger.log("FGTIEncoder: skipped field " + tokens[i] + ": " + e.getMessage(), Logger.VERBOSE);
			}
		}
		return result;
	}

	private static float decodeValue(String value) {
		// Only the exact text -9999 maps to INVALID_VALUE; a valid value of -9999 is appended as
		// the float text -9999.0 and so parses back as a number.
		return value.equals("-9999") ? StorableData.INVALID_VALUE : Float.parseFloat(value);
	}

	public String getEncoderName() {
		return "fgti";
	}

}
