/*
 * Serves a status endpoint for this machine's web front end over a ZeroMQ request/reply socket and
 * answers each request with a JSON object. initialize reads the port from the configurator and
 * starts a thread. That thread's run loop receives a request, picks a handler by searching the raw
 * text for keywords, and sends back the handler's map as JSON. The handlers report radar counters,
 * version files, times and a sensor reading, reboot the machine, or restore default configuration
 * files by copying them. Each reply map carries a status key.
 */
package nl.dralevan.wgs.frontend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.display.DisplayModule;
import nl.dralevan.wgs.radar.Radar;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.radar.driver.RadCan;
import nl.dralevan.wgs.radar.driver.RadcanDir;

import org.zeromq.ZMQ;

public class StatusForm implements Runnable, ConfiguratorStrings {

	private boolean running = false;
	private String statusFormPort;
	private Map<String, Integer> dataType = new HashMap();
	
	/**
	 * The port is read before the thread starts, so run always sees it set. Priority 3 places the
	 * thread below Java's default priority of 5.
	 */
	public void initialize(Configurator configurator) throws ModuleInitialisationError {
		running = true;
		statusFormPort = configurator.getProperty("ElementStatusFormPort");
		Thread sfThread = new Thread(this);
		sfThread.setPriority(3);
		sfThread.start();
	}

	@Override
	public void run() {
		// A REP socket forces strict alternation: each recv must be answered by exactly one send
		// before the next request can be read, which is why every branch below produces a map.
		ZMQ.Context context = ZMQ.context(1);
		ZMQ.Socket socket = context.socket(ZMQ.REP);
		// Bound on the loopback address: reboot and reset are for this machine's web front end only.
		socket.bind("tcp://127.0.0.1:"+statusFormPort);
		
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		
		while (!Thread.currentThread().isInterrupted()) {
			// Block until a message is received
			Map<String, String> msg = new HashMap<String, String>();
			// statusGet, statusReboot, statusReset
			byte[] request = socket.recv();
			System.out.println("Recived status request = " + (new String(request)));
			String json_request = new String(request);
			// Matching is a plain substring search on the raw request, not JSON parsing, so the
			// order of tests decides. Text lacking "type" is rejected first, and a request
			// mentioning both statusGet and statusReboot is handled as statusGet.
			if(!json_request.contains("type")) {
				msg = noMsgTypKey();
			}else if(json_request.contains("statusGet")) {
				msg = getStatus();
			}else if(json_request.contains("statusReboot")) {
				msg = getReboot();
			}else if(json_request.contains("statusReset")) {
				msg = getReset();
			}else {
				msg = noMsgTypVal();
			}
			
			// HashMap.toString gives a form like {status=rebooting, type=statusReboot}. Replacing
			// every = with : yields {status:rebooting, type:statusReboot}, which Gson's parser
			// reads as an object despite the unquoted names and values; serialising it again
			// produces quoted JSON.
			String json_ret = msg.toString().replaceAll("=", ":");
			JsonObject jsonObject = (JsonObject)new JsonParser().parse(json_ret).getAsJsonObject();
			
			byte[] reply = gson.toJson(jsonObject).getBytes();
			System.out.println("Config Response = " + gson.toJson(jsonObject));
			socket.send(reply, 0);
		}
		socket.close();
		context.term();
	}
	
