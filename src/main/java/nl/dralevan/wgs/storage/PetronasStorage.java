/*
 * Writes one comma-separated line of selected parameter values per 10-minute block of the day. A
 * heartbeat calls pulse with a timestamp; each time the block number changes, the date is queued
 * in a five-slot FIFO. A minimum-priority writer thread blocks on that FIFO and checks free disk
 * space through an external command. It then appends a line built from values 20 minutes before
 * the queued date to a file named after year and month. The FIFO is the only hand-off between the
 * heartbeat and writer threads. The calendar field is used by getBlockNumber on the heartbeat side
 * and by getFileName on the writer side.
 */
package nl.dralevan.wgs.storage;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import nl.dralevan.util.ObjectFIFO;
import nl.dralevan.wgs.core.DefaultHeartbeat;
import nl.dralevan.wgs.core.HeartbeatListener;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.util.ValueFormatter;

/**
 * Storage that appends a line of selected parameter values to a monthly text file
 * every 10 minute block. The file is written in a separate thread.
 **/

public class PetronasStorage extends BasicStorage implements ConfiguratorStrings, HeartbeatListener
{
	private GregorianCalendar calendar = new GregorianCalendar();	

	private String root = System.getProperty("installdir") + File.separator;
	/**
	 * Static, so the configurator must be available when the class is first loaded.
	 */
	private static final String cfPath = ModuleManager.getConfigurator().getProperty("WebserverRoot") + File.separator + "data" + File.separator;
	private static final String dataSuffix = "txt";
	private static final String newLine = "\r\n";
	
	private DefaultHeartbeat heartbeat;
	
	/**
	 * Compared against the kilobyte figure printed by the external disk command.
	 */
	private long minimumDiskSpace = 5000; // Minimum free space in kB						 
	
	private Thread PetronasStorageThread;
	/**
	 * The writer loop below does not read this flag.
	 */
	private volatile boolean stopPetronasStorageRequested;
	
	private static final int BUFFERSIZE = 5;
	/**
	 * Holds at most five pending dates; further dates are dropped in doStorageCheck.
	 */
	private ObjectFIFO dataBuffer = new ObjectFIFO(BUFFERSIZE);
		
	public PetronasStorage()
	{
		heartbeat = new DefaultHeartbeat(30000, 5);
		
		Logger.log("In PetronasStorage constructor",4);		
		// The writer thread starts before the heartbeat, so it is already waiting when the first
		// date is queued.
		startPetronasStorageThread();		
		heartbeat.addHeartbeatListener(this);
		heartbeat.start();		
	}
		
	public void pulse(long lastTimeStamp)	
	{	
		doStorageCheck(lastTimeStamp);		
	}
	
	private int oldBlockNumber = -1;
	
