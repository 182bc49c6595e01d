/*
 * Feeds a radar with values from a ZeroMQ SUB socket on localhost, polled once per heartbeat
 * pulse. initialize connects and subscribes, start registers with the heartbeat so that pulses
 * begin, and stop unregisters. Each message must carry a numeric timestamp between its first '='
 * and first ';'. It is then decoded by DralevanEncoder, and its value is passed on as a type 0
 * StorableValue.
 */
package nl.dralevan.wgs.radar.driver;

import java.net.InetAddress;
import java.net.UnknownHostException;

import nl.dralevan.wgs.core.HeartbeatListener;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.distribution.DralevanEncoder;
import nl.dralevan.wgs.radar.Driver;

import org.zeromq.ZMQ;

public class IMU extends Driver implements HeartbeatListener {
	private String systemType = "WOB"; // will contain the systemType from the configuration
	private InetAddress iNetAddress;
	private String remoteName;
	private String address = "tcp://localhost:";
	private String imuFilterPort = "5070"; // port for messages
	private int portInt = 5070;	// the portno is defined as string, converted to int
	/**
	 * The context uses one I/O thread; the socket is created with the object but connected only in
	 * initialize.
	 */
	private ZMQ.Context context = ZMQ.context(1);;
	private ZMQ.Socket measurmentUpdates = context.socket(ZMQ.SUB);
	private int[] defaultMeasurementTypes = {0};
	
	private boolean initialized = false;

	public IMU() {
		measurementTypes = defaultMeasurementTypes;
	}

	@Override
	public void initialize(Configurator configurator) throws ModuleInitialisationError {
		try {
			// The loopback address serves only as the source address recorded in each
			// TimeStampedMessage.
			iNetAddress = InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
		
		// get properties from config file
		systemType = configurator.getProperty("systemType", systemType);
		// The address is fixed to localhost, so getProperties returns "localhost:" followed by the
		// port.
		address = "localhost";
		// The port comes from the "heave" property, defaulting to 5070.
		imuFilterPort = configurator.getProperty("heave", imuFilterPort);
		System.out.println("version zmq : "+ZMQ.getVersionString());
		System.out.println("connecting to "+"tcp://"+address+":"+ imuFilterPort);
		measurmentUpdates.connect("tcp://"+address+":"+ imuFilterPort);
		// An empty prefix subscribes to every message on the socket.
		measurmentUpdates.subscribe("".getBytes());
		// portInt is only used to label each TimeStampedMessage.
		portInt = Integer.parseInt(imuFilterPort);
		initialized=true;
	}

	@Override
	public void pulse(long timestamp) {
		// recvStr does not wait; a heartbeat pulse without a pending update does nothing.
		String measurmentUpdate = measurmentUpdates.recvStr(ZMQ.DONTWAIT);
		// At most one message is read per pulse; further messages stay in the socket for later
		// pulses.
		if (measurmentUpdate == null) {
			return;
		}
		// the time stamp is found between '=' and ';'
		int start =  measurmentUpdate.indexOf("=");
		// For example, "x=12345;..." gives start 1 and end 7, so the timestamp is 12345.
		int end =  measurmentUpdate.indexOf(";");
		// The message must start with the time between '=' and ';'. Otherwise it is skipped.
		if (start < 0 || end <= start) {
			return;
		}
		long stamp;
		try {
			stamp = Long.parseLong(measurmentUpdate.substring(start+1,end));
		} catch (NumberFormatException e) {
			return;
		}
		TimeStampedMessage tsm = new TimeStampedMessage(measurmentUpdate, stamp, portInt, iNetAddress);
		StorableData sd = DralevanEncoder.decode(tsm.getMessage(), radarIndex, tsm.getTimeStamp());
		if (sd == null) {
			System.out.println("sd is null!!!!!!!!!!!");
		} else {
			// The decoded record is assumed to be a StorableValue, and it is rewrapped with type 0
			// to match defaultMeasurementTypes.
			sd = new StorableValue(0, ((StorableValue)sd).getValue(),radarIndex, sd.getTimeStamp());
			radar.handleMeasurement(sd);
		}
	}
	
	@Override
	public void start() {
		// Registering before heartbeat.start means the first pulse already reaches this driver.
		heartbeat.addHeartbeatListener(this);
	    heartbeat.start();
	}

	@Override
	public void stop() {
		heartbeat.removeHeartbeatListener(this);
		heartbeat.stop();
		System.out.println("**-> Flexline stop() called");
	}

	@Override
	public String getProperties() {
		return address+":"+imuFilterPort;
	}

	@Override
	public String getAdditionalProperties() {
		return "5,6,7,8";
	}

	@Override
	public ReflectionDiagram getReflectionDiagram(float chirpPeriod) {
		return ReflectionDiagram.getDefaultReflectionDiagram();
	}

	@Override
	public ReflectionDiagram getReflectionDiagram(boolean useInvalidGates) {
		return ReflectionDiagram.getDefaultReflectionDiagram();
	}

	@Override
	public String executeCommand(String cmd) {
		return "executeCommand "+cmd;
	}

	@Override
	protected String getSensorType() {
		return "IMU";
	}

	@Override
	protected String getHardwareVersion() {
		return "BNO055";
	}

	@Override
	public boolean isAlive() {
		return true;
	}

	@Override
	public boolean isInitialising() {
		// True until initialize has completed, as for the other drivers.
		return !initialized;
	}
		
}
