/*
 * Keeps a grid of DataContainer objects indexed by radar and data type, routes incoming
 * StorableData into it, and answers value, time-stamp and series queries from it. initialize must
 * run first, because it sizes the grid from the radar count and the data type count and reads the
 * two configured time settings. Containers are created only by setStorageInterval, so until that
 * is called for a radar/type pair, incoming data for it is discarded and queries get null or
 * Long.MAX_VALUE.
 */
package nl.dralevan.wgs.storage;

import java.util.Date;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.ValueSeries;

public abstract class BasicStorage extends StorageAndRetrievalModule implements ConfiguratorStrings
{
	/**
	 * Indexed as [radarIndex][type]; entries stay null until setStorageInterval creates a
	 * container for that pair.
	 */
	protected DataContainer[][] data;
	int maximumStorageTime;
	int timeFrameDuration;
	
	@Override
	protected void handleIncommingData(StorableData storableData)
	{
		storeData(storableData);
		
	}
	
	private void storeData(StorableData storableData)
	{
		int index = storableData.getRadarIndex();
		// A null container means no storage interval was set for this radar/type pair, so the data
		// is dropped without logging.
		DataContainer C = data[index][storableData.getType()];

		if (C == null)
			return;
		
		C.addData(storableData);		
	}
	

	public StorableData getValue(int inType, int radarIndex, long expectedTime)
	{
		// A radar index or type beyond the grid yields null instead of an array index exception.
		if (radarIndex >= ModuleManager.getRadarModule().getRadarCount())
			return null;
		if (inType >= data[radarIndex].length)
			return null;

		Logger.log("radar:" + radarIndex + "; type:" + inType + "; time:" + expectedTime + "|" + new Date(expectedTime), 4);
		if (data[radarIndex][inType] == null)
		{
			Logger.log("No data for [" + radarIndex + "][" + inType + "]", 1);
			return null;
		}
		
		return data[radarIndex][inType].getValue(expectedTime);
	}
	
	public StorableData getLastValue(int inType, int radarIndex)
	{
		if (radarIndex >= ModuleManager.getRadarModule().getRadarCount())
			return null;
			
		if (inType >= data[radarIndex].length)
			return null;
		
		if (data[radarIndex][inType] == null)
			return null;
		

		return data[radarIndex][inType].getLastValue();
	}
	
	public long getExpectedTime(int inType, int radarIndex)
	{
		// Long.MAX_VALUE is the answer whenever there is no container to ask, in place of a real
		// expected time.
		if (radarIndex >= ModuleManager.getRadarModule().getRadarCount())
			return Long.MAX_VALUE;
		
		if (inType >= data[radarIndex].length)
			return Long.MAX_VALUE;
		
		if (data[radarIndex][inType] == null)
			return Long.MAX_VALUE;
		
		
		return data[radarIndex][inType].getExpectedTime();
	}
	
	public ValueSeries getValueSeries(int inType, long inStartTime, long inEndTime, int radarIndex)
	{
		if (radarIndex >= ModuleManager.getRadarModule().getRadarCount())
			return null;

		if (inType >= data[radarIndex].length)
			return null;
		
		if (data[radarIndex][inType] == null)
			return null;
		Logger.log("RAMStorage:getValueSeries: Requesting type " + inType + " startTime: " + new Date(inStartTime) + " endTime: " + new Date(inEndTime), 4);
		return data[radarIndex][inType].getValueSeries(inStartTime, inEndTime);
	}
	
	public ValueSeries getValueSeries(int inType, long timeSpan, int radarIndex)
	{
		if (radarIndex >= ModuleManager.getRadarModule().getRadarCount())
			return null;
		
		if (inType >= data[radarIndex].length)
			return null;
		
		if (data[radarIndex][inType] == null)
			return null;

		// The window ends at the newest stored timestamp, not the current time; for example, a
		// newest timestamp of 10000 and a timeSpan of 3000 requests 7000 to 10000.
		long endtime = data[radarIndex][inType].getLatestAvailableTimeStamp();
		Logger.log("RAMStorage:getValueSeries:  endtime:  " + new Date(endtime), 4);
		Logger.log("RAMStorage:getValueSeries:  starttime:  " + new Date(endtime - timeSpan), 4);		
		return getValueSeries(inType, endtime - timeSpan, endtime, radarIndex);
	}
	
	public long getFreeSpace() throws Exception {
		return 0L;
	}

	public void unMountDisk() throws Exception {

	}

	public void mountDisk() throws Exception {

	}

	public boolean isMounted() throws Exception {
		return false;
	}

	public void setBusy(boolean busy) {
		
	}

	public boolean isBusy() {
		return false;
	}

	public boolean isAttached() {
		return false;
	}
	
	@Override
	public long getUsedSpace() {
		return 0;
	}

	@Override
	public long getTotalSpace() {
		return 0;
	}

	public synchronized void initialize(Configurator inConfigurator)
	{
		super.initialize(inConfigurator);
		// The radar count is read once here, so later queries compare against the radar module's
		// count while the grid keeps this size.
		data = new DataContainer[ModuleManager.getRadarModule().getRadarCount()][];
		for (int radarIndex = 0; radarIndex < data.length; radarIndex++)
		{
			data[radarIndex] = new DataContainer[StorableData.getDataTypeCount()];
		}
		maximumStorageTime = inConfigurator.getIntValue("MaximumStorageTime");
		timeFrameDuration = inConfigurator.getIntValue("TimeFrameDuration");
	}

	public long[] getAvailableTimeStamps(int inType, int radarIndex) {
		if (radarIndex >= ModuleManager.getRadarModule().getRadarCount())
			return null;
		
		if (inType >= data[radarIndex].length)
			return null;
		if (data[radarIndex][inType] == null)
			return null;		
		
		return data[radarIndex][inType].getAvailableTimeStamps();
	}

	
	public String getDebugString() {
		return this.toString();
	}

	public void setStorageInterval(int radarIndex, int type, long millis) {
		Logger.log("setStorageInterval : " + radarIndex + " , " + type + " , " + millis, 3);
		DataContainer container = data[radarIndex][type];
		
		if (container == null)
		{
			// Storage time choice: type 2 gets 3; other measurement types get 3 unless spectral,
			// in which case the method returns with no container and no interval; every
			// non-measurement type gets maximumStorageTime.
			int time = maximumStorageTime;
			
			// type 2 always gets its own container with a storage time of 3
			if (StorableData.isMeasurement(type) && type != 2)
			{	
				if (StorableData.isSpectral(type))
					return;
				
				time = 3;
			}
				
			if (type == 2)
			{
				container = new DataContainer(radarIndex, type, 3, timeFrameDuration);				
			}
			else
			{
				container = new DataContainer(radarIndex, type, time, timeFrameDuration);
			}
			data[radarIndex][type] = container;
		}
		// Runs for both new and existing containers, so a repeated call only updates the interval
		// of the container already stored.
		container.setNumberOfValuesPerTimeSlice(millis);
	}
}