	/**
	 * Queues a date only when the block changes. When the FIFO is full, oldBlockNumber is left
	 * unchanged, so a later pulse in the same block tries again. It then sleeps one second on the
	 * calling thread.
	 */
	private void doStorageCheck(long timeStamp)
	{	
		
		Date date = new Date(timeStamp);
		//Get block
		int blockNumber = getBlockNumber(date);
		// Have we arrived at a new block
		if(blockNumber != oldBlockNumber)
		{
			try
			{	
				if(!dataBuffer.isFull())
				{
					dataBuffer.add(date);
					oldBlockNumber = blockNumber;				
				}
				else
				{
					Logger.log("PetronasStorage: Too many dates in queue: dropping date", 0);
					try 
					{
						Thread.sleep(1000);
					} 
					catch (Exception e) 
					{						
					}
				}
			} 
			catch (InterruptedException e)
			{
				// Restores the interrupt flag that add cleared when it threw.
				Thread.currentThread().interrupt();
			}			
		}						
	}
	
	
	private int getBlockNumber(Date date)
	{		
		calendar.setTime(date);
		int year = calendar.get(GregorianCalendar.YEAR);
		int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
		int month = calendar.get(GregorianCalendar.MONTH) + 1 ;				
		// Numbers the 10-minute blocks of the day from 0 to 143; for example 13:47 gives 13 * 6 +
		// 4 = 82.
		int blockNumber = calendar.get(GregorianCalendar.HOUR_OF_DAY)*6 + calendar.get(GregorianCalendar.MINUTE)/10;
		
		return blockNumber;
	}
						
	
	private void startPetronasStorageThread()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				try
				{					
				   	Logger.log("Starting Petronas storage",4);
					runPetronasStorage();
				}
				catch(Exception e)
				{
					Logger.log(e,0);
				}
			}
		};										
		PetronasStorageThread = new Thread(r);
		PetronasStorageThread.setPriority(Thread.MIN_PRIORITY);
		PetronasStorageThread.start();
	}
	
	private void runPetronasStorage()
	{	
		while (true)
		{
			storeData();
		}
	}
	
	/**
	 * Handles one queued date per call; remove blocks until a date is available. The date is
	 * discarded, not requeued, if free space is short or writing fails.
	 */
	private void storeData()
	{
		try
		{	
			Logger.log("waiting until data in buffer",4);
			Date date = (Date)dataBuffer.remove();
			Logger.log("removed data from buffer",4);
			
			
			String fileName = getFileName(date);			
		    File file; 
		    
		    try
			{
			    file = new File(fileName);			    
			    Logger.log("Checking disk space in: " +root + cfPath,4);
				if (!freeSpace())
				{
					Logger.log("Could not save data: disk full",0);
					return;
				}
				
				if (!file.exists())
				{
					initFile(file);
				}				  			
				
				appendDataToFile(file,date);
			}			
			catch(IOException e)
			{
				 Logger.log(e,0);
			}
			
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			Logger.log(e,0);
		}
		
	}
	
	protected void processTimeSlice(DataTimeSlice timeSlice)
	{				
	}
	
	
	private void initFile(File file) throws IOException
	{
		// Creates any missing parent directories before the file itself.
		file.getParentFile().mkdirs();
		file.createNewFile();
	}
	
	
	/**
	 * Returns false on any failure to read the free space, so no file is written when the space is
	 * unknown.
	 */
	private boolean freeSpace()
	{
	    long freeSpace = 0;
	    try
	    {
	    	freeSpace = getFreeDiskSpace();
	    }
	    catch(Exception e)
	    {
	    	Logger.log("Error determining free space: " + e.getMessage(), 0);
	    	return false;
	    }

	    if(freeSpace >= minimumDiskSpace)
		{
			return true;
		}

		return false;
	}
	
	private long getFreeDiskSpace() throws Exception
	{
		String checkDir = root + cfPath;		        
	    String command = "/opt/dralevan/bin/diskinfo " + checkDir;
	    Runtime runtime = Runtime.getRuntime();	  	  
	    Process process = runtime.exec(command);

	    // Reads the command's output fully before waiting for the process, so the child cannot
	    // block on a full output pipe.
	    InputStream is = new BufferedInputStream(process.getInputStream());	
		StringBuffer std = new StringBuffer();
		int i = 0;
		while(true)
	    {
			i = is.read();
			if(i != -1)
			{
				std.append((char)i);
			}
			else
			{
				break;
			}
	    }
		
		boolean success = false;
		int exitValue = -1;
		while(!success)
		{
			try
			{				
				process.waitFor();
				success = true;
			}
			catch (InterruptedException ignore)
			{
				Thread.currentThread().interrupt();
			}		
		}
		
		String freeKBytes = std.toString();
		
		is.close();
		// Only the last newline-separated line is parsed. Empty or non-numeric output makes
		// parseLong throw, which freeSpace turns into false.
		StringTokenizer tokenizer = new StringTokenizer(freeKBytes,"\n");		
		
		// the last line of the output holds the free space
		String numberString = null;
		while(tokenizer.hasMoreTokens())
		{
			numberString = tokenizer.nextToken();
		}
		
		long freeDiskSpace = Long.parseLong(numberString);	
				
		Logger.log("Available disk space (kB): " + freeDiskSpace,4);
		return freeDiskSpace;
	}
	
	
	private void writeLine(BufferedWriter bw, String line) throws IOException
	{
		bw.write(line);
		bw.write(newLine);
	}
	
	private void appendDataToFile(File file,Date triggerDate) throws IOException
	{
		
		Logger.log("PetronasStorage: Storage triggered at time: " + file.getCanonicalPath() + " Date:" + triggerDate, 4);
		Logger.log("Blocknumber:" + getBlockNumber(triggerDate), 4);
		
		// Opens the file in append mode, so each call adds exactly one line after the existing
		// ones.
		FileWriter fileWriter = new FileWriter(file.getCanonicalPath(),true);
		BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);		
							
		// Example: a trigger at 14:05:12 becomes 13:45:12, then is rounded below to 13:40:00.000,
		// the start of a stored block.
		Date date = new Date(triggerDate.getTime() - (1000 * 60 * 20)); //Take parameters of 20 minutes earlier
		Logger.log("Storing parameters at date:" + date,4);   
		Logger.log("Storing parameters at blocknumber:" + getBlockNumber(date),4);
		
		
		GregorianCalendar calendar = new GregorianCalendar();														
		calendar.setTime(date);
									
		// We only have access to the historical blocks on the limit of the block interval of 10 minutes.
		// Round the minutes down to a multiple of 10
		int minutes = calendar.get(GregorianCalendar.MINUTE)/10 * 10;								
		calendar.set(GregorianCalendar.MINUTE, minutes);								
		calendar.set(GregorianCalendar.SECOND, 0);
		calendar.set(GregorianCalendar.MILLISECOND, 0);
		
		date = calendar.getTime();
		
		Logger.log("Rounded ParameterDate:" + date,4);   
		
		
		// Each value is looked up with the radar index and type given as the first two arguments
		// at the rounded date; a null result becomes "*" in the line.
		StorableData precipitation = retrieveData(153,1,date);
		StorableData windX = retrieveData(151,1,date);
		StorableData windY = retrieveData(158,1,date);
		StorableData airTemperature = retrieveData(102,0,date);
		StorableData relativeHumidity = retrieveData(129,0,date);
		StorableData barometer = retrieveData(106,0,date);
		StorableData soilTemperature = retrieveData(157,0,date);
		StorableData sensorStatus = retrieveData(132,0,date);
		StorableData snowCover = retrieveData(144,0,date);
		
		
		StringBuffer strBuffer = new StringBuffer();
		
		int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
		int month = calendar.get(GregorianCalendar.MONTH) + 1 ;
		int year = calendar.get(GregorianCalendar.YEAR);
		int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
		int minute = calendar.get(GregorianCalendar.MINUTE);
				
		
		// The line starts with day, month, year, hour and minute, with the two-digit fields
		// zero-padded.
		if(day < 10)
		{
			strBuffer.append("0");
		}
		
		strBuffer.append(day); 
        strBuffer.append(",");		
				
		if(month < 10)
		{
			strBuffer.append("0");
		}
		
		strBuffer.append(month);
        strBuffer.append(",");
        		
		strBuffer.append(year);
        strBuffer.append(",");
        
        if(hour < 10)
		{
			strBuffer.append("0");
		}
        
		strBuffer.append(hour);
        strBuffer.append(",");
        
		if(minute < 10)
		{
			strBuffer.append("0");
		}
		
        strBuffer.append(minute);
        strBuffer.append(",");
        
        
        // Precipitation is rounded to an integer and padded to three digits, so 7.4 becomes "007".
        // A missing, spectral or invalid value is written as "*".
        if(precipitation != null)
		{
	        if(precipitation.isSpectral())
			{
				strBuffer.append("*");
			}
			else
			{
				if (precipitation.isValid())
				{
					int value = Math.round(((StorableValue)precipitation).getValue());
					
					if (value < 100)
					{
						strBuffer.append("0");
					}
					
					if (value < 10)
					{
						strBuffer.append("0");
					}
					
					strBuffer.append(value);
				}
				else
				{
					strBuffer.append("*");
				}
			}
		}
		else
		{
			strBuffer.append("*");
		}
		
        strBuffer.append(",");
		
		appendData(strBuffer,windX);		
        strBuffer.append(",");
		
		appendData(strBuffer,windY);		
        strBuffer.append(",");
		
		appendData(strBuffer,airTemperature);		
        strBuffer.append(",");
		
		appendData(strBuffer,relativeHumidity);		
        strBuffer.append(",");
		
		appendData(strBuffer,barometer);		
        strBuffer.append(",");
		
		appendData(strBuffer,soilTemperature);		
        strBuffer.append(",");
		
		appendData(strBuffer,sensorStatus);		
        strBuffer.append(",");
		
		appendData(strBuffer,snowCover);		
		
		// Ends the line with CRLF and closes the writer after this single line.
		writeLine(bufferedWriter,strBuffer.toString());	
		bufferedWriter.close();  
	}
	
		
	private void appendData(StringBuffer strBuffer,StorableData data)
	{
			
		// Missing, spectral and invalid values all give "*", so every line keeps the same number
		// of comma-separated fields.
		if(data == null|| (data.isSpectral() || !data.isValid()))
		{
			strBuffer.append("*");
		}
		else
		{
			float value = ((StorableValue)data).getValue();
			
			strBuffer.append(ValueFormatter.getPetronasFormat(data.getType(),value));

		}						
	}
		
			
	/**
	 * Logs an ArrayIndexOutOfBoundsException from the lookup and returns null, so one missing
	 * value does not stop the line from being written.
	 */
	private StorableData retrieveData(int radarIndex,int type,Date date)
	{
		StorableData data = null;
		
		try
		{
			data = (StorableData)getValue(radarIndex,type,date.getTime());
			Logger.log("Retreive:" + radarIndex + "," + date.getTime() + "," + data,4);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			Logger.log("Date:" + date,0);
			Logger.log("Data not found" + e, 0);
		}
		
		return data;
	}
	
	private String getDirName()
	{		
		return root + cfPath + File.separator;
	}
	
	private String getFileName(Date date)
	{					
		calendar.setTime(date);
		int year = calendar.get(GregorianCalendar.YEAR);
		int month = calendar.get(GregorianCalendar.MONTH) + 1 ;
						
		// The name is year * 100 + month, so month 3 of year Y gives Y * 100 + 3 and all blocks of
		// one month share a file.
		return getDirName() + (year*100 + month) + "." + dataSuffix;
	}
	

}
