/*
 * Keeps a ring buffer of the last bufSize floats with a running sum, sum of squares and count of
 * valid values, so getAvg and getStd take constant time. Each add overwrites the oldest slot,
 * taking its old value out of the sums and putting the new one in. Values that fail isValid occupy
 * slots but stay out of the sums. Every 10*bufSize adds, recalculate sums the buffer again to
 * remove drift from repeated float subtraction.
 */
package nl.dralevan.wgs.dataprocessor;

import java.util.Arrays;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.data.StorableData;

public class Moment2 {    
    private float sumsquared;
    private float sum;
    private int numberOfValids; 
    private int counter;
    private float[] values;
    
    int bufSize = 0;
    
    /**
     * The size is clamped to 1..1000000, and every slot starts at Float.MAX_VALUE.
     */
    public Moment2(int bufSize) {
        this.bufSize = bufSize;
        if( this.bufSize < 1 ) {
            this.bufSize = 1;
        }
        if( this.bufSize > 1000000 ) {
            this.bufSize = 1000000;
        }
        sum = 0.0f;
        sumsquared = 0.0f;
        numberOfValids = 0;
        counter = 0;
        values = new float[ this.bufSize ];
        Arrays.fill(values, Float.MAX_VALUE);
    }
    
    //------------------------------------------------------------------------------------------------------
    public int getCounter() {
        return counter;
    }    
    
    //------------------------------------------------------------------------------------------------------
    public void add( float value ) {
        // adjust the buffer
        if( counter % (10*bufSize) == 0 ) {
            // Runs on the very first add (counter 0) and then every 10*bufSize adds, e.g. every
            // 15360 adds for bufSize 1536. Only the sums are recomputed; numberOfValids is kept as
            // it is.
            recalculate();
        }
        // Remove current value of buffer position to be added
        float oldval = values[counter % bufSize]; 
        if( StorableData.isValid(oldval) ) {
            numberOfValids--;            
            sumsquared -= oldval * oldval;
            sum -= oldval;
        }
        values[counter % bufSize] = value;
        // Update moment2
        if( StorableData.isValid(value) ) {
            numberOfValids++;
            sumsquared += value * value;
            sum += value;        
        }
        counter++;        
    }    
    
    //------------------------------------------------------------------------------------------------------
    private void recalculate() {
        Logger.log( "Moment2: counter="+counter+"; recalculating avg" );
        float mysum2=0;
        float mySum=0;
        for( int i=0; i<bufSize; i++ ) {
            if( StorableData.isValid(values[i]) ) {
                mySum+=values[i];
                mysum2+=values[i]*values[i];
            }
        }
        Logger.log( "Moment2: Diff:" + (mySum - sum ) );
        Logger.log( "Moment2: Diff sq.:" + (mysum2-sumsquared) );            
        Logger.log( "Moment2: std:"+getStd() );
        sum = mySum;
        sumsquared = mysum2;
    }    
    
    //------------------------------------------------------------------------------------------------------
    public float getAvg() {
        if( numberOfValids > 0 ) {
            return sum/numberOfValids;
        } else {
            // MAX_VALUE when no valid value is in the buffer.
            return Float.MAX_VALUE;
        }
    }    
    
    //------------------------------------------------------------------------------------------------------
    public float getStd() {
        if( numberOfValids > 1 ) {
            // Sample standard deviation from n, sum and sum of squares. Example: values 2, 4 and 6
            // give sum 12 and squares 56, so (56 - 144/3)/2 = 4 and std = 2. Rounding can make the
            // numerator slightly negative, and the square root then gives NaN.
            return (float)Math.sqrt( (sumsquared-sum*sum/numberOfValids)/ (numberOfValids-1) );
        } else {
            return Float.MAX_VALUE;
        }
    }    
}
