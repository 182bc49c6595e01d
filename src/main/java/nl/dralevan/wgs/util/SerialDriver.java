/*
 * Opens a serial port from a comma-separated settings string. initialize splits the string and
 * translates each text setting into the numeric code that SerialConfig takes, then initComport
 * opens and flushes a SerialPortLocal. getComport returns null until initialize has succeeded. The
 * text forms are kept beside the codes so getProperties can echo the settings.
 */
package nl.dralevan.wgs.util;

import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.io.IOException;
import java.util.StringTokenizer;

import nl.dralevan.wgs.core.module.ModuleInitialisationError;

public class SerialDriver {

	protected String comportID;

	protected int baudrate;
	/**
	 * These defaults are the codes for the text defaults below (3 is getDataBits("8"), 0 is
	 * getStopBits("1") and NONE), so omitted fields stay consistent with getProperties.
	 */
	protected int databits = 3;
	protected int stopbits = 0;
	protected int parity = 0;
	protected int handshake = 0;

	protected SerialPortLocal comport;

	private String baudrateString;
	private String databitsString = "8";
	private String stopbitsString = "1";
	private String parityString = "NONE";
	private String handshakeString = "NONE";

	/**
	 * Only the exact labels COM1 and COM2 are mapped to device paths; any other string, including
	 * a path, is returned unchanged.
	 */
	public static String translateLabelToDeviceName(String aLabel){
		if(aLabel.equals("COM1")){
			aLabel = "/dev/ttymxc2";
		} else if(aLabel.equals("COM2")){
			aLabel = "/dev/ttymxc1";
		}
		return aLabel;
	}	

	/**
	 * properties should contain a comma separated list of properties for the
	 * serialport: comport,baudrate[,databits[,stopbits[,parity[,handshake]]]]
	 *
	 * @param properties
	 *
	 * If only comport and baudrate are given then other values are default
	 * (databits 8, stopbits 1, parity NONE, handshake NONE)
	 *
	 * @throws ModuleInitialisationError
	 */
	public void initialize(String properties) throws ModuleInitialisationError {

		// There is room for six fields; a seventh token would overflow this array and throw
		// ArrayIndexOutOfBoundsException.
		String list[] = new String[6];
		
		// StringTokenizer drops empty fields, so "COM1,,9600" yields two tokens and 9600 becomes
		// the baudrate rather than a skipped field.
		StringTokenizer st = new StringTokenizer(properties, ",");
		int i = 0;
		while (st.hasMoreTokens()) list[i++] = st.nextToken().trim();
		if (i < 2) {
			throw new ModuleInitialisationError("Comport and baudrate expected in properties: " + properties);
		}
		
		comportID = list[0];
		comportID = translateLabelToDeviceName(comportID);
		
		baudrateString = list[1];
		// Each getX helper throws ModuleInitialisationError for an unlisted value, which stops
		// initialize before the port is opened.
		baudrate = getBaudrate(baudrateString);

		if (i > 2) {
			databitsString = list[2];
			databits = getDataBits(databitsString);
		}

		if (i > 3) {
			stopbitsString = list[3];
			stopbits = getStopBits(stopbitsString);
		}

		if (i > 4) {
			parityString = list[4];
			parity = getParity(parityString);
		}

		if (i > 5) {
			handshakeString = list[5];
			handshake = getHandshake(handshakeString);
		}

		initComport();

	}

	/**
	 * @return the comport
	 */
	public SerialPortLocal getComport() {
		return comport;
	}

	public String getProperties() {
		// Reports the translated device name, so "COM1,9600" reads back as
		// "/dev/ttymxc2,9600,8,1,NONE,NONE".
		return comportID + "," + baudrateString + "," + databitsString + "," + stopbitsString + "," + parityString + "," + handshakeString;
	}

	private void initComport() throws ModuleInitialisationError {
		// SerialConfig is built from the device name and then given each numeric code; nothing
		// here checks that the device exists, so failures surface as the IOException below.
		SerialConfig comportConfig = new SerialConfig(comportID);
		comportConfig.setBitRate(baudrate);
		comportConfig.setDataBits(databits);
		comportConfig.setStopBits(stopbits);
		comportConfig.setParity(parity);
		comportConfig.setHandshake(handshake);
		try {
			comport = new SerialPortLocal(comportConfig);
			// Both buffers are flushed right after opening; an IOException from opening or
			// flushing becomes a ModuleInitialisationError.
			comport.txFlush();
			comport.rxFlush();
		} catch (IOException e) {
			throw new ModuleInitialisationError("Error opening port: " + e);
		}
	}

	private int getBaudrate(String aString) throws ModuleInitialisationError {
		// Matching is exact on the trimmed text: "9600" gives 7, while "9600.0" or "09600" is
		// rejected.
		if (aString.equals("110")) return 0;
		if (aString.equals("150")) return 1;
		if (aString.equals("300")) return 2;
		if (aString.equals("600")) return 3;
		if (aString.equals("1200")) return 4;
		if (aString.equals("2400")) return 5;
		if (aString.equals("4800")) return 6;
		if (aString.equals("9600")) return 7;
		if (aString.equals("19200")) return 8;
		if (aString.equals("38400")) return 9;
		if (aString.equals("57600")) return 10;
		if (aString.equals("115200")) return 11;
		if (aString.equals("230400")) return 12;
		throw new ModuleInitialisationError("Baudrate not supported: " + aString);
	}

	private int getDataBits(String aString) throws ModuleInitialisationError {
		if (aString.equals("5")) return 0;
		if (aString.equals("6")) return 1;
		if (aString.equals("7")) return 2;
		if (aString.equals("8")) return 3;
		throw new ModuleInitialisationError("Number of databits not supported: " + aString);
	}

	private int getStopBits(String aString) throws ModuleInitialisationError {
		if (aString.equals("1")) return 0;
		if (aString.equals("2")) return 1;
		throw new ModuleInitialisationError("Number of stopbits not supported: " + aString);
	}

	private int getParity(String aString) throws ModuleInitialisationError {
		if (aString.equals("EVEN")) return 2;
		if (aString.equals("MARK")) return 3;
		if (aString.equals("NONE")) return 0;
		if (aString.equals("ODD")) return 1;
		if (aString.equals("SPACE")) return 4;
		throw new ModuleInitialisationError("Parity not supported: " + aString);
	}

	private int getHandshake(String aString) throws ModuleInitialisationError {
		// CTSDTR and CTSRTS map to the same code 2.
		if (aString.equals("CTSDTR")) return 2;
		if (aString.equals("CTSRTS")) return 2;
		if (aString.equals("DSRDTR")) return 3;
		if (aString.equals("HARD_IN")) return 16;
		if (aString.equals("HARD_OUT")) return 32;
		if (aString.equals("NONE")) return 0;
		if (aString.equals("SOFT_IN")) return 64;
		if (aString.equals("SOFT_OUT")) return 128;
		if (aString.equals("SPLIT_MASK")) return 240;
		if (aString.equals("XONXOFF")) return 1;
		throw new ModuleInitialisationError("Handshake not supported: " + aString);
	}

}
