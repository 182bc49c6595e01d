/*
 * Xsens reads a comma-separated property string for its radar index into fields, then runs three
 * shell commands one after another through sh. The first starts the filter daemon, the second
 * starts the reader daemon on the translated serial device, and the third writes the reader's
 * start command into a script file. Last, it takes a UDP receiver for the local port from the
 * shared pool. Every field is parsed before any command runs, so a bad property string stops
 * initialisation before any daemon is started.
 */
package nl.dralevan.wgs.radar.driver;

import java.io.IOException;
import java.util.StringTokenizer;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.util.SerialDriver;

/**
 * Xsens driver: starts the xsens filter and reader daemons and receives their output over UDP.
 */

public class Xsens extends UDPRadar {
	/**
	 * A label, not a device path; the commands pass it through
	 * SerialDriver.translateLabelToDeviceName, while getProperties returns it unchanged.
	 */
	private String serialPort; // xsens
	/**
	 * The only value passed to both daemon commands, after the remote name for the filter and
	 * after the address for the reader.
	 */
	private int xsensPort;
	/**
	 * Fixed loopback address handed to both daemons; no property sets it.
	 */
	private String ipAddress = "127.0.0.1";
	private String filterParam1; // parameter1 voor xsens-processor
	private String filterParam2;
	private String filterParam3;
	private String filterParam4;
	private int angle = 0;
	/**
	 * Stays 0 when the optional eighth property is absent, and that 0 is still passed to
	 * read-xsensd.
	 */
	private int correlationfactor = 0;

	private int[] defaultMeasurementTypes = { 0 };
	private String name;

	@Override
	protected String getSensorType() {
		return "Xsens";
	}

	@Override
	protected String getHardwareVersion() {
		return "Xsens1.0";
	}

	public Xsens() {
		measurementTypes = defaultMeasurementTypes;
	}

	/**
	 * return a String representation of the properties of the radar
	 * 
	 * @return String with the serial port
	 */
	@Override
	public String getProperties() {
		// Before initialize has run, the concatenation yields the text "null".
		return "" + serialPort;
	}

