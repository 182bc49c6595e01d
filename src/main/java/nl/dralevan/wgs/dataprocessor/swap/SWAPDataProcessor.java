/*
 * Collects one radar's measurements in a bounded FIFO queue. Each time a sample's position within
 * the calculation interval wraps past a boundary, it runs a native wave calculation over the last
 * 20 minutes of samples on a separate thread. handleIncommingMeasurement detects the boundary, and
 * prepareData copies the queue into the milliSeconds and zs arrays. A worker thread then runs
 * doit, which calls calculateParameters and publishes the result to listeners and storage.
 * initialize must run before any measurement arrives, since it sets calculationInterval and
 * creates the queue.
 */
package nl.dralevan.wgs.dataprocessor.swap;

import java.util.Date;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.FIFOQueue;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.data.TypeIterator;
import nl.dralevan.wgs.dataprocessor.DataProcessor;

public class SWAPDataProcessor extends DataProcessor
{
    /**
     * The previous sample's time modulo calculationInterval; a new sample with a smaller remainder
     * marks the crossing of an interval boundary.
     */
    long lastTimeMod = 0;
    
    private int ourType = 0;
    /**
     * Length in milliseconds of the sample window fed to each calculation (20 minutes).
     */
    final long dataPeriod;
    float[] SWAPResult = null;
    /**
     * Size of the WTBH type, passed to the native routine as its count argument.
     */
    static final int MAX_AG_COUNT = StorableData.getDataTypeSize(StorableData.getTypeFromName("WTBH"));
    StorableData[] lastCalculatedData;
    /**
     * Static, so native calls from every instance of this class and its subclass run one at a
     * time.
     */
    static final Object SWAP_LOCK = new Object();
    protected FIFOQueue measurements;
    protected int[] milliSeconds;
    protected float[] zs;
    protected long lastTimeStamp;
    protected int currentRadarIndex;
    protected long calculationInterval;
    
    /**
     * The library named by the Swap_library system property is loaded when the class is
     * initialised, so that property must be set beforehand.
     */
    static
    {
        System.loadLibrary(System.getProperty("Swap_library"));
    }

    public SWAPDataProcessor()
    {
        Logger.log("Creating SWAPDataProcessor");
        dataPeriod = 1200000L;
    }

    /**
     * aResults is read back slot by slot, in aParameterIds order, by
     * swapResultToStorableDataArray.
     */
    private native int swapGetHLevelFromSamples(int[] aSampleTimes, float[] aSampleHeights, int aSonicCount, int[] aParameterIds, float[] aResults);

    public void initialize(Configurator aConfigurator, int index) throws ModuleInitialisationError
    {   
        super.initialize(aConfigurator, index);
        // The configured value is in minutes, e.g. 20 gives 1,200,000 ms.
        calculationInterval = (aConfigurator.getLongValue("DataProcessorInterval" + index) * 60000);
        
        // Room for a full dataPeriod of raw samples plus one, e.g. a 500 ms raw interval gives
        // 1200000/500+1 = 2401.
        int FIFOqueueSize = (int) (dataPeriod / getRawDataInterval() + 1);
        Logger.log("SWAP FIFOqueue size:" + FIFOqueueSize);
        Logger.log("Raw data interval:" + getRawDataInterval());
        measurements = new FIFOQueue(FIFOqueueSize);
    }
    
    @Override
    protected long getCalculationInterval(int index)
    {
        return calculationInterval;
    }

    public boolean isForUs(StorableData aData)
    {
        return aData.getType() == ourType;
    }
    
    protected void prepareData()
    {
         lastTimeStamp = 0;
         currentRadarIndex = 0;

         // The radar index comes from the oldest sample and lastTimeStamp from the newest, both
         // read before trimming; the caller only gets here with a non-empty queue.
         currentRadarIndex = measurements.peek().getRadarIndex();
         lastTimeStamp =(measurements.peekLast()).getTimeStamp();
         // Trimming uses lastTimeStamp, so it must follow the line above.
         trimMeasurementsToCalculationPeriode();
        
        int nrOfMeasurementValues = measurements.size();
        milliSeconds =  new int[nrOfMeasurementValues];
        zs= new float[nrOfMeasurementValues];

        
        // Trimming can empty the queue when calculationInterval exceeds dataPeriod: with a 30
        // minute interval and a last sample 5 minutes past a boundary, every sample is older than
        // the window start, so the arrays stay empty.
        if (measurements.size()>0)
        {
            long firstTimestamp = measurements.peek().getTimeStamp();
            currentRadarIndex = measurements.peek().getRadarIndex();
            
            for(int i=0; i<measurements.size(); i++)
            {
                StorableValue t= (StorableValue) measurements.peek(i);
                // Times are offsets from the first kept sample plus 200, so the first sample gives
                // 200 and one 1.5 s later gives 1700.
                milliSeconds[i] = 200 + (int) (t.getTimeStamp() - firstTimestamp);
                zs[i] = t.getValue();
            }
        }
        // Allocated once, with one slot per value of every type in availableData, then reused by
        // every calculation.
        if (SWAPResult == null)
        {
            SWAPResult = new float[getResultSize(availableData)];
        }
    }
    
