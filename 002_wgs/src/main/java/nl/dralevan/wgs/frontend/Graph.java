/*
 * Answers chart-data requests that arrive on a ZeroMQ reply socket, one JSON reply for each
 * request. Each request maps parameter names to the last time stamp the client holds. Each name
 * goes down one of three paths: a slope component read from the slope spectral value, a single
 * spectrum for the spectral parameters, or a scalar value series for everything else. Each path
 * turns its points into Map.toString text stored under the parameter name. The collected text is
 * rewritten into JSON, reparsed and sent back. initialize must run first: it fills dataType and
 * reads the port before the serving thread starts, and that thread then only reads them.
 */
package nl.dralevan.wgs.frontend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.ValueSeries;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;

import org.zeromq.ZMQ;

/**
 * Class that takes the received server requests, translates them to a Java Map
 * and generates the corresponding responses
 */

public class Graph implements Runnable, ConfiguratorStrings {

	/**
	 * Set to true by initialize; the request loop in run stops on thread interruption, not on this
	 * flag.
	 */
	private boolean m_running = false;
	private String m_graphport;
	/**
	 * Request name to the numeric data type id handed to the storage module, filled by
	 * loadDataTypes; every name the run loop looks up inside its matched branches has an entry, so
	 * the unboxing to int there gets a value.
	 */
	private Map<String, Integer> dataType = new HashMap<String, Integer>();	
	
	/**
	 * Keys answered from the stored slope spectral value: slopeX reads element 1, slopeY element
	 * 2, and slopeH and heaveAvg element 0.
	 */
	private List<String> slopeData = Arrays.asList("slopeX","slopeY","slopeH","heaveAvg");
	/**
	 * Height spectra; membership routes a key to the spectral path and selects sensor index WHT,
	 * or WOB when the system type is "wob".
	 */
	private List<String> heightSpectData = Arrays.asList("WTBH","WTBT","Czz5","Czz10");
	/**
	 * Direction spectra; these always read sensor index WDI.
	 */
	private List<String> directionSpectData = Arrays.asList("Th010","S0bh10");
	/**
	 * Scalar names served by the generic path when the system type is "wht", "wob" or "wdi"; a
	 * name in neither list matches no branch there and gets a NaN reply.
	 */
	private List<String> heightData = Arrays.asList("Ngd_zP","Hm0","Tm02","HTE3","Fp","H1_3","TH1_3","H1_10","H1_50","T1_3","GGH","GGT","AG2","SPGH","SPGT","Hmax","Tmax","THmax","HCM","Czz10","WTBH","WTBT","H1","H5","H10");
	private List<String> directionData = Arrays.asList("Ngd_zP","Th0","S0bh","Th010","S0bh10","Th0_B4","S0bh_B4");
	/**
	 * Upper limit of points per parameter in one reply on the slope and generic paths; when more
	 * are available the reply sets missingData.
	 */
	private int msgSize = 100;
	/**
	 * initialize method, starts a thread
	 */ 
	public void initialize(Configurator configurator)
			throws ModuleInitialisationError {
		// Set before the thread starts, so the flag is already true when run begins.
		m_running = true;
		// Must run before the thread is started because run reads dataType; Thread.start makes
		// these writes visible to the new thread.
		loadDataTypes();

		
		m_graphport = configurator.getProperty("ElementGraphPort");
		
		// The thread runs this object's run method; priority 3 is below Thread.NORM_PRIORITY (5).
		Thread serverthread = new Thread(this);
		serverthread.setPriority(3);
		serverthread.start();

	}
	
