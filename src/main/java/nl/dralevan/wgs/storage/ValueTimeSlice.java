/*
 * Holds one slice of float samples for one radar and data type, each stored as a value plus its
 * time offset from the slice's start time. addData appends samples in arrival order at the shared
 * index, and getData and getDataAt read them back with timestamps rebuilt by getTimeStampAt.
 */
package nl.dralevan.wgs.storage;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.data.ValueSeries;

public class ValueTimeSlice extends DataTimeSlice {

	/**
	 * Parallel to offSets: entry i is the value whose offset is offSets[i].
	 */
	private float[] values;

	public ValueTimeSlice(int aSize, long aStartTime, int aRadarIndex, int aType) {
		super(aSize, aStartTime, aRadarIndex, aType);
		values = new float[aSize];
	}

	@Override
	public void getData(long fromTime, long toTime, ValueSeries series) {
		int position = getStartIndex(fromTime);
		for (int i = position; i < position + getNumberOfValues(fromTime, toTime); i++) {
			series.add(values[i], getTimeStampAt(i));
		}
	}

	@Override
	public StorableData getDataAt(int anIndex) {
		return new StorableValue(type, values[anIndex], radarIndex, getTimeStampAt(anIndex));
	}

	@Override
	public void addData(StorableData data) {
		if (index < offSets.length) {
			StorableValue value = (StorableValue) data;
			try {
				// The offset is relative to startTime, e.g. a start of 1000 and a timestamp of
				// 1250 store 250.
				offSets[index] = (int) (value.getTimeStamp() - startTime);
			} catch (Exception e) {
				Logger.log("" + e + ":");
				Logger.log("    addData: index was modified since check:" + index);
				Logger.log("             size offSets:" + offSets.length);
			}
			try {
				values[index] = value.getValue();
			} catch (Exception e) {
				Logger.log("" + e + ":");
				Logger.log("    addData: index was modified since check:" + index);
				Logger.log("             size values:" + values.length);
			}
			index++;
		} else {
			Logger.log("    addData: index too large:" + index);
			Logger.log("                size offSets:" + offSets.length);
			Logger.log("                 size values:" + values.length);
			Logger.log("                 Datatype is:" + data.getName());
			Logger.log("                    Radar is:" + radarIndex);
			Logger.log("                            :" + data.getRadarIndex());
		}
	}

}
