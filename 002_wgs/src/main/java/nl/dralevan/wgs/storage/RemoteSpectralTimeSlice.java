/*
 * Holds a fixed number of spectral samples from a remote source in parallel arrays. Each slot
 * keeps its offset from the local start time, its offset from a separate remote start time, and
 * the remote name. addData fills the next free slot and advances the inherited index. getDataAt
 * rebuilds a RemoteSpectralValue from one slot.
 */
package nl.dralevan.wgs.storage;

import nl.dralevan.wgs.data.RemoteSpectralValue;
import nl.dralevan.wgs.data.StorableData;

public class RemoteSpectralTimeSlice extends SpectralTimeSlice {

	private int[] remoteOffSets;
	private String[] remoteNames;
	private long remoteStartTime;

	public RemoteSpectralTimeSlice(int timeSlices, long startTime, int radar, int type, String name, long remoteStartTime) {
		super(timeSlices, startTime, radar, type);
		this.remoteStartTime = remoteStartTime;
		// Sized like the inherited offSets and values arrays, so one index addresses the same
		// sample in all four arrays.
		remoteOffSets = new int[timeSlices];
		remoteNames = new String[timeSlices];
	}

	public RemoteSpectralTimeSlice(int timeSlices, long startTime, RemoteSpectralValue rsv) {
		this(timeSlices, startTime, rsv.getRadarIndex(), rsv.getType(), rsv.getRemoteName(), rsv.getTimeStamp());
	}

	public StorableData getDataAt(int index) {
		// The remote time is rebuilt by adding the stored offset back: remoteStartTime 1000 plus
		// offset 250 gives 1250.
		return new RemoteSpectralValue(type, radarIndex, values[index], getTimeStampAt(index), remoteOffSets[index]
				+ remoteStartTime, remoteNames[index]);
	}

	public void addData(StorableData data) {
		if (index < offSets.length) {
			// The cast sits outside the try blocks, so data of another type throws
			// ClassCastException to the caller.
			RemoteSpectralValue data2 = (RemoteSpectralValue) data;
			try {
				offSets[index] = (int) (data2.getTimeStamp() - startTime);
				// Both offsets come from the same sample timestamp, measured against two different
				// bases.
				remoteOffSets[index] = (int) (data2.getTimeStamp() - remoteStartTime);
				remoteNames[index] = data2.getRemoteName();
			} catch (Exception e) {
				nl.dralevan.wgs.core.Logger.log("RemoteSpectralTimeSlice " + e + ":");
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
			// The index advances even when a store above threw, so each call uses up one slot.
			index++;
		} else {
			// Once every slot is used, further data is dropped and only logged.
			nl.dralevan.wgs.core.Logger.log("    addData: index too large:" + index);
			nl.dralevan.wgs.core.Logger.log("             size offSets:" + offSets.length);
			nl.dralevan.wgs.core.Logger.log("             size values:" + values.length);
		}
	}
}
