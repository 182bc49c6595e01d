/*
 * Radar wraps one configured sensor and the driver object behind it. initialize() reads settings
 * keyed by the radar index. It loads a Driver and a Heartbeat by class name, configures the driver
 * at once, starts the driver's own initialize() on a background thread, and installs a
 * preprocessor. start() waits for that thread, registers a storage interval for each stored data
 * type, then starts the driver. Measurements arriving through handleMeasurement are counted,
 * passed to the listeners, and stored according to the configuration, while most other queries
 * delegate straight to the driver.
 */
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

public class Radar implements ConfiguratorStrings
{
  /**
   * Cache filled on the first call of getAvailableMeasurementNames(); it holds the names sorted
   * and without duplicates.
   */
  private String[] availableMeasurementNames = null;
  protected String name;
  protected int index;
  protected Driver driver;
  protected transient Heartbeat heartbeat;
  protected transient Vector measurementListeners = new Vector();
  /**
   * When true, every type the driver offers is stored and storedData is ignored; otherwise
   * storedData lists the type indices to store, and null stores none.
   */
  private boolean allDataIsStored = false;
  protected int[] storedData = null;
  /**
   * Counters updated by handleMeasurement and handleError.
   */
  public volatile long totalNrOfMeasurements = 0;
  public volatile long totalNrOfInvalidMeasurements = 0;
  public volatile long totalNrOfSensorErrors = 0;
  public volatile long totalNrOfCommunicationErrors = 0;
  private String driverClassName;
  /**
   * Thread running driver.initialize(); start() joins it so the driver is started only after that
   * call has returned or thrown.
   */
  private Thread initializeThread;

  public Radar(String name, int index)
  {
    this.name = name;
    this.index = index;
    Logger.log("New Radar: name=" + name + " index=" + this.index, 4);
  }

  /**
   * Initialize this radar: load/create the drivers, the preprocessors etc.
   */
  public void initialize(Configurator conf) throws ModuleInitialisationError
  {
    Logger.log("Radar:initialize", 1);
    // load/create driver
    driverClassName = conf.getProperty("RadarDriver" + index);
    String heartbeatClassName = conf.getProperty("RadarHeartbeat" + index);
    long period = conf.getLongValue("RadarHeartbeatPeriod" + index);
    allDataIsStored = conf.getBooleanValue("RadarStoreData" + index);
    Logger.log("Storing: " + conf.getProperty("RadarStoreData" + index), 4);
    // When not storing everything, the value "false" stores nothing; any other value is parsed
    // into data type indices by StorableData.toDataIndexArray.
    if (!allDataIsStored)
    {
      if (conf.getProperty("RadarStoreData" + index).equals("false"))
      {
        storedData=null;
        Logger.log("Storing no data for radar: "+index, 1);
      }
      else
      {
        storedData = StorableData.toDataIndexArray(conf.getProperty("RadarStoreData" + index));
      }
    }
    try
    {
      Logger.log("Loading driver: " + driverClassName + "," + index, 1);
      // The class needs a no-argument constructor; any failure in this block, such as an unknown
      // class, a failed cast or a configure error, is rethrown as ModuleInitialisationError.
      driver = (Driver) (Class.forName(driverClassName).newInstance());
      //configure before initializing!!
      Logger.log("driver.configure: " + driverClassName+ "," + index, 4);
      // configure() sets the radar index, the radar reference and the measurement types
      // synchronously, before the background thread starts.
      driver.configure(conf, index);
      //asynchronously initialize the driver
      BackgroundInitializer initializer = new BackgroundInitializer(conf);
      initializeThread = new Thread(initializer, "Background initialization");
      // initialize() does not wait for the driver; errors from driver.initialize are only logged
      // by the thread, never thrown to this caller.
      initializeThread.start(); 
      // init stuff
      heartbeat = (Heartbeat) (Class.forName(heartbeatClassName).newInstance());
      heartbeat.setPeriod(period);
      heartbeat.setPriority(Thread.MAX_PRIORITY);
      Logger.log("CONSTRUCTED: Heartbeat (" + heartbeatClassName + ")");
      // The same Heartbeat also supplies the storage interval in start() and the value of
      // getHeartbeatPeriod().
      driver.setHeartbeat(heartbeat);

    }
    catch (Exception e)
    {
      throw new ModuleInitialisationError("Failed to load " + driverClassName
              + " for Radar " + name + ", index= " + index + "\n\t" + e);
    }

    // add configured preprocessors
    String preProcClass = conf.getProperty("RadarPreProcessor" + index);
    String preProcProperties = conf.getProperty("RadarPreProcessorProperties" + index);
    // Kept in its own try so the error message names the preprocessor class instead of the driver
    // class.
    try
    {
      PreProcessor p = PreProcessorFactory.createPreProcessor(preProcClass, preProcProperties);
      driver.setPreProcessor(p);
    }
    catch (Exception e)
    {
      throw new ModuleInitialisationError("Failed to load " + preProcClass
              + " for Radar " + name + ", index= " + index + "\n\t" + e);
    }
  }
  
