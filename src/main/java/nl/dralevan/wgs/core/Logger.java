package nl.dralevan.wgs.core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.distribution.UDPTransporter;

/**
 * Logs the given object to the console, to a file and/or over UDP,
 * depending on the configuration.
 *
 * Class is static.
 */
public class Logger implements ConfiguratorStrings
{

	/**
	 * When this is false, console output is limited to SILENT messages; file and UDP output do not
	 * depend on it.
	 */
	private static boolean enabled = false;

	private static BufferedWriter logOut = null;

	private static boolean fileLogEnabled = false;
	private static boolean udpLogEnabled = false;
	private static File currentLogDir = null;
    private static String currentAddress = null;

    // Log levels
    public static final int DEBUG = 4;
    public static final int VERBOSE = 3;
    public static final int NORMAL = 1;
    public static final int QUIET = 0;
    public static final int SILENT = -1;

	/**
	 * Fixed once per JVM, so every log file opened in one run gets the same suffix from the start
	 * time.
	 */
	private static final String extension = "_"+System.currentTimeMillis();
	private static int logLevel = NORMAL;
	private static UDPTransporter udp;
/**
 * Gets the logLevel
 * @return Returns a int
 */
public static int getLogLevel() {
	return logLevel;
}
/**
 * Sets the logLevel
 * @param lLogLevel The logLevel to set
 */
public static void setLogLevel(int lLogLevel) {
	logLevel = lLogLevel;
}
/**
 * Gets the enabled
 * @return Returns a boolean
 */
public static boolean getEnabled() {
	return enabled;
}
/**
 * Gets the fileLogEnabled
 * @return Returns a boolean
 */
public static boolean getFileLogEnabled() {
	return fileLogEnabled;
}
/**
 * Sets the enabled
 * @param lEnabled The enabled to set
 */
public static void setEnabled(boolean lEnabled) {
	enabled = lEnabled;
}
/**
 * Sets the udpLogEnabled
 * @param enabled "false" or null to disable UDP logging, otherwise the address to log to
 */
public static void setUDPLogEnabled(String enabled) throws IOException
{
	// A null setting counts as "false", so a missing property turns UDP logging off.
	if(enabled == null)
	{
		enabled = "false";
	}

	if (enabled.equals("false"))
	{
		udpLogEnabled = false;
        currentAddress = null;
	}
	else
	{
		try
		{
			udp = new UDPTransporter();
			udp.initialize(enabled);
			udpLogEnabled = true;
			// Logged only after the flag is set, so this line is also sent over UDP.
			log("Enabled udp logging: "+enabled,NORMAL);
		}
		catch (Exception e)
		{
			// A failing transporter leaves udpLogEnabled unchanged, so earlier UDP logging stays
			// active.
			log("Setting UDP logger failed",Logger.QUIET);
		}
	}
	
}

    /**
     * Sets the fileLogEnabled
     *
     * @param enabled "false" to disable file logging, otherwise the log file name
     */
    public static void setFileLogEnabled(String enabled) throws IOException
    {
        // Unlike the UDP setter, a null value here throws a NullPointerException, which initialize
        // turns into a ModuleInitialisationError.
        if (enabled.equals("false"))
        {
            fileLogEnabled = false;
            currentLogDir = null;
        } else
        {
            File f = (new File(enabled + extension));
            f = f.getParentFile();
            if (f != null && !f.exists())
            {
                // Creates only the last directory level; a missing grandparent makes the
                // FileWriter below fail.
                f.mkdir();
            }
            // Opening a new file replaces logOut without closing the previous writer.
            logOut = new BufferedWriter(new FileWriter(enabled + extension));
            fileLogEnabled = true;
            currentLogDir = f;
        }


    }

    public static File getLogDir()
    {
        if (fileLogEnabled)
        {
            return currentLogDir;
        } else
        {
            return null;
        }
    }

	public static void initialize(Configurator conf) throws ModuleInitialisationError {
		try {
			enabled = conf.getBooleanValue("LoggerEnabled");
			logLevel = conf.getIntValue("LogLevel");
			String fileLogging = conf.getProperty("LoggerToFileEnabled");
			String udpLogging =conf.getProperty("LoggerToUDPEnabled");    		
			setFileLogEnabled(fileLogging);       		
			setUDPLogEnabled(udpLogging);       		
		} catch (Exception e) {
			// File logging is turned off and console output is forced on, so the error below stays
			// visible.
			fileLogEnabled = false;
			enabled = true;
			Logger.logError(e);
			throw new ModuleInitialisationError("Error starting logger\n\t"+e);
		}
	}

	/**
	 * This method does the actual logging.
	 * Messages with a level above the current log level are dropped.
	 * The message goes to the display if the logger is enabled or the level is SILENT,
	 * and to file or UDP when those are enabled.
	 * @param o the object to log
	 * @param level the log level of the message
	 */
	public final static void log(Object o, int level)
	{
		// Higher numbers mean more detail: a message is dropped when its level exceeds logLevel.
		// SILENT (-1) passes at every level of 0 or more.
		if (level > logLevel)
		{
			return; // do not log
		}
		if (o == null)
		{
			o = "Attempting to log null value";
			// Prints a stack trace so the caller that logged null can be found.
			new Throwable().printStackTrace();
		}
		// A SILENT message reaches the console even when the logger is disabled.
		if (enabled || level == SILENT)
		{
			System.out.println(o);
		}

		if (fileLogEnabled)
		{
			logToFile(o.toString());
		}

		if (udpLogEnabled)
		{
			udp.transmit(o.toString());
		}
	}

	public final static void log(Object o)
	{
			log(o, NORMAL);
	}

	/**
	 * Ignores logLevel; an error always goes to every enabled output.
	 */
	public final static void logError(Throwable e)
	{		
		if (enabled)
		{
			e.printStackTrace();
		}
		if (fileLogEnabled)
		{
			logToFile(e.toString());
		}
		if (udpLogEnabled)
		{
			udp.transmit(e.toString());
		}		
	}
	public final static void log(Object o[])
	{
		if (o == null)
		{
			log("Attempting to log null array");
		}
		else
		{
			log("Size = " + o.length);
			for (int i = 0; i < o.length; i++)
			{
				log(o[i]);
			}
		}
	}
	public final static void log(int i)
	{
		log(String.valueOf(i));
	}
	public final static void log(boolean b)
	{
		log(String.valueOf(b));
	}

	public final static void log(char c)
	{
		log(String.valueOf(c));
	}

	public final static void log(double d)
	{
		log(String.valueOf(d));
	}
	public final static void log(float f)
	{
		log(String.valueOf(f));
	}

	private final static void logToFile(String s)
	{
		try
		{
			// Writes one line per newline-separated token, so empty lines are dropped.
			StringTokenizer st = new StringTokenizer(s, "\n");
			while (st.hasMoreTokens())
			{
				logOut.write(st.nextToken());
				logOut.newLine();
			}
			logOut.flush();
		}
		catch (Exception e)
		{
			// A write failure turns file logging off, then goes to the remaining outputs.
			fileLogEnabled = false;
			log(e, QUIET);
		}

	}
}
