package nl.dralevan.wgs.radar.driver;

import java.io.IOException;
import java.util.Date;

import nl.dralevan.util.BooleanLock;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.radar.Driver;
import nl.dralevan.wgs.util.SerialDriver;

/**
 * <p>
 * Description: Driver for Young wind sensor
 * </p>
 */
public class YoungMMReceiver extends Driver {
	private int directionalOffset = 0;
	private SerialDriver serialDriver;
	private static int timeToWaitBetweenPolling = 50;
	private YoungMMReceiverThread internalReceiverThread;
	/**
	 * Volatile because stop() is called from another thread than the polling loop that reads it.
	 */
	private volatile boolean stopReceiverRequested;
	private BooleanLock suspendReceiverRequested;

	private int messageCounter = 0;
	private static final int MESSAGEBUFFERSIZE = 20;
	private static final int RECEIVEBUFFERSIZE = 4096;
	private static final int MEASUREMENTBUFFERSIZE = 16;
	private byte[] rdBuf = new byte[RECEIVEBUFFERSIZE];
	private int rdBufCurrentIndex = 0;
	private String[] messageBuffer = new String[MESSAGEBUFFERSIZE];
	private int[] defaultMeasurementTypes = { 1001, 1002 };

	public YoungMMReceiver() {
		measurementTypes = defaultMeasurementTypes;
		stopReceiverRequested = false;
		// Starts suspended so the thread does not read before initialize has set up the serial
		// port.
		suspendReceiverRequested = new BooleanLock(true);
		Logger.log("Constructor YoungMM");

	}

	/**
	 * Start the radar.
	 */
	@Override
	public void start() {
		// Thread starts before resume so it is already waiting on the lock when resumed.
		startReceiverThread();
		resume();
	}

	/**
	 * Stop the radar.
	 */
	@Override
	public void stop() {
		stopReceiverRequested = true;
		// resume to unblock if suspended, receiver thread will then terminate
		// as stopRequested is true
		resume();
	}

	/**
	 * Resume receiving data.
	 */
	public void resume() {
		suspendReceiverRequested.setValue(false);
	}

	/**
	 * Suspend receiving data.
	 */
	public void suspend() {
		suspendReceiverRequested.setValue(true);
	}

	/**
	 * Initialize a Young wind sensor driver.
	 * 
	 * @param configurator
	 *            Configurator with radar properties.
	 * @throws ModuleInitialisationError
	 */
	@Override
	public void initialize(Configurator configurator) throws ModuleInitialisationError {
		Logger.log("Suspending receiver");
		// Suspended while the serial port is (re)initialised so the thread does not read a
		// half-configured port.
		suspend();

		if (serialDriver == null) {
			serialDriver = new SerialDriver();
		}
		try {
			String props = configurator.getProperty("RadarDriverProperties" + radarIndex);
			serialDriver.initialize(props);
		} catch (Exception e) {
			Logger.log(e); // make sure the log has the exception stack trace
			throw new ModuleInitialisationError("Error initialising Young wind sensor serial port");
		}

		Logger.log("Resuming receiver");
		resume();
	}

	/**
	 * Start the receiver thread
	 */
	private void startReceiverThread() {
		Logger.log("Starting receiver");
		internalReceiverThread = new YoungMMReceiverThread();
		internalReceiverThread.start();
	}

	/**
	 * Wait while the receiver is suspended.
	 */
	private void waitWhileReceiverSuspended() throws InterruptedException {
		// wait while suspend is true
		synchronized (suspendReceiverRequested) {
			// Timeout 0 is passed to waitUntilFalse; the loop only continues once the value is
			// false.
			if (suspendReceiverRequested.isTrue()) {
				Logger.log("suspendRequested");
				suspendReceiverRequested.waitUntilFalse(0);
			}
		}
	}

	/**
	 * Return the type of sensor this is.
	 * 
	 * @return The type of sensor.
	 */
	@Override
	protected String getSensorType() {
		return "Young MM";
	}

	/**
	 * Return the hardware version of this sensor.
	 * 
	 * @return A string representing the hardware version of the device.
	 */
	@Override
	protected String getHardwareVersion() {
		return "?";
	}

	/**
	 * Bind the driver to its radar and read the directional offset.
	 * 
	 * @param configurator
	 *            Configurator
	 * @throws ModuleInitialisationError
	 */
	@Override
	public void configure(Configurator configurator, int radarIndex) throws ModuleInitialisationError {
		this.radarIndex = radarIndex;
		this.radar = ModuleManager.getRadarModule().getRadarAt(this.radarIndex);
		String directionalOffsetString = configurator.getProperty("RadarAdditionalSettings" + this.radarIndex);
		if (directionalOffsetString != null) {
			try {
				// The offset is added in degrees to every reported direction, e.g. offset 10 and
				// raw 130.4 gives 140.4; no wrap to 0..360 is applied.
				directionalOffset = Integer.parseInt(directionalOffsetString);
			} catch (NumberFormatException e) {
				Logger.log("Value for directional offset not valid: " + directionalOffsetString + ". Zero assumed.");
				directionalOffset = 0;
			}
		}
		Logger.log("Directional offset:" + this.directionalOffset);
	}