	/**
	 * Initialise UDP, using data from configurator object
	 * 
	 * @throws ModuleInitialisationError
	 * @param configurator Configurator
	 */
	@Override
	public void initialize(Configurator configurator)
			throws ModuleInitialisationError {
		try {
			Logger.log("Radarindex:" + radarIndex);
			String props = configurator.getProperty("RadarDriverProperties"
					+ radarIndex);
			Logger.log("Props:" + props);
			// Nodig voor start scripts
			remoteName = configurator.getProperty("RadarID" + radarIndex);
			Logger.log("Name:" + remoteName);
			// Fields in order: serial label, xsens port, local port, four filter parameters,
			// angle, optional correlation factor; e.g. "S1,5000,5001,a,b,c,d,90" gives port 5001,
			// angle 90 and correlation factor 0. StringTokenizer skips empty fields, so "a,,b"
			// gives two tokens and later values shift left.
			StringTokenizer tokenizer = new StringTokenizer(props, ",");

			if (tokenizer.hasMoreTokens()) {
			} else
				throw new ModuleInitialisationError(
						"Error initialising Xsens: no properties");
					
			if(!tokenizer.hasMoreTokens()) {
				throw new ModuleInitialisationError(
						"Error initialising Xsens: not enough properties");
			} else {
			   serialPort = tokenizer.nextToken();
			   Logger.log("serial port: " + serialPort);
			}
			
			if(!tokenizer.hasMoreTokens()) {
				throw new ModuleInitialisationError(
						"Error initialising Xsens: not enough properties");
			} else {
			   String s = tokenizer.nextToken();
			   Logger.log("port: " + s);
			   // A non-numeric value raises NumberFormatException, which the catch below turns
			   // into the generic parsing error.
			   xsensPort = Integer.parseInt(s);
			}
			
			if (!tokenizer.hasMoreTokens()) {
				throw new ModuleInitialisationError("Error initialising Xsens: not enough properties");
			} else {
				String s1 = tokenizer.nextToken();
				Logger.log("port: " + s1);
				// Inherited field: the local UDP port whose receiver is fetched from the pool at
				// the end.
				port = Integer.parseInt(s1);
			}

			if (!tokenizer.hasMoreTokens()) {
				throw new ModuleInitialisationError("Error initialising Xsens: not enough properties");
			} else {
				filterParam1 = tokenizer.nextToken();
				Logger.log("f1: " + filterParam1);
			}

			if (!tokenizer.hasMoreTokens()) {
				throw new ModuleInitialisationError("Error initialising Xsens: not enough properties");
			} else {
				filterParam2 = tokenizer.nextToken();
				Logger.log("f2: " + filterParam2);
			}

			if (!tokenizer.hasMoreTokens()) {
				throw new ModuleInitialisationError("Error initialising Xsens: not enough properties");
			} else {
				filterParam3 = tokenizer.nextToken();
				Logger.log("f3: " + filterParam3);
			}

			if (!tokenizer.hasMoreTokens()) {
				throw new ModuleInitialisationError("Error initialising Xsens: not enough properties");
			} else {
				filterParam4 = tokenizer.nextToken();
				Logger.log("f4: " + filterParam4);
			}
			
			if(!tokenizer.hasMoreTokens()) {
				throw new ModuleInitialisationError("Error initialising Xsens: not enough properties");
			} else {
				String s = tokenizer.nextToken();
				this.angle = Integer.parseInt(s);
				Logger.log("angle: " + this.angle);
			}
			// correlationfactor is optioneel
			if (tokenizer.hasMoreTokens()) {
				String s = tokenizer.nextToken();
				this.correlationfactor = Integer.parseInt(s);
				Logger.log("correlationfactor: " + this.correlationfactor);				
			}

		} catch (Exception e) {
			// The cause goes only to the log; the thrown error carries a fixed message.
			Logger.log(e);
			throw new ModuleInitialisationError(
					"Error initialising Xsens: error parsing properties");
		}

		// XsensFilterD starten
		String cmd = "/etc/init.d/xsens-filterd start" + " " + remoteName +  " " + xsensPort + " " + this.port  + " " + ipAddress + " " 
				+ filterParam1 + " " + filterParam2 + " " + filterParam3 + " "+ filterParam4 + " " + this.angle +  " > /dev/null";
		// The command's output is discarded and its exit code is never read, so only an
		// IOException from exec fails initialisation.
		Logger.log(cmd);
		try {
			// Runs through sh for the redirection; a field containing a space shifts the arguments.
			Process decodeProcess = Runtime.getRuntime().exec(new String[] { "sh", "-c", cmd });
			// waitFor is retried after each interrupt until the process ends, so initialize blocks
			// until the filter command returns before the reader is started.
			boolean processReady = false;
			int exitcode = -1;
			while (!processReady) {
				try {
					decodeProcess.waitFor();
					processReady = true;
				} catch (InterruptedException ie) {
					Logger.log("Error running getRuntime().exec()" + ie);
				}
			}
		} catch (IOException e) {
			throw new ModuleInitialisationError(e.getMessage());
		}
		
		// read-xsensd starten
		cmd = "/etc/init.d/read-xsensd start" + " " + SerialDriver.translateLabelToDeviceName(serialPort)
				+ " " + ipAddress + " " 
				+ xsensPort + " " + correlationfactor + " -d > /dev/null";
		// This command carries a trailing -d that the copy saved to the script below lacks.
		Logger.log(cmd);
		try {
			Process decodeProcess = Runtime.getRuntime().exec(new String[] { "sh", "-c", cmd });
			boolean processReady = false;
			int exitcode = -1;
			while (!processReady) {
				try {
					decodeProcess.waitFor();
					processReady = true;
				} catch (InterruptedException ie) {
					Logger.log("Error running getRuntime().exec()" + ie);
				}
			}
		} catch (IOException e) {
			throw new ModuleInitialisationError(e.getMessage());
		}
		
		// opstart-commando van read-xsensd opslaan
		cmd = "echo /etc/init.d/read-xsensd start" + " " + SerialDriver.translateLabelToDeviceName(serialPort)
				+ " " + ipAddress + " " 
				+ xsensPort + " " + correlationfactor + " > /opt/dralevan/tmp/read-xsens-start.sh";
		// The redirection overwrites the script on every initialize, leaving only the latest
		// reader command.
		Logger.log(cmd);
		try {
			Process decodeProcess = Runtime.getRuntime().exec(new String[] { "sh", "-c", cmd });
			boolean processReady = false;
			int exitcode = -1;
			while (!processReady) {
				try {
					decodeProcess.waitFor();
					processReady = true;
				} catch (InterruptedException ie) {
					Logger.log("Error running getRuntime().exec()" + ie);
				}
			}
		} catch (IOException e) {
			throw new ModuleInitialisationError(e.getMessage());
		}
		
		// start een receiver voor de berichten
		this.r = UDPReceiverPool.getInstance().getReceiver(this.port);
	}

}
