/*
 * Keeps one data type's recent values for one radar in memory, as a list of fixed-length time
 * slices ordered by start time. addData places each value in the last slice, or opens a new slice
 * once the value is a full slice duration past the last slice's start. The slice being left is
 * first handed to the storage module's processTimeSlice. Slices older than the memory window are
 * then pruned from the front. Readers find a slice by timestamp through findTimeSlice and then
 * query it. Every access to the slice list is synchronized on that list.
 */
package nl.dralevan.wgs.storage;

import java.util.Date;
import java.util.Vector;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.ValueSeries;

/**
 * A DataContainer holds the values of one data type of one radar.
 * It consists of 0..n time slices with a certain interval. 
 * 
 * It keeps track of the intervals between individual available values.
 */
public class DataContainer
{
	/**
	 * Long.MAX_VALUE means no value has been added yet; it then holds the highest timestamp seen.
	 * It is written outside the list lock, so it is volatile for readers on other threads.
	 */
	public volatile long LATEST_AVAILABLE_TIMESTAMP = Long.MAX_VALUE;
	
	/**
	 * Replaced in the constructor by setParameters, so this default only holds before construction
	 * completes.
	 */
	private long maximumMemoryStorageTime = (1000*60*60*3);
	
	private long timeSliceDuration = (1000 * 60 * 10);
	
	/**
	 * Holds DataTimeSlice objects in ascending start time; new slices are appended at the end and
	 * expired ones removed from index 0.
	 */
	private final Vector data = new Vector();
	
	/**
	 * Static, so it counts values across all containers: it goes up by one per addData and down by
	 * a slice's value count when that slice is pruned.
	 */
	private static long numberStoredObjects = 0;
	
	/**
	 * Stays 0 until setNumberOfValuesPerTimeSlice runs; it sizes each slice created afterwards.
	 */
	private int numberOfValuesPerTimeSlice = 0;
	
	/**
	 * Long.MAX_VALUE means no interval has been set; getExpectedTime checks for this.
	 */
	private long valueIntervalTime = Long.MAX_VALUE;
	private int type;
	private int radarIndex;
	
	public DataContainer(int radarIndex, int type, int numberOfBlocks, int blockRange)
	{
		this.radarIndex = radarIndex;
		this.type = type;
		
		// Both durations must be set here, before any addData, because slice boundaries and
		// pruning depend on them.
		setParameters(numberOfBlocks,blockRange);					
	}
	
	public long getLatestAvailableTimeStamp()
	{
		return LATEST_AVAILABLE_TIMESTAMP;
	}
	
	
	/**
	 * Example: 18 blocks of range 1 give a slice of 600,000 ms and a memory window of 18 * 600,000
	 * = 10,800,000 ms, which is three hours.
	 */
	private void setParameters(int maximumMemoryStorageNumberOfBlocks,int timeSliceDurationInTenMinutes)
	{
		// durations are given in units of 10 minutes
		maximumMemoryStorageTime = timeSliceDurationInTenMinutes * maximumMemoryStorageNumberOfBlocks * 600000L;
		
		timeSliceDuration = timeSliceDurationInTenMinutes * 600000L;
		
		Logger.log("maximumMemoryStorageTime:" + (maximumMemoryStorageTime/1000));
		Logger.log("timeSliceDuration:" + (timeSliceDuration/1000));
		// The window must exceed two slices. With 2 blocks of range 1 the window is 1,200,000 ms,
		// which equals 2 * 600,000, so it is raised to 1,800,000 ms.
		if(maximumMemoryStorageTime <= (2*timeSliceDuration))
		{
			maximumMemoryStorageTime = 3*timeSliceDuration;
			Logger.log("Number of timeslices kept in memory increased to 3");
		}
	}
	
	
	/**
	 * Adds one value, closing and processing the last slice first when the value belongs to a
	 * later slice. Pruning runs before a new slice is created, so the new slice is never removed
	 * in the same call.
	 */
	public void addData(StorableData currentData)
	{
		numberStoredObjects ++;
		long timeStamp = currentData.getTimeStamp();		
		// The first value always sets the latest timestamp, because the sentinel would otherwise
		// compare larger than any real timestamp.
		if((timeStamp > LATEST_AVAILABLE_TIMESTAMP) ||
		   (LATEST_AVAILABLE_TIMESTAMP == Long.MAX_VALUE))
		{
			LATEST_AVAILABLE_TIMESTAMP = timeStamp;
		}			
		
		boolean createNewTimeSlice = false;
		DataTimeSlice timeSlice = null;
		synchronized(data)
		{
			if(data.size() > 0)
			{
				// Is data still in the same block
				timeSlice = (DataTimeSlice)data.lastElement();
				// A value at or beyond the last slice's start plus one duration belongs to a later
				// slice. The finished slice is passed to the storage module once, at the moment it
				// is left.
				if((timeStamp - timeSlice.getStartTime()) >=  timeSliceDuration)			
				{
					ModuleManager.getStorageAndRetrievalModule().processTimeSlice(timeSlice);
					
					// data is in a new block	
					createNewTimeSlice = true;
				}										
			}
			else
			{
				createNewTimeSlice = true;
			}

			// Expired slices are pruned on every insert, relative to the incoming timestamp and
			// not to the wall clock, so memory stays bounded by maximumMemoryStorageTime worth of
			// data. Pruning follows the processing of the last slice, so no slice is dropped
			// unprocessed after a gap in the data.
			removeTimeSlicesBeforeTime(timeStamp - this.maximumMemoryStorageTime); // remove time slices 

			// Created and filled under the lock, so readers never see an empty slice.
			if(createNewTimeSlice)
			{
				timeSlice = createTimeSlice(currentData);	
			}

			timeSlice.addData(currentData);
		}
	}
	