  /**
   * Runs driver.initialize on the thread created in initialize(); any Exception is caught and
   * logged, so the thread ends normally and start() can still join it.
   */
  private class BackgroundInitializer implements Runnable
  {
     private Configurator conf;

    public BackgroundInitializer(Configurator conf)
    {
      super();
      this.conf=conf;
    }
  
     @Override
     public void run() {
       try
       {
        driver.initialize(conf);
        Logger.log("Successfully initialized driver "+driver.getClass().getName());
       }
       catch (Exception e)
       {
         Logger.log("Error initializing driver: "+e);
       }
     }
  }
  
  public String getDriverName(){
    return driverClassName;
  }

  /*
   * Return whether this radar measures the specified data type
   */
  public boolean isForRadar(int dataType)
  {
    // Linear scan over the driver's types; returns false when the driver offers none.
    for (int i = 0; i < driver.getAvailableMeasurementTypes().length; i++)
    {
      if (driver.getAvailableMeasurementTypes()[i] == dataType)
      {
        return true;
      }
    }
    return false;
  }

  /*
   * Give all measurement names stored or processed by ProcessingModules this
   * radar can give access to
   */
  public void getAvailableMeasurementNames(Vector v)
  {
    // Appends to the caller's vector and logs every element it then holds, including entries that
    // were already in it.
    driver.getAvailableMeasurementNames(v);
    for (int i = 0; i < v.size(); i++)
    {
      Logger.log("Starting" + (String) v.elementAt(i));
    }

  }

  /**
   * Returns the data types of the data that is stored for this radar
   * @return the data types
   */
  public String[] getStoredMeasurementNames()
  {
    // Mirrors getStoredMeasurementTypes(): null when nothing is configured to be stored.
    int[] types = getStoredMeasurementTypes();
    if (types == null)
    {
      return null;
    }
    else
    {
      String[] names = new String[types.length];
      for (int i = 0; i < types.length; i++)
      {
        names[i] = StorableData.getName(types[i]);
      }
      return names;
    }
  }
  
  public int[] getStoredMeasurementTypes()
  {
    Logger.log("Getting stored data for radar:" + index);
    // When all data is stored, the driver's own array is returned.
    if (allDataIsStored)
    {
      return driver.getAvailableMeasurementTypes();
    }
    else
    {
     return storedData;
    }
  }

  public String[] getAvailableMeasurementNames()
  {
    // Built once, so later changes to the driver's types are not reflected.
    if (this.availableMeasurementNames == null)
    {
      Vector v = new Vector();
      getAvailableMeasurementNames(v);
      this.availableMeasurementNames = this.trimDataTypeList(v);
    }
    return this.availableMeasurementNames;
  }

  private String[] trimDataTypeList(Vector dataTypes)
  {
    String dataType;
    for (int i = 0; i < dataTypes.size(); i++)
    {
      dataType = (String) dataTypes.elementAt(i);
      // For each position i, later copies of the same name are removed one by one until indexOf
      // finds none; e.g. ["b","a","b"]: i=0 removes index 2, giving ["b","a"], which sorts to
      // ["a","b"].
      for (int j = dataTypes.indexOf(dataType, i + 1); j != -1; j = dataTypes.indexOf(
              dataType, i + 1))
      {
        dataTypes.remove(j);
      }
    }
    String[] lResult = new String[dataTypes.size()];
    for (int i = 0; i < lResult.length; i++)
    {
      lResult[i] = (String) dataTypes.elementAt(i);
    }
    // Sorted after removing duplicates, in natural String order; the passed vector itself has been
    // shortened.
    Arrays.sort(lResult);
    for (int i = 0; i < lResult.length; i++)
    {
      Logger.log("Starting lResult" + lResult[i]);
    }
    return lResult;
  }

  public String getAdditionalProperties()
  {
    return driver.getAdditionalProperties();
  }

  public Driver getDriver()
  {
    return this.driver;
  }

  public String getSensorType()
  {
    return driver.getSensorType();
  }
  
  public String getHardwareVersion()
  {
    return driver.getHardwareVersion();
  }  

