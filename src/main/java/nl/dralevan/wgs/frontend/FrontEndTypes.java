/*
 * Translates between the names and integer codes of front-end data types, and finds the radar
 * index a data type belongs to. Its lookup tables are static and are filled once, through load, by
 * the first call to getKey, getType or getRadarFromType. The name tables are hard-coded, while the
 * type-to-radar table is built from the processors and radars that ModuleManager holds at that
 * moment. getDataTypeCardinality stands apart: it reads none of the tables and asks the modules
 * again on every call, counting how often a type is stored.
 */
package nl.dralevan.wgs.frontend;

import java.util.HashMap;
import java.util.Map;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.dataprocessor.DataProcessingModule;
import nl.dralevan.wgs.dataprocessor.DataProcessor;
import nl.dralevan.wgs.radar.Radar;
import nl.dralevan.wgs.radar.RadarModule;

/**
 * All state is static. The one instance exists only as a marker that the tables have been filled.
 */
public class FrontEndTypes {

	/**
	 * Maps a name to its code. Several names may share a code: slope, slopeX and slopeY all give
	 * 2.
	 */
	private volatile static Map<String, Integer> frontEndTypes = new HashMap<String, Integer>();
	/**
	 * Holds one name for each code, so a round trip through a shared code returns that name.
	 * getKey(getType("slopeX")) gives "slope".
	 */
	private volatile static Map<Integer, String> reverseFrontEndTypes = new HashMap<Integer, String>();
	/**
	 * Holds extra names that only getType consults, and only after frontEndTypes has no entry for
	 * the name.
	 */
	private volatile static Map<String, Integer> frontEndAliases = new HashMap<String, Integer>();
	/**
	 * Maps a data type code to a radar index. Unlike the other tables, its content depends on the
	 * module configuration when load runs.
	 */
	private volatile static Map<Integer, Integer> dataTypeRadarRelations = new HashMap<Integer, Integer>();
	

	/**
	 * Stays null until load has filled every table. Each getter tests this field first.
	 */
	private volatile static FrontEndTypes instance = null;


	/**
	 * Only load creates the instance, which keeps it a one-time marker.
	 */
	private FrontEndTypes() {
	}
	
	/**
	 * Returns null for a code with no entry, for example 14 or 187, since the codes run 0–13,
	 * 101–186 and 1001–1026 with gaps between.
	 */
	public static String getKey(int type){
		// If this volatile read sees a non-null instance, then all the puts made before instance
		// was assigned are visible, so the lookup below can read the map without a lock.
		if(instance == null)
			synchronized (FrontEndTypes.class) {
				load();
		}
		return reverseFrontEndTypes.get(type);
	}

	/**
	 * Looks up the code for a name, checking the main table first and the aliases after it.
	 */
	public static int getType(String name){
		if(instance == null)
			synchronized (FrontEndTypes.class) {
				load();
			}
		// A name that is not a type is looked up among the aliases ("Heave" gives 0). The Integer
		// result is unboxed, so a name that is neither throws NullPointerException.
		return frontEndTypes.containsKey(name) ? frontEndTypes.get(name) : frontEndAliases.get(name);
	}
	
	/**
	 * Get the radar that is associated with the datatype
	 * @param dataType The datatype/parametertype to lookup
	 * @return index of the radar
	 */
	public static int getRadarFromType(int dataType){
		
		// Takes the same lazy-load path as getKey. Without it, the first call would read an empty
		// relations table.
		if(instance == null)
			synchronized (FrontEndTypes.class) {
				load();
			}

		// The Integer result is unboxed, so a type that no processor or radar stored when load ran
		// throws NullPointerException instead of returning a default.
		return dataTypeRadarRelations.get(dataType);
	}

	/**
	 * This runs at most once. The instance is assigned last, and the null check sits inside this
	 * synchronized method, so concurrent first callers fill the tables only once. The radar
	 * relations are read from the module manager at that moment. Radars or processors added later
	 * are not reflected.
	 */
	private static synchronized void load() {
		// The relations table is filled last because it is the only step that depends on
		// ModuleManager. The three name tables need nothing outside this class.
		if (instance == null) {
			loadFrontEndTypes();
			loadReverseFrontEndTypes();
			loadFrontEndAliases();
			loadDataTypeRadarRelations();
			instance = new FrontEndTypes();
		}
	}

