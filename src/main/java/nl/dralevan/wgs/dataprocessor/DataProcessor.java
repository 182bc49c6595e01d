/*
 * Base for processing stages. Each instance registers as a MeasurementListener on the radars named
 * in its configuration, queues the measurements its subclass accepts through isForUs, and handles
 * them one at a time on its own worker thread through handleIncommingMeasurement. Subclasses pass
 * results to registered DataListeners with fireNewData. Call order matters: initialize creates the
 * queue, reads the stored and available type lists and the radar list, and start then registers
 * storage intervals and launches the worker; stop only clears the running flag. The stored-type
 * and radar arrays also answer the name and radar queries that DataProcessingModule combines.
 */
package nl.dralevan.wgs.dataprocessor;

import java.util.StringTokenizer;
import java.util.Vector;

import nl.dralevan.util.ObjectFIFO;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.DataListener;
import nl.dralevan.wgs.data.MeasurementListener;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.radar.Radar;

/** Pipeline-like object for processing data. Listens to receive data,
 * and fires processed data after some processing to listeners.
 */
public abstract class DataProcessor implements MeasurementListener, ConfiguratorStrings {

    /**
     * Capacity 200, set in initialize; filled by radar callback threads through newMeasurement and
     * drained by the worker thread.
     */
    protected ObjectFIFO measurementQueue;
    /**
     * Type indexes from the DataProcessorStoreData property; getStoredParameterTypes returns an
     * empty array when this is null.
     */
    protected int[] storedData;
    protected int[] availableData;

    /**
     * Guarded by synchronized blocks on the Vector itself in the add, remove and fire methods.
     */
    protected Vector dataListeners = new Vector();
    /**
     * Checked at the top of each worker loop; cleared by stop or by an exception from the queue.
     */
    private boolean running = false; // used to control thread
    /**
     * Radar indexes in configured order; radars[0] is the main radar, used for the raw interval
     * and for all storage intervals.
     */
    protected int[] radars;
// end of instance variables

//------------------------------------------------------------------------------------------------------
    /** reads the stored and available data types and registers with the configured radars
     * @param processorIndex index of DataProcessor
     */
    public void initialize(Configurator config, int processorIndex) throws ModuleInitialisationError {
        measurementQueue = new ObjectFIFO(200);

        storedData = StorableData.toDataIndexArray(   // acquire the stored data names
                config.getProperty( "DataProcessorStoreData" + processorIndex ) );

        availableData = StorableData.toDataIndexArray(   // acquire the available data names
                config.getProperty( "DataProcessorGetData" + processorIndex ) );

        StringTokenizer st = new StringTokenizer(   // for each radar involved in processing
                config.getProperty( "DataProcessorRadars"+processorIndex ), "," );

        int tokenCount = st.countTokens();
        // Lets the subclass reject the count before the array is sized and any radar is
        // registered.
        checkRadarCount(tokenCount);
        radars = new int[ tokenCount ];
        int radarnumber = 0;
        while ( st.hasMoreElements() ) {  // add as MeasurementListener
            String radarName = st.nextToken();
            int index = ModuleManager.getRadarModule().getRadarIndexByName(radarName);
            // getRadarIndexByName returns -1 for an unknown name, which aborts initialization.
            if ( index == -1 ) { // not found
                throw new ModuleInitialisationError(
                    "Unknown radar name \"" + radarName +
                    "\" for Dataprocessor nr " + processorIndex);
            }
            Radar theRadar = ModuleManager.getRadarModule().getRadarAt(index);
            // Registration happens name by name, so if a later name is unknown, the radars before
            // it already hold this listener when the error is thrown.
            theRadar.addMeasurementListener( this );
            Logger.log("Adding dataprocessor measurementlistener " +     getClass().getName() + " to " + theRadar.getName() );
            radars[ radarnumber++ ] = index;
        }
    }
    //------------------------------------------------------------------------------------------------------
    /** determines the wanted interval of the StorableData
     * @param dataType
     * @return the interval
     */
    protected abstract long getCalculationInterval(int dataType);
    //------------------------------------------------------------------------------------------------------
    /** check if the number of configured radars is acceptable
     * @param aNumber
     */
    protected abstract void checkRadarCount( int aNumber ) throws ModuleInitialisationError;
    //------------------------------------------------------------------------------------------------------
    /** adds dataListener to done the calculations
     * @param dataListener who listens the calculations
     */
    public void addDataListener( DataListener dataListener ) {
        synchronized( dataListeners ) {
            dataListeners.addElement( dataListener );
        }
    }
    //------------------------------------------------------------------------------------------------------
    /** removes dataListener to done the calculations
     * @param dataListener that has to be removed
     */
    public void removeDataListener( DataListener dataListener ) {
        synchronized( dataListeners ) {
            dataListeners.removeElement( dataListener );
        }
    }
    //------------------------------------------------------------------------------------------------------
    /** sets the DataListerners with the data
     * @param newData
     */
    protected void fireNewData( StorableData[] newData ) {
        // Listeners run on the calling thread, normally the worker, while the lock is held, so a
        // slow listener delays the next measurement and blocks add and remove calls from other
        // threads.
        synchronized( dataListeners ) {
            for ( int index = 0; index < dataListeners.size(); index++ ) {
                ((DataListener) dataListeners.elementAt( index )).newData( newData );
            }
        }
    }
    //------------------------------------------------------------------------------------------------------
    /** get the interval of the radarObject
     * @return the interval found in the Radar object
     */
    protected long getRawDataInterval() {
        // Only the first configured radar's heartbeat period is used, whatever the number of
        // radars.
        return ModuleManager.getRadarModule().getRadarAt(radars[0]).getHeartbeatPeriod();
    }
    //------------------------------------------------------------------------------------------------------
    /** wants certain StorableData to be stored with an given interverl
     */
    private void setCalculationIntervals() {
        // Skipped when there is no storage module; otherwise each stored type gets the subclass's
        // interval, registered under the main radar only.
        if ( (ModuleManager.getStorageAndRetrievalModule()) != null ) {
           for ( int index = 0; index < storedData.length; index++ ) {
            ModuleManager.getStorageAndRetrievalModule().setStorageInterval(
                        radars[0], storedData[index], getCalculationInterval( storedData[index] ) );
           }
        }
    }
    //------------------------------------------------------------------------------------------------------
    /** starts the dataProcessor
     */
    public void start() {
        // Set before the thread starts, so the loop is entered on its first test. Calling start
        // twice launches two workers that drain the same queue.
        running = true;
        setCalculationIntervals();
        Thread theThread = new Thread() {
            public void run() {
                StorableData theData = null;
                while ( running ) {
                    theData = null;
                    try {
                       // Any exception here, including an interruption, ends this worker for good;
                       // only another start call resumes processing.
                       theData = (StorableData)measurementQueue.remove();
                    } catch ( Exception e ) {
                        Logger.log("Unexpected error in DataProcessor " + this + " (E044)" + e );
                        e.printStackTrace();
                        running = false;
                    }
                    if ( theData != null ) {

                        handleIncommingMeasurement(theData);  // override in concrete class
                    }
                }
            }
        };
        // Runs the worker at maximum priority so that queued measurements are drained ahead of
        // other threads.
        theThread.setPriority(Thread.MAX_PRIORITY);
        theThread.setName(this.getClass().getName());
        theThread.start();
      }
    
//------------------------------------------------------------------------------------------------------
    /**  stop the DataProcessor
     */
    public void stop() {
        // The worker sees this only when it next tests the flag, after its current remove call
        // returns and any item it got is handled.
        running = false;
    }

//------------------------------------------------------------------------------------------------------
    public void newMeasurement(StorableData theData) {
        // Called on the radar's thread; data the subclass does not want is never queued.
        if (isForUs(theData)) {
            try {
                
                // The full check and the add share one lock on the queue, so two radar threads
                // calling this method cannot both pass the check for the last free slot.
                synchronized(measurementQueue) {
                    if(!measurementQueue.isFull()) {
                        measurementQueue.add(theData);
                    } else {
                        // When the queue is full, new data is dropped rather than blocking the
                        // radar thread.
                        Logger.log("Data buffer full, dropping data");
                    }
                }
            } catch ( InterruptedException e ) {
                // Restores the interrupt flag so code further up the radar thread can still see
                // the interruption.
                Thread.currentThread().interrupt();
            }

        }
    }

//------------------------------------------------------------------------------------------------------
    /** Returns true if the StorableData is for the DataProcessor in question
     */
     public abstract boolean isForUs(StorableData theData);


//------------------------------------------------------------------------------------------------------

