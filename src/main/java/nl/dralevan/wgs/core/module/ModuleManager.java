/*
 * Builds and owns the application's modules in one static table shared through getters. initialize
 * must run first. It creates the Configurator, then sets up the time zone, the Logger, the web
 * server and stored-data support from it. Finally it loads each module whose class name appears in
 * the properties file, creates it by reflection and calls its initialize with the same
 * Configurator. startAllModules and stopAllModules then walk the table in index order and skip
 * empty slots, while the typed getters cast a slot to the type the rest of the program expects.
 */
package nl.dralevan.wgs.core.module;

import java.util.Date;

import nl.dralevan.wgs.core.JWSWebServer;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.dataprocessor.DataProcessingModule;
import nl.dralevan.wgs.display.DisplayModule;
import nl.dralevan.wgs.distribution.DistributionModule;
import nl.dralevan.wgs.distribution.EmailModule;
import nl.dralevan.wgs.frontend.FrontEndModule;
import nl.dralevan.wgs.presentation.PresentationModule;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.servicing.ServicingModule;
import nl.dralevan.wgs.storage.NoStorage;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;

/**
 * A ModuleManager is responsible for the configuration and intialisation of all
 * modules.
 */
public abstract class ModuleManager implements ConfiguratorStrings {

	/**
	 * Indexed by the constants below; a slot stays null when its property is empty or missing.
	 */
	private static Module[] module;
	private static Configurator configurator;
	private static final int RADAR = 0;
	private static final int DATAPROCESSING = 1;
	private static final int STORAGE_AND_RETRIEVAL = 2;
	private static final int DISPLAY = 3;
	private static final int DISTRIBUTION = 4;
	private static final int EMAIL = 5;
	private static final int PRESENTATION = 6;
	private static final int SERVICING = 7;
	private static final int WATCHDOG = 8;
	private static final int DEBUGPRINT = 9;
	private static final int FRONTEND = 10;
	/**
	 * Size of both arrays; a new module needs a new index below this value and a name entry in
	 * initialize.
	 */
	private static final int MODULE_COUNT = 11;
    /**
     * Taken when the class loads, before initializationTime, which is set only when initialize
     * finishes.
     */
    private static long startUpTime = new Date().getTime();
	private static String[] moduleNames = new String[MODULE_COUNT];

	/**
	 * These values lie within Java's thread priority range of 1 to 10, where 10 is the highest.
	 */
	public final static int THREAD_PRIORITY_DATAPROCESSOR 	 = 1; // not time critical
    public final static int THREAD_PRIORITY_STORAGE 		 = 1; // not time critical
    public final static int THREAD_PRIORITY_WEBSERVER 		 = 1; // not time critical
	public final static int THREAD_PRIORITY_DISTRIBUTION 	 = 3; 
    public final static int THREAD_PRIORITY_EMAIL 		     = 1; // not time critical
    public final static int THREAD_PRIORITY_DISPLAY 	     = 5; // almost time critical
    public final static int THREAD_PRIORITY_RADAR 	         = 10; // time critical
    public final static int THREAD_PRIORITY_WATCHDOG 	     = 1;  
    public final static int THREAD_PRIORITY_DEBUGPRINT 	     = 3;
	public final static int THREAD_PRIORITY_FRONTEND 	     = 3;
	
	
	public static volatile long initializationTime;