    protected StorableData[] calculateParameters()
    {
        StorableData[] storableDataResults;
        
        // The native call and the conversion of SWAPResult share the lock, so another calculation
        // cannot overwrite the buffer mid-conversion.
        synchronized (SWAP_LOCK)
        {
            swapGetHLevelFromSamples(this.milliSeconds, this.zs, MAX_AG_COUNT, availableData, SWAPResult);
    
            // T is the time to the next boundary strictly after lastTimeStamp; a sample exactly on
            // a boundary gets a full interval.
            long T = calculationInterval-(lastTimeStamp%calculationInterval);
            // The result is stamped at the middle of the dataPeriod window ending at that
            // boundary, e.g. lastTimeStamp 2,399,000 and interval 1,200,000 give T 1,000, boundary
            // 2,400,000 and stamp 1,800,000.
            long calculationPeriodTimestamp = lastTimeStamp + T - dataPeriod/2;
            Logger.log("SWAPDataProcessor: lastTimeStamp:" + new Date(lastTimeStamp));
            Logger.log("SWAPDataProcessor: Timestamp SWAP processing: "+new Date(calculationPeriodTimestamp)+" ("+calculationPeriodTimestamp+")  Radar: "+ currentRadarIndex, 4);
            storableDataResults = swapResultToStorableDataArray(SWAPResult, currentRadarIndex, calculationPeriodTimestamp);  
        }
        return storableDataResults;
    }

    /**
     * Drops samples older than one dataPeriod before the interval boundary that follows
     * lastTimeStamp.
     */
    protected void trimMeasurementsToCalculationPeriode()
    {
        // The integer division finds the same boundary as calculateParameters, e.g.
        // (2,399,000+1,200,000)/1,200,000 = 2, so the window starts at 2,400,000 - 1,200,000 =
        // 1,200,000.
        long calculationIntervals = (lastTimeStamp+calculationInterval)/calculationInterval;
        long startCalculationPeriod = calculationIntervals*calculationInterval - dataPeriod;
        // Only leading samples are checked; removal stops at the first one at or after the window
        // start.
        while ((measurements.size() > 0) && (measurements.peek().getTimeStamp() < startCalculationPeriod))
        {
            measurements.removeFirst();     //remove old unused objects to keep collection small.
        }
    }

