/*
 * Turns type 0 position measurements from a single radar into periodic latitude (145) and
 * longitude (146) values. Each incoming fix updates the last valid latitude and longitude. When
 * the offset time stamp crosses an interval boundary, the remembered pair is fired to listeners,
 * handed to storage and then cleared. The interval comes from configuration in minutes.
 */
package nl.dralevan.wgs.dataprocessor;

import java.util.GregorianCalendar;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.PositionalMeasurement;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.data.TypeIterator;

public class PositionalProcessor extends DataProcessor {

    public PositionalProcessor() {
        Logger.log("Creating PositionalProcessor");
    }

    private long lastTimeMod = 0;
    private StorableData[] lastCalculatedData;
    private long calculationInterval;
    private long lastTimeStamp;
    private int currentRadarIndex;

    public void initialize(Configurator c, int i) throws ModuleInitialisationError {
        super.initialize(c, i);
        Logger.log("In PositionalProcessor initialize");
        // The configured value is in minutes, so 10 becomes 600000 ms.
        calculationInterval = 1000 * 60 * c.getLongValue("DataProcessorInterval" + i);
    }

    public boolean isForUs(StorableData m) {
        return (m.getType() == 0);
    }

    protected long getCalculationInterval(int dataType) {
        return calculationInterval;
    }

    private float lastValidLongitude = Float.MAX_VALUE;
    private float lastValidLatitude = Float.MAX_VALUE;

    protected synchronized void handleIncommingMeasurement(StorableData m) {
        long time1 = m.getTimeStamp();
        // Offset the timestamp by 256250 ms before snapping to the interval
        time1 += 256250;
        // A configured interval of zero makes this modulo throw ArithmeticException.
        long timeMod1 = time1 % calculationInterval;
        // Only PositionalMeasurement instances update positions or lastTimeMod; other type 0 data
        // is ignored.
        if (m instanceof PositionalMeasurement) {
            
            float lat = ((PositionalMeasurement) m).getLatitude();
            float longi = ((PositionalMeasurement) m).getLongitude();
            // Float.MAX_VALUE marks a missing coordinate, so an interval without a valid fix
            // reports MAX_VALUE.
            if (lat != Float.MAX_VALUE) {
                lastValidLatitude = lat;
            }
            if (longi != Float.MAX_VALUE) {
                lastValidLongitude = longi;
            }
            
            // Slots whose configured type is neither 145 nor 146 stay null.
            StorableData[] sdata = new StorableData[availableData.length];
            // A drop in the remainder marks a new interval. Example: with 600000 ms, a previous
            // remainder of 599000 followed by 1000 fires. The first measurement compares against 0
            // and never fires.
            if (lastTimeMod > timeMod1) {
                // a new interval has started: fire the last valid position
                int radarIdx = m.getRadarIndex();
                for (int i = 0; i < sdata.length; i++) {
                    if (availableData[i] == 145)
                        sdata[i] = new StorableValue(145, lastValidLatitude, radarIdx, time1);
                    if (availableData[i] == 146)
                        sdata[i] = new StorableValue(146, lastValidLongitude, radarIdx, time1);
                }
                fireNewData(sdata);
                // Store what is needed
                TypeIterator it = new TypeIterator(sdata, storedData);
                while (it.hasMoreData()) {
                    ModuleManager.getStorageAndRetrievalModule().addData(it.nextData());
                }
                // Reset
                lastValidLatitude = Float.MAX_VALUE;
                // Clearing ensures the next interval only reports fixes received during it.
                lastValidLongitude = Float.MAX_VALUE;
            }
            lastTimeMod = timeMod1;
        }
    }

    private static final GregorianCalendar calendar = new GregorianCalendar();

    /**
     * Exactly one radar is accepted.
     */
    protected void checkRadarCount(int count) throws ModuleInitialisationError {
        if (count != 1)
            throw new ModuleInitialisationError("PositionalProcessor should have 1 radar defined (1 != " + count + ")");
    }
 }
