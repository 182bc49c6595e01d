package nl.dralevan.wgs.storage;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

import nl.dralevan.util.ObjectFIFO;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.dataprocessor.DataProcessingModule;
import nl.dralevan.wgs.radar.Radar;
import nl.dralevan.wgs.radar.RadarModule;

/*
 * CF storage is file based and intended for fast storage of data timeslices.
 * It writes the incoming timeslices to a data directory below the configured 'WebserverRoot'.
 * There is a subdirectory for every combination of radar-type.
 * There is one file for every day and type.
 * Every timeslice read from the timeslice buffer is appended to this file. In this file, containing 
 * measurements for the current day, the exact time is marked in ms after the start of the day
 * (e.g. a value of 24400 means that the value was measured at 0:00:24.4).
 * Files of earlier days are zipped.
 * 
 * A file starts with a header:
 * the first line contains the parameter or measurement name,
 * the second line contains the unit,
 * the third line contains the date (yyyymmdd),
 * the fourth line contains the sensor name,
 * the fifth line describes the time column.
 * 
 * Every following line holds one value:
 * milliseconds after start of day,value string
 */

public class CFStorage extends BasicStorage implements ConfiguratorStrings {
	private GregorianCalendar calendar = new GregorianCalendar();
	/**
	 * Both root and cfPath end in a separator and are joined directly into paths and shell
	 * commands.
	 */
	private String root = System.getProperty("installdir") + File.separator;
	private static final String cfPath = ModuleManager.getConfigurator().getProperty("WebserverRoot") + File.separator + "data" + File.separator;
	private static final String zipSuffix = "zip"; // suffix for zipped files
	private static final String dataSuffix = "txt";
	private static final String newLine = "\r\n";
	private int date; // year, month and day in yyyymmdd format
	private long dayStartTime; // timestamp of start of current day
	private String moduleName;
	/**
	 * Static, so every CFStorage instance shares the same busy flag; it is set while a mount or
	 * unmount script runs.
	 */
	private static volatile boolean busy = false;
	/**
	 * In kB, the same unit getFreeSpace returns.
	 */
	private long minimumDiskSpace = 5000; // cannot operate with less than minimumDiskSpace kb free disk space
	private Thread CFStorageThread; // thread for storing timeslices in CF storage
	private volatile boolean stopCFStorageRequested; // requests the storage thread to stop
	// The Timeslice buffer is a Fifo buffer used to cache Timeslices to be written onto file
	// Timeslices are dropped by the calling thread when the buffer is full.
	// The storage thread empties the buffer one object at a time.
	private static final int BUFFERSIZE = 100;

	public void setBusy(boolean inBusy) {
		busy = inBusy;
	}

	/**
	 * Bounded at BUFFERSIZE (100) slices; once full, new slices are lost rather than blocking the
	 * producer.
	 */
	private ObjectFIFO timeSliceBuffer = new ObjectFIFO(BUFFERSIZE);

	public CFStorage() {
		// Explicitly state that stopThread has not been requested
		stopCFStorageRequested = false;
		// The thread starts before moduleName is set, so its first log line may show a null name.
		startCFStorageThread();
		moduleName = "CFStorage";
		// Runs in the constructor and reaches out to other modules, so those modules must already
		// be available when this storage is created.
		test(); // for testing
	}

