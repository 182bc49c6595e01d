/*
 * Drives a radar sensor over a serial line. Each exchange wraps a command in a checksummed frame
 * (wrap), writes it, drops the RS-485 local echo (eatEcho) and parses one answer frame
 * (receiveAnswer2). configure parses the sweep and window settings; initialize opens the port,
 * prebuilds the fixed command frames and runs initRadar; start attaches pulse to the heartbeat.
 * Each pulse calls getNewMeasurements, which starts and fetches sweeps, turns them into spectra
 * and converts peak positions into distances and water levels. Port exchanges hold serialPortBusy,
 * pulses are ignored while initialisingRadar is set, and a one-minute clock re-runs initRadar
 * after too many failed measurements.
 */
package nl.dralevan.wgs.radar.driver;

import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

import nl.dralevan.util.BooleanLock;
import nl.dralevan.wgs.core.DefaultHeartbeat;
import nl.dralevan.wgs.core.HeartbeatListener;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.radar.Driver;
import nl.dralevan.wgs.util.FFT;
import nl.dralevan.wgs.util.SerialDriver;
import nl.dralevan.wgs.util.Spectrum;

/**
 * Communication with Radcan radar.
 */
public class RadCan extends Driver implements HeartbeatListener {

	/**
	 * Serial reciever
	 */
	protected SerialDriver serialDriver;

	/**
	 * Monitor that pulse synchronises on. It is created in start, so start has to run before the
	 * first pulse arrives.
	 */
	private BooleanLock pulseLock;

	/*
	 * Constants
	 */
	private static final long SINGLE_PERIOD = 390;
	/**
	 * Added in milliseconds to the timestamp taken before a sweep request, to estimate when the
	 * sweep was taken. The estimate stamps the next measurement, not the current one.
	 */
	private static final long EMPIRICAL_DELAY = 180;

	/**
	 * Static, so it is shared by every instance in the JVM. initialize clears it when the driver
	 * properties start with rs232, which turns off echo removal in eatEcho.
	 */
	private static boolean rs485 = true;
	/**
	 * Starts true, so pulse ignores triggers until initRadar has finished. It is volatile because
	 * it is read from heartbeat callbacks.
	 */
	private volatile boolean initialisingRadar = true;
	private String hardwareVersion = "Unknown";
	private boolean art1a = false;
	private double defaultSweepSpeed = 20000000000.0;
	/**
	 * initRadar scales the default by 32/divider or 16/divider; this value drives bin spacing,
	 * sweep distance and type 1003.
	 */
	private double sweepSpeed = defaultSweepSpeed;
	private double speedOfLight = 299783465.0;
	private double sampleFrequency = 20000.0;
	/**
	 * Used only as the divisor that scales the two-sweep difference in calculateType_1003.
	 */
	private double baseFrequency = 10054000000.0;
	/**
	 * Wall-clock end of the previous measurement, which pulse uses to enforce minTimeToWait
	 * between sweeps.
	 */
	private long lastMeasurementFinishedTime = 0;
	private float angle;
	/**
	 * Cosine of angle. A distance along the beam is multiplied by it to get the vertical distance.
	 */
	private float angleCorrection;
	protected float mountingHeight = 0;
	protected int pipeDiameter = 0;
	protected int stepDivider = 0;
	/**
	 * Divider as first configured. It is kept so that repeated initRadar calls start from the
	 * configured value rather than from the value initRadar last chose.
	 */
	private Integer requestedStepDivider = null;

	public void setMinSignal(int minSignal) {
		signalMinimum = minSignal;
	}

	public void setMinDistance(int minDist) {
		windowMinimum = minDist;
	}

	public void setMaxDistance(int maxDist) {
		windowMaximum = maxDist;
	}

	public void setPipeDiameter(int diameter) {
		pipeDiameter = diameter;
	}

	public float getMountingHeight() {
		return mountingHeight;
	}

	public void setMountingHeight(float height) {
		mountingHeight = height;
	}

	@Override
	protected String getSensorType() {
		return "Radcan";
	}

	@Override
	protected String getHardwareVersion() {
		return hardwareVersion;
	}

	/**
	 * Writes a complete frame to the port and passes it to the dump hook. Callers already hold
	 * serialPortBusy.
	 */
	private void putData(String message, byte[] buf) throws IOException {
		serialDriver.getComport().putData(buf);
		dump(message, buf);
	}

	// Hook for dumping sent messages; does nothing
	private void dump(String message, byte[] buf) {
	}

	/**
	 * Default list assigned in the constructor: measurement type 0 only.
	 */
	private int[] defaultMeasurementTypes = { 0 };

	/**
	 * Answer wait counted from the send: 600 ms for the header, extended by READ_PERIOD to 1000 ms
	 * once the payload length is known. Echo bytes are awaited for 100 ms.
	 */
	protected static final long READ_TIME_OUT = 600;
	protected static final long READ_PERIOD = 400;
	protected static final long LOCAL_ECHO_TIME_OUT = 100;

	/**
	 * Estimated request time of the previous sweep. It stays -1 until the first sweep, so
	 * getCalculatedData returns null for the first measurement.
	 */
	private long lastTime = -1;
	/**
	 * One minute, in milliseconds, between checks of errorCount.
	 */
	private int BROADCAST_CHECK_INTERVAL = 1 * 60 * 1000;
	/**
	 * Consecutive failed measurements. Any successful one resets it, and so does initRadar; more
	 * than MAX_ERRORS triggers re-initialisation.
	 */
	private int errorCount = 0;
	private static int MAX_ERRORS = 100;
	private int echoTimeoutCount = 0;
	/**
	 * Set by calculateType_0 when a used sweep had a nonzero peak quality. Such a level is still
	 * returned but is not passed to the preprocessor.
	 */
	private volatile boolean measurementNeededTweaking = false;

	private DefaultHeartbeat broadCastCheckClock;

	/**
	 * offset and calibration are both subtracted from bin-based distances in fourierPoint2Distance
	 * and added back in distance2FourierPoint.
	 */
	private float offset = 0.0f;
	private float calibration = 0.0f;
	private int sweepSize = 256;
	/**
	 * FFT length. configure raises it to sweepSize when that exceeds 256; shorter sweeps are
	 * zero-padded up to 256.
	 */
	private int compSweepSize = 256;
	private int nrOfSweeps = 2;
	private FFT fft;

	/**
	 * Bit 2 (value 4) selects a stilling-well radar. The full value is also the address byte in
	 * every frame.
	 */
	private int radarID;
	private int windowMinimum;
	private int windowMaximum;
	private int signalMinimum;

	/**
	 * One spectrum per sweep from the latest good measurement. It is cleared to nulls after a
	 * failed one and read by the reflection diagrams.
	 */
	private Spectrum[] lastSpectra;


	/* Radar commands */
	private byte[] START_SWEEP;
	/**
	 * Fixed frames built once in initialize from radarID, with empty payloads.
	 */
	private byte[] GET_SWEEP;
	private byte[] RESET;
	private byte[] STATUS;
	/**
	 * Request id for the activity check polled in initRadar.
	 */
	private static int AU_RA_AU_ACTIVE = 4;
	private static long AU_RA_AU_ACTIVE_TIMEOUT = 2000;
	private static int AU_RA_AU_CALIBRATION = 88;
	private static long AU_RA_AU_CALIBRATION_TIMEOUT = 2000;
	private static int AU_RA_AU_PARAMS = 84;
	private static long AU_RA_AU_PARAMS_TIMEOUT = 2000;
	private static int AU_RA_ANTENNA_PARAMS = 92;
	private static long AU_RA_ANTENNA_PARAMS_TIMEOUT = 2000;
	private static int AU_RA_AU_SHIFTREG_DATA = 32;
	private static long AU_RA_AU_SHIFTREG_DATA_TIMEOUT = 2000;
	private static int AU_CA_AU_STARTUP_SETTINGS = 6;
	private static long AU_CA_AU_STARTUP_SETTINGS_TIMEOUT = 2000;

