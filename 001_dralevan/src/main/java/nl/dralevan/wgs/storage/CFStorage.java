/*
 * Persists data time slices from the radar and data processing modules as per-day text files in a
 * tree under the webserver data root, with one directory per radar and data type. Producers hand
 * slices to processTimeSlice, which queues them in a bounded FIFO. A low-priority thread started
 * by the constructor loops through storeTimeSlice, which takes each slice off the queue, derives
 * its day, makes room on disk, writes a header for a new file and appends one line per value. When
 * compression is enabled, earlier days' files for the same radar and type are zipped after each
 * write, and disk state is read or changed through external scripts whose output is awaited
 * inline.
 */
package nl.dralevan.wgs.storage;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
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

/**
 * Implementation of CF post storage
 * 
 */
public class CFStorage extends BasicStorage implements ConfiguratorStrings{
	// Storage of time slices

	private GregorianCalendar calendar = new GregorianCalendar();

	/**
	 * Prefix of every storage path; combined with cfPath in getDirName and passed to the disk info
	 * script.
	 */
	private String root = System.getProperty("installdir") + File.separator;

	/**
	 * Evaluated once when the class loads, so every instance shares the WebserverRoot value read
	 * at that moment.
	 */
	private static final String cfPath = ModuleManager.getConfigurator().getProperty("WebserverRoot") + 
	File.separator + "data" + File.separator;
	private static final String zipSuffix = "zip";
	private static final String dataSuffix = "txt";
	private static final String newLine = "\r\n";

	/**
	 * Day of the slice being stored as year*10000+month*100+day, so month 3, day 7 contributes
	 * 307; it names the file and goes into new file headers.
	 */
	private int date;
	/**
	 * Epoch milliseconds of local midnight for date; subtracted from each value's timestamp when
	 * appending.
	 */
	private long dayStartTime;
	private String moduleName;

	/**
	 * Static, so it is shared by every instance; it is true only while the mount or unmount script
	 * runs.
	 */
	private static volatile boolean busy = false;

	@Override
	public void setBusy(boolean v) {
		busy  = v;			
	}

	/** Minimum disk space left to allow data storing */
	private long minimumDiskSpace = 5000;

	private Thread CFStorageThread;

	/**
	 * Volatile so that a write from another thread is seen by the storage loop between slices.
	 */
	private volatile boolean stopCFStorageRequested;

	/**
	 * Only a case-insensitive "true" in StorageCompressionEnabled enables zipping, following
	 * Boolean.parseBoolean.
	 */
	private boolean compressionEnabled = false;
	/**
	 * Capacity of the queue; slices that arrive while 100 are pending are dropped by
	 * processTimeSlice.
	 */
	private static final int BUFFERSIZE = 100; 
	/** Buffer that holds the time slices */
	private ObjectFIFO timeSliceBuffer = new ObjectFIFO(BUFFERSIZE);

