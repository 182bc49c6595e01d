package nl.dralevan.wgs.radar.driver;

import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

import nl.dralevan.wgs.core.HeartbeatListener;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.MeasurementListener;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.radar.Driver;
import nl.dralevan.wgs.radar.RadarModule;

/**
 * WOB is a driver for a Waveguide On Board, a virtual sensor that combines
 * the measurements of a waveguide sensor and an XSens.
 * 
 * On every heartbeat <b>pulse()</b> a value is interpolated from both sensors
 * at the current time minus the configured delay.
 * 
 * Properties: waveguide radar index, xsens radar index and optionally the
 * delay in milliseconds.
 *
 */
public class WOB extends Driver implements HeartbeatListener, MeasurementListener {

	private String properties;
	/**
	 * Both sensors' bracketing samples must lie within this span around the target time, or no
	 * value is produced.
	 */
	private int MAX_INTERVAL = 2000;		//in milliseconds
	/**
	 * Leaves one slot out of the search, the one next to be overwritten.
	 */
	private int KEEPCLEAROFTAIL = 1;
	/**
	 * The output lags real time by this many milliseconds, 120 s by default, so samples after the
	 * target time have had time to arrive.
	 */
	private long delay = 120000;	//default
	
	private int XSENSBUFFERSIZE = 2048;
	private int WAVEGUIDEBUFFERSIZE = 2048;
	private StorableData xsensBuffer[] = new StorableData[XSENSBUFFERSIZE];
	private StorableData waveguideBuffer[] = new StorableData[WAVEGUIDEBUFFERSIZE];
	
	private long lastWaveGuideTime = (new Date()).getTime();
	private long lastXsensTime = (new Date()).getTime();
	
	private long previousSentTimeStamp = (new Date()).getTime();
	private long initialTime = (new Date()).getTime();
	
	private long xsensNr = 0;
	private long waveguideNr = 0;
	private int xsensPtr = 0;
	private int waveguidePtr = 0;
	
	public WOB() {
		measurementTypes = defaultMeasurementTypes;
	}
	
	private int[] defaultMeasurementTypes = {0};
	
	protected float mountingHeight;
	private int radcan;
	private int xsens;
	
	public float getMountingHeight() {
		return mountingHeight;
	}


	public void setMountingHeight(float mountingHeight) {
		this.mountingHeight = mountingHeight;
	}


	
	@Override
	public void configure(Configurator config, int index) throws ModuleInitialisationError {
		super.configure(config, index);
		mountingHeight = config.getFloatValue("RadarHeight" + radarIndex);
	}

	
	@Override
	public void initialize(Configurator cfg) throws ModuleInitialisationError {
		properties = cfg.getProperty("RadarDriverProperties" + radarIndex);		
		Logger.log("Props:" + properties);
		
		String sensorProperty[] = new String[3];
		int countProperties = 0;

		StringTokenizer tok = new StringTokenizer(properties, ",");

		try{
			while (tok.hasMoreTokens() && countProperties<3){
				sensorProperty[countProperties] = tok.nextToken();
				Logger.log("Sensor property: " + sensorProperty[countProperties]);

				// Positional properties: waveguide radar index, xsens radar index, and an optional
				// delay in ms.
				if (countProperties == 0) radcan = Integer.parseInt(sensorProperty[countProperties]);
				else if (countProperties == 1) xsens = Integer.parseInt(sensorProperty[countProperties]);
				else if (countProperties == 2) delay = Integer.parseInt(sensorProperty[countProperties]);
				
				countProperties++;
			}
			
			// Both listeners are registered before the count check, so they stay registered even
			// when initialize then throws.
			RadarModule rMod = ModuleManager.getRadarModule(); 
			rMod.addMeasurementListener(radcan, this);
			rMod.addMeasurementListener(xsens, this);
		}
		catch(Exception e){
			throw new ModuleInitialisationError("Error parsing driver properties");
		}
		
		if (countProperties<2) {
			throw new ModuleInitialisationError("Could not find radar or xsens");
		}
		
		if (tok.hasMoreTokens()) {
			throw new ModuleInitialisationError("Too many driver properties");
		}
		
		Logger.log("Delay is: " + delay);
		
	}



	@Override
	public void pulse(long scheduledExecutionTime) {
		// Heartbeats handled later than the maximum tardiness are skipped instead of producing a
		// value for the wrong moment.
		if (System.currentTimeMillis() - scheduledExecutionTime < getMaxTardiness()) {
			StorableValue sd = getNewMeasurement();
			previousSentTimeStamp = sd.getTimeStamp();
			radar.handleMeasurement(sd);
		} 
		else {
			Logger.log("Warning: measurement trigger too late, dropping request");
			Logger.log("Time: " + System.currentTimeMillis()	+ ", Scheduled: " + scheduledExecutionTime);
		}
	}

	