  public void setName(String newName)
  {
    name = newName;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Return whether this Radar is of the type indicated by the driverClassName
   *
   * @param driverClassName the specified driverClassName
   * @return the result of the test
   */
  public boolean isType(String driverClassName)
  {
    // Stays false both when the class cannot be loaded and when the driver is not an instance of
    // it.
    boolean result = false;
    try
    {
      result = (Class.forName(driverClassName)).isInstance(driver);
    }
    catch (Exception e)
    {
    }
    return result;
  }

  public void start()
  {
    // Blocks until the background initialization has finished.
    Logger.log("Starting radar:" + index);
    // the driver starts on what its background initialize() read
    try { initializeThread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    // setup the storages if the storageAndRetrievalModule is available
    if (ModuleManager.getStorageAndRetrievalModule() != null)
    {
      // Both branches use the heartbeat period as the storage interval; here stored names are
      // mapped back to type indices with getTypeFromName.
      if (allDataIsStored)
      {
        String[] dATypeNames = getAvailableMeasurementNames();
        Logger.log("Setting up storage for: " + dATypeNames.length
                + " measurement types");
        for (int dataTypeIndex = 0; dataTypeIndex < dATypeNames.length; dataTypeIndex++)
        {
          Logger.log("    measurement type:" + dATypeNames[dataTypeIndex]);
          ModuleManager.getStorageAndRetrievalModule().setStorageInterval(index,
                                                                          StorableData.getTypeFromName(dATypeNames[dataTypeIndex]),
                                                                          heartbeat.getPeriod());
        }
      }
      else
      {
        if (storedData != null)
        {
          Logger.log("Setting up storage for: " + storedData.length + " measurement types");
          for (int dataTypeIndex = 0; dataTypeIndex < storedData.length; dataTypeIndex++)
          {
            Logger.log("    measurement type:" + storedData[dataTypeIndex]);
            ModuleManager.getStorageAndRetrievalModule().setStorageInterval(index,
                                                                          storedData[dataTypeIndex],
                                                                          heartbeat.getPeriod());
          }
        }
      }
    }
    else
    {
      Logger.log("Null storage and retrieval module");
    }

    // Started last, after the storage intervals are in place.
    driver.start();
  }

  public void stop()
  {
    driver.stop();
  }

  public boolean isInitialising()
  {
    return driver.isInitialising();
  }

  public boolean isAlive()
  {
    return driver.isAlive();
  }

  public float getTemperature()
  {
    return driver.getTemperature();
  }

  public long getHeartbeatPeriod()
  {
    return heartbeat.getPeriod();
  }

  public void handleError()
  {
    totalNrOfCommunicationErrors++;
  }

  /*
   * Stores or discards the data according to the configuration
   */
  public void handleMeasurement(StorableData d)
  {
    // Every measurement is counted and sent to the listeners, invalid ones included, before the
    // storage decision.
    totalNrOfMeasurements++;
    if (!d.isValid())
    {
      totalNrOfInvalidMeasurements++;
    }
    fireNewMeasurement(d);
    // Either everything is stored, or only types listed in storedData; the break stores a
    // measurement once even if its type is listed twice.
    if (allDataIsStored)
    {
      ModuleManager.getStorageAndRetrievalModule().addMeasurement(d);
    }
    else
    {
      if (storedData != null)
      {
        for (int i = 0; i < storedData.length; i++)
        {
          if (storedData[i] == d.getType())
          {
            ModuleManager.getStorageAndRetrievalModule().addMeasurement(d);
            break;
          }
        }
      }
    }
  }

  public void handleMeasurements(StorableData[] datas)
  {

  }

  public synchronized void addMeasurementListener(MeasurementListener l)
  {
    Logger.log("adding measurement listener for radar:" + index, 1);
    measurementListeners.addElement(l);
    Logger.log("listeners size:" + measurementListeners.size(), 4);
  }

  public synchronized void removeMeasurementListener(MeasurementListener l)
  {
    measurementListeners.removeElement(l);
  }

  /**
   * Listeners are called in order of registration, on the thread that reported the measurement.
   */
  protected void fireNewMeasurement(StorableData d)
  {
    for (int i = 0; i < measurementListeners.size(); i++)
    {
      ((MeasurementListener) measurementListeners.elementAt(i)).newMeasurement(d);
    }
  }

  public ReflectionDiagram getReflectionDiagram()
  {
    Logger.log("Getting Raw ReflectionDiagram", 4);
    return driver.getReflectionDiagram();
  }

  /*
   * Returns the reflectiondiagram for specified range
   * @param from range in meters
   */
  public ReflectionDiagram getReflectionDiagram(float from)
  {
    Logger.log("Getting ReflectionDiagram", 4);
    return driver.getReflectionDiagram(from);
  }

  /*
   * Returns the reflectiondiagram for specified range
   * @param raw if true raw data else normal data
   */
  public ReflectionDiagram getReflectionDiagram(boolean raw)
  {
    Logger.log("Getting ReflectionDiagram", 4);
    return driver.getReflectionDiagram(raw);
  }
  
  /**
   * Any Exception from the driver becomes an error text containing the command and the message, so
   * callers get a String instead of an exception.
   */
  public String executeCommand(String command)
  {
    String result;
    try
    {
      result = driver.executeCommand(command);
    }
    catch (Exception e)
    {
      result = "Error occurred during execution of given command '"+command+"' : "+e.getMessage();
    }
    return result;
  }

}