	/**
	 * Starts the consumer thread first, then reads the compression setting and runs the startup
	 * checks in test().
	 */
	public CFStorage() {
		stopCFStorageRequested = false;
		startCFStorageThread();
		moduleName = "CFStorage";
		
		String strEnabled = ModuleManager.getConfigurator().getProperty(
				"StorageCompressionEnabled","false");
		try{
			compressionEnabled = Boolean.parseBoolean(strEnabled);
		} catch (Exception e) {
			Logger.log("Error parsing storage compression settings",0);
		}
		Logger.log("Compression enabled: " + compressionEnabled);
		
		test();
	}

	
	/**
	 * Startup checks: logs the known names and the directory each radar would use for them, sets
	 * date to today, mounts the disk when the marker file exists and the disk is attached but
	 * unmounted, and logs the oldest stored measurement file.
	 */
	private void test() {
		DataProcessingModule dpm = ModuleManager.getDataProcessingModule();
		RadarModule rm = ModuleManager.getRadarModule();			
		String[] parameterList = dpm.getStoredParameterNames();
		String[] measurementList = rm.getAvailableMeasurementNames();
		for (int i=0; i < measurementList.length; i++) {
			Logger.log("Available measurement: " + measurementList[i],4);
		}
		String[] largeMeasurementList = rm.getAvailableVeryLargeDataTypeMeasurementNames();
		for (int i=0; i < largeMeasurementList.length; i++) {
			Logger.log("Available large measurement: " + largeMeasurementList[i],4);
		}		
		Logger.log(moduleName + ": Storage path: " + root + cfPath,4);
		/** Set the current date */
		calendar.setTime(new Date());
		// MONTH is zero-based, hence the +1.
		date = calendar.get(GregorianCalendar.YEAR) * 10000 +
		(calendar.get(GregorianCalendar.MONTH) + 1) * 100 +
		calendar.get(GregorianCalendar.DAY_OF_MONTH);

		String[] radarList = new String[rm.getRadarCount()];
		for (int i=0; i< rm.getRadarCount(); i++) {
			radarList[i] = rm.getRadarAt(i).getName();
			for (int j=0; j < parameterList.length; j++) {
				Logger.log(moduleName + ": Parameters: " + getDirName(radarList[i], parameterList[j]),4);			
			}
			for (int j=0; j < measurementList.length; j++) {
				Logger.log(moduleName + ": Measurements: " + getDirName(radarList[i], measurementList[j]),4);
			}
		}	

		// A failure of the disk scripts is logged here, so construction continues.
		try {
			if (new File("/etc/DISK_MOUNTED").exists()) {
				Logger.log("Disk should be mounted",4);
				if (isAttached()) {
					Logger.log("Disk is attached",4);
					if (!isMounted()) {
						Logger.log("Disk is not mounted",4);
						Logger.log("Trying to mount",4);
						mountDisk();
						Logger.log(moduleName + ": Free space: " + getFreeSpace(),4);
					}
				}
			}
		} catch (Exception e) {
			Logger.log(moduleName + ": Error: " + e.getMessage(),0);
		}

		// Searches the measurement directories of every radar; logs null when none holds a
		// date-named file.
		String oldestFile = getOldestFile(measurementList);	 	 
		Logger.log(moduleName + ": Oldest measurement file: " + oldestFile,4);

	}	

