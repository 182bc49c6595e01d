package nl.dralevan.wgs.radar;

import java.util.Arrays;
import java.util.Vector;

import nl.dralevan.wgs.core.Heartbeat;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.MeasurementListener;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.dataprocessor.PreProcessor;
import nl.dralevan.wgs.dataprocessor.PreProcessorFactory;
import nl.dralevan.wgs.radar.driver.ReflectionDiagram;

/**
 * Class representing a Radar unit
 */
public class Radar implements ConfiguratorStrings {

    /**
     * Cached on the first call to getAvailableMeasurementNames() and never refreshed, so later
     * changes to the driver's types are not seen.
     */
    private String[] availableMeasurementNames = null;
    /**
     * Name of the radar as used by clients (masts and shelters)
     */
    protected String name;

    /**
     * Radar index as used by the Radar Module
     */
    protected int index;
    /**
     * Reference to the driver used by this Radar to retrieve data
     */
    protected Driver driver;
    /**
     * Reference to the Heartbeat used by this driver
     */
    protected transient Heartbeat heartbeat;
    /**
     * Vector with measurement listeners
     */
    protected transient Vector measurementListeners = new Vector();
    /**
     * Store all retrieved data
     */
    private boolean allDataIsStored = false;
    /**
     * Store specific subsets of data
     */
    protected int[] storedData = null;
    /**
     * Members related to watchdog functionality
     */
    public volatile long totalNrOfMeasurements = 0;
    /**
     * These counters are volatile but updated with ++, which is not atomic. Concurrent increments
     * can be lost, so treat the counts as approximate.
     */
    public volatile long totalNrOfInvalidMeasurements = 0;
    public volatile long totalNrOfSensorErrors = 0;
    public volatile long totalNrOfCommunicationErrors = 0;
    private String driverClassName;

    /**
     * Constructor
     *
     * @param name Name of the Radar
     * @param index Index for this radar
     */
    public Radar(String name, int index) {
        this.name = name;
        this.index = index;
        Logger.log("New Radar: name=" + name + " index=" + this.index, 3);
    }

    /**
     * Initialise this radar
     *
     * @param aConfiguration Reference to the overall configuration object
     * @throws ModuleInitialisationError Defines the error(s) encountered during
     * running
     */
    public void initialize(Configurator aConfiguration) throws ModuleInitialisationError {
        // set the storeage type
        driverClassName = aConfiguration.getProperty("RadarDriver" + index);
        String hClassName = aConfiguration.getProperty("RadarHeartbeat" + index);
        long lHeartbeatPeriod = aConfiguration.getLongValue("RadarHeartbeatPeriod" + index);

        // A value of "true" means every measurement is stored. Any other value is either "false"
        // or a list of types.
        allDataIsStored = aConfiguration.getBooleanValue("RadarStoreData" + index);
        Logger.log("Storing: " + aConfiguration.getProperty("RadarStoreData" + index));
        if (!allDataIsStored) {
            // either no data is stored, or only the listed types
            if (aConfiguration.getProperty("RadarStoreData" + index).equals("false")) {
                storedData = null;
                Logger.log("Storing no data for radar: " + index);
            } else {
                storedData = StorableData.toDataIndexArray(aConfiguration.getProperty("RadarStoreData" + index));
            }
        }
        try {
            Logger.log("Loading driver: " + driverClassName + "," + index);
            // The driver is created through its no-arg constructor, so every Driver subclass must
            // provide one.
            driver = (Driver) Class.forName(driverClassName).newInstance();
            Logger.log("driver.configure: " + driverClassName + "," + index);
            // configure runs synchronously before the background thread starts, so radarIndex and
            // measurementTypes are set before initialize can use them.
            driver.configure(aConfiguration, index);
            
            // driver.initialize runs on its own thread so startup does not block on the
            // connection. Its failures are only logged and are not raised as
            // ModuleInitialisationError.
            BackgroundInitializer backgroundInit = new BackgroundInitializer(aConfiguration);
            new Thread(backgroundInit, "Background initialization").start();
             
            // Heartbeat must be instantiatable now
            heartbeat = (Heartbeat) Class.forName(hClassName).newInstance();
            // The heartbeat is created while initialize may still be running on the background
            // thread, so the driver can receive setHeartbeat and setPreProcessor before or after
            // its initialize completes.
            heartbeat.setPeriod(lHeartbeatPeriod);
            heartbeat.setPriority(Thread.MAX_PRIORITY);
            Logger.log("CONSTRUCTED: Heartbeat (" + hClassName + ")");
            driver.setHeartbeat(heartbeat);
        } catch (Exception e) {
            // Any loading failure, including a missing class or a bad cast, becomes a
            // ModuleInitialisationError. In that case the preprocessor below is never set.
            throw new ModuleInitialisationError("Failed to load " + driverClassName + " for Radar " + name + ", index= " + index + "\n\t" + e);
        }
        String lPrePropertyString = aConfiguration.getProperty("RadarPreProcessor" + index);
        String lPreClassString = aConfiguration.getProperty("RadarPreProcessorProperties" + index);
        try {
            PreProcessor pp = PreProcessorFactory.createPreProcessor(lPrePropertyString, lPreClassString);
            driver.setPreProcessor(pp);
        } catch (Exception e) {
            throw new ModuleInitialisationError("Failed to load " + lPrePropertyString + " for Radar " + name + ", index= " + index + "\n\t" + e);
        }
    }