	private DataTimeSlice createTimeSlice(StorableData currentData)
	{
		// Aligns the slice start down to a multiple of the duration: timestamp 1,234,567 with a
		// 600,000 ms slice gives 1,234,567 - 34,567 = 1,200,000. It must only be called while
		// holding the lock on data, as addData does.
		long sliceStartTime = currentData.getTimeStamp() - (currentData.getTimeStamp()%timeSliceDuration);

		DataTimeSlice timeSlice = DataTimeSlice.createTimeSlice(numberOfValuesPerTimeSlice,sliceStartTime,currentData);
		data.add(timeSlice);
		
		return timeSlice;				
	}
	
	/**
	 * Drops slices from the front while the cut-off is strictly past a slice's end. With a 600,000
	 * ms slice and a cut-off of 1,200,000, a slice starting at 0 is removed but one starting at
	 * 600,000 is kept.
	 */
	private void removeTimeSlicesBeforeTime(long time)
	{					
		boolean found = true;
		while(found)
		{
			if(data.size() > 0)
			{
				DataTimeSlice timeSlice = (DataTimeSlice)data.firstElement();
				if((time  > timeSlice.getStartTime()+timeSliceDuration))
				{					
					numberStoredObjects -= timeSlice.getNumberOfValues();					
					data.removeElementAt(0);					
				}
				else
				{
					found = false;
				}  
			}
			else
			{
				found = false;
			}			
		}
	}
	
	/**
	 * Returns the interval time in ms between two values for this data type.
	 */
	public long getValueIntervalTime()
	{
		return valueIntervalTime;
	}
	
	/**
	 * Estimates when the next value is due: the last stored value's timestamp plus the interval.
	 * If no interval is set it returns Long.MAX_VALUE. If no value has been seen, or no slice is
	 * held, it returns the current wall time plus the interval.
	 */
	public long getExpectedTime()
	{
		if(valueIntervalTime == Long.MAX_VALUE)
		{
			return Long.MAX_VALUE;
		}
		long now = new Date().getTime();
		if(LATEST_AVAILABLE_TIMESTAMP == Long.MAX_VALUE)
		{
			return now + valueIntervalTime;
		}
		
		long time = Long.MAX_VALUE;
		synchronized(data)
		{
			if(data.size() > 0)
			{
				int idx = data.size() - 1;			
				int numberOfValues = ((DataTimeSlice)data.get(idx)).getNumberOfValues();							
				// Reads the final value of the last slice. This assumes every slice holds at least
				// one value, which addData ensures by filling each slice as it is created.
				time = ((DataTimeSlice)data.get(idx)).getDataAt(numberOfValues-1).getTimeStamp() + valueIntervalTime;
			}
			else
			{
				time =  now + valueIntervalTime;
			}
		}
		return time;
	}
		
	/**
	 * Returns null when no slices are held.
	 */
	public StorableData getLastValue()
	{
		synchronized(data)
		{
			if(data.size() > 0)
			{
				int idx = data.size() - 1;			
				int numberOfValues = ((DataTimeSlice)data.get(idx)).getNumberOfValues();			
				return ((DataTimeSlice)data.get(idx)).getDataAt(numberOfValues-1);						
			}
		}
		return null;
	}
	
