/*
 * Driver that reads one value per message from a local ZeroMQ subscription and hands it to the
 * radar as a measurement. initialize reads the systemType property, fixes the port at its default
 * and fetches a shared receiver from ZMQReceiverPool; start fetches the receiver again and
 * registers this object as its listener, and stop unregisters it. start relies on initialize
 * having set portInt. Each message is parsed by newZMQMessage, while time-outs set a flag that
 * isAlive reports and, after long silences, ask the receiver to reconnect.
 */
package nl.dralevan.wgs.radar.driver;

import java.util.StringTokenizer;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.radar.Driver;

public class WB2 extends Driver implements ZMQListener {
	private ZMQReceiver	receiver;
	private	boolean hasTimedOut = false;
	private	String	version = "20200721";
	private	String	defaultImuPort = "5080";
	private	String defaultSystemType = "WB2";
	/**
	 * Volatile so that a read from another thread sees the latest value set by initialize.
	 */
	private volatile boolean initialisingRadar = true;
	private	String	systemType = "Unknown";
	private	String	port = "";
	private int portInt = 0;
	private	int timeOut = 1000;
	/**
	 * Silence in ms after which handleTimeOut asks the receiver to reconnect; with timeOut at 1000
	 * that is about 120 time-outs in a row.
	 */
	private	int restartTimeOut = 120000;
	private	int defaultMeasurementTypes[] = {0}; // one single measurement

	public WB2() {
		super();
		this.measurementTypes = defaultMeasurementTypes;
	}

	public void initialize(Configurator configurator) throws ModuleInitialisationError {
		// enter critical section
		initialisingRadar = true;

		systemType 	= configurator.getProperty("systemType", defaultSystemType);
		// The configurator is not consulted for the port, so the parse below can only fail if this
		// default is not a number.
		port		= defaultImuPort;

		Logger.log("Imu port: " + port, 3);

		try {
			portInt = Integer.parseInt(port);
		} catch (Exception e) {
			Logger.log(e, 0);
			throw new ModuleInitialisationError("Error initialising NORSUB: error parsing properties");
		}

		// Creates or reuses the pooled receiver, which starts receiving at once, but no listener
		// is added until start.
		receiver = ZMQReceiverPool.getInstance().getReceiver(portInt, timeOut);

		Logger.log("**-> initialized FlexlineWDO for systemType = " + systemType, 1);
		// exit critical section
		initialisingRadar = false;
	}

	// Do nothing
	public void reinitialize() { }

	public String getSensorType() {
		return systemType;
	}

	public String getHardwareVersion() {
		return version;
	}

	/**
	 * Expects "timestamp,value" text: "12.6,4.25" gives timestamp 13 (rounded) and sample 4.25. A
	 * missing token or a bad number is logged and the message is dropped, whereas a null payload
	 * is reported to the radar as an error.
	 */
	public void newZMQMessage(TimeStampedMessage message) {
		String	dataStr = message.getMessage();

		Logger.log("New ZMQ message timestamp:" + message.getTimeStamp(), 4);
		if (dataStr == null) {
			Logger.log("ZMQ message has null data", 0);
			radar.handleError();
			return;
		}
		// Any non-null payload clears the time-out flag, even if the parsing below fails.
		hasTimedOut = false;
		StringTokenizer	tokenizer = new StringTokenizer(dataStr,",");
		try {
			long timeStamp = Math.round(Double.parseDouble(tokenizer.nextToken()));
			final float sample = Float.parseFloat(tokenizer.nextToken());
			final StorableValue	storable = new StorableValue(0, sample, radarIndex, timeStamp);
			radar.handleMeasurement(storable);
		} catch (Exception e) {
			Logger.log("Exception: " + e, 0);
		}
	}

	public void handleTimeOut(long elapsedTime) {
		Logger.log("ZMQ timeout occurred after " + elapsedTime + " ms", 3);
		hasTimedOut = true;
		// elapsed counts from the last message or the last reconnect, so a reconnect is requested
		// once more than 120 s pass without data.
		if (elapsedTime > restartTimeOut) {
			Logger.log("Restarting ZMQ receiver", 1);
			receiver.restart();
		}
	}

	public void start() {
		// Fetched again rather than reusing the field, because a receiver whose last listener left
		// was taken out of the pool and must be replaced by a new one.
		receiver = ZMQReceiverPool.getInstance().getReceiver(portInt, timeOut);
		receiver.addZMQListener(this);
		Logger.log("Starting radar: " + port + "," + radarIndex, 0);
		Logger.log("              : " + receiver, 0);
	}

	public void stop() {
		if (receiver != null) {
			receiver.removeZMQListener(this);
		}
		Logger.log("Stopping radar: " + port + "," + radarIndex, 4);
	}

	public String getProperties() {
		return port;
	}

	public String getAdditionalProperties() {
		return timeOut + "";
	}

	public String executeCommand(String command) {
		return null;
	}

	public boolean isAlive() {
		return !hasTimedOut;
	}

	public boolean isInitialising() {
		return initialisingRadar;
	}

}