    /**
     * Captures the configurator and calls initialize on the outer radar's driver, which must
     * already be assigned when run starts.
     */
    private class BackgroundInitializer implements Runnable {

        private Configurator conf;

        public BackgroundInitializer(Configurator conf) {
            this.conf = conf;
        }

        public void run() {
            try {
                driver.initialize(conf);

                Logger.log("Successfully initialized driver " + driver.getClass().getName());
            } catch (Exception e) {
                Logger.log("Error initializing driver: " + e);
            }
        }
    }

    public String getDriverName() {
        return driverClassName;
    }

    /**
     * Is this radar for the given type
     *
     * @param aType Type of data
     */
    public boolean isForRadar(int aType) {
        // Throws NullPointerException if the driver reports no measurement types.
        int[] lTypes = driver.getAvailableMeasurementTypes();

        for (int lTIndex = 0; lTIndex < lTypes.length; lTIndex++) {
            if (lTypes[lTIndex] == aType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get a list of measurement names
     */
    public void getAvailableMeasurementNames(Vector lResult) {
        driver.getAvailableMeasurementNames(lResult);
        // Walks the whole vector, including any entries the caller put there before this call.
        for (int i = 0; i < lResult.size(); i += 1) {
            Logger.log("Starting" + (String) lResult.elementAt(i));
        }
    }

    /**
     * Get a list of measurement names this Radar is logging
     */
    public String[] getStoredMeasurementNames() {
        // Returns null, not an empty array, when nothing is stored, so callers must check for
        // null.
        int[] lStoredTypes = getStoredMeasurementTypes();
        if (lStoredTypes == null) {
            return null;
        }
        String[] lResult = new String[lStoredTypes.length];
        for (int i = 0; i < lStoredTypes.length; i += 1) {
            lResult[i] = StorableData.getName(lStoredTypes[i]);
        }

        return lResult;
    }

    /**
     * With store-all enabled this returns the driver's live array. Otherwise it returns the
     * configured list, which may be null.
     */
    public int[] getStoredMeasurementTypes() {
        Logger.log("Getting stored data for radar:" + index);
        if (allDataIsStored) {
            return driver.getAvailableMeasurementTypes();
        } else {
            return storedData;
        }
    }

    /**
     * Get a list of measurement names
     */
    public String[] getAvailableMeasurementNames() {
        if (availableMeasurementNames == null) {
            Vector vMeasurementNames = new Vector();
            getAvailableMeasurementNames(vMeasurementNames);
            availableMeasurementNames = trimDataTypeList(vMeasurementNames);
        }
        return availableMeasurementNames;
    }

    /**
     * Remove duplicate values from the list and return them sorted.
     *
     * @param vNamesWithDuplicates
     * @return The sorted names without duplicates
     */
    private String[] trimDataTypeList(Vector vNamesWithDuplicates) {
        // Only the first occurrence of each name is kept. Searching from i + 1 removes later
        // copies, so the current index stays valid. For example, [a, b, a, a] becomes [a, b].
        for (int i = 0; i < vNamesWithDuplicates.size(); i++) {
            String sName = (String) vNamesWithDuplicates.elementAt(i);
            int indexFrom = i + 1;
            int index = vNamesWithDuplicates.indexOf(sName, indexFrom);
            while (index != -1) {
                vNamesWithDuplicates.remove(index);
                index = vNamesWithDuplicates.indexOf(sName, indexFrom);
            }
        }
        String[] lResult = new String[vNamesWithDuplicates.size()];
        for (int i = 0; i < lResult.length; i++) {
            lResult[i] = (String) vNamesWithDuplicates.elementAt(i);
        }
        // Sorting uses String's natural order, so the result is case-sensitive and lexicographic.
        Arrays.sort(lResult);
        for (int i = 0; i < lResult.length; i += 1) {
            Logger.log("Starting lResult" + lResult[i]);
        }
        return lResult;
    }

    /**
     * Retrieve additional properties from the driver
     */
    public String getAdditionalProperties() {
        return driver.getAdditionalProperties();
    }

    /**
     * Get a reference to the driver driving this radar
     */
    public Driver getDriver() {
        return driver;
    }

    /**
     * Retrieve the type of sensor this radar uses
     */
    public String getSensorType() {
        return driver.getSensorType();
    }

    /**
     * Retrieve the hardware version of this radar's sensor
     */
    public String getHardwareVersion() {
        return driver.getHardwareVersion();
    }

    /**
     * Set the name for this radar
     *
     * @param name New name of this radar
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the name of the radar
     */
    public String getName() {
        return name;
    }

    /**
     * Is the radar of a specific type (e.g. RadarFlow, or Mesox)
     *
     * @param className The name of the class to check against
     * @return True if the radar is of the same instance as the offered name,
     * false otherwise
     */
    public boolean isType(String className) {
        boolean retValue = false;
        try {
            // An unknown class name returns false instead of throwing. A driver that is a subclass
            // of the named class also counts as a match.
            retValue = Class.forName(className).isInstance(driver);
        } catch (Exception e) { // don't care whether it fails on demand
            ;
        }
        return retValue;
    }

    /**
     * Start the data acquisition
     */
    public void start() {
        Logger.log("Starting radar:" + index);
        // Storage intervals are registered before driver.start() so that the first measurements
        // already have a storage target. Each type uses the heartbeat period as its interval.
        if (ModuleManager.getStorageAndRetrievalModule() != null) {
            if (allDataIsStored) {
                String[] lDataTypes = getAvailableMeasurementNames();
                Logger.log("Setting up storage for: " + lDataTypes.length + " measurement types");
                for (int i = 0; i < lDataTypes.length; i++) {
                    Logger.log("    measurement type:" + lDataTypes[i]);
                    // Names are converted back to types here, so this relies on
                    // StorableData.getName and getTypeFromName mapping to each other.
                    ModuleManager.getStorageAndRetrievalModule().setStorageInterval(index,
                            StorableData.getTypeFromName(lDataTypes[i]),
                            heartbeat.getPeriod());
                }
            } else {
                if (storedData != null) {
                    Logger.log("Setting up storage for: " + storedData.length + " measurement types");
                    for (int i = 0; i < storedData.length; i++) {
                        Logger.log("    measurement type:" + storedData[i]);
                        ModuleManager.getStorageAndRetrievalModule().setStorageInterval(index,
                                storedData[i],
                                heartbeat.getPeriod());
                    }
                }
            }
        } else {
            Logger.log("Null storage and retrieval module");
        }
        // Throws NullPointerException if initialize failed before a heartbeat or driver was
        // assigned.
        driver.start();
    }

    /**
     * Stop the data acquisition
     */
    public void stop() {
        driver.stop();
    }

    /**
     * Get the initialisation status of the driver (required for the watchdog)
     *
     * @return True if still launching (since no data is available yet), false
     * otherwise
     */
    public boolean isInitialising() {
        return driver.isInitialising();
    }

    /**
     * Get the life status of the driver (required for the watchdog)
     *
     * @return True if driver is alive, false otherwise
     */
    public boolean isAlive() {
        return driver.isAlive();
    }

    /**
     * Get current temperature (may not be implemented by some drivers)
     */
    public float getTemperature() {
        return driver.getTemperature();
    }

    /**
     * Get actual Heartbeat period
     */
    public long getHeartbeatPeriod() {
        return heartbeat.getPeriod();
    }

    /**
     * Count a communication error
     */
    public void handleError() {
        totalNrOfCommunicationErrors++;
    }

    /**
     * Do some extra actions with this measurement. Drivers calling this really
     * should call it from separate thread!
     *
     * @param aMeasurement The actual measurement
     */
    public void handleMeasurement(StorableData aMeasurement) {
        totalNrOfMeasurements++;
        if (!aMeasurement.isValid()) {
            totalNrOfInvalidMeasurements++;
        }
        // Listeners are notified for every measurement, including invalid ones, before and
        // regardless of storage.
        fireNewMeasurement(aMeasurement); // fire measurement listeners
        // Store the measurements
        if (allDataIsStored) {
            // Assumes a storage module exists. If it is null, a NullPointerException is thrown
            // here, unlike in start(), which checks for null.
            ModuleManager.getStorageAndRetrievalModule().addMeasurement(aMeasurement);
        } else {
            if (storedData != null) {
                for (int i = 0; i < storedData.length; i++) {
                    if (storedData[i] == aMeasurement.getType()) {
                        ModuleManager.getStorageAndRetrievalModule().addMeasurement(aMeasurement);
                        // Return after storing once, so a type listed twice in storedData is not
                        // stored twice.
                        return;
                    }
                }
            }
        }
    }

    /**
     * This does nothing: batches passed here are neither counted, forwarded nor stored.
     */
    public void handleMeasurements(StorableData[] aMeasurements) {
    }

    /**
     * Add a measurement listener to this radar
     *
     * @param listener the measurement listener to add
     */
    public synchronized void addMeasurementListener(MeasurementListener listener) {
        Logger.log("adding measurement listener for radar:" + index);
        measurementListeners.addElement(listener);
        Logger.log("listeners size:" + measurementListeners.size());
    }

    /**
     * Remove a measurement listener from this radar
     *
     * @param listener the measurement listener to remove
     */
    public synchronized void removeMeasurementListener(MeasurementListener listener) {
        measurementListeners.removeElement(listener);
    }

    /**
     * Notify measurement listeners of a new measurement
     */
    protected void fireNewMeasurement(StorableData data) {
        // This loop is not synchronized, unlike add and remove, so a listener removed during
        // iteration can cause an element to be skipped or an index error.
        for (int li = 0; li < measurementListeners.size(); li++) {
            ((MeasurementListener) measurementListeners.elementAt(li)).newMeasurement(data);
        }
    }

    /**
     * Returns a ReflectionDiagram for the last sample without any analysis.
     */
    public ReflectionDiagram getReflectionDiagram() {
        Logger.log("Getting Raw ReflectionDiagram");
        return driver.getReflectionDiagram();
    }

    /**
     * Returns a ReflectionDiagram for the last sample after the analysis. This
     * radar can choose to implement this by storing the last sample reflection
     * or doing a measurement on demand
     */
    public ReflectionDiagram getReflectionDiagram(float fSpeedOfSound) {
        Logger.log("Getting ReflectionDiagram ");
        return driver.getReflectionDiagram(fSpeedOfSound);
    }

    /**
     * Returns a ReflectionDiagram for the last sample after the analysis. This
     * radar can choose to implement this by storing the last sample reflection
     * or doing a measurement on demand
     */
    public ReflectionDiagram getReflectionDiagram(boolean analyse) {
        Logger.log("Getting ReflectionDiagram ");
        return driver.getReflectionDiagram(analyse);
    }

    public String executeCommand(String str) {
        try {
            return driver.executeCommand(str);
        } catch (Exception e) {
            // Any exception from the driver is returned to the caller as text, so the caller must
            // inspect the string to detect failure.
            return "Error occurred during execution of given command '"+str+"' : "+e.getMessage();
        }
    }
}
