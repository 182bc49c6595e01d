/*
 * Producers call addData or addMeasurement, which only enqueue, and the handling work runs in
 * handleIncommingData on the worker that start launches. initialize must run before addData, start
 * or isOK, because it creates the 100-entry queue they share. Queries, slice processing and disk
 * management are left to subclasses.
 */
package nl.dralevan.wgs.storage;

import nl.dralevan.util.ObjectFIFO;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.Module;
import nl.dralevan.wgs.data.SpectralValueSeries;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.ValueSeries;

/**
 * Base Class for data storage. Incoming data is queued and handed to
 * handleIncommingData on a separate thread; processTimeSlice is called
 * for each completed time slice.
 */

public abstract class StorageAndRetrievalModule implements Module {

	private ObjectFIFO dataQueue;

    private boolean running;
    
	public void addMeasurement(StorableData d) {
        addData(d);
	}
	
    public void addData(StorableData d){
        // While the queue is full, isOK reports false.
        dataQueue.addUnlessFull(d);
    }

	protected abstract void processTimeSlice(DataTimeSlice d);

	public abstract StorableData getValue(int radarIndex, int type, long timestamp);
    public abstract StorableData getLastValue(int radarIndex, int type);
    
    public abstract long getExpectedTime(int radarIndex, int type);

	public abstract SpectralValueSeries getSpectralValueSeries(int radarIndex, long startTime, long endTime, int type);

	public abstract ValueSeries getValueSeries(int radarIndex, long startTime, long endTime, int type);

	public abstract ValueSeries getValueSeries(int radarIndex, long startTime, int type);

	public abstract long getFreeSpace() throws Exception;

	@Override
	public void initialize(Configurator c) {
	    dataQueue = new ObjectFIFO(100);
	}

    public abstract void mountDisk() throws Exception;

    public abstract void unMountDisk() throws Exception;

    public abstract boolean isMounted() throws Exception;

    public abstract boolean isBusy();

    public abstract void setBusy(boolean b);

    public abstract boolean isAttached();

    public abstract long getUsedSpace() throws Exception;

    public abstract long getTotalSpace() throws Exception;

    public abstract long[] getAvailableTimeStamps(int radarIndex, int type);
    
	@Override
	public void start() {
	    running = true;
		Thread t = new Thread() {
			@Override
			public void run() {
				// Values are handled one at a time on this thread; a failed remove is logged and
				// the loop goes on.
				while (running) {
				    StorableData d = null;
				    try {
				        d = (StorableData) dataQueue.remove();
				    } catch (Exception e) {
				        Logger.log(e.getMessage());
				    }
					if (d != null) {
					   handleIncommingData(d);
					}
				}
			}
		};
		t.setPriority(Thread.MAX_PRIORITY);
		t.setName(this.getClass().getName());
		t.start();
	}

	protected abstract void handleIncommingData(StorableData d);

	@Override
	public void stop() {
        // Only clears the flag, so the worker leaves its loop the next time it checks it, after
        // any remove in progress returns.
        running = false;
	}

	@Override
	public boolean isOK() {
		return !dataQueue.isFull();
	}

    public abstract void setStorageInterval(int radarIndex, int type, long l);

}