	private void test() {
		DataProcessingModule dataProcessingModule = ModuleManager.getDataProcessingModule();
		RadarModule radarModule = ModuleManager.getRadarModule();
		String[] calculatorNames = dataProcessingModule.getStoredParameterNames();
		String[] measurementNames = radarModule.getAvailableMeasurementNames();
		Logger.log(moduleName + ": Storage path: " + root + cfPath);
		
		// log the storage directories
		calendar.setTime(new Date());
		// yyyymmdd as an int, e.g. 2 March 2024 gives 2024*10000 + 3*100 + 2 = 20240302;
		// Calendar.MONTH is zero-based, hence the +1.
		date = calendar.get(Calendar.YEAR)*10000 + (1 + calendar.get(Calendar.MONTH))*100 + calendar.get(Calendar.DATE);
		String[] radarNames = new String[radarModule.getRadarCount()];
		
		for (int radarIndex = 0; radarIndex < radarModule.getRadarCount(); radarIndex++) {
			radarNames[radarIndex] = radarModule.getRadarAt(radarIndex).getName();	
			for (int calculatorIndex = 0; calculatorIndex < calculatorNames.length; calculatorIndex++) {
				Logger.log(moduleName + ": Parameters: " + getDirName(radarNames[radarIndex], calculatorNames[calculatorIndex]));
			}
			for (int measurementIndex = 0; measurementIndex < measurementNames.length; measurementIndex++) {
				Logger.log(moduleName + ": Measurements: " + getDirName(radarNames[radarIndex], measurementNames[measurementIndex]));
			}
		}
		// Mounting is tried only when the marker file exists, the disk is attached, and no free
		// space is reported yet.
		try {
			File testFile = new File("/etc/DISK_MOUNTED");
			if (testFile.exists()) {
				Logger.log("Disk should be mounted");
				if (isAttached()) {
					Logger.log("Disk is attached");
					if (!isMounted()) {
						Logger.log("Disk is not mounted");
						Logger.log("Trying to mount");
						mountDisk();
						Logger.log(moduleName + ": Free space: " + getFreeSpace());
					}
						
				}
						
			}
		} catch (Exception e) {
			Logger.log(moduleName + ": Error: " + e.getMessage());
		}
		
		Logger.log(moduleName + ": Oldest measurement file: " + getOldestFile(measurementNames));
	}

	private void startCFStorageThread() {
		Runnable storeTimeSliceRunnable = new Runnable() {
			public void run() {
				try {
					Logger.log(moduleName + ": Starting CF storage");
					runCFStorage();
				} catch (Exception e) {
					Logger.log(e);
				}
			}
		};
		// Don't use default priority... Give the storing of timeslices not too much priority...
		CFStorageThread = new Thread(storeTimeSliceRunnable);
		CFStorageThread.setPriority(Thread.MIN_PRIORITY);
		CFStorageThread.start();
	}

	private void runCFStorage() {
		// Loops until stop is requested; each pass blocks in remove() until a slice is available.
		while (!stopCFStorageRequested) {
			storeTimeSlice();
		}
	}

	protected void processTimeSlice(DataTimeSlice timeSlice) {
		try {
			Logger.log(moduleName + ": Adding timeslice to buffer");
			// Checking isFull and adding happen under one lock, so no other producer can fill the
			// last slot in between.
			synchronized (timeSliceBuffer) {
				if (!timeSliceBuffer.isFull()) {
					timeSliceBuffer.add(timeSlice);
				} else {
					Logger.log(moduleName + ": Too many dataslices in queue: dropping timeslice");
				}
			}
		} catch (InterruptedException e) {
			Logger.log(e);
		}
	}