	@Override
	public void start() {
		RadarModule rnm = ModuleManager.getRadarModule(); 
		
		rnm.getRadarAt(radcan).getHeartbeatPeriod();
		rnm.getRadarAt(xsens).getHeartbeatPeriod();
		
		// Register for heartBeat
		heartbeat.addHeartbeatListener(this);
		heartbeat.start();
	}

	@Override
	public void stop() {
		heartbeat.removeHeartbeatListener(this);
		heartbeat.stop();
		
	}

	@Override
	public void newMeasurement(StorableData sd) {
		// Only type 0 samples are stored; waveguide and xsens each fill their own ring,
		// overwriting the oldest after 2048 samples.
		if (sd.getType()==0) {
			if (sd.getRadarIndex()==radcan) {
				lastWaveGuideTime = (new Date()).getTime();
				waveguideBuffer[(int) (waveguideNr%WAVEGUIDEBUFFERSIZE)] = sd;
				waveguideNr++;
			}
			else if (sd.getRadarIndex()==xsens) {
				lastXsensTime = (new Date()).getTime();
				xsensBuffer[(int) (xsensNr%XSENSBUFFERSIZE)] = sd;
				xsensNr++;
			}
		}		
		
	}

	@Override
	protected String getSensorType() {
		return "Waveguide On Board";
	}

	@Override
	protected String getHardwareVersion() {
		return "WOB2.0";
	}
	

	@Override
	protected boolean isAlive() {
		long currentTime = (new Date()).getTime();
		// Both sources must have delivered within the last 3000 ms.
		return currentTime<lastWaveGuideTime+3000 && currentTime<lastXsensTime+3000;
	}

	@Override
	public String getProperties() {
		return properties;
	}

	@Override
	public String getAdditionalProperties() {
		return null;
	}

