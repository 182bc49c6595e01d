/*
 * Stores a fixed number of spectral arrays with their time offsets, filled in arrival order
 * through addData. Reads rebuild a SpectralValue from one slot, either by slot number or via
 * findClosestIndex for a timestamp. Slot times are kept as int offsets from startTime and turned
 * back into timestamps through the inherited getTimeStampAt.
 */
package nl.dralevan.wgs.storage;

import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.ValueSeries;

public class SpectralTimeSlice extends DataTimeSlice {
	/**
	 * One spectrum per slot; a slot stays null until addData reaches it.
	 */
	protected float[][] values;

	public SpectralTimeSlice(int timeSlices, long startTime, int radar, int type) {
		super(timeSlices, startTime, radar, type);
		values = new float[timeSlices][];
	}

	public StorableData getDataAt(int index) {
		return new SpectralValue(type, radarIndex, values[index], getTimeStampAt(index));
	}

	public void getData(long from, long to, ValueSeries series) {

	}

	public SpectralValue getData(long timeStamp) {
		// The slot chosen by findClosestIndex supplies both the values and the timestamp, so the
		// two always belong to the same sample.
		int i = findClosestIndex(timeStamp);
		return new SpectralValue(type, radarIndex, values[i], getTimeStampAt(i));
	}

	public void addData(StorableData data) {
		if (index < offSets.length) {
			SpectralValue data2 = (SpectralValue) data;
			try {
				// The offset is cast to int, so the slot only holds timestamps within int range of
				// startTime.
				offSets[index] = (int) (data2.getTimeStamp() - startTime);
			} catch (Exception e) {
				nl.dralevan.wgs.core.Logger.log("" + e + ":");
				nl.dralevan.wgs.core.Logger.log("    addData: index was modified since check:" + index);
				nl.dralevan.wgs.core.Logger.log("             size offSets:" + offSets.length);
			}
			try {
				values[index] = data2.getValues();
			} catch (Exception e) {
				nl.dralevan.wgs.core.Logger.log("" + e + ":");
				nl.dralevan.wgs.core.Logger.log("    addData: index was modified since check:" + index);
				nl.dralevan.wgs.core.Logger.log("             size values:" + values.length);
			}
			// Advances even if a store above threw, so a failed slot is not retried.
			index++;
		} else {
			// With every slot filled, new data is dropped and only logged.
			nl.dralevan.wgs.core.Logger.log("    addData: index too large:" + index);
			nl.dralevan.wgs.core.Logger.log("             size offSets:" + offSets.length);
			nl.dralevan.wgs.core.Logger.log("             size values:" + values.length);
		}
	}

}
