/*
 * Names the keys that are looked up in the properties file loaded by Configurator. Classes
 * implement the interface so they can use the names without qualification, as Logger and
 * ModuleManager do. The text of each constant must match the key in that file exactly, so changing
 * a value means existing files no longer supply that setting. Some keys are used as prefixes or
 * combined with a radar number rather than looked up whole, as the comments on those constants
 * say.
 */
package nl.dralevan.wgs.core.module;

public interface ConfiguratorStrings {
	
	public static final String PROPERTY_PROCESSOR_GET_DATA = "DataProcessorGetData";
	public static final String PROPERTY_PROCESSOR_STORE_DATA = "DataProcessorStoreData";
	/**
	 * Matched as a prefix in Configurator.changeRadarName, where the value is a comma-separated
	 * list of radar names.
	 */
	public static final String PROPERTY_PROCESSOR_RADARS = "DataProcessorRadars";
	
	public static final String PROPERTY_PROCESSOR_TYPE = "DataProcessor";
	
	public static final String PROPERTY_ELEMENT_GAGE = "ElementGage";
	public static final String PROPERTY_ELEMENT_GAGE_PORT = "ElementGagePort";
	public static final String PROPERTY_ELEMENT_GRAPH = "ElementGraph";
	public static final String PROPERTY_ELEMENT_GRAPH_PORT = "ElementGraphPort";
	public static final String PROPERTY_ELEMENT_CONFORM = "ElementConForm";
	public static final String PROPERTY_ELEMENT_CONFORM_PORT = "ElementConFormPort";	
	public static final String PROPERTY_ELEMENT_STATUSFORM = "ElementStatusForm";
	public static final String PROPERTY_ELEMENT_STATUSFORM_PORT = "ElementStatusFormPort";
	
	public static final String PROPERTY_PROCESSOR_INTERVAL = "DataProcessorInterval";
	
        public static final String PROPERTY_RADAR_DRIVER = "RadarDriver";
        public static final String PROPERTY_RADAR_DRIVER_PROPERTIES = "RadarDriverProperties";
	
	public static final String PROPERTY_RADAR_HEARTBEAT 		= "RadarHeartbeat";
	public static final String PROPERTY_RADAR_GET_DATA 			= "RadarGetData";
	public static final String PROPERTY_RADAR_HEARTBEAT_PERIOD 	= "RadarHeartbeatPeriod";
	
	public static final String PROPERTY_RADAR_ADDITIONAL_SETTINGS = "RadarAdditionalSettings";
	
	public static final String PROPERTY_RADAR_PREPROCESSOR       	   = "RadarPreProcessor";
	public static final String PROPERTY_RADAR_PREPROCESSOR_PROPERTIES = "RadarPreProcessorProperties";
	
	public static final String PROPERTY_RADAR_STORED = "RadarStoreData";
	public static final String PROPERTY_RADAR_HEIGHT = "RadarHeight";
	public static final String PROPERTY_RADAR_ANGLE = "RadarAngle";
	
	/**
	 * Combined with a radar number to form a key, so radar 3 uses "RadarID3".
	 */
	public static final String PROPERTY_RADAR_ID = "RadarID";
	public static final String PROPERTY_RADAR_CALIBRATION = "RadarCalibration";
	
	public static final String PROPERTY_DATA_TYPES = "DataTypes";
	public static final String PROPERTY_TIMEZONE = "TimeZone";
	
	/**
	 * Read with getBooleanValue by Logger.initialize; only "true", in any letter case, turns
	 * console output on.
	 */
	public static final String PROPERTY_LOGGER_ENABLED 		 = "LoggerEnabled";
	/**
	 * The value is "false" or a file path; the logger appends an underscore and the start time in
	 * milliseconds to that path.
	 */
	public static final String PROPERTY_LOGGER_FILE_ENABLED  = "LoggerToFileEnabled";
	/**
	 * Parsed as an int and compared with Logger's levels, which run from SILENT (-1) to DEBUG (4);
	 * a missing value makes logger initialisation fail.
	 */
	public static final String PROPERTY_LOGGER_LOGLEVEL     = "LogLevel";
	/**
	 * The value is "false", missing, or an address passed to UDPTransporter.initialize.
	 */
	public static final String PROPERTY_LOGGER_UDP_ENABLED = "LoggerToUDPEnabled";
	

	public static final String PROPERTY_WEBSERVER_PORT 			= "WebserverPort";
	public static final String PROPERTY_WEBSERVER_PROTECTED 	= "WebserverProtected";
	public static final String PROPERTY_WEBSERVER_ALIAS 		= "WebserverAlias";
	public static final String PROPERTY_WEBSERVER_ROOT          = "WebserverRoot";
	
	public static final String PROPERTY_WATCH_DOG_LOOP_TIME 	= "WatchDogLoopTime";
	public static final String PROPERTY_DEBUG_LOOP_TIME     	= "DebugLoopTime";
	public static final String PROPERTY_MAXIMUM_STORAGE_TIME    = "MaximumStorageTime";
	public static final String PROPERTY_TIME_FRAME_DURATION 	= "TimeFrameDuration";
	
	public static final String PROPERTY_DISTRIBUTOR_ID   		= "DistributorID";
	public static final String PROPERTY_DISTRIBUTOR_PROTOCOL 	= "DistributorProtocol";
	public static final String PROPERTY_DISTRIBUTOR_ADDRESS 	= "DistributorAddress";
	/**
	 * Matched as a prefix in changeRadarName, where each such key holds a single radar name.
	 */
	public static final String PROPERTY_DISTRIBUTOR_RADAR       = "DistributorRadar";
	public static final String PROPERTY_DISTRIBUTOR_DATA        = "DistributorData";
	public static final String PROPERTY_DISTRIBUTOR_HEARTBEAT   = "DistributorHeartbeat";	
	
	public static final String PROPERTY_DISPLAY_ID   						= "DisplayID";	
	/**
	 * changeRadarName uses the literal "DisplayRadar" as a prefix, which matches this value, and
	 * treats such values as comma-separated lists.
	 */
	public static final String PROPERTY_DISPLAY_RADAR       				= "DisplayRadar";
	public static final String PROPERTY_DISPLAY_DATA        				= "DisplayData";
	public static final String PROPERTY_DISPLAY_DRIVER_PROPERTIES   		= "DisplayDriverProperties";
	
	public static final String PROPERTY_TMP_DIR 							= "TmpDir";
}