	/**
	 * Always queries the radar at index 0. Any exception inside the try, such as a missing version
	 * file or a failure to start the sensor program, abandons the remaining fields, and the reply
	 * then has status false and no vals entry.
	 */
	public Map<String, String> getStatus() {
		
		// defaulting
		int radarID = 0; // default radar
		// ---

		RadarModule radarM = ModuleManager.getRadarModule();
		Radar radar = radarM.getRadarAt(radarID);
		
		
		Map<String, String> map = new HashMap();
		Map<String, String> vals = new HashMap();
		
		try {
			
			// Only a RadCan driver contributes sensTemp; for RadcanDir nothing is added, so that
			// key is absent from vals.
			if(radarM.getRadarAt(radarID).isType("nl.dralevan.wgs.radar.driver.RadCan")) {
				RadCan rcDriver = (RadCan)(RadCan)radar.getDriver();
				vals.put("sensTemp", Float.toString(radarM.getRadarAt(radarID).getTemperature())); 
				
			}else if(radarM.getRadarAt(radarID).isType("nl.dralevan.wgs.radar.driver.RadcanDir")) {
				RadcanDir rcDriver = (RadcanDir)(RadcanDir)radar.getDriver();
			}
			
			vals.put("verHW", getSetting("/opt/dralevan/config/verHW"));
			vals.put("verSB", getSetting("/opt/dralevan/config/verSB"));
			vals.put("verSR", getSetting("/opt/dralevan/config/verSR"));

	        System.out.println("Got Versions!");
	        
			vals.put("lastReb",Objects.toString(ModuleManager.initializationTime)); 
			// currTime is milliseconds since the epoch, taken from Date.getTime at the moment of
			// the request.
			vals.put("currTime",Objects.toString(new Date().getTime()));

            System.out.println("Got Times!");
			// Alive takes precedence over initialising; a radar that is neither reports ERROR.
			String sysCommState = "ERROR";
			if(radarM.getRadarAt(radarID).isAlive()) { sysCommState = "OK";  }
			else if(radarM.getRadarAt(radarID).isInitialising()){ sysCommState = "INIT"; }
            vals.put("sysComm",String.valueOf(sysCommState));
            System.out.println("Got radar status!");
            vals.put("sysMeas",String.valueOf(radarM.getRadarAt(radarID).totalNrOfMeasurements));
            
            // sysInva counts invalid measurements plus communication errors, while sysTOut counts
            // communication errors alone, so those errors appear in both figures.
            vals.put("sysInva",String.valueOf(radarM.getRadarAt(radarID).totalNrOfInvalidMeasurements + 
            		  radarM.getRadarAt(radarID).totalNrOfCommunicationErrors));
            
            vals.put("sysTOut",String.valueOf(radarM.getRadarAt(radarID).totalNrOfCommunicationErrors));
            System.out.println("Got measurment count!");
            
            
            // get sensor data
            String cmdS = "/opt/dralevan/bin/htu21d";
            Process pS = null;
            String sensorTemp = "NA"; 
            String sensorRH = "NA";
            
            pS = Runtime.getRuntime().exec(cmdS);
            BufferedReader sensorReader =
                    new BufferedReader(new InputStreamReader(pS.getInputStream()));
            BufferedReader sensorErrReader =
                    new BufferedReader(new InputStreamReader(pS.getErrorStream()));

            String line = null;
            // The helper's lines look like "Temp : 23.5C" and "RH   : 41.2%"; stripping the label
            // and unit leaves "23.5" and "41.2". A value stays NA if no matching line appears.
            while ((line = sensorReader.readLine()) != null)
            {
            	if(line.contains("Temp : ")) {
            		sensorTemp = line.replace("Temp : ","").replace("C","");
            	}else if(line.contains("RH   : ")) {
            		sensorRH = line.replace("RH   : ","").replace("%","");
            	}
            }
            line = null;
            // any output on stderr marks the sensor reading as failed
            while ((line = sensorErrReader.readLine()) != null)
            {
            	sensorTemp = "Err";
            	sensorRH = "Err";
            }
            
            vals.put("sysTemp",String.valueOf(sensorTemp));
            vals.put("sysHumi",String.valueOf(sensorRH));
			// vals is serialised on its own and stored as a single map value. Status true is set
			// only after every field has been gathered.
			map.put("vals", new Gson().toJson(vals));
			map.put("status", "true");

		}catch(Exception e){
			map.put("status", "false");
			System.out.println("exception!");
			System.out.println(e.getMessage());
		}
		// type is added after the try, so it is present on success and on failure alike.
		map.put("type", "statusGet");
		
		return map;
	}
	