	/**
	 * Runs every processor first and then every radar. For a type listed more than once, the put
	 * that comes last wins. Example: processor 0 stores type 102 with main radar 1, and radar 0
	 * also stores 102. The processor loop records 102→1, the radar loop then replaces it, and
	 * getRadarFromType(102) returns 0.
	 */
	private static void loadDataTypeRadarRelations() {
		DataProcessingModule dpm = ModuleManager.getDataProcessingModule();
		RadarModule radarModule = ModuleManager.getRadarModule();
		int radarCount = radarModule.getRadarCount();
		int processorCount = dpm.getProcessorCount();
		Logger.log("Number of radars: " + radarCount, 4);
		Logger.log("Number of processors: " + processorCount, 4);
		for (int i = 0; i < processorCount; i++) {
			DataProcessor processor = dpm.getProcessorAt(i);
			int[] processedSeriesTypes = processor.getStoredParameterTypes();
			for (int j=0;j<processedSeriesTypes.length;j++) {
				// Every type/radar pair is logged at level 4. The message looks up the main
				// radar's name through getRadarAt.
				Logger.log(j+", "+processedSeriesTypes[j]+", "+radarModule.getRadarAt(processor.getMainRadar()).getName(), 4);
				// A repeated type is only logged here. The put below still replaces the earlier
				// radar index.
				if(dataTypeRadarRelations.containsKey(processedSeriesTypes[j])){
					Logger.log("Dataype-radar relation already exists", 4);
				}
				// A processor's types are tied to its main radar, not to the processor's own
				// index.
				dataTypeRadarRelations.put(processedSeriesTypes[j],processor.getMainRadar());
			}
		}
		for (int i = 0; i < radarCount; i++) {
			Radar r = radarModule.getRadarAt(i);
			int[] radarSeriesTypes = r.getStoredMeasurementTypes();
			for(int j=0;j<radarSeriesTypes.length;j++){
				Logger.log(j+", "+radarSeriesTypes[j]+", Radar: "+i + ", name: "+ r.getName(), 4);
				if(dataTypeRadarRelations.containsKey(radarSeriesTypes[j])){
					Logger.log("Dataype-radar relation already exists", 4);
				}
				// A radar's own measurement types are tied to its position i in the radar module.
				// Because this loop runs after the processors, it overrides them.
				dataTypeRadarRelations.put(radarSeriesTypes[j], i);
			}
		}
		
		
	}

