/*
 * Turns a single heave or H reading into a SESAM serial frame, and has no decode path. encode
 * checks the type code first and validity second. Any other type, or an invalid reading, returns
 * the shared error frame, so callers always get a string back. The array form calls encode on each
 * element in order.
 */
package nl.dralevan.wgs.distribution;

import java.text.DecimalFormat;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

/**
 * Encoder for the SESAM serial protocol. Only 'heave' and 'H' data can be
 * encoded; decoding is not supported.
 */
public class SESAMEncoder
    implements Encoder
{
    /**
     * Positive values get a plus sign and at least four integer digits after rounding to a whole
     * number, so 12.7 gives "+0013" and -3.2 gives "-0003".
     */
    private final static DecimalFormat FORMATTER = new DecimalFormat("+0000;-0000");
    private final static String errorMessage = (char)10+"A+9999"+(char)13;

    /**
     * General constructor. Nothing used here.
     */
    public SESAMEncoder()
    {


    }

    public String encode(StorableData data)
    {
        // 0 is 'heave', 147 is 'H'
        if (data.getType() == 0 ||
            data.getType() == 147)
        {
            if (data.isValid())
            {
                StringBuffer buffer = new StringBuffer();
                // A frame is a line feed and a space, then the formatted value, then a carriage
                // return, matching the framing of errorMessage.
                buffer.append((char)10).append(' ');
                buffer.append(FORMATTER.format(
                    ((StorableValue)data).getValue()));
                buffer.append((char)13);
                return buffer.toString();
            }
            return errorMessage;
        }
        else
        {
            Logger.log("SESAMEncoder: ERROR! can't encode calculated data!");
            Logger.log("SESAMEncoder: is for 'heave' and 'H' only.");
            return errorMessage;
        }
    }
    public String[] encode(StorableData[] data)
    {
        String[] retVal = new String[data.length];

        for (int i = 0; i < data.length; i++)
        { retVal[i] = encode(data[i]); }

        return retVal;
    }

    public String getEncoderName()
    { return "sesam"; }
}