    /** Get the data and process it
     */
    protected abstract void handleIncommingMeasurement(StorableData theData);

    /** @return the stored data types, none when nothing is stored */
    public int[] getStoredParameterTypes() {
        return storedData != null ? storedData : new int[0];
    }

    /** @return the index of the primary radar, the first one configured */
    public int getMainRadar() {
        return radars[0];
    }

//------------------------------------------------------------------------------------------------------

     public void getAvailableParameterNames(Vector result ) {
        // Names are appended with duplicates; DataProcessingModule removes them after collecting
        // from all processors.
        for (int index = 0; index < availableData.length; index++) {
            result.add( StorableData.getName(availableData[index] ) );
        }
    }

//------------------------------------------------------------------------------------------------------
    public void getStoredNonSpectralParameterNames(Vector result ) {
        for (int index = 0; index < storedData.length; index++) {
            // Each stored type goes to exactly one of the spectral and non-spectral lists;
            // getStoredParameterNames returns both together.
            if (!(StorableData.isSpectral(storedData[index]))) {
                result.add( StorableData.getName( storedData[index] ) );
            }
        }
    }

//------------------------------------------------------------------------------------------------------
   public void getStoredSpectralParameterNames(Vector result ) {
        for (int index = 0; index < storedData.length; index++) {
            if ((StorableData.isSpectral(storedData[index]))) {
                result.add( StorableData.getName( storedData[index] ) );
            }
        }
    }

//------------------------------------------------------------------------------------------------------

     public void getStoredParameterNames(Vector result ) {
        for (int index = 0; index < storedData.length; index++) {
            result.add( StorableData.getName( storedData[index] ) );
        }
    }

    //------------------------------------------------------------------------------------------------------
    public boolean storedDataIsForRadar(int radarIndex, int dataType) {
        boolean returnValue = false;
        // The labelled break leaves both loops at the first match. Stored types are not tied to a
        // radar, so each configured radar matches every stored type.
        outer: for (int index = 0; index < radars.length; index++) {
            if (radars[index] == radarIndex) {
                for ( int dataIndex = 0; dataIndex < storedData.length; dataIndex++ ) {
                    if ( dataType == storedData[dataIndex] ) {
                        returnValue = true;
                        break outer;
                    }
                }
            }
        }
        return returnValue;
    }

    //------------------------------------------------------------------------------------------------------
    public boolean isForRadar( int radarIndex ) {
        boolean returnValue = false;
        for ( int index = 0; index < radars.length; index++ ) {
            if ( radars[index] == radarIndex ) {
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }

    //------------------------------------------------------------------------------------------------------
    public boolean isOK() {
        // False only while the queue is full, which is exactly when newMeasurement drops data.
        return !measurementQueue.isFull();
    }
}