	/**
	 * Every code in this table has exactly one name, except code 2. Any name added here also needs
	 * its code added to loadReverseFrontEndTypes, or getKey returns null for it.
	 */
	private static void loadFrontEndTypes() {
		frontEndTypes.put("heave", 0);
		frontEndTypes.put("heave3", 1);
		frontEndTypes.put("slope", 2);
		// slopeX and slopeY sit here and again among the aliases. Since getType checks this table
		// first, it answers these two from here.
		frontEndTypes.put("slopeX", 2);
		frontEndTypes.put("slopeY", 2);
		frontEndTypes.put("heavexy", 3);
		frontEndTypes.put("hslope", 4);
		frontEndTypes.put("Czz5", 5);
		frontEndTypes.put("WTBH", 6);
		frontEndTypes.put("WTBT", 7);
		frontEndTypes.put("AG", 8);
		frontEndTypes.put("A1", 9);
		frontEndTypes.put("B1", 10);
		frontEndTypes.put("A2", 11);
		frontEndTypes.put("B2", 12);
		frontEndTypes.put("Dmem_51x91", 13);
		// From here the codes continue one by one up to 186. The next group starts at 1001.
		frontEndTypes.put("Czz10", 101);
		frontEndTypes.put("Hm0", 102);
		frontEndTypes.put("M0", 103);
		frontEndTypes.put("M0_M", 104);
		frontEndTypes.put("Hm0_M", 105);
		frontEndTypes.put("Tm02", 106);
		frontEndTypes.put("Tm02_M", 107);
		frontEndTypes.put("TE0", 108);
		frontEndTypes.put("TE1", 109);
		frontEndTypes.put("TE1_M", 110);
		frontEndTypes.put("TE2", 111);
		frontEndTypes.put("HTE3", 112);
		frontEndTypes.put("Fp", 113);
		frontEndTypes.put("Fp_M", 114);
		frontEndTypes.put("AV10_H", 115);
		frontEndTypes.put("HS7", 116);
		frontEndTypes.put("Tm0_1", 117);
		frontEndTypes.put("Tm0_1_M", 118);
		frontEndTypes.put("H1_3", 119);
		frontEndTypes.put("TH1_3", 120);
		frontEndTypes.put("H1_10", 121);
		frontEndTypes.put("H1_50", 122);
		frontEndTypes.put("T1_3", 123);

		frontEndTypes.put("GGH", 124);
		frontEndTypes.put("GGT", 125);
		frontEndTypes.put("AG2", 126);
		frontEndTypes.put("SPGH", 127);
		frontEndTypes.put("SPGT", 128);
		frontEndTypes.put("Hmax", 129);
		frontEndTypes.put("Tmax", 130);
		frontEndTypes.put("THmax", 131);
		frontEndTypes.put("HCM", 132);
		frontEndTypes.put("Nwt_zP", 133);
		frontEndTypes.put("M0_C", 134);
		frontEndTypes.put("Hm0_C", 135);
		frontEndTypes.put("M0_S", 136);
		frontEndTypes.put("Hm0_S", 137);
		frontEndTypes.put("Ndlr_H", 138);
		frontEndTypes.put("Ngd_zP", 139);
		frontEndTypes.put("Nu_z", 140);
		frontEndTypes.put("Nv_z", 141);
		frontEndTypes.put("Nd_z", 142);
		frontEndTypes.put("Ni_z", 143);

		frontEndTypes.put("H10", 144);
		frontEndTypes.put("Lat", 145);
		frontEndTypes.put("Lon", 146);
		frontEndTypes.put("H", 147);
		frontEndTypes.put("H1", 148);
		frontEndTypes.put("H5", 149);
		frontEndTypes.put("H10b", 150);
		frontEndTypes.put("Ws10", 151);
		frontEndTypes.put("Ws1", 152);
		frontEndTypes.put("Wd10", 153);
		frontEndTypes.put("Wd1", 154);
		frontEndTypes.put("Wsg1", 155);
		frontEndTypes.put("Wdg1", 156);
		frontEndTypes.put("Tp", 157);
		frontEndTypes.put("Wsg10", 158);
		frontEndTypes.put("Wdg10", 159);
		
		frontEndTypes.put("H15", 160);
		frontEndTypes.put("Tout1", 161);
		frontEndTypes.put("Tgap1", 162);

		frontEndTypes.put("Th0", 163);
		frontEndTypes.put("S0bh", 164);

		frontEndTypes.put("Th010", 165);
		frontEndTypes.put("S0bh10", 166);

		frontEndTypes.put("Th0_B1", 167);
		frontEndTypes.put("S0bh_B1", 168);

		frontEndTypes.put("Th0_B2", 169);
		frontEndTypes.put("S0bh_B2", 170);

		frontEndTypes.put("Th0_B3", 171);
		frontEndTypes.put("S0bh_B3", 172);

		frontEndTypes.put("Th0_B4", 173);
		frontEndTypes.put("S0bh_B4", 174);

		frontEndTypes.put("HTE1", 175);
		frontEndTypes.put("HTE2", 176);

		frontEndTypes.put("Cs1", 177);
		frontEndTypes.put("Cs5", 178);
		frontEndTypes.put("Cs10", 179);
		
		frontEndTypes.put("Cd1", 180);
		frontEndTypes.put("Cd5", 181);
		frontEndTypes.put("Cd10", 182);

		frontEndTypes.put("avgcosB", 183);
		frontEndTypes.put("avgsinB", 184);
		frontEndTypes.put("avgcosC", 185);
		frontEndTypes.put("avgsinC", 186);
		
		
		
		
		// The second range of codes starts here and runs one by one to 1026.
		frontEndTypes.put("Ws", 1001);
		frontEndTypes.put("Wd", 1002);

		frontEndTypes.put("VDoppler", 1003);

		frontEndTypes.put("Dup", 1004);
		frontEndTypes.put("Ddown", 1005);
		frontEndTypes.put("Eup", 1006);
		frontEndTypes.put("Edown", 1007);
		frontEndTypes.put("Epup", 1008);
		frontEndTypes.put("Epdown", 1009);
		frontEndTypes.put("Radcan", 1010);
		frontEndTypes.put("RDgr1", 1011);
		frontEndTypes.put("RDgr2", 1012);

		frontEndTypes.put("Raw1", 1013);
		frontEndTypes.put("Raw2", 1014);

		frontEndTypes.put("Temp", 1015);
		frontEndTypes.put("Pressure", 1016);
		frontEndTypes.put("Tmeasurement", 1017);
		frontEndTypes.put("Error", 1018);
		frontEndTypes.put("Delay", 1019);
		
		frontEndTypes.put("heaveIMU", 1020);
		frontEndTypes.put("roll", 1021);
		frontEndTypes.put("pitch", 1022);
		frontEndTypes.put("yaw", 1023);
		
		frontEndTypes.put("humidity", 1024);
		frontEndTypes.put("temperature", 1025);
		
		frontEndTypes.put("Pmedian", 1026);
	}

