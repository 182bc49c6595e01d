/*
 * Formats each data item as its own text line: a time field shifted by nine hours, then name=value
 * followed by the unit and a semicolon, with NaN for an invalid value or element. It writes no
 * sensor field and no trailing newline, and the array form encodes each item separately.
 */
package nl.dralevan.wgs.distribution;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

public class KMAEncoder implements Encoder {
	/**
	 * Reused by every getTimeString call; setTime replaces its time before any field is read, so
	 * nothing carries over between calls.
	 */
	private GregorianCalendar cal = new GregorianCalendar();

	public String encode(StorableData data) {
		StringBuffer result = new StringBuffer();
        result.append(getTimeString(data.getTimeStamp()));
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
		return result.toString();
	}
	
	public String[] encode(StorableData[] data) {
		String[] result = new String[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = encode(data[i]);		
		return result;
	}

	public String getEncoderName() {
		return "kma";
	}
	
	private String getTimeString(long timeStamp) {
		StringBuffer result = new StringBuffer();
		// Nine hours are added before the calendar splits the instant into fields in the JVM's
		// default time zone; with that zone set to UTC, timestamp 0 gives time=1970/01/01
		// 09:00:00;.
		cal.setTime(new Date(timeStamp + 9 * 3600 * 1000));		
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so January becomes 1.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		result.append("time=");
		result.append(year);
		result.append("/");
		// Each field below 10 gets a leading zero so every part has two digits: month 3 becomes
		// 03.
		if (month < 10)
			result.append("0");
		result.append(month);
		result.append("/");
		if (day < 10)
			result.append("0");
		result.append(day);
		result.append(" ");
		if (hour < 10)
			result.append("0");
		result.append(hour);
		result.append(":");
		if (minute < 10)
			result.append("0");
		result.append(minute);
		result.append(":");
		if (second < 10)
			result.append("0");
		result.append(second);
		result.append(';');
		return result.toString();		
	}
}
