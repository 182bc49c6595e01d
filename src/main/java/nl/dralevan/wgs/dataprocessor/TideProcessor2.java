package nl.dralevan.wgs.dataprocessor;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nl.dralevan.wgs.core.DefaultHeartbeat;
import nl.dralevan.wgs.core.Heartbeat;
import nl.dralevan.wgs.core.HeartbeatListener;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.data.TypeIterator;

/**
 * Processing postprocessing of measured data.
 * Several raw parameters are stored for calculating
 * a Mean tidal level for a given time
 */
public class TideProcessor2 extends DataProcessor{
	private Heartbeat heartbeat;

	/**
	 * Creates a new TideProcessor.
	 */
	public TideProcessor2() {
		Logger.log("Creating TideProcessor2");
	}
	
	private Hashtable intervals = new Hashtable(5); /** HashTable with the time interval on which to calculate the parameters*/
	private Hashtable lengths = new Hashtable(5); /** HashTable with the window length (data time before current time) on which to calculate the parameters*/
	private Hashtable timemods = new Hashtable(5); 
	private long[] timeStamps; /**Array of timestamps of measurements*/
	private float[] values; /**Array of values of measurements*/
	private int counter=0; /**Counter of added values*/
	private int bufSize=0; /**Buffer size*/
	
	/**
	 * TideProcessor2 initialization
	 * @param cfg Configurator providing the properties for this processor
	 * @param radarIndex index used to look up the custom calculation intervals
	 * @throws ModuleInitialisationError
	 */	
	public void initialize(Configurator cfg, int radarIndex) throws ModuleInitialisationError {
		super.initialize(cfg, radarIndex);
		// The buffer holds one window of 1200 s of raw samples plus one; with a 250 ms raw
		// interval that is 1200000/250+1 = 4801 slots.
		bufSize = (int) (1200000L / getRawDataInterval() + 1L); //Max length is 1200 seconds
		Logger.log("TIDE measurement queue size:" + bufSize);
		values = new float[bufSize];
		timeStamps = new long[bufSize];
		// Float.MAX_VALUE is the NO_DATA marker, so unfilled slots count as invalid when averaged.
		Arrays.fill(values, Float.MAX_VALUE);
		Arrays.fill(timeStamps, 0L);
		
		// Set default values for the HashTables
		intervals.put(new Integer(144),new Long(60000*10));
		intervals.put(new Integer(147),new Long(10000));
		intervals.put(new Integer(148),new Long(60000));
		intervals.put(new Integer(149),new Long(60000*5));
		intervals.put(new Integer(160),new Long(60000*15));
		
		lengths.put(new Integer(144),new Long(60000*10));
		lengths.put(new Integer(147),new Long(10000));
		lengths.put(new Integer(148),new Long(60000));
		lengths.put(new Integer(149),new Long(60000*5));
		lengths.put(new Integer(160),new Long(60000*15));
		
		timemods.put(new Integer(144),new Long(0));
		timemods.put(new Integer(147),new Long(0));
		timemods.put(new Integer(148),new Long(0));
		timemods.put(new Integer(149),new Long(0));
		timemods.put(new Integer(160),new Long(0));
		
		// Get properties for custom calculation intervals and override Hashtable
		String ints=cfg.getProperty("DataProcessorInterval"+radarIndex);
		if (ints!=null){		
			int i=0;
			StringTokenizer st = new StringTokenizer(ints,",");
		    // A list must give exactly one interval in seconds per entry of availableData, in the
		    // same order; any other count except one is ignored and the defaults stay.
		    if (st.countTokens()==availableData.length){
		    	while (st.hasMoreTokens()) {
		    		// Configured values are seconds and are stored as milliseconds, e.g. "600"
		    		// becomes 600000.
		    		long ival= 1000L*Long.parseLong(st.nextToken());
		    		intervals.put(new Integer(availableData[i]),new Long(ival));
		    		Logger.log("type:"+availableData[i]+"; int:"+ival);
		    		i++;
		    	}
		    } else if (st.countTokens()==1){ //A single value applies to all parameters
		    	if (st.hasMoreTokens()) {
		    		long ival= 1000L*Long.parseLong(st.nextToken());
		    		for (int j=0; j<availableData.length; j++){
			    		intervals.put(new Integer(availableData[j]),new Long(ival));
			    		Logger.log("type:"+availableData[j]+"; int:"+ival);
		    		}
		    	}
		    	
		    } else Logger.log("Not enough tokens!");
		}  

		
		Logger.log("Checking for H....");
		//If H should be calculated, set up a heartbeat with its interval
		for(int i=0; i<availableData.length; i++){
			if (availableData[i]==147){
				Logger.log("interval voor H:"+getCalculationInterval(availableData[i]));
				Logger.log("Creating Heartbeat");
				// H is not triggered by incoming measurements; a heartbeat at its calculation
				// interval drives calculateH instead.
				heartbeat = new DefaultHeartbeat((getCalculationInterval(availableData[i])),5,0);
				heartbeat.addHeartbeatListener( new HeartbeatListener(){
					public void pulse(long utc){	
						calculateH(utc);
					}
				} );
				heartbeat.start();
			}
	        	
		}

	}
	
