/*
 * Answers local ZeroMQ requests for radar status, a system reboot or a reset of configuration
 * files, all on a background thread. initialize reads the port from the configuration and starts
 * the thread. run then loops: it receives a request, picks a handler by substring match on the raw
 * text, and turns the handler's string map into a JSON reply. Each handler returns a map with a
 * "status" entry, and the three request handlers also set "type". Handlers read radar counters
 * through ModuleManager or run system commands and wait for their exit codes.
 */
package nl.dralevan.wgs.frontend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.display.DisplayModule;
import nl.dralevan.wgs.radar.Radar;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.radar.driver.Flexline;

import org.zeromq.ZMQ;

/**
 * Frontend interface for status information
 * This thread implements zeromq
 * 
 */
public class StatusForm implements Runnable, ConfiguratorStrings
{
  private boolean running = false;
  /**
   * Read in initialize before the thread starts, then appended to the bind address in run, so it
   * is set before run uses it.
   */
  private String statusFormPort;
  private Map<String, Integer> dataType =new HashMap<String,Integer>();

  public StatusForm() {				
  }
  
  public void initialize(Configurator conf) throws ModuleInitialisationError
  {
    running = true;
    statusFormPort=conf.getProperty("ElementStatusFormPort");
    Thread listener = new Thread(this);
    listener.setPriority(Thread.MAX_PRIORITY);
    listener.start();
  }

  @Override
  public void run()
  {
    // A REP socket must strictly alternate recv and send, so each loop pass sends exactly one
    // reply before the next recv.
    ZMQ.Context context = ZMQ.context(1);
    //  Socket to receive requests
    ZMQ.Socket socket = context.socket(ZMQ.REP);
    // Bound on the loopback address: reboot and reset are for this machine's web front end only.
    socket.bind("tcp://127.0.0.1:"+statusFormPort);
    Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    while (!Thread.currentThread().isInterrupted()) {
      Map<String, String> result = new HashMap<>();

      //  Wait for next request from client
      byte[] reply = socket.recv();
      // The request is decoded with the platform default charset and is never parsed as JSON, only
      // searched for substrings.
      String id = new String(reply);
      
      // "type" must appear somewhere, then statusGet is tested before statusReboot and
      // statusReset, so text holding several names takes the first. For example
      // {"type":"statusGet"} goes to getStatus, and {"foo":1} gives MissingMessageType.
      if (id.toString().contains("type")){
        if (id.toString().contains("statusGet")) {
          result=getStatus();
        }
        else if (id.toString().contains("statusReboot")) {
	  result=getReboot();				
        }
        else if (id.toString().contains("statusReset")){
          result=getReset();
        }
        else{
          result=noMsgTypVal();
        }
      } else {
        result=noMsgTypKey();
      }
      
      // HashMap.toString gives {k=v, k2=v2}, and every "=" becomes ":", so Gson's lenient parse
      // reads it as an object. For example {status=true, vals={"sysComm":"OK"}} becomes
      // {"status":"true","vals":{"sysComm":"OK"}}, with vals nested.
      String str = (result.toString()).replaceAll("=",":");	
      JsonElement je = new JsonParser().parse(str).getAsJsonObject();
      // No pretty printing is set on the builder, so the reply is compact JSON, with HTML
      // characters left unescaped.
      String prettyJsonString = gson.toJson(je);
      String response = prettyJsonString;
      socket.send(response.getBytes(), 0);
    }
    // Reached only once this thread is interrupted and the loop ends.
    socket.close();
    context.term();
  }

  /**
  * returns the status of the wgs data
  **/
  public Map<String, String> getStatus()
  {
    // only the first radar is reported
    int index = 0;
    // These lookups sit outside the try, so an exception here is not turned into a status false
    // reply.
    RadarModule rm = ModuleManager.getRadarModule();    
    Radar radar = rm.getRadarAt(index); 
    Map<String, String> mReply = new HashMap<>();

    Map<String, String> vals = new HashMap<> ();
    try {
      // Alive wins over initialising, and a radar that is neither stays ERROR. For example, alive
      // false and initialising true gives INIT.
      String commStat = "ERROR";
      if (rm.getRadarAt(index).isType("nl.dralevan.wgs.radar.driver.Flexline")) {
        Flexline fl = ((Flexline) radar.getDriver());

      }

      if ( rm.getRadarAt(index).isAlive() ) {
        commStat = "OK";
      } else if ( rm.getRadarAt(index).isInitialising() ) {
        commStat = "INIT";
      }
      vals.put("sysComm", String.valueOf(commStat));
      vals.put("sysMeas", String.valueOf(rm.getRadarAt(index).totalNrOfMeasurements));
      // Counts invalid measurements and communication errors together, so 3 invalid and 2 errors
      // gives "5".
      vals.put("sysInva", String.valueOf(rm.getRadarAt(index).totalNrOfInvalidMeasurements + rm.getRadarAt(index).totalNrOfCommunicationErrors));		

      // Stored as a JSON string, which the text rewrite in run later reads back as a nested
      // object.
      mReply.put("vals",new Gson().toJson(vals));
      mReply.put("status", "true");		

    } catch (Exception e) {

      mReply.put("status", "false");
    }
    mReply.put("type", "statusGet");
    return mReply;
  }