	/**
	 * The message is broadcast only when a display module exists. The reply depends on reboot's
	 * exit code: 0 gives rebooting, while any other code or a failure to start the command gives
	 * rebootError.
	 */
	public Map<String, String> getReboot() {
		
		Map<String, String> map = new HashMap();
		
		DisplayModule disM = ModuleManager.getDisplayModule();
		if (disM!= null) {
			disM.broadcast("Rebooting...");
		}

        try {
        	Process command = Runtime.getRuntime().exec("/sbin/reboot");
        	
        	boolean end = false;
    		int i;
    		i = -1;
    		// After an interruption the loop re-asserts the interrupt flag and calls waitFor
    		// again, so the method does not return until the command has exited.
    		while(end == false) {
    			try {
    				i = command.waitFor();
    				end = true;
    			} catch (InterruptedException e) {
    				Thread.currentThread().interrupt();
    			} 
    		}
    		if(i!=0) {
    			map.put("status", "rebootError");
    		} else {
    			map.put("status", "rebooting");
    		}
        } catch (Exception e) {
            map.put("status", "rebootError");
        }
		map.put("type", "statusReboot");
		return map;
	}
	
	
	/**
	 * Each copy's exit code starts at -1 and becomes 0 only when its cp exits successfully. On
	 * systems other than wdi the two driver codes are forced to 0, so only the wgs.properties copy
	 * counts.
	 */
	public Map<String, String> getReset() {
		
		Map<String, String> map = new HashMap();
		String cmd;
		String nameRead = "";
        int i=-1, dirsi = -1, radcani = -1;
        
		try {
			// The first line of systemType decides whether the driver files are reset. A missing
			// file throws before any copy, leaving i at -1.
			nameRead = getSetting("/opt/dralevan/config/systemType");
			
			Process command;
			cmd = "cp /opt/dralevan/config/wgs.default /opt/dralevan/config/wgs.properties";
			Logger.log("Command:" + cmd);
			// Runtime.exec splits the command on whitespace without a shell, so these paths must
			// contain no spaces.
			command = Runtime.getRuntime().exec(cmd); 
			
			
			boolean end = false;
    		while(end == false) {
    			try {
    				i = command.waitFor();
    				end = true;
    			} catch (InterruptedException e) {
    				Thread.currentThread().interrupt();
    			} 
    		}
    		
    		// Closing the three streams releases the pipes held for the finished process.
    		if(command != null) {
		        try {
		            command.getInputStream().close();
		            command.getOutputStream().close();
		            command.getErrorStream().close();
		        } catch(IOException e) { Logger.log("Exception closing wgs.properties streams: " + e); }
    		}
            
			// Only an exact, case-sensitive match of "wdi" triggers the two driver-file resets.
			if(new String("wdi").equals(nameRead)) {
				cmd = "cp /opt/dralevan/config/radcandir.default /opt/dralevan/config/radcandir.ini";
				Logger.log("Command:" + cmd);
				command = Runtime.getRuntime().exec(cmd);
				end = false;
				dirsi = -1; 
	    		while(end == false) {
	    			try {
	    				dirsi = command.waitFor();
	    				end = true;
	    			} catch (InterruptedException e) {
	    				Thread.currentThread().interrupt();
	    			} 
	    		}
	    		if(command != null) {
			        try {
			            command.getInputStream().close();
			            command.getOutputStream().close();
			            command.getErrorStream().close();
			        } catch(IOException e) { Logger.log("Exception closing radcandir.ini streams: " + e); }
	    		}
	    		
	    		cmd = "cp /opt/dralevan/config/radcan.default /opt/dralevan/config/radcan.conf";
				Logger.log("Command:" + cmd);
				command = Runtime.getRuntime().exec(cmd);
				end = false;
				radcani = -1; 
	    		while(end == false) {
	    			try {
	    				radcani = command.waitFor();
	    				end = true;
	    			} catch (InterruptedException e) {
	    				Thread.currentThread().interrupt();
	    			} 
	    		}
	    		if(command != null) {
			        try {
			            command.getInputStream().close();
			            command.getOutputStream().close();
			            command.getErrorStream().close();
			        } catch(IOException e) { Logger.log("Exception closing radcan.conf streams: " + e); }
	    		}
			}else {
				dirsi = 0;
				radcani = 0;
			}
		}catch(Exception e) {
			Logger.log("Exception during file copy:" + e.getMessage());
			e.printStackTrace();
		}
		
    		
        // Example: wgs.properties copied (i=0), radcandir.ini copy exits 1 (dirsi=1), radcan.conf
        // copied (radcani=0); this logs "0 1 0" and replies resetError.
        if( (i == 0) && (dirsi == 0) && (radcani == 0)) {
        	map.put("status", "reseted");
        } else {
        	Logger.log("Error during file copy: " + i + " " + dirsi + " " + radcani);
            map.put("status", "resetError");
        }
		map.put("type", "statusReset");
		return map;
	}
	
	/**
	 * Used when the request names a type but none of the three known keywords; unlike the command
	 * handlers, it adds no type key.
	 */
	public Map<String, String> noMsgTypVal() {
		
		Map<String, String> map = new HashMap();
		
		map.put("status", "InvalidMessageTypeValue");
		return map;
	}
	
	/**
	 * Used when the request text lacks "type" entirely.
	 */
	public Map<String, String> noMsgTypKey() {
		
		Map<String, String> map = new HashMap();
		
		map.put("status", "MissingMessageType");
		return map;
	}

	public String getDebugString() {
		return this.toString();
	}

	public boolean isOK() {
		return true;
	}

	/**
	 * Does nothing; the loop in run ends only when its own thread is interrupted.
	 */
	public void stop() {}
	
	/**
	 * Returns only the first line without its terminator, or null for an empty file, so each
	 * version or type file must hold its value on line one.
	 */
	private String getSetting(String filePath) throws FileNotFoundException, IOException {
		BufferedReader br;
		br = new BufferedReader(new FileReader(filePath));
		String line = br.readLine();
		br.close();
		return line;
	}
}
