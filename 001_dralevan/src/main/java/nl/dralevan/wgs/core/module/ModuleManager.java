/*
 * Loads, starts and stops a fixed set of program modules kept in one static array, where the
 * configurator names each slot's implementing class. initialize must run first. It builds the
 * shared Configurator, sets up time zone, logging and StorableData from it, then creates each
 * configured class by reflection and initializes it with that same configurator. startAllModules
 * and stopAllModules walk the array in slot order and skip empty slots. The typed getters cast a
 * slot to its module interface; only the storage getter substitutes a NoStorage instance for an
 * empty slot.
 */
package nl.dralevan.wgs.core.module;

import java.util.Date;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.dataprocessor.DataProcessingModule;
import nl.dralevan.wgs.display.DisplayModule;
import nl.dralevan.wgs.distribution.DistributionModule;
import nl.dralevan.wgs.frontend.FrontEndModule;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.servicing.ServicingModule;
import nl.dralevan.wgs.storage.NoStorage;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;

/**
 * This is the ModuleManager class used to keep track of the WGS Controller modules
 * 
 */
public abstract class ModuleManager implements ConfiguratorStrings {
	/**
	 * Indexed by the slot constants below; a null entry is a slot whose class property was missing
	 * or empty.
	 */
	private static Module modules[];
	private static Configurator configurator;

	// These constants should be used to fill the modules array
	private static final int RADAR = 0;
	private static final int DATAPROCESSING = 1;
	private static final int STORAGE_AND_RETRIEVAL = 2;
	private static final int DISPLAY = 3;
	private static final int DISTRIBUTION = 4;
	private static final int PRESENTATION = 5;
	private static final int SERVICING = 6;
	private static final int WATCHDOG = 7;
	private static final int DEBUGPRINT = 8;
	private static final int FRONTEND = 9;
	private static final int MODULE_COUNT = 10;

	private static long startUpTime = new Date().getTime();

	/**
	 * Each entry is both the log label and the configurator property key whose value is the fully
	 * qualified class to load for that slot.
	 */
	final private static String[] moduleNames = new String[MODULE_COUNT];
	static {
		moduleNames[RADAR] = "RadarModule";
		moduleNames[DATAPROCESSING] = "DataProcessingModule";
		moduleNames[STORAGE_AND_RETRIEVAL] = "StorageAndRetrievalModule";
		moduleNames[PRESENTATION] = "PresentationModule";
		moduleNames[DISTRIBUTION] = "DistributionModule";
		moduleNames[SERVICING] = "ServicingModule";
		moduleNames[WATCHDOG] = "WatchDogModule";
		moduleNames[DEBUGPRINT] = "DebugPrintModule";
		moduleNames[DISPLAY] = "DisplayModule";
		moduleNames[FRONTEND] = "FrontEndModule";
	}
	
	public static final int THREAD_PRIORITY_DATAPROCESSOR = Thread.MAX_PRIORITY; 
	public static final int THREAD_PRIORITY_STORAGE= Thread.MAX_PRIORITY; 
	public static final int THREAD_PRIORITY_WEBSERVER = Thread.MIN_PRIORITY; 
	public static final int THREAD_PRIORITY_DISTRIBUTION = Thread.MAX_PRIORITY; 
	public static final int THREAD_PRIORITY_EMAIL = Thread.MIN_PRIORITY; 
	public static final int THREAD_PRIORITY_DISPLAY = Thread.MAX_PRIORITY; 
	public static final int THREAD_PRIORITY_RADAR = Thread.MAX_PRIORITY; 
	public static final int THREAD_PRIORITY_WATCHDOG = Thread.MAX_PRIORITY; 
	public static final int THREAD_PRIORITY_DEBUGPRINT = Thread.MIN_PRIORITY; 
	public static final int THREAD_PRIORITY_FRONTEND = Thread.MAX_PRIORITY; 

		
	/**
	 * Set only after every slot has loaded without an exception; startUpTime is instead taken when
	 * this class is first loaded.
	 */
	public volatile static long initializationTime; // When the modulemanager
													// was initialized