    public static void initialize() throws ModuleInitialisationError {
		// Important: the Configurator should be constructed as the first.
		// Module elements (other than the configurator itself) can only be
		// initialised when the
		// configurator is constructed.
		moduleNames[RADAR] = "RadarModule";
		moduleNames[DATAPROCESSING] = "DataProcessingModule";
		moduleNames[STORAGE_AND_RETRIEVAL] = "StorageAndRetrievalModule";
		moduleNames[PRESENTATION] = "PresentationModule";
		moduleNames[DISTRIBUTION] = "DistributionModule";
		moduleNames[EMAIL] = "EmailModule";
		moduleNames[SERVICING] = "ServicingModule";
		moduleNames[WATCHDOG] = "WatchDogModule";
		moduleNames[DEBUGPRINT] = "DebugPrintModule";
		moduleNames[DISPLAY] = "DisplayModule";
		moduleNames[FRONTEND]="FrontEndModule";
		

		String moduleName = null;
		module = new Module[MODULE_COUNT];

		try {
			// Every later setup step reads from this instance, so a failure here stops
			// initialisation before anything else is configured.
			configurator = new Configurator(); // the configurator should be
												// initialised
		} catch (Exception e) {
			Logger.logError(e);
			throw new ModuleInitialisationError(
					"Error loading Configurator:" + e.getMessage());
		} 
		
		TimeStamper.initializeDefaultTimeZone(configurator);

		// Logger is set up after the time zone; messages logged before this line use Logger's
		// static defaults.
		Logger.initialize(configurator); // initialise
											// all Logger-specific parameters
		
		JWSWebServer.initialize(configurator);

		try {
            StorableData.initialize(configurator);

            // Loads modules in index order, RADAR first and FRONTEND last, so while a module
            // initialises, the slots with higher indices are still empty. The value of each key,
            // for example "RadarModule", is a fully qualified class name; that class needs an
            // accessible no-argument constructor and must implement Module.
            for (int i = 0; i < moduleNames.length; i++) {

                moduleName = configurator.getProperty(moduleNames[i]);
                Logger.log("Modulename:" + moduleName, Logger.VERBOSE);
                // An empty or missing value leaves the slot null and logs NOT LOADED; getProperty
                // has already trimmed the value.
                if (moduleName != null && ! moduleName.equals("")){
                    module[i] = (Module) Class.forName(moduleName).newInstance();
                    Logger.log("ModuleManager: initializing module", Logger.VERBOSE);
                    module[i].initialize(configurator); // modules
                    Logger.log("ModuleManager: done initializing module", Logger.VERBOSE);
                    Logger.log("CONSTRUCTED: " + moduleNames[i] + " ("
                            + module[i].getClass().getName() + ")");
                } else
                    Logger.log("NOT LOADED: " + moduleNames[i]);
            }
		} catch (Exception e) {
			// Any failure, including a class that does not implement Module, ends the loop, so
			// later modules are not created; moduleName holds the value that was being loaded.
			Logger.logError(e);
			throw new ModuleInitialisationError(
					"Error loading class " + moduleName);
		}
		// Volatile so that other threads see the finished time.
		initializationTime = (new Date()).getTime();
	}

    public static long getStartUpTime(){
        return  startUpTime;
    }
    
	/**
	 * Requires initialize to have run, since the table is created there.
	 */
	public static void startAllModules() {
		// start all modules
		for (int i = 0; i < module.length; i++) {
			if (module[i] != null){
				System.out.printf("---> starting module (%s)\n", module[i]);
				module[i].start();
			}
		}
	}
        
	
	public static void stopAllModules() {
		// stop all modules, an exception of one module does not keep the others from stopping
		for (int i = 0; i < module.length; i++) {
			// Each stop call has its own try, so an exception from one module is logged and the
			// remaining modules still stop.
			if (module[i] != null)
                try{
                    module[i].stop();
                }catch(Exception e){
                    Logger.logError(e);
                }
		}

	}

	public static Configurator getConfigurator() {
		return configurator;
	}

	/**
	 * Returns null when the slot was not loaded, and throws ClassCastException if the configured
	 * class is not a RadarModule; the other typed getters behave the same way for their own slots.
	 */
	public static RadarModule getRadarModule() {
		return (RadarModule) module[RADAR];
	}

	/**
	 * When no storage module was configured, the first call fills the slot with a NoStorage
	 * initialised from the configurator, so later calls return that same instance instead of null;
	 * an error from its initialize is ignored.
	 */
	public static StorageAndRetrievalModule getStorageAndRetrievalModule() {
    	if (module[STORAGE_AND_RETRIEVAL] == null) {
    		Logger.log("Creating a no storage module");
    		module[STORAGE_AND_RETRIEVAL] = new NoStorage();
    		try {
				module[STORAGE_AND_RETRIEVAL].initialize(configurator);
			} catch (ModuleInitialisationError e) {	}
    	}		
		return (StorageAndRetrievalModule) module[STORAGE_AND_RETRIEVAL];
	}

	public static DisplayModule getDisplayModule() {
		return (DisplayModule) module[DISPLAY];
	}

	public static PresentationModule getPresentationModule() {
		return (PresentationModule) module[PRESENTATION];
	}

	public static EmailModule getEmailModule() {
		return (EmailModule) module[EMAIL];
	}

	public static DistributionModule getDistributionModule() {
		return (DistributionModule) module[DISTRIBUTION];
	}

	public static ServicingModule getServicingModule() {
		return (ServicingModule) module[SERVICING];
	}

	public static DataProcessingModule getDataProcessingModule() {
		return (DataProcessingModule) module[DATAPROCESSING];
	}

	public static FrontEndModule getFrontEndModule() {
		return (FrontEndModule) module[FRONTEND];
	}

	/**
	 * Returns the table itself, so changes made through it affect what the start, stop and get
	 * methods see.
	 */
	public static Module[] getModules() {
		return module;
	}
}
