/*
 * Loads the DataProcessor classes named in the configuration properties DataProcessor0,
 * DataProcessor1 and so on, then passes each call on to all of them: start, stop, listener
 * registration, health checks and parameter-name queries. initialize must run before any other
 * method, because every loop reads the processors array it fills. Name queries gather names from
 * each processor into a Vector and pass it through trimDataTypeList, which drops duplicates and
 * keeps the first occurrence in processor order. The variants without a radar index cache that
 * result on first call, while the per-radar variants rebuild it on every call.
 */
package nl.dralevan.wgs.dataprocessor;

import java.util.Vector;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.Module;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.DataListener;

/** module holding the configured DataProcessors
 */
public class DataProcessingModule implements Module, ConfiguratorStrings {

    /**
     * Null until initialize completes, so every method here throws NullPointerException if called
     * earlier.
     */
    protected transient DataProcessor[] processors;

    /**
     * Caches for the no-argument getters; filled on first use and never cleared, not even by a
     * second initialize. Callers receive the cached array itself, so changes they make to it are
     * seen by later callers.
     */
    private String[] availableParameterNames = null;
    private String[] storedParameterNames = null;
    private String[] storedSpectralParameterNames = null;

    // end of instance variables
    // ---------------------------------------------------------------------------------------------------
    public int getProcessorCount() {
        return processors.length;
    }

    public DataProcessor getProcessorAt(int processorIndex) {
        return processors[processorIndex];
    }

    /** check if given data is linked to given radar
     * @param radarIndex radar to search for
     * @param dataType of data to search for
     * @return true if linked
     */
    public boolean storedDataIsForRadar(int radarIndex, int dataType) {
        // True when at least one processor both listens to radarIndex and stores dataType; the
        // loop stops at the first such processor.
        boolean returnValue = false;
        for (int index = 0; index < processors.length; index++) {
            if (processors[index].storedDataIsForRadar(radarIndex, dataType)) {
                returnValue = true;
                break;
            }
        }

        return returnValue;
    }


    // ---------------------------------------------------------------------------------------------------
    /** creates an StringArray with all available parameterNames from the DataProcessors
     * @return the StringArray and initialize availibleParameterNames
     */
    public String[] getAvailableParameterNames() {
        if (availableParameterNames == null) {
            Vector list = new Vector();
            for (int index = 0; index < processors.length; index++) {
                processors[index].getAvailableParameterNames(list);
            }
            availableParameterNames = trimDataTypeList(list);
        }
        return availableParameterNames;
    }

    /**
     * Only processors configured for radarIndex contribute, so the result is a subset of the
     * cached all-radar list.
     */
    public String[] getAvailableParameterNames(int radarIndex) {
        Vector list = new Vector();
        for (int index = 0; index < processors.length; index++) {
            if (processors[index].isForRadar(radarIndex)) {
                processors[index].getAvailableParameterNames(list);
            }
        }
        return trimDataTypeList(list);

    }

    public String[] getStoredNonSpectralParameterNames(int radarIndex) {
        Vector list = new Vector();
        for (int index = 0; index < processors.length; index++) {
            if (processors[index].isForRadar(radarIndex)) {
                processors[index].getStoredNonSpectralParameterNames(list);
            }
        }
        return trimDataTypeList(list);

    }
    // ---------------------------------------------------------------------------------------------------

    public String[] getStoredSpectralParameterNames() {
        if (storedSpectralParameterNames == null) {
            Vector list = new Vector();
            for (int index = 0; index < processors.length; index++) {
                processors[index].getStoredSpectralParameterNames(list);
            }
            storedSpectralParameterNames = trimDataTypeList(list);
        }
        return storedSpectralParameterNames;
    }

    public String[] getStoredSpectralParameterNames(int radarIndex) {
        Vector list = new Vector();
        for (int index = 0; index < processors.length; index++) {
            if (processors[index].isForRadar(radarIndex)) {
                processors[index].getStoredSpectralParameterNames(list);
            }
        }
        return trimDataTypeList(list);
    }
    // ---------------------------------------------------------------------------------------------------

    public String[] getStoredParameterNames() {
        if (storedParameterNames == null) {
            Vector list = new Vector();
            for (int index = 0; index < processors.length; index++) {
                processors[index].getStoredParameterNames(list);
            }
            storedParameterNames = trimDataTypeList(list);
        }
        return storedParameterNames;
    }

    public String[] getStoredParameterNames(int radarIndex) {
        Vector list = new Vector();
        for (int index = 0; index < processors.length; index++) {
            if (processors[index].isForRadar(radarIndex)) {
                processors[index].getStoredParameterNames(list);
            }
        }
        return trimDataTypeList(list);
    }

