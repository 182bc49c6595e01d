package nl.dralevan.wgs.distribution;

import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

/**
 * Joins a whole array of data into one line that shares the first item's time and sensor; every
 * item's name, value and unit follows, each ending in ';'.
 */
public class FGTIEncoder implements Encoder {

	public String[] encode(StorableData[] data) {
		StringBuffer result = new StringBuffer();
		// Throws on an empty array; the time and sensor of the first item are used for every item.
		StorableData first = data[0];
		result.append("time=").append(first.getTimeStamp()).append(';');
		result.append("sensor=").append(ModuleManager.getRadarModule().getRadarAt(first.getRadarIndex()).getName()).append(";");
		
		for (int i = 0; i < data.length; i++)
			appendData(result, data[i]);

		result.append("\n");
		return new String[] {result.toString()};		
	}
	
	private void appendData(StringBuffer result, StorableData radarData) {
		result.append(radarData.getName()).append('=');
		if (radarData.isValid()) {
			if (radarData instanceof StorableValue) {				
				result.append(((StorableValue) radarData).getValue());
	    	} else if (radarData instanceof SpectralValue) {
	    		SpectralValue cfr = (SpectralValue) radarData;
	    		float[] values = cfr.getValues();
	    		// All but the last value get a trailing comma, so the list has no comma at the
	    		// end; an empty values array would fail on the last-element access below.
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
			// Invalid data is written as -9999 with its unit, so the field still has the same
			// name=value+unit shape.
			result.append("-9999");
			result.append(radarData.getRangeUnit()).append(';'); // add units
		}
	}

	
	/**
	 * Single-item form of the same line: time, sensor, one data field, then a newline.
	 */
	public String encode(StorableData data) {
		StringBuffer result = new StringBuffer();
		result.append("time=").append(data.getTimeStamp()).append(';');
		result.append("sensor=").append(ModuleManager.getRadarModule().getRadarAt(data.getRadarIndex()).getName()).append(";");
		appendData(result, data);
		result.append("\n");
		return result.toString();
	}

	public String getEncoderName() {
		return "fgti";
	}

}
