/*
 * Serves a ZeroMQ request/reply endpoint that returns the latest stored values for requested
 * names. initialize() fills the name-to-type-code table, reads the port and then starts a
 * maximum-priority thread running run(). Each request is a JSON array of names, and each name is
 * mapped to a type code and looked up as the last value for node 0 in the storage module. The
 * reply is a JSON object from each name to its value as text, or "NaN" when no value can be given.
 */
package nl.dralevan.wgs.frontend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;

import org.zeromq.ZMQ;

public class Gage implements Runnable, ConfiguratorStrings {
	
	/// ATT /////////////////////////////////////////////////////////////////////////////////
	private boolean running = false;
	private String gagePort;
	/**
	 * Maps request names to the integer type codes passed to getLastValue. Lookups are
	 * case-sensitive, and names missing from the table are answered with "NaN".
	 */
	private Map<String, Integer> dataType = new HashMap<String, Integer>();
	
	/// INIT ////////////////////////////////////////////////////////////////////////////////
	public void initialize(Configurator config) throws ModuleInitialisationError {
		running = true;
		// The table and the port must both be set before start(), because run() reads both.
		// Thread.start() makes these earlier writes visible to the new thread.
		loadDataTypes();
		gagePort = config.getProperty("ElementGagePort");
		Thread gageThread = new Thread(this);
		gageThread.setPriority(Thread.MAX_PRIORITY);
		gageThread.start();
	}
	
	/// GAGE THREAD /////////////////////////////////////////////////////////////////////////
	@Override
	public void run(){
		// Every lookup asks for node 0, because nothing changes this value.
		int node = 0;
		ZMQ.Context context = ZMQ.context(1);
		// A REP socket must alternate between receiving and sending. For that reason every loop
		// pass sends exactly one reply, even for an unreadable request.
		ZMQ.Socket socket = context.socket(ZMQ.REP);
		socket.bind("tcp://*:" + gagePort);
		
		// The storage module is fetched once, when the thread starts, and reused for every
		// request.
		StorageAndRetrievalModule sarModule = ModuleManager.getStorageAndRetrievalModule();
		String tempString = "empty";
		Gson gson = new Gson();
		// The map is reused for every request. Being a HashMap, it gives no fixed key order, and a
		// name repeated in one request appears only once in the reply.
		Map<String, String> returnData = new HashMap<String, String>();
		
		StorableData sd;

		// The interrupt flag is checked only before each blocking recv(). The socket and context
		// are cleaned up only after the loop exits.
		while (!Thread.currentThread().isInterrupted ()) {
			// DEZE REGEL moet er bij, anders verzamelt ie alles uit de vorige rondes
			returnData.clear();  
			
		    // wait for next request from client
		    byte[] request = socket.recv ();
		    
		    // Invalid JSON throws JsonParseException. Valid JSON that is not an array, such as
		    // {"a":1} or 5, throws IllegalStateException from getAsJsonArray(). Both cases become
		    // an empty array, so the reply is {}. The bytes are decoded with the platform default
		    // charset.
		    JsonArray requestedDataArray;
		    try{
		    	requestedDataArray = new JsonParser().parse(new String(request)).getAsJsonArray();
		    }catch(JsonParseException e){
		    	requestedDataArray = new JsonArray();
		    }catch(IllegalStateException e){
		    	requestedDataArray = new JsonArray();
		    }
		    
		    for(int i=0;i<requestedDataArray.size();i++){
		    	JsonElement requestedElement = requestedDataArray.get(i);
		    	// Nested arrays, objects and JSON null are skipped. Numbers and booleans are
		    	// primitives, so they are read as text like "5", which is not in the table and
		    	// yields "NaN".
		    	if(!requestedElement.isJsonPrimitive()){
		    		continue;
		    	}
		    	String requestedName = requestedElement.getAsString();
		    	Integer requestedType = dataType.get(requestedName);
		    	// For example, ["Hm0","foo"]: "Hm0" maps to 102, so getLastValue(102, 0) is
		    	// called. "foo" has no code, so sd stays null and the reply holds "foo":"NaN".
		    	sd = (requestedType == null) ? null : sarModule.getLastValue((int)requestedType, node);
		    	if(sd == null){
		    		tempString = "NaN";
		    	}else{	    	
		    		// Float.MAX_VALUE staat voor een ontbrekende waarde
		    		if(((StorableValue)sd).getValue() == Float.MAX_VALUE){
				    	tempString = "NaN";
				    }else{
				    	// String concatenation gives Java's default decimal text for the value.
				    	tempString = ""+((StorableValue)sd).getValue();
				    }
		    	}
		    	
		    	// A repeated name overwrites its earlier entry with the same result.
		    	returnData.put(requestedName, tempString);
		    }
		    
		    // hier sturen we de gevraagde variabelen terug
		    socket.send(gson.toJson(returnData).getBytes(), 0);
		}
		    
	    // The socket is closed before the context is terminated, because term() waits until its
	    // sockets are closed.
	    socket.close();
	    context.term();
	}

	/// DEBUG ///////////////////////////////////////////////////////////////////////////////
	public String getDebugString(){
		return(this.toString());
	}
	
