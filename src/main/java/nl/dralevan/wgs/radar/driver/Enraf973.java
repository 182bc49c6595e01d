package nl.dralevan.wgs.radar.driver;

import java.io.IOException;

import nl.dralevan.util.BooleanLock;
import nl.dralevan.wgs.core.DefaultHeartbeat;
import nl.dralevan.wgs.core.HeartbeatListener;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.radar.Driver;
import nl.dralevan.wgs.util.SerialDriver;

/**
* Driver for Enraf 973 radar as described in: 
* enraf survey radar equipment 
* interface description 
* software part for series 973 
* <p>
* configuration used: <b>RadarHeight</b> (mounting height of radar over gauge)
* and <b>RadarDriverProperties</b> (properties sent to the serial driver),
* both suffixed with the radar index
*/

abstract public class Enraf973 extends Driver implements HeartbeatListener{

	/** enraf header */
	private final static byte HEADER[] = { (byte) 0x02, '0', '1', 'B', 'Z' };
	/** enraf footer */
	private final static byte FOOTER[] = { (byte) 0x03, 0x00, };

	/** string representation of header */
	protected final static String HEADER_STRING = new String(HEADER);
	/** string representation of footer */
	private final static String FOOTER_STRING = new String(FOOTER);
	/** string representation of footer without checksum byte */
	protected final static String FOOTER_STRING_WITHOUT_CHECKSUM = new Character(
			(char) 0x03).toString();
	/** in enraf-speak the last byte from the header */
	protected int LAST_HEADER_BYTE = HEADER[HEADER.length - 1];
	/** in enraf-speak the last byte from the footer */
	protected int LAST_FOOTER_WITHOUT_CHECK_BYTE = FOOTER[FOOTER.length - 2];	
	
	/** serial driver which takes care of communication.*/
	protected SerialDriver serialDriver;

	/** Command to get version number (not used yet) */
	private static final String CMD_VERSION = "TA";
	/** Command to do a new measurement */
	private static final String CMD_DO_MEASUREMENT = "4U";
	/** amount of times a value is requested (not used yet)*/
	private static final int RETRY_COUNT = 15;

	/** how often broadcast check pulses */
	private int BROADCAST_CHECK_INTERVAL = 1000*60;

	/** buffer for bytes received from the radar */
	protected StringBuffer readBuffer;

	/** last time a measurement was requested from radar*/
	private long lastTime = -1;
	/** last time a new value was send from radar to wgs */
	private long lastReadTime = -1;

	/** how long request of new value takes */
	private static final long EMPIRICAL_DELAY = 585;
	/** period between two radar measurements*/
	private static final long SINGLE_PERIOD = 390;
	/** period of two radar measurements */
	private static final long DOUBLE_PERIOD = SINGLE_PERIOD * 2;
	/** proper ticking from clock */
	private static final long MIN_TICK_DIF = 39;
	
	/**
	 * Milliseconds receiveAnswer keeps polling for a complete frame before it gives up and returns
	 * null.
	 */
	protected static final long READ_TIME_OUT = 200;

	/**
	 * Fires once every BROADCAST_CHECK_INTERVAL (one minute); each pulse checks the garbage count
	 * and then resets it to 0.
	 */
	private DefaultHeartbeat broadCastCheckClock;
	/** amount of unexpected bytes received since last broadcast check */
	protected volatile int totalGarbage = 0;

	/** radar height as reported by the PR command (times 100) */
	private volatile float PR = 0;

	/** max of measuring window (for reflection diagram)*/
	private float windowMaximum = 75.0f;

	/** flag which is set when serial communication ok*/
	private boolean communicationOK = false;

	/**
	 * Single measurement type 0, which matches the type index passed to every StorableValue this
	 * driver creates.
	 */
	private int[] defaultMeasurementTypes = { 0 };

	/** mounting height of radar over gauge */
	protected float mountingHeight;

	/**
	 * Mounting height read from "RadarHeight" plus the radar index in initialize.
	 */
	public float getMountingHeight() {
		return mountingHeight;
	}

	public void setMountingHeight(float mountingHeight) {
		this.mountingHeight = mountingHeight;
	}

	/** 
	* what hardware is this?
	* @return descriptive string
	*/
	@Override
	protected String getHardwareVersion() {
		return "Enraf973";
	}
	/** 
	* what type of sensor is this?
	* @return descriptive string
	*/
	@Override
	protected String getSensorType() {
		return "Enraf973";
	}

