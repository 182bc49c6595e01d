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
 * Class Display creates the possibilities to show all kinds of StorableData on the specified display 
 * The buttons of the display:
 *  - 1 and 4: scroll through the items of a category
 *  - 2 and 5: scroll through the categories
 *  - 3: confirm the action of the selected item
 *  - long press on 5: toggle the display light
 */
public class Display implements MeasurementListener, DataListener, ConfiguratorStrings, InputButtonListener, HeartbeatListener{

    private StorableValue lastMeasurement;
    private Hashtable lastStorableValues;	//The most recent values for all measurements from all displayed radars
    private DisplayState displayState;		//The value of the display state, the rule what will be shown
    private DralevanDisplayDriver2 displayDriver;  //driver to show stuff on the hardware display

    private int dataTypes[];		//the measurement index that will be show on the display
    
    private String id;
    
    private int radarIndices[];		//the radar indices that should be displayed 

    private int index;  //identifies the display that will be used
    
    //Clock
    private DefaultHeartbeat clock;
    private boolean running = false, broadcasting = false;

    private long SECONDLENGTH = 1000;
    private long MINUTELENGTH = 60*SECONDLENGTH;
    private long HOURLENGTH = 60*MINUTELENGTH;
    private long DAYLENGTH = 24*HOURLENGTH;
    
    private boolean initDisplay = false;
    
    private String wgsVersion = "";

    /**
     * Define a new Display
     * @param index	- The index of the Display
     */
    public Display(int index) {
        Logger.log("Display:Display: index=" + index, 4);
        this.index = index;
        id = "" + this.index;
        
	clock = new DefaultHeartbeat(1000, 10);
	clock.addHeartbeatListener(this);
    }

    /**
     * Initialization of the DisplayController specifies from which measurements radar indices and data type indices the 
     * data will be shown on the display.
     * @param parameters	- the configuration holding the radar names, data types and driver properties
     * 
     */
    public void initialize(Configurator parameters) throws ModuleInitialisationError {
        String radarNames = parameters.getProperty("DisplayRadar" + id);
        String dataTypeNames =parameters.getProperty("DisplayData" + id);
        String displayProperties = parameters.getProperty("DisplayDriverProperties" + id);
        int dataTypeIndices[] = StorableData.toDataIndexArray(dataTypeNames);
        StringTokenizer tokenizer = new StringTokenizer(radarNames, ",");
        int radarIndices[] = new int[tokenizer.countTokens()];
        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            String radarName = tokenizer.nextToken().trim();
            int radarIndex = ModuleManager.getRadarModule().getRadarIndexByName(radarName);
            if(radarIndex == -1)
                throw new ModuleInitialisationError("Unknown radar name \"" + radarNames + "\" for Dataprocessor nr " + id);
            radarIndices[i++] = radarIndex;
        }

