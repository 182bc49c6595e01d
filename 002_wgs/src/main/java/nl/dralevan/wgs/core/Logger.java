/*
 * Sends each log message to up to three outputs at once: standard output, a file whose name
 * carries a time stamp, and a UDP transporter. Each output has its own static switch. All state is
 * static and shared by the whole process. initialize reads the switches from a Configurator and
 * should run before other code logs, although log already works before that, with console output
 * off and the level at NORMAL. A message goes out only if its level is at or below the current
 * logLevel, and every overload ends up in log(Object, int).
 */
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

public class Logger implements ConfiguratorStrings {

	// turn logging terminal on or off
	private static boolean enabled = false;
	/**
	 * Writer for the file output; setFileLogEnabled opens it, and it is used only while
	 * fileLogEnabled is true.
	 */
	private static BufferedWriter logOut = null;
	private static boolean fileLogEnabled = false;
	private static boolean udpLogEnabled = false;
	private static File currentLogDir = null;
        private static String currentAddress = null;
	
	/**
	 * Lower numbers matter more: a message of level L is kept when L <= logLevel, so at NORMAL a
	 * VERBOSE (3) message is dropped while a SILENT (-1) message still passes.
	 */
	public static final int DEBUG = 4;
	public static final int VERBOSE = 3;
	public static final int NORMAL = 1;
	public static final int QUIET = 0;
	public static final int SILENT = -1;
        /**
         * Fixed when the class loads, so each run writes a new file; a configured path
         * "logs/wgs.log" becomes "logs/wgs.log_" followed by the start time in milliseconds.
         */
        private static final String extension = "_" + System.currentTimeMillis();
	
	private static int logLevel = NORMAL;
	private static UDPTransporter udp;

	public static int getLogLevel() {
		return logLevel;
	}

	public static void setLogLevel(int logLevel) {
		Logger.logLevel = logLevel;
	}

	public static boolean getEnabled() {
		return enabled;
	}

	public static boolean getFileLogEnabled() {
		return fileLogEnabled;
	}

	public static void setEnabled(boolean enabled) {
		Logger.enabled = enabled;
	}
	
	/**
	 * A null argument counts as "false"; any other value is passed to UDPTransporter.initialize as
	 * its address, and the flag is set only after that call returns.
	 */
	public static void setUDPLogEnabled(String r) throws IOException {
                
                System.out.println("udp logger:" + r);
                
                if(r == null)
                    r = "false";
                
		if (r.equals("false")) {
			// set log off
			udpLogEnabled = false;
                        currentAddress = null;
		} else {
                    // set log on
                    try {
                        udp = new UDPTransporter();
                        udp.initialize(r);
                        udpLogEnabled = true;
                        // Sent after udpLogEnabled is true, so this line also goes out over UDP.
                        log("Enabled udp: " + r);
                    } catch (Exception e) {
                    }
		}
	}

	/**
	 * Expects "false" or a file path; a null value throws NullPointerException at the equals call.
	 */
	public static void setFileLogEnabled(String r) throws IOException {
                
		if (r.equals("false")) {
			// set log off
			fileLogEnabled = false;
			currentLogDir = null;
		} else {

			// set log on                        
			File f = new File(r+extension).getParentFile();
			if (f != null && !f.exists())
				f.mkdir();
			logOut = new BufferedWriter(new FileWriter(r+extension));
			fileLogEnabled = true;
			currentLogDir = f;                        
		}
	}
        public static File getLogDir(){
            if (fileLogEnabled)
                return currentLogDir;
            else
                return null;
        }
	/**
	 * Reads the console switch and the level first, then the file output, then UDP, so the UDP
	 * confirmation message also reaches the file; a bad or missing LogLevel ends up in the catch.
	 */
	public static void initialize(Configurator config)
			throws ModuleInitialisationError {
		try {

			enabled = config.getBooleanValue(PROPERTY_LOGGER_ENABLED);
			logLevel = config.getIntValue(PROPERTY_LOGGER_LOGLEVEL);
			// set logger files
			String fileLoggerLog = config
					.getProperty(PROPERTY_LOGGER_FILE_ENABLED);
                        String udpLoggerLog = config.getProperty(PROPERTY_LOGGER_UDP_ENABLED);
			setFileLogEnabled(fileLoggerLog);
                        setUDPLogEnabled(udpLoggerLog);
		} catch (Exception e) {
			// Forces console output on and file output off, so the error below is printed before
			// the exception is rethrown.
			fileLogEnabled = false;
			enabled = true;
			Logger.logError(e);
			throw new ModuleInitialisationError("Error starting logger\n\t" + e);
		}
	}

	public static final void log(Object str, int loglevel) {
		if (loglevel <= logLevel) {
			// A null message is replaced by a fixed text, and a stack trace is printed to standard
			// error to show the caller.
			if (str == null){
				str = "Attempting to log null value";
				new Throwable().printStackTrace();
			}
			if (enabled)
				System.out.println(str);
			if (fileLogEnabled)
				logToFile(str.toString());
			if (udpLogEnabled)
				udp.transmit(str.toString());
		}
	}

	public static final void log(Object str) {
		log(str, NORMAL);
	}

	/**
	 * Ignores logLevel, so errors go to every enabled output whatever the level.
	 */
	public static final void logError(Throwable e) {
		if (enabled) {
			e.printStackTrace();
		}
		if (fileLogEnabled)
			logToFile(e.toString());
		if (udpLogEnabled)
			udp.transmit(e.toString());
	}

	/**
	 * Writes the count first, then each element through its own NORMAL-level call; null elements
	 * take the null-message path.
	 */
	public static final void log(Object[] object) {
		if (object == null)
			log("Attempting to log null array");
		else {
			log("Size = " + object.length);
			for (int i = 0; i < object.length; i++) {
				log(object[i]);
			}
		}
	}

	public static final void log(int i) {
		log(String.valueOf(i));
	}

	public static final void log(boolean b) {
		log(String.valueOf(b));
	}

	public static final void log(char c) {
		log(String.valueOf(c));
	}

	public static final void log(double d) {
		log(String.valueOf(d));
	}

	public static final void log(float f) {
		log(String.valueOf(f));
	}

	private static final void logToFile(String str) {
		try {
			// Splits multi-line text so each line is written with the platform line separator;
			// StringTokenizer drops empty tokens, so blank lines disappear. Flushing after each
			// message keeps the file current if the process stops.
			StringTokenizer st = new StringTokenizer(str, "\n");
			while (st.hasMoreTokens()) {
				logOut.write(st.nextToken());
				logOut.newLine();
			}
			logOut.flush();
		} catch (Exception e) {
			// Write failures are printed to standard output instead of being passed back to the
			// caller.
			System.out.println(e);
		}
	}
}