	/**
	 * Must mirror loadFrontEndTypes code for code. Code 2 keeps only "slope", so slopeX and slopeY
	 * have no reverse entry of their own.
	 */
	private static void loadReverseFrontEndTypes() {
		reverseFrontEndTypes.put(0,"heave");
		reverseFrontEndTypes.put(1, "heave3");
		reverseFrontEndTypes.put(2, "slope");
		reverseFrontEndTypes.put(3, "heavexy");
		reverseFrontEndTypes.put(4, "hslope");
		reverseFrontEndTypes.put(5, "Czz5");
		reverseFrontEndTypes.put(6, "WTBH");
		reverseFrontEndTypes.put(7, "WTBT");
		reverseFrontEndTypes.put(8, "AG");
		reverseFrontEndTypes.put(9, "A1");
		reverseFrontEndTypes.put(10, "B1");
		reverseFrontEndTypes.put(11, "A2");
		reverseFrontEndTypes.put(12, "B2");
		reverseFrontEndTypes.put(13, "Dmem_51x91");
		reverseFrontEndTypes.put(101, "Czz10");
		reverseFrontEndTypes.put(102, "Hm0");
		reverseFrontEndTypes.put(103, "M0");
		reverseFrontEndTypes.put(104, "M0_M");
		reverseFrontEndTypes.put(105, "Hm0_M");
		reverseFrontEndTypes.put(106, "Tm02");
		reverseFrontEndTypes.put(107, "Tm02_M");
		reverseFrontEndTypes.put(108, "TE0");
		reverseFrontEndTypes.put(109, "TE1");
		reverseFrontEndTypes.put(110, "TE1_M");
		reverseFrontEndTypes.put(111, "TE2");
		reverseFrontEndTypes.put(112, "HTE3");
		reverseFrontEndTypes.put(113, "Fp");
		reverseFrontEndTypes.put(114, "Fp_M");
		reverseFrontEndTypes.put(115, "AV10_H");
		reverseFrontEndTypes.put(116, "HS7");
		reverseFrontEndTypes.put(117, "Tm0_1");
		reverseFrontEndTypes.put(118, "Tm0_1_M");
		reverseFrontEndTypes.put(119, "H1_3");
		reverseFrontEndTypes.put(120, "TH1_3");
		reverseFrontEndTypes.put(121, "H1_10");
		reverseFrontEndTypes.put(122, "H1_50");
		reverseFrontEndTypes.put(123, "T1_3");

		reverseFrontEndTypes.put(124, "GGH");
		reverseFrontEndTypes.put(125, "GGT");
		reverseFrontEndTypes.put(126, "AG2");
		reverseFrontEndTypes.put(127, "SPGH");
		reverseFrontEndTypes.put(128, "SPGT");
		reverseFrontEndTypes.put(129, "Hmax");
		reverseFrontEndTypes.put(130, "Tmax");
		reverseFrontEndTypes.put(131, "THmax");
		reverseFrontEndTypes.put(132, "HCM");
		reverseFrontEndTypes.put(133, "Nwt_zP");
		reverseFrontEndTypes.put(134, "M0_C");
		reverseFrontEndTypes.put(135, "Hm0_C");
		reverseFrontEndTypes.put(136, "M0_S");
		reverseFrontEndTypes.put(137, "Hm0_S");
		reverseFrontEndTypes.put(138, "Ndlr_H");
		reverseFrontEndTypes.put(139, "Ngd_zP");
		reverseFrontEndTypes.put(140, "Nu_z");
		reverseFrontEndTypes.put(141, "Nv_z");
		reverseFrontEndTypes.put(142, "Nd_z");
		reverseFrontEndTypes.put(143, "Ni_z");

		reverseFrontEndTypes.put(144, "H10");
		reverseFrontEndTypes.put(145, "Lat");
		reverseFrontEndTypes.put(146, "Lon");
		reverseFrontEndTypes.put(147, "H");
		reverseFrontEndTypes.put(148, "H1");
		reverseFrontEndTypes.put(149, "H5");
		reverseFrontEndTypes.put(150, "H10b");
		reverseFrontEndTypes.put(151, "Ws10");
		reverseFrontEndTypes.put(152, "Ws1");
		reverseFrontEndTypes.put(153, "Wd10");
		reverseFrontEndTypes.put(154, "Wd1");
		reverseFrontEndTypes.put(155, "Wsg1");
		reverseFrontEndTypes.put(156, "Wdg1");
		reverseFrontEndTypes.put(157, "Tp");
		reverseFrontEndTypes.put(158, "Wsg10");
		reverseFrontEndTypes.put(159, "Wdg10");

		reverseFrontEndTypes.put(160, "H15");
		reverseFrontEndTypes.put(161, "Tout1");
		reverseFrontEndTypes.put(162, "Tgap1");

		reverseFrontEndTypes.put(163, "Th0");
		reverseFrontEndTypes.put(164, "S0bh");
		reverseFrontEndTypes.put(165, "Th010");
		reverseFrontEndTypes.put(166, "S0bh10");
		reverseFrontEndTypes.put(167, "Th0_B1");
		reverseFrontEndTypes.put(168, "S0bh_B1");
		reverseFrontEndTypes.put(169, "Th0_B2");
		reverseFrontEndTypes.put(170, "S0bh_B2");
		reverseFrontEndTypes.put(171, "Th0_B3");
		reverseFrontEndTypes.put(172, "S0bh_B3");
		reverseFrontEndTypes.put(173, "Th0_B4");
		reverseFrontEndTypes.put(174, "S0bh_B4");

		reverseFrontEndTypes.put(175, "HTE1");
		reverseFrontEndTypes.put(176, "HTE2");
		
		reverseFrontEndTypes.put(177, "Cs1");
		reverseFrontEndTypes.put(178, "Cs5");
		reverseFrontEndTypes.put(179, "Cs10");
		reverseFrontEndTypes.put(180, "Cd1");
		reverseFrontEndTypes.put(181, "Cd5");
		reverseFrontEndTypes.put(182, "Cd10");
		
		reverseFrontEndTypes.put(183, "avgcosB");
		reverseFrontEndTypes.put(184, "avgsinB");

		reverseFrontEndTypes.put(185, "avgcosC");
		reverseFrontEndTypes.put(186, "avgsinC");

		
		// The second range, 1001 to 1026, is listed in the same order as in the forward table.
		reverseFrontEndTypes.put(1001, "Ws");
		reverseFrontEndTypes.put(1002, "Wd");
		reverseFrontEndTypes.put(1003, "VDoppler");
		
		reverseFrontEndTypes.put(1004, "Dup");
		reverseFrontEndTypes.put(1005, "Ddown");
		reverseFrontEndTypes.put(1006, "Eup");
		reverseFrontEndTypes.put(1007, "Edown");
		reverseFrontEndTypes.put(1008, "Epup");
		reverseFrontEndTypes.put(1009, "Epdown");
		reverseFrontEndTypes.put(1010, "Radcan");
		reverseFrontEndTypes.put(1011, "RDgr1");
		reverseFrontEndTypes.put(1012, "RDgr2");

		reverseFrontEndTypes.put(1013, "Raw1");
		reverseFrontEndTypes.put(1014, "Raw2");

		reverseFrontEndTypes.put(1015, "Temp");
		reverseFrontEndTypes.put(1016, "Pressure");
		reverseFrontEndTypes.put(1017, "Tmeasurement");
		reverseFrontEndTypes.put(1018, "Error");
		reverseFrontEndTypes.put(1019, "Delay");
		
		reverseFrontEndTypes.put(1020, "heaveIMU");
		reverseFrontEndTypes.put(1021, "roll");
		reverseFrontEndTypes.put(1022, "pitch");
		reverseFrontEndTypes.put(1023, "yaw");
		
		reverseFrontEndTypes.put(1024, "humidity");
		reverseFrontEndTypes.put(1025, "temperature");
		
		reverseFrontEndTypes.put(1026, "Pmedian");
	}

