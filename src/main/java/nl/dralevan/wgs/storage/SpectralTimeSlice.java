/*
 * Slice holding spectral values in an array parallel to offSets. Single-value reads build a new
 * SpectralValue from the stored values and timestamp rather than returning the stored object.
 * Range reads go through the SpectralValueSeries overload of getData, which DataContainer reaches
 * by casting.
 */
package nl.dralevan.wgs.storage;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.SpectralValueSeries;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.ValueSeries;

public class SpectralTimeSlice extends DataTimeSlice {

	protected SpectralValue[] values;

	public SpectralTimeSlice(int numberOfValues, long startTime,
			int radarIndex, int type) {
		super(numberOfValues, startTime, radarIndex, type);
		values = new SpectralValue[numberOfValues];
	}

	@Override
	public StorableData getDataAt(int i) {
		return new SpectralValue(type, radarIndex, values[i].getValues(),
				values[i].getTimeStamp());
	}

	/**
	 * The ValueSeries overload only prints a message and adds nothing.
	 */
	@Override
	public void getData(long startTime, long endTime, ValueSeries vs) {
        System.out.println("Shouldnt Be Here!!!");
    }

    /**
     * Adds the stored objects themselves, starting at the start index, for as many values as
     * getNumberOfValues counts for the range.
     */
    public void getData(long startTime, long endTime, SpectralValueSeries vs) {
        int ss = getStartIndex(startTime);
		for (int j = ss; j < ss + getNumberOfValues(startTime, endTime); j++) {
			//data from multiple scan in the timeperiod given !!!
			vs.add(values[j]);
		}
	}

	public SpectralValue getData(long timestamp) {
		int i = findClosestIndex(timestamp);
		return new SpectralValue(type, radarIndex, values[i]
				.getValues(), values[i].getTimeStamp());
	}

	@Override
	public void addData(StorableData d) {
		if (index < offSets.length) {
			SpectralValue sv = (SpectralValue) d;
			try {
				offSets[index] = (int) (sv.getTimeStamp() - startTime);
			} catch (Exception e) {
			    Logger.log("" + e + ":");
			    Logger.log("    addData: index was modified since check:" + index);
			    Logger.log("             size offSets:" + offSets.length);
			}
			try {
				values[index] = sv;
			} catch (Exception e) {
			    Logger.log("" + e + ":");
			    Logger.log("    addData: index was modified since check:" + index);
			    Logger.log("             size values:" + values.length);
			}
			index++;
		} else {
		    Logger.log("    addData: index too large:" + index);		    
		    Logger.log("             size offSets:" + offSets.length);
			Logger.log("             size values:" + values.length);
		}
	}
}
