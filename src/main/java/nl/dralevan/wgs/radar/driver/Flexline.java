/*
 * Receives wave-height data for one radar over a ZMQ port chosen from the configured system type.
 * Each message is decoded with DralevanEncoder and handed to the radar as a type-0 StorableValue.
 * initialize picks and parses the port and gets a receiver from ZMQReceiverPool; start then
 * registers this driver as listener and stop removes it. Messages clear the timeout flag, timeouts
 * set it, and isAlive reports it. A timeout longer than restartTimeOut also restarts the receiver.
 */
package nl.dralevan.wgs.radar.driver;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.distribution.DralevanEncoder;
import nl.dralevan.wgs.radar.Driver;

public class Flexline extends Driver implements ZMQListener {
  // Timeout management
  private ZMQReceiver receiver;
  /**
   * Set by handleTimeOut and cleared by the next message that decodes to non-null data.
   */
  private boolean hasTimedOut = false;
  
  // Configuration parameters
  private String defaultRadcanPort="5030";  
  private String defaultHeavePort="5041";
  
  private String defaultSystemType = "Unknown";
  
  /**
   * volatile so other threads calling isInitialising see the change; it stays true if initialize
   * throws before its last line.
   */
  private volatile boolean initialisingRadar=true;

  private String systemType = "Unknown";
  
  // Configuration parameters
  private String port = "";
  private int portInt = 0;
  private int timeOut = 1000;
    
  // Driver params
  private int restartTimeOut = 120000;
  /**
   * Only measurement type 0 is listed, the same type every StorableValue gets in newZMQMessage.
   */
  private int[] defaultMeasurementTypes = {
    0   // wave height
  };

  //**************************************************************************
  //* CONSTRUCTORS
  //**************************************************************************
  public Flexline() {
    this.measurementTypes = defaultMeasurementTypes;
  }
  
  private boolean isRadcanType(String systemType) {
    // Matching is exact and case-sensitive, so "WHT" is not a radcan type and falls to the unknown
    // branch in initialize.
    if ("wht".equals(systemType) ||
        "wwl".equals(systemType) ||
        "wb2".equals(systemType)) 
      return true;
    
    return false;
  }
  
  private boolean isHeaveType(String systemType) {
    if ("wdi".equals(systemType) ||
        "wdo".equals(systemType) ||
        "do2".equals(systemType)) 
      return true;
    
    return false;
  }
    
  //**************************************************************************
  //* INITIALIZATION
  //**************************************************************************
  public void initialize(Configurator config) throws ModuleInitialisationError {
    initialisingRadar=true;
    // Retrieve default and required properties
    systemType = config.getProperty("systemType", defaultSystemType);    
    // Heave types read the heave port property. Radcan and unknown types both read the radcan port
    // property and differ only in log level. With the default "Unknown" the level-0 branch runs.
    if (isHeaveType(systemType)) {
      port = config.getProperty("radcanDirPort_heave", defaultHeavePort);
      Logger.log("Heave port: " + port, 3);
    } else if (isRadcanType(systemType)) {
      port = config.getProperty("radcanPort_radcan", defaultRadcanPort);
      Logger.log("Radcan port: " + port, 3);
    } else {
      port = config.getProperty("radcanPort_radcan", defaultRadcanPort);
      Logger.log("Unknown system type: continuing with default radcan port: " + port, 0);
    }
    // A value such as "50a0" or an empty string makes Integer.parseInt throw, which is logged and
    // turned into ModuleInitialisationError.
    try {
      // Interpret properties
      portInt = Integer.parseInt(port);
    } catch (Exception e) {
      Logger.log(e, 0);
      throw new ModuleInitialisationError("Error initialising Flexline: error parsing properties");
    }
    receiver = ZMQReceiverPool.getInstance().getReceiver(portInt, timeOut);
    Logger.log("**-> initialized Flexline for systemType = "+systemType, 1);
    initialisingRadar = false;
  }

  //**************************************************************************
  //* CLASS METHODS
  //**************************************************************************
  public String getSensorType() {
    return systemType;
  }
  
  public String getHardwareVersion() {
    return "ver5000";    
  }
  
  public void newZMQMessage(TimeStampedMessage msg) {
    // Decoding uses this radar's index and the receiver's timestamp, and the outgoing reading
    // keeps the decoded timestamp.
    StorableData decoded = DralevanEncoder.decode(msg.getMessage(), radarIndex, msg.getTimeStamp());
    Logger.log("New ZMQ message timestamp:"+msg.getTimeStamp(), 4);
    if (decoded == null) {
      Logger.log("ZMQ message has null data", 0);
      radar.handleError();
      return;
    }
    hasTimedOut = false;
    // Heave types expect the decoder to return a StorableValue; the other types expect a
    // SpectralValue whose element 2 is taken as wave height. A decoded object of the other kind
    // throws ClassCastException out of this callback.
    if (isHeaveType(systemType)) {
      // Regular wave height measurement
      StorableValue reading = new StorableValue(0, ((StorableValue) decoded).getValue(), radarIndex, decoded.getTimeStamp());
      Logger.log("Storable value extracted = "+((StorableValue) decoded).getValue(), 4);
      radar.handleMeasurement(reading);
    } else if (isRadcanType(systemType)) {
      // Regular wave height measurement
      StorableValue reading = new StorableValue(0, (((SpectralValue) decoded).getValues())[2], radarIndex, decoded.getTimeStamp());
      Logger.log("Spectral value extracted = "+(((SpectralValue) decoded).getValues())[2], 4);
      radar.handleMeasurement(reading);
    } else {
      // Regular wave height measurement
      StorableValue reading = new StorableValue(0, (((SpectralValue) decoded).getValues())[2], radarIndex, decoded.getTimeStamp());
      Logger.log("Spectral value extracted = "+(((SpectralValue) decoded).getValues())[2], 4);
      radar.handleMeasurement(reading);
      }
  }
  
  /**
   * A 1000 ms timeout only marks the driver not alive; a 121000 ms timeout exceeds restartTimeOut
   * (120000) and also restarts the receiver.
   */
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
    // The receiver is fetched from the pool again instead of reusing the one from initialize, so
    // start relies on initialize having set portInt; before that it asks for port 0.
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

  /**
   * True until the first timeout, even when no message has arrived yet.
   */
  public boolean isAlive() {
         return !hasTimedOut;
         }

  public boolean isInitialising() {
         return initialisingRadar;
         }
}