	/**
	 * Gets one timeslice from the storage buffer and stores the timeslice in
	 * the file for its day. If timeslice for another day is found, the new file
	 * for the new day will be created and the timeslice is appended to the file
	 * for the new day. Files of earlier days are zipped afterwards.
	 */
	private void storeTimeSlice() {
		DataTimeSlice timeSlice;
		// fetch oldest timeslice from timeslice buffer
		try {
			Logger.log(moduleName + ": Waiting for data in buffer");
			timeSlice = (DataTimeSlice) timeSliceBuffer.remove();
			Logger.log(moduleName + ": Removed timeslice from buffer");
			if (timeSlice == null) {
				return;
			}
			// Get date from timeslice
			calendar.setTime(new Date(timeSlice.getStartTime()));
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DATE);
			// Create date indication
			date = year*10000 + month*100 + day;
			// Get timestamp of current day start from date
			calendar.set(year, month - 1, day, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			dayStartTime = calendar.getTime().getTime();
			// retrieve filename of the data file
			Radar radar = ModuleManager.getRadarModule().getRadarAt(timeSlice.getRadarIndex());
			// The file name depends on the slice's own date, so a slice from a late-arriving
			// earlier day goes to that day's file.
			String fileName = getFileName(radar.getName(), StorableData.getName(timeSlice.getType()), date, dataSuffix);
			// delay measurements before storing them
			if (StorableData.isMeasurement(timeSlice.getType())) {
				try {
					// Holds the single storage thread for 15 s per measurement slice, which also
					// delays every slice queued behind it.
					Thread.sleep(15000);
				} catch (Exception e) {
					// do nothing
				}
			}
			try {
				File timeSliceFile = new File(fileName);
				// check if there is enough space, also required for the current timeslice
				Logger.log(moduleName + ": Checking disk space in: " + root + cfPath);
				// Checked before any write; when space cannot be freed, the slice is discarded.
				if (!freeSpace()) {
					Logger.log(moduleName + ": Could not save data: disk full");
					return;
				}
				// init file if new file or newly created
				if (!timeSliceFile.exists()) {// new file
					initFile(timeSliceFile, timeSlice);
				}
				// add timeslice to file
				appendTimeSliceToFile(timeSliceFile, timeSlice);
				// Every pass zips all earlier-dated .txt files of this radar and type, so files
				// from previous days get zipped once a newer day's slice is stored.
				zipFiles(getOlderFileList(radar.getName(), StorableData.getName(timeSlice.getType()), date, dataSuffix));
			} catch (IOException e) {
				Logger.log(e);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the loop still continues until stopCFStorageRequested
			// is set.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			Logger.log(moduleName + ": Error storing data:" + e);
		} finally {
			timeSlice = null;
		}
	}

	private void initFile(File timeSliceFile, DataTimeSlice timeSlice) throws IOException {
		// Create directory structure and the file if it does not already exist
		timeSliceFile.getParentFile().mkdirs();
		// Opening the FileWriter without append truncates the file, so the header is always at the
		// top.
		timeSliceFile.createNewFile();
		// Initialize this file: write the header
		Radar radar = ModuleManager.getRadarModule().getRadarAt(timeSlice.getRadarIndex());
		BufferedWriter bw = new BufferedWriter(new FileWriter(timeSliceFile));
		//Prepare strings
		String loadString = "#parameter:" + StorableData.getName(timeSlice.getType());
		String unitString = "#unit:" + StorableData.getRangeUnit(timeSlice.getType());
		String dateString = "#date:" + date;
		String radarString = "#sensor:" + radar.getName();
		String timeMsgString = "#Time in ms since start of day";
		//Write strings to file
		writeLine(bw, loadString);
		writeLine(bw, unitString);
		writeLine(bw, dateString);
		writeLine(bw, radarString);
		writeLine(bw, timeMsgString);
		bw.close();
	}
	
	/**
	 * Free space on file system belonging to the CF storage. 
	 * If disk space on the storage-disk falls below minimumDiskSpace limit,
	 * the oldest files will be deleted first. 
	 * @return true if enough space is available or made available, otherwise false
	 */
	private boolean freeSpace() {
		// Free space if required
		long freeSpace = 0;
		try {
			freeSpace = getFreeSpace();
		} catch (Exception e) {
			Logger.log(moduleName + ": Error determining free space: " + e.getMessage());
			return false;
		}
		// Files are deleted in three rounds, each stopping once the limit is reached: measurements
		// first, then spectral parameters, then parameters.
		if (freeSpace >= minimumDiskSpace) {
			return true;
		}
		// delete measurement files (oldest first) until enough disk space is available again
		DataProcessingModule dataProcessingModule = ModuleManager.getDataProcessingModule();
		RadarModule radarModule = ModuleManager.getRadarModule();
		String[] measurementNames = radarModule.getAvailableMeasurementNames();
		String fileName;
		// Delete oldest measurement files until enough is available or until no files anymore
		while (freeSpace < minimumDiskSpace && (fileName = getOldestFile(measurementNames)) != null) {
			try {
				if (!new File(fileName).delete()) {
					Logger.log(moduleName + ": Could not delete: " + fileName);
					break;
				}
				freeSpace = getFreeSpace();
			} catch (Exception e) {
				Logger.log(moduleName + ": Error freeing disk space: " + e.getMessage());
				return false;
			}
		}
		// Strictly greater, while the loops use >=: exactly minimumDiskSpace left moves on to the
		// next category.
		if (freeSpace > minimumDiskSpace) {
			return true;
		}
		String[] spectralParameterNames = dataProcessingModule.getStoredSpectralParameterNames();
		if (spectralParameterNames != null) {
			// Delete oldest spectral parameters files until enough is available or until no files anymore
			while (freeSpace < minimumDiskSpace && (fileName = getOldestFile(spectralParameterNames)) != null) {
				try {
					if (!new File(fileName).delete()) {
						Logger.log(moduleName + ": Could not delete: " + fileName);
						break;
					}
					freeSpace = getFreeSpace();
				} catch (Exception e) {
					Logger.log(moduleName + ": Error determining free space: " + e.getMessage());
					return false;
				}
			}
		}
		if (freeSpace > minimumDiskSpace) {
			return true;
		}
		String[] parameterNames = dataProcessingModule.getStoredParameterNames();
		if (parameterNames != null) {
			// Delete oldest parameter files until enough is available or until no files anymore
			while (freeSpace < minimumDiskSpace && (fileName = getOldestFile(parameterNames)) != null) {
				try {
					if (!new File(fileName).delete()) {
						Logger.log(moduleName + ": Could not delete: " + fileName);
						break;
					}
					freeSpace = getFreeSpace();
				} catch (Exception e) {
					Logger.log(moduleName + ": Error determining free space: " + e.getMessage());
					return false;
				}
			}
		}
		return freeSpace > minimumDiskSpace;
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isAttached() {
		return new File("/etc/DISK").isDirectory();
	}
	
	/**
	 * returns boolean indicating whether the storage disk is mounted,
	 * judged by a positive amount of free space.
	 */
	public boolean isMounted() throws Exception {
		long freeSpace = getFreeSpace();
		Logger.log("Disk has free space: " + freeSpace);
		// A failed diskinfo that returns -1 counts as not mounted.
		return (freeSpace) > 0;
	}
	
	public void mountDisk() throws Exception {
		busy = true;
		
		// Both stdout is drained and waitFor is called before returning; the script's output is
		// not used.
		Process proc = Runtime.getRuntime().exec("/opt/dralevan/scripts/mount_ssd.sh");
		InputStream procin = new BufferedInputStream(proc.getInputStream());
		StringBuffer b = new StringBuffer();
		int x = -1;
		for (;;) {
			x = procin.read();
			if (x == -1)
				break;
			b.append((char) x);
		}
		boolean ready = false;
		int exitCode = -1;
		// If interrupted, waitFor is tried again; the interrupt flag set below makes it throw
		// again right away, so this can spin.
		while (!ready) {
			try {
				proc.waitFor();
				ready = true;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				Logger.log(moduleName + ": Error running getRuntime().exec()" + e);
			}
		}
		busy = false;
		procin.close();
	}
	
	public void unMountDisk() throws Exception {
		busy = true;
		Process proc = Runtime.getRuntime().exec("/opt/dralevan/scripts/umount_ssd.sh");
		InputStream procin = new BufferedInputStream(proc.getInputStream());
		StringBuffer b = new StringBuffer();
		int x = -1;
		for (;;) {
			x = procin.read();
			if (x == -1)
				break;
			b.append((char) x);
		}
		boolean ready = false;
		int exitCode = -1;
		while (!ready) {
			try {
				proc.waitFor();
				ready = true;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				Logger.log(moduleName + ": Error running getRuntime().exec()" + e);
			}
		}
		busy = false;
		procin.close();
	}
	
	/**
	 * Determines the free disk space of the storage path using the diskinfo script.
	 * @return available disk space in kB, or -1 if it could not be determined
	 */
	public long getFreeSpace() throws Exception {
		
		String runstr = root + cfPath;
		Process proc = Runtime.getRuntime().exec("/opt/dralevan/scripts/diskinfo " + runstr);
		InputStream procin = new BufferedInputStream(proc.getInputStream());
		StringBuffer b = new StringBuffer();
		int x = -1;
		for (;;) {
			x = procin.read();
			if (x == -1)
				break;
			b.append((char) x);
		}
		boolean ready = false;
		int exitCode = -1;
		while (!ready) {
			try {
				proc.waitFor();
				ready = true;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				Logger.log(moduleName + ": Error running getRuntime().exec()" + e);
			}
		}
		String results = b.toString();
		procin.close();
		// the last line of the output holds the free space
		StringTokenizer strTok = new StringTokenizer(results, "\n");
		String strRes = null;
		while (strTok.hasMoreTokens()) {
			strRes = strTok.nextToken();
		}

		if (strRes == null) {
			return -1; 
		}

		long space = Long.parseLong(strRes);
		Logger.log(moduleName + ": Available disk space (kB): " + space);
		return space;
	}
	
	/**
	 * Writes the stated linestring to the stated writer and adds newline characters
	 */
	private void writeLine(BufferedWriter bufferedWriter, String lineString) throws IOException {
			bufferedWriter.write(lineString);
			bufferedWriter.write(newLine);
	}

	/**
	 * Appends all values of a timeslice to the file, one line per value.
	 */
	private void appendTimeSliceToFile(File timeSliceFile, DataTimeSlice timeSlice) throws IOException {

		// Opened in append mode so earlier slices and the header are kept.
		BufferedWriter dsBw = new BufferedWriter(new FileWriter(timeSliceFile.getCanonicalPath(), true));

		int numberOfTimeInstances = timeSlice.getNumberOfValues();
		Logger.log(moduleName + ": Storing: " + StorableData.getName(timeSlice.getType()) + ", " + numberOfTimeInstances + " values");
		Logger.log(timeSlice);

		try {	
			for (int i = 0; i < numberOfTimeInstances; i++) {
				// Time column as an offset from the start of the day, e.g. a stamp 24400 ms after
				// dayStartTime is written as "24400,value".
				writeLine(dsBw, (timeSlice.getDataAt(i).getTimeStamp() - dayStartTime) + "," + timeSlice.getDataAt(i).getValueString());
			}
		} catch (Exception e) {
			Logger.log(moduleName + ": Error writing CF:" + e);
		}
		dsBw.close();
	}

	/**
	 * get the oldest file occurring in the sublist
	 */
	private String getOldestFile(String[] subList) {
		long oldest = 0;
		String fileName = null;
		int date;
		
		RadarModule radarModule = ModuleManager.getRadarModule();
		
		if (subList != null) {
			for (int typeInSubListIndex = 0; typeInSubListIndex < subList.length; typeInSubListIndex++) { 	   	
				// For all types in the sublist
				for (int radarIndex = 0; radarIndex < radarModule.getRadarCount(); radarIndex++) {
					// For all radars 
					String subDir = getDirName(radarModule.getRadarAt(radarIndex).getName(), subList[typeInSubListIndex]);
					String[] fileNames = new File(subDir).list();
					Logger.log(moduleName + ": Directory:" + new File(subDir));
					if (fileNames != null) {
						Logger.log(moduleName + ": File count: " + fileNames.length);
						for (int fileNameIndex = 0; fileNameIndex < fileNames.length; fileNameIndex++) {
							// Drops a 4-character extension (".txt" or ".zip"); the remaining name
							// must parse as a yyyymmdd date or the file is skipped.
							String truncFileName = fileNames[fileNameIndex].substring(0, fileNames[fileNameIndex].length() - 4);
							try {
								date = Integer.parseInt(truncFileName);
								// Only the date is compared, so among several files with the same
								// oldest date the first one found wins.
								if ((oldest == 0) || (date < oldest)) {
									oldest = date;
									fileName = subDir + fileNames[fileNameIndex];
									Logger.log(moduleName + ": Oldest file for type: " + subList[typeInSubListIndex] + " now is:" + fileName);
								}
							} catch (Exception e) {
								// do nothing
							}
						}
					}
				}
			}
		}
		return fileName;
	}

	/**
	 * Get all data files with the given suffix older than given date
	 */
	private String[] getOlderFileList(String radarName, String measurementName, int inDate, String suffix) {
		String[] fileList = null;
		int date;
		Vector fileNamesVector = new Vector();
		String fileName = getFileName(radarName, measurementName, inDate, suffix);
		String[] fileNames = new File(fileName).getParentFile().list();

		if (fileNames == null) {
			Logger.log(moduleName + ": No previous files");
		} 
		else {
			for (int fileNameIndex = 0; fileNameIndex < fileNames.length; fileNameIndex++) {
				if (fileNames[fileNameIndex].endsWith("." + suffix)) {
					// Strips four characters, which matches "." plus a three-letter suffix such as
					// "txt".
					String truncFileName = fileNames[fileNameIndex].substring(0, fileNames[fileNameIndex].length() - 4);
					try {
						date = Integer.parseInt(truncFileName);
						if (date < inDate) {
							fileNamesVector.add(getFileName(radarName, measurementName, date, suffix));
						}
					} catch (Exception e) {
						// do nothing
					}
				}
			}
			fileList = new String[fileNamesVector.size()];
			int counter = 0;
			for (Enumeration e = fileNamesVector.elements(); e.hasMoreElements();) {
				fileList[counter] = (String) e.nextElement();
				counter++;
			}
			// Sorted by full path; within one directory this is chronological, since yyyymmdd
			// names sort by date.
			Arrays.sort(fileList);
		}
		return fileList;
	}

	/**
	 * Zip all files from the given list; failures are logged and the next file is tried
	 */
	private void zipFiles(String[] fileList) {
		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				String txtFile = fileList[i];
				// Zip if possible
				try{
					zip(txtFile);
				} catch(IOException e) {
					Logger.log(moduleName + ": Could not zip: " + txtFile + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Zips the given text file and deletes it when zipping succeeded.
	 */
	private void zip(String txtPathName) throws IOException {
		// Swaps the last three characters, e.g. .../20240302.txt becomes .../20240302.zip.
		String zipPathName = txtPathName.substring(0, txtPathName.length() - 3) + zipSuffix;
		// -j stores the file without its directory path; -1 chooses the fastest compression.
		String runstr = "/usr/local/bin/zip -q -j -1 " + zipPathName + " " + txtPathName;
		Process proc = Runtime.getRuntime().exec(runstr);
		try {
			int exitCode = proc.waitFor();
			Logger.log(moduleName + ": Zip exit code" + exitCode);
			if (exitCode == 0) {
				// The text file is deleted only after zip exits with 0, so a failed zip leaves it
				// to be tried again on the next pass.
				new File(txtPathName).delete();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			Logger.log(moduleName + ": Zipping interrupted");
		}
		// Close filehandles
		try {
			proc.getInputStream().close();
		} catch (IOException e) {
			// Do nothing
		}
		try {
			proc.getOutputStream().close();
		} catch (IOException e) {
			// Do nothing
		}
		try {
			proc.getErrorStream().close();
		} catch (IOException e) {
			// Do nothing
		}
	}

	private String getDirName(String radarName, String typeName) {
		// Slashes in type names become 'd' so that a name like "m/s" does not create extra
		// directory levels.
		return root + cfPath + radarName + File.separator + typeName.replace('/', 'd') + File.separator;
	}

	private String getFileName(String radarName, String typeName, int inDate, String suffix) {
		return getDirName(radarName, typeName) + inDate + "." + suffix;
	}

}
