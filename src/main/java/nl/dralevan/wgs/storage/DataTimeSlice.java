/*
 * Base for slices holding the values of one time period, with each timestamp kept as an int
 * millisecond offset from the slice start, in the order added. index is both the count of stored
 * values and the next free position; subclasses keep the values and fill offSets in addData. Range
 * queries turn times into indices through findClosestIndex.
 */
package nl.dralevan.wgs.storage;

import nl.dralevan.wgs.data.RemoteSpectralValue;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.data.ValueSeries;

public abstract class DataTimeSlice {
	protected int radarIndex;

	protected int type;
	protected long startTime;
	protected int[] offSets;
	protected int index = 0;

	public long getStartTime() {
		return startTime;
	}

	public int getType() {
		return type;
	}

	public int getRadarIndex() {
		return radarIndex;
	}

	public int getNumberOfValues() {
		return index;
	}

	public DataTimeSlice(int numberOfValues, long startTime, int radarIndex,
			int type) {
		this.startTime = startTime;
		offSets = new int[numberOfValues];
		this.radarIndex = radarIndex;
		this.type = type;
	}

	/**
	 * RemoteSpectralValue is tested before SpectralValue because remote values are stored as
	 * spectral values too; any other type yields null.
	 */
	public static DataTimeSlice createTimeSlice(int numberOfValues,
			long startTime, StorableData d) {
		DataTimeSlice result = null;
		if (d instanceof StorableValue) {
			result = new ValueTimeSlice(numberOfValues, startTime,
					d.getRadarIndex(), d.getType());
		} else if (d instanceof RemoteSpectralValue) {
			result = new RemoteSpectralTimeSlice(numberOfValues, startTime,
					(RemoteSpectralValue) d);
		} else if (d instanceof SpectralValue) {
			result = new SpectralTimeSlice(numberOfValues, startTime, d
					.getRadarIndex(), d.getType());
		}
		return result;
	}

	public abstract void addData(StorableData d);

	public abstract StorableData getDataAt(int index);

	public abstract void getData(long startTime, long endTime, ValueSeries vs);

	public int getNumberOfValues(long startTime, long endTime) {
		if ((startTime > endTime) || (startTime > getEndTime())
				|| (endTime < this.startTime)) {
			return 0;
		} else {
			return getEndIndex(endTime) - getStartIndex(startTime) + 1;
		}
	}

	/**
	 * Needs at least one stored value.
	 */
	public long getEndTime() {
		return startTime + offSets[index - 1];
	}

	protected long getTimeStampAt(int i) {
		return offSets[i] + startTime;
	}

	protected int getEndIndex(long endTime) {
		int l = 0;
		if (endTime > getEndTime()) {
			l = index - 1;
		} else {
			l = findClosestIndex(endTime);
		}
		return l;
	}

	protected int getStartIndex(long startTime) {
		int l = 0;
		if (startTime < this.startTime) {
			l = 0;
		} else {
			l = findClosestIndex(startTime);
		}
		return l;
	}

	/**
	 * Binary search that narrows ll and lr to adjacent indices around the time, then picks the
	 * nearer one, ll on a tie. Example: offsets 0, 10000, 20000 and time start+14000 stop at ll=1,
	 * lr=2; 6000 is not below 4000, so 1 is returned.
	 */
	protected int findClosestIndex(long time) {
		int ll = 0;
		int lr = index - 1;
		while (lr - ll > 1) {
			int test = (lr + ll) >>> 1;
			if (startTime + offSets[test] < time) {
				ll = test;
			} else {
				lr = test;
			}
		}
		if ((startTime + offSets[lr]) - time < time
				- (startTime + offSets[ll])) {
			return lr;
		} else {
			return ll;
		}
	}
}
