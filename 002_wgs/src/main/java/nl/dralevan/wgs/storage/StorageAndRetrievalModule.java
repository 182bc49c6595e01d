/*
 * Base for storage modules that take measurements in through a bounded queue and drain it on a
 * background thread. initialize must run before addData or start, because it creates the queue.
 * The thread started by start keeps removing items and hands each one to the subclass's
 * handleIncommingData until stop clears the running flag. Subclasses supply retrieval, disk
 * handling and per-type storage intervals.
 */
package nl.dralevan.wgs.storage;

import nl.dralevan.util.ObjectFIFO;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.Module;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.ValueSeries;

public abstract class StorageAndRetrievalModule implements Module {
	/**
	 * Capacity 100, created in initialize; addData and isOK throw NullPointerException if called
	 * before it.
	 */
	private ObjectFIFO dataQueue;
	private boolean running;

	public void addMeasurement(StorableData measurement) {
		addData(measurement);
	}

	public void addData(StorableData data) {
		// Producers go through addUnlessFull, so a full queue does not block the caller.
		dataQueue.addUnlessFull(data);
	}

	protected abstract void processTimeSlice(DataTimeSlice timeSlices);

	public abstract StorableData getValue(int radarIndex, int dataType, long timestamp);

	public abstract StorableData getLastValue(int radarIndex, int dataType);

	public abstract long getExpectedTime(int radarIndex, int dataType);

	public abstract ValueSeries getValueSeries(int radarIndex, long from, long to, int dataType);

	public void initialize(Configurator configurator) {
		dataQueue = new ObjectFIFO(100);
	}

	public abstract ValueSeries getValueSeries(int radarIndex, long last, int dataType);

	public abstract long[] getAvailableTimeStamps(int radarIndex, int dataType);

	public void start() {
		running = true;
		Thread t = new Thread() {
			public void run() {
				// Checked once per pass, so after stop the thread finishes the current remove and
				// hand-off before exiting.
				while (running) {
					StorableData data = null;
					try {
						data = (StorableData) dataQueue.remove();
					} catch (Exception e) {
						nl.dralevan.wgs.core.Logger.log(e.getMessage());
					}
					if (data != null) {
						handleIncommingData(data);
					}
				}
			}
		};
		// Minimum priority so draining the queue yields to other work.
		t.setPriority(Thread.MIN_PRIORITY);
		t.setName(this.getClass().getName());
		t.start();
	}

	protected abstract void handleIncommingData(StorableData data);

	public void stop() {
		running = false;
	}

	public abstract long getFreeSpace() throws Exception;

	public abstract void mountDisk() throws Exception;

	public abstract void unMountDisk() throws Exception;

	public abstract boolean isMounted() throws Exception;

	public abstract boolean isBusy();

	public abstract void setBusy(boolean busy);

	public abstract boolean isAttached();

	public abstract long getUsedSpace() throws Exception;

	public abstract long getTotalSpace() throws Exception;

	/**
	 * Reports health purely as spare queue room; a full queue means incoming data is being turned
	 * away.
	 */
	public boolean isOK() {
		return !dataQueue.isFull();
	}

	public abstract void setStorageInterval(int radarIndex, int type, long timeout_millis);

}
