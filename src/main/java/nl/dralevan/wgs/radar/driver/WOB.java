/*
 * Merges two other sensors into one delayed water level. newMeasurement stores each type-0 record
 * from the radar index named first in the properties in the waveguide ring buffer and each one
 * from the second in the xsens ring buffer. On every heartbeat, pulse calls getNewMeasurement. It
 * takes a target time delay ms in the past, interpolates each buffer between the valid samples
 * around that time, adds the two results and hands the sum to the radar. initialize must run
 * before start, because it sets the two source indices and registers this driver as their
 * listener.
 */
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

public class WOB extends Driver implements HeartbeatListener, MeasurementListener {
    private String properties;
    private static final long SINGLE_PERIOD = 100;
    //the maximum time difference between two measurements to interpolate between
    private int MAX_INTERVAL = 2000;   
    /**
     * Number of slots each scan loop stops short of a full lap of its buffer.
     */
    private int KEEPCLEAROFTAIL = 1;
    /**
     * Lag in ms between now and the time each output value describes; the optional third driver
     * property replaces it.
     */
    private long delay = 120000;
    private int XSENSBUFFERSIZE = 2048; //size of xsens measurement buffer
    private int WAVEGUIDEBUFFERSIZE = 2048; //nr of waveguide values to keep
    /**
     * A sample goes to slot count modulo size, so the 2049th sample overwrites the first.
     */
    private StorableData[] xsensBuffer = new StorableData[XSENSBUFFERSIZE];
    private StorableData[] waveguideBuffer = new StorableData[WAVEGUIDEBUFFERSIZE];
    /**
     * These start at construction time, so isAlive reports true for the first 3000 ms before any
     * data arrives.
     */
    private long lastWaveGuideTime=new Date().getTime(), lastXsensTime=new Date().getTime();
    private long previousSentTimeStamp=new Date().getTime();
    private long initialTime=new Date().getTime();
    private long xsensNr = 0;
    private long waveguideNr = 0;
    /**
     * Scan start positions that getNewMeasurement moves forward; they are reduced modulo the
     * buffer size only when used.
     */
    private int xsensPtr = 0;
    private int waveguidePtr = 0;
    
	public WOB(){
		measurementTypes = defaultMeasurementTypes;
	}
	private int[] defaultMeasurementTypes = { 0 };
	protected float mountingHeight;

	public float getMountingHeight() {
		return 0.0f;
	}

	public void setMountingHeight(float mountingHeight) {
		this.mountingHeight = 0;
	}

    private int radcan;
    private int xsens;

	@Override
    public void configure(Configurator configurator, int index) throws ModuleInitialisationError {
		super.configure(configurator, index);
	}

    public void initialize(Configurator configurator) throws ModuleInitialisationError  {
		// Expects "radcan,xsens[,delay]"; for example "3,4,60000" gives radcan 3, xsens 4 and a
		// delay of 60000 ms.
		properties = configurator.getProperty("RadarDriverProperties"+radarIndex);
		String[] indices = new String[3];
        StringTokenizer st = new StringTokenizer(properties, ",");
        int index = 0;
        try{
        // Reads at most three tokens; any that remain trigger the "Too many driver properties"
        // error below.
        while (st.hasMoreTokens() && index < 3){
			indices[index] = st.nextToken();
			if (index == 0) {
				radcan = Integer.parseInt(indices[index]);			
			} else if (index == 1) {
				xsens = Integer.parseInt(indices[index]);						
			}else if (index == 2) {
				delay = Integer.parseInt(indices[index]);
			}
			index++;
		}
        RadarModule radarModule = ModuleManager.getRadarModule();
		radarModule.addMeasurementListener(radcan, this);
		radarModule.addMeasurementListener(xsens, this);
        } catch( Exception e){
            throw new ModuleInitialisationError("Error parsing driver properties");
        }
		// With a single token such as "3", index stops at 1 and initialization fails, even though
		// the listeners are already registered.
		if (index < 2) {
			throw new ModuleInitialisationError("Could not find radar or xsens");
		} else if (st.hasMoreTokens()) {
			throw new ModuleInitialisationError("Too many driver properties");
		}
		Logger.log("Delay is: " + delay);
	}
	

     /**
     * Processes the radar data
     * @param scheduledTime The time stamp the data should have
     */
	public void pulse(long scheduledTime) {
        // Late triggers are dropped; for example, scheduled at 1000 and run at 1350 gives 350,
        // which is not below the 300 ms limit.
        if (System.currentTimeMillis()-scheduledTime<getMaxTardiness()){
            StorableValue value=getNewMeasurement();
            previousSentTimeStamp=value.getTimeStamp();
            radar.handleMeasurement(value);
        } else {
            Logger.log("Warning: measurement trigger too late, dropping request");
            Logger.log("Time: "+System.currentTimeMillis()+", Scheduled: "+scheduledTime);
        }
	}

