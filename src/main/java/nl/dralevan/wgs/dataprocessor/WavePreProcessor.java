package nl.dralevan.wgs.dataprocessor;

import java.util.StringTokenizer;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

public class WavePreProcessor implements PreProcessor{
	
	protected WavePreProcessor() {
	}
	
	/**
	 * Initializes the WavePreProcessor.
	 * @param props String with default properties for the Preprocessor to use.
	 *				Format of this string should be: 
	 *				unitLength[m],bufferSize,minSpeed[m/s],factor
	 * @throws ModuleInitialisationError
	 */	
	public void initialize(String props) throws ModuleInitialisationError {
		String[] args = new String[4];
		StringTokenizer st = new StringTokenizer(props, ",");

		// Check if we have received enough separable properties
		int nParams = 0;
		// Extra tokens beyond the fourth are ignored.
		while((nParams < 4) && st.hasMoreTokens()) {
			args[nParams++] = st.nextToken().trim();
		}
		if (nParams < 4) {
			throw new ModuleInitialisationError("Resolution, buffersize, minimum vertical speed and correction factor expected in properties: "+props);
		}
		
		try {
			unitLength = Float.parseFloat(args[0]);
			bufSize = Integer.parseInt(args[1]);
			minSpeed = Float.parseFloat(args[2]);
			factor = Float.parseFloat(args[3]);
		} catch(Exception e) {
			throw new ModuleInitialisationError("Error parsing properties: expected float,int,float,float in properties: "+props);
		}
		samples = new Moment2(bufSize);
		lastValidDate = 0;
		lastValidSample = Float.MAX_VALUE;
	}

	public float getExpectedMinimum(long timeStamp) {
		// With no reference sample yet, the range is unbounded so the first valid sample is
		// accepted.
		if (!StorableData.isValid(lastValidSample)) {
			return -Float.MAX_VALUE;
		}
		
		return lastValidSample-getMaxDisplacement(timeStamp);
	}

	public float getExpectedMaximum(long timeStamp) {
		if (!StorableData.isValid(lastValidSample)) {
			return Float.MAX_VALUE;
		} 
		// The allowed rise is twice the allowed drop, so the window is asymmetric about the last
		// valid sample.
		return lastValidSample+2*getMaxDisplacement(timeStamp);
	}
	
	private float getMaxDisplacement(long timeStamp) {
		// 3 sigma of sqrt(4*unitLength*stdev); NaN appears while the moment buffer has too few
		// samples and is replaced by minSpeed below.
		float tmp = (float)Math.sqrt(4*unitLength*getStdev());
		tmp = 3*tmp; // 3 sigma test
		
		// Limit correction to handle periods of low tide
		if ((tmp < minSpeed)||Float.isNaN(tmp)) {
			tmp = minSpeed;
		}
		
		// Calculate the maximum displacement from lastValidSample that is
		// allowed. This is based on 1. length of pulse (which is stored in
		// unitLength) and 2. the standard deviation of the measurements in the
		// latest period. If that is too low (which might occur during a very
		// stable period) take minSpeed as the fixed standard deviation.
		// The factor "factor" is included to allow for a correction on this
		// standard deviation.
		// The reference of all measurements is the last valid sample. Therefore,
		// whenever a sample is valid, it becomes the new reference position.
		
		// Calculate timeStamp difference in seconds
		float dt= ((float)(timeStamp - lastValidDate))/1000f;
		
		// Apply all factors
		// tmp*dt gives the displacement, so we must divide it by unitLength to get the number of bins 
		return factor*tmp/unitLength*dt;
	}
	
	private boolean isWithinRange(float samp,  long timeStamp) {
		boolean isWithinRange = (samp < getExpectedMaximum(timeStamp)) && (samp > getExpectedMinimum(timeStamp));

		if (!isWithinRange) {
			Logger.log("WavePreProcessor: Measurement out of expected range!");
		}

		return (isWithinRange);
	}
	
	/**
	 * Performs pre processing for the given sample.
	 *
	 * Warning: samples are assumed to be handed to this preprocessor in the
	 * same order of that of the storage. 
	 *
	 * @param sd
	 *            the <code>StorableData</code> that needs to be pre processed.
	 */
	public void processSample(StorableData sd) {
		if (sd.getType()!=0) return;
		float samp = ((StorableValue) sd).getValue();
		
		float newTh=Float.MAX_VALUE;
		boolean sampSet=false; // used as a sign that the sample has been set
	
		if (sd.getTimeStamp()<lastValidDate)
		{
		}
		
		float tmp=getMaxDisplacement(sd.getTimeStamp());
		
		// Replace NaN and Infinite values with NO_DATA
		if(Float.isInfinite(samp)) {
			samp = Float.MAX_VALUE;
		} else if(Float.isNaN(samp)) {
			samp = Float.MAX_VALUE;
		}

		// A valid sample is accepted when in range or when no reference exists; accepting it makes
		// it the new reference.
		if(StorableData.isValid(samp) && (isWithinRange(samp,sd.getTimeStamp()) || !StorableData.isValid(lastValidSample))) {
			sampSet = true;
			float tmp2=samp;
			addValue(sd.getTimeStamp(),samp);
		}			
			
		if (!sampSet) {
			// storing NO_DATA instead of out-of-range samples is critical when
			// storing in continuous trace mode. The main clue though, is that 
			// the max range needs to converge.
			if (StorableData.isValid(samp)) {
				Logger.log("Measurement not OK: " +
						"displ: |" + samp + "-" + lastValidSample + "| > " 
						+ tmp + "; counter: " + samples.getCounter()
						+ " dt: " + (sd.getTimeStamp() - lastValidDate));
				Logger.log("Value: " + samp + 
					", min: " + getExpectedMinimum(sd.getTimeStamp()) + 
					", max:" + getExpectedMaximum(sd.getTimeStamp()));
			}
			
			// Mark the sample to be stored as NO_DATA	
			((StorableValue) sd).setValue(Float.MAX_VALUE);
		} 
	}
	
	private float getStdev() {
		return(samples.getStd());
	}
	
	/**
	 * Only accepted samples feed the standard deviation, so rejected outliers do not widen the
	 * range.
	 */
	private void addValue(long timeStamp, float value) {
		lastValidDate = timeStamp;
		lastValidSample = value;
		samples.add(value);
	}
	
	private static float defaultBinLength = 1f;
	private static int defaultBufSize = 1536;
	private static float defaultMinSpeed = 1f;
	private static float defaultFactor = 1.5f;

	public float unitLength;
	public int bufSize;
	public float minSpeed;
	public float factor;
	
	/** <code>Moment2</code> used to calculate average and standard deviation. */
	private Moment2 samples;
	private long lastValidDate = 0;
	private float lastValidSample = Float.MAX_VALUE;
}
