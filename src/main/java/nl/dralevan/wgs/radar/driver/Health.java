/*
 * Connects a radar driver to two ZeroMQ feeds taken from ZMQReceiverPool. The health feed is
 * decoded by FGTIEncoder and the radcan feed by DralevanEncoder. Health entries of types 1024 and
 * 1025 go straight to the radar. Spectral records of type 1010 feed MedianPeakAverager, which
 * emits a type 1026 dB value whenever the sample timestamps cross an interval boundary. Timeout
 * callbacks set flags that isAlive reads, and they restart a receiver once the silence exceeds its
 * restart limit; accepted messages clear the flags. The call order is initialize, then start,
 * which builds the averager and attaches the listeners, then stop, which detaches them.
 */
package nl.dralevan.wgs.radar.driver;

import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.distribution.FGTIEncoder;
import nl.dralevan.wgs.distribution.DralevanEncoder;
import nl.dralevan.wgs.radar.Driver;

public class Health extends Driver {

	/**
	 * Obtained in initialize; the timeout handlers call restart on these when the silence is long
	 * enough.
	 */
	private ZMQReceiver healthReceiver;
	private ZMQReceiver radcanReceiver;
	private ZMQListener healthListener;
	private ZMQListener radcanListener;
	/**
	 * Set by the timeout handlers and cleared by each accepted message of the matching feed;
	 * isAlive is false while either flag is set.
	 */
	private boolean healthHasTimedOut = false;
	private boolean radcanHasTimedOut = false;
	private String defaultSystemType = "unknown";
	private String version = "20240808"; // version info
	private String defaultHealthPort = "5022";   // default port for health messages
	private String defaultRadcanPort = "5030";
	/**
	 * Volatile, so a read from another thread sees the value that initialize last wrote.
	 */
	private volatile boolean initialisingRadar = true;  // to provide 'isInitialising'
	private String systemType = "Unknown"; // will contain the systemType from the configuration
	private String healthPort = "";  // will contain the port from the configuration
	private String radcanPort = ""; 
	/**
	 * These defaults are replaced in initialize by parsing healthPort and radcanPort.
	 */
	private int healthPortInt = 5022;		// the portno is defined as string, converted to int for the receiver
	private int radcanPortInt = 5030;
	private int healthTimeOut = 1200000;	// in case nothing is received on the health port during healthTimeOut ms a timeout occurs
	private int radcanTimeOut = 1000;	// in case nothing is received on the radcan port during radcanTimeOut ms a timeout occurs
	/**
	 * Equals healthTimeOut (1200000 ms), so a restart needs a reported timeout strictly greater
	 * than the first timeout period.
	 */
	private int healthRestartTimeOut = healthTimeOut;	// the receiver is restarted when a timeout exceeds this many ms
	/**
	 * 5 * 1000 = 5000 ms; radcan timeouts up to 5000 ms only set the flag.
	 */
	private int radcanRestartTimeOut = 5*radcanTimeOut;	// the receiver is restarted when a timeout exceeds this many ms
	/**
	 * 1024 and 1025 arrive on the health feed; 1026 is produced by MedianPeakAverager.
	 */
	private int[] defaultMeasurementTypes = {1024, 1025, 1026};
	private MedianPeakAverager medianPeakAverager;

	public Health() {
		// measurement types provided by this driver
		measurementTypes = defaultMeasurementTypes;
	}

	@Override
	public void configure(Configurator configurator, int radarIndex) throws ModuleInitialisationError {
		super.configure(configurator, radarIndex);		// call superclass (=Driver.java) method
	}	