	public void start() {
		RadarModule radarModule = ModuleManager.getRadarModule();
		long radCanPeriod = radarModule.getRadarAt(radcan).getHeartbeatPeriod();
		long xsensPeriod = radarModule.getRadarAt(xsens).getHeartbeatPeriod();
		// Registering before starting the heartbeat makes sure the first beat reaches pulse.
		heartbeat.addHeartbeatListener(this);
		heartbeat.start();
	}

	public void stop() {
		heartbeat.removeHeartbeatListener(this);
		heartbeat.stop();
	}

	public void newMeasurement(StorableData data) {
		// Only type 0 is buffered; other types, and records from other radar indices, are ignored.
		if (data.getType() == 0) {
			if (data.getRadarIndex() == radcan) {
				// The arrival time, not the record's timestamp, is what isAlive checks.
				lastWaveGuideTime=new Date().getTime();
				waveguideBuffer[(int)(waveguideNr%WAVEGUIDEBUFFERSIZE)] = data;
				waveguideNr++;
			} else if (data.getRadarIndex() == xsens) {
				lastXsensTime=new Date().getTime();
				xsensBuffer[(int)(xsensNr%XSENSBUFFERSIZE)] = data;
				xsensNr++;
			} 
		}
	}


	protected String getSensorType() {
		return "Waveguide On Board";
	}
	
	protected String getHardwareVersion() {
		return "WOB2.0";
	}

	@Override
	protected boolean isAlive() {
		long heartbeat=new Date().getTime();
		// Alive only while both sources have delivered within the last 3000 ms.
		return heartbeat<lastWaveGuideTime+3000 && heartbeat<lastXsensTime+3000;
	}

	public String getProperties() {
		return properties;
	}

	@Override
	public String getAdditionalProperties() {
		return null;
	}


	protected String executeInternalCommandNoEcho(String s) throws IOException {
		String result = executeInternalCommand(s);
			// Cuts the echoed command text off the front of the reply.
			return result.substring(s.length());
	}

	protected String executeInternalCommand(String s) {
		return null;
	}

	public String executeCommand(String s) {
		return null;
	}
	
	/**
	 * Puts a '/' before each character, so "ab" becomes "/a/b".
	 */
	public String toStringBuffer(StringBuffer sb) {
		StringBuffer str = new StringBuffer();
		for(int i=0;i<sb.length();i++){
			str.append('/');
			str.append(sb.charAt(i));
		}
		return str.toString(); 
	}