	public static void initialize() throws ModuleInitialisationError {
		modules = new Module[MODULE_COUNT];
		String tempModuleName = null;
		try {
			configurator = new Configurator();
		} catch (Exception e) {
			Logger.logError(e);
			throw new ModuleInitialisationError("Error loading Configurator:"
					+ e.getMessage());
		}
		// Done before the module loop so that modules are created after time zone and logging have
		// been set up from the configurator.
		TimeStamper.initializeDefaultTimeZone(configurator);
		Logger.initialize(configurator);
		try {
			StorableData.initialize(configurator);
			// Any exception below aborts the whole loop and leaves later slots unloaded. It is
			// rethrown naming tempModuleName, which is still null if StorableData.initialize
			// failed first.
			for (int i = 0; i < moduleNames.length; i++) {
				tempModuleName = configurator.getProperty(moduleNames[i]);
				Logger.log("Modulename:" + tempModuleName, 3);
				if (tempModuleName != null && !tempModuleName.equals("")) {
					// The class needs an accessible no-argument constructor and must implement
					// Module; otherwise the exception is wrapped as a ModuleInitialisationError.
					modules[i] = (Module) Class.forName(tempModuleName)
							.newInstance();
					Logger.log("ModuleManager: initializing module", 3);
					modules[i].initialize(configurator);
					Logger.log("ModuleManager: done initializing module", 3);
					Logger.log("CONSTRUCTED: " + moduleNames[i] + " ("
							+ modules[i].getClass().getName() + ")");
				} else {
					Logger.log("NOT LOADED: " + moduleNames[i]);
				}
			}
		} catch (Exception e) {
			Logger.logError(e);
			throw new ModuleInitialisationError("Error loading class "
					+ tempModuleName);
		}
		initializationTime = new Date().getTime();
	}

	public static long getStartUpTime() {
		return (startUpTime);
	}

	public static void startAllModules() {
		for (int i = 0; i < modules.length; i++) {
			if (modules[i] != null)
				modules[i].start();
		}
	}

	public static void stopAllModules() {
		for (int i = 0; i < modules.length; i++) {
			if (modules[i] != null)
				try{
					// Each stop runs in its own try, so a failing module is logged and the
					// remaining modules are still stopped.
					modules[i].stop();
				} catch (Exception e) {
					Logger.logError(e);
				}
		}
	}

	public static Configurator getConfigurator() {
		return (configurator);
	}

	public static RadarModule getRadarModule() {
		// Returns null when no radar class was configured; a configured class that does not
		// implement RadarModule makes this cast throw ClassCastException.
		return (RadarModule) modules[RADAR];
	}

	public static StorageAndRetrievalModule getStorageAndRetrievalModule() {
		// On the first call with no storage class configured, a NoStorage instance is created,
		// initialized with the shared configurator and kept in the slot, so after initialize this
		// getter does not return null.
		if (modules[STORAGE_AND_RETRIEVAL] == null) {
			Logger.log("Creating a no storage module");
			modules[STORAGE_AND_RETRIEVAL] = new NoStorage();
			try {
				modules[STORAGE_AND_RETRIEVAL].initialize(configurator);
			} catch (ModuleInitialisationError e) {
				// We shouldn't get an exception here
			}
		}
		return ((StorageAndRetrievalModule) modules[STORAGE_AND_RETRIEVAL]);
	}

	public static DisplayModule getDisplayModule() {
		return (DisplayModule)modules[DISPLAY];
	}

	public static DistributionModule getDistributionModule() {
		return (DistributionModule) modules[DISTRIBUTION];
	}

	public static ServicingModule getServicingModule() {
		return (ServicingModule) modules[SERVICING];
	}

	public static DataProcessingModule getDataProcessingModule() {
		return (DataProcessingModule) modules[DATAPROCESSING];
	}
	public static FrontEndModule getFrontEndModule(){
		return (FrontEndModule) modules[FRONTEND];
	}

	/**
	 * Returns the live array itself, so changes made by callers affect later start and stop calls.
	 */
	public static Module[] getModules() {
		return modules;
	}

}