	/** make sure multiple threads do not use the serial interface at the same time*/
	private BooleanLock serialPortBusy = new BooleanLock();

	/** default constructor */
	public Enraf973() {
		// Instances start with only the default measurement type; subclasses may replace it.
		measurementTypes = defaultMeasurementTypes;
		readBuffer = new StringBuffer(1024);
		// release the serial port lock
		serialPortBusy.setValue(false);
	}

	/** start heart beat to see if communication still ok
	* see Driver.java for more info on this method
	*/
	@Override
	public void start() {
		heartbeat.addHeartbeatListener(this);
		heartbeat.start();
	}

	/** stop heart beat to see if communication still ok
	* see Driver.java for more info on this method
	*/
	@Override
	public void stop() {
		heartbeat.removeHeartbeatListener(this);
		heartbeat.stop();
	}
	
	/** heart beat: get a new measurement from the radar and hand it to the radar
	*
	*/
	@Override
	public void pulse(long time)
	{
		radar.handleMeasurement(getNewMeasurement());
	}

	/**
	* initialize driver
	* <ol>
	* <li>get mounting height</li>
	* <li>create broadcast check alarm clock</li>
	* <li>create serial driver</li>
	* <li>query radar height</li>
	* </ol>
	*/
	@Override
	public void initialize(Configurator cfg) throws ModuleInitialisationError {
		//get mounting height
		mountingHeight = cfg.getFloatValue("RadarHeight" + radarIndex);

		//create broadcast check alarm clock
		broadCastCheckClock = new DefaultHeartbeat(BROADCAST_CHECK_INTERVAL, 3);

		//give the clock a listener
		broadCastCheckClock.addHeartbeatListener(new HeartbeatListener() { 
				// Runs on the broadcast clock's thread, not under serialPortBusy, so it can write
				// to the port while a command is in progress.
				@Override
				public void pulse(long time) {
					checkForBroadcastMode();
					totalGarbage = 0;
				} 
		});

		//start the clock
		broadCastCheckClock.start();

		//get exclusive access to serial port	
		boolean avail = false;
		// Waits at most 5000 ms for the port; on interrupt the flag is restored and avail stays
		// false, which leads to the exception below.
		try {
			//try to get access to serial port
			avail = serialPortBusy.waitToSetTrue(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		if (avail) { //if serial port available
			try {
				//create serial driver (and trigger initialise)
				serialDriver = new SerialDriver();
				String prop = cfg.getProperty("RadarDriverProperties" + radarIndex);
				serialDriver.initialize(prop);
				
				// Runs while this method still holds serialPortBusy, so it calls
				// executeInternalCommand directly rather than executeCommand.
				initPR();
				
				//set timeout for serial driver (to non-blocking)
				try {
					Logger.log("Port:"+serialDriver.getComport().getPortName());
					// A zero receive timeout; receiveAnswer polls rxReadyCount itself and enforces
					// READ_TIME_OUT.
					serialDriver.getComport().setTimeoutRx(0);
				} catch (IOException e) {
					throw new ModuleInitialisationError(
							"Not able to set radar timout");
				}
			} finally {
					// The lock is released even when serial setup throws, so later callers are not
					// blocked.
					serialPortBusy.setValue(false);
			}
		} else { //if serial port not available
			throw new ModuleInitialisationError(
					"Not able to get exclusive access to radar");
		}
	}

	/** 
	* get initial PR value from radar
	* PR may not be initialised yet in the Enraf (which can be a setup error)
	* so handle this case gracefully (set PR to 0 in other words proceed with 
	* wgs startup).
	*/
	private void initPR() {
            
			try {
				// try to get PR from radar
				Logger.log("Querying radar height",3);
				String ret = executeInternalCommand("PR");
				Logger.log("Executed command: |"+ret+"|",3);
				// Drops the two echoed command characters before the number, e.g. "pr3.00" gives
				// "3.00". A null answer throws here and is caught below, leaving PR at 0.
				ret = ret.substring(2);
				// Stored times 100, so "3.00" becomes 300. A PR of 0 makes getNewMeasurement query
				// it again.
				PR = 100 * Float.parseFloat(ret);
				Logger.log("Radar height: "+PR,3);
			} catch (NumberFormatException x) {
				// Not able to get PR
				PR = 0;
				Logger.log("Value for radar height not valid: Not using radar data"+x);
			} 
			catch ( Exception e ){
				PR = 0;
				// Any other failure, including a timeout, also leaves PR at 0 so startup carries
				// on.
				Logger.log(""+e,4);
			
			}

	}

	@Override
	public String getAdditionalProperties() {
		return null;
	}

	/** return properties of serial driver (none for a Dummy973, which opens no port) */
	@Override
	public String getProperties() {
		return serialDriver == null ? "" : serialDriver.getProperties();
	}

	/**	get maximum delay
	* How long do we expect the radar to be on the measurement?
	* @return maximum delay of radar in milli seconds.
	*/
	@Override
	public long getMaxTardiness() {
		// Three single periods: 3 * 390 = 1170 ms.
		return 1170;
	}

	
	
	/**
	* execute radar command and return every thing after command
	* @param command to execute
	* @return response after command
	*/
	protected String executeInternalCommandNoEcho(String command) throws IOException
	{
		String str = executeInternalCommand(command);
		// Removes the echoed command from the front. A null answer after a timeout makes this
		// throw.
		return str.substring(command.length());
	}
	
	/**
	 * executes radar command
	 * @param command to execute
	 * @return whatever the radar responds
	*/
	protected String executeInternalCommand(String command) throws IOException {
		// Flush rx buffer's garbage bytes
		int avail = serialDriver.getComport().rxReadyCount();
		//all available byte are supposedly garbage
		if (avail > 0) {
			// Bytes waiting before a command is sent belong to no request; they are counted toward
			// the broadcast-mode check.
			totalGarbage += avail;
			Logger.log("Garbage1: " + avail);
			// Reads and logs only one of the waiting bytes; rxFlush below discards the rest.
			Logger.log("Garbage byte:" + serialDriver.getComport().getByte());
		}		
		//flush serial port 
		serialDriver.getComport().rxFlush();
		//send command to serial driver
		final byte[] bytesSent = packMessage(command.toLowerCase()).getBytes();
		// The command is lowercased before it is framed and checksummed.
		serialDriver.getComport().putData(bytesSent);
		//assume communication(check) ok
		communicationOK = true;
		
		// May return null on timeout, so every caller must handle null.
		return receiveAnswer(bytesSent); 
	}

	/**
	* Default implementation to execute radar command. If it wants to execute a reboot 
	* it calls the appropriate method otherwise it has to lock serial port, execute 
	* the command, get response and unlock the port again.
	* @see nl.dralevan.wgs.radar.Driver#executeCommand(String command)
	*/
	@Override
	public String executeCommand(String command) throws IOException {
		// Reboot takes serialPortBusy itself, so it is dispatched here before this method takes
		// the lock.
		if (command.toUpperCase().startsWith("EX")) {
			try {
				reboot();
				return "Radar rebooted";
			} catch (ModuleInitialisationError e) {
				throw new IOException(e.toString());
			}
		}
		boolean locked = false;
		try {
			// Waits at most 1000 ms for the port; if it is not obtained, the communication flag is
			// cleared and an IOException is thrown.
			locked = serialPortBusy.waitToSetTrue(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (locked) {
			try {
				//actually execute the command from argument
				return executeInternalCommand(command);
			} finally {
				serialPortBusy.setValue(false);
			}
		} else {
			communicationOK = false;
			throw new IOException("Opening port failed: timed out");
		}
	}

	/**
	* wait for response from radar.
	* <p> 
	* Depending on rs232 or 485:
	* testing for valid answer is different 
	* @param bytesSent bytes sent to the radar; these may be echoed back.
	* this parameter will only be used by the rs485 class
	* @return radar's response (may be null)
	* @throws IOException in case serial driver complains
	*/
 	protected abstract String receiveAnswer(byte [] bytesSent) throws IOException;
	
	
	/**
	 * Puts a slash before each character, e.g. "ab" gives "/a/b", which keeps control bytes
	 * visible in logs.
	 */
	public String toStringBuffer(StringBuffer buf)
	{
		StringBuffer ret = new StringBuffer();
		for( int i = 0; i < buf.length(); i++ )
			ret.append('/').append(buf.charAt(i));
		return ret.toString();
	}

	/** get new measurement from radar. 
	* @return measurements in storable value format. Invalid measurement or a new value
	* if requesting it from the radar takes too long
	*/
	protected StorableValue getNewMeasurement() {
		// Timestamps are moved 585 ms back, the time the code allows for a request to be answered.
		long curTime = TimeStamper.getTimeStamp() - EMPIRICAL_DELAY;
		long timeDif = curTime - lastTime;

		//if called again too soon: return invalid value one ms after last one
		if ( timeDif <= 0)
		{
			// Keeps timestamps strictly increasing: a repeat call gets an invalid value 1 ms after
			// the previous one and does not query the radar.
			lastTime += 1;
			lastReadTime = curTime;
			return new StorableValue(0, Float.MAX_VALUE, radarIndex, lastTime);
		}
		//if at least two cycles late
		else if ( timeDif > DOUBLE_PERIOD )
		{
			//if CPU time has not been suspended (too long)
			if ( curTime - lastReadTime < MIN_TICK_DIF )
			{
			 	lastTime += SINGLE_PERIOD;
				lastReadTime = curTime;
				return new StorableValue(0, Float.MAX_VALUE, radarIndex, lastTime); 
			}
		}
		
		lastReadTime = curTime;
			
		lastTime = curTime;

		// lock the serial port so no other thread uses it meanwhile
		boolean locked = false;
		String str = null;
		try {
			try {
				// Only 100 ms of waiting is allowed here, so a busy port yields an invalid sample
				// instead of stalling the measurement cycle.
				locked = serialPortBusy.waitToSetTrue(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (locked) {
			try {
				//request value from radar
				str = executeInternalCommand(CMD_DO_MEASUREMENT);
				//log debugging data
				if (str == null) {
					Logger.log("getNewMeasurement: no answer: No measurement");
				} else if (PR == 0) {
					//if PR not initialised yet: try to query PR again
					initPR();
				}
			} finally {
					serialPortBusy.setValue(false);
			}
			} else {
				Logger.log("getNewMeasurement: could not lock: No measurement");
			}

			if (str == null) // If not enough data or problem
			{
				communicationOK = false;
				// Float.MAX_VALUE marks an invalid measurement throughout this driver.
				return new StorableValue(0, Float.MAX_VALUE, radarIndex, curTime);
			} else {
					communicationOK = true;
					//find start of distance value
					int pb = str.indexOf("+");
					//prevent exception during fetching string substring below
					if (pb > 0) {
						//range should always be before plus-sign
						if (str.charAt(pb - 1) == ' ') {
							//create string of range
							String distanceStr = str.substring(pb + 1);
							//parse distance from radar
							float distance = Float.parseFloat(distanceStr);
							//convert distance to height above measuring point							
							float data = getCalculatedHeight(distance);
							//create wgs measurement storable
							StorableValue value = new StorableValue(0, data, radarIndex, curTime);
							//add value to preprocessors
							preprocessor.processSample(value);
							// Only valid samples are passed to the preprocessor; invalid ones are
							// returned without being processed.
							return value;
						}
					}
			}
		} catch (IOException e) {
			Logger.logError(e);
		} catch (NumberFormatException e) {
			Logger.log("getNewMeasurement: invalid distance: " + e);
		}
			
			
		return new StorableValue(0, Float.MAX_VALUE, radarIndex, curTime);
	}
	
	/** convert measured distance to height above measuring point
	* @param distance of measurement
	* @return height above point where this sensor is looking at
	*/
	private float getCalculatedHeight(float distance){
		// The scaled PR is subtracted as is. For example, with distance 12.5, PR 3 and
		// mountingHeight 2, the result is 12.5 - 3 + 2 = 11.5.
		return (distance - PR + mountingHeight);
	}

	/**
	* checks if radar is in broadcast mode. if it is, restart it
	* We consider a radar in broadcast when we got a lot of invalid traffic
	*/
	private void checkForBroadcastMode() {
		Logger.log("Checking for broadcast mode");
		Logger.log("Garbage: " + totalGarbage);

		//a lot of garbage: must be broadcast
		if (totalGarbage > 205 ) {
			try { // Stop radar
				Logger.log("Radar appears to be in broadcastmode; stopping radar...");
				// These raw strings are sent without header, footer or checksum; one stops the
				// radar and the other starts it again.
				serialDriver.getComport().putData("uit123456".getBytes());
				serialDriver.getComport().rxFlush();
				serialDriver.getComport().txFlush();
			} catch (IOException e) {
				Logger.log(e);
			}
		}
		else
			return;
		
		// Pause between stopping and starting the radar.
		TimeStamper.sleep(1);
		
		try {
				Logger.log("Starting radar...");
				serialDriver.getComport().putData("aan123456".getBytes());
				serialDriver.getComport().rxFlush();
				serialDriver.getComport().txFlush();
		} catch (IOException e) {
				Logger.log(e);
		}
	}

	/**
	* create command to send radar
	* command + checksum are put in header and footer
	* @param command content (from command function parameter, see method: executeCommand)
	* @return packed command
	*/
	private String packMessage(String command) {
		// Framing: 0x02 '0' '1' 'B' 'Z', the command, 0x03, then a placeholder byte that
		// addChecksum overwrites.
		String message = HEADER_STRING + command + FOOTER_STRING;
		byte[] msg_b = message.getBytes();
		return new String(addChecksum(msg_b));
	}

	/**
	 * add checksum to message
	 * @param buffer command content
	 * @return result
	 */
	private byte[] addChecksum(byte[] buffer) {
		byte bChecksum;

		// XOR of every byte from index 1 up to and including the 0x03. The leading 0x02 is left
		// out, and the last byte receives the result.
		bChecksum = buffer[1];
		for ( int i = 2; i <= buffer.length - 2; i++) {
			bChecksum = (byte) (bChecksum ^ buffer[i]);
		}
		buffer[buffer.length - 1] = bChecksum;
		return buffer;
	}

	/**
	 *  convert 4 bytes (IEEE bit layout) to a float
	 * @param b0
	 * @param b1
	 * @param b2
	 * @param b3
	 * @return
	 */
	public final static float bytes2float2(int b0, int b1, int b2, int b3) {
		// Big-endian IEEE 754: bytes 0x3F 0x80 0x00 0x00 give 1.0.
		return Float.intBitsToFloat(((b0 & 0xff) << 24) | // byte 0
				((b1 & 0xff) << 16) | // byte 1
				((b2 & 0xff) << 8) | // byte 2
				((b3 & 0xff) << 0)); // byte 3
														  
	}

	public final static float bytes2float(int b0, int b1, int b2, int b3) {
		int sign;
		int exponent;
		int mantissa;
		float result;

		// Decodes the fields by hand: bias 150 = 127 + 23 mantissa bits. For example, 0x3F 0x80
		// 0x00 0x00 gives exponent 127 and mantissa 0x800000, so 2^23 * 2^-23 = 1.0.
		sign = ((b0 >> 7) == 0 ? 1 : -1);
		exponent = ((b0 & 0x7f) << 1) + (b1 >> 7);

		if (exponent != 0) {
			// The implicit leading bit is set only for a non-zero exponent.
			mantissa = ((b1 & 0x7f) | 0x80) << 16; // 9-th mantissa bit is 1
		} else {
			mantissa = ((b1 & 0x7f) << 1) << 16; // 9-th mantissa bit is 0
		}
		mantissa = mantissa + (b2 << 8);
		mantissa = mantissa + b3;
		result = (float) (sign * mantissa
				* Math.pow(2, exponent - 150));

		return result;
	}

	/**
	 * get float from enraf hex string of 4 bytes
	 * @param s
	 * @return
	 */
	public final static float enrafString2float(String s) {

		// Each pair of bytes arrives swapped, so "803F0000" is read as 0x3F 0x80 0x00 0x00, which
		// is 1.0. The input needs at least 8 hex characters.
		float f = bytes2float(Integer.parseInt(s.substring(2, 4), 16), Integer
				.parseInt(s.substring(0, 2), 16), Integer.parseInt(s
				.substring(6, 8), 16), Integer.parseInt(s.substring(4, 6), 16));

		return f;
	}

	/**
	* get float value from radar 
	* @param s string with float id
	* @return float value
	*/
	protected float getFloat(String s) {
		String result;
		try {
			result = executeInternalCommandNoEcho(s);
			return Float.parseFloat(result);
		} catch (Exception e) {
		// Any failure, whether a timeout, a parse error or a short answer, becomes the invalid
		// marker Float.MAX_VALUE.
		return Float.MAX_VALUE;
		}
	}

	/** get value with enraf float syntax from radar 
	* @param id id (string)
	* @return float (enraf value bytes from radar)
	*/
	protected float getEnrafFloat(String id) {
		String result;
		try {
			result = executeInternalCommandNoEcho(id);
			return enrafString2float(result);
		} catch (Exception e) {
			return Float.MAX_VALUE;
		}
	}

	/** reboot radar and wait for a short pause*/
	public void reboot() throws IOException, ModuleInitialisationError {
		boolean locked = false;
		try {
			locked = serialPortBusy.waitToSetTrue(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (locked) {
			try {
				// The answer is not examined; the pause below gives the radar time to restart
				// before the port is released.
				executeInternalCommand("EX");
				//pause after reboot
				TimeStamper.sleep(3);
			} finally {
				serialPortBusy.setValue(false);
			}
		} else {
			throw new IOException("Rebooting radar failed: serial driver timed out");
		}
	}

	@Override
	public boolean hasReflectionDiagram() {
		return true;
	}

	/** get reflection diagram useful to analyse problems*/
	@Override
	public ReflectionDiagram getReflectionDiagram(float maxDist) {
		boolean locked = false;
		try {
			locked = serialPortBusy.waitToSetTrue(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (locked) {
			try {
				//create reflection diagram with maximum distance field set
				return (new ReflectionDiagramEnraf973(this, maxDist));
			} finally {
				serialPortBusy.setValue(false);
			}
		} else
			return ReflectionDiagram.getInvalidReflectionDiagram();
	}

	@Override
	public ReflectionDiagram getReflectionDiagram(boolean fullRange) {
		boolean locked = false;
		try {
			locked = serialPortBusy.waitToSetTrue(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (locked) {
			try {
				if (fullRange)
					//if full range requested: use constructor without limit
					return (new ReflectionDiagramEnraf973(this));
				else {
					//only the diagram for our measurement window
					return (new ReflectionDiagramEnraf973(this, windowMaximum));
				}
			} finally {
				serialPortBusy.setValue(false);
			}
		} else
			return ReflectionDiagram.getInvalidReflectionDiagram();
	}

	protected boolean getCommStatus() {
		return communicationOK;
	}

	/**
	 * Uses the driver's internal, unlocked command methods; the caller must hold serialPortBusy
	 * for the whole construction.
	 */
	class ReflectionDiagramEnraf973 extends ReflectionDiagram {
		/** reference; which object is doing the capturing (where to send
		* commands to)
		*/
		private Enraf973 driver;
		/** distance between measurement points */
		private float step;
		private float radar63;
		private float radar77;
		private float radar78;
		private float radar76;
		/** used in filter */
		private float az;
		/** used in filter */
		private float za;
		/** used in filter */
		private float zb;
		/** used in filter */
		private float bz;
		/** used in filter */
		private float zp;
		/** radar (measuring) height */
		private float radarHeight;

		/** get full scale reflection diagram */
		public ReflectionDiagramEnraf973(Enraf973 driver) {
			// A range of 0 means the diagram runs up to the radar height.
			this(driver, 0);
		}

		/**
		* get reflection diagram with user specified range
		* @param driver to driver to do query 
		* @param range maximum (0 == full)
		*/
		public ReflectionDiagramEnraf973(Enraf973 driver, float range) {
			this.driver = driver;
			try
			{
				//get all data we need from radar
				getBaseData();
				
				getMeasurements(range);
				
				calculateFilter();
				// Any exception during the queries leaves the diagram marked invalid and does not
				// propagate.
				valid = true;
			}
			catch( Exception x )
			{
				valid = false;
			}
		}

		
		/**
		* calculate filter
		*/
		private void calculateFilter() {
			// Six points draw a stepped filter curve: za over AZ from radar76, zp in the middle,
			// and zb over the last BZ before radarHeight.
			filterXData = new float[6];
			filterYData = new float[6];
			filterXData[0] = radar76;
			filterYData[0] = za;
			filterXData[1] = radar76 + az;
			filterYData[1] = za;
			// The 0.000001 offset gives each step a distinct X, so the jump is drawn nearly
			// vertical.
			filterXData[2] = radar76 + az + 0.000001f;
			filterYData[2] = zp;
			filterXData[3] = radarHeight - bz;
			filterYData[3] = zp;
			filterXData[4] = radarHeight - bz + 0.000001f;
			filterYData[4] = zb;
			filterXData[5] = radarHeight;
			filterYData[5] = zb;
		}

		/**
		* get measurements from radar from start to diagram size
		* <ul>
		* <li>decide how large reflection diagram will be</li>
		* <li>request measurements from radar</li>
		* <li>insert measurements in internal structure</li>
		* </ul>
		* @param radar maximum distance (0 == up to radar height)
		* @throws IOException
		*/
		private void getMeasurements(float radar) throws IOException {
			//maximum number of diagram points
			int endOfDiag = 512;
			//offset of first diagram point
			final float offset = radar63 + radar78 + radar77;
			int maxIndex;
			
			//if no maximum distance given
			if (radar == 0) {
				//take all values until
				for (maxIndex = 0;
						maxIndex < endOfDiag
									&& !(-offset + maxIndex * step > radarHeight);//don't take measurements beyond radar height
						++maxIndex)
					;
			}
			else
			{//diagram size from maximum distance
				// Rounds to the nearest point: a range of 10 with a step of 0.3 gives (int)(33.83)
				// = 33 points.
				maxIndex = (int)(0.5f + radar / step);
			}
			
			//do some logging
			Logger.log("Diagramsize:" + maxIndex);
			Logger.log("Max dist:" + radar);
			Logger.log("4Q:" + step);
			Logger.log("PR:" + radarHeight);
			Logger.log("Offset:" + offset);
			
			// maxIndex can be 0, which gives empty arrays and sends no commands.
			reflectionXData = new float[maxIndex];
			reflectionYData = new float[1][maxIndex];

			//distance of each diagram point
			for (int i = 0; i < reflectionXData.length; i++)
			{
				reflectionXData[i] = -offset + i * step;
			}
		
			//request the values from the radar in chunks of at most 9
			for (int i = 0; i < maxIndex;)
			{
				// Requests at most 9 points at a time. For example, 20 points become "40.0.9",
				// "40.9.9" and "40.18.2".
				int cnt = (i < (maxIndex - 9)) ? 9 : (maxIndex - i);
				String command = "40." + i + "." + cnt;
				String result = driver.executeInternalCommandNoEcho(command);
				int x = result.indexOf("!");
				//if result contains "!": not correct				
				if( x == -1) {
					//every two hex characters form one value
					for (int j = 0; j < result.length(); j += 2) {
						try {
							// Each point is two hex characters; a pair that cannot be parsed
							// becomes Float.MAX_VALUE.
							reflectionYData[0][i + j / 2] = Integer.parseInt(result.substring(j, j + 2), 16);
						}
						catch( Exception e )
						{
							reflectionYData[0][i + j / 2] = Float.MAX_VALUE;
						}
					} 
				} else {
					// A "!" in the answer marks the whole chunk invalid.
					for (int j = 0; j < cnt; j += 1) {
						//fill array with invalid value
						reflectionYData[0][i + j] = Float.MAX_VALUE;
					}
				}
				
				i += cnt;
			}
		}

		/** get basic properties from radar*/
		private void getBaseData() throws IOException {
			// Sent before the parameter queries; its answer is not read.
			driver.executeInternalCommand("FC");

			// Any value that fails to load becomes Float.MAX_VALUE, with no exception, so the
			// diagram can still be marked valid.
			radar63 = driver.getEnrafFloat("63");
			radar77 = driver.getEnrafFloat("77");
			radar78 = driver.getEnrafFloat("78");
			radar76 = driver.getEnrafFloat("76");
			radarHeight = driver.getFloat("PR");
			//filtering properties
			az = driver.getFloat("AZ");
			bz = driver.getFloat("BZ");
			za = driver.getFloat("ZA");
			zp = driver.getFloat("ZP");
			zb = driver.getFloat("ZB");
			//distance between requested measurements points
			step = driver.getEnrafFloat("4Q");

			// Pause after the parameter queries, before the measurement chunks are requested.
			TimeStamper.sleep(5);
		}

		/** return string representation of this reflection diagram */
		@Override
		public String toString() {
			//append basic properties to super properties
			StringBuffer str = new StringBuffer(super.toString());
			//filter properties
			str.append("ZA = ").append(za).append('\n');
			str.append("ZB = ").append(zb).append('\n');
			str.append("ZP = ").append(zp).append('\n');
			str.append("AZ = ").append(az).append('\n');
			str.append("BZ = ").append(bz).append('\n');
			//various measurements
			str.append("63 = ").append(radar63).append('\n');
			str.append("77 = ").append(radar77).append('\n');
			str.append("78 = ").append(radar78).append('\n');
			str.append("76 = ").append(radar76).append('\n');
			//radar height
			str.append("PR = ").append(radarHeight).append('\n');
			//return result as string
			return str.toString();
		}
	}
}
