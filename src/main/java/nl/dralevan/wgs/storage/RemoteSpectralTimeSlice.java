/*
 * Spectral slice that also records, for each value, a remote name and a second offset measured
 * from remoteStartTime, which the value-based constructor takes from the first value's timestamp.
 * getDataAt rebuilds a RemoteSpectralValue from these arrays.
 */
package nl.dralevan.wgs.storage;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.data.RemoteSpectralValue;
import nl.dralevan.wgs.data.StorableData;

public class RemoteSpectralTimeSlice extends SpectralTimeSlice {

	/**
	 * Parallel to offSets and values; all three are filled at position index.
	 */
	private int[] remoteOffSets;

	private String[] remoteNames;

	private long remoteStartTime;

	public RemoteSpectralTimeSlice(int numberOfValues, long startTime,
			int radarIndex, int type, String remoteName, long remoteStartTime) {
		super(numberOfValues, startTime, radarIndex, type);
		this.remoteStartTime = remoteStartTime;
		remoteOffSets = new int[numberOfValues];
		remoteNames = new String[numberOfValues];
	}

	public RemoteSpectralTimeSlice(int numberOfValues, long startTime,
			RemoteSpectralValue d) {
		this(numberOfValues, startTime, d.getRadarIndex(), d.getType(), d
				.getRemoteName(), d.getTimeStamp());
	}

	@Override
	public StorableData getDataAt(int i) {
		return new RemoteSpectralValue(type, radarIndex, values[i].getValues(),
				values[i].getTimeStamp(), remoteOffSets[i] + remoteStartTime,
				remoteNames[i]);
	}

	@Override
	public void addData(StorableData d) {
		if (index < offSets.length) {
			RemoteSpectralValue sv = (RemoteSpectralValue) d;
			try {
				// Offsets are int milliseconds, so values must lie within the int range, about
				// 24.8 days, of the start.
				offSets[index] = (int) (sv.getTimeStamp() - startTime);
				remoteOffSets[index] = (int) (sv.getTimeStamp() - remoteStartTime);
				remoteNames[index] = sv.getRemoteName();
			} catch (Exception e) {
			    Logger.log("RemoteSpectralTimeSlice " + e + ":");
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