	@Override
	public void initialize(Configurator configurator) throws ModuleInitialisationError {
		initialisingRadar = true;

		// get properties from config file
		systemType = configurator.getProperty("systemType", defaultSystemType);
		Logger.log("Systemtype: " + systemType, -1);
		healthPort = configurator.getProperty("healthPort", defaultHealthPort);
		Logger.log("Health port: " + healthPort, 3);
		radcanPort = configurator.getProperty("radcanPort_radcan", defaultRadcanPort);
		Logger.log("Radcan port: " + radcanPort, 3);
		// If either port is not an integer, initialisation aborts with ModuleInitialisationError
		// and no receivers are fetched.
		try {
			healthPortInt = Integer.parseInt(healthPort);
			radcanPortInt = Integer.parseInt(radcanPort);
		} catch (Exception e) {
			Logger.log(e, 0);
			throw new ModuleInitialisationError("Error initialising Health: error parsing properties"); // stop module init
		}

		// define listeners
		healthListener = new ZMQListener() {
			@Override
			public void newZMQMessage(TimeStampedMessage message) {	 	
				processHealthMessage(message);
			}

			@Override
			public void handleTimeOut(long timeOutTime) {	 	
				handleHealthTimeOut(timeOutTime);
			}
		};

		radcanListener = new ZMQListener() {
			@Override
			public void newZMQMessage(TimeStampedMessage message) {	 	
				processRadcanMessage(message);
			}

			@Override
			public void handleTimeOut(long timeOutTime) {	 	
				handleRadcanTimeOut(timeOutTime);
			}
		};

		// get the ZMQ receivers; listeners are attached in start()
		healthReceiver = ZMQReceiverPool.getInstance().getReceiver(healthPortInt, healthTimeOut);
		radcanReceiver = ZMQReceiverPool.getInstance().getReceiver(radcanPortInt, radcanTimeOut);

		Logger.log("heartbeat:"+radar.getHeartbeatPeriod());

		Logger.log("**-> initialized Health for systemType = " + systemType, 3);
		initialisingRadar = false;
	}




	@Override
	public String getSensorType() {

		return systemType;	// returns sensorType info
	}

	@Override
	public String getHardwareVersion() {
		return version;		// returns the version info
	}

	public void processHealthMessage(TimeStampedMessage tsm) {
		// The decoded map is keyed by measurement type. Each 1024 or 1025 entry is delivered, and
		// each other key logs and reports its own error, so one message can both deliver data and
		// raise errors.
		Map<Integer,StorableData> data = FGTIEncoder.decode(tsm.getMessage());
		for (Map.Entry<Integer,StorableData> e : data.entrySet()) {
			if (e.getKey() == 1024 || e.getKey() == 1025) {
				healthHasTimedOut = false;
				radar.handleMeasurement(e.getValue());
			} else {
				Logger.log("ZMQ message has data that I cannot process here", 0);
				radar.handleError();
			}
		}
	}

	public void processRadcanMessage(TimeStampedMessage tsm) {
		// Only type 1010 is accepted. The record is cast to SpectralValue, and elements 8 and 9 of
		// its values go to the averager as the forward and reverse averages.
		StorableData sd = DralevanEncoder.decode(tsm.getMessage(), radarIndex, tsm.getTimeStamp());
		if (sd.getType()==1010){
			radcanHasTimedOut = false;
			// medianPeakAverager is non-null here because start creates it before it attaches
			// radcanListener.
			medianPeakAverager.handleMeasurement(sd.getTimeStamp(),((SpectralValue) sd).getValues()[8],((SpectralValue) sd).getValues()[9]);
		} else {
			Logger.log("ZMQ message has data that I cannot process here", 0);
			radar.handleError();
		}
	} 


	public void handleHealthTimeOut(long timeOutTime) {
		Logger.log("Health timeout occurred after " + timeOutTime + " ms",0);
		healthHasTimedOut = true;
		// For example, a timeOutTime of 1200001 restarts the receiver, while 1200000 only sets the
		// flag.
		if (timeOutTime>healthRestartTimeOut) {
			Logger.log("Restarting Health receiver", 1);
			healthReceiver.restart();
		} 
	}  

	public void handleRadcanTimeOut(long timeOutTime) {
		Logger.log("Radcan timeout occurred after " + timeOutTime + " ms",0);
		radcanHasTimedOut = true;
		// For example, 3000 ms sets the flag only, while 6000 ms also restarts the radcan
		// receiver.
		if (timeOutTime>radcanRestartTimeOut) { 
			Logger.log("Restarting Radcan receiver", 1);
			radcanReceiver.restart();
		} 
	} 