	/**
	 * Main thread method, receives server requests obtains the corresponding data from the 
	 * database (storageandretrievalmodule) and generates the right response
	 * (as a JsonObject)
	 */
	@Override
	public void run() {
		// Sensor indexes passed to the storage module: WHT is 0, IMU and WDI are both 1, WOB is 2.
		int	waveTypeIndexWHT = 0;
		int waveTypeIndexIMU = 1;
		int waveTypeIndexWOB = 2;
		int waveTypeIndexWDI = 1;
		// Kept when none of the configured radars is "imu", "wob" or "direction".
		String systemType = "wht";
		
		
		
		/* Get the configurator */
		Configurator config = ModuleManager.getConfigurator();
		
		int seqnr = 0;
		
		/* socket for ZMQ communication with the server */
		ZMQ.Context zcontext = ZMQ.context(1);
		// A REP socket must alternate recv and send; every pass of the loop below ends in exactly
		// one send, so the next recv is always allowed.
		ZMQ.Socket serverSocket = zcontext.socket(ZMQ.REP); // socket for accepting a sequential request-response (REQ-REP) pair
		// The wildcard binds the port on all local interfaces.
		serverSocket.bind("tcp://*:" + m_graphport); // * is wildcard
		
		/* get the  SAR module (storage and retrieval module) */
		StorageAndRetrievalModule sar = ModuleManager.getStorageAndRetrievalModule();
		
		String timeStamp = "empty";
		String timeStampMergedData = "empty";
		long currentTimeMillis = 0L;
		
		// disableHtmlEscaping keeps characters such as <, > and & unescaped in the JSON that is
		// sent.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create(); //google gson -> create json object
		
		/* format of the json object */
		
		Type typeOfMap = new TypeToken<Map<String, String>>(){}.getType();
		Map<String, String> serverToDin;

		/* collects the response per requested parameter */
		Map<String, String> responseSlopes = new HashMap<String, String>();
		
		// Outer reply map with the keys missingData and vals; both are overwritten on each
		// request, so it is never cleared.
		Map<String, String> dataMode = new HashMap<String, String>();
		
		// Scratch buffers shared by all three paths; each path clears them after copying their
		// text, so nothing leaks into the next parameter.
		List<String> dataResponseList = new ArrayList<String>();
		Map<String, String> dataResponse = new HashMap<String, String>();
		Map<String, String> spectraResponse = new HashMap<String, String>();
		List<String> spectraResponseList = new ArrayList<String>();
		// True when any parameter in this reply held back points that were available.
		Boolean	missingData = false;
		
		/* determine the system type from the configured radars */
		
		for(int i = 0; i < 3; i++){
			String imu_wob_disp = config.getProperty("RadarID"+i);
			if(imu_wob_disp == null) break;
			if(imu_wob_disp.equals("imu") || imu_wob_disp.equals("wob")){
				systemType = "wob";
			} else if(imu_wob_disp.equals("direction")){
				systemType = "wdi";
			}
			// The variable is reused only to build the log line.
			imu_wob_disp = "Radar ID "+i+" is assigned to a "+imu_wob_disp;
			System.out.println(imu_wob_disp);
		}
		System.out.println("System Type is "+ systemType);
		
		// Runs until the thread is interrupted; recv blocks, so the flag is only checked between
		// requests.
		while(!Thread.currentThread().isInterrupted()){
			dataResponse.clear();
			responseSlopes.clear();
			dataResponseList.clear();
			
			missingData = false;
			
			// Blocks until the next request arrives.
			byte[] byteData = serverSocket.recv();
			
			/* cast it from
			 * server to java style format */
			
			/* The request maps each requested parameter name to the last
			 * time stamp the client received for it (0 when it has none) */
			serverToDin = null;
			// Bad JSON leaves the map null, as Gson also does for empty input; both become an
			// empty map, so a reply with empty vals is still sent and the REQ/REP order is kept.
			try {
				serverToDin = gson.fromJson(new String(byteData), typeOfMap);
			} catch (JsonParseException e) {
				System.out.println("Graph request could not be read: " + e.getMessage());
			}
			if(serverToDin == null){
				serverToDin = new HashMap<String, String>();
			}
			System.out.println("Recived graph request = " + new String(byteData)); // useful when debugging
			
			// Each entry is handled on its own; HashMap iteration order sets the order in which
			// parameters are processed.
			for (Map.Entry<String,String> entry : serverToDin.entrySet()) { // title, time since when
				// The value must be a base-10 long, e.g. "abc" or "" skips the entry; this guard
				// is why the later parseLong calls in every branch cannot throw.
				try {
					Long.parseLong(entry.getValue(), 10);
				} catch (NumberFormatException e) {
					continue;
				}
				// Keys must be word characters only, since the names are written unquoted into the
				// reply text that is parsed back as JSON; e.g. "Hm0" passes, "a b" or "x=y" is
				// skipped.
				if(!entry.getKey().matches("\\w+")){
					continue;
				}
				 
				 if(slopeData.contains(entry.getKey())){
						// Only the last 77 available slope time stamps are considered.
						int numberOfTimeStamp = 77;
						
						System.out.println("Requested parameter name = "+entry.getKey());
						System.out.println("Requested parameter number = "+Integer.toString(dataType.get("slope")));
						System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWDI));
						// The key itself is not a dataType entry; all slope keys read the "slope"
						// type from sensor index WDI.
						long[] timeStamps = 
								sar.getAvailableTimeStamps(dataType.get("slope"), waveTypeIndexWDI);
						List<Long> requestedTimeStamps = new ArrayList<Long>();
						
						 // No stored stamps: the key's reply text becomes "[{t=NaN}]" and the loop
						 // moves to the next entry.
						 if(timeStamps == null){ 
							dataResponse.put("t","NaN");
							dataResponseList.add(dataResponse.toString()); 
							dataResponse.clear();
							responseSlopes.put(entry.getKey(), Arrays.toString(dataResponseList.toArray()));
							dataResponseList.clear();
							continue;
						  } else if(timeStamps.length == 0){
							  dataResponse.put("t","NaN");
								dataResponseList.add(dataResponse.toString()); 
								dataResponse.clear();
								responseSlopes.put(entry.getKey(), Arrays.toString(dataResponseList.toArray()));
								dataResponseList.clear();
								continue; 
						  }
						else{
							// Keeps the last 77 entries of the array, e.g. 100 stamps keep indexes
							// 23 to 99; shorter arrays are copied whole.
							if(timeStamps.length > numberOfTimeStamp){
								int ctr = 0;
								while(ctr < numberOfTimeStamp){
									requestedTimeStamps.add(timeStamps[timeStamps.length - numberOfTimeStamp + ctr]);
									ctr += 1;
								}
							} else{
								for(int k = 0; k < timeStamps.length; k++){
									requestedTimeStamps.add(timeStamps[k]);
								}
							}
							// The value is a base-10 long; entries with any other value are
							// skipped at the top of the loop. Zero means the client
							// has no data yet, so all of the newest stamps are kept.
							if(Long.parseLong(entry.getValue(), 10) != 0){ // only keep time stamps newer than the client's last one
								// Removing through the iterator avoids
								// ConcurrentModificationException; e.g. a client value of 1000
								// turns [990, 1000, 1010] into [1010].
								for (Iterator<Long> iterator = requestedTimeStamps.iterator(); iterator.hasNext();) {
							        Long n = iterator.next();
							        if(n <= Long.parseLong(entry.getValue(), 10)){
							        	iterator.remove();
							        }
							    }
								
							}
						}
						
						/* print out the timestamps so we know what we are looking for */
						System.out.println("Used time stamps = "+ requestedTimeStamps);
						
						/* if empty -> create empty response with NaN */
						if(requestedTimeStamps.size() == 0){
							dataResponse.put("t","NaN");
							dataResponseList.add(dataResponse.toString()); 
							dataResponse.clear();
						} 
						
						/* if not empty -> create new value */
						else{
							// requestQty is the smaller of the list size and msgSize; because at
							// most 77 stamps survive the cap above, it equals the list size here.
							int requestQty = 0;
							if(requestedTimeStamps.size() >= msgSize){
								requestQty = msgSize;
							} else
								requestQty = requestedTimeStamps.size();
							if(requestedTimeStamps.size() >= msgSize) {
								missingData = true;
							} 
								for(int i = 0; i < requestQty; i++){
									/* print out requested data so we know what we are looking for */
									System.out.println("Requested parameter name = "+entry.getKey());
									System.out.println("Requested parameter number = "+Integer.toString(dataType.get("slope")));
									System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWDI));
									
									// Fetches the stored spectral value for the slope type, sensor
									// WDI and the chosen stamp.
									SpectralValue spectrumValue = (SpectralValue) sar.getValue(dataType.get("slope"), waveTypeIndexWDI, requestedTimeStamps.get(i));
									
									/*
									if StorageAndRetrievalModule returns a null value, we assign NaN to the corresponding responses map
									*/
									if(spectrumValue == null){
										dataResponse.put("v","NaN");
										dataResponse.put("t","NaN");
										dataResponseList.add(dataResponse.toString()); 
										dataResponse.clear();
										continue;
									} else if(!hasValidData(spectrumValue)){
										dataResponse.put("v","NaN");
										// "%n" appends the platform line separator to the
										// formatted stamp.
										dataResponse.put("t",String.format("%d%n", requestedTimeStamps.get(i)));
										dataResponseList.add(dataResponse.toString());
										
										dataResponse.clear();
										continue;
									}
									/*
									if StorageAndRetrievalModule returns a valid value, we pick the requested slope component
									to be send as reply
									*/
									else{
										// c stays 0 for slopeH and heaveAvg, so they read element
										// 0.
										float[] values = spectrumValue.getValues();
										int c = 0;
										if(entry.getKey().equals("slopeX")){
											c=1;
										}
										else if(entry.getKey().equals("slopeY")){
											c=2;
										}
										// Float.MAX_VALUE marks a missing element and is sent as
										// NaN.
										if(values[c] == Float.MAX_VALUE){
										dataResponse.put("v","NaN");
										} else{
											// Locale.ROOT forces a '.' decimal separator; a locale
											// comma would be read as an extra separator in the
											// comma-joined reply text.
											dataResponse.put("v",String.format(Locale.ROOT, "%.3f%n",values[c]) );
										}
										
										dataResponse.put("t",String.format("%d%n", requestedTimeStamps.get(i)));
										dataResponseList.add(dataResponse.toString());
										dataResponse.clear();
								}
							} 
						}
						// Stores the points as text like "[{t=..., v=...}, ...]" under the
						// parameter name.
						responseSlopes.put(entry.getKey(), Arrays.toString(dataResponseList.toArray()));
						dataResponseList.clear();
				}
				
				
				/* BEGIN PARAMETER SPECIFIC DATA RETRIEVAL */
				
				
				/*
				check if the parameter is a spectral parameter (Czz5,...) or a normal one (Heave, ...)
				*/
				
				else if(heightSpectData.contains(entry.getKey()) || directionSpectData.contains(entry.getKey())){
					// Only the last 10 stamps are considered for most spectra.
					int requestedTimeStamps = 10;
					SpectralValue spectrumValueDin = null;
					long[] timeStampsDin = null;
					// On a "wob" system, height spectra are read from sensor index WOB; otherwise
					// from WHT.
					if(heightSpectData.contains(entry.getKey()) && systemType.equals("wob")){
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWHT));
							timeStampsDin = sar.getAvailableTimeStamps(dataType.get(entry.getKey()), waveTypeIndexWOB);
					}
					else if(heightSpectData.contains(entry.getKey())){
						System.out.println("Requested parameter name = "+entry.getKey());
						System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
						System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWHT));
						timeStampsDin = sar.getAvailableTimeStamps(dataType.get(entry.getKey()), waveTypeIndexWHT);
					}
					else if(directionSpectData.contains(entry.getKey())){
						System.out.println("Requested parameter name = "+entry.getKey());
						System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
						System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWDI));
						timeStampsDin = sar.getAvailableTimeStamps(dataType.get(entry.getKey()), waveTypeIndexWDI);
					}
					List<Long> timeStampsDin2 = new ArrayList<Long>();
					
					// no time stamps available in the storage
					
					if(timeStampsDin == null){ 
						spectraResponse.put("t","NaN");
						spectraResponseList.add(spectraResponse.toString()); 
						spectraResponse.clear();
						
						responseSlopes.put(entry.getKey(), Arrays.toString(spectraResponseList.toArray()));
						spectraResponseList.clear();
						continue;
					  } else if(timeStampsDin.length == 0){
						spectraResponse.put("t","NaN");
						spectraResponseList.add(spectraResponse.toString()); 
						spectraResponse.clear();
						
						responseSlopes.put(entry.getKey(), Arrays.toString(spectraResponseList.toArray()));
						spectraResponseList.clear();
						continue; 
					  }
					else{
						if(!(entry.getKey().equals("WTBH")	|| entry.getKey().equals("WTBT"))){
							// Keeps the last 10 entries, e.g. 25 stamps keep indexes 15 to 24;
							// fewer are copied whole.
							if(timeStampsDin.length > requestedTimeStamps){
								int inde = 0;
								while(inde < requestedTimeStamps){
									
									timeStampsDin2.add(timeStampsDin[timeStampsDin.length - requestedTimeStamps + inde]);
									inde += 1;
								}
							} else {
								for(int k = 0; k < timeStampsDin.length; k++){
									timeStampsDin2.add(timeStampsDin[k]);
								}
							}
						} else {
							// wave trains: only the latest time stamp
							timeStampsDin2.add(timeStampsDin[timeStampsDin.length - 1]);
						}
					}
					// Drops every stamp at or below the client's value; zero keeps them all.
					if(Long.parseLong(entry.getValue(), 10) != 0){// only keep time stamps newer than the client's last one
						int k = 0;
						for (Iterator<Long> iterator = timeStampsDin2.iterator(); iterator.hasNext();) {
				    	    Long n = iterator.next();
						    if(n <= Long.parseLong(entry.getValue(), 10)){
						       iterator.remove();
						    }
						}
					}
					
					// send only the oldest new spectrum, the rest is flagged as missing
					
					if(timeStampsDin2.size() > 1){
						timeStampsDin2.subList(1, timeStampsDin2.size()).clear();
						missingData = true;
					}
					
					/* print out the timestamps so we know what we are looking for */
					System.out.println("Used time stamps = "+ timeStampsDin2);
					
					/* if empty -> create empty response with NaN */
					if(timeStampsDin2.size() == 0){
						spectraResponse.put("t","NaN");
						spectraResponseList.add(spectraResponse.toString()); 
						spectraResponse.clear();
					} 
					
					/* if not empty -> create new value */
					else{
						// Runs at most once, since the list was cut to one element above.
						for(int i = 0; i < timeStampsDin2.size(); i++){
							// Same sensor choice as when the stamps were fetched, so the value
							// matches the listed stamp.
							if(heightSpectData.contains(entry.getKey()) && systemType.equals("wob")){
									System.out.println("Requested parameter name = "+entry.getKey());
									System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
									System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWHT));
									spectrumValueDin = (SpectralValue) sar.getValue(dataType.get(entry.getKey()), waveTypeIndexWOB, timeStampsDin2.get(i));
							} 
							else if(heightSpectData.contains(entry.getKey())){
								System.out.println("Requested parameter name = "+entry.getKey());
								System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
								System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWHT));
								spectrumValueDin = (SpectralValue) sar.getValue(dataType.get(entry.getKey()), waveTypeIndexWHT, timeStampsDin2.get(i));
							}
							else if(directionSpectData.contains(entry.getKey())){
								System.out.println("Requested parameter name = "+entry.getKey());
								System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
								System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWDI));
								spectrumValueDin = (SpectralValue) sar.getValue(dataType.get(entry.getKey()), waveTypeIndexWDI, timeStampsDin2.get(i));
							}
							
							/*
							if StorageAndRetrievalModule returns a null value, we assign NaN to the corresponding responses map
							*/
							if(spectrumValueDin == null){
								dataResponse.put("x","NaN");
								dataResponse.put("y","NaN");
								dataResponseList.add(dataResponse.toString());
								
								spectraResponse.put("t",String.format("%d%n", timeStampsDin2.get(i)));
								spectraResponse.put("d",Arrays.toString(dataResponseList.toArray()));
								spectraResponseList.add(spectraResponse.toString());
								
								dataResponse.clear();
								dataResponseList.clear();
								spectraResponse.clear();
								continue;
							} else if(!hasValidData(spectrumValueDin)){
								dataResponse.put("x","NaN");
								dataResponse.put("y","NaN");
								dataResponseList.add(dataResponse.toString());
								
								spectraResponse.put("t",String.format("%d%n", timeStampsDin2.get(i)));
								spectraResponse.put("d",Arrays.toString(dataResponseList.toArray()));
								spectraResponseList.add(spectraResponse.toString());
								
								dataResponse.clear();
								dataResponseList.clear();
								spectraResponse.clear();
								continue;
							}
							/*
							if StorageAndRetrievalModule returns a valid value, we convert the spectrum
							to be send as reply
							*/
							else{
								// unravel considering the different types
								
								int a = 0;
								
								float[] value = spectrumValueDin.getValues();
								
								if(entry.getKey().equals("Czz5")){
									a = 5; // the step increase
								} 
								else if(entry.getKey().equals("Czz10") || entry.getKey().equals("Th010") || entry.getKey().equals("S0bh10")){
									a = 10; // the step increase
								}
								else{
									a = 1;
								}
								
								// Wave trains count x downward, 0, -1, -2, ..., and stop after
								// index 399, so at most 400 points are sent; MAX_VALUE elements
								// become NaN.
								if(entry.getKey().equals("WTBH")	|| entry.getKey().equals("WTBT")){
									for (int j = 0; j < value.length; j++){
										dataResponse.put("x",Integer.toString(j*-1));
										if(value[j] == Float.MAX_VALUE){
											dataResponse.put("y","NaN");
										} else{
											dataResponse.put("y",String.format(Locale.ROOT, "%.2f%n",value[j]));
										}
										dataResponseList.add(dataResponse.toString());
										dataResponse.clear();
										if(j == 399)
											break;
									}
								} else{
									// x is a*j, e.g. a=5 and j=3 give x=15; every element is sent.
									for (int j = 0; j < value.length; j++){
										dataResponse.put("x",Integer.toString(a*j));
										if(value[j] == Float.MAX_VALUE){
											dataResponse.put("y","NaN");
										} else{
											dataResponse.put("y",String.format(Locale.ROOT, "%.2f%n",value[j]));
										}
										dataResponseList.add(dataResponse.toString());
										dataResponse.clear();
									}
								}
								// Each spectrum becomes text like "{t=..., d=[{x=..., y=...},
								// ...]}"; dataResponseList is cleared before the next spectrum
								// reuses it.
								spectraResponse.put("t",String.format("%d%n",timeStampsDin2.get(i)));
								spectraResponse.put("d",Arrays.toString(dataResponseList.toArray()));
								
								
								dataResponseList.clear();
								spectraResponseList.add(spectraResponse.toString());
								spectraResponse.clear();
							}
						}
					}
					// Stores the spectrum list under the parameter name.
					responseSlopes.put(entry.getKey(), Arrays.toString(spectraResponseList.toArray()));
					spectraResponseList.clear();
				}
				
				
				/* generic parameter data retrieval */	
				else{
					/*
					The series may contain multiple time stamps at once
					*/
					ValueSeries dataSeries = null;
					
					// Positive value: incremental request from the client's stamp plus 1 up to the
					// current time; zero or negative falls through to the initial window below.
					if(Long.parseLong(entry.getValue(), 10)>0){
						System.out.println("last recived time stamp = "+ String.valueOf(Long.parseLong(entry.getValue(), 10) + 1));
						System.out.println("current system time = "+ String.valueOf(System.currentTimeMillis()));

						// Heave, heave and heaveRadar share one id and read sensor index WHT.
						if(entry.getKey().equals(("Heave")) || entry.getKey().equals(("heave")) || entry.getKey().equals("heaveRadar")){
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWHT));
							dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), Long.parseLong(entry.getValue(), 10) + 1, System.currentTimeMillis(), waveTypeIndexWHT);
						}
						else if(entry.getKey().equals(("heaveIMU"))){
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexIMU));
							dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), Long.parseLong(entry.getValue(), 10) + 1, System.currentTimeMillis(), waveTypeIndexIMU);
						}
						else if(entry.getKey().equals(("heaveWOB"))){
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWOB));
							dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), Long.parseLong(entry.getValue(), 10) + 1, System.currentTimeMillis(), waveTypeIndexWOB);
						}
						else if(entry.getKey().equals(("heaveDIR"))){
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWDI));
							dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), Long.parseLong(entry.getValue(), 10) + 1, System.currentTimeMillis(), waveTypeIndexWDI);
						}
						else if(heightData.contains(entry.getKey()) && systemType.equals("wht")){
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWHT));
							dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), Long.parseLong(entry.getValue(), 10) + 1, System.currentTimeMillis(), waveTypeIndexWHT);
						}
						else if(heightData.contains(entry.getKey()) && systemType.equals("wob")){
							if(entry.getKey().equals("H1") || entry.getKey().equals("H5") || entry.getKey().equals("H10")){
								System.out.println("Requested parameter name = "+entry.getKey());
								System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
								System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWHT));
								dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), Long.parseLong(entry.getValue(), 10) + 1, System.currentTimeMillis(), waveTypeIndexWHT);
							} else{
								System.out.println("Requested parameter name = "+entry.getKey());
								System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
								System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWOB));
								dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), Long.parseLong(entry.getValue(), 10) + 1, System.currentTimeMillis(), waveTypeIndexWOB);
							}
						}
						else if(directionData.contains(entry.getKey()) && systemType.equals("wdi")){
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWDI));
							dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), Long.parseLong(entry.getValue(), 10) + 1, System.currentTimeMillis(), waveTypeIndexWDI);
						}
						else if(heightData.contains(entry.getKey()) && systemType.equals("wdi")){
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWHT));
							dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), Long.parseLong(entry.getValue(), 10) + 1, System.currentTimeMillis(), waveTypeIndexWHT);
						}
					} else{
						
						/*
						Initial data request - get the last 10 min of heave data, the last day for the other parameters
						*/
						
						if(entry.getKey().equals(("Heave")) || entry.getKey().equals(("heave")) || entry.getKey().equals("heaveRadar")){
							// 600000 ms is 10 minutes; this overload is given a time window and no
							// start stamp.
							long timeWindow = 600000; // 10 min
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWHT));
							dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), timeWindow, waveTypeIndexWHT);
						}
						else if(entry.getKey().equals(("heaveIMU"))){
							long timeWindow = 600000; // 10 min
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexIMU));
							dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), timeWindow, waveTypeIndexIMU);
						}
						else if(entry.getKey().equals(("heaveWOB"))){
							long timeWindow = 600000; // 10 min
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWOB));
							dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), timeWindow, waveTypeIndexWOB);
						}
						else if(entry.getKey().equals(("heaveDIR"))){
							long timeWindow = 600000; // 10 min
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWDI));
							dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), timeWindow, waveTypeIndexWDI);
						}
						
						else if(heightData.contains(entry.getKey()) && systemType.equals("wht")){
							// 86400000 ms is one day; the int product fits, since it is below
							// Integer.MAX_VALUE.
							long timeWindow = 86400000*1; // 1 day
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWHT));
							dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), timeWindow, waveTypeIndexWHT);
						}
						else if(heightData.contains(entry.getKey()) && systemType.equals("wob")){
							long timeWindow = 86400000*1; // 1 day
							if(entry.getKey().equals("H1") || entry.getKey().equals("H5") || entry.getKey().equals("H10")){
								System.out.println("Requested parameter name = "+entry.getKey());
								System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
								System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWOB));
								dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), timeWindow, waveTypeIndexWHT);
							} else{
								System.out.println("Requested parameter name = "+entry.getKey());
								System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
								System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWOB));
								dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), timeWindow, waveTypeIndexWOB);
							}
						}
						else if(directionData.contains(entry.getKey()) && systemType.equals("wdi")){
							long timeWindow = 86400000*1; // 1 day
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWDI));
							dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), timeWindow, waveTypeIndexWDI);
						}
						else if(heightData.contains(entry.getKey()) && systemType.equals("wdi")){
							long timeWindow = 86400000*1; // 1 day
							System.out.println("Requested parameter name = "+entry.getKey());
							System.out.println("Requested parameter number = "+Integer.toString(dataType.get(entry.getKey())));
							System.out.println("Used sensor index = "+Integer.toString(waveTypeIndexWDI));
							dataSeries = sar.getValueSeries(dataType.get(entry.getKey()), timeWindow, waveTypeIndexWHT);
						}
					}
					 
					// No series or an empty one gives a single point with t and v as NaN.
					if(dataSeries == null){
						dataResponse.put("t","NaN");
						dataResponse.put("v","NaN");
						dataResponseList.add(dataResponse.toString());
						responseSlopes.put(entry.getKey(), Arrays.toString(dataResponseList.toArray()));
						dataResponse.clear();
						dataResponseList.clear();
						continue;
					} else if(dataSeries.size() == 0){
						dataResponse.put("t","NaN");
						dataResponse.put("v","NaN");
						dataResponseList.add(dataResponse.toString());
						responseSlopes.put(entry.getKey(), Arrays.toString(dataResponseList.toArray()));
						dataResponse.clear();
						dataResponseList.clear();
						continue;
					} 
					if(dataSeries.size() > 0){ // if time stamp series not empty
						int iterator;
						// More than msgSize points: only the first 100 in series order are sent
						// and missingData is set, e.g. 250 points send indexes 0 to 99.
						if(dataSeries.size() > msgSize){
							for(iterator = 0; iterator < msgSize; iterator++){											
								dataResponse.put("t",String.format("%d%n",dataSeries.getTimeStampAt(iterator)));
								// Float.MAX_VALUE marks a missing sample and is sent as NaN.
								if(dataSeries.valueAt(iterator) == Float.MAX_VALUE){
									dataResponse.put("v","NaN");
								} else 
								dataResponse.put("v",String.format(Locale.ROOT, "%.2f%n",dataSeries.valueAt(iterator)));
								dataResponseList.add(dataResponse.toString());
								dataResponse.clear();
							}
							missingData = true;
						}else {
								for(iterator = 0; iterator < dataSeries.size(); iterator++){
										dataResponse.put("t",String.format("%d%n",dataSeries.getTimeStampAt(iterator)));
										if(dataSeries.valueAt(iterator) == Float.MAX_VALUE){
											dataResponse.put("v","NaN");
										} else 
										dataResponse.put("v",String.format(Locale.ROOT, "%.2f%n",dataSeries.valueAt(iterator)));
										dataResponseList.add(dataResponse.toString());
										dataResponse.clear();
								}
							}									
						responseSlopes.put(entry.getKey(), Arrays.toString(dataResponseList.toArray()));
						dataResponseList.clear();
						continue;
					}
				}
			}
			
			/* build the json reply from the collected responses and send it */
			dataMode.put("missingData", String.valueOf(missingData));
			// Map.toString gives text like {missingData=true, vals={Hm0=[{t=..., v=...}]}};
			// swapping '=' for ':' turns it into JSON with unquoted names and values.
			dataMode.put("vals", responseSlopes.toString());
			String tt = dataMode.toString().replaceAll("=", ":");
			// Turns every '/' in the reply text into '.'.
			tt = tt.replaceAll("\\/", ".");
			// JsonParser.parse reads in lenient mode, which accepts the unquoted names and values;
			// Gson then writes them back as properly quoted JSON.
			JsonObject o = new JsonParser().parse(tt).getAsJsonObject();
			byte[] byte2 = gson.toJson(o).getBytes();
			System.out.println("Graph response = " + gson.toJson(o));
			// Blocking send that completes the request/reply pair, so the next recv is allowed.
			serverSocket.send(byte2, 0);
		}
		// Only reached after interruption; the socket is closed before term, which waits for open
		// sockets.
		serverSocket.close();
		zcontext.term();
	}
	
	/**
	 * Puts a backslash before each '/' not already preceded by one and wraps the result in double
	 * quotes, e.g. a/b becomes "a\/b" while a\/b keeps its content.
	 */
	private String createEscapedString(String toEscape) //escapes forward slashes and wraps the result in quotes
	{
		StringBuilder escape = new StringBuilder();
		int start = 0;
		int end = toEscape.indexOf('/');
		while(end >= 0)
		{
			escape.append(toEscape.substring(start, end));
			if( !((end -1 >= 0) && (toEscape.substring(end -1 , end).equals("\\"))) || end == 0)
			{
				escape.append('\\');
			}
			// start points at the '/', so the slash itself is copied with the next chunk.
			start = end;
			end = toEscape.indexOf('/', end + 1);
		}
		escape.append(toEscape.substring(start, toEscape.length()));
		
		StringBuilder pathChecker = new StringBuilder();
		pathChecker.append("\"");
		pathChecker.append(escape.toString());
		pathChecker.append("\"");
		return pathChecker.toString();
	}
	
	public String generateResponse(String request) {
		
		return "test";
	}

	/**
	 * Graph does not override toString here, so this gives Object's class name and hash text.
	 */
	public String getDebugString() {
		
		return this.toString();
	}

	public boolean isOK() {
		
		return true;
	}

	public void stop() {
		
	}
	
	/**
	 * True once any element is neither Float.MAX_VALUE nor NaN, e.g. [MAX_VALUE, NaN, 0.5] stops
	 * at index 2 with true; an empty array gives false.
	 */
	public boolean hasValidData(SpectralValue spectrumValue1){
		boolean returnValue = false;
		float[] spectrumValXArr = spectrumValue1.getValues();
		for(int i = 0; i < spectrumValXArr.length; i++){
			if(spectrumValXArr[i] == Float.MAX_VALUE || Float.isNaN(spectrumValXArr[i])){
				continue;
			} else {
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}
	
	
	
		
	
	/**
	 * Fills dataType; request keys must match these names exactly, case included, and several
	 * heave names share id 0, told apart only by the sensor index the run loop passes.
	 */
	public void loadDataTypes(){
		dataType.put("Heave", 0);
		dataType.put("heave", 0);
		dataType.put("heaveRadar", 0);
		dataType.put("heaveIMU", 0);
		dataType.put("heaveWOB", 0);
		dataType.put("heaveDIR", 0);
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
		dataType.put("H1_3", 119);
		dataType.put("TH1_3", 120);
		dataType.put("H1_10", 121);
		dataType.put("H1_50", 122);
		dataType.put("T1_3", 123);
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
		
		// None of the names from here on is in the route lists or among the heave names, so a
		// request for them ends in the generic path with a NaN reply.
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
	}
	
	
	
	

}