	private StorableValue getNewMeasurement() {
		float newMeasurement=Float.MAX_VALUE;
		// The output describes this moment; both buffers must hold valid samples on each side of
		// it.
		long targetTime=new Date().getTime()-delay;
		long xsensNextTime=0, xsensPrevTime=0;
		int xsensNextIndex = 0;
		int xsensPrevIndex = 0;  
		long xsensNextGap = 0, xsensPrevGap = 0;  
		long waveguideNextTime=0, waveguidePrevTime=0;
		int waveguideNextIndex = 0;
		int waveguidePrevIndex = 0;  
		long waveguideNextGap = 0, waveguidePrevGap = 0;
		boolean foundCombination = false;
		
		//find first valid xsens value
		for (int i=0;i<XSENSBUFFERSIZE-KEEPCLEAROFTAIL;i++) {
			xsensNextIndex = (xsensPtr+i)%XSENSBUFFERSIZE;
			if (xsensBuffer[xsensNextIndex] != null) { 
				xsensNextTime = xsensBuffer[xsensNextIndex].getTimeStamp();
				// The first valid sample strictly after the target becomes the upper bound for
				// interpolation.
				if (xsensNextTime>targetTime && ((StorableValue)xsensBuffer[xsensNextIndex]).isValid()) {
					foundCombination= true;
					// Moving the pointer lets the next call start here, since later calls use
					// later target times.
					xsensPtr += i;
					break;
				}
			}
		}
		//find first valid xsens value before that
		if (foundCombination) {
			foundCombination = false; //reuse flag
			if (xsensNextTime > targetTime) {
				xsensNextGap = -targetTime+xsensNextTime;
				for (int i=0;i<XSENSBUFFERSIZE-KEEPCLEAROFTAIL;i++) {
					// Walks backward from the upper bound; adding the buffer size keeps the index
					// non-negative, so pointer 1 with i=3 gives slot 2046.
					xsensPrevIndex = (xsensPtr-i+XSENSBUFFERSIZE)%XSENSBUFFERSIZE;
					if (xsensBuffer[xsensPrevIndex] != null) { 
						xsensPrevTime = xsensBuffer[xsensPrevIndex].getTimeStamp();
						// Strictly before the target, so a sample stamped exactly at targetTime is
						// never used as either bound.
						if (xsensPrevTime<targetTime && ((StorableValue)xsensBuffer[xsensPrevIndex]).isValid()) {
							foundCombination= true;
							break;
						}
					}
				}
			}
		}
		//find first valid waveguide value
		if (foundCombination) {
			foundCombination = false; //reuse flag
			for (int i=0;i<WAVEGUIDEBUFFERSIZE-KEEPCLEAROFTAIL;i++) {
				waveguideNextIndex = (waveguidePtr+i)%WAVEGUIDEBUFFERSIZE;
				if (waveguideBuffer[waveguideNextIndex] != null) { 
					waveguideNextTime = waveguideBuffer[waveguideNextIndex].getTimeStamp();
					// The waveguide buffer is searched only once the xsens pair has been found.
					if (waveguideNextTime>targetTime && ((StorableValue)waveguideBuffer[waveguideNextIndex]).isValid()) {
						foundCombination= true;
						waveguidePtr += i;
						break;
					}
				}
			}
		}
		//find first valid waveguide value before that
		if (foundCombination) {
			foundCombination = false; //reuse flag
			if (waveguideNextTime > targetTime) {
				waveguideNextGap = -targetTime+waveguideNextTime;
				for (int i=0;i<WAVEGUIDEBUFFERSIZE-KEEPCLEAROFTAIL;i++) {
					waveguidePrevIndex = (waveguidePtr-i+WAVEGUIDEBUFFERSIZE)%WAVEGUIDEBUFFERSIZE;
					if (waveguideBuffer[waveguidePrevIndex] != null) { 
						waveguidePrevTime = waveguideBuffer[waveguidePrevIndex].getTimeStamp();
						if (waveguidePrevTime<targetTime && ((StorableValue)waveguideBuffer[waveguidePrevIndex]).isValid()) {
							foundCombination= true;
							break;
						}
					}
				}
			}
		}
		//calculate interval
		if (foundCombination) {
			// Distances from the target back to the lower bounds; the distances forward were set
			// during the search.
			xsensPrevGap = targetTime-xsensPrevTime;
			waveguidePrevGap = targetTime-waveguidePrevTime;
		}
		// Rejects brackets wider than MAX_INTERVAL; a lower bound 1500 ms before and an upper
		// bound 800 ms after give 2300, which is rejected.
		if (foundCombination && (waveguideNextGap+waveguidePrevGap > MAX_INTERVAL || xsensNextGap+xsensPrevGap > MAX_INTERVAL)) {
			foundCombination = false;
			Logger.log("Interpolation interval too large");
		}
		if (foundCombination) {
			// Each sample is weighted by the other sample's gap, so the closer sample counts more:
			// gaps of 200 before and 800 after, with values 10 and 20, give (200*20+800*10)/1000 =
			// 12.
			newMeasurement = (waveguidePrevGap*((StorableValue)waveguideBuffer[waveguideNextIndex]).getValue() 
						+ waveguideNextGap*((StorableValue)waveguideBuffer[waveguidePrevIndex]).getValue())
						/ (waveguidePrevGap+waveguideNextGap)
						+(xsensPrevGap*((StorableValue)xsensBuffer[xsensNextIndex]).getValue() 
						+ xsensNextGap*((StorableValue)xsensBuffer[xsensPrevIndex]).getValue())
						/ (xsensPrevGap+xsensNextGap);
		} else {
			Logger.log("No WOB combination");	
		}
		// Without a valid combination the value is Float.MAX_VALUE, still stamped with the target
		// time.
		return new StorableValue(0, newMeasurement, radarIndex, targetTime);
	}
	
	public void reboot() throws IOException, ModuleInitialisationError {
		
	}

	public boolean hasReflectionDiagram(){ return true;}

	public ReflectionDiagram getReflectionDiagram(float thresholddB){ return ReflectionDiagram.getInvalidReflectionDiagram();}
	public ReflectionDiagram getReflectionDiagram(boolean peaked){ return ReflectionDiagram.getInvalidReflectionDiagram(); }

    /**
     * Limit in ms that pulse uses to decide whether a trigger is too late.
     */
    public long getMaxTardiness(){ return 300; }
}
