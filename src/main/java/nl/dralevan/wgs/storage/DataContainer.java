/*
 * Keeps a rolling in-memory window of values for one radar index and data type, grouped into
 * DataTimeSlice objects of equal duration whose start times are multiples of that duration.
 * addData appends to the newest slice, hands a completed slice to the storage module's
 * processTimeSlice, and drops slices that fall out of the window. Readers locate a slice with
 * findTimeSlice and then search inside it, with every access to the slice list made under a lock
 * on that list. setNumberOfValuesPerTimeSlice must be called before data arrives, because it fixes
 * the capacity of each new slice.
 */
package nl.dralevan.wgs.storage;

import java.util.Date;
import java.util.Vector;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValueSeries;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.ValueSeries;

/**
 * Class that caches data for quick access
 */

public class DataContainer {

	/**
	 * Timestamp of the newest value added, with Long.MAX_VALUE meaning nothing has been added yet,
	 * which findTimeSlice and getExpectedTime test for; it is volatile and updated outside the
	 * list lock.
	 */
	public volatile long LATEST_AVAILABLE_TIMESTAMP = Long.MAX_VALUE;

	private long maximumMemoryStorageTime = 3600000L * 3;

	private long timeSliceDuration = 60000L * 10;

	private final Vector<DataTimeSlice> data = new Vector<DataTimeSlice>();

	/**
	 * Static, so it counts values across all containers: raised for each added value and lowered
	 * by a slice's value count when that slice is evicted.
	 */
	private static long numberStoredObjects = 0;

	private int numberOfValuesPerTimeSlice = 0;
	
	/**
	 * Expected spacing of incoming values in milliseconds; while it is Long.MAX_VALUE,
	 * getExpectedTime returns Long.MAX_VALUE.
	 */
	private long valueIntervalTime= Long.MAX_VALUE;

	private int type;

	private int radarIndex;

	public DataContainer(int radarIndex, int type, int maximumMemorySlices,
			int slicesPerTimeSlice) {
		this.radarIndex = radarIndex;
		this.type = type;
		setParameters(maximumMemorySlices, slicesPerTimeSlice);
	}

	public long getLatestAvailableTimeStamp() {
		return LATEST_AVAILABLE_TIMESTAMP;
	}

	/**
	 * Both parameters count ten-minute units of 600000 ms. Example: 2 memory slices of 1 unit give
	 * a 1200000 ms window and 600000 ms slices; since 1200000 is not above 2*600000, the window is
	 * raised to 1800000, so at least three slices are kept.
	 */
	private void setParameters(int maximumMemorySlices, int slicesPerTimeSlice) {
		maximumMemoryStorageTime = slicesPerTimeSlice * maximumMemorySlices
				* 600000L;
		timeSliceDuration = slicesPerTimeSlice * 600000L;
		Logger.log("maximumMemoryStorageTime:" + (maximumMemoryStorageTime / 1000), 4);
		Logger.log("timeSliceDuration:" + (timeSliceDuration / 1000), 4);
		if (maximumMemoryStorageTime <= 2*timeSliceDuration){
			maximumMemoryStorageTime = 3*timeSliceDuration;
			Logger.log("Number of timeslices kept in memory increased to 3", 0);
		}
	}

	public void addData(StorableData d) {
		numberStoredObjects++;
		long tt = d.getTimeStamp();
		if ((tt > LATEST_AVAILABLE_TIMESTAMP)
				|| (LATEST_AVAILABLE_TIMESTAMP == Long.MAX_VALUE)) {
			LATEST_AVAILABLE_TIMESTAMP = tt;
		}
		DataTimeSlice tds = null;
		boolean createNewSlice = false;
		synchronized (data) {
			if (data.size() > 0) {
				tds = data.lastElement();
				// A value at least one duration past the newest slice's start closes that slice:
				// it is processed while the lock is held, and a new slice is started for the
				// value.
				if (tt - tds.getStartTime() >= timeSliceDuration) {
					ModuleManager.getStorageAndRetrievalModule()
							.processTimeSlice(tds);
					createNewSlice = true;
				}
			} else {
				createNewSlice = true;
			}
			// Eviction uses the new value's timestamp rather than the wall clock, so the memory
			// window follows the data. It comes after the last slice has been processed, so a
			// slice is not dropped unprocessed after a gap in the data.
			removeTimeSlicesBeforeTime(tt - maximumMemoryStorageTime);
			// The new slice is created and the value added under the lock, so readers never see an
			// empty slice.
			if (createNewSlice) {
				tds = createTimeSlice(d);
			}
			tds.addData(d);
		}
	}

