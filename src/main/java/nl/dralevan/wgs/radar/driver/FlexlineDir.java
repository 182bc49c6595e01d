/*
 * Receives slope data for one radar on a single configured ZMQ port and decodes each message with
 * DralevanEncoder. It forwards elements 1 to 3 of the decoded spectral values as a type-2
 * SpectralValue. initialize parses the port and gets a receiver from ZMQReceiverPool, start
 * registers this listener and stop removes it. Timeouts set the flag behind isAlive and restart
 * the receiver once they exceed restartTimeOut.
 */
package nl.dralevan.wgs.radar.driver;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.distribution.DralevanEncoder;
import nl.dralevan.wgs.radar.Driver;

public class FlexlineDir extends Driver implements ZMQListener {
  // Timeout management
  private ZMQReceiver receiver;
  private boolean hasTimedOut = false;
  /**
   * Returned unchanged by getHardwareVersion.
   */
  private String version = "20200721";
  
  // Configuration parameters
  private String defaultSlopePort="5040";
  
  private String defaultSystemType = "WDI";
  
  private volatile boolean initialisingRadar=true;

  private String systemType = "Unknown";
  
  // Configuration parameters
  private String port = "";
  private int portInt = 0;
  private int timeOut = 1000;
    
  // Driver params
  private int restartTimeOut = 120000;
  /**
   * Lists types 0 and 2, while newZMQMessage builds readings of type 2 only.
   */
  private int[] defaultMeasurementTypes = {
    0,   // wave height
    2    // slope
  };

  //**************************************************************************
  //* CONSTRUCTORS
  //**************************************************************************
  public FlexlineDir() {
    this.measurementTypes = defaultMeasurementTypes;
  }
    
  //**************************************************************************
  //* INITIALIZATION
  //**************************************************************************
  public void initialize(Configurator config) throws ModuleInitialisationError {
    initialisingRadar=true;
    // Retrieve default and required properties
    systemType = config.getProperty("systemType", defaultSystemType);    

      port = config.getProperty("radcanDirPort_hslope",  defaultSlopePort);
      Logger.log("Slope port: " + port, 3);
    
    // A non-numeric port becomes ModuleInitialisationError and leaves initialisingRadar true.
    try {
      // Interpret properties
      portInt = Integer.parseInt(port);
    } catch (Exception e) {
      Logger.log(e, 0);
      throw new ModuleInitialisationError("Error initialising FlexlineDir: error parsing properties");
    }
    receiver = ZMQReceiverPool.getInstance().getReceiver(portInt, timeOut);
    Logger.log("**-> initialized FlexlineDir for systemType = "+systemType, 1);
    initialisingRadar = false;
  }

  //**************************************************************************
  //* CLASS METHODS
  //**************************************************************************
  public String getSensorType() {
    return systemType;
  }
  
  public String getHardwareVersion() {
    return version;
  }
  
  public void newZMQMessage(TimeStampedMessage msg) {
    // Decoding uses this radar's index and the receiver's timestamp, and the new reading keeps the
    // decoded timestamp.
    StorableData decoded = DralevanEncoder.decode(msg.getMessage(), radarIndex, msg.getTimeStamp());
    Logger.log("New ZMQ message timestamp:"+msg.getTimeStamp(), 4);
    if (decoded == null) {
      Logger.log("ZMQ message has null data", 0);
      radar.handleError();
      return;
    }
    // Cleared before the values are read, so a message that fails below still counts as proof of
    // life for isAlive.
    hasTimedOut = false;
    // Extract slope data from values 1..3
    float[] data = new float[3];
    // Expects a SpectralValue with at least four values and skips element 0. A shorter array
    // throws ArrayIndexOutOfBoundsException and a different type throws ClassCastException, both
    // out of this callback.
    data[0] = (((SpectralValue) decoded).getValues())[1];
    data[1] = (((SpectralValue) decoded).getValues())[2];
    data[2] = (((SpectralValue) decoded).getValues())[3];
    // The reading gets a new three-element array, not the decoded one, so it holds exactly values
    // 1, 2 and 3.
    SpectralValue reading = new SpectralValue(2, radarIndex, data, decoded.getTimeStamp());
    radar.handleMeasurement(reading);
  }
  
  public void handleTimeOut(long timedOutMillis) {
    Logger.log("ZMQ timeout occurred after "+timedOutMillis+" ms", 3);
    hasTimedOut = true;
    // Init ZMQ Receiver in case of a long timeout
    if (timedOutMillis > restartTimeOut) {
      Logger.log("Restarting ZMQ receiver", 1);
      receiver.restart();
    }
  }
  
  public void start() {
    // The receiver is fetched again from the pool, so start relies on initialize having set
    // portInt.
    receiver = ZMQReceiverPool.getInstance().getReceiver(portInt, timeOut);
    receiver.addZMQListener(this);
    Logger.log("Starting radar: " + port + "," + radarIndex, 0);
    Logger.log("              : " + receiver, 0);
  }
  
  public void stop() {
    // The null check covers stop running before any receiver was assigned.
    if (receiver != null) receiver.removeZMQListener(this);
    Logger.log("Stopping radar: " + port + "," + radarIndex, 4);
  }
  
  public String getProperties() {
    return port;
  }
  
  public String getAdditionalProperties() {
    return "" + timeOut;
  }
  
  public String executeCommand(String command) {
	    return null;  
	  }

   public boolean isAlive() {
     return !hasTimedOut;
   }
   
   public boolean isInitialising() {
     return initialisingRadar;
   }
}
