/*
 * Storage module that keeps nothing: incoming data and completed slices are ignored, lookups
 * return null, getExpectedTime returns Long.MAX_VALUE and each space query returns 0. Once
 * started, the inherited worker still takes queued values off the queue and discards them.
 */
package nl.dralevan.wgs.storage;

import nl.dralevan.wgs.data.SpectralValueSeries;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.ValueSeries;

public class NoStorage extends StorageAndRetrievalModule {

	@Override
	protected void processTimeSlice(DataTimeSlice d) {
		// do nothing !!!
	}

	@Override
	protected void handleIncommingData(StorableData d) {
		// do nothing !!!
	}

	private void storeData(StorableData d) {
		// do nothing !!!
	}

	@Override
	public StorableData getValue(int radarIndex, int type, long timestamp) {
		return null;
	}

	@Override
	public StorableData getLastValue(int radarIndex, int type) {
		return null;
	}

    @Override
	public long getExpectedTime(int radarIndex, int type) {
		return Long.MAX_VALUE;
	}
	
	@Override
	public SpectralValueSeries getSpectralValueSeries(int radarIndex,
			long startTime, long endTime, int type) {
		return null;
	}

	@Override
	public ValueSeries getValueSeries(int radarIndex, long startTime,
			long endTime, int type) {
		return null;
	}

	@Override
	public ValueSeries getValueSeries(int radarIndex, long startTime, int type) {
		return null;
	}


	@Override
	public long getFreeSpace() {
		return 0;
	}
	
	@Override
	public long getTotalSpace() {
		return 0;
	}

	@Override
	public void mountDisk() {
	}

	@Override
	public void unMountDisk() {
	}

	@Override
	public boolean isMounted() {
		return false;
	}

	@Override
	public void setBusy(boolean b) {
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public boolean isAttached() {
		return false;
	}

	@Override
	public long getUsedSpace() {
		return 0L;
	}

	@Override
	public long[] getAvailableTimeStamps(int radarIndex, int type) {
		return null;
	}

	@Override
	public String getDebugString() {
		return toString();
	}

	@Override
	public void setStorageInterval(int radarIndex, int type, long l) {
		//no storage do nothing
	}

	@Override
	public boolean isOK() {
		return true;
	}
}
