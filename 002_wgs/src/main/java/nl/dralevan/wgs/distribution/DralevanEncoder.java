package nl.dralevan.wgs.distribution;

import java.util.StringTokenizer;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.RemoteSpectralValue;
import nl.dralevan.wgs.data.RemoteStorableValue;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

/**
 * This class encodes and decodes "dralevan-protocol" messages. The protocol is
 * used to send messages over wgs distributors. This version is a very simple
 * one like: time=1234567890;sensor=radar1;H=1.23<UNIT>;
 */
public class DralevanEncoder
    implements Encoder
{
    /**
     * This method will decode a DRALEVAN protocol message to a WGS data object.
     * The given message is supposed to be in the WGS encoding protocol (like:
     * time=1234567890;sensor=radar1;H=1.23<UNIT>;). Invalid syntax's will
     * result in a clear error log, but do no harm.
     * @param encodedMessage the message to decode.
     * @param station the station identifier on the wgs where this message
     * came from.
     * @param symbolicStation the symbolicStation identifier where this message
     * came from. Used when creating WGS data.
     * @return the decoded message as a WGS data object (RemoteStorableValue or
     * RemoteSpectralValue object), or null when it could not be decoded.
     */
    public static StorableData decode(String encodedMessage,
         int station, long symbolicStation)
    {
        // A time of 0 is kept only until the first token parses; decoding never returns data with
        // this default.
        long time = 0;
        StorableData retVal = null;
        StringTokenizer tokenizer = new StringTokenizer(encodedMessage,";");

        try
        {
            // At least time, sensor and one value token are needed; shorter messages fall through
            // and return null.
            if (tokenizer.countTokens() >= 3)
            {
                String message = tokenizer.nextToken();
                if (message.startsWith("time="))
                {
                    // Skips the five characters of "time=", so "time=1234567890" yields
                    // 1234567890.
                    time = Long.parseLong(message.substring(5));
                    String typeInfo = tokenizer.nextToken();
                    if (typeInfo.startsWith("sensor="))
                    {
                        typeInfo = tokenizer.nextToken();
                        // The type name is the text before the first '=', e.g. "H" in "H=1.23m".
                        int type = StorableData.getTypeFromName(typeInfo.
                            substring(0, typeInfo.indexOf('=')));
                        // A data type size of 1 means a scalar value; larger sizes are spectral
                        // arrays.
                        if (StorableData.getDataTypeSize(type) == 1)
                        {
                            // Float.MAX_VALUE marks an invalid value, so a "NaN" field decodes to
                            // MAX_VALUE, not Float.NaN.
                            float value = Float.MAX_VALUE;
                            // The value ends where the range unit starts; if the unit is absent
                            // indexOf gives -1 and substring throws, which the catch below logs.
                            String tempValue = typeInfo.substring(typeInfo.
                                 indexOf('=') + 1, typeInfo.indexOf(StorableData
                                  .getRangeUnit(type)));
                            if (!tempValue.equalsIgnoreCase("NaN"))
                            {
                                value = Float.parseFloat(tempValue);
                            }
                            retVal = new RemoteStorableValue(type, value,
                                 station, symbolicStation, time, getSensorName(encodedMessage));
                        }
                        else
                        if (StorableData.getDataTypeSize(type) > 1)
                        {
                            float[] values = new float[StorableData.getDataTypeSize(type)];
                            for (int i = 0; i < StorableData.getDataTypeSize(type); ++i)
                            {
                                // All entries start as invalid, so a wrong element count still
                                // yields a value with every entry invalid.
                                values[i] = Float.MAX_VALUE;
                            }
                            String tempValue =
                                typeInfo.substring(typeInfo.indexOf('=') + 1);
                            String unit = StorableData.getRangeUnit(type);
                            if (tempValue.endsWith(unit))
                            {
                                tempValue = tempValue.substring(0, tempValue.length() - unit.length());
                            }
                            StringTokenizer tempTokenizer = new StringTokenizer(tempValue,",");
                            // Values are parsed only when the comma-separated count equals the
                            // type size exactly.
                            if (tempTokenizer.countTokens() == StorableData.getDataTypeSize(type))
                            {
                                int index = 0;
                                while (tempTokenizer.hasMoreTokens())
                                {
                                    float value = Float.MAX_VALUE;
                                    String aValue = tempTokenizer.nextToken();

                                    if (!aValue.equalsIgnoreCase("NaN"))
                                    {
                                        value = Float.parseFloat(aValue);
                                    }
                                    values[index++] = value;
                                }
                            }
                            retVal = new RemoteSpectralValue(type, station, values,
                                symbolicStation, time, getSensorName(encodedMessage));
                        }
                        else
                        {
                            Logger.log("Unknown type received");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any parse or index failure is logged and swallowed; the caller only sees null.
            Logger.log("DralevanEncoder: decoding error: " + e);
            Logger.log("            : " + encodedMessage);
            e.printStackTrace();
        }
        // Every null result is logged, including messages that merely lack the expected prefixes.
        if (retVal == null)
        {
            Logger.log("Unexpected message:" + encodedMessage);
        }
        return retVal;
    }







    /**
     * Produces "time=<t>;sensor=<name>;<type>=<value><unit>;\n", the format decode reads back.
     */
    public String encode(StorableData data)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("time=").append(data.getTimeStamp())
            .append(';');
        // the sensor name is read from the radar properties
       buffer.append("sensor=")
           .append(ModuleManager.getRadarModule().getRadarAt(data.getRadarIndex()).getName())
           .append(";");
        buffer.append(data.getName()).append('=');
        if (data.isValid() == true)
        {
            if (data instanceof StorableValue)
            {
                StorableValue value = (StorableValue)data;
                buffer.append(value.getValue());
            }
            else
            if (data instanceof SpectralValue)
            {
                SpectralValue value = (SpectralValue)data;
                float[] values = value.getValues();
                // All but the last element get a trailing comma, so "1.0,NaN,2.0" has no comma at
                // the end.
                for (int i = 0; i < (values.length - 1); i++)
                {
                    if (value.isValid(i))
                    {
                        buffer.append(values[i]).append(',');
                    }
                    else
                    {
                        buffer.append("NaN,");
                    }
                }
                if (value.isValid(values.length-1))
                { buffer.append(values[values.length - 1]); }
                else
                { buffer.append("NaN"); }
            }
            else
            {
                // This text has no unit-safe form and decode will not parse it back.
                buffer.append("UKNOWN TYPE!");
            }
            buffer.append(data.getRangeUnit()).append(';');
        }
        else
        {
            // Invalid data is written as "NaN" plus the unit, which decode maps back to
            // Float.MAX_VALUE.
            buffer.append("NaN");
            buffer.append(data.getRangeUnit()).append(';');
        }

        buffer.append("\n");
        return buffer.toString();
    }
    public String[] encode(StorableData[] data)
    {
        String[] retVal = new String[data.length];

        for (int i = 0; i < data.length; i++)
        { retVal[i] = encode(data[i]); }

        return retVal;
    }
    public String getEncoderName() { return "dralevan"; }

    /**
     * This method extracts the sensorname from a given dralevan packet message.
     * @param message the dralevan protocol message to extract the sensorname from.
     * @return the sensorname of this buoy.
     */
    public static String getSensorName(String message)
    {
        // Stays null only for a message with no tokens at all.
        String retVal = null;

        StringTokenizer tokenizer = new StringTokenizer(message,";");
        while (tokenizer.hasMoreTokens())
        {
            retVal = tokenizer.nextToken();
            // If no token starts with "sensor=", the last token is returned unchanged.
            if (retVal.startsWith("sensor="))
            { break; }
        }
        // get string behind '='.
        if (retVal.indexOf('=') == 6)
        {
            retVal = retVal.substring(7);
        }
        return retVal;
    }
}