	/**
	 * Guards the serial port. Each command method waits with a timeout to set it true and sets it
	 * false in a finally block; send, eatEcho, receiveAnswer2 and getCANPassThrough are called
	 * with it already held.
	 */
	private BooleanLock serialPortBusy = new BooleanLock();




	public RadCan() {
		// Starts with only measurement type 0 and the port marked free.
		measurementTypes = defaultMeasurementTypes;
		serialPortBusy.setValue(false);
	}



	/**
	 * Configure the generic properties.
	 */
	@Override
	public void configure(Configurator configurator, int radarIndex)
			throws ModuleInitialisationError {
		// Mounting height is required. Calibration and angle fall back to 0 on any error reading
		// them.
		super.configure(configurator, radarIndex);
		mountingHeight = configurator.getFloatValue("RadarHeight"
				+ this.radarIndex);
		try {
			calibration = configurator.getFloatValue("RadarCalibration"
					+ this.radarIndex);
		} catch (Exception ex) {
			calibration = 0.0f;
		}
		Logger.log("Calibration offset:" + calibration);
		try {
			setVerticalAngle(configurator.getFloatValue("RadarAngle"
					+ this.radarIndex));
		} catch (Exception ex) {
			setVerticalAngle(0.0f);
		}

		String settings = configurator.getProperty("RadarAdditionalSettings"
				+ this.radarIndex);
		// Six numbers are mandatory; pipe diameter and step divider are optional. Example:
		// "256,2,5,50,900,30,40" gives 256 samples, 2 sweeps, radar id 5 (stilling well), window
		// 50 to 900, minimum level 30 and pipe diameter 40.
		int numberOfSettings = 6;
		String s[] = new String[8];
		StringTokenizer st = new StringTokenizer(settings, ",");
		int tokenCount = 0;
		while (st.hasMoreTokens()) {
			s[tokenCount++] = st.nextToken().trim();
		}
		if (tokenCount < numberOfSettings) {
			throw new ModuleInitialisationError(
					"Sweepsize, number of sweeps, radar id, min dist, max dist, min db level, (pipe diameter), (step divider) expected:"
							+ settings);
		}
		int i = 0;
		try {
			sweepSize = Integer.parseInt(s[i++]);
			// compSweepSize never drops below 256: a sweep size of 128 keeps it at 256, while 512
			// raises it to 512.
			if (compSweepSize < sweepSize) {
				compSweepSize = sweepSize;
			}
			nrOfSweeps = Integer.parseInt(s[i++]);
			radarID = Integer.parseInt(s[i++]);
			windowMinimum = Integer.parseInt(s[i++]);
			windowMaximum = Integer.parseInt(s[i++]);
			signalMinimum = Integer.parseInt(s[i++]);
		} catch (Exception ex) {
			throw new ModuleInitialisationError("Exception reading radar settings: " + ex.getMessage());
		}

		// The pipe diameter token is consumed only for a stilling-well radar. A free-space radar
		// therefore reads its step divider from the seventh token, and a stilling-well radar from
		// the eighth.
		if (!isFreeSpaceRadar()) {
			try {
				pipeDiameter = Integer.parseInt(s[i++]);
				Logger.log("pipeDiameter: " + pipeDiameter);
				Logger.log("correction:" + getPipeCorrection());
			} catch (Exception ex) {
				// A missing token leaves s[i] null, which parseInt rejects, so the default of 30
				// applies.
				pipeDiameter = 30;
			}
		}

		try {
			stepDivider = Integer.parseInt(s[i++]);
		} catch (Exception ex) {
			// 0 lets initRadar choose the divider from the window maximum.
			stepDivider = 0;
		}




		Logger.log("binSize: " + getFourierDistance(compSweepSize));
		Logger.log("defaultSweepSpeed: " + defaultSweepSpeed);
		Logger.log("sampleFrequency: " + sampleFrequency);
		Logger.log("sweepSize: " + sweepSize);
		Logger.log("nrOfSweeps: " + nrOfSweeps);
		Logger.log("radarID: " + radarID);
		Logger.log("windowMinimum: " + windowMinimum);
		Logger.log("windowMaximum: " + windowMaximum);
		Logger.log("signalMinimum: " + signalMinimum);
		Logger.log("freeSpaceRadar: " + isFreeSpaceRadar());
		Logger.log("stepDivider: " + stepDivider);
	}