	@Override
	public void start() {
		// Created here because MedianPeakAverager reads radar.getHeartbeatPeriod() when it is built,
		// and Radar makes the heartbeat only after configure.
		medianPeakAverager = new MedianPeakAverager();
		// The listeners are attached only after the averager exists, so the first radcan message
		// cannot reach a null averager.
		healthReceiver.addZMQListener(healthListener);
		radcanReceiver.addZMQListener(radcanListener);
		Logger.log("Starting radar: " + radarIndex, 0);
		Logger.log("        Health: " + healthReceiver, 0);
		Logger.log("        Radcan: " + radcanReceiver, 0);
	}


	@Override
	public void stop() {
		// The null checks let stop run even when initialize never fetched the receivers.
		if (healthReceiver != null) healthReceiver.removeZMQListener(healthListener);
		if (radcanReceiver != null) radcanReceiver.removeZMQListener(radcanListener);
		Logger.log("Stopping radar: " + radarIndex, 0);
		Logger.log("        Health: " + healthReceiver, 0);
		Logger.log("        Radcan: " + radcanReceiver, 0);
	}


	@Override
	public String getProperties() {
		// With the default ports this returns "5022,5030".
		return healthPort+","+radcanPort;
	}

	@Override
	public String getAdditionalProperties() {
		// With the fields as set this returns "1200000,1000".
		return ""+healthTimeOut+","+radcanTimeOut;
	}


	@Override
	public String executeCommand(String command) {
		return null;
	}

	@Override
	public boolean isAlive() {
		return !healthHasTimedOut && !radcanHasTimedOut;
	}

	@Override
	public boolean isInitialising() {
		return initialisingRadar;
	}
	
	/**
	 * Keeps a sliding window of averaged forward and reverse values and tracks its median with two
	 * heaps. At each interval crossing it emits the median in dB as type 1026.
	 */
	public class MedianPeakAverager {
		/**
		 * Read once at construction from the radar's heartbeat, which is why start builds this
		 * object.
		 */
		private long interval = radar.getHeartbeatPeriod(); // ms
		private long duration = 60*1000; // ms
		private long lastTimeMod = 0;
		private int type = 1026;
		StorableValue calculatedData;
		/**
		 * Used only for sizing: bufSize = 60000 / 100 + 1 = 601 points, whatever the actual
		 * interval is.
		 */
		private long heartbeatPeriod = 100;
		int bufSize = (int)(duration/heartbeatPeriod+1);
		
		public MedianPeakAverager() {
	    	System.out.println("Bufsize:"+bufSize);
		}
		
		protected void handleMeasurement(long timeStamp, float forwardSpectavg, float reverseSpectavg){
			// check if interval should be calculated
			long timeMod;
    		// timeMod is the offset of (timeStamp - 30000) within the current interval. For
    		// example, with interval 1000, timestamp 100999 gives 999 and timestamp 101001 gives
    		// 1. The drop from 999 to 1 triggers output, and startTime = 101001 - 30000 - 1 =
    		// 71000.
    		timeMod = (timeStamp-duration/2) % interval;
			long startTime = timeStamp-duration/2 - timeMod;
			
			// The median is taken before the current sample is added. Because lastTimeMod starts
			// at 0, the first sample never emits.
			if (lastTimeMod>timeMod){
				// calculate average
				calculatedData = calculateAverage(startTime, forwardSpectavg, reverseSpectavg);
				radar.handleMeasurement(calculatedData); 
			}
			addMeasurement(timeStamp, forwardSpectavg, reverseSpectavg);
			
			lastTimeMod = timeMod;
		}
	    // Structure for storing data points with timestamps
	    private class DataPoint {
	        float value;
	        long timeStamp;

	        DataPoint(float value, long timeStamp) {
	            this.value = value;
	            this.timeStamp = timeStamp;
	        }
	    }
	    
