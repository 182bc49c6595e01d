/*
 * Receives comma-separated messages on a fixed ZMQ port and parses a timestamp and four numbers
 * from each. It passes the numbers to the radar as four StorableValues of types 1020 to 1023 that
 * share one timestamp. initialize fixes the port and gets a receiver from ZMQReceiverPool, start
 * registers this driver as listener and stop removes it. Timeouts set the flag behind isAlive and
 * restart the receiver once they exceed restartTimeOut.
 */
package nl.dralevan.wgs.radar.driver;

import java.util.StringTokenizer;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.radar.Driver;

public class NORSUB extends Driver implements ZMQListener {
  // Timeout management
  private ZMQReceiver receiver;
    private boolean hasTimedOut = false;
  private String version = "20200721";
  
  // Configuration parameters
  private String defaultImuPort="5060";
  
  /**
   * Reported by getSensorType when the configuration has no systemType.
   */
  private String defaultSystemType = "WB2";
  
  private volatile boolean initialisingRadar=true;

  private String systemType = "Unknown";
  
  // Configuration parameters
  private String port = "";
  private int portInt = 0;
  private int timeOut = 1000;
    
  // Driver params
  private int restartTimeOut = 120000;
  /**
   * Lists only 1020, the first of the four types newZMQMessage produces.
   */
  private int[] defaultMeasurementTypes = {
    1020
  };

  //**************************************************************************
  //* CONSTRUCTORS
  //**************************************************************************
  public NORSUB() {
    this.measurementTypes = defaultMeasurementTypes;
  }
  
  //**************************************************************************
  //* INITIALIZATION
  //**************************************************************************
  public void initialize(Configurator config) throws ModuleInitialisationError {
    initialisingRadar=true;
    // Retrieve default and required properties
    systemType = config.getProperty("systemType", defaultSystemType);
    // The port is always the built-in default and no property is read for it, so the parse below
    // only ever sees that constant.
    port = defaultImuPort;
    Logger.log("Slope port: " + port, 3);
    
    try {
      // Interpret properties
      portInt = Integer.parseInt(port);
    } catch (Exception e) {
      Logger.log(e, 0);
      throw new ModuleInitialisationError("Error initialising NORSUB: error parsing properties");
    }
    receiver = ZMQReceiverPool.getInstance().getReceiver(portInt, timeOut);
    Logger.log("**-> initialized FlexlineWDO for systemType = "+systemType,1);
    initialisingRadar = false;
  }
  
  public void reinitialize() {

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
    String decoded = msg.getMessage();
    Logger.log("New ZMQ message timestamp:"+msg.getTimeStamp(), 4);
    if (decoded == null) {
      Logger.log("ZMQ message has null data", 0);
      radar.handleError();
      return;
    }
    // Cleared before parsing, so a message that fails to parse still counts as proof of life for
    // isAlive.
    hasTimedOut = false;
    // Decode the four values of the message
    StringTokenizer st = new StringTokenizer(decoded,",");
    try {
      // Msg format timeStamp,x,y,z,t
      String timeS = st.nextToken();
      // The text timestamp is divided by 1000 and rounded: "12345678" gives 12345.678 and then
      // 12346. The receiver's timestamp is only logged.
      long timeStamp = Math.round(Double.parseDouble(timeS)/1000d);
      float cax = Float.parseFloat(st.nextToken());
      float cay = Float.parseFloat(st.nextToken());
      float caz = Float.parseFloat(st.nextToken());
      float cat = Float.parseFloat(st.nextToken());
      // The values keep message order x, y, z, t and get the consecutive types 1020 to 1023.
      StorableValue readingX = new StorableValue(1020, cax, radarIndex, timeStamp);
      StorableValue readingY = new StorableValue(1021, cay, radarIndex, timeStamp);
      StorableValue readingZ = new StorableValue(1022, caz, radarIndex, timeStamp);
      StorableValue readingT = new StorableValue(1023, cat, radarIndex, timeStamp);
      if (readingX != null && readingY != null && readingZ != null && readingT != null) {
    	  // All four tokens are parsed before the first handleMeasurement, so a message missing a
    	  // value delivers none of them rather than a partial set; the readings go out in order X,
    	  // Y, Z, T.
    	  radar.handleMeasurement(readingX);
    	  radar.handleMeasurement(readingY);
    	  radar.handleMeasurement(readingZ);
    	  radar.handleMeasurement(readingT);
    	  Logger.log("NORSUB data",4);
      } else {
        radar.handleError();
        Logger.log("No NORSUB data",1);
      }
    } catch (Exception e) {
      // Parse errors are only logged; the radar's handleError is not called.
      Logger.log("Exception: "+e, 0);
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
