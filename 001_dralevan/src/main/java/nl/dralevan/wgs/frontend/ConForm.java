/*
 * Runs a ZeroMQ request/reply server on the loopback interface that lets a local front end read
 * and replace the distribution subscriptions. initialize fills the name-to-code table, reads the
 * port and starts a thread running run. run routes each request by substring to getSubsConf or
 * setSubsConf and turns the returned string map into JSON. getSubsConf describes each distributor
 * as a format, a list of data names and an address. setSubsConf takes that description as a
 * snapshot, removes every distributor, and rebuilds them from the request, sorting data names into
 * up to four radar indexes by system type; on failure resetSubsConf rebuilds the snapshot with the
 * same sorting rules.
 */
package nl.dralevan.wgs.frontend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.distribution.AegirEncoder;
import nl.dralevan.wgs.distribution.DistributionModule;
import nl.dralevan.wgs.distribution.Distributor;
import nl.dralevan.wgs.distribution.FGTIEncoder;
import nl.dralevan.wgs.distribution.KMAEncoder;
import nl.dralevan.wgs.distribution.DralevanEncoder;
import nl.dralevan.wgs.distribution.SESAMEncoder;
import nl.dralevan.wgs.distribution.SirimEncoder;
import nl.dralevan.wgs.radar.RadarModule;

import org.zeromq.ZMQ;

/**
 * Frontend module for handling configuration forms.
 * 
 */
public class ConForm implements Runnable, ConfiguratorStrings{
    private boolean     running = false;
    private String      conFormPort;
    /**
     * Maps the data names used in requests to the numeric data codes passed to distributors. It is
     * empty until loadDataTypes runs, which initialize does before starting the server thread.
     */
    private Map<String, Integer> dataType = new HashMap<String, Integer>();    
    /**
     * IMU names always go to the radar index 1 group, whatever the system type, because the IMU
     * test in the sorting chains comes before any system-type test.
     */
    private List<String> imuData = Arrays.asList("heaveIMU", "roll" , "pitch", "yaw");   
    /**
     * Height names accepted by the sorting chains. They go to the WHT group (index 0) for wht, wwl
     * and wdi, and to the WWL group (index 2) for wob, wb2, wdo and do2, except H, H1, H5 and H10,
     * which go to WHT there. Every entry has a code in dataType, so lookups for them never return
     * null.
     */
    private List<String> heightData = Arrays.asList("Czz5" ,"WTBH" ,"WTBT" ,"Czz10" ,"Hm0" ,"M0" ,"M0_M" ,"Hm0_M" ,"Tm02" ,"Tm02_M" ,"TE0" ,"TE1" , "TE1_M" ,"TE2" ,"HTE3" ,"Fp" , "Fp_M" ,"AV10_H" ,"HS7" ,"Tm0_1" , "Tm0_1_M" ,"H1_3" ,"TH1_3" , "H1_10" ,"H1_50" ,"T1_3" , "GGH" ,"GGT" ,"AG2" , "SPGH" ,"SPGT" ,"Hmax" , "Tmax" ,"THmax","HCM", "Nwt_zP" ,"Ndlr_H" , "Ngd_zP" ,"Nu_z" ,"Nv_z" , "Nd_z" ,"Ni_z","H","H1","H5","H10"
                                        );
    /**
     * Direction names, used only for wdi (index 1) and for wdo/do2 (index 3). Under any other
     * system type they match no branch and are dropped.
     */
    private List<String> directionData = Arrays.asList("slope" ,"Th010" ,"S0bh10" ,"Th0" ,"S0bh"
                                        ,"Th0_B1" ,"Th0_B2","Th0_B3" , "Th0_B4" , "S0bh_B1" ,"S0bh_B2","S0bh_B3" , "S0bh_B4"); 
    
    /**
     * The order matters: the code table must be filled and the port read before the thread starts,
     * because run and the set and restore methods use both.
     */
    public void initialize(Configurator c) throws ModuleInitialisationError{
        running = true;
        loadDataTypes();
        conFormPort = c.getProperty("ElementConFormPort");      
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        
    }