	/**
	 * Is measurement type for this DataProcessor module
	 * @param sd
	 *            <code>StorableData</code> to be processed
	 * @return true if StorableData is of type 0; otherwise
	 *         false
	 */
	public boolean isForUs(StorableData sd) {
		return sd.getType() == 0;
	}

	/**
	 * Get the interval on which to calculate a parameter
	 * @param parameter Parameter of which the interval is requested
	 * @return interval
	 */
	protected long getCalculationInterval(int parameter) {
		Long interval = (Long) intervals.get(new Integer(parameter));
		if(interval == null) {
			return 0L;
		}
		return interval.longValue();
	}
	
	/**
	 * Calculate H for given timestamp
	 * Also store results directly into the storage and retrieval module if available
	 * @param timeStamp
	 */
	public void calculateH(long timeStamp){
		int param=147; // the parameter we want to calculate
		
		// The window is centred on the pulse time: with a 10 s length and pulse at t, data from
		// t-5 s to t+5 s is meant.
		long length = ((Long) lengths.get(new Integer(param))).longValue(); // the length of the data in ms on which to calculate
		long startStamp= (timeStamp-length/2);
		StorableValue sval; //value that should be generated
		StorableValue[] sd = new StorableValue[1]; //array with that value, only one value
		sval = calculateParameter(param, startStamp, length);
		sd[0] = sval;
		fireNewData(sd);

		// put the result in the storage and retrieval module
		if(ModuleManager.getStorageAndRetrievalModule() != null) {
			TypeIterator it = new TypeIterator(sd, storedData);

			while(it.hasMoreData()) {
				ModuleManager.getStorageAndRetrievalModule().addData(it.nextData());
			}
		}
	}
	
