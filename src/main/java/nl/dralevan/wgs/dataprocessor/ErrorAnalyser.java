package nl.dralevan.wgs.dataprocessor;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.data.TypeIterator;

public class ErrorAnalyser extends DataProcessor {

    public ErrorAnalyser() {
        super();
        Logger.log("Creating ErrorAnalyser");
    }

    private Hashtable intervals = new Hashtable(5);
    private Hashtable lengths = new Hashtable(5);
    private Hashtable timemods = new Hashtable(5);
    private long[] timeStamps;
    private float[] values;   //values should be 0 or 1
    private int counter = 0;
    private int bufSize = 0;

    public void initialize(Configurator c, int i) throws ModuleInitialisationError {
        super.initialize(c, i);
        // buffer holds 1200 seconds of raw data
        bufSize = (int) (1200000 / getRawDataInterval() + 1);
        Logger.log("TIDE measurement queue size:" + bufSize);
        values = new float[bufSize];
        timeStamps = new long[bufSize];
        Arrays.fill(values, Float.MAX_VALUE);
        Arrays.fill(timeStamps, 0);
        
        // Defaults for types 161 and 162 are set before the property is read, so the property can
        // override them.
        intervals.put(new Integer(161), new Long(60000));  // storage every 60 seconds
        lengths.put(new Integer(161), new Long(60000));   // length of 60 seconds
        timemods.put(new Integer(161), new Long(0));      // remainder of timestamp devided over calculation interval
        intervals.put(new Integer(162), new Long(60000));  // storage every 60 seconds
        lengths.put(new Integer(162), new Long(60000));  // length of 60 seconds
        timemods.put(new Integer(162), new Long(0));      // remainder of timestamp devided over calculation interval
        
        // If no properties are defined, the error analyzer will default to the properties
        // defined above.
        // If it's one property, all used datatypes will be set to that period, in seconds.
        // If you want to differentiate, you can set a property for each datatype, in seconds.
        String prop = c.getProperty("DataProcessorInterval" + i);
        if (prop != null) {
            int currElem = 0;
            StringTokenizer st = new StringTokenizer(prop, ",");
            // A list with one value per available type sets each type in order. A single value
            // applies to all types. Any other count only logs.
            if (st.countTokens() == availableData.length) {
                while (st.hasMoreTokens()) {
                    long newInterval = Long.parseLong(st.nextToken()) * 1000; // convert to msec
                    intervals.put(new Integer(availableData[currElem]), new Long(newInterval));
                    Logger.log("type:" + availableData[currElem] + "; int:" + newInterval);
                    currElem++;
                }
            } else if (st.countTokens() == 1) {
                if (st.hasMoreTokens()) {
                    long newInterval = Long.parseLong(st.nextToken()) * 1000; // convert to msec
                    // This reuses the parameter i, so it no longer holds the processor index after
                    // this point.
                    for (i = 0; i < availableData.length; i++) {
                        intervals.put(new Integer(availableData[i]), new Long(newInterval));
                        Logger.log("type:" + availableData[i] + "; int:" + newInterval);
                    }
                }
            } else {
                Logger.log("Not enough tokens!");
            }
        }
    }

    public boolean isForUs(StorableData m) {
        return (m.getType() == 1018);
    }

    protected long getCalculationInterval(int dataType) {
        Long l = (Long) intervals.get(new Integer(dataType));
        if (l == null)
            return 0;
        else
            return l.longValue();
    }

    protected void handleIncommingMeasurement(StorableData m) {
        long newTS = m.getTimeStamp();
        
        Vector v = new Vector();
        for (int i = 0; i < availableData.length; i++) {
            int currType = availableData[i];
            long interval = getCalculationInterval(currType);
            // These lookups assume every available type has an entry in lengths and timemods;
            // otherwise they throw.
            long prevMod =  ((Long) timemods.get(new Integer(currType))).longValue();
            long length =  ((Long) lengths.get(new Integer(currType))).longValue();
            //change the timestamp to a multiple of the interval
            long time = ( newTS + (length / 2));
            // Shifting by half the length centres the window on the interval boundary. With a
            // 60000 ms interval and a time of 125000, curMod is 5000 and newTS2 is 125000 - 30000
            // - 5000 = 90000.
            long curMod = time % interval;
            // Snap to timestamp
            long newTS2 = newTS - (length / 2) - (curMod);
            //When does it calulate the new parameters?
            //We calculate the new 'measurement' when we go into a new interval
            //something like a Sawtooth function, go from max to 0 in the second
            if (prevMod > curMod) {
                int radarIdx = m.getRadarIndex();
                Logger.log("Timestamp Tide processing " + currType + ": " + new Date(newTS2)  + " (" + newTS2 + ") " + " Radar: " + radarIdx, 4);
                StorableValue val = calculateParameter(currType, radarIdx, newTS2, length);
                v.add(val);
            }
            timemods.put(new Integer(currType), new Long(curMod));
        }
        // The current sample is added only after the calculation, so it is not part of the window
        // that just closed.
        addMeasurement(m);
        if (v.size() > 0) {
            StorableData[] sdata = new StorableData[v.size()];
            v.toArray(sdata);
            fireNewData(sdata);

            if (ModuleManager.getStorageAndRetrievalModule() != null) {
                // store what we must store
                TypeIterator it = new TypeIterator(sdata, storedData);
                while (it.hasMoreData()) {
                    ModuleManager.getStorageAndRetrievalModule().addData(it.nextData());
                }
            }
        }
    }

    private void addMeasurement(StorableData s) {
        // we can store tide, precip, etc., let's just store all data, it is RAW
        values[counter % bufSize] = ((StorableValue) s).getValue();
        timeStamps[counter % bufSize] = s.getTimeStamp();
        counter++;
    }

    private StorableValue calculateParameter(int dataType, int radarIdx, long tsStart, long l) {
        long count = 0;
        float ret = 0;
        long number = l / ModuleManager.getRadarModule().getRadarAt(radarIdx).getHeartbeatPeriod();
        long epoch = tsStart + (l / 2);

        if (dataType == 161) {
            // Walks backwards from the newest sample while it is still in the buffer and newer
            // than epoch - l.
            for (int i = counter - 1; i >= 0; i--) {
                if ((i > counter - bufSize - 1) && (timeStamps[i % bufSize] > (epoch - l))) {
                    if (values[i % bufSize] == 1) {
                        ret++;
                    }
                } else
                    break;
            }
        } else if (dataType == 162) {
            // Sums the gaps between consecutive samples whose values are both 1, and keeps the
            // longest run in seconds.
            for (int i = counter - 2; i >= 0; i--) {
                if ((i > counter - bufSize - 1) && (timeStamps[i % bufSize] > (epoch - l))) {
                    if (values[i % bufSize] == 1) {
                        if (values[(i + 1) % bufSize] == 1) {
                            count += (timeStamps[(i + 1) % bufSize] - timeStamps[i % bufSize]);
                            //Search maximum time
                            if ((float) count / (float) 1000 > ret) {
                                ret = (float) ((float) count / (float) 1000);
                            }
                        } else
                            count = 0;
                    } else
                        count = 0;
                } else
                    break;
                
            }
        }
        return new StorableValue(dataType, ret, radarIdx, tsStart);
    }

    protected void checkRadarCount(int count) throws ModuleInitialisationError {
        if (count != 1)
            throw new ModuleInitialisationError("ErrorAnalyser should have 1 radar defined (1 != " + count + ")");
    }
 }