    /**
     * Main running function, answers requests for the current subscriptions and sets new subscriptions
     */
    public void run(){
    	int wht = 0;
    	int wdi = 1;
    	int wwl = 2;
    	int wb2 = 1;
    	int wdo = 3;
    	String defaultMessageType = "wht";
    	// Read once when the thread starts, with wdi as the default. Every later request uses this
    	// value, so a changed systemType is only seen by a new thread.
    	String currentSettings = ModuleManager.getConfigurator().getProperty("systemType","wdi");
        
    	ZMQ.Context context1 = ZMQ.context(1); 
        //  Socket to talk to server 
        ZMQ.Socket responder = context1.socket(ZMQ.REP);       
        // Bound on the loopback address: clock and network settings are for this machine's web front end only.
        responder.bind("tcp://127.0.0.1:"+conFormPort);       
    	
        Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    	// Serves one request per pass. A REP socket must answer each receive with exactly one send
    	// before it can receive again, which is why every branch below yields a reply map.
    	while(!Thread.currentThread().isInterrupted()){    		
    		Map<String, String> reply= new HashMap<String,String>(); 
    		byte[] messageRaw2 = responder.recv(); 
    		// Decoded with the platform default charset.
    		String jsonRaw = new String(messageRaw2);  
    		try{
    		// Routing is by substring over the whole raw text, not by reading the type field. A
    		// message containing subsConfGet anywhere is treated as a get, even if it also
    		// contains subsConfSet, and a message must contain the text type somewhere to be
    		// routed at all.
    		if(jsonRaw.contains("type")){
	    		if(jsonRaw.contains("subsConfGet")){
	    			reply = getSubsConf(currentSettings);
	    		}
	    		else if (jsonRaw.contains("subsConfSet")){
	    			reply = setSubsConf(jsonRaw,currentSettings);
	    		}
	    		else{
	    			reply = noMsgTypVal();
	    		}
    		}
    		else{
    			reply = noMsgTypKey();
    		}
    		}catch(RuntimeException e){
    			reply = new HashMap<String,String>();
    			reply.put("status", "InternalError");
    		}
    		// Map.toString gives text like {status=true, type=subsConfGet}; swapping each '=' for
    		// ':' gives {status:true, type:subsConfGet}, which Gson's lenient parser accepts with
    		// unquoted keys and values. Every '=' is replaced, including any inside a value.
    		String json   = reply.toString().replaceAll("=",":");
    		String jsonSend = gson.toJson(new JsonParser().parse(json).getAsJsonObject()); 	//Turns the map string into a real json-object and prints it in a readable way
    		byte[] sendJson = jsonSend.getBytes();   	
    		responder.send(sendJson,0);	
    	}
    	
        // Reached only after the thread is interrupted; stop does not interrupt it.
        responder.close(); 
        context1.term(); 
    }
    
    /**
     * Builds one description per distributor: the encoder class mapped to a format name, the data
     * codes mapped back to names, and the quoted address. setSubsConf also uses this output as its
     * restore snapshot, so it must stay parseable as a SubSetReq.
     */
    public Map<String, String>  getSubsConf(String currentSettings){   	
        Map<String, String> reply= new HashMap<String,String>();
        Map<String, String> subscription = new HashMap<String, String>();
        List<String> allSubs = new ArrayList<String>();
        List<String> subData = new ArrayList<String>();	//Making list for all distributors, 
		DistributionModule distrMod = ModuleManager.getDistributionModule();
        // The error reply's type here is confSensGet, not subsConfGet.
        if (distrMod == null) {
            reply.put("status", "NoDistributionModule");		//Returns error
            reply.put("type", "confSensGet");
            return reply;
        }
        Vector<Distributor> allDistri = distrMod.getDistributors();     
        RadarModule radMod = ModuleManager.getRadarModule();      
        for(int distrCount = 0; distrCount < allDistri.size(); distrCount++){
        	String name = ((Distributor)allDistri.get(distrCount)).getName();
        	String address = "\"" + ((Distributor)allDistri.get(distrCount)).getAddress() + "\"";
        	int radId = ((Distributor)allDistri.get(distrCount)).getRadarIndex();
        	String format = null;
        	// The first matching encoder class wins. An encoder of any other class gives the
        	// unquoted text null, which the JSON step reads as a JSON null.
        	if (((Distributor)allDistri.get(distrCount)).getEncoder() instanceof DralevanEncoder)
        		format = "Dralevan";
        	else if (((Distributor)allDistri.get(distrCount)).getEncoder() instanceof SESAMEncoder)
        		format = "SESAM";
        	else if (((Distributor)allDistri.get(distrCount)).getEncoder() instanceof KMAEncoder)
        		format = "KMA";
        	else if (((Distributor)allDistri.get(distrCount)).getEncoder() instanceof FGTIEncoder)
        		format = "FGTI";
        	else if (((Distributor)allDistri.get(distrCount)).getEncoder() instanceof AegirEncoder)
        		format = "Aegir";
        	else if (((Distributor)allDistri.get(distrCount)).getEncoder() instanceof SirimEncoder)
        		format = "Sirim";
        	else
        		format = "null";
        	String radName = radMod.getRadarAt(((Distributor)allDistri.get(distrCount)).getRadarIndex()).getName();
        	
    		// Turns each data code into the name the front end uses. Heave gets a name chosen by
    		// system type and radar index, so that setSubsConf can route it back to the same
    		// index.
    		for(int count = 0; count <= ((Distributor)allDistri.get(distrCount)).getDataTypes().length-1; count++){   						
    			String dataName = StorableData.getName(((Distributor)allDistri.get(distrCount)).getDataTypes()[count]);
    			// For wob/wb2, radar index 0 is reported as heaveRadar and any other index as
    			// heaveWOB.
    			if(dataName.equals("heave") && (currentSettings.equals("wob") || currentSettings.equals("wb2"))) {  
					if(((Distributor)allDistri.get(distrCount)).getRadarIndex() == 0){	//Checks which radar the heave data comes from
						subData.add("heaveRadar");
					} else{
						subData.add("heaveWOB");
					}
				} else if(dataName.equals("heave") && currentSettings.equals("wdi")) {  
					if(((Distributor)allDistri.get(distrCount)).getRadarIndex() == 0){
						subData.add("heave");
					} else{
						subData.add("heaveDIR");
					}
				} else if(dataName.equals("heave") && (currentSettings.equals("wdo") || currentSettings.equals("do2"))) {  
					if(((Distributor)allDistri.get(distrCount)).getRadarIndex() == 0){
						subData.add("heaveRadar");
					} else if (((Distributor)allDistri.get(distrCount)).getRadarIndex() == 2){
						subData.add("heaveWOB");
					} else if (((Distributor)allDistri.get(distrCount)).getRadarIndex() == 3){
						subData.add("heaveDIR");
					}
				} else if(dataName.equals("H1/3")){
					subData.add("H1_3");
				} else if(dataName.equals("TH1/3")){
					subData.add("TH1_3");
				} else if(dataName.equals("H1/10")){
					subData.add("H1_10");
				} else if(dataName.equals("H1/50")){
					subData.add("H1_50");
				} else if(dataName.equals("T1/3")){
					subData.add("T1_3");
				} else {
					subData.add(dataName);
				}
        	}  	
			// subscription and subData are reused for every distributor, so they are turned into a
			// string here and cleared at the end of the pass. Clearing them before toString would
			// lose the entry.
			subscription.put("format", format);
			subscription.put("data", Arrays.toString(subData.toArray()));
			subscription.put("addr", address);
			allSubs.add(subscription.toString());	
			subData.clear();
			subscription.clear();
        }
        reply.put("allSubs", Arrays.toString(allSubs.toArray()).replaceAll("=", ":"));
		reply.put("status", "true");
		reply.put("type", "subsConfGet");
        return reply;
    }
    
