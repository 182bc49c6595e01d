/*
 * Names the configuration keys as shared constants, so implementing classes such as ModuleManager
 * and Configurator can use them unqualified. Each value is a property name looked up in the table
 * that Configurator loads from the service's "wgs" section. Some are used as prefixes rather than
 * whole keys.
 */
package nl.dralevan.wgs.core.module;

/**
 * The ConfiguratorStrings class contains a list of constants for all known configuration constants.
 * 
 */
public interface ConfiguratorStrings {

	// DataProcessorModule
	final public static String PROPERTY_PROCESSOR_GET_DATA = "DataProcessorGetData";
	final public static String PROPERTY_PROCESSOR_STORE_DATA = "DataProcessorStoreData";
	/**
	 * Used as a key prefix. Matching values are comma-separated radar names, and changeRadarName
	 * rewrites matching tokens in every key that starts with it.
	 */
	final public static String PROPERTY_PROCESSOR_RADARS = "DataProcessorRadars";
	final public static String PROPERTY_PROCESSOR_TYPE = "DataProcessor";
	final public static String PROPERTY_ELEMENT_GAGE = "ElementGage";
	final public static String PROPERTY_ELEMENT_GAGE_PORT = "ElementGagePort";
	final public static String PROPERTY_ELEMENT_GRAPH = "ElementGraph";
	final public static String PROPERTY_ELEMENT_GRAPH_PORT = "ElementGraphPort";
	final public static String PROPERTY_ELEMENT_CONFORM = "ElementConForm";
	final public static String PROPERTY_ELEMENT_CONFORM_PORT = "ElementConFormPort";
	final public static String PROPERTY_ELEMENT_STATUSFORM = "ElementStatusForm";
	final public static String PROPERTY_ELEMENT_STATUSFORM_PORT = "ElementStatusFormPort";
	final public static String PROPERTY_PROCESSOR_INTERVAL = "DataProcessorInterval";

	// RadarModule
	final public static String PROPERTY_RADAR_DRIVER = "RadarDriver";
	final public static String PROPERTY_RADAR_DRIVER_PROPERTIES = "RadarDriverProperties";
	final public static String PROPERTY_RADAR_HEARTBEAT = "RadarHeartbeat";
	final public static String PROPERTY_RADAR_GET_DATA = "RadarGetData";
	final public static String PROPERTY_RADAR_HEARTBEAT_PERIOD = "RadarHeartbeatPeriod";
	final public static String PROPERTY_RADAR_ADDITIONAL_SETTINGS = "RadarAdditionalSettings";
	final public static String PROPERTY_RADAR_PREPROCESSOR = "RadarPreProcessor";
	final public static String PROPERTY_RADAR_PREPROCESSOR_PROPERTIES = "RadarPreProcessorProperties";
	final public static String PROPERTY_RADAR_STORED = "RadarStoreData";
	final public static String PROPERTY_RADAR_HEIGHT = "RadarHeight";
	final public static String PROPERTY_RADAR_ANGLE = "RadarAngle";
	/**
	 * changeRadarName appends the numeric radar id to this name, so radar 2 is looked up as
	 * RadarID2.
	 */
	final public static String PROPERTY_RADAR_ID = "RadarID";
	final public static String PROPERTY_RADAR_CALIBRATION = "RadarCalibration";

	// StorageAndRetrievalModule
	final public static String PROPERTY_DATA_TYPES = "DataTypes";

	// TimeStamper
	final public static String PROPERTY_TIMEZONE = "TimeZone";

	// Logging
	final public static String PROPERTY_LOGGER_ENABLED = "LoggerEnabled";
	final public static String PROPERTY_LOGGER_FILE_ENABLED = "LoggerToFileEnabled";
	final public static String PROPERTY_LOGGER_LOGLEVEL = "LogLevel";
	final public static String PROPERTY_LOGGER_UDP_ENABLED = "LoggerToUDPEnabled";
	
	// WebServer
	final public static String PROPERTY_WEBSERVER_PORT = "WebserverPort";
	final public static String PROPERTY_WEBSERVER_PROTECTED = "WebserverProtected";
	final public static String PROPERTY_WEBSERVER_ALIAS = "WebserverAlias";
	final public static String PROPERTY_WEBSERVER_ROOT = "WebserverRoot";	

	// WatchDog
	final public static String PROPERTY_WATCH_DOG_LOOP_TIME = "WatchDogLoopTime";

	// Debug
	final public static String PROPERTY_DEBUG_LOOP_TIME = "DebugLoopTime";

	// DataStore
	final public static String PROPERTY_MAXIMUM_STORAGE_TIME = "MaximumStorageTime";
	final public static String PROPERTY_TIME_FRAME_DURATION = "TimeFrameDuration";

	// Distributor
	final public static String PROPERTY_DISTRIBUTOR_ID = "DistributorID";
	final public static String PROPERTY_DISTRIBUTOR_PROTOCOL = "DistributorProtocol";
	final public static String PROPERTY_DISTRIBUTOR_ADDRESS = "DistributorAddress";
	/**
	 * Used as a prefix: each key starting with it holds one radar name, which changeRadarName
	 * replaces only on an exact match.
	 */
	final public static String PROPERTY_DISTRIBUTOR_RADAR = "DistributorRadar";
	final public static String PROPERTY_DISTRIBUTOR_DATA = "DistributorData";
	final public static String PROPERTY_DISTRIBUTOR_HEARTBEAT = "DistributorHeartbeat";

	// Display
	final public static String PROPERTY_DISPLAY_ID = "DisplayID";
	/**
	 * Used as a prefix like DataProcessorRadars; its values are comma-separated radar names that
	 * changeRadarName rewrites token by token.
	 */
	final public static String PROPERTY_DISPLAY_RADAR = "DisplayRadar";
	final public static String PROPERTY_DISPLAY_DATA = "DisplayData";
	final public static String PROPERTY_DISPLAY_DRIVER_PROPERTIES = "DisplayDriverProperties";
	
	// General
	final public static String PROPERTY_TMP_DIR = "TmpDir";
	final public static String PROPERTY_STORAGE_COMPRESSION_ENABLED = "StorageCompressionEnabled";
	
	
}