	/**
	 * Initialize the radar Driver; open the comport and reset the RadCan.
	 * 
	 * @throws ModuleInitialisationError
	 */
	@Override
	public void initialize(Configurator configurator)
			throws ModuleInitialisationError {
		// Every minute this clock checks errorCount and may re-run initRadar.
		broadCastCheckClock = new DefaultHeartbeat(BROADCAST_CHECK_INTERVAL, 1);
		//TODO the clock is not stopped when the module is stopped
		broadCastCheckClock.addHeartbeatListener(new HeartbeatListener() {
			@Override
			public void pulse(long scheduledTime) {
				checkCommunicationErrors();
			}
		});
		broadCastCheckClock.start();

		fft = new FFT();
		// Sized from nrOfSweeps, so configure must have run first.
		lastSpectra = new Spectrum[nrOfSweeps];
		boolean lockSucces = false;
		String driverSettings = configurator
				.getProperty("RadarDriverProperties" + radarIndex);

		String portSettings = driverSettings.trim();
		// A leading rs232 or rs485 plus a comma is stripped from the port settings, so "rs232,X"
		// passes "X" to the serial driver. Without a prefix the whole string is used and RS-485
		// stays selected.
		if (driverSettings.toLowerCase().trim().startsWith("rs232")) {
			rs485 = false;
			Logger.log("Running in rs232 mode");
		}
		if (driverSettings.toLowerCase().trim().startsWith("rs232")
				|| driverSettings.toLowerCase().trim().startsWith("rs485")) {
			driverSettings.indexOf(',');
			portSettings = driverSettings.substring(
					1 + driverSettings.indexOf(',')).trim();
		}

		try {
			// Waits up to 5 s for exclusive access before the port is created.
			lockSucces = serialPortBusy.waitToSetTrue(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try {
			// Payload-free command frames, encoded as ISO-8859-1 so that chars 0 to 255 map to
			// single bytes.
			START_SWEEP = wrap(radarID, 8, new StringBuffer())
					.toString().getBytes("ISO-8859-1");
			GET_SWEEP = wrap(radarID, 4, new StringBuffer())
					.toString().getBytes("ISO-8859-1");
			RESET = wrap(radarID, 6, new StringBuffer())
					.toString().getBytes("ISO-8859-1");
			STATUS = wrap(radarID, 7, new StringBuffer())
					.toString().getBytes("ISO-8859-1");
		} catch (Exception e) {
			throw new ModuleInitialisationError(e.getMessage());
		}

		if (lockSucces) {
			try {
				Logger.log("Creating port");
				serialDriver = new SerialDriver();
				Logger.log("Initializing serial port");
				serialDriver.initialize(portSettings);
			} finally {
				// The lock is released before initRadar because each step of initRadar takes it
				// again itself.
				serialPortBusy.setValue(false);
			}
			try {
				// Initialisation failures are only logged. initialisingRadar is cleared anyway,
				// and the error clock retries once enough measurements fail.
				initRadar();
			} catch (Exception ex) {
				Logger.log("Error initialising radar:" + ex.getMessage());
			}
			Logger.log("Radar initialized");
		} else {
			throw new ModuleInitialisationError(
					"Not able to get exclusive access to radar");
		}

	}

	@Override
	public void start() {
		pulseLock = new BooleanLock(true);
		heartbeat.addHeartbeatListener(this);
		heartbeat.start();
	}

	@Override
	public void stop() {
		heartbeat.removeHeartbeatListener(this);
		heartbeat.stop();
	}

	@Override
	public void pulse(long schedT) {
		// Triggers more than getMaxTardiness (1170 ms) after their scheduled time are dropped.
		// Otherwise, if the last measurement ended less than minTimeToWait ago, the remainder is
		// slept first: 256-sample sweeps that finished 10 ms ago wait 20 ms.
		if (!initialisingRadar) {
			synchronized (pulseLock) {
				long currTime = System.currentTimeMillis();
				if (currTime - schedT < getMaxTardiness()){
					if (currTime - lastMeasurementFinishedTime < minTimeToWait()) {
						Logger.log("Sleeping: "
								+ (minTimeToWait() - (currTime - lastMeasurementFinishedTime)));
						TimeStamper
						.sleep(
								0,
								(int) (minTimeToWait() - (currTime - lastMeasurementFinishedTime)));
					}
					StorableData[] newMeasurements = getNewMeasurements();
					// Taken after the measurement, so the next wait counts from its end.
					lastMeasurementFinishedTime = System.currentTimeMillis();
					for (int i = 0; i < newMeasurements.length; i++) {
						radar.handleMeasurement(newMeasurements[i]);
					}
				}
				else{
					Logger.log("Warning: measurement trigger too late, dropping request");
					Logger.log("Time: "+System.currentTimeMillis()+", Scheduled: "+schedT);
				}
			}
		}
	}

	/*
	 * Set speed and sendDelay and reset radar
	 */
	private void initRadar() throws Exception {
		// Measurement pulses are skipped from here until the finally block.
		initialisingRadar = true;
		try {
			byte[] buffer = null;
			double range;
			reset();
			emptyBuffers();

			// Check for communication (determine the version)
			int count = 0;
			Logger.log("Requesting au_active...");
			// At most 10 requests, each waiting up to AU_RA_AU_ACTIVE_TIMEOUT for an answer.
			while ((count < 10)
					&& ((buffer = requestAnswer(AU_RA_AU_ACTIVE, AU_RA_AU_ACTIVE_TIMEOUT)) == null)) {
				count++;
			}
			if (buffer == null) {
				Logger.log("Error requesting au_active");
				throw new Exception("Radar does not respond");
			}
			Logger.log("...au_active OK");
			String ts = new String(buffer);
			// Characters 9 to 26 of the answer become the hardware version. A 54-character answer
			// ending in '6' or '7' sets art1a; any other length or digit leaves the previous
			// value.
			if (ts.length() > 26) {
				hardwareVersion = ts.substring(9, 27);
			}
			if (ts.length() == 54) {
				Logger.log(ts);
				if (ts.charAt(53) == '6') {
					art1a = false;
				}
				if (ts.charAt(53) == '7') {
					art1a = true;
				}
			}

			Logger.log(hardwareVersion);
			// With the defaults: 100 * 20000 * 299783465 / 2e10 / 4 ≈ 7494.6, which is compared
			// with windowMaximum below.
			range = 100.0 * sampleFrequency * speedOfLight / defaultSweepSpeed / 4.0; // Maximum range of radar
			// stepDivider is the steps divider
			if (requestedStepDivider == null) {
				requestedStepDivider = this.stepDivider;
			}
			this.stepDivider = requestedStepDivider;
			// Only a configured divider of 0 with windowMaximum below the fraction of range gives
			// the smaller divider; every other case uses 32. Example: windowMaximum 5000 < 0.6875
			// * 7494.6 ≈ 5152 gives 22 and sweepSpeed 2e10 * 32 / 22 ≈ 2.91e10.
			if (art1a) {
				if ((this.stepDivider == 0) && (0.6875 * range > windowMaximum)) {
					// window Maximum extends past the range, set divider so it still works
					this.stepDivider = 22;
				} else {
					this.stepDivider = 32;
				}
				sweepSpeed = defaultSweepSpeed * 32.0 / this.stepDivider;
			} else {
				// Same rule with 16 as the default. Example: windowMaximum 5000 < 0.75 * 7494.6 ≈
				// 5621 gives 12 and sweepSpeed 2e10 * 16 / 12 ≈ 2.67e10.
				if ((this.stepDivider == 0) && (0.75 * range > windowMaximum)) {
					// set divider so it still works
					this.stepDivider = 12;
				} else {
					this.stepDivider = 16;
				}
				sweepSpeed = defaultSweepSpeed * 16.0 / this.stepDivider;
			}
			Logger.log("sweepSpeed: " + sweepSpeed);
			Logger.log("art1a: " + art1a);

			getRadCanVersion();
			// Command 12 is sent with the two-character payload 2, 0 and must be answered within
			// 200 ms.
			char c[] = new char[2];
			c[0] = 2;
			c[1] = 0;
			commandAcknowledge(12, new StringBuffer().append(c), 200);

			// Setting sweep
			double distance = (double) sweepSize * sweepSpeed
					/ sampleFrequency;
			commandAcknowledge(24,new EnrafStruct24(distance, this.stepDivider).getStringBuffer(), 2000);
			
			
			
			commandAcknowledge(6, new EnrafStruct06(sweepSize, isFreeSpaceRadar()).getStringBuffer(), 2000);

			Logger.log("Struct06: " + new String(new EnrafStruct06(sweepSize, isFreeSpaceRadar()).getBytes()));

			configRadar();
			// A completed initialisation clears the counters that checkCommunicationErrors reads.
			errorCount = 0;
			echoTimeoutCount = 0;
		} catch (Exception ex) {
			throw ex;
		} finally {
			initialisingRadar = false;
		}
	}

	private void checkCommunicationErrors() {
		Logger.log("RadCan: Communication error count: " + errorCount, 4);
		// Runs on the one-minute clock. More than MAX_ERRORS (100) consecutive failed measurements
		// trigger a full initRadar; a failure there is logged and retried at the next check.
		if (errorCount > MAX_ERRORS) {
			try {
				Logger.log("Radar communication failure; resetting radar...");
				Logger.log("Echo timeouts:" + echoTimeoutCount);
				initRadar();
			} catch (Exception ex) {
				Logger.log("Error resetting radar: " + ex);
			}
		}
	}

	private int minTimeToWait() {
		// Minimum pause in ms between the end of one measurement and the next request, chosen by
		// sweep size. Sizes other than 256, 512 or 1024 get no pause.
		if (sweepSize == 256) {
			 return 30;
		}
		if (sweepSize == 512) {
			return 50;
		}
		if (sweepSize == 1024) {
			return 100;
		}

		return 0;
	}

	/*
	 * Radar commands
	 */

	@Override
	public boolean isFreeSpaceRadar() {
		// Tests bit 2 of radarID: ids 1 and 3 are free-space radars, ids 4 and 5 stilling-well
		// ones.
		return 4 != (radarID & 4);
	}

	/**
	 * Returns the Distance between the individual points of the fourier
	 * transform.
	 * 
	 * @return the distance between the points
	 */
	public float getFourierDistance(int sweepSize) {
		float ret;
		// Bin spacing is 1 / (n / fs) / (2 * sweepSpeed / c), times the pipe correction, in cm.
		// For 256 samples at 20000 Hz and 2e10: 78.125 / 133.43 ≈ 0.5855 m, about 58.6 cm per bin.
		double dt = sweepSize / sampleFrequency;
		ret = (float) (1.0 / dt / (2 * sweepSpeed / speedOfLight));
		ret = getPipeCorrection() * ret;
		ret = 100f * ret; // In cm
		return ret;
	}

	public int getMinSignal() {
		return signalMinimum;
	}

	public int getMinDistance() {
		return windowMinimum;
	}

	public int getMaxDistance() {
		return windowMaximum;
	}

	public int getSweepSize() {
		return sweepSize;
	}

	public float getOffset() {
		return offset;
	}

	public void setOffset(float offs) {
		offset = offs;
	}

	public int getPipeDiameter() {
		return pipeDiameter;
	}

	/*
	 * In a stilling well the measured distance needs to be corrected. The
	 * correction is a function of a ratio derived from the pipe diameter:
	 * Correction = sqrt(1 - ratio * ratio)
	 */
	private float getPipeCorrection() {
		if (isFreeSpaceRadar()){
			return 1.0f;
		}
		else{
			// ratio = 3 / (pi * d / 3.832). For d = 30: pi * 30 / 3.832 ≈ 24.59, so the ratio is ≈
			// 0.122 and the correction sqrt(1 - 0.0149) ≈ 0.9925, making bins about 0.75% shorter.
			float correction = (3.0f / ((float) Math.PI * pipeDiameter / 3.832f));
			correction *= correction;
			try {
				correction = (float) Math.sqrt(1 - correction);
			} catch (Exception ex) {
				Logger.log("Error calculating stilling well correction: "
						+ ex);
				correction = 1.0f;
			}
			return correction;
		}
	}

	
	/**
	 * command to the radar including acknowledge of the answer
	 * @param id
	 * @param sendString
	 * @param timeout
	 * @throws IOException
	 */
	private void commandAcknowledge(int id,	StringBuffer sendString, long timeout) throws IOException
	{
		// Holds the port for the whole exchange. The data goes out as CAN pass-through parts, then
		// getCANPassThrough polls the answer, whose content is discarded; no lock within 1 s
		// raises an IOException.
		boolean lockSucces = false;
		try {
			lockSucces = serialPortBusy.waitToSetTrue(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (lockSucces) {
			try {
				send(new CANPassThroughSplitter(0, id, sendString));
				getCANPassThrough(timeout);
			} finally {
				serialPortBusy.setValue(false);
			}
		} else {
			throw new IOException(
			"Command/Acknowledge failed: serial driver timed out");
		}
	}
	
	
	/**
	 * Request an answer from the radar; reuses the same routine as
	 * commandAcknowledge, but sends no data
	 * @param id
	 * @param timeout
	 * @return the answer, or null when none was received in time
	 * @throws IOException
	 */
	private byte[] requestAnswer(int id, long timeout) throws IOException
	{
		// Same sequence with a header-only part. It returns null when getCANPassThrough times out,
		// and initRadar treats that as no answer.
		byte[] ret;
		boolean lockSucces = false;
		try {
			lockSucces = serialPortBusy.waitToSetTrue(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (lockSucces) {
			try {
				send(new CANPassThroughSplitter(0, id));
				ret = getCANPassThrough(timeout);
			} finally {
				serialPortBusy.setValue(false);
			}
		} else {
			throw new IOException(
			"Request/Answer failed: serial driver timed out");
		}
		return ret;
	}
	
	/**
	 * split message in pieces and send them, reading echo and answer
	 * @param messagePart
	 * @throws IOException
	 */
	private void send(CANPassThroughSplitter messagePart) throws IOException
	{
		// Each part is wrapped as command 2 and sent on its own. Its echo and answer frame are
		// consumed before the next part goes out; the answer content is ignored.
		while (messagePart.hasNext()) {
			StringBuffer sb = messagePart.next();
			wrap(radarID, 2, sb);
			byte[] message = sb.toString().getBytes("ISO-8859-1");
			putData("RADCAN Put id=2", message);
			eatEcho(message);
			receiveAnswer2(message);
		}
	}
	
	private void configRadar() throws IOException {
		boolean lockSucces = false;
		try {
			lockSucces = serialPortBusy.waitToSetTrue(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (lockSucces) {
			try {
				// Payload 0, 0, then the total sweep byte count high byte first: 256 samples * 2
				// sweeps * 2 bytes = 1024 gives 4, 0.
				int total = sweepSize * nrOfSweeps * 2;
				byte[] b = wrap(
						radarID,
						1,
						new StringBuffer()
						.append(new char[] {
								(char) 0,
								(char) 0,
								(char) (total / 256),
								(char) (total % 256) })).toString()
								.getBytes("ISO-8859-1");
				putData("RADCAN Put id=1", b);
				eatEcho(b);
				// The answer is read so it does not remain in the receive buffer; its content is
				// not inspected.
				if (receiveAnswer2(b) != null) {
					// answer received
				}
				Logger.log("Finished radar config");
			} finally {
				serialPortBusy.setValue(false);
			}
		} else {
			throw new IOException(
					"Config radar failed: serial driver timed out");
		}
	}

	private void eatEcho(byte[] toSend) throws IOException {
		long timeOut;
		// In RS-485 mode the port reads back what was sent. Incoming bytes are matched in order
		// against the frame, skipping any that differ from the next expected byte, until all match
		// or 100 ms pass; a timeout only increments echoTimeoutCount.
		if (rs485) {
			timeOut = System.currentTimeMillis() + LOCAL_ECHO_TIME_OUT;
			int pointer = 0;
			byte currentData;
			do {
				if (serialDriver.getComport().rxReadyCount() > 0) {
					currentData = (byte) serialDriver.getComport().getByte();
					if (pointer < toSend.length && currentData == toSend[pointer]) {
						pointer++;
					}
					if (pointer == toSend.length) {// echo read
						return;
					}
				} else {
					TimeStamper.sleep(0, 1);
				}
			} while (System.currentTimeMillis() < timeOut);
			Logger.log("Message echo time out");
			echoTimeoutCount++;
		}
	}

	/**
	 * Reads one answer frame from the radar.
	 * @param requestMessage ignored
	 * @return payload of message, in correct radcan order, or null on time out
	 * @throws IOException
	 */
	private byte[] receiveAnswer2(byte[] requestMessage) throws IOException {
		// Reads until a full frame arrives or the deadline passes. The layout matches wrap: start
		// byte 1, command, its complement, address, length high, length low, payload, checksum.
		long sendTime = System.currentTimeMillis();
		long timeOut = sendTime + READ_TIME_OUT; // Time out in mS
		boolean fragmentStartsSet = false;
		boolean lengthKnown = false;
		byte[] msgFragment = new byte[4196];
		byte[] receiveBuffer = new byte[4196];
		int msgFragmentPointer = 0;
		byte currentData;
		boolean checkSumOk;
		int messagePayloadLength = 0;
		StringBuffer d = new StringBuffer();
		int rxLeft;
		int bytesReceived = 0;
		do {
			rxLeft = serialDriver.getComport().rxReadyCount();
			if (rxLeft > 0) {
				bytesReceived = serialDriver.getComport().getData(receiveBuffer, 0, rxLeft);
				for (int i = 0; i < bytesReceived; i++) {
					currentData = receiveBuffer[i];
					// Bytes before a start byte of 1 are skipped.
					if (!lengthKnown) {// Header not read in yet
						if (!fragmentStartsSet) {
							if (currentData == 1) {// Add start byte
								msgFragment[msgFragmentPointer++] = currentData;
								fragmentStartsSet = true;
							} else {
								d.append((char) currentData);
							}
						} else {
							msgFragment[msgFragmentPointer++] = currentData;
							if (msgFragmentPointer == 3) {
								// 1 + com + (com ^ 0xff) is 256, so as signed bytes the first
								// three sum to zero; 1, 8, 247 becomes 1 + 8 - 9 = 0. On a
								// mismatch the search for a start byte begins again.
								checkSumOk = (msgFragment[0] + msgFragment[1] + msgFragment[2]) == 0;
								if (!checkSumOk) {
									Logger.log("#Ckecksum error:"
											+ (msgFragment[0] + msgFragment[1] + msgFragment[2]) + "|"
											+ msgFragment[0] + "|"
											+ msgFragment[1] + "|"
											+ msgFragment[2]);
									// reset messafragment
									fragmentStartsSet = false;

									msgFragmentPointer = 0;
								}
							} else {
								if (msgFragmentPointer == 6) {
									// length bytes are read in
									checkSumOk = (msgFragment[0] + msgFragment[1] + msgFragment[2]) == 0;
									if (checkSumOk) {
										lengthKnown = true;
										// Big-endian 16-bit payload length: bytes 4, 0 give 1024.
										// The deadline then moves to 1000 ms after sending.
										messagePayloadLength = (msgFragment[5] & 0xff) + 256 * (msgFragment[4] & 0xff);
										// Add extra time for reading the message data
										timeOut = sendTime + READ_TIME_OUT
												+ READ_PERIOD;
									}
								}
							}

						}
					} else {// Waiting for message data
						msgFragment[msgFragmentPointer++] = currentData;
						// The frame is complete after 6 header bytes, the payload and 1 checksum
						// byte. Only the payload is copied out.
						if (msgFragmentPointer == (messagePayloadLength + 7)) {// Whole
							// message
							// read
							byte[] retArray = new byte[messagePayloadLength]; // Frame
							System.arraycopy(msgFragment, 6, retArray, 0,
									messagePayloadLength);
							return retArray;
						}
					}
				}
			} else{
				TimeStamper.sleep(0, 5);
			}
		} while (System.currentTimeMillis() < timeOut);
		Logger.log("Time out: No answer");
		// On timeout, leftover bytes are flushed so the next exchange does not start in the middle
		// of a frame.
		serialDriver.getComport().rxFlush();
		return null;
	}

	private static StringBuffer wrap(int adr, int com, StringBuffer data) {
		// Prepends the 6-byte header to the given buffer, appends the low byte of the sum of all
		// chars, and returns the same buffer. Example: command 8 for address 5 with no payload
		// gives 1, 8, 247, 5, 0, 0 and checksum 261 & 0xff = 5.
		char[] te = new char[6];
		te[0] = 1;
		te[1] = (char) com;
		te[2] = (char) (com ^ 0x0ff);
		te[3] = (char) adr;
		te[4] = (char) ((data.length() & 0x0ff00) >> 8);
		te[5] = (char) (data.length() & 0x0ff);
		data.insert(0, te);
		int csum = 0;
		for (int i = 0; i < data.length(); i++) {
			csum = csum + (int) data.charAt(i);
		}
		data.append((char) (csum & 0x0ff)); // Checksum is the low byte of the sum
		return data;
	}

	// BUFFERS
	public void emptyBuffers() throws IOException {
		boolean lockSucces = false;
		byte[] ret = null;
		try {
			lockSucces = serialPortBusy.waitToSetTrue(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (lockSucces) {
			try {
				byte[] b = new String(wrap(radarID, 3, new StringBuffer())).getBytes("ISO-8859-1");
				int count = 0;
				boolean empty = false;
				// Polls command 3 until an answer is missing or empty, at most 10000 times, so
				// data still queued in the radar is read and dropped.
				while ((count < 10000) && (!empty)) {
					putData("RADCAN Put id=3", b);
					eatEcho(b);
					ret = receiveAnswer2(b);
					if ((ret == null) || (ret.length == 0)){
						empty = true;
					}
					count++;
				}
				if ((ret == null) || (ret.length == 0)) {
					Logger.log("Buffers emptied");
				} else {
					Logger.log("Could not empty buffers");
				}
			} finally {
				serialPortBusy.setValue(false);
			}
		} else {
			throw new IOException("Opening port failed: timed out");
		}
	}

	public void reset() throws IOException {
		Logger.log("=================================");
		Logger.log("Reset RadCan...");
		boolean lockSucces = false;
		try {
			lockSucces = serialPortBusy.waitToSetTrue(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (lockSucces) {
			try {
				// Flushes both directions, waits 1 s, sends RESET and waits 10 s before reading
				// the answer. The port lock stays held for all of that time, 11 s or more.
				serialDriver.getComport().rxFlush();
				serialDriver.getComport().txFlush();
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
				}
				byte[] b = RESET; // For speed
				putData("RADCAN Put id=6", b);
				eatEcho(b);
				try {
					Thread.sleep(10000);
				} catch (Exception ex) {
				}
				receiveAnswer2(b);
				Logger.log("...Finished reset");
			} finally {
				serialPortBusy.setValue(false);
			}
		} else {
			throw new IOException("Opening port failed: timed out");
		}
	}


	@Override
	public boolean isInitialising() {
		return initialisingRadar;
	}

	@Override
	protected boolean isAlive() {
		// Alive means a status payload of more than 4 bytes. A timed-out status (null) or a lock
		// failure ends in the catch and counts as not alive.
		try {
			byte[] ret = getStatus();
			if (ret.length > 4){
				return true;
			}else{
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	protected float getTemperature() {
		try {
			// Byte 4 of the status payload, read as a signed value, so 0xE8 gives -24. NaN when
			// the status is short or could not be read.
			byte[] ret = getStatus();
			if (ret.length > 4){
				return (float) ret[4];
			}else{
				return Float.NaN;
			}
		} catch (Exception ex) {
			return Float.NaN;
		}
	}

	private byte[] getStatus() throws IOException {
		if (Logger.getLogLevel() >= 4) {
			Logger.log("RadCan: Getting status:");
		}
		byte[] ba = null;
		boolean lockSucces = false;
		try {
			lockSucces = serialPortBusy.waitToSetTrue(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (lockSucces) {
			try {
				putData("RADCAN Put id=7", STATUS);
				eatEcho(STATUS);
				ba = receiveAnswer2(STATUS);
			} finally {
				serialPortBusy.setValue(false);
			}
		} else {
			throw new IOException("Opening port failed: timed out");
		}
		return ba;
	}

	public void setVerticalAngle(float degreesFromVertical) {
		Logger.log("Setting angle to:" + degreesFromVertical);
		angle = degreesFromVertical;
		// Degrees from vertical: 0 gives a correction of 1, while 60 gives 0.5, halving the
		// vertical part of each measured distance.
		angleCorrection = (float) Math.cos(Math.PI * degreesFromVertical
				/ 180);
		Logger.log("Setting angle correction to:" + angleCorrection);
	}

	public void getRadCanVersion() throws IOException {
		// The version answer goes to standard output rather than the Logger; a timeout prints
		// nothing.
		byte[] b = wrap(radarID, 5, new StringBuffer()).toString()
				.getBytes("ISO-8859-1");
		boolean lockSucces = false;
		try {
			lockSucces = serialPortBusy.waitToSetTrue(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (lockSucces) {
			try {
				putData("RADCAN Put id=5", b);
				eatEcho(b);
				byte[] ret = null;
				if ((ret = receiveAnswer2(b))!=null){
					System.out.println("RadCan version:"+new String(ret));
				}
			} finally {
				serialPortBusy.setValue(false);
			}
		} else {
			throw new IOException("Opening port failed: timed out");
		}
	}

	@Override
	public String getAdditionalProperties() {
		// Same order as the settings string parsed in configure; the step divider is not written
		// back.
		String props = "" + sweepSize + "," + nrOfSweeps + "," + radarID + ","
				+ windowMinimum + "," + windowMaximum + "," + signalMinimum;
		if (!isFreeSpaceRadar()) {
			props += "," + pipeDiameter;
		}
		Logger.log("props:" + props);
		return props;
	}

	@Override
	public String getProperties() {
		return serialDriver.getProperties();
	}

	@Override
	public long getMaxTardiness() {
		// Three sweep periods: 3 * 390 = 1170 ms.
		return 3 * SINGLE_PERIOD;
	}

	@Override
	public String executeCommand(String command) throws IOException {
		return "Not implemented";
	}

	/**
	 * Perform a measurement or read last valid measurement.
	 * 
	 * @return the measurements for all configured measurement types.
	 */
	private StorableData[] getNewMeasurements() {
		// tEx stays 0 unless a sweep was read.
		long tEx = 0;
		CalculatedData calculatedData = null;
		long lastTime;
		byte[] data = null;
		// While initialising, no request is sent; calculatedData stays null, so this round is
		// reported as failed.
		if (initialisingRadar) {
			Logger.log("Radar is initialising");

			lastTime = this.lastTime;
			this.lastTime = TimeStamper.getTimeStamp(); 
		} else {
			try {
				boolean lockSucces = false;
				boolean fatalError = false;
				try {
					// Only 200 ms for the lock, so a pulse that arrives during a long exchange
					// such as a reset gives up quickly.
					lockSucces = serialPortBusy.waitToSetTrue(200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// The timestamps rotate before the lock check: the current estimate is stored, and
				// the previous one stamps this result.
				long tReq = TimeStamper.getTimeStamp() + EMPIRICAL_DELAY; // estimated time of request
				lastTime = this.lastTime; // shift time
				this.lastTime = tReq;
				if (lockSucces) {
					try {
						// Start and fetch are sent back to back. The fetch answer carries
						// nrOfSweeps sweeps of sweepSize 16-bit samples.
						putData("RADCAN Put id=8", START_SWEEP);
						eatEcho(START_SWEEP);
						putData("RADCAN Put id=4", GET_SWEEP);
						eatEcho(GET_SWEEP);
						long tStart = TimeStamper.getTimeStamp();
						data = receiveAnswer2(GET_SWEEP);
						// Fewer bytes than sweepSize * nrOfSweeps * 2 (1024 for 256 x 2) counts as
						// a failure. A null from a timeout throws here and the catch counts it as
						// a failure too.
						if (data.length < sweepSize * nrOfSweeps * 2) {
							fatalError = true;
							Logger.log("getNewMeasurement: empty or incomplete sweeps received");
						}
						tEx = TimeStamper.getTimeStamp() - tStart;
					} catch (Exception ex) {
						fatalError = true;
						Logger.log("getNewMeasurement: " + ex.getMessage());
					} finally {
						serialPortBusy.setValue(false);
					}
					if (fatalError) {
						errorCount++;
						// After a failure, reflection diagrams get no spectra.
						Arrays.fill(lastSpectra, null);
					} else {
						calculatedData = getCalculatedData(data, lastTime);
						errorCount = 0;
					}
				} else {
					Logger.log("getNewMeasurement: could not lock");
				}
			} catch (Exception ex) {
				Logger.log("Unexpected exception: getNewMeasurement: " + ex);
				ex.printStackTrace();
				lastTime = this.lastTime;
				this.lastTime = TimeStamper.getTimeStamp();
			}
		}

		// Type 1017 (transmission time) is set first and keeps its value when the measurement
		// succeeds.
		StorableData[] result = new StorableData[measurementTypes.length];
		for (int i = 0; i < measurementTypes.length; i++) {
			if (measurementTypes[i] == 1017) { // transmission time
				result[i] = new StorableValue(measurementTypes[i], tEx,
						radarIndex, lastTime);
			}
		}

		if (calculatedData != null) {
			for (int i = 0; i < measurementTypes.length; i++) {
				// Type 0 is the averaged water level. It reaches the preprocessor only when no
				// used sweep had a nonzero peak quality.
				if (measurementTypes[i] == 0) {
					float result0 = calculateType_0(calculatedData);
					result[i] = new StorableValue(measurementTypes[i], result0, radarIndex, lastTime);
					
					if (!measurementNeededTweaking) {
						preprocessor.processSample(result[i]);
					}
					else{
						Logger.log("Measurement needed processing, it is not added to valid samples",3);
					}
					
				} else if (measurementTypes[i] == 1003) {
					result[i] = new StorableValue(
							measurementTypes[i], calculateType_1003(calculatedData), radarIndex, lastTime);
				} else if (measurementTypes[i] == 1004) {
					result[i] = new StorableValue(measurementTypes[i],
							calculateType_1004(calculatedData), radarIndex, lastTime);
				} else if (measurementTypes[i] == 1005) {
					result[i] = new StorableValue(measurementTypes[i],
							calculateType_1005(calculatedData), radarIndex, lastTime);
				} else if (measurementTypes[i] == 1006) {
					result[i] = new StorableValue(measurementTypes[i],
							calculateType_1006(calculatedData), radarIndex, lastTime);
				} else if (measurementTypes[i] == 1007) {
					result[i] = new StorableValue(measurementTypes[i],
							calculateType_1007(calculatedData), radarIndex, lastTime);
				} else if (measurementTypes[i] == 1008) {
					result[i] = new StorableValue(measurementTypes[i],
							calculateType_1008(calculatedData), radarIndex, lastTime);
				} else if (measurementTypes[i] == 1009) {
					result[i] = new StorableValue(measurementTypes[i],
							calculateType_1009(calculatedData), radarIndex, lastTime);
				} else if (measurementTypes[i] == 1010) {
					// Type 1010 packs mounting height, angle and types 0 and 1003 to 1009 into one
					// 10-value spectral record.
					float[] specData = new float[10];

					specData[0] = mountingHeight;
					specData[1] = angle;
					specData[2] = calculateType_0(calculatedData);
					specData[3] = calculateType_1003(calculatedData);
					specData[4] = calculateType_1004(calculatedData);
					specData[5] = calculateType_1005(calculatedData);
					specData[6] = calculateType_1006(calculatedData);
					specData[7] = calculateType_1007(calculatedData);
					specData[8] = calculateType_1008(calculatedData);
					specData[9] = calculateType_1009(calculatedData);

					result[i] = new SpectralValue(measurementTypes[i], radarIndex, specData,
							lastTime);
				} else if (measurementTypes[i] == 1011) {
					// Types 1011 and 1012 give the first half of the FFT array of sweep 0 or 1;
					// types 1013 and 1014 give that sweep's raw samples.
					float[] val = lastSpectra[0].getFFT();
					float[] reflData = new float[val.length / 2];
					System.arraycopy(val, 0, reflData, 0, reflData.length);
					result[i] = new SpectralValue(measurementTypes[i], radarIndex, reflData,
							lastTime);
				} else if (measurementTypes[i] == 1012) {
					float[] val = lastSpectra[1].getFFT();
					float[] reflData = new float[val.length / 2];
					System.arraycopy(val, 0, reflData, 0, reflData.length);
					result[i] = new SpectralValue(measurementTypes[i], radarIndex, reflData,
							lastTime);
				} else if (measurementTypes[i] == 1013) {
					short[] val = lastSpectra[0].getRaw();
					float[] rawData = new float[val.length];
					for (int h = 0; h < rawData.length; h++) {
						rawData[h] = (float) val[h];
					}
					result[i] = new SpectralValue(measurementTypes[i], radarIndex, rawData,
							lastTime);
				} else if (measurementTypes[i] == 1014) {
					short[] val = lastSpectra[1].getRaw();
					float[] rawData = new float[val.length];
					for (int h = 0; h < rawData.length; h++) {
						rawData[h] = (float) val[h];
					}
					result[i] = new SpectralValue(measurementTypes[i], radarIndex, rawData,
							lastTime);
				} else if (measurementTypes[i] == 1018) {
					// 1018 is 0 on success and 1 on failure.
					result[i] = new StorableValue(measurementTypes[i], 0.0f,radarIndex, lastTime);
				}
			}
		} else { // Failed measurement
			// On failure each type is overwritten, 1017 included: 1018 gets 1, spectral types get
			// an array of Float.MAX_VALUE sized by getDataTypeSize, and the rest get
			// Float.MAX_VALUE.
			radar.handleError();
			for (int i = 0; i < measurementTypes.length; i++) {
				radar.totalNrOfInvalidMeasurements--;
				if (measurementTypes[i] == 1018) {
					result[i] = new StorableValue(measurementTypes[i], 1.0f,radarIndex, lastTime);
				} else {
					if (StorableData.isSpectral(measurementTypes[i])) {
						float[] safe = new float[StorableData
								.getDataTypeSize(measurementTypes[i])];
						Arrays.fill(safe, Float.MAX_VALUE);
						result[i] = new SpectralValue(measurementTypes[i], radarIndex, safe,
								lastTime);
					} else {
						result[i] = new StorableValue(measurementTypes[i], Float.MAX_VALUE,radarIndex, lastTime);
					}
				}
			}
		}

		return result;
	}

	private float calculateType_0(CalculatedData calculatedData) {
		// Averages the peak positions of valid sweeps whose position is valid and whose quality is
		// below 2, then converts to a water level. Example: 10.2 and 10.4 average 10.3 bins, 603
		// cm at 58.55 cm per bin, giving 397 for a height of 1000 at 0 degrees.
		float measurement = Float.MAX_VALUE;
		if (calculatedData.valids != null) {
			// Cleared on each call, then set when any valid sweep reports a nonzero quality, even
			// a quality-1 sweep that is still averaged.
			measurementNeededTweaking = false;
			int validCount = 0;
			float total = 0.0f;
			for (int i = 0; i < nrOfSweeps; i++) {
				if (calculatedData.valids[i]) {
					if (calculatedData.qualities[i] != 0){
						measurementNeededTweaking = true;
					}
					// distance
					if (StorableData.isValid(calculatedData.positions[i])
							&& calculatedData.qualities[i] < 2) {
						total += calculatedData.positions[i];
						validCount++;
					}
					else{
						Logger.log("Ignoring invalid peak",3);
					}
				}
			}
			// No usable sweep leaves Float.MAX_VALUE.
			if (validCount > 0) {
				measurement = fourierPoint2Distance(total / validCount);
				measurement = distance2WaterLevel(measurement); 
				if (Logger.getLogLevel() >= 4){
				}
			}
		}
		return measurement;
	}

	private float calculateType_1003(CalculatedData calculatedData) {
		float measurement = Float.MAX_VALUE;

		// Needs exactly two valid sweeps. It returns half the difference of the two sweeps' water
		// levels scaled by sweepSpeed / baseFrequency: levels 400 and 396 with the defaults give 2
		// * 1.989 ≈ 3.98.
		if (nrOfSweeps == 2) {
			if ((calculatedData.valids != null) && (calculatedData.valids[0] && calculatedData.valids[1])
					&& StorableData.isValid(calculatedData.positions[0]) && StorableData.isValid(calculatedData.positions[1])) {
				float shortDist = distance2WaterLevel(calculateType_1004(calculatedData));

				float longDist = distance2WaterLevel(calculateType_1005(calculatedData));

				measurement = (shortDist - longDist) / 2.0f
				* (float) (sweepSpeed / baseFrequency);
			}
		}
		return measurement;
	}

	private float calculateDistance(CalculatedData calculatedData, int index) {
		// Distance from the bin position of the given sweep, with no level conversion.
		// Float.MAX_VALUE when that sweep is absent or invalid.
		float measurement = Float.MAX_VALUE;

		if (nrOfSweeps > index) {
			if ((calculatedData.valids != null) && (calculatedData.valids[index])
					&& StorableData.isValid(calculatedData.positions[index])) {
				measurement = fourierPoint2Distance(calculatedData.positions[index]);
			}
		}
		return measurement;
	}

	private float calculateType_1004(CalculatedData calculatedData) {
		return calculateDistance(calculatedData, 0);
	}

	private float calculateType_1005(CalculatedData calculatedData) {
		return calculateDistance(calculatedData, 1);
	}

	private float calculateType_1006(CalculatedData calculatedData) {
		// Peak energy of sweep 0. 1007 gives sweep 1's energy, but only with exactly two sweeps.
		float measurement = Float.MAX_VALUE;

		if (nrOfSweeps >= 1) {
			if ((calculatedData.valids != null)
					&& (calculatedData.valids[0])
					&& StorableData.isValid(calculatedData.energies[0])) {
				measurement = calculatedData.energies[0];
			}
		}
		return measurement;
	}

	private float calculateType_1007(CalculatedData calculatedData) {
		float measurement = Float.MAX_VALUE;

		if (nrOfSweeps == 2) {
			if ((calculatedData.valids != null) && calculatedData.valids[1]
					&& StorableData.isValid(calculatedData.energies[1])) {
				measurement = calculatedData.energies[1];
			}
		}
		return measurement;
	}

	private float calculateType_1008(CalculatedData calculatedData) {
		// Peak height of sweep 0. 1009 gives sweep 1's height, but only with exactly two sweeps.
		float measurement = Float.MAX_VALUE;

		if (nrOfSweeps >= 1) {
			if ((calculatedData.valids != null)
					&& calculatedData.valids != null
					&& (calculatedData.valids[0] && StorableData
							.isValid(calculatedData.maxima[0]))) {
				measurement = calculatedData.maxima[0];
			}
		}
		return measurement;
	}

	private float calculateType_1009(CalculatedData calculatedData) {
		float measurement = Float.MAX_VALUE;

		if (nrOfSweeps == 2) {
			if ((calculatedData.valids != null) && calculatedData.valids[1]
			                                                             && StorableData.isValid(calculatedData.maxima[1])) {
				measurement = calculatedData.maxima[1];
			}
		}
		return measurement;
	}

	private CalculatedData getCalculatedData(byte[] data, long lastTime) {
		CalculatedData calculatedData = new CalculatedData();

		// null on the first call, when no earlier request time exists.
		if (lastTime < 0){
			return null;
		}

		// The preprocessor's expected level range becomes a distance window, with the highest
		// level as the nearest distance. Both ends are clamped to windowMinimum..windowMaximum and
		// converted to bins: height 1000 and levels 300..400 give 600..700 cm, bins ≈
		// 10.25..11.96.
		float expectedMin = preprocessor.getExpectedMinimum(lastTime);
		float expectedMax = preprocessor.getExpectedMaximum(lastTime);
		float minimumPoint = waterLevel2Distance(expectedMax);
		float maximumPoint = waterLevel2Distance(expectedMin);
		if (maximumPoint < windowMinimum){
			maximumPoint=windowMinimum;
		}
		if (minimumPoint < windowMinimum){
			minimumPoint=windowMinimum;
		}
		if (minimumPoint > windowMaximum){
			minimumPoint=windowMaximum;
		}
		if (maximumPoint > windowMaximum){
			maximumPoint=windowMaximum;
		}
		minimumPoint=distance2FourierPoint(minimumPoint);
		maximumPoint=distance2FourierPoint(maximumPoint);
		short[][] sweeps = new short[nrOfSweeps][compSweepSize];
		float[] maxima = new float[nrOfSweeps];
		float[] positions = new float[nrOfSweeps];
		float[] energies = new float[nrOfSweeps];
		int[] quality = new int[nrOfSweeps];
		boolean[] valids = new boolean[nrOfSweeps];
		for (int i = 0; i < nrOfSweeps; i++) {
			for (int s = 0; s < sweepSize; s++) {
				// Samples are little-endian signed 16-bit: the high byte is taken signed and the
				// low byte unsigned, so low 0x10 with high 0xFF gives -256 + 16 = -240. Sweep i
				// starts at byte 2 * i * sweepSize.
				sweeps[i][s] = (short) (256 * (short) data[2 * s + 1 + 2 * i
				                                           * sweepSize] + (short) (data[2 * s + 2 * i * sweepSize] & 0xFF));
			}
			// Zero padding up to the FFT length.
			for (int s = sweepSize; s < compSweepSize; s++) {
				sweeps[i][s] = 0;
			}
		}

        // Synchronised on this, like the reflection-diagram getters, so a diagram never sees
        // lastSpectra half replaced.
        synchronized (this) {
	for (int i = 0; i < nrOfSweeps; i++){
		Spectrum spectrum = fft.calcSpectrum(sweeps[i], 1, compSweepSize,sweepSize);
		spectrum.setIntervalMin(minimumPoint);
		spectrum.setIntervalMax(maximumPoint);
		spectrum.setSignalMinimum(signalMinimum);
		lastSpectra[i]=spectrum;
		// An invalid spectrum marks only its own sweep invalid. The peak array gives the position
		// in bins, the height and the energy.
		if (!spectrum.isValid()) {
			valids[i] = false;
			Logger.log("Error in spectrum: " + spectrum.getErrorDescription());
		} else { // Spectrum is valid
			float[] peak = spectrum.getPeak();
			positions[i] = peak[0];
			maxima[i] = peak[1];
			energies[i] = peak[2];
			quality[i] = spectrum.getPeakQuality();
			valids[i] = true;
		}
	}
	calculatedData.positions=positions;
	calculatedData.maxima=maxima;
	calculatedData.energies=energies;
	calculatedData.qualities=quality;
	calculatedData.valids=valids;
         }
	return calculatedData;
	}

	public float fourierPoint2Distance(float point) {
		// Converts bins to distance as point * bin width - offset - calibration: 58.55 cm bins,
		// point 10 and calibration 5 give 580.5.
		return (point * getFourierDistance(compSweepSize)) - offset
		- calibration;
	}

	public float distance2FourierPoint(float distance) {
		// Inverse of fourierPoint2Distance: 580.5 with calibration 5 and 58.55 cm bins gives bin
		// 10.
		float tmpRet = (distance + offset + calibration)
		/ getFourierDistance(compSweepSize);
		return tmpRet;
	}

	// Conversion between measured distance and water level, corrected for the
	// vertical angle (cosine)
	private float waterLevel2Distance(float waterlevel) {
		// Inverse of distance2WaterLevel: level 700 with height 1000 at 60 degrees gives (1000 -
		// 700) / 0.5 = 600 along the beam.
		return (mountingHeight - waterlevel) / angleCorrection;
	}

	private float distance2WaterLevel(float distance) {
		// Distance 600 at 60 degrees gives 1000 - 600 * 0.5 = 700.
		return mountingHeight - (distance * angleCorrection);
	}

	/**
	 * Yields the parts of one pass-through message. Part 0 carries the 2-byte id and, when there
	 * is data, part number 0 and the part count; each following part carries the id, its number
	 * and up to 6 data chars, with numbers low byte first.
	 */
	public class CANPassThroughSplitter {
		private int current;
		private int msgID;
		private int msgCount;
		private StringBuffer sendBuf;
		private char[] messagePart = new char[10];
		int toSend;
		int sendLength;
		int sendBufPointer;  // Position in sendBuf of the next part to send

		CANPassThroughSplitter(int eID, int mID) {
			// Bit 6 of mID moves to bit 10 and the low six bits stay. mID 92 gives 1024 | 28 =
			// 1052, sent as bytes 4, 28.
			msgID = ((mID & 0x40) << 4) | ((0 & 15) << 6) | (mID & 63);
			msgCount = 0;
			current = 0;
			toSend = 0;
			sendLength = 0;
			sendBufPointer = 0;
			messagePart[0] = (char) ((msgID & 0xFF00) >> 8);
			messagePart[1] = (char) (msgID & 0x0FF);
		}

		CANPassThroughSplitter(int eID, int mID, StringBuffer data) {
			msgID = ((mID & 0x40) << 4) | ((0 & 15) << 6) | (mID & 63);
			sendBuf = data;
			// Parts of 6 data chars, rounded up: 13 chars give (13 + 5) / 6 = 3.
			msgCount = (sendBuf.length() + 5) / 6;
			current = 0;
			toSend = data.length();
			sendLength = 0;
			sendBufPointer = 0;
			messagePart[0] = (char) ((msgID & 0xFF00) >> 8);
			messagePart[1] = (char) (msgID & 0x0FF);
		}



		public boolean hasNext() {
			// True for msgCount + 1 calls, since part 0 is the header: 4 parts for 13 chars, 1
			// part when there is no data.
			return current <= msgCount;
		}

		public StringBuffer next() {
			messagePart[2] = (char) (current & 0xFF);
			messagePart[3] = (char) ((current & 0xFF00) >> 8);
			if (current == 0) {
				if (toSend == 0) { // No data: send header only
					sendLength = 2;
				} else {
					sendLength = 6;
					messagePart[4] = (char) (msgCount & 0x0FF);
					messagePart[5] = (char) ((msgCount & 0xFF00) >> 8);
				}
			} else {
				// Up to 6 data chars per part. For 13 chars the data parts are 10, 10 and 5 chars
				// long (4 header chars plus 6, 6 and 1).
				sendLength = toSend > 6 ? 10 : toSend + 4;

				sendBuf.getChars(sendBufPointer, sendBufPointer + sendLength - 4,
						messagePart, 4);

				toSend -= sendLength - 4;
				sendBufPointer += sendLength - 4;
			}

			//blank the rest
			for (int i = sendLength; i < messagePart.length; i++) {
				messagePart[i] = 0;
			}

			current++;
			//return a stringbuffer that is length 0 to sendLength
			return new StringBuffer().append(messagePart, 0, sendLength);
		}
	}

	//Functions for the drawing
	@Override
	public boolean hasReflectionDiagram() {
		return true;
	}

	@Override
	public synchronized ReflectionDiagram getReflectionDiagram() {
		// Uses the diagram's default range.
		return new ReflectionDiagramRadCan(this, lastSpectra, true);
	}

	@Override
	public synchronized ReflectionDiagram getReflectionDiagram(boolean defaultRange) {
		if (defaultRange) {
			return new ReflectionDiagramRadCan(this, lastSpectra);
		} else {
			return new ReflectionDiagramRadCan(this, lastSpectra,
					windowMinimum, windowMaximum);
		}
	}

	private synchronized ReflectionDiagram getReflectionDiagram(float from,
			float to) {
		return new ReflectionDiagramRadCan(this, lastSpectra, from, to);
	}

	@Override
	public synchronized ReflectionDiagram getReflectionDiagram(float maxHeight) {
		// Range from 0 up to maxHeight.
		return getReflectionDiagram(0.0f, maxHeight);
	}

	public byte[] getCANPassThrough(long timeout) throws IOException{
		// Polls with command 3 every 5 ms until the timeout. An answer longer than 4 bytes is a
		// header whose bytes 4 and 5 hold the part count, low byte first; each part is then polled
		// once, must carry number index + 1 in bytes 2 and 3, and its data after byte 4 is
		// appended.
		byte[] b = new String(wrap(radarID, 3, new StringBuffer())).getBytes("ISO-8859-1");
		byte[] ret = null;
		long startTime = System.currentTimeMillis();
		while (true) {
			putData("RADCAN Put id=3", b);
			eatEcho(b);
			ret = receiveAnswer2(b);
			if (ret != null && ret.length > 4) {
				int totalMessagePartCount = (((int) (ret[4] & 0xff)) + (((int) (ret[5] & 0xff)) * 256));
				// At most 6 data bytes per part, so 3 parts reserve 18 bytes.
				byte[] total = new byte[6 * totalMessagePartCount];
				int actualPointer = 0;
				for (int msgPartNumber = 0; msgPartNumber < totalMessagePartCount; msgPartNumber++) {
					putData("RADCAN Put id=3", b);
					eatEcho(b);
					ret = receiveAnswer2(b);
					// A part whose answer is missing is skipped without a retry, leaving fewer
					// bytes in the result.
					if (ret != null && ret.length>3) {
						int rptmsgPartNumber = (((int) (ret[2] & 0xff))) + (((int) (ret[3] & 0xff)) * 256);
						if (rptmsgPartNumber == msgPartNumber + 1) {
							System.arraycopy(ret, 4, total, actualPointer, ret.length - 4);
							actualPointer += ret.length - 4;
						} else {
							throw new IOException(
									"CAN message sequence error: Expected number: "
									+ (msgPartNumber + 1) + ", found: "
									+ rptmsgPartNumber);
						}
					}
				}
				// When the announced parts yield no data, the whole sequence is polled again until
				// the timeout.
				if (actualPointer>0){
					byte[] finResult = new byte[actualPointer];
					System.arraycopy(total, 0, finResult, 0, actualPointer);
					return finResult;
				}
			} else if (ret != null && ret.length == 2) {
				// A 2-byte answer means an empty reply.
				return new byte[0];
			}
			// No complete answer yet; wait and retry
			try {
				Thread.sleep(5);
			} catch (Exception ex) {
			}
			if (System.currentTimeMillis() >= startTime + timeout) {
				Logger.log("Getting CANPassThrough timed out");
				break;
			}
		}
		// null on timeout. commandAcknowledge ignores it, while requestAnswer passes it on.
		return null;
	}

}