	/**
	 * Get the additional properties, if not used return null
	 * 
	 * @return String
	 */
	@Override
	public String getAdditionalProperties() {
		return null;
	}

	/**
	 * return a String representation of the properties of the radar
	 * 
	 * @return String with the serial port properties
	 */
	@Override
	public String getProperties() {
		return serialDriver.getProperties();
	}

	/**
	 * Executes a running radar command
	 * 
	 * @param command
	 *            String
	 * @throws IOException
	 * 
	 * @return String
	 */
	@Override
	public String executeCommand(String command) throws IOException {
		// doe niets!

		return null;
	}

	class YoungMMReflectionDiagram extends ReflectionDiagram {
		public YoungMMReflectionDiagram() {
			valid = true;
		}

		// so it always reports itself as valid!
		
		@Override
		public boolean isGraph() {
			return false;
		}
	}

	@Override
	public boolean hasReflectionDiagram() {
		return true;
	}

	@Override
	public ReflectionDiagram getReflectionDiagram(float cutOffTshd) {
		return getReflectionDiagram(true);
	}

	/**
	 * Get reflectiondiagram (return 20 lines with messages!)
	 * 
	 * @param keep
	 *            boolean
	 * 
	 * @return ReflectionDiagram
	 */
	@Override
	public ReflectionDiagram getReflectionDiagram(boolean keep) {
		ReflectionDiagram rfd =  new YoungMMReflectionDiagram();
		String[] outputBuffer = new String[MESSAGEBUFFERSIZE];
		for (int i = 0; i < MESSAGEBUFFERSIZE; i++) {
			// Starts at messageCounter, the oldest slot, so output is oldest to newest; slots not
			// yet filled stay null.
			outputBuffer[i] = messageBuffer[(i + messageCounter) % MESSAGEBUFFERSIZE];
		}
		rfd.setDescription(outputBuffer);
		Logger.log("RAw sensor data:");
		Logger.log(outputBuffer);
		
		return rfd;
	}

	@Override
	protected boolean isAlive() {
		// Throws a NullPointerException if called before start() has created the thread.
		return internalReceiverThread.isOK();
	}

	private int findNextStartPos(int startIndex) {
		boolean found = false;
		int i = startIndex;
		while (i < rdBufCurrentIndex) {
			if (rdBuf[i] == '$') {
				found = true;
				break;
			}
			i++;
		}
		if (found)
			return i;
		return -1;
	}

	private String getMessage(int startPos) {
		boolean found = false;
		int currentIndex = startPos + 1;
		int startIndexMessage = startPos; 
		
		while (currentIndex < rdBufCurrentIndex) {
			// A message ends at CR LF; the returned string excludes both, e.g. "$A*1F\r\n" gives
			// "$A*1F".
			if ((rdBuf[currentIndex] == '\n') && (rdBuf[currentIndex - 1] == '\r')) {
				found = true;
				break;
			}
			currentIndex++;
		}
		if (found)
			return new String(rdBuf, startIndexMessage, currentIndex - startIndexMessage - 1);
		return null;
	}