	    // Heaps to calculate the median
	    private PriorityQueue<Float> lowerHalf = new PriorityQueue<>((a, b) -> Float.compare(b, a)); // Max-heap
	    private PriorityQueue<Float> upperHalf = new PriorityQueue<>(); // Min-heap

	    // Queue for managing old data points
	    private Queue<DataPoint> window = new LinkedList<>();

	    private StorableValue calculateAverage(long timeStamp, float forwardSpectavg, float reverseSpectavg) {
	    	// With fewer than two points one heap is empty, and Float.MAX_VALUE is emitted as the
	    	// value.
	    	if (lowerHalf.isEmpty() || upperHalf.isEmpty()) {
	    		return new StorableValue(type, Float.MAX_VALUE, radarIndex, timeStamp);
	    	}
	        float median;
	        // With an even count the median is the mean of the two tops; for example, tops 4 and 6
	        // give 5.
	        if (lowerHalf.size() == upperHalf.size()) {
	            median = (lowerHalf.peek() + upperHalf.peek()) / 2.0F;	
	    	} else {
	            median = lowerHalf.peek();	// Return peak value of lower half
	    	}
	    	// A top that fails StorableData.isValid, such as a stored Float.MAX_VALUE placeholder,
	    	// makes the output Float.MAX_VALUE as well.
	    	if (!StorableData.isValid(lowerHalf.peek()) || (lowerHalf.size() == upperHalf.size() && !StorableData.isValid(upperHalf.peek()))) {
	    		return new StorableValue(type, Float.MAX_VALUE, radarIndex, timeStamp);
	    	}

	    // Scale the peak value to dB
	    float dbValue = (float) (10.0 * Math.log10(median));
	        
	        // For example, a median of 100 becomes 10 * log10(100) = 20 dB.
	        return new StorableValue(type, dbValue, radarIndex, timeStamp);
	    }

	    // Function to add a measurement
	    public void addMeasurement(long timeStamp, float forwardSpectavg, float reverseSpectavg) {
	        // Remove old data points
	    	cleanUpOldData(timeStamp);
	    	float value;
	    	
	    	// Forward 2 and reverse 4 give 3. If either side fails isValid, Float.MAX_VALUE is
	    	// stored instead, and it sorts to the high end of the heaps.
	    	if (StorableData.isValid(forwardSpectavg) && StorableData.isValid(reverseSpectavg)){
	    		value=(forwardSpectavg+reverseSpectavg)/2;
	    	} else {
	    		value=Float.MAX_VALUE; 
	    	}
	        // Add the new data point
	        DataPoint newPoint = new DataPoint(value, timeStamp);
	        window.add(newPoint);

	        // Add value to the appropriate heap
	        if (lowerHalf.isEmpty() || value <= lowerHalf.peek()) {
	            lowerHalf.add(value);
	        } else {
	            upperHalf.add(value);
	        }

	        // Rebalance heaps to maintain median invariant
	        balanceHeaps();

	    }

	    /**
	     * A single move is enough because each add or remove changes the total count by exactly
	     * one.
	     */
	    private void balanceHeaps() {
	    	if (lowerHalf.size() > upperHalf.size() + 1) {
	    		upperHalf.add(lowerHalf.poll());
	    	} else if (upperHalf.size() > lowerHalf.size()) {
	    		lowerHalf.add(upperHalf.poll());
	    	}
	    }