  /**
  * handles requested reboot of wgs unit
  **/
  public Map<String, String> getReboot()
  {
    Map<String, String> mReply = new HashMap<>();

    DisplayModule disp = ModuleManager.getDisplayModule();
    if (disp != null) {
      // Broadcast before the command runs, so the display shows the message even if the reboot
      // fails.
      disp.broadcast("Rebooting...");
    }
    try {
      // An IOException from exec, when the command cannot start, is caught below and reported as
      // rebootError.
      Process proc = Runtime.getRuntime().exec("/sbin/reboot");  

      boolean e = false;
      int rValue = -1;
      // Calls waitFor until it returns the exit code.
      while (!e) {
        try {
          rValue = proc.waitFor();
          e = true;
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        }
      }
      // Exit code 0 gives rebooting, and any other code gives rebootError.
      if (rValue!=0){
        mReply.put("status", "rebootError");
      } else {
        mReply.put("status", "rebooting");
      }
    } catch (Exception e) {
      mReply.put("status", "rebootError");
    }
    mReply.put("type", "statusReboot");			
    return mReply;
  }

  /**
  * handles requested reset of the wgs (and/or radar[-connection]) configuration
  **/
  public Map<String, String> getReset()
  {
    Map<String, String> mReply = new HashMap<>();

    // Each code starts at -1, so any copy that never runs or never finishes leaves a non-zero
    // value and gives resetError.
    int rValue = -1;
    int rValue2 = -1;
    int rValue3 = -1;
    String cmdStr="";
    try {
      // Uses the first line of the file, and a missing file throws into the outer catch with every
      // code still -1.
      String type = getSetting("/opt/dralevan/config/systemType");
      cmdStr = "cp /opt/dralevan/config/wgs.default /opt/dralevan/config/wgs.properties";
      Logger.log("Command:" + cmdStr);
      // exec with a single string splits it on whitespace and runs cp directly, without a shell.
      Process proc = Runtime.getRuntime().exec(cmdStr);  
      boolean exc = false;	
      while (!exc) {
        try {
          rValue = proc.waitFor();
          exc = true;
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        }
      }
      if(proc != null) {
        try {
          // Closes the child's pipes once it has exited so their handles are released.
          proc.getInputStream().close();
          proc.getOutputStream().close();
          proc.getErrorStream().close();
        } catch (IOException e) {
          Logger.log("Exception closing wgs.properties streams: " + e);
        }
      }	
      // Only these three types also restore the radar defaults; any other type sets both remaining
      // codes to 0, so the first copy alone decides the result.
      if (new String("wdi").equals(type) || new String("wdo").equals(type) || new String("do2").equals(type) ){
        cmdStr = "cp /opt/dralevan/config/radcandir.default /opt/dralevan/config/radcandir.ini";
        Logger.log("Command:" + cmdStr);
        Process proc2 = Runtime.getRuntime().exec(cmdStr);  
        exc = false;	
        while (!exc) {
          try {
            rValue2 = proc2.waitFor();
            exc = true;
          } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
          }
        }
        if(proc2 != null) {
          try {
            proc2.getInputStream().close();
            proc2.getOutputStream().close();
            proc2.getErrorStream().close();
          } catch (IOException e) {
            Logger.log("Exception closing radcandir.ini streams: " + e);
          }
        }	
        cmdStr = "cp /opt/dralevan/config/radcan.default /opt/dralevan/config/radcan.conf";
        Logger.log("Command:" + cmdStr);
        Process proc3 = Runtime.getRuntime().exec(cmdStr);  
        exc = false;	
        while (!exc) {
          try {
            rValue3 = proc3.waitFor();
            exc = true;
          } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
          }
        }
        if(proc3 != null) {
          try {
            proc3.getInputStream().close();
            proc3.getOutputStream().close();
            proc3.getErrorStream().close();
          } catch (IOException e) {
            Logger.log("Exception closing radcan.conf streams: " + e);
          }
        }	
      } else { 		
        rValue2 = 0;
        rValue3 = 0;
      }
    } catch(Exception e) {
      // Codes set before the failure are kept, so if the first copy returned 0 and the second exec
      // threw, rValue2 stays -1 and the reply is resetError.
      Logger.log("Exception during file copy:" + e.getMessage());
      e.printStackTrace();
    }

    if (rValue == 0 && rValue2 == 0 && rValue3 == 0) {
      mReply.put("status", "reseted");
    } else {			
      Logger.log("Error during file copy: " + rValue + " " + rValue2 + " " + rValue3);
      mReply.put("status", "resetError");
    }
    mReply.put("type", "statusReset");			
    return mReply;
  }

  /**
  * handles error message
  **/
  public Map<String, String> noMsgTypVal()
  {
    // This error reply and the one below carry no "type" key, only a status.
    Map<String, String> mReply = new HashMap<> ();
    mReply.put("status", "InvalidMessageTypeValue");
    return mReply;
  }

  /**
  * handles error message
  **/
  public Map<String, String> noMsgTypKey()
  {
    Map<String, String> mReply = new HashMap<> ();
    mReply.put("status", "MissingMessageType");
    return mReply;
  }

  public String getDebugString()
  {
    // Falls back to Object.toString, the class name with a hash code.
    return this.toString();
  }

  public boolean isOK()
  {
    return true;
  }

  public void stop()
  {

  }

  /*
  * handles reading of setting
  * @param: property
  * @return: value of requested property
  **/
  private String getSetting(String property) throws FileNotFoundException, IOException {		
    // Reads only the first line of the file at this path, and an empty file returns null, which
    // matches none of the types in getReset.
    BufferedReader br = new BufferedReader(new FileReader(property));
    String setting = br.readLine();
    br.close();
    return setting;
  }


}
