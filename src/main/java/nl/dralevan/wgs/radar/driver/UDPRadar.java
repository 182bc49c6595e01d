/*
 * Receives datagrams through the single UDPReceiver that UDPReceiverPool keeps per port, decodes
 * each with DralevanEncoder and forwards the measurements to radar, converting them to the
 * requested types. initialize parses the port and remote name and fetches the receiver, start
 * registers this driver as a listener and stop unregisters it. Accepted raw messages are also kept
 * in a 40-slot ring, which getReflectionDiagram returns as text.
 */
package nl.dralevan.wgs.radar.driver;

import java.util.StringTokenizer;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.RemoteValue;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.distribution.DralevanEncoder;
import nl.dralevan.wgs.radar.Driver;

/**
 * This class is a driver for a generic sensor that sends UDP packets with radar
 * data. The received messages are decoded with the DralevanEncoder.
 * 
 * Properties are the UDP receiver port and the name of the remote host
 */
public class UDPRadar extends Driver implements UDPListener {
	UDPReceiver r;
	protected int port;
	String remoteName = null;
	/**
	 * Default requested types; each decoded message is checked against every entry of
	 * measurementTypes, so one message can produce several measurements.
	 */
	private int[] defaultMeasurementTypes = { 0, 1010 };
	protected int messageCounter = 0;

	private static final int MESSAGEBUFFERSIZE = 40;
	private String[] messageBuffer = new String[MESSAGEBUFFERSIZE];

	private long lastReceivedTimeStamp = 0;

	@Override
	protected String getSensorType() {
		return "UDP";
	}

	@Override
	protected String getHardwareVersion() {
		return "UDP1.0";
	}

	public UDPRadar() {
		measurementTypes = defaultMeasurementTypes;
	}

	@Override
	public void newUDPMessage(TimeStampedMessage timeStampedMessage) {
		StorableData sd = DralevanEncoder.decode(timeStampedMessage.getMessage(),
				radarIndex, timeStampedMessage.getTimeStamp());
		// This otherwise is not an UDPRadar message or we are not interested
		if (sd == null)
			return;
		// Only messages from the configured remote name are buffered and forwarded; while
		// remoteName is still null, equals is false and nothing passes.
		if (((RemoteValue) sd).getRemoteName().equals(remoteName)) {// FIXME:
																	// Also
																	// equalize
																	// IP
			messageBuffer[messageCounter] = timeStampedMessage.getMessage();
			// Wraps from 39 back to 0, so messageCounter always points at the slot written next,
			// which is the oldest entry once the ring is full.
			messageCounter = (messageCounter + 1) % MESSAGEBUFFERSIZE;
			lastReceivedTimeStamp = timeStampedMessage.getTimeStamp();
			// Example with types {0, 1010} and a type-1010 message: i=0 sends element 2 of its
			// values as a type-0 value, and i=1 forwards the message unchanged.
			for (int i = 0; i < measurementTypes.length; i++) {
				if (sd.getType() == measurementTypes[i]) {
					radar.handleMeasurement(sd);
				} else if (sd.getType() == 1010
						&& measurementTypes[i] == 1019) {
					// Arrival stamp minus the sender's local stamp, e.g. 1500 - 1480 = 20 ms, sent
					// as type 1019.
					float latency = ((float) (sd.getTimeStamp() - ((RemoteValue) sd)
							.getLocalTimeStamp()));
					StorableValue sv = new StorableValue(
							1019, latency, radarIndex, sd
									.getTimeStamp());
					radar.handleMeasurement(sv);
				} else if (sd.getType() == 1010
						&& measurementTypes[i] == 0) {

					StorableValue sv = new StorableValue(
							0, ((SpectralValue) sd)
									.getValues()[2], radarIndex, sd.getTimeStamp());
					radar.handleMeasurement(sv);
				} else if (sd.getType() == 4
						&& measurementTypes[i] == 0) {
					StorableValue sv = new StorableValue(
							0, ((SpectralValue) sd)
									.getValues()[0], radarIndex, sd
									.getTimeStamp());
					radar.handleMeasurement(sv);
				} else if (sd.getType() == 4
						&& measurementTypes[i] == 2) {
					// Elements 1 to 3 of a type-4 message form the type-2 spectrum; element 0 is
					// used as the type-0 value above.
					float[] sp = new float[3];
					sp[0] = ((SpectralValue) sd).getValues()[1];
					sp[1] = ((SpectralValue) sd).getValues()[2];
					sp[2] = ((SpectralValue) sd).getValues()[3];
					SpectralValue sv = new SpectralValue(
							2, radarIndex,
							sp, sd.getTimeStamp());
					radar.handleMeasurement(sv);
				}

			}
		}

	}

