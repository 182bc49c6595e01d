/*
 * Turns messages from a ZMQ receiver on a configured port into radar measurements. initialize
 * reads the system type and tilt port and fetches a pooled receiver; start registers this object
 * as its listener and stop removes it. Each message is decoded with the radar index and timestamp,
 * and only types 183 to 186 reach the radar. Timeouts mark the driver not alive until the next
 * accepted message, and long silences restart the receiver.
 */
package nl.dralevan.wgs.radar.driver;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.RemoteStorableValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.distribution.DralevanEncoder;
import nl.dralevan.wgs.radar.Driver;

public class EffectiveTilt extends Driver implements ZMQListener {

	private ZMQReceiver receiver;
	private boolean hasTimedOut = false;
	private String version = "20240703";
	private String defaultCurrentPort = "5036";
	private String defaultSystemType = "wdi";

	/**
	 * Volatile, so a read from another thread sees the change made during initialize.
	 */
	private volatile boolean initialisingRadar = true;

	private String systemType = "Unknown";
	private String port = "";
	private int portInt = 0;
	private int timeOut = 120000;
	/**
	 * Computed once from the starting timeOut: 5 * 120000 = 600000 ms.
	 */
	private int restartTimeOut = 5 * timeOut;
	private int[] defaultMeasurementTypes = {183, 184, 185, 186};

	/** Constructor */
	public EffectiveTilt() {
		// Fills the inherited measurementTypes with the four tilt types handled below.
		measurementTypes = defaultMeasurementTypes;
	}

	// =============================================================================================

	@Override
	public void initialize(Configurator configurator) throws ModuleInitialisationError {
		initialisingRadar = true;
		// Get radar parameters
		systemType = configurator.getProperty("systemType", defaultSystemType);
		Logger.log("Systemtype: " + systemType, -1);
		port = configurator.getProperty("radcanDirPort_tilt", defaultCurrentPort);
		Logger.log("Tilt port: " + port, 3);
		try {
			// A non-numeric port such as "abc" throws here and is rethrown as
			// ModuleInitialisationError, leaving initialisingRadar true.
			portInt = Integer.parseInt(port);
		} catch (Exception e) {
			Logger.log(e, 0);
			throw new ModuleInitialisationError("Error initialising EffectiveTilt: error parsing properties");
		}
		// Obtain derived receiver
		receiver = ZMQReceiverPool.getInstance().getReceiver(portInt, timeOut);
		Logger.log("**-> initialized EffectiveTilt for systemType = " + systemType, 3);
		initialisingRadar = false;
	}

	@Override
	public String getSensorType() {
		return systemType;
	}

	@Override
	public String getHardwareVersion() {
		return version;
	}

	@Override
	public void newZMQMessage(TimeStampedMessage msg) {
		Logger.log("ZMQ message: " + msg.getMessage(), 4);
		Logger.log("radarindex: " + radarIndex, 4);
		StorableData data = DralevanEncoder.decode(msg.getMessage(), radarIndex, msg.getTimeStamp());
		if (data == null) {
			Logger.log("ZMQ message has null data", 0);
			radar.handleError();
			return;
		}
		// Other types are dropped without logging; the casts rely on the decoded data being both a
		// StorableValue and a RemoteStorableValue.
		if (data.getType() == 183 || data.getType() == 184 || data.getType() == 185 || data.getType() == 186) {
			// An accepted message clears the timeout, so isAlive returns true again.
			hasTimedOut = false;
			StorableValue value = new StorableValue(data.getType(), ((StorableValue) data).getValue(), radarIndex,
					((RemoteStorableValue) data).getRemoteTimeStamp());
			radar.handleMeasurement(value);
		}
	}

	@Override
	public void handleTimeOut(long elapsedMs) {
		Logger.log("ZMQ timeout occurred after " + elapsedMs + " ms", 0);
		hasTimedOut = true;
		// 130000 ms only marks the driver dead; 650000 ms exceeds 600000 and also restarts the
		// receiver.
		if (elapsedMs > restartTimeOut) {
			Logger.log("Restarting ZMQ receiver", 1);
			receiver.restart();
		}
	}

	@Override
	public void start() {
		// Depends on portInt from initialize, so initialize must run first.
		receiver = ZMQReceiverPool.getInstance().getReceiver(portInt, timeOut);
		receiver.addZMQListener(this);
		Logger.log("Starting radar: " + port + "," + radarIndex, 0);
		Logger.log("              : " + receiver, 0);
	}

	@Override
	public void stop() {
		// Guards against stop being called before a receiver was obtained.
		if (receiver != null) {
			receiver.removeZMQListener(this);
		}
		Logger.log("Stopping radar: " + port + "," + radarIndex, 4);
	}

	@Override
	public String getProperties() {
		return port;
	}

	@Override
	public String getAdditionalProperties() {
		return timeOut + "";
	}

	@Override
	public String executeCommand(String command) {
		return null;
	}

	// =============================================================================================

	@Override
	public boolean isAlive() {
		return !hasTimedOut;
	}

	@Override
	public boolean isInitialising() {
		return initialisingRadar;
	}
}
