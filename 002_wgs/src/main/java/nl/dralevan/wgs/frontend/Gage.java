/*
 * Runs a ZeroMQ request/reply server that reports the latest stored value for each data type name
 * a client asks for. initialize loads the name-to-code table, reads the port and starts run on its
 * own thread. Each request is a JSON array of names. Each name is mapped through dataType to a
 * type code, looked up in the storage module and written into a JSON object reply. The loop runs
 * until the thread is interrupted, then closes the socket and terminates the context. stop does
 * nothing and isOK always reports true.
 */
package nl.dralevan.wgs.frontend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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

	private boolean running = false;
	private String gagePort;
	/**
	 * Maps request names to the numeric type codes passed to storage. It is filled once by
	 * loadDataTypes before the server thread starts.
	 */
	private Map<String, Integer> dataType = new HashMap<String, Integer>();

	public void initialize(Configurator configurator) throws ModuleInitialisationError {
		running = true;
		loadDataTypes();
		this.gagePort = configurator.getProperty("ElementGagePort");
		Thread t = new Thread(this);
		// Priority 3 is below Thread.NORM_PRIORITY, so the server thread yields to normal-priority
		// work.
		t.setPriority(3);
		t.start();
	}

	public void run() {
			
		// Passed unchanged as the second argument of every getLastValue call.
		int index = 0;

		ZMQ.Context context = ZMQ.context(1);
		ZMQ.Socket socket = context.socket(ZMQ.REP);

		socket.bind("tcp://*:"+gagePort);

		StorageAndRetrievalModule storage = ModuleManager
				.getStorageAndRetrievalModule();

		StorableData sd;
		String data = "empty";
		Gson gson = new Gson();
		Map<String, String> messageMap = new HashMap<String, String>();
		while (!Thread.currentThread().isInterrupted()) {
			// Cleared on each pass so a reply holds only the names from the current request.
			messageMap.clear();
			
			// the request is a JSON array of data type names
			byte[] request = socket.recv();
			System.out.println("Recived gage request = " + new String(request));
			
			try {
			// For example, ["H","foo"] with a stored H of 1.23 gives {"H":"1.23","foo":"NaN"}. A
			// body that is not a JSON array throws here, and so does a stored value that is not a
			// StorableValue at the cast below. Either way the catch below turns the whole reply
			// into {}.
			JsonArray j = new JsonParser().parse(new String(request)).getAsJsonArray();
			
			for(int i = 0; i < j.size();i++){
				Integer type = dataType.get(j.get(i).getAsString());
				// A name missing from dataType gives a null type and skips the storage lookup. It
				// then falls into the same "NaN" branch as a missing value. A stored
				// Float.MAX_VALUE is also reported as "NaN".
				sd = (type == null) ? null : storage.getLastValue(type, index);
				if ((StorableValue)sd==null){
					data ="NaN";
				}else if(((StorableValue)sd).getValue()==Float.MAX_VALUE){
					data="NaN";
				}else{
					data = Float.toString(((StorableValue)sd).getValue());
				}
				
				messageMap.put(j.get(i).getAsString(), data);
			}
			} catch (RuntimeException e) {
				// A malformed request is answered with an empty object so the REP cycle continues.
				System.out.println("Invalid gage request: " + e);
				messageMap.clear();
			}
			
				// Gson writes the map as a JSON object. Repeated names in a request collapse into
				// one key.
				byte[] b = gson.toJson(messageMap).getBytes();
			
				
				System.out.println("Gage response = "+gson.toJson(messageMap));
			
				// A ZeroMQ REP socket must send exactly one reply for each recv, which is why
				// every pass ends here.
				socket.send(b, 0);
			
		}
		socket.close();
		context.term();
	}

	public String getDebugString() {
		return this.toString();
	}

	public boolean isOK() {
		return true;
	}

	public void stop() {

	}
	
	/**
	 * Names are case-sensitive keys, and the codes fall in the ranges 0–12, 101–176 and 1001–1019.
	 * "heave" maps to 0 and "H" to 147, the two codes SESAMEncoder accepts. Calling this again
	 * only re-puts the same pairs.
	 */
	public void loadDataTypes(){
		this.dataType.put("heave", 0);
		this.dataType.put("heave3", 1);
		this.dataType.put("slope", 2);
		this.dataType.put("heavexy", 3);
		this.dataType.put("hslope", 4);
		this.dataType.put("Czz5", 5);
		this.dataType.put("WTBH", 6);
		this.dataType.put("WTBT", 7);
		this.dataType.put("AG", 8);
		this.dataType.put("A1", 9);
		this.dataType.put("B1", 10);
		this.dataType.put("A2", 11);
		this.dataType.put("B2", 12);
		this.dataType.put("Czz10", 101);
		this.dataType.put("Hm0",102);
		this.dataType.put("M0",103);
		this.dataType.put("M0_M",104);
		this.dataType.put("Hm0_M",105);
		this.dataType.put("Tm02",106);
		this.dataType.put("Tm02_M",107);
		this.dataType.put("TE0",108);
		this.dataType.put("TE1",109);
		this.dataType.put("TE1_M",110);
		this.dataType.put("TE2",111);
		this.dataType.put("HTE3",112);
		this.dataType.put("Fp",113);
		this.dataType.put("Fp_M",114);
		this.dataType.put("AV10_H",115);
		this.dataType.put("HS7",116);
		this.dataType.put("Tm0_1",117);
		this.dataType.put("Tm0_1_M",118);
		this.dataType.put("H1/3",119);
		this.dataType.put("TH1/3",120);
		this.dataType.put("H1/10",121);
		this.dataType.put("H1/50",122);
		this.dataType.put("T1/3",123);
		this.dataType.put("GGH",124);
		this.dataType.put("GGT",125);
		this.dataType.put("AG2",126);
		this.dataType.put("SPGH",127);
		this.dataType.put("SPGT",128);
		this.dataType.put("Hmax",129);
		this.dataType.put("Tmax",130);
		this.dataType.put("THmax",131);
		this.dataType.put("HCM",132);
		this.dataType.put("Nwt_zP",133);
		this.dataType.put("M0_C",134);
		this.dataType.put("Hm0_C",135);
		this.dataType.put("M0_S",136);
		this.dataType.put("Hm0_S",137);
		this.dataType.put("Ndlr_H",138);
		this.dataType.put("Ngd_zP",139);
		this.dataType.put("Nu_z",140);
		this.dataType.put("Nv_z",141);
		this.dataType.put("Nd_z",142);
		this.dataType.put("Ni_z",143);
		this.dataType.put("H10",144);
		this.dataType.put("Lat",145);
		this.dataType.put("Lon",146);
		this.dataType.put("H",147);
		this.dataType.put("H1",148);
		this.dataType.put("H5",149);
		this.dataType.put("H10b",150);
		this.dataType.put("Ws10",151);
		this.dataType.put("Ws1",152);
		this.dataType.put("Wd10",153);
		this.dataType.put("Wd1",154);
		this.dataType.put("Wsg1",155);
		this.dataType.put("Wdg1",156);
		this.dataType.put("Tp",157);
		this.dataType.put("Wsg10",158);
		this.dataType.put("Wdg10",159);
		this.dataType.put("H15",160);
		this.dataType.put("Tout1",161);
		this.dataType.put("Tgap1",162);
		this.dataType.put("Th0",163);
		this.dataType.put("S0bh",164);
		this.dataType.put("Th010",165);
		this.dataType.put("S0bh10",166);
		this.dataType.put("Th0_B1",167);
		this.dataType.put("S0bh_B1",168);
		this.dataType.put("Th0_B2",169);
		this.dataType.put("S0bh_B2",170);
		this.dataType.put("Th0_B3",171);
		this.dataType.put("S0bh_B3",172);
		this.dataType.put("Th0_B4",173);
		this.dataType.put("S0bh_B4",174);
		this.dataType.put("HTE1",175);
		this.dataType.put("HTE2",176);
		this.dataType.put("Ws",1001);
		this.dataType.put("Wd",1002);
		this.dataType.put("Vheave",1003);
		this.dataType.put("Dup",1004);
		this.dataType.put("Ddown",1005);
		this.dataType.put("Eup",1006);
		this.dataType.put("Edown",1007);
		this.dataType.put("Epup",1008);
		this.dataType.put("Epdown",1009);
		this.dataType.put("Radcan", 1010);
		this.dataType.put("RDgr1",1011);
		this.dataType.put("RDgr2",1012);
		this.dataType.put("Raw1",1013);
		this.dataType.put("Raw2",1014);
		this.dataType.put("Temp",1015);
		this.dataType.put("Pressure",1016);
		this.dataType.put("Tmeasurement",1017);
		this.dataType.put("Error",1018);
		this.dataType.put("Delay",1019);
	}
}
