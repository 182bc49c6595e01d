/*
 * Receives slope data for one radar as comma-separated text on a configured ZMQ port. It parses
 * the text directly and passes the radar a type-2 SpectralValue with three values. initialize
 * parses the port and gets a receiver from ZMQReceiverPool, start registers this driver as
 * listener and stop removes it. Timeouts set the flag behind isAlive and restart the receiver once
 * they exceed restartTimeOut.
 */
package nl.dralevan.wgs.radar.driver;

import java.util.StringTokenizer;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.radar.Driver;

public class FlexlineWDO extends Driver implements ZMQListener {
  // Timeout management
  private ZMQReceiver receiver;
  private boolean hasTimedOut = false;
  private String version = "20200721";
  
  // Configuration parameters
  private String defaultSlopePort="5090";
  
  private String defaultSystemType = "do2";
  
  private volatile boolean initialisingRadar=true;

  private String systemType = "Unknown";
  
  // Configuration parameters
  private String port = "";
  private int portInt = 0;
  private int timeOut = 1000;
    
  // Driver params
  private int restartTimeOut = 120000;
  private int[] defaultMeasurementTypes = {
    2    // slope
  };

  //**************************************************************************
  //* CONSTRUCTORS
  //**************************************************************************
  public FlexlineWDO() {
    this.measurementTypes = defaultMeasurementTypes;
  }
    
  //**************************************************************************
  //* INITIALIZATION
  //**************************************************************************
  public void initialize(Configurator config) throws ModuleInitialisationError {
    initialisingRadar=true;
    // Retrieve default and required properties
    systemType = config.getProperty("systemType", defaultSystemType);    

      port = config.getProperty("hslopeCorrPort_hslope",  defaultSlopePort);
      Logger.log("Slope port: " + port, 3);
    
    // A non-numeric port becomes ModuleInitialisationError and leaves initialisingRadar true.
    try {
      // Interpret properties
      portInt = Integer.parseInt(port);
    } catch (Exception e) {
      Logger.log(e, 0);
      throw new ModuleInitialisationError("Error initialising FlexlineWDO: error parsing properties");
    }
    receiver = ZMQReceiverPool.getInstance().getReceiver(portInt, timeOut);
    Logger.log("**-> initialized FlexlineWDO for systemType = "+systemType, 1);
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
    // Extract slope data
    float[] data = new float[3];
    // The raw text is parsed here and not passed through DralevanEncoder.
    String decoded = msg.getMessage();
    Logger.log("New ZMQ message timestamp:"+msg.getTimeStamp(), 4);
    if (decoded == null) {
      Logger.log("ZMQ message has null data", 0);
      radar.handleError();
      return;
    }
    // Cleared before parsing, so even a message that fails to parse counts as proof of life for
    // isAlive.
    hasTimedOut = false;
    // Decode slope data
    StringTokenizer st = new StringTokenizer(decoded,",");
    try {
      // Msg format: timeStamp, value, skipped field, value, value
      String timeS = st.nextToken();
      // The reading's timestamp comes from the text and is rounded to the nearest whole number, so
      // "12.6" becomes 13; the receiver's timestamp is only logged.
      long timeStamp = Math.round(Double.parseDouble(timeS));
      data[0] = Float.parseFloat(st.nextToken());
      // The third field is read and discarded.
      st.nextToken();
      data[1] = Float.parseFloat(st.nextToken());
      data[2] = Float.parseFloat(st.nextToken());
      SpectralValue reading = new SpectralValue(2, radarIndex, data, timeStamp);
      // Reached only after all five fields parse, so a short or malformed message delivers
      // nothing; it is only logged in the catch, and handleError is not called.
      radar.handleMeasurement(reading);
    } catch (Exception e) {
      Logger.log("FlexlineWDO Exception: "+e, 0);
    }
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
