package nl.dralevan.wgs.data;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;

/** Contains a series of similar values in time.
 */
public class ValueSeries { // contains a series of similar values in time
    /**
     * At 8640 entries this caps the memory of a series; larger requests are cut down and logged,
     * not rejected.
     */
    public final static int MAX_NUMBER_OF_VALUES = 8640; // used as a precaution in constructor

    private float[] values;
    private long[] timeStamps;
    private int index;

// end of instance variables
    
//------------------------------------------------------------------------------------------------------
/** Creates a new instance of ValueSeries    
 * @param size: number of values to create
 */
    public ValueSeries(int size) {
        if ( size > MAX_NUMBER_OF_VALUES ) {// precaution
            Logger.log("ValueSeries: Warning:  requested " + size + "; created " + MAX_NUMBER_OF_VALUES);
            size = MAX_NUMBER_OF_VALUES;
        }
        // Slots never filled by add keep 0.0f values and 0 timestamps, so size() counts capacity
        // rather than added values.
        values = new float[size];
        timeStamps = new long[size];
    }

//------------------------------------------------------------------------------------------------------
    /** Returns the size of the arrays
     * @return size of the arrays
     */
    public int size() {
        return values.length;
    }

//------------------------------------------------------------------------------------------------------
    /** Gets the value for a certain index
     * @param index
     * @return the value
     */
    public float valueAt(int index) {
        return values[index];
    }
    
//------------------------------------------------------------------------------------------------------
    /** Calculates the time halfway between the first and the last timestamp
     * @return the middle time
     */
    public long getMiddleTime() {
        if (values.length == 0)
            return 0;
        // Uses the last slot of the array, not the last added one, so a partly filled series
        // averages with a 0 timestamp. Example: stamps 1000 and 3000 give 2000.
        return (timeStamps[0] + timeStamps[size()-1] ) / 2;
    }

//------------------------------------------------------------------------------------------------------
    /** Lists each timestamp with its value
     * @return this object in a string
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ValueSeries: ").append(values.length);
        for (int index = 0; index < values.length; index++) {
            buffer.append('\n');
            buffer.append(TimeStamper.toString(timeStamps[index]));
            buffer.append(':'); 
            buffer.append(values[index]);
        }
        return buffer.toString();
    }

//------------------------------------------------------------------------------------------------------
   /** getter timeStamps[index]
     * @param index
     * @return timeStamps[index]
     */
    public long getTimeStampAt(int index) {
        return timeStamps[index];
    }

//------------------------------------------------------------------------------------------------------
    /** used to see if the value of this ValueSeries is valid
     * @param index
     * @return true if value is valid
     */
    public boolean isValueValidAt(int index) {
        return StorableData.isValid(values[index]);

    }


//------------------------------------------------------------------------------------------------------
   /** Adds the value and its timeStamp (array value at index based)
    * @param value of given StorableData
    * @param timeStamp of given StorableData
    */
    public void add(float value, long timeStamp) {
        // Once the series is full, further values are logged and dropped rather than overwriting
        // older ones.
        if ( index < values.length ) {
            values[index] = value;
            timeStamps[index] = timeStamp;
            index++;
        } else {
            Logger.log("ValueSeries: index too large:" + index + "; max is:" + values.length);
        }
    }
}