    // ---------------------------------------------------------------------------------------------------
    private String[] trimDataTypeList(Vector list) {

        // remove double entries of the list
        int counter;
        int searchFrom;
        int foundAt;
        String aName;
        // For each position, removes every later entry equal to it, so the first occurrence stays
        // in place and the order is kept. Example: [a, b, a, c, b] becomes [a, b, c, b] at counter
        // 0 and [a, b, c] at counter 1. list.size() is read again on every pass, so removals
        // shorten the loop. The passed Vector is changed in place.
        for (counter = 0; counter < list.size(); counter++) {
            aName = (String) list.elementAt(counter);
            searchFrom = counter + 1;
            for (foundAt = list.indexOf(aName, searchFrom); foundAt != -1;
                    foundAt = list.indexOf(aName, searchFrom)) {
                list.remove(foundAt);
            }
        }
        // convert list to String[]
        String[] namesArray = new String[list.size()];
        for (counter = 0; counter < namesArray.length; counter++) {
            namesArray[counter] = (String) list.elementAt(counter);
        }
        return namesArray;
    }

    // ---------------------------------------------------------------------------------------------------
    /** Register a <code>DataListener</code> for all <code>DataProcessors</code>
     * @param dataListener  a <code>DataListener</code>
     */
    public synchronized void addDataListener(DataListener dataListener) {
        // Each processor also locks its own listener Vector, so a listener added here is
        // registered with each processor in turn rather than with all at once.
        for (int index = 0; index < processors.length; index++) {
            processors[index].addDataListener(dataListener);
        }
    }

    // ---------------------------------------------------------------------------------------------------
    /** Deregister a <code>DataListener</code> for all <code>DataProcessors</code>
     * @param dataListener  a <code>DataListener</code>
     */
    public synchronized void removeDataListener(DataListener dataListener) {
        for (int index = 0; index < processors.length; index++) {
            processors[index].removeDataListener(dataListener);
        }
    }

    // ---------------------------------------------------------------------------------------------------
    /** get the DataProcessors
     */
    private void loadDataProcessors(Configurator config) throws ModuleInitialisationError {
        Vector processvec = new Vector();
        
        int processorindex = 0;
        // Indexes are read in order until the first missing property, so with DataProcessor0,
        // DataProcessor1 and DataProcessor3 configured, loading stops at 2 and index 3 is never
        // read.
        while (config.getProperty("DataProcessor" + processorindex) != null) {
            try {
                Logger.log("loading data processor " +
                        config.getProperty("DataProcessor" + processorindex), 1);
                Logger.log("the data processor index " +
                        processorindex, 1);
                // The named class must be a DataProcessor subclass with an accessible no-argument
                // constructor; otherwise the cast or the reflective creation throws.
                DataProcessor processor = (DataProcessor) Class.forName(config.getProperty("DataProcessor" + processorindex)).newInstance();
                // The index lets the processor read its own DataProcessorStoreData,
                // DataProcessorGetData and DataProcessorRadars properties with the same suffix.
                processor.initialize(config, processorindex);
  
                processvec.addElement(processor);
                processorindex++;
            } catch (Exception ex) {
                // Any failure aborts the whole module. The processors field is assigned only after
                // the loop, so on failure it keeps its previous value. Processors initialized
                // earlier in this call are not started, but they stay registered as measurement
                // listeners on their radars.
                throw new ModuleInitialisationError("Error loading and starting Dataprocessor " +
                        config.getProperty("DataProcessor" + processorindex) + ": " + ex);
            }
        }
        // Copies into an array, so the set of processors is fixed once initialize returns.
        processors = new DataProcessor[processvec.size()];
        for (int index = 0; index < processors.length; index++) {
            processors[index] = (DataProcessor) processvec.elementAt(index);
        }
    }

    /**
     * Each processor launches its own worker thread in start.
     */
    public void start() {
        for (int index = 0; index < processors.length; index++) {
            processors[index].start();
        }
    }

    public void stop() {
        for (int index = 0; index < processors.length; index++) {
            processors[index].stop();
        }
    }

    /**
     * true if all DataProcessors are OK
     */
    public boolean isOK() {
        // Reports false as soon as any processor's queue is full.
        for (int index = 0; index < processors.length; index++) {
            if (!processors[index].isOK()) {
                return false;
            }
        }
        return true;
    }

    /**
     * DataProcessors are loaded
     */
    public void initialize(Configurator config) throws ModuleInitialisationError {
        loadDataProcessors(config);
    }

    public String getDebugString() {
        // The class does not override toString, so this yields Object's default class name and
        // hash code.
        String statusString = toString();

        return statusString;
    }
}