    /**
     * Replaces the whole subscription set in four steps: take a snapshot, remove all distributors,
     * parse the request, rebuild. Each failure after the removal calls resetSubsConf before
     * replying, so that the snapshot is put back.
     */
    public Map<String, String> setSubsConf(String message, String currentSettings){
        Map<String, String> reply= new HashMap<String,String>();
        int count = 0;
		DistributionModule distrMod = ModuleManager.getDistributionModule();
        if (distrMod == null) {
            reply.put("status", "NoDistributionModule");		//Returns error
            // The error reply's type here is confSensSet, not subsConfSet.
            reply.put("type", "confSensSet");
            return reply;
        }
        // The snapshot is taken before anything is removed. The whole reply map is serialised, and
        // its allSubs key is what the SubSetReq parse picks up later.
        String oldConfUrl = getSubsConf(currentSettings).toString().replaceAll("=", ":");  	//Current subscriptions, used to restore on failure
        Vector<Distributor> allDistri = distrMod.getDistributors();
        // Removal runs from the last index down, so indexes not yet visited stay valid if removing
        // a distributor shrinks the same vector.
        for(count = allDistri.size()-1; count >= 0; count--){
        	String name = ((Distributor)allDistri.get(count)).getName();				//Delete all the subscriptions, later a reset can be done when needed
        	distrMod.removeDistributor(name);    
        }   	
        SubSetReq subs = null;
        Gson gson = new GsonBuilder().disableHtmlEscaping().create(); 
        try{
        	Type type = new TypeToken<SubSetReq>() {}.getType();
            subs = gson.fromJson(message, type);
        }
		catch(Exception msgFormat){			//Returns if the message was not correctly formatted, resets to previous subscriptions
			resetSubsConf(oldConfUrl, currentSettings);
			reply.put("type", "subsConfSet");
			reply.put("status", "WrongMessageFormat");
			return reply;
		};
    	
        // A request without subscriptions ends with the snapshot restored, not with an empty set.
        if(subs.hasSubs() == false){
        	resetSubsConf(oldConfUrl, currentSettings);
        	reply.put("status", "NoSubscriptionsFoundinRequest");
        	reply.put("type", "subsConfSet");
        	return reply;
        	}
    	List<Subscriptions> distributors = subs.allSubs;        
        try{
		    // Each subscription can create up to four distributors with the same address and
		    // encoder, one per non-empty group. The last initialize argument is the group's radar
		    // index: 0 for WHT, 1 for WDI, 2 for WWL and 3 for DO.
		    for(int distCount = 0; distCount < distributors.size(); distCount++){
		    	String   trueAddress    = distributors.get(distCount).addr;
			    // A missing format or data field throws a NullPointerException here or in the loop
			    // below, which the outer catch reports as ErrorReadingSubscriptionDetails.
			    String   encoderName    = distributors.get(distCount).format.toLowerCase();
			    // interval is 0 for every distributor built here.
			    long     interval       = 0;
			    List<Integer> dataListWHT = new ArrayList<Integer>();
			    List<Integer> dataListWDI = new ArrayList<Integer>();
			    List<Integer> dataListWWL = new ArrayList<Integer>();
			    List<Integer> dataListDO = new ArrayList<Integer>();
			    // Each name goes to the first branch it matches, so branch order decides its
			    // group, and names that match no branch are dropped without error. Example with
			    // wob and data [heaveRadar, Hm0, H1, heaveWOB]: heaveRadar adds 0 to WHT; Hm0
			    // reaches the WOB height branch and adds 102 to WWL; H1 hits the four-height
			    // branch and adds 148 to WHT; heaveWOB adds 0 to WWL. The result is WHT [0, 148]
			    // at index 0 and WWL [102, 0] at index 2.
			    for(int count2 = 0; count2 < distributors.get(distCount).data.size(); count2++){
			    	if(distributors.get(distCount).data.get(count2).equals("heaveRadar") || distributors.get(distCount).data.get(count2).equals("heave")){
			    		dataListWHT.add(0);												// 0 = Wave height heave!
			    	} else if (imuData.contains((distributors.get(distCount).data.get(count2)))){										//Here check if the types are IMU possible types
			    		dataListWDI.add(dataType.get(distributors.get(distCount).data.get(count2)));
			    	} else if(distributors.get(distCount).data.get(count2).equals("heaveDIR") && currentSettings.equals("wdi")){
			    		dataListWDI.add(0);
			    	} else if(distributors.get(distCount).data.get(count2).equals("heaveWOB")){
			    		dataListWWL.add(0);
    				} else if(distributors.get(distCount).data.get(count2).equals("heaveDIR") && (currentSettings.equals("wdo") || currentSettings.equals("do2"))){
	                    dataListDO.add(0);
			    	} else if(heightData.contains(distributors.get(distCount).data.get(count2)) && (currentSettings.equals("wht") || currentSettings.equals("wwl"))){//If block test for WHT and WWL height List
			    		dataListWHT.add(dataType.get(distributors.get(distCount).data.get(count2)));
			    												  
			    	} else if(((distributors.get(distCount).data.get(count2).equals("H")) || (distributors.get(distCount).data.get(count2).equals("H1")) || (distributors.get(distCount).data.get(count2).equals("H5")) || (distributors.get(distCount).data.get(count2).equals("H10")))  && (currentSettings.equals("wob") || currentSettings.equals("wb2"))) {
			    		dataListWHT.add(dataType.get(distributors.get(distCount).data.get(count2)));				//Explicitly needed for height measurement in WHT bringing only 4 heights
			    	} else if(heightData.contains(distributors.get(distCount).data.get(count2)) && (currentSettings.equals("wob")|| currentSettings.equals("wb2"))){  //If block test for WOB
			    		dataListWWL.add(dataType.get(distributors.get(distCount).data.get(count2)));
			    		
			    	} else if(distributors.get(distCount).data.get(count2).equals("Ngd_zP") && currentSettings.equals("wdi")){
			    		dataListWDI.add(dataType.get(distributors.get(distCount).data.get(count2)));
			    	} else if(heightData.contains(distributors.get(distCount).data.get(count2)) && currentSettings.equals("wdi")){ 			//Only heights from the height list will be presented, others will be deleted
		    			dataListWHT.add(dataType.get(distributors.get(distCount).data.get(count2)));
		    		} else if(directionData.contains(distributors.get(distCount).data.get(count2)) && currentSettings.equals("wdi")){ //Only directions from the direction list will be presented, others will be deleted
		    			dataListWDI.add(dataType.get(distributors.get(distCount).data.get(count2)));
			    	} else if(((distributors.get(distCount).data.get(count2).equals("H")) || (distributors.get(distCount).data.get(count2).equals("H1")) || (distributors.get(distCount).data.get(count2).equals("H5")) || (distributors.get(distCount).data.get(count2).equals("H10")))  && (currentSettings.equals("wdo") || currentSettings.equals("do2"))) {
			    		dataListWHT.add(dataType.get(distributors.get(distCount).data.get(count2)));				//Explicitly needed for height measurement in WHT bringing only 4 heights
			    	} else if(heightData.contains(distributors.get(distCount).data.get(count2)) && (currentSettings.equals("wdo") || currentSettings.equals("do2"))){  //If block test for WDO!
			    		dataListWWL.add(dataType.get(distributors.get(distCount).data.get(count2)));
			    		
					} else if(directionData.contains(distributors.get(distCount).data.get(count2)) && (currentSettings.equals("wdo") || currentSettings.equals("do2"))){ //Only directions from the direction list will be presented, others will be deleted
						dataListDO.add(dataType.get(distributors.get(distCount).data.get(count2)));
								    												            
			    	}

			    }
			    // The boxed codes are copied into an int array for initialize. A null code would
			    // throw while unboxing, and the outer catch would report it.
			    if(!dataListWHT.isEmpty()){
			    	int[] convertedListWHT = new int[dataListWHT.size()];
				    for(int count2 = 0; count2 < dataListWHT.size() ; count2++){
				    	convertedListWHT[count2 ] = (int)dataListWHT.get(count2);
				    }
					try{
					    Distributor     distributor;
					    distributor = null;   
					    distributor = distrMod.createDistributor();
						// initialize and updateDistributor share one try, so a failure in either
						// restores the snapshot and skips the remaining subscriptions. Any
						// distributors already created for this request are dropped too, because
						// resetSubsConf first removes all distributors.
						distributor.initialize(trueAddress, convertedListWHT, encoderName, interval, 0);
		                distrMod.updateDistributor(distributor);        
					} catch(Exception init){
			        	resetSubsConf(oldConfUrl, currentSettings);
			        	reply.put("type", "subsConfSet");
			        	reply.put("status", "ErrorInitializingDistributor");
			        	return reply;
			        }
			    }
			    // Same steps as the WHT block, for radar index 1.
			    if(!dataListWDI.isEmpty()){
			    	int[] convertedListWDI = new int[dataListWDI.size()];
				    for(int count2 = 0; count2 < dataListWDI.size() ; count2++){
				    	convertedListWDI[count2 ] = (int)dataListWDI.get(count2);
				    }
					
					try{
					    Distributor     distributor;
					    distributor = null;   
					    distributor = distrMod.createDistributor();
						distributor.initialize(trueAddress, convertedListWDI, encoderName, interval, 1);         
		                distrMod.updateDistributor(distributor);   
					}catch(Exception init){
			        	resetSubsConf(oldConfUrl, currentSettings);
			        	reply.put("type", "subsConfSet");
			        	reply.put("status", "ErrorInitializingDistributor");
			        	return reply;
					}
			    }
			    // Same steps as the WHT block, for radar index 2.
			    if(!dataListWWL.isEmpty()){
			    	int[] convertedListWWL = new int[dataListWWL.size()];
				    for(int count2 = 0; count2 < dataListWWL.size() ; count2++){
				    	convertedListWWL[count2 ] = (int)dataListWWL.get(count2);							
				    }
					try{
					    Distributor     distributor;
					    distributor = null;   
					    distributor = distrMod.createDistributor();
						distributor.initialize(trueAddress, convertedListWWL, encoderName, interval, 2);
		                distrMod.updateDistributor(distributor);   
					} catch(Exception init){
			        	resetSubsConf(oldConfUrl, currentSettings);
			        	reply.put("type", "subsConfSet");
			        	reply.put("status", "ErrorInitializingDistributor");
			        	return reply;
			        }
			    }	
			    // Same steps as the WHT block, for radar index 3.
			    if(!dataListDO.isEmpty()){
			    	int[] convertedListDO = new int[dataListDO.size()];
				    for(int count2 = 0; count2 < dataListDO.size() ; count2++){
				    	convertedListDO[count2 ] = (int)dataListDO.get(count2);
				    	
				    }

					try{
					    Distributor     distributor;
					    distributor = null;   
					    distributor = distrMod.createDistributor();
						distributor.initialize(trueAddress, convertedListDO, encoderName, interval, 3);
		                distrMod.updateDistributor(distributor);   
					} catch(Exception init){
			        	resetSubsConf(oldConfUrl, currentSettings);
			        	reply.put("type", "subsConfSet");
			        	reply.put("status", "ErrorInitializingDistributor");
			        	return reply;
			        }
			    }			    
			}
		}catch (Exception e){
			resetSubsConf(oldConfUrl, currentSettings);
			reply.put("type", "subsConfSet");
			reply.put("status", "ErrorReadingSubscriptionDetails");
			return reply;
		}
		// Success is reported only after every subscription has been processed without an
		// exception.
		reply.put("type", "subsConfSet");
        reply.put("status", "true"); 
        return reply;
    }
    
