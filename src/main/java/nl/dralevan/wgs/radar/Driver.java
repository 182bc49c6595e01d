package nl.dralevan.wgs.radar;

import java.util.Vector;

import nl.dralevan.wgs.core.Heartbeat;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.dataprocessor.PreProcessor;
import nl.dralevan.wgs.radar.driver.ReflectionDiagram;

/**
 * Base for radar drivers. Defaults report not alive, not initialising and no reflection diagram
 * until a subclass overrides them.
 */
public abstract class Driver implements ConfiguratorStrings
{
  protected Radar radar;
  protected int[] measurementTypes;
  protected Heartbeat heartbeat;
  protected int radarIndex;
  protected PreProcessor preprocessor;
  /**
   * Static, so shared by all drivers. Nothing here lowers it from Long.MAX_VALUE.
   */
  private static long maxTardiness = Long.MAX_VALUE;

  protected abstract String getSensorType();
  protected abstract String getHardwareVersion();


  /**
   * Returns all measurement types for which this driver can obtain measurements
   */
  public int[] getAvailableMeasurementTypes()
  {
    // Returns the array itself; changes by the caller affect this driver.
    return measurementTypes;
  }

  /**
   * Adds the names of all measurement types of this driver to the given vector
   */
  public Vector getAvailableMeasurementNames(Vector v)
  {
    // measurementTypes must be non-null. Appends to the given vector and returns that same vector.
    for (int i = 0; i < this.measurementTypes.length; i++)
    {
      v.add(StorableData.getName(this.measurementTypes[i]));
    }
    return v;
  }

  public void setPreProcessor(PreProcessor pre)
  {
    this.preprocessor = pre;

  }

  public void setHeartbeat(Heartbeat h)
  {
    heartbeat = h;
  }

  /**
   * Start active components: Thread(s) etc.
   */
  public abstract void start();

  /**
   * Stop active components: Thread(s) etc.
   */
  public abstract void stop();

  /**
   * Indicate if the Driver is currently in state initializing
   */
  public boolean isInitialising()
  {
    return false;
  }

  /**
   * Indicate if the Driver is currently able to communicate with the Radar
   */
  protected boolean isAlive()
  {
    return false;
  }

  /**
   * Return current temperature of the Radar
   */
  protected float getTemperature()
  {
    // NaN means no temperature is available.
    return Float.NaN;
  }

  /**
   * Initialize this radar driver, e.g. setup the internal communication
   * structures with the radar
   *
   * @param conf The configuration from which the driver configures itself
   */
  abstract public void initialize(Configurator conf) throws ModuleInitialisationError;

    
  /**
   * Return the current configuration properties of this driver
   */
  public abstract String getProperties();
  
  public abstract String getAdditionalProperties();

  public void configure(Configurator conf, int radarIndex) throws ModuleInitialisationError
  {
    // Must be set before the lookup below, which uses it.
    this.radarIndex = radarIndex;
    this.radar = ModuleManager.getRadarModule().getRadarAt(this.radarIndex);

    // creates a list of available datatypes for this radar
    int[] dataTypes=null;
    // The key is indexed per radar, e.g. "RadarGetData0".
    if ( conf.getProperty("RadarGetData" + radarIndex) != null)
    {
      dataTypes = StorableData.toDataIndexArray(conf.getProperty("RadarGetData" + radarIndex));
    }
    // If nothing is configured, the types set by the subclass stay. They must be non-null, or the
    // loop below throws.
    if (dataTypes != null)
    {
      measurementTypes = dataTypes;
    }
    // log the configured data types
    String result = "Datatypes:";
    for (int i = 0; i < measurementTypes.length; i++)
    {
      // E.g. types 3 and 7 log "Datatypes: 3 7".
      result += " " + measurementTypes[i];
    }
    Logger.log(result);
  }

  /**
   * Return maximum allowed tardiness
   */
  public long getMaxTardiness()
  {
    return maxTardiness;
  }

  /*
   * Returns whether this driver is a FreeSpaceRadar driver
   */
  public boolean isFreeSpaceRadar()
  {
    return true;
  }

  /*
   * Returns whether this driver can provide a reflectiondiagram
   */
  public boolean hasReflectionDiagram()
  {
    return false;
  }

  /*
   * Returns the complete reflectiondiagram
   */
  public ReflectionDiagram getReflectionDiagram()
  {
    return ReflectionDiagram.getInvalidReflectionDiagram();
  }

  /*
   * Returns the reflectiondiagram for specified range
   * @param from range in meters
   */
  public ReflectionDiagram getReflectionDiagram(float from)
  {
    // By default the range is ignored and the full diagram is returned.
    return this.getReflectionDiagram();
  }

  /*
   * Returns the reflectiondiagram for specified range
   * @param raw if true raw data else normal data
   */
  public ReflectionDiagram getReflectionDiagram(boolean raw)
  {
    // By default the raw flag is ignored.
    return this.getReflectionDiagram();
  }

  public abstract String executeCommand(String command) throws Exception;


}