	/// STATUS //////////////////////////////////////////////////////////////////////////////
	public boolean isOK(){
		// Always returns true, so the gage never makes FrontEndModule.isOK() false.
		return true;
	}
	
	/// THREADMANAGEMENT ////////////////////////////////////////////////////////////////////
	public void stop(){
		
	}
	
	/// GAGE HELPERS ////////////////////////////////////////////////////////////////////////
	public void loadDataTypes(){
		// Each put replaces any earlier entry, so calling this method again leaves the same table.
		// Names must match exactly, so "Hm0" is found but "hm0" is not.
		dataType.put("heave", 0);
		dataType.put("heave3", 1);
		dataType.put("slope", 2);
		dataType.put("heavexy", 3);
		dataType.put("hslope", 4);
		dataType.put("Czz5", 5);
		dataType.put("WTBH", 6);
		dataType.put("WTBT", 7);
		dataType.put("AG", 8);
		dataType.put("A1", 9);
		dataType.put("B1", 10);
		dataType.put("A2", 11);
		dataType.put("B2", 12);
		dataType.put("Czz10", 101);
		dataType.put("Hm0", 102);
		dataType.put("M0", 103);
		dataType.put("M0_M", 104);
		dataType.put("Hm0_M", 105);
		dataType.put("Tm02", 106);
		dataType.put("Tm02_M", 107);
		dataType.put("TE0", 108);
		dataType.put("TE1", 109);
		dataType.put("TE1_M", 110);
		dataType.put("TE2", 111);
		dataType.put("HTE3", 112);
		dataType.put("Fp", 113);
		dataType.put("Fp_M", 114);
		dataType.put("AV10_H", 115);
		dataType.put("HS7", 116);
		dataType.put("Tm0_1", 117);
		dataType.put("Tm0_1_M", 118);
		dataType.put("H1/3", 119);
		dataType.put("TH1/3", 120);
		dataType.put("H1/10", 121);
		dataType.put("H1/50", 122);
		dataType.put("T1/3", 123);
		dataType.put("GGH", 124);
		dataType.put("GGT", 125);
		dataType.put("AG2", 126);
		dataType.put("SPGH", 127);
		dataType.put("SPGT", 128);
		dataType.put("Hmax", 129);
		dataType.put("Tmax", 130);
		dataType.put("THmax", 131);
		dataType.put("HCM", 132);
		dataType.put("Nwt_zP", 133);
		dataType.put("M0_C", 134);
		dataType.put("Hm0_C", 135);
		dataType.put("M0_S", 136);
		dataType.put("Hm0_S", 137);
		dataType.put("Ndlr_H", 138);
		dataType.put("Ngd_zP", 139);
		dataType.put("Nu_z", 140);
		dataType.put("Nv_z", 141);
		dataType.put("Nd_z", 142);
		dataType.put("Ni_z", 143);
		dataType.put("H10", 144);
		dataType.put("Lat", 145);
		dataType.put("Lon", 146);
		dataType.put("H", 147);
		dataType.put("H1", 148);
		dataType.put("H5", 149);
		dataType.put("H10b", 150);
		dataType.put("Ws10", 151);
		dataType.put("Ws1", 152);
		dataType.put("Wd10", 153);
		dataType.put("Wd1", 154);
		dataType.put("Wsg1", 155);
		dataType.put("Wdg1", 156);
		dataType.put("Tp", 157);
		dataType.put("Wsg10", 158);
		dataType.put("Wdg10", 159);
		dataType.put("H15", 160);
		dataType.put("Tout1", 161);
		dataType.put("Tgap1", 162);
		dataType.put("Th0", 163);
		dataType.put("S0bh", 164);
		dataType.put("Th010", 165);
		dataType.put("S0bh10", 166);
		dataType.put("Th0_B1", 167);
		dataType.put("S0bh_B1", 168);
		dataType.put("Th0_B2", 169);
		dataType.put("S0bh_B2", 170);
		dataType.put("Th0_B3", 171);
		dataType.put("S0bh_B3", 172);
		dataType.put("Th0_B4", 173);
		dataType.put("S0bh_B4", 174);
		dataType.put("HTE1", 175);
		dataType.put("HTE2", 176);
		dataType.put("Ws", 1001);
		dataType.put("Wd", 1002);
		dataType.put("Vheave", 1003);
		dataType.put("Dup", 1004);
		dataType.put("Ddown", 1005);
		dataType.put("Eup", 1006);
		dataType.put("Edown", 1007);
		dataType.put("Epup", 1008);
		dataType.put("Epdown", 1009);
		dataType.put("Radcan", 1010);
		dataType.put("RDgr1", 1011);
		dataType.put("RDgr2", 1012);
		dataType.put("Raw1", 1013);
		dataType.put("Raw2", 1014);
		dataType.put("Temp", 1015);
		dataType.put("Pressure", 1016);
		dataType.put("Tmeasurement", 1017);
		dataType.put("Error", 1018);
		dataType.put("Delay", 1019);
		dataType.put("heaveIMU", 1020);
		dataType.put("roll", 1021);
		dataType.put("pitch", 1022);
		dataType.put("yaw", 1023);
	}
}