    /**
     * Rebuilds distributors from a getSubsConf snapshot string, using the same sorting as
     * setSubsConf. The two chains must stay in step so that a restore recreates the groups the
     * snapshot describes. Unlike setSubsConf, this method ignores distributor failures and carries
     * on with the rest.
     */
    public void resetSubsConf(String message, String currentSettings){
        int count = 0;
		// There is no null check on the module here; callers only reach this method after
		// setSubsConf has found the module.
		DistributionModule distrMod = ModuleManager.getDistributionModule();
        Vector<Distributor> allDistri = distrMod.getDistributors();
        for(count = 0; count < allDistri.size(); count++){
           	String name = ((Distributor)allDistri.get(count)).getName();
           	distrMod.removeDistributor(name);
        }
        SubSetReq subs = null;
        Gson gson = new GsonBuilder().disableHtmlEscaping().create(); 
        Type type = new TypeToken<SubSetReq>() {}.getType();
        // A parse failure here is not caught in this method. The RuntimeException reaches run's
        // catch, and the client gets InternalError.
        subs = gson.fromJson(message, type);
        if(subs.hasSubs() == false) return;													//Nothing to restore when the old configuration had no distributors
	    List<Subscriptions> distributors = subs.allSubs;  
	    int count2 = 0;
	    for(int count3 = 0; count3 <distributors.size(); count3++){
	    	String   trueAddress    = distributors.get(count3).addr;
		    long     interval       = 0;
	    	String encoderName = distributors.get(count3).format.toLowerCase();
			List<Integer> dataListWHT = new ArrayList<Integer>();
			List<Integer> dataListWDI = new ArrayList<Integer>();
			List<Integer> dataListWWL = new ArrayList<Integer>(); 
			List<Integer> dataListDO = new ArrayList<Integer>();
		    // The sorting matches setSubsConf branch for branch, including the first-match order
		    // and the silent dropping of unmatched names.
		    for(count2 = 0; count2 < distributors.get(count3).data.size(); count2++){
		   		if(distributors.get(count3).data.get(count2).equals("heaveRadar") || distributors.get(count3).data.get(count2).equals("heave")){
		    		dataListWHT.add(0);															// 0 = Wave height heave!
		    	} else if (imuData.contains((distributors.get(count3).data.get(count2)))){							//Here check if the types are IMU possible types
		    		dataListWDI.add(dataType.get(distributors.get(count3).data.get(count2)));
		    	} else if(distributors.get(count3).data.get(count2).equals("heaveDIR") && currentSettings.equals("wdi")){
		    		dataListWDI.add(0);
		    	} else if(distributors.get(count3).data.get(count2).equals("heaveWOB")){
		    		dataListWWL.add(0);
				} else if(distributors.get(count3).data.get(count2).equals("heaveDIR") && (currentSettings.equals("wdo") || currentSettings.equals("do2"))){
                    dataListDO.add(0);
		    	} else if(heightData.contains(distributors.get(count3).data.get(count2)) && (currentSettings.equals("wht") || currentSettings.equals("wwl"))){//If block test for WHT and WWL height List
		    		dataListWHT.add(dataType.get(distributors.get(count3).data.get(count2)));
		    												  
		    	} else if(((distributors.get(count3).data.get(count2).equals("H")) || (distributors.get(count3).data.get(count2).equals("H1")) || (distributors.get(count3).data.get(count2).equals("H5")) || (distributors.get(count3).data.get(count2).equals("H10")))  && (currentSettings.equals("wob") || currentSettings.equals("wb2"))) {
		    		dataListWHT.add(dataType.get(distributors.get(count3).data.get(count2)));				//Explicitly needed for height measurement in WHT bringing only 4 heights
		    	} else if(heightData.contains(distributors.get(count3).data.get(count2)) && (currentSettings.equals("wob") || currentSettings.equals("wb2"))){  //If block test for WOB
		    		dataListWWL.add(dataType.get(distributors.get(count3).data.get(count2)));
		    		
		    	} else if(distributors.get(count3).data.get(count2).equals("Ngd_zP") && currentSettings.equals("wdi")){
		    		dataListWDI.add(dataType.get(distributors.get(count3).data.get(count2)));
		    	} else if(heightData.contains(distributors.get(count3).data.get(count2)) && currentSettings.equals("wdi")){ 			//Only heights from the height list will be presented, others will be deleted
	    			dataListWHT.add(dataType.get(distributors.get(count3).data.get(count2)));
	    		} else if(directionData.contains(distributors.get(count3).data.get(count2)) && currentSettings.equals("wdi")){ //Only directions from the direction list will be presented, others will be deleted
	    			dataListWDI.add(dataType.get(distributors.get(count3).data.get(count2)));
		    	} else if(((distributors.get(count3).data.get(count2).equals("H")) || (distributors.get(count3).data.get(count2).equals("H1")) || (distributors.get(count3).data.get(count2).equals("H5")) || (distributors.get(count3).data.get(count2).equals("H10")))  && (currentSettings.equals("wdo") || currentSettings.equals("do2"))) {
		    		dataListWHT.add(dataType.get(distributors.get(count3).data.get(count2)));				//Explicitly needed for height measurement in WHT bringing only 4 heights
		    	} else if(heightData.contains(distributors.get(count3).data.get(count2)) && (currentSettings.equals("wdo") || currentSettings.equals("do2"))){  //If block test for WDO!
		    		dataListWWL.add(dataType.get(distributors.get(count3).data.get(count2)));
		    		
				} else if(directionData.contains(distributors.get(count3).data.get(count2)) && (currentSettings.equals("wdo")|| currentSettings.equals("do2"))){ //Only directions from the direction list will be presented, others will be deleted
					dataListDO.add(dataType.get(distributors.get(count3).data.get(count2)));
							    												            
		    	}
	    					    
		    }
		    if(!dataListWHT.isEmpty()){
		    	int[] convertedListWHT = new int[dataListWHT.size()];		    
			    for(int count4 = 0; count4 < dataListWHT.size() ; count4++){
			    	convertedListWHT[count4 ] = (int)dataListWHT.get(count4);
			    }
				// Failures are swallowed so that one bad entry does not stop the rest of the
				// snapshot from being restored.
				try{
				    Distributor     distributor;
				    distributor = null;   
				    distributor = distrMod.createDistributor();
					distributor.initialize(trueAddress, convertedListWHT, encoderName, interval, 0);
	                distrMod.updateDistributor(distributor);        
				} catch(Exception init){
				}
		    }
		    if(!dataListWDI.isEmpty()){
		    	int[] convertedListWDI = new int[dataListWDI.size()];
			    for(int count4 = 0; count4 < dataListWDI.size() ; count4++){
			    	convertedListWDI[count4 ] = (int)dataListWDI.get(count4);
			    }
				try{
				    Distributor     distributor;
				    distributor = null;   
				    distributor = distrMod.createDistributor();
					distributor.initialize(trueAddress, convertedListWDI, encoderName, interval, 1);         
	                distrMod.updateDistributor(distributor);   
				}catch(Exception init){
				}
		    }
		    if(!dataListWWL.isEmpty()){
		    	int[] convertedListWWL = new int[dataListWWL.size()];
			    for(int count4 = 0; count4 < dataListWWL.size() ; count4++){
			    	convertedListWWL[count4 ] = (int)dataListWWL.get(count4);
			    }
				try{
				    Distributor     distributor;
				    distributor = null;   
				    distributor = distrMod.createDistributor();
					distributor.initialize(trueAddress, convertedListWWL, encoderName, interval, 2);
	                distrMod.updateDistributor(distributor);   
				} catch(Exception init){
				}
		    }
		    if(!dataListDO.isEmpty()){
		    	int[] convertedListDO = new int[dataListDO.size()];
			    for(int count4 = 0; count4 < dataListDO.size() ; count4++){
			    	convertedListDO[count4 ] = (int)dataListDO.get(count4);
				}
				try{
				    Distributor     distributor;
				    distributor = null;   
				    distributor = distrMod.createDistributor();
					distributor.initialize(trueAddress, convertedListDO, encoderName, interval, 3);
	                distrMod.updateDistributor(distributor);   
				} catch(Exception init){
				}
		    }		    
			
	    }
        return;

    }
    