	protected String executeInternalCommandNoEcho(String command) throws IOException {
		String resp = executeInternalCommand(command);
		// Strips the echoed command from the start of the reply, so the reply must begin with the
		// command.
		return resp.substring(command.length());
	}

	
	protected String executeInternalCommand(String command) {
		String resp=null;
		return resp;
	}

	
	@Override
	public String executeCommand(String cmd) {
		//not supported yet
		return null;
	}

	
	public String toStringBuffer(StringBuffer sb) {
		StringBuffer msg = new StringBuffer();
		for(int i=0;i<sb.length();i++) {
			msg.append('/');			
			msg.append(sb.charAt(i));			
		}
		return msg.toString();
	}
	
	
	// Interpolates the waveguide and xsens values at the delayed time; the value stays Float.MAX_VALUE if that is not possible
	private StorableValue getNewMeasurement() {
		
		float value = Float.MAX_VALUE;
		long currentNeedTime = (new Date()).getTime() - delay;
		
		long whatTime = 0;
		long whatEarlierTime = 0;
		
		int ptr = 0;
		int earlierPtr = 0;
		
		long xsensAhead = 0;
		long xsensBehind = 0;
		
		long waveTime = 0;
		long waveEarlierTime = 0;
		
		int wavePtr = 0;
		int waveEarlierPtr = 0;
		
		long waveAhead = 0;
		long waveBehind = 0;
		
		boolean success = false;
		
		
		// Find value in list of XSens that must be used 
		for(int i=0; i<XSENSBUFFERSIZE-KEEPCLEAROFTAIL; i++) {		//never use last value in buffer; contents is not reliable anymore
			// The search forward starts at the remembered xsensPtr, which only moves ahead, so
			// each call resumes where the last one found a match.
			ptr = (int) ((int) (xsensPtr+i) % XSENSBUFFERSIZE);
			if(xsensBuffer[ptr]!=null) {
				whatTime = xsensBuffer[ptr].getTimeStamp();
				if(whatTime > currentNeedTime && ((StorableValue) xsensBuffer[ptr]).isValid()){		//first valid sample after the required time
					// xsensPtr is not reduced modulo the buffer size; it only ever becomes an
					// index after the modulo above.
					xsensPtr +=i;
					success = true;
					break;
				}
			}
		}
		
		// Check if there is one earlier time defined
		if(success) {
			success = false;
			if(whatTime > currentNeedTime) {		// search backwards for a valid sample before the required time
				// The distance from the target time to the later sample, in ms.
				xsensAhead = -currentNeedTime + whatTime;
				for(int i=0; i<XSENSBUFFERSIZE-KEEPCLEAROFTAIL; i++) {		//never use last value in buffer; contents is not reliable anymore
					// The search backward starts from the later sample, for example ptr 3 with i=5
					// becomes (3-5+2048)%2048 = 2046.
					earlierPtr = (int) (((int) (xsensPtr-i) + XSENSBUFFERSIZE) % XSENSBUFFERSIZE);		// add XSENSBUFERSIZE to ensure that ptr will not become negative
					if(xsensBuffer[earlierPtr]!=null) {
						whatEarlierTime = xsensBuffer[earlierPtr].getTimeStamp();
						if(whatEarlierTime < currentNeedTime && ((StorableValue) xsensBuffer[earlierPtr]).isValid()){		//find earlier one recent enough to use
							success = true;
							break;
						}
					}	
				}
			}
		}

		
		// Find value in list of waveguide that must be used 
		if(success) {
			success = false;
			for(int i=0; i<WAVEGUIDEBUFFERSIZE-KEEPCLEAROFTAIL; i++) {		//never use last value in buffer; contents is not reliable anymore
				wavePtr = (int) (((int) (waveguidePtr+i)) % WAVEGUIDEBUFFERSIZE);
				if(waveguideBuffer[wavePtr]!=null) {
					waveTime = waveguideBuffer[wavePtr].getTimeStamp();
					if(waveTime > currentNeedTime && ((StorableValue) waveguideBuffer[wavePtr]).isValid()){		//first valid sample after the required time
						waveguidePtr +=i;
						success = true;
						break;
					}
				}
			}
		}
		
		// Check if there is one earlier time defined
		if(success) {
			success = false;
			if(waveTime > currentNeedTime) {		// search backwards for a valid sample before the required time
				waveAhead = -currentNeedTime + waveTime;
				for(int i=0; i<WAVEGUIDEBUFFERSIZE-KEEPCLEAROFTAIL; i++) {		//never use last value in buffer; contents is not reliable anymore
					waveEarlierPtr = (int) (((int) (waveguidePtr-i) + WAVEGUIDEBUFFERSIZE) % WAVEGUIDEBUFFERSIZE);		// add WAVEGUIDEBUFFERSIZE to ensure that ptr will not become negative
					if(waveguideBuffer[waveEarlierPtr]!=null) {
						waveEarlierTime = waveguideBuffer[waveEarlierPtr].getTimeStamp();
						if(waveEarlierTime < currentNeedTime && ((StorableValue) waveguideBuffer[waveEarlierPtr]).isValid()){		//find earlier one recent enough to use
							success = true;
							break;
						}
					}	
				}
			}
		}
		

		// Determine time behind and ahead
		if(success) {
			// The distance from the target time back to each earlier sample.
			xsensBehind = -whatEarlierTime + currentNeedTime;
			waveBehind = -waveEarlierTime + currentNeedTime;
		}
		
		
		// Determine correctness of the intervals (interval boundedness really must hold to compute correct ratio)
		if(success && (waveAhead + waveBehind > MAX_INTERVAL || xsensAhead + xsensBehind > MAX_INTERVAL)) {
			success = false;
		}

		
		
		if(success) {
			// Linear interpolation weights each sample by the distance to the opposite bracket;
			// for example, with behind 300 and ahead 100, the later sample gets 3/4 of the weight.
			// The two interpolated values are summed and the mounting height is subtracted.
			value = ((waveAhead*((StorableValue) waveguideBuffer[waveEarlierPtr]).getValue() +	// this is what we already knew (+ contribution of waveguide) 
					waveBehind*		((StorableValue) waveguideBuffer[wavePtr]).getValue()) / 			//weighted average of stored values 
					(waveBehind+waveAhead)) +														// divided by interval
				((xsensAhead*((StorableValue) xsensBuffer[earlierPtr]).getValue() +		   		// + weighted 
				xsensBehind* 	((StorableValue) xsensBuffer[ptr]).getValue()) / 			    // average 
				(xsensBehind+xsensAhead))															// of xsens 
				- mountingHeight;																	// minus mounting height
		}
		
		// On failure the value is Float.MAX_VALUE, and it is still stamped with the target time.
		return new StorableValue(0, value, radarIndex, currentNeedTime);	// returned value is valid iff success
	}


	public void reboot() throws IOException, ModuleInitialisationError {
		
	}

	@Override
	public boolean hasReflectionDiagram() {
		return true;
	}

	@Override
	public ReflectionDiagram getReflectionDiagram(float trueHeight) {
		return ReflectionDiagram.getInvalidReflectionDiagram();
	}

	@Override
	public ReflectionDiagram getReflectionDiagram(boolean graphRequested) {
		return ReflectionDiagram.getInvalidReflectionDiagram();
	}
}