	@Override
	public boolean isAlive() {
		// Alive while the last accepted message is newer than 1 s plus two heartbeat periods, e.g.
		// 2000 ms for a 500 ms period.
		return TimeStamper.getTimeStamp() - lastReceivedTimeStamp < 1000L
				+ 2L * heartbeat.getPeriod();
	}

	@Override
	public void start() {
		// Fetched again because removing the last listener stops a receiver and drops it from the
		// pool, so the one from initialize may no longer run.
		r = UDPReceiverPool.getInstance().getReceiver(port);
		Logger.log("Starting radar: " + port + "," + radarIndex);
		Logger.log("              : " + r);
		r.addUDPListener(this);
	}

	@Override
	public void stop() {
		Logger.log("Stopping radar: " + port + "," + radarIndex);
		r.removeUDPListener(this);
	}

	@Override
	public boolean hasReflectionDiagram() {
		return true;
	}

	@Override
	public ReflectionDiagram getReflectionDiagram(float trueHeight) {
		// trueHeight is not used; the diagram is always the raw message ring.
		return getReflectionDiagram(true);
	}

	@Override
	public ReflectionDiagram getReflectionDiagram(boolean graphRequested) {
		ReflectionDiagram ref = new UDPReflectionDiagram();
		String[] rd = new String[MESSAGEBUFFERSIZE];
		for (int i = 0; i < MESSAGEBUFFERSIZE; i++) {
			// Starting at messageCounter lists the ring oldest first; slots not yet written stay
			// null.
			rd[i] = messageBuffer[(i + messageCounter) % MESSAGEBUFFERSIZE];
		}
		ref.setDescription(rd);
		Logger.log("Raw sensor data:");
		Logger.log("               :" + rd);
		return ref;
	}

	class UDPReflectionDiagram extends ReflectionDiagram {

		public UDPReflectionDiagram() {
			super();
			valid = true;
		}

		@Override
		public boolean isGraph() {
			return false;
		}

	}

	@Override
	public String getAdditionalProperties() {
		return null;
	}

	@Override
	public String executeCommand(String cmd) {
		return null;
	}

	@Override
	public String getProperties() {
		// Same "port,remoteName" form that initialize parses.
		return "" + port + "," + remoteName;
	}

	@Override
	public void initialize(Configurator cfg) throws ModuleInitialisationError {
		try {
			Logger.log("Radarindex:" + radarIndex);
			String props = cfg.getProperty("RadarDriverProperties"
					+ radarIndex);
			Logger.log("Props:" + props);

			StringTokenizer tok = new StringTokenizer(props, ",");
			// Only the first two tokens are read; any further tokens are ignored.
			if (!tok.hasMoreTokens())
				throw new ModuleInitialisationError(
						"Error initialising UDP radar: no properties");
			String p = tok.nextToken();
			Logger.log("port: " + p);
			port = Integer.parseInt(p);

			if (!tok.hasMoreTokens())
				throw new ModuleInitialisationError(
						"Error initialising UDP radar: not enough properties");
			remoteName = tok.nextToken();
			Logger.log("remote name: " + remoteName);

		} catch (Exception e) {
			Logger.log(e);
			throw new ModuleInitialisationError(
					"Error initialising UDP radar: error parsing properties");
		}
		Logger.log("Getting UDPRecever on port: " + port);
		// Creating the receiver here already starts its socket and processing threads, before
		// start adds this listener.
		r = UDPReceiverPool.getInstance().getReceiver(port);

	}

}