    /**
     * Reply for a message that does not contain the text type anywhere.
     */
    public Map<String, String>  noMsgTypKey(){
        Map<String, String> reply= new HashMap<String,String>();
	    reply.put("status", "MissingMessageType");
        return reply;
    }
    
    /**
     * Reply when type is present but neither handler name appears in the message.
     */
    public Map<String, String> noMsgTypVal(){
        Map<String, String> reply= new HashMap<String,String>();
	    reply.put("status", "InvalidMessageTypeValue");
    	return reply;
    }
    
	/**
	 * Echoes the request's type value into the reply; run does not call this method.
	 */
	public Map<String, String> noMsgVal(Map<String, String> jsonMessage){
        Map<String, String> reply= new HashMap<String,String>();
	    reply.put("type", jsonMessage.get("type"));
	    reply.put("status", "MessageContainsNoValues");
    	return reply;
	}  
    
    /**
     * Returns only the first line of the file, or null if the file is empty.
     */
    private String getSetting(String settingsFileName) throws FileNotFoundException, IOException{
        BufferedReader br = new BufferedReader(new FileReader(settingsFileName));
        String line = br.readLine();
        br.close(); 
        return line;
    }
    
    /**
     * Overwrites the file with the given text, without adding a line ending.
     */
    private void storeSetting(String settingsFileName, String settings) throws IOException{
        BufferedWriter bw = new BufferedWriter(new FileWriter(settingsFileName, false)); //Append set to false!
        bw.write(settings);
        bw.close();
       
    }
    