	/**
	 * Starts new thread to handle storage of data.
	 */
	private void startCFStorageThread() {
		// Exceptions escaping runCFStorage are logged and end the thread; storeTimeSlice catches
		// most of them itself, so the loop normally keeps running.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					Logger.log(moduleName + ": Starting CF storage",1);
					runCFStorage();
				}
				catch (Exception e) {
					Logger.log(e, 0);
				}
			}
		};
		CFStorageThread = new Thread(runnable);
		CFStorageThread.setPriority(Thread.MIN_PRIORITY);
		CFStorageThread.start();
	}


	/**
	 * Run loop.
	 */
	private void runCFStorage() {
		while (!stopCFStorageRequested) {
			storeTimeSlice();
		}
	}


	/**
	 * Processes a packet of data arriving from the input buffer;
	 * stores the packet of data in the output buffer.
	 */
	@Override
	protected void processTimeSlice(DataTimeSlice timeSlice) {
		try {
			Logger.log(moduleName + ": Adding timeslice to buffer for type: " + timeSlice.getType(),4);
	      	// The full check and the add happen under one lock, so two producers cannot both pass
	      	// isFull for the last free slot.
	      	synchronized(timeSliceBuffer) {
	      		if (!timeSliceBuffer.isFull()) {
	      			timeSliceBuffer.add(timeSlice);
	      		} else {
	      			Logger.log(moduleName + ": Too many dataslices in queue: dropping timeslice",1);
	      		}
	      	}
		} catch (InterruptedException e) {
			Logger.log(e,0);
		} 
	}


	private void storeTimeSlice() {
		try {
			Logger.log(moduleName + ": Waiting for data in buffer",4);
			// Takes the oldest queued slice; a null result ends this pass and runCFStorage calls
			// again.
			DataTimeSlice timeSlice = (DataTimeSlice)timeSliceBuffer.remove();
			Logger.log(moduleName + ": Removed timeslice from buffer",4);
			if(timeSlice == null) return;
			//Set date
			calendar.setTime(new Date(timeSlice.getStartTime()));
			int year = calendar.get(GregorianCalendar.YEAR);
			int month = calendar.get(GregorianCalendar.MONTH) + 1;
			int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
			date = year * 10000 + month * 100 + day;
			// Resetting to 00:00:00 of the same day gives dayStartTime; MILLISECOND is cleared
			// separately because this set call leaves it unchanged.
			calendar.set(year, month-1, day, 0, 0, 0);
			calendar.set(GregorianCalendar.MILLISECOND, 0);
			dayStartTime = calendar.getTime().getTime();
			Radar radar = ModuleManager.getRadarModule().getRadarAt(timeSlice.getRadarIndex());
			// date must already be updated above, since it names the file.
			String path = getFileName(radar.getName(), 
					StorableData.getName(timeSlice.getType()), date, dataSuffix);
			Logger.log("Storing type: " + timeSlice.getType(),4);
			// Measurement slices are held for 15 s before writing; other types are written at
			// once.
			if (StorableData.isMeasurement(timeSlice.getType())) {
				try {
					// Sleep 15 s for measurement data
					Thread.sleep(15000);
				} catch (Exception e) {}
			} 
			try {
				File f = new File(path);
				// Check disk space
				Logger.log(moduleName + ": Checking disk space in: " + root + cfPath, 4);
				// Room is made before the file is created, so no new file is started on a full
				// disk; on failure the slice is discarded.
				if (!freeSpace()) {
					Logger.log(moduleName + ": Could not save data: disk full",0);
					return;
				}
				// Header lines are written only when the day's file is missing; later slices for
				// the same day only append.
				if (!f.exists()) {
					initFile(f,timeSlice);
				}
				appendTimeSliceToFile(f,timeSlice);
				// Zips files of earlier days for the same radar and type; today's file stays plain
				// text because it is still appended to.
				if (compressionEnabled) {
					zipFiles(getOlderFileList(radar.getName(), 
							StorableData.getName(timeSlice.getType()), date, dataSuffix));
				}
			} catch (IOException e) {
				Logger.log(e,0);;
			}				
		} catch (InterruptedException e) {
			// Re-assert the thread's interrupted status
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			Logger.log(moduleName + ": Error storing data:" + e,0);;
		}
	}

	/**
	 * Creates any missing parent directories, then writes five '#' header lines; FileWriter
	 * without append truncates, which matches a file that was just found missing.
	 */
	private void initFile(File f, DataTimeSlice timeSlice) throws IOException{
		f.getParentFile().mkdirs();
		f.createNewFile();

		Radar radar = ModuleManager.getRadarModule().getRadarAt(timeSlice.getRadarIndex());
		BufferedWriter out = new BufferedWriter(new FileWriter(f));
		String line = "#parameter:" + StorableData.getName(timeSlice.getType());
		writeLine(out,line);
		line = "#unit:" + StorableData.getRangeUnit(timeSlice.getType());
		writeLine(out,line);
		// Uses the date field that storeTimeSlice set for this slice.
		line = "#date:" + date;
		writeLine(out,line);
		line = "#sensor:" + radar.getName();
		writeLine(out,line);
		line = "#Time in ms since start of day";
		writeLine(out,line);
		out.close();		


	}


	/**
	 * Returns true when getFreeSpace reports at least minimumDiskSpace. Otherwise it deletes the
	 * oldest date-named files, first of very large measurement types, then spectral parameters,
	 * then parameters, and rechecks after each deletion. A stage ends when enough space is free,
	 * when no candidate is left or when a delete fails. Any error from the disk script returns
	 * false, so the slice is not stored.
	 */
	private boolean freeSpace() {
		long freeSpace = 0;
		try{
			freeSpace = getFreeSpace();
		} catch (Exception e) {		
			Logger.log(moduleName + ": Error determining free space: " + e.getMessage(),0);
			return false;
		}
		if (freeSpace >= minimumDiskSpace) return true;
		DataProcessingModule dpm = ModuleManager.getDataProcessingModule();
		RadarModule rm = ModuleManager.getRadarModule();	
		// First delete very large measurement data
		String[] largeMeasurementList = rm.getAvailableVeryLargeDataTypeMeasurementNames();
		String oldestFile;
		// getOldestFile scans all radars on each pass, so each deletion removes the single oldest
		// file across the whole category, not the oldest per radar.
		while((freeSpace < minimumDiskSpace) && ((oldestFile = getOldestFile(largeMeasurementList)) != null) ){
			try{
				boolean deleted = new File(oldestFile).delete();
				if (!deleted) break;
				freeSpace = getFreeSpace();
			} catch (Exception e) {		
				Logger.log(moduleName + ": Error freeing disk space: " + e.getMessage(),0);
				return false;
			}			
		}
		if (freeSpace > minimumDiskSpace) return true;
		// Then spectral parameter data
		
		String[] SpectralList = dpm.getStoredSpectralParameterNames();
		if(SpectralList != null){
			while((freeSpace < minimumDiskSpace) && ((oldestFile = getOldestFile(SpectralList)) != null) ){
				try{
					boolean deleted = new File(oldestFile).delete();
					if (!deleted) break;
					freeSpace = getFreeSpace();
				} catch (Exception e) {		
					Logger.log(moduleName + ": Error determining free space: " + e.getMessage(),0);
					return false;
				}			
			}
		}
		if (freeSpace > minimumDiskSpace) return true;
		
		// Then parameter data
		String[] parameterList = dpm.getStoredParameterNames();
		if(parameterList != null){
			while((freeSpace < minimumDiskSpace) && ((oldestFile = getOldestFile(parameterList)) != null) ){
				try{
					boolean deleted = new File(oldestFile).delete();
					if (!deleted) break;
					freeSpace = getFreeSpace();
				} catch (Exception e) {		
					Logger.log(moduleName + ": Error determining free space: " + e.getMessage(),0);
					return false;
				}			
			}
		}
		if (freeSpace > minimumDiskSpace) return true;	
		return false;
	}


	@Override
	public boolean isBusy() {
		return busy;
	}


	@Override
	public boolean isAttached() {
		// Attachment is judged only by whether this path exists as a directory.
		return new File("/etc/DISK").isDirectory();
	}


	@Override
	public boolean isMounted() throws Exception{
		// A positive figure from the disk script counts as mounted; script errors propagate to the
		// caller.
		long freeSpace = getFreeSpace();
		Logger.log("Disk has free space: " + freeSpace,4);
		return freeSpace > 0;
	}


	@Override
	public void mountDisk() throws Exception{
		//Disk is not mounted
		busy = true;
		Process process = Runtime.getRuntime().exec("/opt/dralevan/scripts/mount_ssd.sh");
		InputStream cmdOutStream = new BufferedInputStream(process.getInputStream());
		StringBuffer cmdOut = new StringBuffer();
		// Output is drained fully before waitFor, so the script cannot block on a full pipe.
		for (int ch; (ch = cmdOutStream.read()) != -1;)
			cmdOut.append((char) ch);

		int exitCode = -1;
		boolean done = false;
		while (!done) {
			try {
				exitCode = process.waitFor();
				done = true;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				Logger.log(moduleName + ": Error running getRuntime().exec()" + e,0);
			} 
		}
		busy = false;
		cmdOutStream.close();
	}

	@Override
	public void unMountDisk() throws Exception {
		busy = true;
		String cmd = "/opt/dralevan/scripts/umount_ssd.sh";
		Process process = Runtime.getRuntime().exec(cmd);

		InputStream cmdOutStream = new BufferedInputStream(process.getInputStream());
		StringBuffer cmdOut = new StringBuffer();
		for (int ch; (ch = cmdOutStream.read()) != -1;)
			cmdOut.append((char) ch);

		int exitCode = -1;
		boolean done = false;
		while (!done) {
			try {
				exitCode = process.waitFor();
				done = true;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				Logger.log(moduleName + ": Error running getRuntime().exec()" + e,0);
			} 
		}
		busy = false;
		cmdOutStream.close();
		//disk should now be unmounted
	}

	@Override
	public long getFreeSpace() throws Exception {
		// Stays -1 when the script prints nothing.
		long freeSpace = -1;
		String path = root + cfPath;
		// The array form passes the path as one argument, so spaces in it are not split.
		String[] cmd = { "/opt/dralevan/scripts/diskinfo", path };
		Process process = Runtime.getRuntime().exec(cmd);
		InputStream cmdOutStream = new BufferedInputStream(process.getInputStream());
		StringBuffer cmdOut = new StringBuffer();
		for (int ch; (ch = cmdOutStream.read()) != -1;)
			cmdOut.append((char) ch);

		int exitCode = -1;
		boolean done = false;
		while (!done) {
			try {
				exitCode = process.waitFor();
				done = true;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				Logger.log(moduleName + ": Error running getRuntime().exec()" + e,0);
			} 
		}
		String result = cmdOut.toString();
		cmdOutStream.close();
		// Only the last line of the output counts; a non-numeric line makes parseLong throw, and
		// callers log that error or treat it as a failure.
		StringTokenizer tokens = new StringTokenizer(result,"\n");
		String lastToken = null;
		while (tokens.hasMoreTokens()) {
			lastToken = tokens.nextToken();
		}
		if (lastToken != null) {
			freeSpace = Long.parseLong(lastToken);
			Logger.log(moduleName + ": Available disk space (kB): " + freeSpace,4);
		}
		return freeSpace;
	}


	private void writeLine(BufferedWriter out, String line) 
	throws IOException {
		out.write(line);
		out.write(newLine);
	}


	private void appendTimeSliceToFile(File f, DataTimeSlice timeSlice) 
	throws IOException {
		// Append mode keeps the header and the earlier slices.
		BufferedWriter out = new BufferedWriter(new FileWriter(f.getCanonicalPath(), true));
		int length = timeSlice.getNumberOfValues();
		String line;


		Logger.log(moduleName + ": Storing: " + StorableData.getName(timeSlice.getType()) + 
				", " + length +		" values",4);
		Logger.log(timeSlice,4);

		// A failure part way through leaves the lines already written in the file.
		try {
			for(int i=0;i<length;++i) {
				// Each line holds milliseconds since local midnight, a comma and the value text; a
				// value stamped 90 s after midnight yields "90000,<value>".
				line = timeSlice.getDataAt(i).getTimeStamp() - dayStartTime + "," + timeSlice.getDataAt(i).getValueString();
				writeLine(out,line);
			}
		} catch (Exception e) {
			Logger.log(moduleName+": Error writing CF:" + e,0);
		}
		out.close();
	}


	/**
	 * Parses each name, minus its last four characters, as an integer day; .txt and .zip files
	 * both qualify because both suffixes have three letters. oldest == 0 means nothing has been
	 * found yet, and the result is null when no directory holds a matching name.
	 */
	private String getOldestFile(String[] fileParameters) {
		long oldest = 0;
		String oldestFile = null;
		RadarModule rm = ModuleManager.getRadarModule();
		
		if(fileParameters != null){
			for(int i=0; i < fileParameters.length; ++i){
				for(int j=0; j < rm.getRadarCount(); ++j){
					String fileDirName = getDirName(rm.getRadarAt(j).getName(), fileParameters[i]);			
					File filePath = new File(fileDirName);
					String[] fileList = filePath.list();
					Logger.log(moduleName + ": Directory:" + new File(fileDirName),4);
					if (fileList != null) {
						Logger.log(moduleName + ": File count: " + fileList.length,4);
						for(int k=0; k <fileList.length; k++){
							String name = fileList[k].substring(0, fileList[k].length() - 4);
							try {
								// This local date shadows the field, which stays unchanged.
								int date = Integer.parseInt(name);
								if (oldest == 0 || date < oldest) {
									oldest = date;
									oldestFile = fileDirName + fileList[k];
									Logger.log(moduleName + ": Oldest file for type: " + fileParameters[i] + " now is:" + oldestFile,4);
								}
							} catch (Exception e) {
								// Possibly not of correct form
							}
						}
					}
				}
			}
		}
		
		return oldestFile;		
	}

	/**
	 * Lists the files in the directory of the given day's file that end in the suffix and whose
	 * numeric names come before date, as full paths. Returns null when the directory cannot be
	 * listed, otherwise an array that may be empty.
	 */
	private String[] getOlderFileList(String radarName, String fileType, int date, String suffix) {
		String[] olderFileList = null;
		Vector list = new Vector();
		String[] fileList = new File(getFileName(radarName, fileType, date, suffix)).
		getParentFile().list();


		if(fileList == null) {
			Logger.log(moduleName + ": No previous files",4);
		}
		else {
			for(int i=0;i < fileList.length;++i) {

				if (fileList[i].endsWith("." + suffix)) {
					String name = fileList[i].substring(0, fileList[i].length() - 4);

					try {
						int d = Integer.parseInt(name);
						if (d < date) list.add(getFileName(radarName,fileType,d,suffix));
					} catch (Exception e) {
						// Possibly not of correct form
					}
				}
			}
			olderFileList = new String[list.size()];
			int i=0;
			for (Enumeration e = list.elements() ; e.hasMoreElements() ;i++) {
				olderFileList[i] = (String)e.nextElement();
			}
			// Names are fixed-width day numbers, so string order equals day order.
			Arrays.sort(olderFileList);
		}
		return olderFileList;
	}

	/** Zips a list of files. */
	private void zipFiles(String[] files) {
		if (files == null) return;
		for(int i=0;i<files.length;++i) {
			String file = files[i];
			try {
				zip(file);
			} catch (IOException e) {
				Logger.log(moduleName + ": Could not zip: " + file + ": " + e.getMessage(),4);
			}
		}
	}

	private void zip(String file) throws IOException {
		// Replaces the last three characters, such as the txt of a .txt name, with zip.
		String zip = file.substring(0,file.length()-3) + zipSuffix;

		Process process = 
			Runtime.getRuntime().exec(new String[] { "/usr/bin/zip", "-q", "-j", zip, file });
		try{
			int exitCode = process.waitFor();
			Logger.log(moduleName + ": Zip exit code" +exitCode,4);
			// The source is deleted only after a zero exit, so a failed zip leaves the text file,
			// and getOlderFileList offers it again on a later store.
			if(exitCode == 0){
				boolean deleted = new File(file).delete();
			}			
		} catch (InterruptedException E){
			Thread.currentThread().interrupt();
			Logger.log(moduleName + ": Zipping interrupted",0);

		}		
		// Closing all three streams releases the pipes to the child process.
		try {
			process.getInputStream().close();
		} catch (IOException e) {}
		try {
			process.getOutputStream().close();
		} catch (IOException e) {}
		try {
			process.getErrorStream().close();
		} catch (IOException e) {}			
	}

	private String getDirName(String radarName, String fileType) {
		// Slashes in type names become 'd', so each type stays one directory level deep.
		return root + cfPath + radarName + File.separator + fileType.replace('/','d') + File.separator;
	}
	
	/**
	 * The day number plus suffix under the type directory, for example 20307.txt style names built
	 * from date.
	 */
	private String getFileName(String radarName, String fileType, int date, String suffix) {
		return getDirName(radarName,fileType) + date + "." + suffix;
	}

}