	/**
	 * Handles measurements for the given measurement.
	 * Measurements are used to calculate parameters
	 * 
	 * @param sd
	 *            <code>StorableData</code> to handle.
	 */
	protected void handleIncommingMeasurement( StorableData sd ) {
		long timeStamp = sd.getTimeStamp();
		Vector sds = new Vector();
		for(int self=0;self<availableData.length;self++){
			int param=availableData[self]; // the parameter we want to calculate
			
			// H is produced by the heartbeat, so it is skipped here to avoid emitting it twice.
			if (param == 147) continue; // skip H
			long calculationInterval = getCalculationInterval(param);
			long timemod = ((Long) timemods.get(new Integer(param))).longValue();

			long length = ((Long) lengths.get(new Integer(param))).longValue(); // the length of the data in ms on which to calculate
			// t is the phase of the window end within the interval; e.g. interval 60000, length
			// 60000, timeStamp 125000 gives (155000)%60000 = 35000.
			long t = (timeStamp+length/2)%calculationInterval;
			// Subtracting the phase aligns the start to an interval boundary, here
			// 125000-30000-35000 = 60000.
			long startStamp= (timeStamp-length/2-t);
			// The phase only drops below its previous value when a boundary has been crossed, so
			// each parameter fires once per interval; timemods starts at 0, so the first sample
			// never fires.
			if(timemod > t) { //Has Interval passed?
				StorableValue sval; //value that should be generated
			    Logger.log("Timestamp Tide processing "+param+ ": "+ new Date(startStamp)+" ("+startStamp+")  Radar: "+radars[0],4);
	        	sval = calculateParameter(param, startStamp, length);
				sds.add(sval);
			}
			// The phase is recorded for every parameter on every sample, whether or not it fired.
			timemods.put(new Integer(param),new Long(t));				
		}				    
	    // The sample is added after the checks, so a result fired by this sample is computed from
	    // earlier samples only.
	    addMeasurement(sd);
	    if(sds.size() > 0) {
	    	StorableData[] result = new StorableData[sds.size()];
	    	sds.toArray(result);
	    	fireNewData(result);

			// put the result in the storage and retrieval module
			if(ModuleManager.getStorageAndRetrievalModule() != null) {
				TypeIterator it = new TypeIterator(result, storedData);

				while(it.hasMoreData()) {
					ModuleManager.getStorageAndRetrievalModule().addData(it.nextData());
				}
			}
	    }
	}

	/**
	 * Adds a new measurement to the internal buffer for calculating parameters
	 * with.
	 * 
	 * @param sd
	 *            <code>StorableData</code> to be added.
	 */
	private void addMeasurement(StorableData sd)
	{
		// Wrap the counter before it overflows, keeping it past one full buffer
		if (counter==2147482942) counter=bufSize;
		this.values[counter%bufSize]=((StorableValue) sd).getValue();
		this.timeStamps[counter%bufSize] = sd.getTimeStamp();
		counter++;
	}
	
	/**
	 * Calculate the parameter for given timestamp
	 * @param param the parameter that should be calculated
	 * @param startStamp
	 * @param length
	 * @return the value
	 */
	private StorableValue calculateParameter(int param, long startStamp, long length) {
		int count = 0, valid = 0;
		float avg = 0;

		// Expected sample count is window length divided by the radar heartbeat period, e.g.
		// 60000/250 = 240.
		long measurements = length/ModuleManager.getRadarModule().getRadarAt(radars[0]).getHeartbeatPeriod(); // number of expected good measurements in length
		long timeStamp = startStamp + (length/2);
		// Place the buffer position on the last valid value (counter-1)
		int startpos=counter-1;
		// Check if the buffer is not empty
		if (startpos < 0) {
			Logger.log("Calculating parameter: "+param+"--> NO DATA",1);
			return new StorableValue(param, Float.MAX_VALUE, radars[0], startStamp);
		}
		
		// Loop through buffer to calculate parameter
		// Counter > start-n -> check to see if invalid data was not more than n values
		// Counter>0 -> check if we still have values to calculate from
		// Timestamp is not outside the length limits
		int pointer=startpos;
		// Walk backwards from the newest sample, at most one buffer length, stopping at the first
		// timestamp not newer than timeStamp-length.
		while ((pointer>=0)&&(pointer>counter-bufSize-1)&&(timeStamps[pointer%bufSize]>timeStamp-length)){
			count++;
			if (StorableData.isValid(this.values[pointer%bufSize])) {
				avg+=(this.values[pointer%bufSize]);
				valid ++;
			}
			pointer--;
		}
		// If more than 75% of the expected values are valid, use the average;
		// otherwise the result is NO_DATA.
		if ((valid > 0)&&((float)valid/measurements > 0.75f)) {
			avg = avg/valid;
		} else {
			avg = Float.MAX_VALUE;
		}

		return new StorableValue(param, avg, radars[0], startStamp);
	}
		
	protected void checkRadarCount(int count) throws ModuleInitialisationError {
		if(count != 1) {
			throw new ModuleInitialisationError("TideProcessor2 should have 1 radar defined (1 != " + count + ")");
		}
	}
	
}