    /**
     * Reads aResult slot by slot in availableData order: a scalar type takes one slot, a spectral
     * type takes getDataTypeSize slots. For example, types AG1, a 3-value spectrum and a 50-slot
     * WTBH read slot 0, then slots 1..3, and reserve slots 4..53.
     */
    protected StorableData[] swapResultToStorableDataArray(float[] aResult, int aRadarIndex, long aTimestamp)
    {
        StorableData[] toReisem3dData = new StorableData[availableData.length];
        int resultDataIndex = 0;
        float nrOfWaves = -1;           //is overwritten

        // Special case for WBThis -> swap doesnt support this yet -> skip after array size definition
        int resultIndexWBTh = -1;
        int dataIndexWBTh = -1;
        
        //WBTt special case. See WBThis
        int resultIndexWBTt = -1;
        int dataIndexWBTt = -1;
        
        for (int j = 0; j < toReisem3dData.length; j++)
        {
            if (!StorableData.isSpectral(availableData[j]))
            {
                // If both AG1 and AG2 are requested, the later one in availableData sets
                // nrOfWaves.
                if(("AG1").equals(StorableData.getName(availableData[j]))||("AG2").equals(StorableData.getName(availableData[j])))
                {
                    // Set Nr of waves (AG1/AG2)
                    nrOfWaves = aResult[resultDataIndex];
                }
                toReisem3dData[j] = new StorableValue(availableData[j], aResult[resultDataIndex++], aRadarIndex, aTimestamp);
            
            }
            else
            {
                // WTBH and WTBT only reserve their slots here and are built after the loop, once
                // nrOfWaves is known even if the AG type comes later.
                if ("WTBH".equals(StorableData.getName(availableData[j])))
                {
                    resultIndexWBTh = resultDataIndex;
                    dataIndexWBTh = j;
                    resultDataIndex += StorableData.getDataTypeSize(availableData[j]);
                    continue;
                }
                else if ("WTBT".equals(StorableData.getName(availableData[j])))
                {
                    resultIndexWBTt = resultDataIndex;
                    dataIndexWBTt = j;
                    resultDataIndex += StorableData.getDataTypeSize(availableData[j]);
                    continue;
                }
                else
                {
                    float[] spectralData = new float[StorableData.getDataTypeSize(availableData[j])];
                    for (int k = 0; k < spectralData.length; k++)
                    {
                        spectralData[k] = aResult[resultDataIndex++];
                    }
                    toReisem3dData[j] = new SpectralValue(availableData[j], aRadarIndex, spectralData, aTimestamp);
                }
            }
            // Skipped by continue for WTBH and WTBT, which get aTimestamp from their constructor
            // instead.
            toReisem3dData[j].setTimeStamp(aTimestamp);
        }
        //short hack.... size is also in Property file.
        if (resultIndexWBTh != -1)
        {
            // An AG value of Float.MAX_VALUE leaves this entry null, so users of the returned
            // array must accept null elements.
            if(nrOfWaves == Float.MAX_VALUE)
            {
                    toReisem3dData[dataIndexWBTh] = null;   //WBThis empty because nr of waves == 0
            }
            else if(nrOfWaves == -1)
            {
                // -1 is the initial value, still set only when no AG1 or AG2 type was requested.
                throw new RuntimeException("Nr of waves not defined in properties file, necessary for WTBH");
            }
            else
            {
                // Only the first nrOfWaves reserved slots are copied, truncated to int; in the
                // example above an AG1 value of 4 copies slots 4..7.
                float[] spectralData = new float[(int)nrOfWaves];
                for (int k = resultIndexWBTh , index = 0; index < spectralData.length; k++)
                {
                    spectralData[index++] = aResult[k];
                }
                toReisem3dData[dataIndexWBTh] = new SpectralValue(availableData[dataIndexWBTh], aRadarIndex, spectralData, aTimestamp);
            }
        }
        if (resultIndexWBTt != -1)
        {
            if(nrOfWaves == Float.MAX_VALUE)
            {
                    toReisem3dData[dataIndexWBTt] = null;   //WBTt empty because nr of waves == 0
            }
            else if(nrOfWaves == -1)
            {
                throw new RuntimeException("Nr of waves not defined in properties file, necessary for WTBT");
            }
            else
            {
                float[] spectralData = new float[(int)nrOfWaves];
                for (int k = resultIndexWBTt , index = 0; index < spectralData.length; k++)
                {
                    spectralData[index++] = aResult[k];
                }
                toReisem3dData[dataIndexWBTt] = new SpectralValue(availableData[dataIndexWBTt], aRadarIndex, spectralData, aTimestamp);
            }
        }
        return toReisem3dData;
    }

    /**
     * Sum of getDataTypeSize over the types; gives the SWAPResult length and matches the slots
     * consumed by swapResultToStorableDataArray.
     */
    protected int getResultSize(int[] types)
    {
        int size = 0;
        for (int i = 0; i < types.length; i++)
        {
            size += StorableData.getDataTypeSize(types[i]);
        }
        return size;
    }

    protected void handleIncommingMeasurement(StorableData aData)
    {
        // Position of the sample inside its interval, e.g. with a 1,200,000 ms interval a sample
        // at 2,401,000 gives 1,000.
        long CPrelative = aData.getTimeStamp() % calculationInterval;
        // A remainder below the previous one, such as 1,199,500 followed by 1,000, means a
        // boundary was crossed; the very first sample never triggers because the queue is empty.
        if ((measurements.size() > 0) && (lastTimeMod > CPrelative))
        {
            // The copy is taken here, before the new sample is queued, so the boundary-crossing
            // sample belongs to the next window.
            prepareData();
            Runnable worker = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        doit();
                    }
                    catch (Exception e)
                    {
                        Logger.log("SWAPDataProcessor: calculation failed: " + e);
                    }                   
                }
            };
            // One new thread per calculation keeps this caller from waiting on the native routine;
            // failures are only logged.
            new Thread(worker).start();
        }
        lastTimeMod = CPrelative;
        measurements.put(aData);
    }    
    
    private void doit()
    {
        lastCalculatedData = calculateParameters();
        // A null result skips both publishing and storage.
        if (lastCalculatedData == null)
        {
            return;
        }
        fireNewData(lastCalculatedData);

        // Every item the iterator yields from lastCalculatedData and storedData goes to the
        // storage module; listeners above received the whole array.
        TypeIterator storedDataIterator = new TypeIterator(lastCalculatedData, storedData);
        while (storedDataIterator.hasMoreData())
        {
            ModuleManager.getStorageAndRetrievalModule().addData(storedDataIterator.nextData());
        }     
    }
    
    protected void checkRadarCount(int aRadarCount) throws ModuleInitialisationError
    {
        // Exactly one radar is required, matching the single currentRadarIndex stamped on every
        // result.
        if(aRadarCount != 1)
        {
            throw new ModuleInitialisationError("SWAPDataProcessor should have 1 radar defined (1 != " + aRadarCount + ")");
        }
        
    }
}