	/**
	 * Returns the value in the covering slice whose timestamp is closest to the one asked for. It
	 * returns null when the list is empty or the timestamp falls outside every slice.
	 */
	public StorableData getValue(long timeStamp)
	{
		synchronized(data)
		{
			if(data.size() > 0)
			{
				int idx = findTimeSlice(timeStamp);
				if(idx >= 0)
				{
					DataTimeSlice timeSlice = (DataTimeSlice)data.get(idx);
					idx = timeSlice.findClosestIndex(timeStamp);
					return timeSlice.getDataAt(idx);				
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Walks the slices in two passes under one lock. The first pass counts the values in range so
	 * the ValueSeries can be sized exactly; the second pass fills it. On an empty list the end
	 * index is -1, no slice is visited and an empty series is returned.
	 */
	public ValueSeries getValueSeries(long beginTime, long endTime)
	{
		if(beginTime > endTime)
		{
			throw new RuntimeException("Start time of series is later than end time");
		}
		
		Logger.log("Getvalue series for:" + (new Date(beginTime)) + " , " + (new Date(endTime)),4);
		
		int number = 0;
		synchronized(data)
		{
			// A begin time outside the held slices, for example older than the first slice, is
			// clamped to the first slice.
			int startSlice = findTimeSlice(beginTime);
			if(startSlice  == -1)
			{
				startSlice = 0; // attach to first slice				
			}
			
			// An end time beyond the held slices is clamped to the last slice.
			int endSlice = findTimeSlice(endTime);
			if(endSlice == -1)
			{
				endSlice = data.size()-1; // attach to last slice				
			}

			for(int i = startSlice; i <= endSlice; i++)
			{
				DataTimeSlice timeSlice = (DataTimeSlice)data.get(i);
				number += timeSlice.getNumberOfValues(beginTime,endTime);
			}
			
			ValueSeries valueSeries = new ValueSeries(number);
			for(int i = startSlice; i <= endSlice; i++)
			{
				DataTimeSlice timeSlice = (DataTimeSlice)data.get(i);					
				timeSlice.getData(beginTime,endTime,valueSeries);
			}
			
			return valueSeries;
		}				
	}
	
	private long getBlockStartTime(long time)
	{		
		long blockStartTime = time - (time%timeSliceDuration);
		return blockStartTime;
	}
	
	/**
	 * Returns the index of the slice whose aligned block contains time, or -1. A time equal to the
	 * latest timestamp maps straight to the last slice; a time before the first slice's start
	 * gives -1.
	 */
	private int findTimeSlice(long time)
	{
		int idx = -1;
		
		Logger.log("Finding data for timestamp:" + new Date(time));
		Logger.log("Latest available timestamp:" + new Date(LATEST_AVAILABLE_TIMESTAMP));

		if (time == LATEST_AVAILABLE_TIMESTAMP)
		{
			idx = data.size()-1;
		}
		else if(data.size() > 0)
		{
			DataTimeSlice firstSlice = (DataTimeSlice)data.firstElement();
			long firstElementStartTime = firstSlice.getStartTime();
						
			Logger.log("First element starttime:" + new Date(firstElementStartTime) + ", " + firstElementStartTime,4);
			Logger.log("Looking for element at:" + new Date(time) + ", " + time,4);
			
			if (time >= firstElementStartTime)
			{			
				// Guesses the index as if no slices were missing. With the first slice at
				// 1,200,000 and time 3,000,000, the guess is 1,800,000 / 600,000 = 3.
				idx = (int)((time - firstElementStartTime) / timeSliceDuration);
				Logger.log("Index calculated:" + idx,4);
												
				// Gaps in the data leave fewer slices than the guess assumes, so the guess is
				// clamped to the last slice and corrected by the walks below.
				if(idx >= data.size())
				{
					idx = data.size()-1;
				}
				
				Logger.log("Index after missing blocks correction:" + idx,4);

				
				long currentStartTime = getBlockStartTime(((DataTimeSlice)data.elementAt(idx)).getStartTime());
								
				long startTime = ((DataTimeSlice)data.elementAt(idx)).getStartTime();
				currentStartTime = getBlockStartTime(startTime);
				long currentEndTime = getBlockStartTime(startTime) + timeSliceDuration;
				long actualEndTime =  ((DataTimeSlice)data.elementAt(idx)).getEndTime();

				Logger.log("Actual starttime in that block:" + new Date(startTime)+ ", " + startTime,4);
				Logger.log("Actual endtime in that block:" + new Date(actualEndTime)+ ", " + actualEndTime,4);
                Logger.log("Starttime:" + new Date(currentStartTime)+ ", " + currentStartTime,4);
                Logger.log("Endtime:" + new Date(currentEndTime)+ ", " + currentEndTime,4);
                int searchIndex = idx;
				
                Logger.log("Search index:" + searchIndex,4);
                
                
                // Get ahead of the index
				while ((time >= currentEndTime) && (time > currentStartTime))
				{
					searchIndex++;

					Logger.log("Search index:" + searchIndex,4);
					if (searchIndex >= data.size())
					{
						return -1;
					}

					currentStartTime = getBlockStartTime(((DataTimeSlice) data.elementAt(searchIndex)).getStartTime());
					currentEndTime = currentStartTime + timeSliceDuration;
				}
	
				// get back from index
				while ((time < currentStartTime) && (time < currentEndTime))
				{
					searchIndex--;
					
					Logger.log("Search index:" + searchIndex,4);
					if (searchIndex < 0)
					{
						return -1;
					}

					currentStartTime = getBlockStartTime(((DataTimeSlice)data.elementAt(searchIndex)).getStartTime());
					currentEndTime = currentStartTime + timeSliceDuration;
				}
				
				// Check the correctness of the index
				if ((time < currentStartTime) || (time >= currentEndTime))
				{
					Logger.log("Wrong block.", 0);					
					Logger.log("Timestamp:" + new Date(time), 0);
					Logger.log("start:" + new Date(currentStartTime) + ", " + currentStartTime, 0);
					Logger.log("end:" + new Date(currentEndTime) + ", " + currentEndTime, 0);

					return -1;
				} 
				
				idx = searchIndex;
				
				Logger.log("Index after second correction:" + idx,4);

				
				currentStartTime = getBlockStartTime(((DataTimeSlice)data.elementAt(idx)).getStartTime());
				startTime =  ((DataTimeSlice)data.elementAt(idx)).getStartTime();
				currentEndTime = currentStartTime + timeSliceDuration;
				actualEndTime =  ((DataTimeSlice)data.elementAt(idx)).getEndTime();

				Logger.log("Actual starttime in that block:" + new Date(startTime)+ ", " + startTime,4);
				Logger.log("Actual endtime in that block:" + new Date(actualEndTime)+ ", " + actualEndTime,4);
				Logger.log("Starttime:" + new Date(currentStartTime)+ ", " + currentStartTime,4);
				Logger.log("Endtime:" + new Date(currentEndTime)+ ", " + currentEndTime,4);


				}			
		}
		
		return idx;
	}
	
	
	/**
	 * Returns every held timestamp in slice order. It counts first to size the array, then copies,
	 * both under one lock, so the count and the copy agree.
	 */
	public long[] getAvailableTimeStamps()
	{
		long[] allTimes = null;
		int totalNumberOfValues = 0;
		synchronized(data)
		{
			for(int i = 0; i < data.size();i++)
			{
				DataTimeSlice timeSlice = (DataTimeSlice)data.get(i);				
				int size = timeSlice.getNumberOfValues();
				totalNumberOfValues += size;
			}
			allTimes = new long[totalNumberOfValues];
			
			int counter = 0;
			for(int i = 0; i < data.size();i++)
			{
				DataTimeSlice timeSlice = (DataTimeSlice)data.get(i);				
				for(int j = 0; j < timeSlice.getNumberOfValues();j++)
				{
					allTimes[counter] = timeSlice.getTimeStampAt(j); 
					counter++;
				}
			}							
		}
		
		return allTimes;
	}
	
	
	/**
	 * Unsynchronized read of the shared static count.
	 */
	public static long getNumberStoredObjects()
	{
		return numberStoredObjects;
	}
	
	public long size()
	{
		long size = 0;
		
		return size;
	}
	
	/**
	 * The slice count is rounded up so a partial interval still gets a slot. With a 600,000 ms
	 * slice and a 70,000 ms interval, 600,000 / 70,000 = 8 with remainder 40,000, giving 9. An
	 * interval of 0 throws ArithmeticException from the division.
	 */
	public void setNumberOfValuesPerTimeSlice(long intervalTime)
	{
		valueIntervalTime = intervalTime;
		numberOfValuesPerTimeSlice =  (int)(timeSliceDuration  / intervalTime);
		int remain = (int)(timeSliceDuration  % intervalTime);
		if(remain > 0)
		{ 
			numberOfValuesPerTimeSlice+=1;								
		}
		
		Logger.log("number of values per time slice = " + numberOfValuesPerTimeSlice, 1);
	}

}