	/**
	 * These names reach only codes 0 and 2. getType uses them when a name such as "heaveRadar" or
	 * "heaveAvg" is missing from the main table.
	 */
	private static void loadFrontEndAliases() {
		frontEndAliases.put("Heave", 0);
		frontEndAliases.put("heaveRadar", 0);
		frontEndAliases.put("heaveWOB", 0);
		frontEndAliases.put("heaveDIR", 0);
		
		frontEndAliases.put("slopeX", 2);
		frontEndAliases.put("slopeY", 2);
		frontEndAliases.put("heaveAvg", 2);
	}
	
	/**
	 * Query the number of present series in the datastore/radar
	 * @param dataType The datatype to query
	 * @return number of datatype occurences
	 */
	public static int getDataTypeCardinality(int dataType){
	
		// Unlike getRadarFromType, this method neither calls load nor reads the relations table.
		// It queries the modules on each call, so processors or radars added after load are
		// counted here.
		DataProcessingModule dpm = ModuleManager.getDataProcessingModule();
		RadarModule radarModule = ModuleManager.getRadarModule();
		int radarCount = radarModule.getRadarCount();
		int processorCount = dpm.getProcessorCount();
		Logger.log("Number of radars: " + radarCount, 4);
		Logger.log("Number of processors: " + processorCount, 4);
		// Counts every matching array slot, so a type listed twice in one processor's array adds
		// 2. A type that is stored nowhere gives 0, not an exception.
		int cardinality = 0;
		for (int i = 0; i < processorCount; i++) {
			DataProcessor processor = dpm.getProcessorAt(i);
			int[] processedSeriesTypes = processor.getStoredParameterTypes();
			for (int j=0;j<processedSeriesTypes.length;j++) {
				Logger.log(j+", "+processedSeriesTypes[j]+", "+radarModule.getRadarAt(processor.getMainRadar()).getName(), 4);
				// Example: processor 0 stores {102, 103} and radar 0 stores {0, 102}. Then
				// getDataTypeCardinality(102) counts one match here and one in the radar loop,
				// returning 2.
				if(dataType == processedSeriesTypes[j]){
					cardinality++;
				}
			}
		}
		for (int i = 0; i < radarCount; i++) {
			Radar r = radarModule.getRadarAt(i);
			int[] radarSeriesTypes = r.getStoredMeasurementTypes();
			for(int j=0;j<radarSeriesTypes.length;j++){
				Logger.log(j+", "+radarSeriesTypes[j]+", Radar: "+i + ", name: "+ r.getName(), 4);
				// Radar matches are added to the processor matches. A type stored by both a
				// processor and a radar is counted once for each.
				if(dataType == radarSeriesTypes[j]){
					cardinality++;
				}
			}
		}
		
		// The sum of processor and radar matches. It is 0 when both module counts are 0.
		return cardinality;
	}
}