	/**
	 * Aligns the start to a multiple of the duration, so with 600000 ms slices a value at 1234567
	 * gives 1234567 - 34567 = 1200000. Since addData only creates a slice for a value past the
	 * last one's period, appending keeps the list ordered by start time.
	 */
	private DataTimeSlice createTimeSlice(StorableData d) {
		long startTime = d.getTimeStamp()
				- (d.getTimeStamp() % timeSliceDuration);
		DataTimeSlice tds = DataTimeSlice.createTimeSlice(numberOfValuesPerTimeSlice,startTime, d);
		data.add(tds);
		return tds;
	}

	/**
	 * Removes slices from the front while the cutoff lies past a slice's start plus duration,
	 * relying on that order. Example: with 600000 ms slices, a 1800000 ms window and a value at
	 * 3000000, the cutoff is 1200000; the slice at 0 goes, and the one at 600000 stays because
	 * 1200000 is not greater than 1200000.
	 */
	private void removeTimeSlicesBeforeTime(long time) {
		boolean stop = false;
		while (stop == false) {
			if (data.size() > 0) {
				DataTimeSlice tds = data.firstElement();
				if (time > tds.getStartTime() + timeSliceDuration) {
					numberStoredObjects -= tds.getNumberOfValues();
					data.removeElementAt(0);
				} else {
					stop = true;
				}
			} else {
				stop = true;
			}
		}
	}

	public long getValueIntervalTime() {
		return valueIntervalTime;
	}
	
	/**
	 * Predicts when the next value is due: the timestamp of the last value in the newest slice
	 * plus the interval, or the current time plus the interval when nothing is stored.
	 */
	public long getExpectedTime() {
		if (valueIntervalTime == Long.MAX_VALUE) {
			return Long.MAX_VALUE;
		}
		long curTime = new Date().getTime();
		if (LATEST_AVAILABLE_TIMESTAMP == Long.MAX_VALUE) {
			return curTime + valueIntervalTime;
		}
		
		synchronized (data) {
			if (data.size() > 0) {
				int i = data.size()-1;
				int j = data.get(i).getNumberOfValues();
				return data.get(i).getDataAt(j-1).getTimeStamp() + valueIntervalTime;
			}
		}
		return curTime + valueIntervalTime;
	}

	public StorableData getLastValue() {
		synchronized (data) {
			if (data.size() > 0) {
				int i = data.size()-1;
				int j = data.get(i).getNumberOfValues();
				return data.get(i).getDataAt(j-1);
			} else {
				return null;
			}
		}
	}

