package nl.dralevan.wgs.radar.driver;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.RemoteStorableValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.distribution.DralevanEncoder;
import nl.dralevan.wgs.radar.Driver;

/**
 * Class for a water current system. The system will report on a number of
 * range bins, received over ZMQ.
 */
public class WaterCurrent extends Driver implements ZMQListener {

    private ZMQReceiver receiver;
    private boolean hasTimedOut = false; // true if a timeout on ZMQ was received
    private String version = "20220127";
    private String defaultCurrentPort = "5035";
    private String defaultSystemType = "wdi";
    private volatile boolean initialisingRadar = true;

    private String systemType = "Unknown";
    private String port = "";
    private int portInt = 0;

    private int timeOut = 2 * 60 * 1000; // timeout in ms
    /**
     * This is fixed at construction: 5 × 120000 = 600000 ms. Changing timeOut later does not
     * change it.
     */
    private final int restartTimeOut = 5 * timeOut;

    private int[] defaultMeasurementTypes = new int[] {
			177, 178,
			179, 180,
			181, 182
    };

	public WaterCurrent() {
		this.measurementTypes = defaultMeasurementTypes;
	}

    /**
     * initializes this class and obtains the ZMQ receiver for the configured port.
     *
     * @param configurator should specify the port (radcanDirPort_current) to
     * which the ZMQ server is listening. Defaults to 5035.
     * It also should specify the system type (systemType) which is reported
     * as the sensor type. Defaults to "wdi"
     * @throws ModuleInitialisationError
     */
    @Override
    public void initialize(Configurator configurator) throws ModuleInitialisationError {
        // The flag stays true if port parsing throws, so isInitialising keeps reporting true after
        // a failed initialise.
        initialisingRadar = true;
        systemType = configurator.getProperty("systemType", defaultSystemType);
        Logger.log("Systemtype: " + systemType, -1);
        port = configurator.getProperty("radcanDirPort_current", defaultCurrentPort);
        Logger.log("Current port: " + port, 3);

        try {
            portInt = Integer.parseInt(port);
        } catch (Exception e) {
            Logger.log(e, 0);
            throw new ModuleInitialisationError("Error initialising WaterCurrent: error parsing properties");
        }
        // Receivers are shared per port through the pool. Two drivers on the same port receive the
        // same messages.
        receiver = ZMQReceiverPool.getInstance().getReceiver(portInt, timeOut);
        Logger.log("**-> initialized WaterCurrent for systemType = " + systemType, 3);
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

    /**
     * Triggered when a new message is received from the port with ZMQ
     * @param m a TimeStampedMessage
     */
    @Override
    public void newZMQMessage(TimeStampedMessage m) {
        Logger.log("ZMQ message: " + m.getMessage(), 4);
        Logger.log("radarindex: " + radarIndex, 4);
        // decode the message and pass it to the radar
        StorableData data = DralevanEncoder.decode(m.getMessage(), radarIndex, m.getTimeStamp());
        // A message that cannot be decoded is reported to the radar as an error and is not
        // forwarded.
        if (data == null) {
            Logger.log("ZMQ message has null data", 0);
            this.radar.handleError();
            return;
        }
        // Only the six current types 177–182 are forwarded. Other decoded types are silently
        // ignored and do not clear the timeout flag.
        if (data.getType() >= 177 && data.getType() <= 182) {
			hasTimedOut = false;
			// The cast assumes a decoded value of these types is a RemoteStorableValue. The
			// sensor's own time stamp replaces the local receive time.
			StorableValue sv = new StorableValue(data.getType(), ((StorableValue)data).getValue(), radarIndex, ((RemoteStorableValue)data).getRemoteTimeStamp());
            radar.handleMeasurement(sv);
        }
    }

    /**
     * Logs the timeout and requests the receiver to restart when the time
     * since the last message exceeds the restart timeout value.
     *
     * @param totalTimeSinceLastMessage the time since the last received message
     */
    @Override
    public void handleTimeOut(long totalTimeSinceLastMessage) {
        Logger.log("ZMQ timeout occurred after " + totalTimeSinceLastMessage + " ms", 0);
        hasTimedOut = true;
        // Timeouts arrive about every timeOut ms with a growing total. A restart is requested only
        // once the silence exceeds restartTimeOut.
        if (totalTimeSinceLastMessage > restartTimeOut) {
            Logger.log("Restarting ZMQ receiver", 1);
            // the timeout is too long. Ask the ZMQ receiver to restart itself.
            receiver.restart();
        }
    }

    @Override
    public void start() {
        // The receiver is fetched again from the pool because an earlier stop may have ended and
        // removed the one obtained during initialise.
        receiver = ZMQReceiverPool.getInstance().getReceiver(portInt, timeOut);
        receiver.addZMQListener(this);
        Logger.log("Starting radar: " + port + "," + radarIndex, 0);
        Logger.log("              : " + receiver, 0);
    }

    @Override
    public void stop() {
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
        return "" + timeOut;
    }

	@Override
    public String executeCommand(String s) {
        // no commands supported as of yet
        return null;
    }

	@Override
    public boolean isAlive() {
        // This is cleared only by a valid current message, so after a timeout the driver stays
        // dead until data flows again.
        return !hasTimedOut;
    }

    @Override
    public boolean isInitialising() {
        return initialisingRadar;
    }
}