    public String generateResponse(String elementRequest){
        return "test";
    }
    
    public String getDebugString(){
        return this.toString();    
    }
    
    public boolean isOK(){
        return true;
    }

    /**
     * Empty: it does not interrupt the server thread, so run keeps serving.
     */
    public void stop(){
    	
    }
    
    /**
     * Returns true as soon as one sample is neither NaN nor Float.MAX_VALUE, which is treated as a
     * no-data marker. For example [MAX_VALUE, NaN, 1.5] gives true, while an array of markers
     * only, or an empty array, gives false.
     */
    public boolean hasValidData(SpectralValue value) {
        boolean foundValidData = false;
        float[] values = value.getValues();
        for (int i = 0; i < values.length; i++) {
            float sample = values[i];
            if (sample != Float.MAX_VALUE && !Float.isNaN(sample)) {
                foundValidData = true;
                break;
            }
        }
        return foundValidData;
    }
    /**
     * Fills dataType. Keys are case-sensitive and must match the names in imuData, heightData and
     * directionData. Both Heave and heave map to 0, the same code the sorting chains add directly
     * for heave names. The codes fall in three bands: 0–12, 101–176 and 1001–1023.
     */
    public void loadDataTypes(){    	
    	dataType.put("Heave",0);
    	dataType.put("heave",0);
    	dataType.put("heave3",1);
    	dataType.put("slope",2);
    	dataType.put("heavexy",3);
    	dataType.put("hslope",4);
    	dataType.put("Czz5",5);
    	dataType.put("WTBH",6);
    	dataType.put("WTBT",7);
    	dataType.put("AG",8);
    	dataType.put("A1",9);
    	dataType.put("B1",10);
    	dataType.put("A2",11);
    	dataType.put("B2",12);
    	dataType.put("Czz10",101);
    	dataType.put("Hm0",102);
    	dataType.put("M0",103);
    	dataType.put("M0_M",104);
    	dataType.put("Hm0_M",105);
    	dataType.put("Tm02",106);
    	dataType.put("Tm02_M",107);
    	dataType.put("TE0",108);
    	dataType.put("TE1",109);
    	dataType.put("TE1_M",110);
    	dataType.put("TE2",111);
    	dataType.put("HTE3",112);
    	dataType.put("Fp",113);
    	dataType.put("Fp_M",114);
    	dataType.put("AV10_H",115);
    	dataType.put("HS7",116);
    	dataType.put("Tm0_1",117);
    	dataType.put("Tm0_1_M",118);
    	dataType.put("H1_3",119);
    	dataType.put("TH1_3",120);
    	dataType.put("H1_10",121);
    	dataType.put("H1_50",122);
    	dataType.put("T1_3",123);
    	dataType.put("GGH",124);
    	dataType.put("GGT",125);
    	dataType.put("AG2",126);
    	dataType.put("SPGH",127);
    	dataType.put("SPGT",128);
    	dataType.put("Hmax",129);
    	dataType.put("Tmax",130);
    	dataType.put("THmax",131);
    	dataType.put("HCM",132);
    	dataType.put("Nwt_zP",133);
    	dataType.put("M0_C",134);
    	dataType.put("Hm0_C",135);
    	dataType.put("M0_S",136);
    	dataType.put("Hm0_S",137);
    	dataType.put("Ndlr_H",138);
    	dataType.put("Ngd_zP",139);
    	dataType.put("Nu_z",140);
    	dataType.put("Nv_z",141);
    	dataType.put("Nd_z",142);
    	dataType.put("Ni_z",143);
    	dataType.put("H10",144);
    	dataType.put("Lat",145);
    	dataType.put("Lon",146);
    	dataType.put("H",147);
    	dataType.put("H1",148);
    	dataType.put("H5",149);
    	dataType.put("H10b",150);
    	dataType.put("Ws10",151);
    	dataType.put("Ws1",152);
    	dataType.put("Wd10",153);
    	dataType.put("Wd1",154);
    	dataType.put("Wsg1",155);
    	dataType.put("Wdg1",156);
    	dataType.put("Tp",157);
    	dataType.put("Wsg10",158);
    	dataType.put("Wdg10",159);
    	dataType.put("H15",160);
    	dataType.put("Tout1",161);
    	dataType.put("Tgap1",162);
    	dataType.put("Th0",163);
    	dataType.put("S0bh",164);
    	dataType.put("Th010",165);
    	dataType.put("S0bh10",166);
    	dataType.put("Th0_B1",167);
    	dataType.put("S0bh_B1",168);
    	dataType.put("Th0_B2",169);
    	dataType.put("S0bh_B2",170);
    	dataType.put("Th0_B3",171);
    	dataType.put("S0bh_B3",172);
    	dataType.put("Th0_B4",173);
    	dataType.put("S0bh_B4",174);
    	dataType.put("HTE1",175);
    	dataType.put("HTE2",176);
    	
    	dataType.put("Ws",1001);
    	dataType.put("Wd",1002);
    	dataType.put("Vheave",1003);
    	dataType.put("Dup",1004);
    	dataType.put("Ddown",1005);
    	dataType.put("Eup",1006);
    	dataType.put("Edown",1007);
    	dataType.put("Epup",1008);
    	dataType.put("Epdown",1009);
    	dataType.put("Radcan",1010);
    	dataType.put("RDgr1",1011);
    	dataType.put("RDgr2",1012);
    	dataType.put("Raw1",1013);
    	dataType.put("Raw2",1014);
    	dataType.put("Temp",1015);
    	dataType.put("Pressure",1016);
    	dataType.put("Tmeasurement",1017);
    	dataType.put("Error",1018);
    	dataType.put("Delay",1019);
    	// These four keys back imuData, so each of them resolves to a code in the 1020–1023 range
    	// for the radar index 1 group.
    	dataType.put("heaveIMU",1020);
    	dataType.put("roll",1021);
    	dataType.put("pitch",1022);
    	dataType.put("yaw",1023);
    	
    }
}