	public StorableData getValue(long timestamp) {
		Logger.log("Getvalue for:" + new Date(timestamp), 4);
		synchronized (data) {
			if (data.size() > 0) {
				int i = findTimeSlice(timestamp);
				if (i >= 0) {
					DataTimeSlice tds = data.get(i);
					int j = tds.findClosestIndex(timestamp);
					return tds.getDataAt(j);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
	}

	public ValueSeries getValueSeries(long startTime, long endTime) {
		ValueSeries vs = new ValueSeries(0);
		if (startTime > endTime) {
			return vs;
		}
		Logger.log("Getvalue series for:" + new Date(startTime) + " , " + new Date(endTime), 4);
		synchronized (data) {
			// An unmatched start falls back to the first slice and an unmatched end to the last
			// one; with no slices es becomes -1, the loops are skipped and an empty series is
			// returned.
			int ss = findTimeSlice(startTime);
			if (ss == -1) {
				ss = 0;
			}
			int es = findTimeSlice(endTime);
			if (es == -1) {
				es = data.size() - 1;
			}
			// find the number of values in the timeslices
			int numberOfValues = 0;
			for (int i = ss; i <= es; i++) {
				numberOfValues += data.get(i).getNumberOfValues(startTime, endTime); 
			}
			vs = new ValueSeries(numberOfValues);
			// read the data in the value series
			for (int i = ss; i <= es; i++) {
				data.get(i).getData(startTime, endTime, vs);
			}
		}
		return vs;
	}

	/**
	 * Uses the same slice selection as getValueSeries, but casts each slice to SpectralTimeSlice,
	 * so it applies only to containers holding spectral slices.
	 */
	public SpectralValueSeries getSpectralValueSeries(long startTime,
			long endTime) {
		SpectralValueSeries vs = new SpectralValueSeries(0);
		if (startTime > endTime) {
			return vs;
		}
		Logger.log("Getvalue series for:" + new Date(startTime) + " , " + new Date(endTime), 4);
		synchronized (data) {
			int ss = findTimeSlice(startTime);
			if (ss == -1) {
				ss = 0;
			}
			int es = findTimeSlice(endTime);
			if (es == -1) {
				es = data.size() - 1;
			}
			// find the number of values in the timeslices
			int numberOfValues = 0;
			for (int i = ss; i <= es; i++) {
				numberOfValues += data.get(i).getNumberOfValues(startTime, endTime); 
			}
			vs = new SpectralValueSeries(numberOfValues);
			// read the data in the value series
			for (int i = ss; i <= es; i++) {
				((SpectralTimeSlice) data.get(i)).getData(startTime, endTime, vs);
			}
		}
		return vs;
	}

	private long getBlockStartTime(long timeStamp) {
		return timeStamp - timeStamp % timeSliceDuration;
	}

	/**
	 * Returns the index of the slice whose aligned period [start, start + duration) holds the
	 * timestamp, or -1 when nothing is stored or the timestamp lies before the first slice. Slices
	 * can be missing after gaps, so the index derived from the first start is only an estimate.
	 * Example: with slices at 0, 1200000 and 1800000 of 600000 ms and a timestamp of 1300000, the
	 * estimate is 2, and the backward walk moves to index 1, whose period holds it.
	 */
	private int findTimeSlice(long timestamp) {
		int result = -1;
		Logger.log("Finding data for timestamp:" + new Date(timestamp), 4);
		Logger.log("Latest available timestamp:" + new Date(LATEST_AVAILABLE_TIMESTAMP), 4);
		if (LATEST_AVAILABLE_TIMESTAMP != Long.MAX_VALUE) {
			if (timestamp == LATEST_AVAILABLE_TIMESTAMP) {
				result = data.size() - 1;
			} else {
				if (data.size() > 0) {
					long vt = data.firstElement().getStartTime();
					Logger.log("First element starttime:" + new Date(vt) + ", " + vt, 4);
					Logger.log("Looking for element at:" + new Date(timestamp) + ", " + timestamp, 4);
					if ((timestamp >= vt)) {
						// first calculate a estimate of the index of the slice
						int i = (int) ((timestamp - vt) / timeSliceDuration);
						Logger.log("Index calculated:" + i, 4);
						if (i >= data.size()) {
							// we will never return a timestamp later than the last value in de container so just return the last slice
							i = data.size() - 1;
						}
						Logger.log("Index after missing blocks correction:" + i, 4);
						long startTime = getBlockStartTime(data.elementAt(i).getStartTime());
						long sliceStartTime = data.elementAt(i).getStartTime();
						long endTime = startTime + timeSliceDuration;
						long sliceEndTime = data.elementAt(i).getEndTime();
						Logger.log("Actual starttime in that block:" + new Date(sliceStartTime) + ", " + sliceStartTime, 4);
						Logger.log("Actual endtime in that block:" + new Date(sliceEndTime) + ", " + sliceEndTime, 4);
						Logger.log("Starttime:" + new Date(startTime) + ", " + startTime, 4);
						Logger.log("Endtime:" + new Date(endTime) + ", " + endTime, 4);
						// we now have the estimated block's starttime
						int searchIndex = i;
						Logger.log("Search index:" + searchIndex, 4);
						// search for a later block
						while ((timestamp >= endTime) && (timestamp > startTime)) {
							searchIndex++;
							Logger.log("Search index:" + searchIndex, 4);
							if (searchIndex >= data.size()) {
								//this data is not in the container
								return -1;
							}
							startTime = getBlockStartTime(data.elementAt(searchIndex).getStartTime());
							endTime = startTime + timeSliceDuration;
						}
						// search for an earlier block
						while ((timestamp < startTime) && (timestamp < endTime)) {
							searchIndex--;
							Logger.log("Search index:" + searchIndex, 4);
							if (searchIndex < 0) {
								//this data is not in the container
								return -1;
							}
							startTime = getBlockStartTime(data.elementAt(searchIndex).getStartTime());
							endTime = startTime + timeSliceDuration;
						}
						// If the walks stop between two slices, the timestamp lies in a missing
						// period, for example 700000 with slices at 0 and 1200000.
						if ((timestamp < startTime) || (timestamp >= endTime)) {
							Logger.log("Wrong block.", 0);
							Logger.log("Timestamp:" + new Date(timestamp), 0);
							Logger.log("start:" + new Date(startTime) + ", " + startTime, 0);
							Logger.log("end:" + new Date(endTime) + ", " + endTime, 0);
							return -1;
						}
						//correct block
						result = searchIndex;
						Logger.log("Index after second correction:" + result, 4);
						startTime = getBlockStartTime(data.elementAt(result).getStartTime());
						sliceStartTime = data.elementAt(result).getStartTime();
						endTime = startTime + timeSliceDuration;
						sliceEndTime = data.elementAt(result).getEndTime();
						Logger.log("Actual starttime in that block:" + new Date(sliceStartTime) + ", " + sliceStartTime, 4);
						Logger.log("Actual endtime in that block:" + new Date(sliceEndTime) + ", " + sliceEndTime, 4);
						Logger.log("Starttime:" + new Date(startTime) + ", " + startTime, 4);
						Logger.log("Endtime:" + new Date(endTime) + ", " + endTime, 4);
					}
				}
			}
		}
		return result;
	}

	public long[] getAvailableTimeStamps() {
		synchronized (data) {
			int i = 0;
			for (int j = 0; j < data.size(); j++) {
				i += data.get(j).getNumberOfValues();
			}
			long[] tt = new long[i];
			int k = 0;
			for (int j = 0; j < data.size(); j++) {
				DataTimeSlice ts = data.get(j);
				for (int l = 0; l < ts.getNumberOfValues(); l++) {
					tt[k] = ts.getTimeStampAt(l);
					k++;
				}
			}
			return tt;
		}
	}

	public static long getNumberStoredObjects() {
		return numberStoredObjects;
	}

	public long size() {
		return 0;
	}

	/**
	 * Also sets the slice capacity to the duration divided by the interval, rounded up: 600000 ms
	 * slices and a 7000 ms interval give 85 remainder 5000, so 86. Only slices created afterwards
	 * get it, and an interval of 0 throws ArithmeticException.
	 */
	public void setNumberOfValuesPerTimeSlice(long l) {
		//sample interval in the incoming data
		valueIntervalTime = l;		
		
		numberOfValuesPerTimeSlice = (int) (timeSliceDuration/l);
		if ((int) (timeSliceDuration%l)>0) {
			numberOfValuesPerTimeSlice++;
		}
		Logger.log("number of values per time slice = " + numberOfValuesPerTimeSlice, 1);
	}

}
