/*
 * Filters a stream of timestamped samples, rejecting a sample whose jump from the last accepted
 * sample exceeds a limit. That limit grows with the elapsed time and with the spread of recent
 * accepted samples. initialize must run first, since it parses four comma-separated settings and
 * creates the Moment2 window that getStdev reads. processSample then returns the sample when
 * accepted, or Float.MAX_VALUE when rejected. Only accepted samples update lastValidDate,
 * lastValidSample and the window, so a rejected sample never moves the reference point for the
 * next comparison.
 */
package nl.dralevan.wgs.dataprocessor;

import java.util.Date;
import java.util.StringTokenizer;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.StorableData;

public class DataPreProcessor {
    private static float defaultBinLength = 1.0f;
    private static int defaultBufSize = 1536;
    private static float defaultMinSpeed = 1.0f;
    private static float defaultFactor = 1.5f;
    
    public float unitLength;
    public int bufSize;
    public float minSpeed; 
    public float factor; 
    private Moment2 samples;     
    
    private Date lastValidDate = new Date(0);
    private float lastValidSample = Float.MAX_VALUE;
    
    //------------------------------------------------------------------------------------------------------
    public DataPreProcessor() {
        
    }
    
    //------------------------------------------------------------------------------------------------------
    public void initialize(String params) throws ModuleInitialisationError {
        String[] par = new String[4];
        int parcount = 0;
        StringTokenizer st = new StringTokenizer(params, ",");
        while (st.hasMoreTokens()) {
            par[parcount++] = st.nextToken().trim();
        }
        // Fewer than four tokens, e.g. "1.0,1536", fail here; a token that does not parse as its
        // number type fails with the second error below.
        if (parcount < 4) {
           throw new ModuleInitialisationError("Resolution, buffersize, minimum vertical speed and correction factor expected in properties: " + params);
        } else { 
            try {
                unitLength = Float.parseFloat( par[0] );  
                bufSize = Integer.parseInt( par[1] );
                minSpeed = Float.parseFloat( par[2] );  
                factor = Float.parseFloat( par[3] );
            } catch (Exception ex) {
                 throw new ModuleInitialisationError("Error parsing properties: expected float,int,float,float in properties: " + params);
            }          
        }    
        samples = new Moment2(bufSize);   
        // Resets the reference point, so a second initialize starts over as if no sample had been
        // accepted yet.
        lastValidDate = new Date( 0 );
        lastValidSample = Float.MAX_VALUE;
    }
    
    //------------------------------------------------------------------------------------------------------
    public float processSample( Date date, float smp ) {
        float ret = Float.MAX_VALUE;
        if( date.before(lastValidDate) ) {
            // Dont handle this one     ??
            // should not really ever happen anyway
        }        
        // Example: unitLength 1.0 and std 4 give 3*sqrt(16) = 12. With fewer than two accepted
        // samples getStd returns MAX_VALUE, 4*1.0*MAX_VALUE overflows to infinity and the limit
        // becomes infinite. A slightly negative variance from rounding gives NaN, which the check
        // below replaces with minSpeed.
        float noiseMagnitude = 3 * (float)Math.sqrt(4 * unitLength * getStdev()); 
        if( noiseMagnitude < minSpeed || Float.isNaN(noiseMagnitude) ) {
            noiseMagnitude = minSpeed;
        }
        // Seconds since the last accepted sample; before any sample is accepted this counts from
        // Date(0), so it is very large.
        float dt = ( date.getTime() - lastValidDate.getTime() ) / 1000.0f;
        // Example: factor 1.5, noiseMagnitude 12, unitLength 1.0 and dt 2 s give a limit of 36, so
        // a jump from 10 to 40 (30) passes and one to 50 (40) is rejected.
        float maxVertDispl = factor * noiseMagnitude / unitLength * dt;   
        if( Float.isInfinite(smp) ) {
            smp = Float.MAX_VALUE; // Force MAX_VALUE as result !
        } else if( Float.isNaN(smp) ) {
            smp = Float.MAX_VALUE; // Force MAX_VALUE as result !
        }
        // The second alternative accepts any valid sample when there is no valid reference yet,
        // whatever the limit works out to.
        if( StorableData.isValid( smp ) && 
            (Math.abs( smp - lastValidSample ) < maxVertDispl ||
               !StorableData.isValid( lastValidSample ) ) ) {
            // vertical displacement within allowed limits: valid
            ret = smp;
            addValue(date, smp);
        } else {
            // vertical displacement beyond allowed limits: invalid
            if( StorableData.isValid(smp) ) {
                // Logged only for valid samples rejected for jumping too far; samples that fail
                // isValid are dropped without a log line.
                Logger.log( "Measurement not OK: displ: |" + smp + "-" + lastValidSample+"| > "+ maxVertDispl+
				    "; counter: " + samples.getCounter() 
                        + " dt: " + (date.getTime() - lastValidDate.getTime()) );
            }

        }
        return ret;
    }
    
    //------------------------------------------------------------------------------------------------------
    private float getStdev() {
        return samples.getStd();
    }
    
    //------------------------------------------------------------------------------------------------------
    private void addValue(Date dat, float val) {
        lastValidDate = dat;
        lastValidSample = val;
        samples.add(val);
    }    
}
