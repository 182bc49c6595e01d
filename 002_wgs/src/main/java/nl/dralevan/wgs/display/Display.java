/*
 * Drives one two-line character display: it caches the latest value per radar and data type from
 * measurement and processed-data events, and shows whatever category and item the button-driven
 * DisplayState selects. initialize(Configurator) reads the per-index properties and resolves radar
 * names to indices. The second initialize registers the listeners, seeds the cache, creates the
 * driver and finally calls start, which starts the heartbeat and writes a startup banner. Button
 * presses move DisplayState and redraw at once, while heartbeat pulses redraw only the admin
 * category (3). A broadcast sets a flag that makes putStrings and putString drop all writes until
 * a button is released.
 */
package nl.dralevan.wgs.display;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import nl.dralevan.wgs.core.DefaultHeartbeat;
import nl.dralevan.wgs.core.HeartbeatListener;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.DataListener;
import nl.dralevan.wgs.data.MeasurementListener;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

/**
 * The WGS Display System.
 */

public class Display implements MeasurementListener, DataListener,
		ConfiguratorStrings, InputButtonListener, HeartbeatListener {

	private StorableValue lastMeasurement;

	/**
	 * Latest StorableValue per radar/type pair, keyed by createIndex strings such as "1|4";
	 * category 0 reads from it and both listener callbacks write to it.
	 */
	private Hashtable lastStorableValues;

	/**
	 * Current category and item; getItem(2) is read as the selected radar index throughout.
	 */
	private DisplayState displayState;

	private DralevanDisplayDriver2 displayDriver;

	/**
	 * Configured data type indices; besides filtering newData, they decide which listener
	 * registrations initialize and deInitialize perform.
	 */
	private int[] dataTypes;

	private String id;

	/**
	 * Radar indices resolved from the configured names, in configuration order.
	 */
	private int[] radarIndices;

	/**
	 * Configuration index; id is its decimal string, used as the property-name suffix and as the
	 * module's map key.
	 */
	private int index;
	
	private DefaultHeartbeat clock;

	private boolean running = false;
	
	/** while set, regular display updates are suppressed so a broadcast stays visible */
	private boolean broadcasting = false;

	/**
	 * Millisecond lengths used only to split uptime into days, hours, minutes and seconds.
	 */
	private long SECONDLENGTH = 1000;

	private long MINUTELENGTH = 60 * SECONDLENGTH;

	private long HOURLENGTH = 60 * MINUTELENGTH;

	private long DAYLENGTH = 24 * HOURLENGTH;

	/**
	 * Set once the startup banner is written, so the next write clears the screen first and then
	 * drops the flag.
	 */
	private boolean initDisplay = false;
	
	/**
	 * Read during start and shown in admin item 3.
	 */
	private String wgsVersion = "";
	
	/**
	 * The heartbeat is created and subscribed here but not started until start().
	 */
	public Display(int index) {
		Logger.log("Display:Display: index=" + index, 4);
		this.index = index;
		id = "" + this.index;

		clock = new DefaultHeartbeat(1 * SECONDLENGTH, 10);
		clock.addHeartbeatListener(this);
	}

	/**
	 * Reads DisplayRadar<id>, DisplayData<id> and DisplayDriverProperties<id> (for index 0:
	 * "DisplayRadar0", etc.); radar names are comma-separated and trimmed, and any name the radar
	 * module cannot resolve aborts with an error.
	 */
	public void initialize(Configurator configurator)
			throws ModuleInitialisationError {
		String radarNames, selectedData, driverProperties;

		radarNames = configurator.getProperty("DisplayRadar" + id);
		selectedData = configurator.getProperty("DisplayData" + id);
		driverProperties = configurator.getProperty("DisplayDriverProperties"
				+ id);

		int[] types = StorableData.toDataIndexArray(selectedData);

		StringTokenizer st = new StringTokenizer(radarNames, ",");
		int[] radarIndices = new int[st.countTokens()];
		int index = 0, REI;
		while (st.hasMoreTokens()) {
			String REStr = st.nextToken().trim();
			REI = ModuleManager.getRadarModule().getRadarIndexByName(REStr);
			if (REI == -1)
				throw new ModuleInitialisationError(
						"Unknown radar name \"" + radarNames
								+ "\" for Dataprocessor nr " + id);
			else
				radarIndices[index++] = REI;
		}

		// Any exception from the second stage, including its own ModuleInitialisationError, is
		// logged and rethrown with the three raw property strings instead.
		try {
			initialize(types, radarIndices, driverProperties);
		} catch (Exception e) {
			Logger.log(e);
			throw new ModuleInitialisationError(
					"Error initializing display: " + radarNames + ", "
							+ selectedData + ", " + driverProperties);
		}
	}

	/**
	 * Order matters: state first, then listeners, cache and driver, and start last because it
	 * writes to the driver.
	 */
	public void initialize(int[] druh, int[] radarIndices,
			String driverProperties) throws ModuleInitialisationError {
		dataTypes = druh;
		this.radarIndices = radarIndices;

		displayState = new DisplayState(dataTypes, radarIndices);

		ModuleManager.getRadarModule();
		for (int i = 0; i < this.radarIndices.length; i++) {
			Logger.log("registered radar:"
					+ ModuleManager.getRadarModule()
							.getRadarAt(this.radarIndices[i]).getName());
		}

		// register measurementlisteners
		for (int i = 0; i < dataTypes.length; i++) {
			// Subscribes once if any type is a non-spectral measurement; the break keeps the
			// listener from being added once per matching type.
			if (StorableData.isMeasurement(dataTypes[i])
					&& !StorableData.isSpectral(dataTypes[i])) {
				ModuleManager.getRadarModule().addMeasurementListener(this);
				break;
			}
		}

		// register datalisteners
		for (int i = 0; i < dataTypes.length; i++) {
			// Same pattern for processed data: any type that is neither measurement nor spectral
			// subscribes this display once.
			if (!StorableData.isMeasurement(dataTypes[i])
					&& !StorableData.isSpectral(dataTypes[i])) {
				ModuleManager.getDataProcessingModule().addDataListener(this);
				break;
			}
		}

		// One placeholder per radar/type pair, holding Float.MAX_VALUE and time 0, so category-0
		// lookups for configured pairs find an entry before real data arrives; radars {0,1} and
		// types {5} give keys "0|5" and "1|5".
		lastStorableValues = new Hashtable(
				this.radarIndices.length * this.dataTypes.length);
		for (int i = 0; i < this.radarIndices.length; i++) {
			for (int j = 0; j < this.dataTypes.length; j++) {
				lastStorableValues.put(createIndex(this.radarIndices[i],
						this.dataTypes[j]), new StorableValue(
						this.dataTypes[j], Float.MAX_VALUE, this.radarIndices[i], 0L));
			}
		}

		// A driver failure is rethrown, so start() is never reached and no banner is drawn.
		try {
			Logger.log("creating DralevanDisplayDriver",4);
			displayDriver = new DralevanDisplayDriver2();
			Logger.log("configuring DralevanDisplayDriver",4);
			displayDriver.configure(driverProperties);
			Logger.log("adding buttonlisteners DralevanDisplayDriver",4);
			displayDriver.addInputButtonListener(this);
		} catch (Exception e) {
			Logger.log("Could not create serial display button listener");
			throw new ModuleInitialisationError(
					"Failed to load display driver for:"
							+ driverProperties + "\n\t" + e);
		}
		start();
	}

	/**
	 * Uses the same type tests as initialize so it removes exactly the listeners that were added;
	 * the heartbeat and driver keep running, and only running is cleared.
	 */
	public void deInitialize() {
		// unregister measurementlisteners
		for (int i = 0; i < dataTypes.length; i++) {
			if (StorableData.isMeasurement(dataTypes[i])
					&& !StorableData.isSpectral(dataTypes[i])) {
				ModuleManager.getRadarModule().removeMeasurementListener(this);
				break;
			}
		}
		// unregister datalisteners
		for (int i = 0; i < dataTypes.length; i++) {
			if (!StorableData.isMeasurement(dataTypes[i])
					&& !StorableData.isSpectral(dataTypes[i])) {
				ModuleManager.getDataProcessingModule().removeDataListener(this);
				break;
			}
		}
		running = false;
	}

	public String getAddress() {
		return "";
	}

	/**
	 * Reads the IP number and system-type files through external cat processes, keeping the last
	 * line of each, and picks a banner from the type; a type file with no lines leaves type null,
	 * the String switch then throws, and the catch shows the plain banner.
	 */
	public void start() {
		clock.start();
		try {
	        String cmd = "/bin/cat /opt/dralevan/tmp/IPNUMBER";
	        Process a = Runtime.getRuntime().exec(cmd);
	            a.waitFor();
	            
	            BufferedReader br = new BufferedReader(new InputStreamReader(a.getInputStream()));
	            	String line = null, next = null;;
	             while ((next = br.readLine()) != null) {
	            	 line = next;
	            	 }
	            	
	             Process b = Runtime.getRuntime().exec("/bin/cat /opt/dralevan/config/systemType");
	             b.waitFor();
	             BufferedReader bb = new BufferedReader(new InputStreamReader(b.getInputStream()));
	             String type = null, nextTtype = null;
	             
	             while ((nextTtype = bb.readLine()) != null) {
	            	 type = nextTtype;
	            	 // Re-read on every type line, so the version reflects the first line of its
	            	 // settings file.
	            	 wgsVersion=getSetting("/opt/dralevan/config/verSR");

	             }
	             
	      	    switch (type) {
		      	    case "wdi":
			            	 putStrings("Dralevan WGS Dir.", "IP: " + line);
		            		 break;
		      	    case "wht":
			            	 putStrings("Dralevan WGS H&T", "IP: " + line);
		            		 break;
		      	    case "wob":
			            	 putStrings("Dralevan WGS On-Board", "IP: " + line);
		            		 break;
		      	    default:
			            	 putStrings("Dralevan WGS", "                    ");
			            	  break;
	      	   }
		
		} catch (Exception e) {
			putStrings("     Dralevan WGS", "                    ");
			Logger.log("Host address exception when asking for host address:" + e);
			e.printStackTrace();

		}
		// Set after the banner, so the banner is written without clearing and the first later
		// write wipes it.
		initDisplay = true;
		running = true;
	}

	/**
	 * Also stops the driver, which deInitialize leaves running.
	 */
	public void stop() {
		displayDriver.stop();
		clock.stop();
		running = false;
	}

	/**
	 * Display is used to broadcast important information.
	 */
	public void broadcast(String line1, String line2) {
		// The flag is cleared first because putStrings returns early while it is set; setting it
		// afterwards blocks regular updates until buttonReleased.
		broadcasting = false;
		displayDriver.clearDisplay();
		putStrings(line1, line2);
		broadcasting = true;
	}
	public void broadcast(String line) {
		broadcasting = false;
		displayDriver.clearDisplay();
		putStrings(line,"");
		broadcasting = true;
	}
	/**
	 * Writes row 1 and row 2; driver exceptions are logged, not propagated, so callers such as
	 * pulse continue.
	 */
	private void putStrings(String line1, String line2) {
		if (broadcasting)
			return;
		if (initDisplay){
			displayDriver.clearDisplay();
			initDisplay= false;
		}
		try{
			displayDriver.putString(line1, 1);
			displayDriver.putString(line2, 2);
		}
		catch(Exception e){
			Logger.log(e);
		}
	}
	/**
	 * Writes one row and leaves the other untouched, under the same broadcast and first-write
	 * rules as putStrings.
	 */
	private void putString(String line, int p) {
		if (broadcasting)
			return;
		if (initDisplay){
			displayDriver.clearDisplay();
			initDisplay= false;
		}
		
		try{
			displayDriver.putString(line, p);
		}
		catch(Exception e){
			Logger.log(e);
		}
	}

	/**
	 * A null array shows "Waiting for data..." and an empty array is ignored; each element whose
	 * radar and type are both configured and that is a StorableValue is cached, and redrawn if
	 * category 0 is showing that type.
	 */
	public void newData(StorableData[] data) {
		if (data == null)
			updateDisplay((StorableValue) null);
		else if (data.length > 0) {
				for (int i = 0; i < data.length; i++) {
					for (int j = 0; j < radarIndices.length; j++) {
						if (data[i].getRadarIndex() == radarIndices[j]) {
							for (int k = 0; k < dataTypes.length; k++) {
								if (data[i].getType() == dataTypes[k]
										&& data[i] instanceof StorableValue) {
									lastStorableValues.put(
											createIndex(data[i].getRadarIndex(),
													data[i].getType()),
											data[i]);
									if (displayState.getCategory() == 0
											&& displayState.getItem() == data[i]
													.getType())
										updateDisplay((StorableValue) data[i]);
								}
							}
						}
					}
				}
		}
	}

	/**
	 * Radar 2 with type 7 gives "2|7"; both listeners and the category-0 lookup must build keys
	 * the same way.
	 */
	private String createIndex(int radarIndex, int dataType) {
		return radarIndex + "|" + dataType;
	}

	/**
	 * Unlike newData, the type is not checked against dataTypes, so any StorableValue measurement
	 * from a configured radar is cached.
	 */
	public void newMeasurement(StorableData measurement) {
		if (measurement != null && measurement instanceof StorableValue) {
			for (int i = 0; i < radarIndices.length; i++) {
				if (measurement.getRadarIndex() == radarIndices[i]) {
					lastStorableValues.put(
							createIndex(measurement.getRadarIndex(),
									measurement.getType()), measurement);
					if (displayState.getCategory() == 0
							&& displayState.getItem() == measurement.getType())
						updateDisplay((StorableValue) measurement);
				}
			}
		}
	}

	/**
	 * Null clears the screen and shows the waiting text; otherwise row 1 is written only when the
	 * value belongs to the currently selected radar.
	 */
	private void updateDisplay(StorableValue value) {
		if (value == null) {
			displayDriver.clearDisplay();
			putStrings("Waiting for data...", "");
		} else {
			if (getRadarIndex() == value.getRadarIndex()) {
				putString(valueToString(value), 1);
			}
		}
	}

	/**
	 * Appends spaces up to 20 characters: "abc" gets 17.
	 */
	private String padString(String st) {
		StringBuffer retval = new StringBuffer(st);
		while (retval.length() < 20)
			retval.append(" ");
		return retval.toString();
	}

	/**
	 * The number sits in a five-character field after " =": a sign slot for non-negative values
	 * plus leading spaces, so 13 gives "   13", -5 gives "   -5", and an invalid value gives "
	 * NaN".
	 */
	private String valueToString(StorableValue value) {
		StringBuffer st = new StringBuffer(value.getName());
		st.append(" =");

		if (!value.isValid())
			st.append("  NaN");
		else {
			int val = Math.round(value.getValue());
				if (val >= 0)
					st.append(" ");
				if (Math.abs(val) < 1000)
					st.append(" ");
				if (Math.abs(val) < 100)
					st.append(" ");
				if (Math.abs(val) < 10)
					st.append(" ");
				st.append(val);
		}
		st.append(" ");
		st.append(value.getRangeUnit());
		return st.toString();
	}

	/**
	 * Each pulse tries to redraw category 3 and is ignored elsewhere, which keeps the clock and
	 * uptime items ticking.
	 */
	public void pulse(long seconds) {
		updateDisplay(3);
	}

	/**
	 * Redraws only when the requested category is the one showing. Categories: 0 latest value, 1
	 * info, 2 radar, 3 admin, 4 disk.
	 */
	private void updateDisplay(int category) {
		if (category != displayState.getCategory())
			return;
		if (category == 1) {
			// info: IP address and hostname
			int item = displayState.getItem();
			if (item == 0) {
				try {
	                // Waits for the process before reading, and shows the last output line.
	                Process a = Runtime.getRuntime().exec("cat /opt/dralevan/tmp/IPNUMBER");
		            a.waitFor();
		            
		            BufferedReader br = new BufferedReader(new InputStreamReader(a.getInputStream()));
		            	String line = null, next = null;;
		             while ((next = br.readLine()) != null) {
		            	 line = next;
		            	 }
		            	
		            putStrings("IP address:", line);

				} catch (Exception e) {
					putStrings("IP address :", "                    ");
					Logger.log("Host address exception when asking for host address:" + e);
					e.printStackTrace();

				}
			}
			if (item == 3) {
				try {
					// Shows the first line of the hostname file.
					BufferedReader br = new BufferedReader(new FileReader("/etc/hostname"));
					String line = br.readLine();
					br.close();
					putStrings("Hostname:", line);
				} catch (Exception e) {
					putStrings("Hostname:", "                    ");
					Logger.log(e);
				}
			}
		} else if (category == 4) {
			// disk: free space and mount/unmount
			int item = displayState.getItem();
			// Attachment is checked before busy; buttonPressed sets busy around mounting so this
			// branch shows "Disk busy" meanwhile.
			if (!ModuleManager.getStorageAndRetrievalModule().isAttached()) {
				Logger.log("No disk");
				putStrings("Disk not visible", "Please try again");
			} else {
				if (ModuleManager.getStorageAndRetrievalModule().isBusy()) {
					Logger.log("Disk busy");
					putStrings("Disk busy", "                    ");
				} else {
					if (item == 0) {
						try {
							long free = ModuleManager.getStorageAndRetrievalModule()
									.getFreeSpace();
							// A negative free value means not mounted; units switch at powers of
							// ten, so free=25000 shows "Free 25 MB" and 12000000 shows "Free 12
							// GB".
							if (free >= 0) {
								Logger.log("Free space: " + free);
								String text;
								if (free < 10000)
									text = "Free " + free + " KB";
								else if (free < 10000000)
									text = "Free " + (free / 1000) + " MB";
								else
									text = "Free " + (free / 1000000) + " GB";
								putStrings("Disk mounted", text);
							} else {
								putStrings("Disk not mounted",
										"                    ");
							}
						} catch (Exception e) {
							Logger.log("Exception: " + e);
						}
					} else if (item == 1) {
						try {
							if (ModuleManager.getStorageAndRetrievalModule()
										.isMounted()) {
								putStrings("Safely remove?", "                OK");
							} else {
								putStrings("Mount USB disk?", "                OK");
							}
						} catch (Exception e) {
							putStrings("Error accessing disk",
									"                    ");
						}
					}
				}
			}
		} else if (category == 3) {
			// admin: version, time and uptime
			int item = displayState.getItem();
			if (item == 3)
				putStrings("Version", wgsVersion);
			// The first 19 characters of Date.toString are weekday, month, day and time of day,
			// dropping zone and year.
			if (item == 0)
				putString(new Date().toString().substring(0, 19), 1);
			if (item == 2) {
				// Measured from ModuleManager.initializationTime; 90061000 ms gives 1 day, 1 h, 1
				// min, 1 s, shown as "1 days, 01:01:01".
				long uptime = new Date().getTime()
						- ModuleManager.initializationTime;
				long days, hours, minutes, seconds;
				days = uptime / DAYLENGTH;
				hours = (uptime % DAYLENGTH) / HOURLENGTH;
				minutes = (uptime % HOURLENGTH) / MINUTELENGTH;
				seconds = (uptime % MINUTELENGTH) / SECONDLENGTH;

				StringBuffer st = new StringBuffer();
				if (days > 0)
					st.append(days + " days, ");
				if (hours < 10)
					st.append("0");
				st.append(hours + ":");
				if (minutes < 10)
					st.append("0");
				st.append(minutes + ":");
				if (seconds < 10)
					st.append("0");
				st.append(seconds);
				putStrings("Uptime", st.toString());
			}

		} else if (category == 2) {
			// radar selection
			int item = displayState.getItem();
			// In this category the item itself is the radar index passed to getRadarAt.
			putStrings("Current radar:", ModuleManager.getRadarModule()
					.getRadarAt(item).getName());
		} else if (category == 0) {
			// latest value of the selected data type
			updateDisplay((StorableValue) lastStorableValues
					.get(createIndex(displayState.getItem(2),
							displayState.getItem())));
		}
	}

	public int[] getDataTypes() {
		return dataTypes;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return id;
	}

	/**
	 * Reads DisplayState position 2; storeDisplay saves this radar, not the whole configured list.
	 */
	public int getRadarIndex() {
		return displayState.getItem(2);
	}

	public void buttonRepeated(int key) {
	}

	/**
	 * Key 5 also scrolls left in buttonPressed, so a long press both scrolls and toggles the
	 * light.
	 */
	public void buttonPressedLong(int key) {
		if (key == 5) {
			Logger.log("Toggle display light",4);
			displayDriver.toggleLightAllwaysOn();
		}
	}

	/**
	 * Releasing any key ends a broadcast, letting regular updates resume.
	 */
	public void buttonReleased(int key) {
		if(broadcasting) Logger.log("Broadcast off");
		broadcasting = false;
	}

	/**
	 * Keys 1 and 4 move items, 2 and 5 move categories, and 3 acts only on the disk mount item.
	 */
	public void buttonPressed(int key) {
		Logger.log("Button pressed:" + key,4);
		if (key == 1)
			scrollItemsUp();
		else if (key == 2)
			scrollCategoriesRight();
		else if (key == 4)
			scrollItemsDown();
		else if (key == 5)
			scrollCategoriesLeft();
		else if (key == 3) {
			// Jumps to item 0 so the disk status shows; busy is set before the first redraw
			// (showing "Disk busy") and always cleared in finally before the final redraw shows
			// the new state.
			if (displayState.getItem() == 1
					&& displayState.getCategory() == 4) {
				Logger.log("Mounting/unmounting disk");
				displayState.setState(4, 0);
				displayDriver.clearDisplay();
				try {
					ModuleManager.getStorageAndRetrievalModule().setBusy(true);
					updateDisplay(displayState.getCategory());
					if (ModuleManager.getStorageAndRetrievalModule()
							.isMounted())
						ModuleManager.getStorageAndRetrievalModule().unMountDisk();
					else
						ModuleManager.getStorageAndRetrievalModule().mountDisk();
				} catch (Exception e) {
					Logger.log("Error mounting/unmounting disk: " + e);
				} finally {
					ModuleManager.getStorageAndRetrievalModule().setBusy(false);
					updateDisplay(displayState.getCategory());
				}
			}
		} // button 3

	}

	/**
	 * Skips the radar category when fewer than two radars are configured and the disk category
	 * when no disk is attached.
	 */
	private synchronized void scrollCategoriesRight() {
		displayState.nextCategory();
		while ((displayState.getCategory() == 2 && radarIndices.length < 2)
				|| (displayState.getCategory() == 4 && !ModuleManager
						.getStorageAndRetrievalModule().isAttached()))
			displayState.nextCategory();
		displayDriver.clearDisplay();
		updateDisplay(displayState.getCategory());
	}

	/**
	 * Mirror of scrollCategoriesRight with the same skip rules.
	 */
	private synchronized void scrollCategoriesLeft() {
		displayState.previousCategory();
		while ((displayState.getCategory() == 2 && radarIndices.length < 2)
				|| (displayState.getCategory() == 4 && !ModuleManager
						.getStorageAndRetrievalModule().isAttached()))
			displayState.previousCategory();
		displayDriver.clearDisplay();
		updateDisplay(displayState.getCategory());
	}

	/**
	 * Clearing before the redraw removes leftover text from the previous item.
	 */
	private synchronized void scrollItemsDown() {
		displayState.nextItem();
		displayDriver.clearDisplay();
		updateDisplay(displayState.getCategory());
	}

	private synchronized void scrollItemsUp() {
		displayState.previousItem();
		displayDriver.clearDisplay();
		updateDisplay(displayState.getCategory());
	}
	

	
	/**
	 * Returns the first line of the file, or null when the file is empty.
	 */
	private String getSetting(String settingsFile) throws FileNotFoundException, IOException {
	        String setting = "";

	        BufferedReader br = new BufferedReader(new FileReader(settingsFile));
	        String line = br.readLine();
	        br.close();

	        setting = line;
	        return setting;
	    }

}