        try {
            initialize(dataTypeIndices, radarIndices, displayProperties);
        }catch (Exception e) {
            Logger.log(e);
            throw new ModuleInitialisationError("Error initializing display: " + radarNames + ", " + dataTypeNames + ", " + displayProperties);
        }
    }
	
	
    /**
     * Initialization of the DisplayController specifies from which measurements radar indices and data type indices the 
     * data will be shown on the display.
     * 
     * @param dataTypes			- The types of the Dataset that needs to be added to the display
     * @param radarIndices		- The indices of the radars in the radarmodule
     * @param displayProperties - The properties for the display driver
     * 
     */
    public void initialize(int[] dataTypes, int[] radarIndices, String displayProperties) throws ModuleInitialisationError {
        this.dataTypes = dataTypes;
        this.radarIndices = radarIndices;
        displayState = new DisplayState(this.dataTypes, this.radarIndices);
        //Log the radar used to generate the data on this display
        ModuleManager.getRadarModule();

        for (int i = 0; i < this.radarIndices.length; i++ ) {
            Logger.log("registered radar:" + ModuleManager.getRadarModule().getRadarAt(this.radarIndices[i]).getName());
        }
 
        int j = 0;
        // Registering once is enough; the loop stops at the first non-spectral measurement type so
        // the listener is not added twice.
        while (j < this.dataTypes.length) {
            if (StorableData.isMeasurement(this.dataTypes[j]) && !StorableData.isSpectral(this.dataTypes[j])) {
                ModuleManager.getRadarModule().addMeasurementListener(this);
                break;
            }
            j++;
        }
        
        //Setup the listened for all data excluding measurements
        j = 0;
        // Non-measurement, non-spectral types are fed by the data processing module rather than
        // the radar module.
        while(j < this.dataTypes.length) {
            if (!StorableData.isMeasurement(this.dataTypes[j]) && !StorableData.isSpectral(this.dataTypes[j])) {
                ModuleManager.getDataProcessingModule().addDataListener(this);
                break;
            }
            j++;
        }
        
        // Initial capacity equals the number of radar and type pairs, e.g. 2 radars times 3 types
        // gives 6.
        this.lastStorableValues = new Hashtable(this.radarIndices.length*this.dataTypes.length);
        
        //create the lastValues so that they can be used to show 
        //...almost instantly
	j = 0;
        while(j < this.radarIndices.length) {
            for (int i = 0; i < this.dataTypes.length; i++) {
                // Every radar and type pair is seeded with Float.MAX_VALUE and timestamp 0, so a
                // lookup in category 0 never returns null before real data arrives.
                this.lastStorableValues.put(createIndex(this.radarIndices[j], this.dataTypes[i]), new StorableValue(this.dataTypes[i], Float.MAX_VALUE, this.radarIndices[j], 0));
            }
            j++;
        }
        
        
        
        try {
            Logger.log("creating DralevanDisplayDriver", 4);
            displayDriver = new DralevanDisplayDriver2();
            Logger.log("configuring DralevanDisplayDriver", 4);
            displayDriver.configure(displayProperties);
            Logger.log("adding buttonlisteners DralevanDisplayDriver", 4);
            displayDriver.addInputButtonListener(this);
        } catch (Exception e) {
            Logger.log("Could not create serial display button listener");
            throw new ModuleInitialisationError("Failed to load display driver for:" +displayProperties +"\n\t" + e);
        }
        // start runs only after the driver is configured, since putStrings writes through
        // displayDriver.
        start();
    }
	
    
    /**
     * De-initialize the modules that have been initialized
     */
    public void deInitialize() {
        // These loops mirror the registration in initialize, so the same listeners are removed.
        int i = 0;
        while (i < this.dataTypes.length) {
            if (StorableData.isMeasurement(this.dataTypes[i]) && !StorableData.isSpectral(this.dataTypes[i])) {
                ModuleManager.getRadarModule().removeMeasurementListener(this);
                break;
            }
            i++;
        }
        
        //Setup the listener for all data excluding measurements
        i = 0;
        while(i < this.dataTypes.length) {
            if (!StorableData.isMeasurement(this.dataTypes[i]) && !StorableData.isSpectral(this.dataTypes[i])) {
                ModuleManager.getDataProcessingModule().removeDataListener(this);
                break;
            }
            i++;
        }
        this.running = false;
    }
	
    
    /**
     * Returns an empty address
     */
    public String getAddress() {
 
        return("");
    }
	
    
    /**
     * Starts the display clock and shows the system type and IP address
     *
     */
    public void start() {
        clock.start();
            
        try {
            Process IPScriptRun = Runtime.getRuntime().exec("/bin/cat /opt/dralevan/tmp/IPNUMBER");
            IPScriptRun.waitFor();
            
            BufferedReader rdr = new BufferedReader(new InputStreamReader(IPScriptRun.getInputStream()));
            String line = null;
            String getIpaddress = null;
            while ((line = rdr.readLine()) != null) {
                getIpaddress = line;
            }

            
            // Display the corresponding System product name
            IPScriptRun = Runtime.getRuntime().exec("/bin/cat /opt/dralevan/config/systemType");
            IPScriptRun.waitFor();

            rdr = new BufferedReader(new InputStreamReader(IPScriptRun.getInputStream()));
            String systemType = null;
            line = null;
            while ((line = rdr.readLine()) != null) {
                systemType = line;
                // The version file is reread on every line of the systemType output; only the last
                // read remains.
                wgsVersion = getSetting("/opt/dralevan/config/verSR");
            }
            // A switch on a null String throws; if the systemType file is empty, the catch branch
            // shows the fallback banner.
            switch (systemType) {
            case "wdi":
                putStrings("     Dralevan WDI      ", "IP: " + getIpaddress +"       ");
                break;
            case "do2":
                putStrings("     Dralevan DO2      ", "IP: " + getIpaddress +"       ");
                break;
            case "wwl":
                putStrings("     Dralevan WWL      ", "IP: " + getIpaddress +"       ");
                break;
            case "wht":
                putStrings("     Dralevan WHT      ", "IP: " + getIpaddress +"       ");
                break;
            case "wb2":
                putStrings("     Dralevan WB2      ", "IP: " + getIpaddress +"       ");
                break;
            default:
                putStrings("     Dralevan WGS      ", "IP: " + getIpaddress +"       ");
                break;
            }
        } catch (Exception e) {
                   
            putStrings("     Dralevan WGS     ", "                    ");
                
            Logger.log("Host address exception when asking for host address:" + e);
            e.printStackTrace();
        }
        
        // The next putString or putStrings clears the display once before writing, removing the
        // startup banner.
        initDisplay = true;
        running = true;
    }

    
    /**
     * Stops the display runnable
     *
     */
    public void stop() {
	displayDriver.stop();
        this.clock.stop();
        this.running = false;
    }

    
    /**
     * Broadcasts a message through the serial display object. It stays on the display until a button is released.
     */
    public void broadcast(String message1, String message2) {
	// Broadcasting is cleared first so putStrings is not suppressed, then set again so later
	// updates leave the message on screen until buttonReleased clears it.
	this.broadcasting = false;
	displayDriver.clearDisplay();
	putStrings(message1, message2);
	this.broadcasting = true;
    }

    /**
     * Broadcasts a message through the serial display object on line 1. It stays on the display until a button is released.
     */
    public void broadcast(String message1) {
        this.broadcasting = false;
	displayDriver.clearDisplay();
        
	putStrings(message1, "");
	this.broadcasting = true;
    }
    
    
    /**
     * Show two lines of text on the display
     */
    private void putStrings(String message1, String message2) {
        // While a broadcast is shown every other write is dropped.
        if(broadcasting)
	    return;
        
	if(initDisplay) {
	    this.displayDriver.clearDisplay();
	    initDisplay = false;
	}
	
	try {
	    this.displayDriver.putString(message1, 1);
	    this.displayDriver.putString(message2, 2);
	} catch (Exception e) {
	    Logger.log(e);
	}
    }
	
	
	
    /**
     * Show text on the given line of the display
     */
    private void putString(String message, int display) {

	if(broadcasting)
	    return;
	
	if(initDisplay) {
	    this.displayDriver.clearDisplay();
	    initDisplay = false;
	}
	
	try {
	    this.displayDriver.putString(message, display);
	} catch (Exception e) {
	    Logger.log(e);
	}
    }


    /**
     * A new set of data has been received
     * @param datas the stored data
     */
    public void newData(StorableData datas[]) {
        
        if(datas == null) {
                this.updateDisplay((StorableValue)null);
            } else if(datas.length > 0) {
                for (int j = 0; j<datas.length; j++) {
                    for (int i = 0; i < this.radarIndices.length; i++) {
                        if (datas[j].getRadarIndex() == this.radarIndices[i]) {
                            for (int k = 0; k < this.dataTypes.length; k++) {
                                if (datas[j].getType() == this.dataTypes[k] && datas[j] instanceof StorableValue) {
                                    this.lastStorableValues.put(createIndex(datas[j].getRadarIndex(), datas[j].getType()), datas[j]);
                                    
                                    // The first line is refreshed only when category 0 shows this
                                    // exact data type; other values are just stored.
                                    if (this.displayState.getCategory() == DisplayState.DATA && this.displayState.getItem() == datas[j].getType()) {
                                            this.updateDisplay((StorableValue)datas[j]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }
    
    
    /**
     * Returns the index string
     * @param radarIndex radar index
     * @param datatype datatype
     */
    private String createIndex(int radarIndex, int datatype) {
        return(radarIndex + "|" + datatype);
    }
	

    /**
     * Decides Storabledata for the specific display
     * @param data from the datamodule
     */
    public void newMeasurement(StorableData data) {
        if (data != null && data instanceof StorableValue) {
            for (int i = 0; i < this.radarIndices.length; i++) {
                if (data.getRadarIndex() == this.radarIndices[i]) {
                    // Measurements are stored under any type, including types not listed in
                    // dataTypes.
                    this.lastStorableValues.put(createIndex(data.getRadarIndex(), data.getType()), data);
                    
                    if (this.displayState.getCategory() == DisplayState.DATA && this.displayState.getItem() == data.getType()) {
                            this.updateDisplay((StorableValue)data);
                    }
                }
            }
        }
    }
	

    /**
     * Shows the value on the first line if it belongs to the selected radar;
     * a null value shows a waiting message
     */
    private void updateDisplay(StorableValue measurement) {
	
	if(measurement == null) {
	    displayDriver.clearDisplay();
	    putStrings("Waiting for data...", "                   ");
	} else if (this.getRadarIndex() == measurement.getRadarIndex()) {
            putString(valueToString(measurement), 1);
            } 
        
    }
    
    private String padString(String string) {
        StringBuffer buffer = new StringBuffer(string);
        // Pads to 20 characters, the line width used by the other messages.
        while(buffer.length() < 20) {
            buffer.append(" ");
        }
        return(buffer.toString());
    }
    
    private String valueToString(StorableValue value) {
        StringBuffer buffer = new StringBuffer(value.getName());
        buffer.append(" =");
	if(value.isValid()) {
	    // The padding right-aligns the rounded value in five characters with a sign slot, e.g. 42
	    // gives "   42" and -7 gives "   -7".
	    int ivalue = Math.round(value.getValue());
	    if(ivalue >= 0) {
		buffer.append(" ");
	    }
	    if(Math.abs(ivalue) < 1000) {
		buffer.append(" ");
	    }
	    if(Math.abs(ivalue) < 100) {
		buffer.append(" ");
	    }
	    if(Math.abs(ivalue) < 10) {
		buffer.append(" ");
	    }
	    buffer.append(ivalue);
	} else {
	    buffer.append("  NaN");
	}
        buffer.append(" ");
        buffer.append(value.getRangeUnit());
        return(buffer.toString());
    }
    
    
    /**
     * Update the display
     *
     */
    public void pulse(long timestamp) {
        // The clock pulse refreshes only category 3, so the time and uptime advance once a second;
        // other categories change only on buttons or data.
        updateDisplay(3);
    }
    
    
    /**
     * Pulls the most recent data value to the Display
     *
     */
    private void updateDisplay(int category) {
	// Calls for a category other than the one shown are ignored.
	if(category != displayState.getCategory())
	    return; // Only refresh the category that is currently shown
	
	if(category == DisplayState.NETWORK) {
	    int item = displayState.getItem();
	    if(item==DisplayState.IPADDRESS) {
           try {
                Process IPScriptRun = Runtime.getRuntime().exec("cat /opt/dralevan/tmp/IPNUMBER");
                IPScriptRun.waitFor();
                    
                BufferedReader rdr = new BufferedReader(new InputStreamReader(IPScriptRun.getInputStream()));
                String line = null;
                String getipaddress = null;
                while ((line = rdr.readLine()) != null) {
                    getipaddress = line;
                }

                putStrings("IP address:         ", getipaddress +"      ");
                
            } catch (Exception e) {
                   
                putStrings("IP address:         ", "                    ");
                
                Logger.log("Host address exception when asking for host address:" + e);
            }
	    }
		
	    if(item==DisplayState.HOSTNAME) {
		try {
		    BufferedReader rdr = new BufferedReader(new FileReader("/etc/hostname"));
		    String hostname = rdr.readLine();
		    rdr.close();
		    putStrings("Hostname:            ", hostname);
		} catch (Exception e) {
		    putStrings("Hostname:            ", "                    ");
		    Logger.log(e);
		}
            }		

            if(item==DisplayState.SWITCHIP) {
                try {
                    Process IPScriptRun = Runtime.getRuntime().exec("/opt/dralevan/scripts/ipaddressinfo_fixedIP.sh");
                    IPScriptRun.waitFor();
                    
                    BufferedReader rdr = new BufferedReader(new InputStreamReader(IPScriptRun.getInputStream()));
                    String name = rdr.readLine();
                    
                    if(name != null) {
                        if(name.equals("192.168.111.71")) {  
                            putStrings("Fixed IP address:  ", "     192.168.111.71    " +"      ");
                        } else {
                            putStrings("Set a fixed IP?", "                OK ");
                        }
                    } else {
                        putStrings("Set a fixed IP?", "                OK ");
                    }
                } catch (Exception e) {
                    putStrings("Fixed IP address: ", "                    ");
                    System.out.println("exception " + e);
                    Logger.log(e);
                }
            }
	
        } else if(category == DisplayState.DISK) {
            int item = displayState.getItem();

            if(!ModuleManager.getStorageAndRetrievalModule().isAttached()) {
                Logger.log("No disk");
                putStrings("Disk not visible", "Please try again");
                    
            } else if (ModuleManager.getStorageAndRetrievalModule().isBusy()) {
                Logger.log("Disk busy");
                    
                putStrings("Disk busy", "                    ");
                    
            } else if(item==DisplayState.STATUS) {
                try {
                    long freeSpace = ModuleManager.getStorageAndRetrievalModule().getFreeSpace();
                    // A negative free space is taken as not mounted.
                    if(freeSpace >= 0) {
                        Logger.log("Free space: "+freeSpace);
                            
                            String freeLine = "";
                            // Thresholds divide by 1000, e.g. 25000000 KB is shown as "Free 25 GB"
                            // and 9999 as "Free 9999 KB".
                            if(freeSpace < 10000)
                                freeLine = "Free " + freeSpace + " KB";
                            else if(freeSpace < 10000000)
                                freeLine = "Free " + (freeSpace/1000) + " MB";
                            else
                                freeLine = "Free " + (freeSpace/1000000) + " GB";
                            
                            putStrings("Disk mounted", freeLine);
                            
                        }
                        else
                            putStrings("Disk not mounted", "                    ");
                    
                    } catch (Exception e) {
                        Logger.log("Exception: "+e);
                    }
            } else if(item==DisplayState.ACTION) {
                try {
                    if(ModuleManager.getStorageAndRetrievalModule().isMounted()) {
                        putStrings("Safely remove?", "                OK");
                    
                    } else {
                        putStrings("Mount USB disk?", "                OK");
                    }
                    
                } catch (Exception e) {
                    putStrings("Error accessing disk", "                    ");
                }
            }
		}
        else if(category == DisplayState.OTHER)
		{
			int item = displayState.getItem();
					
			if(item==DisplayState.VERSION)
			{
                putStrings("Version", wgsVersion);
               	  
			}
			
			
			if(item==DisplayState.CLOCK)
			{
				// The first 19 characters of Date.toString hold weekday, month, day and time,
				// dropping zone and year.
				putString((new Date()).toString().substring(0, 19), 1);
			}
                
			if(item==DisplayState.UPTIME)
			{
			            
				// Uptime is split into days and remainder fields, e.g. 90061000 ms gives 1 day,
				// 01:01:01.
				long uptime = (new Date()).getTime() - ModuleManager.initializationTime;
				
				long days = uptime/DAYLENGTH;
				long hours = (uptime%DAYLENGTH)/HOURLENGTH;
				long mins = (uptime%HOURLENGTH)/MINUTELENGTH;
				long secs = (uptime%MINUTELENGTH)/SECONDLENGTH;
				
				StringBuffer uptimes = new StringBuffer();
						
				if(days > 0)
				{
					uptimes.append(days + " days, ");
				}
				if(hours < 10)
					uptimes.append("0");
                uptimes.append(hours + ":");
						
				if(mins < 10)
					uptimes.append("0");
                uptimes.append(mins + ":");
						
				if(secs < 10)
					uptimes.append("0");
                uptimes.append(secs);
						
				putStrings("Uptime", uptimes.toString());
			}
		}
            
        else if(category == DisplayState.RADAR) {
            int item = displayState.getItem();
            putStrings("Current radar:", ModuleManager.getRadarModule().getRadarAt(item).getName());
        }
            
        else if(category == DisplayState.DATA) {
            // Item index 2 of the state is the selected radar, matching getRadarIndex.
            this.updateDisplay((StorableValue)this.lastStorableValues.get(createIndex(displayState.getItem(DisplayState.RADAR), displayState.getItem())));
        }
    }
    

    /**
     * Gets the set of data types which are allowed to display on the display.
     */
    public int[] getDataTypes() {
	return this.dataTypes;
    }
    
    
    /**
     * Returns the index of this Display 
     */
    public int getIndex() {
	return this.index;
    }
	
	
	
    /**
     * Returns the name of the Display (the same as the index of the Display)
     */
    public String getName() {
	return this.id;
    }

    
    /**
     * gets the radar index of the display
     *
     */
    public int getRadarIndex() {
	return this.displayState.getItem(DisplayState.RADAR);
    }
	
    
    /**
     * handles any button still pressed. Is NOT used.
     */
    public void buttonRepeated(int button) {
        
    }

    
    /**
     *  handles long pressed buttons
     */
    public void buttonPressedLong(int id) {
        
        // Only button 5 reacts to a long press, toggling the light; its short press still scrolls
        // categories.
        if(id == 5) {
            Logger.log("Toggle display light", 4);
            this.displayDriver.toggleLightAllwaysOn();
        }
    }


    /**
     * handles buttons released
     */
    public void buttonReleased(int button) {
        
        // Any button release ends a broadcast, so the next refresh overwrites it.
        if(broadcasting) {
            Logger.log("Broadcast off");
        }
        
        this.broadcasting = false;
    }


    /**
     * Scroll numbers button handling
     *
     */
    public void buttonPressed(int button) {
        Logger.log("Button pressed:" + button, 4);
        if(button == 1) {
            scrollNumbersUp();
        }
        else if(button == 2) {
            scrollCategoriesRight();
        }
        else if(button == 4) {
            scrollNumbersDown();
        }
        else if(button == 5) {
            scrollCategoriesLeft();
        }
        else if(button == 3) {
            if(displayState.getItem() == DisplayState.ACTION && displayState.getCategory() == DisplayState.DISK) {
                // Safely remove drive
                Logger.log("Mounting/unmounting disk");
                // The state is moved to item 0 so the refresh after the mount shows disk space.
                displayState.setState(DisplayState.DISK, DisplayState.STATUS);
                displayDriver.clearDisplay();
                try {
                    // Busy is set before refreshing so the screen shows "Disk busy" during the
                    // mount or unmount, and the finally block clears it even on failure.
                    ModuleManager.getStorageAndRetrievalModule().setBusy(true);
                    updateDisplay(this.displayState.getCategory());
                    if (ModuleManager.getStorageAndRetrievalModule().isMounted()) {
                        ModuleManager.getStorageAndRetrievalModule().unMountDisk();
                    } else {
                        ModuleManager.getStorageAndRetrievalModule().mountDisk();
                    }

                } catch (Exception e) {
                    Logger.log("Error mounting/unmounting disk: "+e);
                            
                } finally {
                    ModuleManager.getStorageAndRetrievalModule().setBusy(false);
                    updateDisplay(this.displayState.getCategory());
                }
            } else if (this.displayState.getItem() == DisplayState.SWITCHIP && this.displayState.getCategory() == DisplayState.NETWORK) { //switch to fixed IP
                Logger.log("Switching to fixed IP Address");
                try {
                    Process IP = Runtime.getRuntime().exec("/opt/dralevan/scripts/shortpress.sh");
                    IP.waitFor();

                } catch (Exception e) {
                    Logger.log("Error fixing IP: "+e);
                } finally {
                    displayDriver.clearDisplay();
                    updateDisplay(this.displayState.getCategory());
                }
            }
        }
    }   
        
    /**
     * Scroll through the categories only the categories will be set on the right value.
     *
     */
    private synchronized void scrollCategoriesRight() {
        this.displayState.nextCategory();
        
        // Skips the radar category with fewer than two radars and the disk category with no disk;
        // the loop would not end if every category were skipped.
        while((this.displayState.getCategory() == DisplayState.RADAR && this.radarIndices.length < 2) ||
            this.displayState.getCategory() == DisplayState.DISK && !ModuleManager.getStorageAndRetrievalModule().isAttached())
	    this.displayState.nextCategory(); // Skip radars submenu if only one radar, skip disk submenu if no disk attached
	
	    this.displayDriver.clearDisplay();
        this.updateDisplay(this.displayState.getCategory());
    }
      
        
    /**
     * Scroll through the categories only the categories will be set on the right value.
     *
     */
    private synchronized void scrollCategoriesLeft() {
        this.displayState.previousCategory();
        while((this.displayState.getCategory() == DisplayState.RADAR && this.radarIndices.length < 2) ||
            this.displayState.getCategory() == DisplayState.DISK && !ModuleManager.getStorageAndRetrievalModule().isAttached())
	    this.displayState.previousCategory(); // Skip radars submenu if only one radar, skip disk submenu if no disk attached
	
	this.displayDriver.clearDisplay();
        this.updateDisplay(this.displayState.getCategory());
    }
               
        
    /**
     * This method is used to scroll through the same category.
     *
     */
    private synchronized void scrollNumbersDown() {
        this.displayState.nextItem();

	    this.displayDriver.clearDisplay();
	    this.updateDisplay(this.displayState.getCategory());
    }
        
        
    /**
     * This method is used to scroll through the numbers. 
     *
     */
    private synchronized void scrollNumbersUp() {
        this.displayState.previousItem();
       
	this.displayDriver.clearDisplay();
	this.updateDisplay(this.displayState.getCategory());


    }
    
    private String getSetting(String filename) throws FileNotFoundException, IOException {
        BufferedReader srv1 = new BufferedReader(new FileReader(filename));
        String setting = srv1.readLine();
        srv1.close();

        return setting;
    }

}


//category 0: most recent value of the selected data type
//category 1: 0=ip 3=hostname 4=fixed ip
//category 2: selected radar
//category 3: 0=time 2=uptime 3=version
//category 4: 0=disk space 1=mount/unmount external disk
