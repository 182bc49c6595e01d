package nl.dralevan.wgs.radar;

import java.util.Vector;

import nl.dralevan.wgs.core.Heartbeat;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.dataprocessor.PreProcessor;
import nl.dralevan.wgs.radar.driver.ReflectionDiagram;

/**
 * Abstract description of a base Radar class. Clients wanting to use a specific
 * radar from a specific vendor must write a derivative of this class
 */
public abstract class Driver implements ConfiguratorStrings {

    /**
     * Radar this driver drives
     */
    protected Radar radar;
    /**
     * Type of data available from this driver
     */

    protected int[] measurementTypes;
    /**
     * Heartbeat responsible for triggering data retrieval at regular intervals
     */
    protected Heartbeat heartbeat;
    /**
     * Index for this driver, for when more then one driver is used (for
     * example, RadarFlow)
     */
    protected int radarIndex;
    /**
     * Preprocessor responsible for filtering measurements
     */
    protected PreProcessor preprocessor;
    /**
     * Maximum tardiness of the radar
     */
    private static long maxTardiness = Long.MAX_VALUE;

    protected abstract String getSensorType();
    protected abstract String getHardwareVersion();


    /**
     * Get the measurement type this sensor supports
     *
     * @return An array with data types supported by this sensor
     */
    public int[] getAvailableMeasurementTypes() {
        // Returns the internal array itself, so callers that modify it change what this driver
        // reports.
        return measurementTypes;
    }

    /**
     * Appends one name per supported measurement type to the caller's vector and returns that same
     * vector; duplicates are kept. Throws if configure has not set measurementTypes and no
     * subclass did either.
     */
    public Vector getAvailableMeasurementNames(Vector vResult) {
        for (int i = 0; i < measurementTypes.length; i++) {
            vResult.add(StorableData.getName(measurementTypes[i]));
        }
        return vResult;
    }

    /**
     * Set the preprocessor for this driver
     */
    public void setPreProcessor(PreProcessor processor) {
        preprocessor = processor;
    }

    /**
     * Assign a heartbeat to this driver
     */
    public void setHeartbeat(Heartbeat hb) {
        heartbeat = hb;
    }

    /**
     * Initialize the Driver if possible. Should return as fast as possible,
     * don't wait for the connection to be up and running.
     *
     * @throws ModuleInitialisationError As the radar module must load all
     * modules at startup, an initialization error is flagged by this
     * exception.
     */
    public abstract void initialize(Configurator aConfiguration) throws ModuleInitialisationError;

    /**
     * Retrieve properties
     *
     * @return The properties
     */
    public abstract String getProperties();

    /**
     * Start the heartbeat
     */
    public abstract void start();

    /**
     * stop the heartbeat
     */
    public abstract void stop();

    /**
     * Get the initialisation status of the driver (required for the watchdog)
     *
     * @return True if still launching
     */
    public boolean isInitialising() {
        // By default a driver never reports itself as still launching; subclasses with a slow
        // start override this.
        return false;
    }

    /**
     * Get the life status of the driver (required for the watchdog)
     *
     * @return True if driver is alive, false otherwise
     */
    protected boolean isAlive() {
        // By default a driver is reported as not alive, so a watchdog sees it as dead unless a
        // subclass overrides this.
        return false;
    }

    /**
     * Get current temperature
     *
     * @return The temperature
     */
    protected float getTemperature() {
        // NaN means no temperature is available; compare with Float.isNaN, not ==.
        return Float.NaN;
    }

    /**
     * Retrieve the additional properties for this radar, not to be confused
     * with the getProperties() method
     *
     * @return Additional properties
     */
    public abstract String getAdditionalProperties();

    /**
     * Retrieve the configuration for this radar
     *
     * @param aConfiguration The configurator
     * @param aRadarIndex Radar index as used by the Radar Module
     * @throws ModuleInitialisationError
     */
    public void configure(Configurator aConfiguration, int aRadarIndex) throws ModuleInitialisationError {
        int[] array = null;
        // The index must be stored before the radar lookup, because both the lookup and the
        // property keys depend on it.
        radarIndex = aRadarIndex;
        radar = ModuleManager.getRadarModule().getRadarAt(radarIndex);
        // If "RadarGetData<index>" is absent or cannot be converted, measurementTypes stays as the
        // subclass set it, possibly null. For example, index 2 reads the key "RadarGetData2".
        if (aConfiguration.getProperty("RadarGetData" + radarIndex) != null) {
            array = StorableData.toDataIndexArray(aConfiguration.getProperty("RadarGetData" + radarIndex));
        }
        if (array != null) {
            measurementTypes = (array);
        }
    }

    /**
     * getter for the maximum tardiness of the radar
     *
     * @return maxTardiness
     */
    public long getMaxTardiness() {
        // This is static, so every driver returns the same value, Long.MAX_VALUE, which leaves
        // tardiness unbounded.
        return maxTardiness;
    }

    /**
     * Is this a free space radar, or does it measure inside ducts
     */
    public boolean isFreeSpaceRadar() {
        return true;
    }

    /**
     * Does this driver support the reflection diagram method
     */
    public boolean hasReflectionDiagram() {
        return false;
    }

    /**
     * Return the reflection diagram; by default an invalid one
     */
    public ReflectionDiagram getReflectionDiagram() {
        return ReflectionDiagram.getInvalidReflectionDiagram();
    }

    /**
     * Returns a ReflectionDiagram for the last sample after the analysis. This
     * radar can choose to implement this by storing the last sample reflection
     * or doing a measurement on demand
     */
    public abstract ReflectionDiagram getReflectionDiagram(float fSpeedOfSound);

    /**
     * The flag decides whether the analysis is applied before the diagram is returned.
     */
    public abstract ReflectionDiagram getReflectionDiagram(boolean analyse);

    /**
     * Implementations may throw; Radar.executeCommand turns any exception into an error string.
     */
    abstract public String executeCommand(String aCmd) throws Exception;
}