	/**
	 * Like split but keeps trailing empty fields: "a,b," gives three tokens, the last one empty.
	 */
	private String[] getTokens(String str, char ch) {
		int n = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == ch) {
				n++;
			}
		}
		String[] result = new String[n + 1];
		int j = 0;
		int k = 0;
		int old_j = 0;

		while ((j = str.indexOf(ch, j)) != -1) {
			result[k] = str.substring(old_j, j);
			j++;
			old_j = j;
			k++;

		}
		result[k] = str.substring(old_j);
		return result;
	}

	/**
	 * Calculate the NMEA checksum for a given string.
	 * 
	 * @param nmeaString
	 *            The string to calculate the checksum for.
	 * @return The checksum.
	 */
	private int calcChecksum(String nmeaString) {
		int checksum = 0;
		int start = 1;
		// XOR of characters between '$' and '*'; without a '*', end is -1 and the result is 0.
		int end = nmeaString.lastIndexOf('*');
		for (int n = start; n < end; n++) {
			checksum ^= nmeaString.charAt(n);
		}
		return checksum;
	}

	/**
	 * Handle the NMEA $WIMWV message.
	 * 
	 * @param message
	 *            The received message.
	 */
	private void handleWindMessage(String message) {
		String[] tokens = getTokens(message, ',');

		// $WIMWV,130.4,R,10.7,M,A*2B
		if (tokens.length == 6) {
			if (tokens[0].equals("$WIMWV")) {
				// Checksum is compared as two lowercase hex digits, e.g. 0x0B becomes "*0b", so a
				// sender writing "*0B" matches.
				String testString = String.format("*%02x", calcChecksum(message));
				if (!tokens[5].toLowerCase().endsWith(testString)) {
					Logger.log("WIMWV Message NOT ok:");
					Logger.log("|" + message + "|");
					Logger.log("|" + tokens[5] + "|" + testString + "|");
				} else {
					float richting;
					float snelheid;
					try {
						richting = directionalOffset + Float.parseFloat(tokens[1]);
						snelheid = Float.parseFloat(tokens[3]);
					} catch (NumberFormatException e) {
						Logger.log("WIMWV Message value not valid:");
						Logger.log("|" + message + "|");
						return;
					}
					long timeStamp = new Date().getTime();

					// Direction
					StorableValue sv = new StorableValue(1002, richting, radarIndex,
							timeStamp);
					// The null checks never fire; a constructor never returns null.
					if (sv != null)
						radar.handleMeasurement(sv);

					// Snelheid
					sv = new StorableValue(1001, snelheid, radarIndex,
							timeStamp);
					if (sv != null)
						radar.handleMeasurement(sv);
				}
			}
		}
	}

	/**
	 * Internal receiver thread.
	 */
	private class YoungMMReceiverThread extends Thread {
		private long elapsed = Long.MAX_VALUE;
		private long lastTimeStamp = new Date().getTime();

		YoungMMReceiverThread() {
			super("YoungMMReceiverThread");
		}

		/**
		 * Run the receiver thread.
		 */
		@Override
		public void run() {
			String message;
			int lastMessageNeedsFurtherData;
			int startSearchIndex;
			int rxReadyByteCount;
			byte[] spareBuf = new byte[100];
			while (!stopReceiverRequested) {
				try {
					waitWhileReceiverSuspended();
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					continue;
				}

				try {
					rxReadyByteCount = serialDriver.getComport().rxReadyCount();
					if (rxReadyByteCount > 0) {
						// Reads no more than the free space; once the buffer is full without a CR
						// LF nothing is read and no bytes are dropped.
						int countToReadTheNextTime = Math.min(rxReadyByteCount, RECEIVEBUFFERSIZE - rdBufCurrentIndex);
						if (countToReadTheNextTime > 0) {
							serialDriver.getComport().getData(rdBuf, rdBufCurrentIndex, countToReadTheNextTime);
							rdBufCurrentIndex = rdBufCurrentIndex + countToReadTheNextTime;
						}

						// first test for a complete message

						startSearchIndex = 0;
						lastMessageNeedsFurtherData = -1;
						// Every '$' is tried, including ones inside an earlier complete message;
						// only the last '$' without a terminator decides what is kept.
						while ((startSearchIndex = findNextStartPos(startSearchIndex)) != -1) {
							message = getMessage(startSearchIndex);
							if (message != null) {
								// all new and correct data is stored
								long ts = new Date().getTime();
								elapsed = ts - lastTimeStamp;
								lastTimeStamp = ts;
								messageBuffer[messageCounter] = message;
								messageCounter = (messageCounter + 1) % MESSAGEBUFFERSIZE;
								handleWindMessage(message);
							} else {
								// if a message needs additional data post
								// processing is needed
								lastMessageNeedsFurtherData = startSearchIndex;
							}

							startSearchIndex++;
						}
						// Keeps the unfinished tail from its '$' onward and moves it to the buffer
						// start so the next read appends to it. Bytes before it, or all bytes when
						// none is pending, are discarded.
						if (lastMessageNeedsFurtherData != -1) {
							// must store last message:
							// 1. make copy of last message
							// 2. reset buffer index
							// 3. copy back to buffer

							byte[] trimBuf = new byte[rdBufCurrentIndex - lastMessageNeedsFurtherData];
							System.arraycopy(rdBuf, lastMessageNeedsFurtherData, trimBuf, 0,
									rdBufCurrentIndex - lastMessageNeedsFurtherData);
							System.arraycopy(trimBuf, 0, rdBuf, 0, rdBufCurrentIndex - lastMessageNeedsFurtherData);
							rdBufCurrentIndex = rdBufCurrentIndex - lastMessageNeedsFurtherData;

						} else
							// no message needs further data, reset buffer index
							rdBufCurrentIndex = 0;
					} else {
						long ts = new Date().getTime();
						elapsed = ts - lastTimeStamp;
					}

				} catch (IOException e) {
					long ts = new Date().getTime();
					elapsed = ts - lastTimeStamp;
					Logger.log("YoungMMReceiver IOException: " + e);
				}
				try {
					Thread.sleep(timeToWaitBetweenPolling);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		public boolean isOK() {
			// Alive only if a complete message arrived within two heartbeat periods; elapsed
			// starts at Long.MAX_VALUE, so false until the first message or poll.
			return elapsed < 2L * heartbeat.getPeriod();
		}

	}
}
