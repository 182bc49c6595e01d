/*
 * Provides a storage module that stores and returns nothing. Incoming data and finished time
 * slices are ignored. Every query returns null, or Long.MAX_VALUE for the expected time. The disk
 * reports zero space and is never mounted, busy or attached.
 */
package nl.dralevan.wgs.storage;

import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.ValueSeries;

public class NoStorage extends StorageAndRetrievalModule
{
	
    public NoStorage()
    {
    }

    protected void processTimeSlice(DataTimeSlice timeSlice)
    {
    }

    protected void handleIncommingData(StorableData data)
    {
    }
    
    private void storeData(StorableData data)
    {
    }
    

    public StorableData getValue(int radarIndex, int type, long timeStamp)
    {
        // Callers receive null for every lookup here and must handle it.
        return null;
    }

    public StorableData getLastValue(int radarIndex, int type)
    {
        return null;
    }

    public long getExpectedTime(int radarIndex, int type)
    {
        // Long.MAX_VALUE matches the value DataContainer uses when no interval is known.
        return Long.MAX_VALUE;
    }

    public ValueSeries getValueSeries(int radarIndex, long beginTime, long endTime, int type)
    {
        return null;
    }

    public ValueSeries getValueSeries(int radarIndex, long start, int type)
    {
        return null;
    }

    public long getFreeSpace()
    {
        return 0L;
    }

    public void mountDisk()
    {
    }

    public void unMountDisk()
    {
    }

    public boolean isMounted()
    {
        return false;
    }

    public void setBusy(boolean b)
    {
    }

    public boolean isBusy()
    {
        return false;
    }

    public boolean isAttached()
    {
        return false;
    }

    public long getUsedSpace()
    {
        return 0L;
    }

    public long getTotalSpace()
    {
        return 0L;
    }

    public long[] getAvailableTimeStamps(int radarIndex, int type)
    {
        return null;
    }

    public String getDebugString()
    {
        return toString();
    }

    public void setStorageInterval(int radarIndex, int type, long interval)
    {
    }

	/**
	 * Reports healthy even though nothing is stored.
	 */
	public boolean isOK() {
		return true;
	}
}
