/*
 * Holds one float measurement on top of the radar index, type and timestamp kept by StorableData,
 * and formats it as text. Values that fail isValid print as NaN, types 145 and 146 are shown with
 * to5Digit, and every other type with to2Digit.
 */
package nl.dralevan.wgs.data;

import nl.dralevan.wgs.core.TimeStamper;

/** Value-type data for storing single values.
 */
public class StorableValue extends StorableData {

    protected float value;

 
    public StorableValue( int radarIndex, float value, int type, long timeStamp) {
        super(radarIndex, type, timeStamp);
        this.value = value;
    }

    
    public String getValueString() {
        String valueString;
        if (!isValid(value)) {
            valueString = "NaN";
        } else if ( ( this.getType() == 145 ) ||
             ( this.getType() == 146 ) ) {
            valueString = "" + to5Digit( value );
        } else {
            valueString = "" + to2Digit( value );
        }
        return valueString;
    }

    
    public float getValue() {
        return value;
    }
    
    
    public void setValue(float value) {
        this.value = value;
    }
    

    public boolean isValid() {
        return isValid(value);
    }

    /**
     * Always uses to2Digit, so types 145 and 146 show fewer digits here than in getValueString.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("StorableValue: from ").append(radarIndex).append(" @ ").append(TimeStamper.toString(timeStamp));
        if (!isValid(value))
            buffer.append("\n    ").append("NaN");
        else
            buffer.append("\n    ").append(to2Digit(value));

        return buffer.toString();
    }    
}
