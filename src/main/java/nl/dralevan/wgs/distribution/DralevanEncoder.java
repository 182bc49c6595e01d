package nl.dralevan.wgs.distribution;

import java.util.StringTokenizer;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.RemoteSpectralValue;
import nl.dralevan.wgs.data.RemoteStorableValue;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

/**
 * Writes time in milliseconds, then the sensor name, then name=value+unit; decode below reads this
 * same layout back.
 */
public class DralevanEncoder implements Encoder {

	public String encode(StorableData data) {
		StringBuffer result = new StringBuffer();
		result.append("time=").append(data.getTimeStamp()).append(';');
		result.append("sensor=").append(ModuleManager.getRadarModule().getRadarAt(data.getRadarIndex()).getName()).append(";");

    	result.append(data.getName()).append('=');    		
    	if (data.isValid()) {
    		if (data instanceof StorableValue) {
	    		result.append(((StorableValue) data).getValue());
	    	} else if (data instanceof SpectralValue) {
	    		SpectralValue cfr = (SpectralValue) data;
	    		float[] values = cfr.getValues();
	    		for (int j = 0; j < values.length - 1; j++) {
	    			if (cfr.isValid(j))
	    				result.append(values[j]).append(',');
	    			else
	    				result.append("NaN,");
	    		}
	    		if (cfr.isValid(values.length - 1))
	    			result.append(values[values.length - 1]);
	    		else
	    			result.append("NaN");
	    	} else {
	    		result.append("UKNOWN TYPE!");
	    	}
	    	result.append(data.getRangeUnit()).append(';'); // add units	    		
		} else {
			result.append("NaN");
			result.append(data.getRangeUnit()).append(';'); // add units	
		}
		result.append("\n");
		return result.toString();
	}
	
	public String[] encode(StorableData[] data) {
		String[] result = new String[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = encode(data[i]);		
		return result;
	}
	
	
	/**
	 * Returns the name of the sensor from which the StorableData was received.
	 * 
	 * @param data the received message
	 * @return the sensor name
	 */
	public static String getSensorName(String data) {
		// Find the sensor token.
		StringTokenizer tokenizer = new StringTokenizer(data, ";");
		String sensorName = null;
		while(tokenizer.hasMoreTokens()) {
			sensorName = tokenizer.nextToken();
			if (sensorName.startsWith("sensor="))
				break;
		}
		// "sensor" has 6 letters, so '=' at index 6 marks a sensor token and the name begins at
		// index 7.
		if (sensorName.indexOf('=') == 6)
			sensorName = sensorName.substring(7); // the name
		return sensorName;
	}
	
	/**
	 * Converts a String into a StorableData implementation, based on radarIndex.<br>
	 * If the message cannot be decoded null is returned.
	 * 
	 * @param data the received message
	 * @param radarIndex
	 * @param received
	 * @return the decoded data, or null
	 */
	public static StorableData decode(String data, int radarIndex, long received) {
		// Only the first three tokens are read: time, sensor, and one data field; anything after
		// them is ignored.
		long timestamp = 0;
		StorableData result = null;

		if (data.startsWith("time")) {
			// Split the message into its fields.
			StringTokenizer tokenizer = new StringTokenizer(data, ";");
			try {
				if (tokenizer.countTokens() >= 3) {
					String test = tokenizer.nextToken(); // The time identifier
					if (test.startsWith("time=")) {
						timestamp = Long.parseLong(test.substring(5));
						test = tokenizer.nextToken(); // the sensor identifier
						if (test.startsWith("sensor=")) {
							// Get the message representation of the sensor value.
							test = tokenizer.nextToken();
							// A field with no '=' makes indexOf return -1 and substring throw; the
							// catch below handles that and null is returned.
							int type = StorableData.getTypeFromName(test.substring(0, test.indexOf('=')));
							if (StorableData.getDataTypeSize(type) == 1) {
								// single value
								float value = Float.MAX_VALUE;
								// The value text runs up to where the unit starts, so the unit
								// must appear in the field.
								String valueName = test.substring(test.indexOf('=') + 1, test.indexOf(StorableData.getRangeUnit(type)));
								// If received result value is not equal to NaN (Not a Number)
								if (!valueName.equalsIgnoreCase("NaN")) {
									value = Float.parseFloat(valueName);
								}
								result = new RemoteStorableValue(type, value, radarIndex, received, timestamp, getSensorName(data));
							} else if (StorableData.getDataTypeSize(type) > 1) {
								//DOPPLER SPECTRUM =-1000,-1000,1250,12.000000mm;
								float[] values = new float[StorableData.getDataTypeSize(type)];
								for (int i = 0; i < StorableData.getDataTypeSize(type); i++)
									values[i] = Float.MAX_VALUE;
								// The unit after the last value is left out; a publisher's line has none.
								String unit = StorableData.getRangeUnit(type);
								String valueName = test.substring(test.indexOf('=') + 1, test.endsWith(unit) ? test.length() - unit.length() : test.length());
								StringTokenizer valuesTokenizer = new StringTokenizer(valueName, ",");
								// When the count does not match the type size, every value stays
								// Float.MAX_VALUE and the result is still built.
								if (valuesTokenizer.countTokens() == StorableData.getDataTypeSize(type)) {
									int index = 0;
									while (valuesTokenizer.hasMoreTokens()) {
										float value = Float.MAX_VALUE;
										String tmp = valuesTokenizer.nextToken();
										// If received result value is not equal to NaN (Not a Number)
										if (!tmp.equalsIgnoreCase("NaN")) {
											value = Float.parseFloat(tmp);
										}
										values[index++] = value;
									}
								}
								result = new RemoteSpectralValue(type, radarIndex, values, received, timestamp, getSensorName(data));									
							} else {
								Logger.log("Unknown type received");
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.log("DralevanEncoder: decoding error: " + e);
				Logger.log("\t\t\t: " + data);
				e.printStackTrace();
			}
		}
		// Null means the message could not be decoded; it is logged here whatever the reason.
		if (result == null)
			Logger.log("Unexpected message:" + data);
		return result;
	}

	public String getEncoderName() {
		return "dralevan";
	}

}