	    /**
	     * Removes a point only from the head of the FIFO window. Each removed value is taken from
	     * the heap chosen by comparing it with lowerHalf's top, and PriorityQueue.remove deletes
	     * one equal element.
	     */
	    private void cleanUpOldData(long currentTime) {
	    	// For example, at currentTime 200000 a head at 139999 (age 60001) is dropped, while a
	    	// head at 140000 stays.
	    	while (!window.isEmpty() && (currentTime - window.peek().timeStamp) > duration) {
	    		DataPoint oldPoint = window.poll();
				float value=oldPoint.value;
				if ((!lowerHalf.isEmpty() && value <= lowerHalf.peek()))lowerHalf.remove(value);
				else upperHalf.remove(value);
				balanceHeaps();
	    	}
	    	// Drops head points stamped later than the current sample, as happens when timestamps
	    	// go backwards.
	    	while (!window.isEmpty() && window.peek().timeStamp > currentTime) {
	    		DataPoint oldPoint = window.poll();
				float value=oldPoint.value;
				if ((!lowerHalf.isEmpty() && value <= lowerHalf.peek()))lowerHalf.remove(value);
				else upperHalf.remove(value);
				balanceHeaps();
	    	}
	    	// Caps the window at bufSize (601) points, oldest first.
	    	while (window.size()>bufSize){
	    		DataPoint oldPoint = window.poll();
				float value=oldPoint.value;
				if ((!lowerHalf.isEmpty() && value <= lowerHalf.peek()))lowerHalf.remove(value);
				else upperHalf.remove(value);
				balanceHeaps();
	    	}
	    }
	}

	/**
	 * A ring-buffer variant: it stores bufSize linear values and, once per 60 s interval, emits
	 * the dB value of the mean of the samples within 30 s of the window start.
	 */
	public class GeometricPeakAverager {
		private long interval = 60*1000; // ms
		private long duration = 60*1000; // ms
		private long lastTimeMod = 0;
		private int counter = 0;
		private int type = 1026;
		StorableValue calculatedData;
		private long heartbeatPeriod = 100;
		int bufSize = (int)(duration/heartbeatPeriod+1);
		private float[] values;
		private long[] timeStamps;
		
		public GeometricPeakAverager() {
			
	    	System.out.println("Bufsize:"+bufSize);
	    	values=new float[bufSize];
	    	timeStamps=new long[bufSize];
		}
		
		protected void handleMeasurement(long timeStamp, float forwardSpectavg, float reverseSpectavg){
			// check if interval should be calculated
			long timeMod;
    		// Here the offset uses timeStamp + 30000. For example, going from 89900 (offset 59900)
    		// to 90000 (offset 0) emits with startTime 90000 - 30000 - 0 = 60000.
    		timeMod = (timeStamp+duration/2) % interval;
			long startTime = timeStamp-duration/2 - timeMod;
			
			if (lastTimeMod>timeMod){
				// calculate average
				calculatedData = calculateAverage(startTime, forwardSpectavg, reverseSpectavg);
				radar.handleMeasurement(calculatedData); 
			}
			addMeasurement(timeStamp, forwardSpectavg, reverseSpectavg);
			
			lastTimeMod = timeMod;
		}
		
		private void addMeasurement(long timeStamp, float forwardSpectavg, float reverseSpectavg){
			// wrap the counter before it overflows
			if (this.counter==2147482942) this.counter=counter%bufSize;
	    	// Once the ring is full, the oldest slot is overwritten.
	    	this.values[counter%bufSize] = (forwardSpectavg+reverseSpectavg)/2;
	    	this.timeStamps[counter%bufSize] = timeStamp;
	    	++counter;
		}

		private StorableValue calculateAverage(long timeStamp, float forwardSpectavg, float reverseSpectavg){
			float avg = 0;
			float avgdB = Float.MAX_VALUE;
			int n=0;
			for (int i = 0; i < bufSize; i++) {
				// Walks the slots from newest to oldest; adding bufSize keeps the index
				// non-negative.
				int index=(counter-1-i+bufSize)%bufSize;
				// Only samples stamped within 30000 ms either side of timeStamp, inclusive at both
				// ends, count.
				if (this.timeStamps[index] <= (timeStamp+this.duration/2) && this.timeStamps[index] >= (timeStamp-this.duration/2)) {
					if (StorableData.isValid(this.values[index]))
					{
						avg += this.values[index%bufSize];
						++n;
					}
				}
			}

			// When n is 0 the value stays Float.MAX_VALUE. For example, values 10 and 1000 average
			// 505, which gives about 27.03 dB.
			if (n > 0) {
				avgdB = (float)(10*Math.log10(avg / n));
			}

			return new StorableValue(this.type, avgdB, radarIndex, timeStamp);
		}
	}
	
}
