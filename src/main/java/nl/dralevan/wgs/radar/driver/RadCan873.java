package nl.dralevan.wgs.radar.driver;

import java.io.IOException;
import java.util.StringTokenizer;

import nl.dralevan.util.BooleanLock;
import nl.dralevan.wgs.core.DefaultHeartbeat;
import nl.dralevan.wgs.core.HeartbeatListener;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.radar.Driver;
import nl.dralevan.wgs.util.FFT;
import nl.dralevan.wgs.util.SerialDriver;
import nl.dralevan.wgs.util.Spectrum;

/**
 * Driver for the RadCan 873 water level radar, connected via a serial port.
 *
 * When the radar is connected via an RS485 converter, every sent message is
 * echoed back; in rs485 mode these echoes are read and discarded.
 *
 * Most communication with the radar is done in CAN passthrough mode, in which
 * a command is split into parts that are sent one by one.
 */
public class RadCan873 extends Driver implements HeartbeatListener {

    /*--- variables for doppler correction factor ---*/
    private final static long SINGLE_PERIOD = 390;
    private final static long EMPIRICAL_DELAY = SINGLE_PERIOD +0;
    private final static long DOUBLE_PERIOD = 780;

    private static final long MIN_TICK_DIF = EMPIRICAL_DELAY / 10;
    
    /**
     * The velocity of light (m/s)
     */
    private float c = (float) 3.00E08;
    /**
     * The wavelength of the radar signal (m)
     */
    private float labda = (float) 0.03;
    /**
     * Frequency range of the radar sweep (Hz)
     */
    private float df = (float) 1.8e9;
    /**
     * Sawtooth period (s)
     */
    private float Ts = (float) 0.0512;

    /**
     * Time constant of the Doppler correction filter (s)
     */
    private float Td = c * Ts / labda / df;
    /**
     * Reciprocal of Td (1/s)
     */
    private float alpha = 1 / Td;

    /**
     * Sampling interval (ms): period at which subsequent samples are done
     */
    private float T = (float) DOUBLE_PERIOD / 2;
    /**
     * factor used to correct the data
     */
    private float factor = (float) Math.exp(-alpha * 1000 / T);

    /**
     * Whether sent messages are echoed back (RS485 mode)
     */
    private static boolean rs485 = false;

    private volatile boolean initialisingRadar = true;

    private String hardwareVersion = "Unknown";

    @Override
    protected String getSensorType() {
        return "Radcan 873";
    }

    @Override
    protected String getHardwareVersion() {
        return hardwareVersion;
    }
    /**
     * Height of the highest point over which the radar measures
     */
    protected float mountingHeight;
    protected int pipeDiameter = 0;//Stilling well diameter, only used when the radar is not a free space radar
    
    public float getMountingHeight() {
        return mountingHeight;
    }

    public void setMountingHeight(float mountingHeight) {
        this.mountingHeight = mountingHeight;
    }
    private int[] defaultMeasurementTypes = {0};
    /**
     * Time out for the serial communication
     */
    protected static final long READ_TIME_OUT = (long) 300;
    protected static final long READ_PERIOD = (long) 400;
    /**
     * Time out for the echo of a sent message returned by the RS485 converter
     */
    protected static final long LOCAL_ECHO_TIME_OUT = 100;
    /**
     * Time stamp of the previous measurement, used to keep the time between
     * 2 subsequent measurements
     */
    private long lastTime = -1;
    /**
     * Time interval to check communication with radar
     */
    private int BROADCAST_CHECK_INTERVAL = 60000;
    /**
     * Number of errors while communicating with radar
     */
    private int errorCount = 0;
    /**
     * Number of errors after which a reset is done
     */
    private static int MAX_ERRORS = 100;
    private int echoTimeoutCount = 0;
    private volatile boolean measurementNeededTweaking = false;
    /**
     * Defaultheartbeat for checking prolonged errors in communication with radar
     */
    private DefaultHeartbeat broadCastCheckClock;
    private float lastFilteredValue = Float.MAX_VALUE;
    /**
     * Distance offset of the radar (cm)
     */
    private float offset = (float) 0.00;
    private int sweepSize = 256;
    private int nrOfSweeps = 2;
    private FFT fft;
    private final static int MIN_FREQUENCY = 1;
    /**
     * Identifier of the radar used in every message
     */
    private int radarID;
    private int windowMinimum;
    private int windowMaximum;
    private int signalMinimum;
    private Spectrum[] lastSpectra;

    private byte[] START_SWEEP,  GET_SWEEP,  RESET,  STATUS;

    /*
     * Parameter AU RA AU Active
     */
    /**
     * Identifier
     */
    private static int AU_RA_AU_ACTIVE = 0x04;
    private static long AU_RA_AU_ACTIVE_TIMEOUT = (long) 2000;

    /*
     * Parameter AU RA AU Calibration
     */
    /**
     * Identifier
     */
    private static int AU_RA_AU_CALIBRATION = 0x58;
    private static long AU_RA_AU_CALIBRATION_TIMEOUT = (long) 2000;

    /*
     * Parameter AU RA AU Parameters
     */
    /**
     * Identifier
     */
    private static int AU_RA_AU_PARAMS = 0x54;
    private static long AU_RA_AU_PARAMS_TIMEOUT = (long) 2000;

    /*
     * Parameter AU RA antenna parameters
     */
    /**
     * Identifier
     */
    private static int AU_RA_ANTENNA_PARAMS = 0x5C;
    private static long AU_RA_ANTENNA_PARAMS_TIMEOUT = (long) 2000;

    /*
     * Parameter AU RA AU Shiftreg Data
     */
    /**
     * Identifier
     */
    private static int AU_RA_AU_SHIFTREG_DATA = 0x20;
    private static long AU_RA_AU_SHIFTREG_DATA_TIMEOUT = (long) 2000;

    /*
     * Parameter AU CA AU Startup Settings
     */
    /**
     * Identifier
     */
    private static int AU_CA_AU_STARTUP_SETTINGS = 0x06;
    private static long AU_CA_AU_STARTUP_SETTINGS_TIMEOUT = (long) 2000;

    /**
     * Lock on the serial port; true while the port is in use.
     */
    private BooleanLock serialPortBusy = new BooleanLock();

    protected SerialDriver serialDriver;

    @Override
    public void start() {
        heartbeat.addHeartbeatListener(this);
        heartbeat.start();
        T = heartbeat.getPeriod();
        factor = (float) Math.exp(-alpha * T / 1000.);
        Logger.log("AC T:" + T);
        Logger.log("AC alpha:" + alpha);
        Logger.log("AC factor:" + factor);
    }

    @Override
    public void stop() {
        heartbeat.removeHeartbeatListener(this);
        heartbeat.stop();
    }

    @Override
    public boolean isFreeSpaceRadar() {
        // Bit 2 of the radar id (value 4) marks a stilling well radar. An id of 4, 5, 6 or 7 gives
        // false, and 0 to 3 gives true.
        return (4 != (radarID & 4));
    }

    /**
     * Returns the value which is to multiplied with the index of the fourier
     * transform to get the corresponding distance (in cm).
     *
     * @param points Number of points in the fourier transform
     * @return distance (in cm)
     */
    public float getFourierDistance(int points) {
        // Centimetres per FFT bin. The factor 2 * 3.515625e10 / 2.9978346e8 is about 234.5. For
        // 256 points: 40000 / 256 = 156.25, and 156.25 / 234.5 * 100 is about 66.6 cm per bin for
        // a free space radar. That value is then scaled down by the pipe correction.
        return 100 * (1 / (points / 40000f) / (2 * 3.515625e10f / 2.9978346e8f) * getPipeCorrection());
    }

    public int getPipeDiameter() {
        return pipeDiameter;
    }

    public void setPipeDiameter(int diameter) {
        pipeDiameter = diameter;
    }

    /**
     * Scales the bin distance for propagation inside a stilling well. Free space radars always get
     * 1.
     */
    private float getPipeCorrection() {
        if (isFreeSpaceRadar()) {
            return 1;
        } else {
            float result;
            float r, r2;
            // Example with diameter 30: r = 3 * 3.832 / (pi * 30), which is about 0.122. r2 is
            // about 0.0149, so the correction is sqrt(0.985), about 0.9925.
            r = 3f / ((float) Math.PI * pipeDiameter / 3.832f);
            r2 = r * r;
            try {
                result = (float) Math.sqrt(1 - r2);
            } catch (Exception e) {
                Logger.log("Error calculating stilling well correction: " + e);
                result = 1;
            }
            return result;
        }
    }

    /**
     * Create the driver object
     */
    public RadCan873() {
        measurementTypes = defaultMeasurementTypes;
        serialPortBusy.setValue(false); // Initial state port is free
    }

    /**
     * Configures the radar with the given configuration object
     *
     * @param configurator Configurator with the configuration properties
     * @param index Index of the radar
     * @throws nl.dralevan.wgs.core.module.ModuleInitialisationError if the radar
     * settings are missing or invalid
     */
    @Override
    public void configure(Configurator configurator, int index) throws ModuleInitialisationError {
        super.configure(configurator, index);
        // Distances are in the same unit as the water level; waterLevel2Distance subtracts the
        // level from this height.
        this.mountingHeight = configurator.getFloatValue("RadarHeight" + radarIndex);
        String radarProperties= configurator.getProperty("RadarAdditionalSettings" + radarIndex);
        // Six values are required. A seventh, the stilling well diameter, is optional and is only
        // read for well radars.
        int nrOfProperties= 6;
        String[] properties= new String[7];
            
        // Tokens are trimmed, so spaces after the commas are allowed.
        StringTokenizer t= new StringTokenizer(radarProperties,",");
        int counter= 0;
        while(t.hasMoreTokens())
        {
            properties[counter++]= t.nextToken().trim();
        }
        // Fewer than six tokens leaves sweep settings undefined, so configuration is refused.
        if (counter < nrOfProperties) {
            throw new ModuleInitialisationError("Sweepsize, number of sweeps, radar id, min dist, max dist, min db level expected in properties: " + radarProperties);
        }
        else
        {
            try
            {
            this.sweepSize= Integer.parseInt(properties[0]);
            this.nrOfSweeps= Integer.parseInt(properties[1]);
            this.radarID= Integer.parseInt(properties[2]);
            this.windowMinimum= Integer.parseInt(properties[3]);
            this.windowMaximum= Integer.parseInt(properties[4]);
            this.signalMinimum= Integer.parseInt(properties[5]);
            }
            catch(Exception e)
            {
                throw new ModuleInitialisationError("Exception reading radar settings: " + e.getMessage());
            }
            // Whether the radar is a well radar is decided by bit 2 of the radar id. That is why
            // the id has to be parsed before the diameter is read.
            if (!isFreeSpaceRadar())
            {
                try {
                    this.pipeDiameter= Integer.parseInt(properties[6]);
                    Logger.log("pipeDiameter: " + pipeDiameter);
                    Logger.log("correction:" + getPipeCorrection());
                } catch (Exception e) {
                    // Falls back to 30 when the seventh property is missing or not a number.
                    pipeDiameter= 30;//If there is no valid 7th property, assume pipe diameter 30
                }
            }
        }
        Logger.log("Sweepsize: "+sweepSize);
        Logger.log("nrOfSweeps: "+nrOfSweeps);
        Logger.log("radarID: "+radarID);
        Logger.log("windowMinimum: " + windowMinimum);
        Logger.log("windowMaximum: "+windowMaximum);
        Logger.log("signalMinimum: "+signalMinimum);
        Logger.log("freeSpaceRadar: " +isFreeSpaceRadar());
    }

    /**
     * Initializes the serial driver and the radar. Also starts the clock that
     * periodically checks for communication errors.
     *
     * @param configurator The configurator with the serial port driver
     * properties.
     */
    @Override
    public void initialize(Configurator configurator) throws ModuleInitialisationError {
        // Every 60 s the error counter is inspected. When it is too high, the radar is
        // reinitialised from this second clock rather than from the measurement heartbeat.
        broadCastCheckClock = new DefaultHeartbeat(BROADCAST_CHECK_INTERVAL,
                3);
        broadCastCheckClock.addHeartbeatListener(new HeartbeatListener() {

            @Override
            public void pulse(long pointInTime) {
                checkCommunicationErrors();
            }
        });
        broadCastCheckClock.start();

        fft = new FFT();
        // Holds one spectrum per sweep. Slots are nulled after a failed sweep, and the reflection
        // diagram reads them.
        lastSpectra = new Spectrum[nrOfSweeps];

        boolean serialPortAvailable = false;
        try {
            // Waits up to 5 s for the port. The wait is longer than for normal commands because
            // another radar may share the lock at startup.
            serialPortAvailable = serialPortBusy.waitToSetTrue(5000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        try {
            // These fixed frames depend on radarID, so they can only be built after configure has
            // run. Each instance holds its own frames.
            START_SWEEP = new String(wrap(radarID, 8, new StringBuffer())).getBytes("ISO-8859-1");
            GET_SWEEP = new String(wrap(radarID, 4, new StringBuffer())).getBytes("ISO-8859-1");
            RESET = new String(wrap(radarID, 6, new StringBuffer())).getBytes("ISO-8859-1");
            STATUS = new String(wrap(radarID, 7, new StringBuffer())).getBytes("ISO-8859-1");
        } catch (Exception ex) {
            throw new ModuleInitialisationError(ex.getMessage());
        }
        // if (serialPortAvailable) initialise, throw exception otherwise
        if (serialPortAvailable) {
            // The lock is released before initRadar, because every command in initRadar takes the
            // lock itself. Keeping it held here would make those calls time out.
            try {//Initialise the serial driver while holding the port lock
                serialDriver = new SerialDriver();
                String driverProperties = configurator.getProperty("RadarDriverProperties" + radarIndex);
                serialDriver.initialize(driverProperties);
            } finally {
                serialPortBusy.setValue(false); // Set serial port free
            }
            try {
                initRadar();
            } catch (Exception e) {
                Logger.log("Error initialising radar:" + e.getMessage());
            }
        } else {
            throw new ModuleInitialisationError("Not able to get exclusive access to radar");
        }
    }

    /**
     * Is called by the heartbeat when a new measurement should be created. The
     * new measurement is passed to the radar, unless the trigger came too late.
     *
     * @param scheduled Time in milliseconds when this pulse was scheduled
     */
    @Override
    public void pulse(long scheduled) {
        // Stale triggers are dropped, so a late pulse does not produce a measurement with a wrong
        // time base. The limit is getMaxTardiness, which is 3 * 390 = 1170 ms.
        if (System.currentTimeMillis() - scheduled < getMaxTardiness()) {
            StorableValue measurement = getNewMeasurement();
            radar.handleMeasurement(measurement);
        } else {
            Logger.log("Warning: measurement trigger too late, dropping request");
            Logger.log("Time: " + System.currentTimeMillis() + ", Scheduled: " + scheduled);
        }
    }

    private void initRadar() throws Exception {
        // While this is true, getNewMeasurement does not touch the port and only advances its
        // timing. In that case it returns an invalid value.
        initialisingRadar = true;
        try {
            byte[] answer = null;
            // Reset first, then drain anything the radar buffered, so the au_active answer is not
            // confused with old data.
            reset();
            emptyBuffers();

            int maxTries = 10;
            int i = 0;
            Logger.log("Requesting au_active...");
            // Up to 10 tries of 2 s each, so the radar may need up to about 20 s to answer after a
            // reset.
            while ((i < maxTries) && (answer = requestAnswer(AU_RA_AU_ACTIVE, AU_RA_AU_ACTIVE_TIMEOUT)) == null) {
                i++;
            }
            if (answer == null) {
                Logger.log("Error requesting au_active");
                throw new Exception("Radar does not respond");
            } else {
                Logger.log("...au_active OK");
            }
            String answerString = new String(answer);
            // The hardware identifier is characters 9 to 26 of the answer, 18 characters in all.
            // It is only taken when the answer is long enough.
            if (answerString.length() > 26) {//Hardware identifier
                hardwareVersion = answerString.substring(9, 27);
            }
            if (answerString.length() == 54) {
                Logger.log(answerString);
            }
            Logger.log(hardwareVersion);
            offset = (float) 116;

            Logger.log("Radar Offset:" + offset);

            // Read original setting, checking correct communication with radar
            byte[] getCommandSetting = requestAnswer(8, 100);
            for (int j = 0; getCommandSetting != null && j < getCommandSetting.length; j++) {
                Logger.log(j + "|" + getCommandSetting[j]);
            }
            getRadCanVersion();
            commandAcknowledge(0x0c, new StringBuffer().append(new char[]{0x1}), 200);
            // Sends startup settings built for the configured sweep size. This must come before
            // configRadar, which sets the sweep data length.
            commandAcknowledge(0x06, new Enraf873Struct06(sweepSize).getStringBuffer(), 2000);
            byte[] setCommand = new Enraf873Struct06(sweepSize).getBytes();
            Logger.log(new String(setCommand));
            Logger.log("radar type:" + setCommand[29]);
            configRadar();

            // Counters are cleared only after a complete initialisation, so a failed attempt keeps
            // counting toward the next reset.
            errorCount = 0;
            echoTimeoutCount = 0;
        } catch (Exception e) {
            throw e;
        } finally {
            // Cleared even on failure, otherwise measurements would stay blocked forever.
            initialisingRadar = false;
        }
    }

    /**
     * Checks for communication errors with the radar on regular basis. If
     * there were more than MAX_ERRORS communication errors, the communication
     * mode is switched and the radar is initialised again.
     */
    private void checkCommunicationErrors() {
        Logger.log("Checking communication errors");
        Logger.log("error count: " + errorCount);
        // errorCount is reset to 0 by every good sweep. Only more than 100 consecutive failures
        // lead to a reset.
        if (errorCount > MAX_ERRORS) {
            try {
                Logger.log("Radar communication failure; resetting radar...");
                Logger.log("Echo timeouts:" + echoTimeoutCount);
                // Switching the mode: back to RS232 only when already in RS485 and more than 10
                // echoes went missing, otherwise to RS485. A radar that keeps failing therefore
                // alternates between the modes on successive checks.
                if ((echoTimeoutCount > 10) && (rs485)) {
                    rs485 = false;
                    Logger.log("Switching to rs 232 mode");
                } else {
                    rs485 = true;
                    Logger.log("Switching to rs 485 mode");
                }
                initRadar();
            } catch (Exception e) {
                Logger.log("Error resetting radar: " + e);
            }
        }
    }

    /**
     * Sends a command in CAN passthrough mode and waits for the acknowledge of
     * the radar.
     *
     * @param cmd Command identifier
     * @param acknowledge Payload of the command
     * @param timeout Time in milliseconds to wait for the acknowledge
     * @throws java.io.IOException Is thrown if the serial port could not be
     * locked or the communication failed
     */
    public void commandAcknowledge(int cmd, StringBuffer acknowledge, long timeout) throws IOException {
        boolean serialPortAvailable = false;
        try {
            serialPortAvailable = serialPortBusy.waitToSetTrue(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (serialPortAvailable) {
            try {
                // The splitter sends a header part and then the payload parts. Each part is
                // answered by the radar before the next one is sent (see send).
                send(new CANPassThroughSplitter(0, cmd, acknowledge));
                getCANPassThrough(timeout);
            } finally {
                serialPortBusy.setValue(false); // Set serial port free
            }
        } else {
            throw new IOException("Command/Acknowledge failed: serial driver timed out");
        }
    }

    /**
     * Sends a request in CAN passthrough mode and waits for the answer of the
     * radar.
     *
     * @param cmd Request identifier
     * @param timeout Time in milliseconds to wait for the answer
     * @throws java.io.IOException Is thrown if the serial port could not be
     * locked or the communication failed
     * @return The answer as byte array, or null on time out
     */
    public byte[] requestAnswer(int cmd, long timeout) throws IOException {
        byte[] answer = null;
        boolean serialPortAvailable = false;
        try {
            serialPortAvailable = serialPortBusy.waitToSetTrue(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (serialPortAvailable) {
            try {
                // Without a payload the splitter produces only a header part carrying the opcode.
                send(new CANPassThroughSplitter(0, cmd));
                answer = getCANPassThrough(timeout);
            } finally {
                serialPortBusy.setValue(false); // Set serial port free
            }
            // Null means the polling timed out. An empty array means the radar sent only an
            // acknowledge.
            return (answer);
        } else {
            throw new IOException("Request/Answer failed: serial driver timed out");
        }
    }

    private void send(CANPassThroughSplitter sendMessage) throws IOException {
        while (sendMessage.hasNext()) {
            StringBuffer currentCommand = sendMessage.next();
            // Each part is framed with command 0x02, the CAN passthrough command, before it is
            // written.
            wrap(radarID, 0x02, currentCommand);//Wrap it up
            byte[] command =
                    currentCommand.toString().getBytes("ISO-8859-1");

            serialDriver.getComport().putData(command);
            eatEcho(command);
            // The radar answers every frame. The answer is read and discarded here, so that it is
            // not taken as the reply polled for later.
            receiveAnswer2(command);
        }
    }

    private void configRadar() throws IOException {
        boolean serialPortAvailable = false;
        try {
            serialPortAvailable = serialPortBusy.waitToSetTrue(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (serialPortAvailable) {
            try {
                StringBuffer config = new StringBuffer();
                byte[] command;
                // The payload is two zero bytes followed by the total number of sweep data bytes,
                // big endian. With 2 sweeps of 256 samples at 2 bytes each: 1024 = 4 * 256 + 0,
                // giving bytes 4 and 0.
                config.append(new char[]{0, 0, (char) (nrOfSweeps * sweepSize * 2 / 256), (char) (nrOfSweeps * sweepSize * 2 % 256)});
                command = wrap(radarID, 0x01, config).toString().getBytes("ISO-8859-1");
                serialDriver.getComport().putData(command);
                eatEcho(command);
                if (receiveAnswer2(command) != null) {
                }
                Logger.log("Finished radar config");

            } finally {
                serialPortBusy.setValue(false); // Set serial port free
            }
        } else {
            throw new IOException("Config radar failed: serial driver timed out");
        }

    }

    /**
     * Only in RS485 mode. Reads back the bytes just sent so they are not parsed as an answer.
     * Bytes that do not match the next expected byte are skipped without resetting the match
     * position.
     */
    private void eatEcho(byte[] command) throws IOException {
        if (rs485) {
            long timeOutTime = System.currentTimeMillis() + LOCAL_ECHO_TIME_OUT;
            int cursor = 0;
            boolean timeOut = false;
            do {
                if (serialDriver.getComport().rxReadyCount() > 0) {
                    byte get = (byte) serialDriver.getComport().getByte();
                    if (cursor < command.length && get == command[cursor]) {
                        cursor++;
                    }
                    if (cursor == command.length) {
                        return;
                    }
                } else {
                    //Wait shortly for more data
                    TimeStamper.sleep(0, 1);
                }
                // timeOut holds "still within the time limit", so the loop continues while it is
                // true. It gives up after 100 ms.
                timeOut = (System.currentTimeMillis() < timeOutTime);
            } while (timeOut);
            Logger.log("Message echo time out");
            // Counted so that checkCommunicationErrors can tell that no echo is arriving and
            // switch back to RS232.
            echoTimeoutCount++;
        }
    }

    /**
     * Reads an answer of the radar from the serial port.
     *
     * @return The payload of the answer, or null if no answer arrived in time
     */
    private byte[] receiveAnswer2(byte[] previousCommand) throws IOException {
        // State machine: wait for the start byte 0x01, collect the 6 byte header, then collect
        // payload and trailing checksum. Bytes received before the start byte are kept in buffer
        // and ignored.
        boolean commandPart = false;
        boolean answerPart = false;
        byte[] command = new byte[4096];
        int readIndex = 0;
        int messageSize = 0;
        int numBytes = 0;
        long startTime = System.currentTimeMillis();
        long timeOutTime = startTime + READ_TIME_OUT;
        StringBuffer buffer = new StringBuffer();
        byte[] junk = new byte[4096];
        int numipData = 0;
        do {
            numipData = serialDriver.getComport().rxReadyCount();

            if (numipData > 0) {
                numBytes = serialDriver.getComport().getData(junk, 0, numipData);

                for (int j = 0; j < numBytes; j++) {
                    if (!answerPart) {
                        if (!commandPart) {
                            // Wait for the start byte of a message
                            if (junk[j] == 0x01) {
                                command[readIndex++] = junk[j];
                                commandPart = true;
                            } else {
                                buffer.append((char) junk[j]);
                            }
                        } else {
                            command[readIndex++] = junk[j];
                            if (readIndex == 3) {
                                // Header check on signed bytes: 1 + cmd + (cmd ^ 0xff) is 1 + (-1)
                                // = 0. For example, cmd 4 gives 1 + 4 + (-5) = 0. A mismatch
                                // discards the start byte and restarts the search in the following
                                // bytes.
                                if (command[0] + command[1] + command[2] != 0) {
                                    Logger.log("#Ckecksum error:" + (command[0] + command[1] + command[2]) + "|" + command[0] + "|" + command[1] + "|" + command[2]);
                                    commandPart = false;
                                    readIndex = 0;
                                }
                            } else {
                                if (readIndex == 6) {
                                    messageSize = 0;
                                    // Payload length is big endian in header bytes 4 and 5,
                                    // matching wrap.
                                    messageSize += 256 * (0xff & command[4]) + (0xff & command[5]);
                                    answerPart = true;
                                    // Once a header is seen, the deadline is moved to 700 ms after
                                    // the start. This leaves time for long sweep payloads.
                                    timeOutTime = startTime + READ_TIME_OUT + READ_PERIOD;
                                }
                            }
                        }
                    } else {
                        command[readIndex++] = junk[j];
                        // The full frame is 6 header bytes, then the payload, then 1 checksum
                        // byte. Only the payload is returned, and the checksum byte is not checked
                        // here.
                        if (readIndex == messageSize + 7) {
                            byte[] result = new byte[messageSize];
                            System.arraycopy(command, 6, result, 0, messageSize);
                            return result;
                        }
                    }
                }
            } else {
                TimeStamper.sleep(0, 5);
            }
        } while (System.currentTimeMillis() < timeOutTime);
        Logger.log("Time out: No answer");
        // Leftover bytes of a partial frame are flushed, so the next read starts at a frame
        // boundary.
        serialDriver.getComport().rxFlush();
        return null;
    }

    /**
     * Utility method to wrap a command intended for a radar in a string
     * containing the command, the checksums and length byte
     */
    private static StringBuffer wrap(int radarID, int command, StringBuffer message) {
        // Frame layout: 0x01, command, command ^ 0xff, radar id, length high, length low, payload,
        // checksum. Chars are later encoded as ISO-8859-1, so each char 0 to 255 becomes exactly
        // one byte.
        char[] wrapString = new char[6];
        int sum = 0;
        wrapString[0] = 0x01;
        wrapString[1] = (char) command;
        wrapString[2] = (char) (command ^ 0xff);
        wrapString[3] = (char) radarID;
        wrapString[4] = (char) ((message.length() & 0xff00) >> 8);
        wrapString[5] = (char) (message.length() & 0xff);
        // The header is inserted in front of the caller's buffer, so that buffer is modified and
        // is also the return value.
        message.insert(0, wrapString);
        // The checksum is the low byte of the sum over header and payload. Example: empty payload,
        // command 8, id 3 gives 1 + 8 + 247 + 3 + 0 + 0 = 259, so the checksum is 3.
        for (int i = 0; i < message.length(); i++) sum += message.charAt(i);
        message.append((char) (sum & 0xff));
        return message;
    }

    /**
     * Repeatedly requests stored data from the radar until no more data is
     * returned.
     *
     * @throws java.io.IOException Is thrown if the serial port could not be
     * locked or the communication failed
     */
    public void emptyBuffers() throws IOException {
        byte[] result = null;
        boolean serialPortAvailable = false;
        try {
            serialPortAvailable = serialPortBusy.waitToSetTrue(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (serialPortAvailable) {
            try {
                byte[] forgetMe = new String(wrap(radarID, 0x03, new StringBuffer())).getBytes("ISO-8859-1");
                // The bound of 10000 keeps a radar that never stops answering from blocking
                // initialisation forever.
                for (int i = 0; i < 10000; i++)//Making sure buffer is completely cleared
                {
                    serialDriver.getComport().putData(forgetMe);
                    eatEcho(forgetMe);
                    result = receiveAnswer2(forgetMe);
                    if (result == null || result.length == 0) {
                        break;
                    }
                }
                if ((result == null || result.length == 0)) {
                    Logger.log("Buffers emptied");
                } else {
                    Logger.log("Could not empty buffers");
                }

            } finally {
                serialPortBusy.setValue(false); // Set serial port free
            }
        } else {
            throw new IOException("Opening port failed: timed out");
        }
    }

    public void reset() throws IOException {
        Logger.log("=================================");
        Logger.log("Reset RadCan873...");
        boolean serialPortAvailable = false;
        try {
            serialPortAvailable = serialPortBusy.waitToSetTrue(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (serialPortAvailable) {
            try {
                //Reset
                serialDriver.getComport().rxFlush();
                serialDriver.getComport().txFlush();
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                serialDriver.getComport().putData(RESET);
                eatEcho(RESET);
                try {
                    // The answer to the reset is only read after 10 s. The port lock is held all
                    // that time, so other commands fail their 1 s lock wait.
                    Thread.sleep(10000);
                } catch (Exception e) {
                }
                receiveAnswer2(RESET);
                Logger.log("...Finished reset");
            } finally {
                serialPortBusy.setValue(false); // Set serial port free
            }
        } else {
            throw new IOException("Opening port failed: timed out");
        }
    }

    @Override
    protected boolean isAlive() {
        try {
            // The status payload must have more than 4 bytes. Byte 4 is read as the temperature.
            if (getStatus().length <= 4) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected float getTemperature() {
        try {
            byte[] answer = getStatus();
            if (answer.length <= 4) {
                return Float.NaN;
            }
            // The temperature is the signed byte at index 4 of the status payload.
            return (float) answer[4];
        } catch (Exception e) {
            return Float.NaN;
        }
    }

    private byte[] getStatus() throws IOException {
        byte[] answer = null;
        Logger.log("=================================");
        Logger.log("Get status:");
        boolean serialPortAvailable = false;
        try {
            serialPortAvailable = serialPortBusy.waitToSetTrue(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (serialPortAvailable) {
            try {
                serialDriver.getComport().putData(STATUS);
                eatEcho(STATUS);
                answer = receiveAnswer2(STATUS);
                if (answer != null) {
                    Logger.log("Answer for message STATUS" + "\t\t");
                    for (int j = 0; j < answer.length; j++) {
                        Logger.log(j + "|" + answer[j]);
                    }
                }
            } finally {
                serialPortBusy.setValue(false); // Set serial port free
            }
        } else {
            throw new IOException("Opening port failed: timed out");
        }
        return answer;
    }

    public void getRadCanVersion() throws IOException {
        Logger.log("=================================");
        byte[] getVersion = new String(wrap(this.radarID, 5, new StringBuffer())).getBytes("ISO-8859-1");
        byte[] answer = null;
        boolean serialPortAvailable = false;
        try {
            serialPortAvailable = serialPortBusy.waitToSetTrue(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (serialPortAvailable) {
            try {
                serialDriver.getComport().putData(getVersion);
                eatEcho(getVersion);
                answer = receiveAnswer2(getVersion);
                if (answer != null) {
                    // Written to standard output rather than the Logger.
                    System.out.print("RadCan version:" + new String(answer));
                }
            } finally {
                serialPortBusy.setValue(false); // Set serial port free
            }
        } else {
            throw new IOException("Opening port failed: timed out");
        }
    }

    @Override
    public String getAdditionalProperties() {
        String result= sweepSize+","+nrOfSweeps+","+ radarID + "," + windowMinimum + ","+windowMaximum+","+signalMinimum;
        if (!isFreeSpaceRadar()) {
            result+=","+pipeDiameter;
        }
        Logger.log("props:"+result);
        return result;
    }

    @Override
    public String getProperties() {
        return serialDriver.getProperties();
    }

    @Override
    public long getMaxTardiness() {
        // Three single periods: 3 * 390 = 1170 ms.
        return 3 * SINGLE_PERIOD;
    }

    @Override
    public String executeCommand(String commandString) throws IOException {
        return "Not implemented";
    }

    /**
     * Requests a sweep from the radar and calculates a new level from it. On a
     * communication error the error count is raised.
     *
     * @return The new measurement value. If an error was found the returned
     * value is stored as invalid value, else the measured value itself is
     * stored.
     */
    private StorableValue getNewMeasurement() {
        byte[] data = null;
        float value = Float.MAX_VALUE;
        if (lastTime == -1) {
            // On the first call, a previous measurement is assumed one heartbeat period ago, so
            // the first timing is not -1.
            lastTime = TimeStamper.getTimeStamp() - heartbeat.getPeriod();
        }
        long timeSinceLastMeasure = 0;
        if (initialisingRadar) {
            Logger.log("Radar is initialising");
            // timeSinceLastMeasure holds the timestamp of the previous measurement, not a
            // duration. It is passed on as the time reference to the level window.
            timeSinceLastMeasure = lastTime;
            lastTime = TimeStamper.getTimeStamp();
        } else {
            try {
                boolean timeOut = false;
                boolean serialPortAvailable = false;
                try {
                    // Only waits 200 ms, so a busy port makes this measurement invalid instead of
                    // delaying the heartbeat.
                    serialPortAvailable = serialPortBusy.waitToSetTrue(200);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }// Wait for port to be available
                // Keep at least 90% of the heartbeat period between two measurements
                long deltaT = (long) (0.9 * heartbeat.getPeriod());
                long nowStamp = TimeStamper.getTimeStamp();
                long difference = (nowStamp - lastTime);
                // Sleeps until at least 90% of the heartbeat period has passed since the previous
                // sweep. With a 390 ms period that is 351 ms.
                if (difference < deltaT) {
                    try {
                        Thread.sleep(deltaT - difference);
                        nowStamp = TimeStamper.getTimeStamp();
                    } catch (Exception e) {
                    }
                }
                timeSinceLastMeasure = lastTime;
                // The timestamp is updated even when the port could not be locked, so spacing is
                // kept from this attempt.
                lastTime = nowStamp;//Timing end
                if (serialPortAvailable) {
                    try {
                        serialDriver.getComport().putData(START_SWEEP);
                        eatEcho(START_SWEEP);
                        // START_SWEEP gets no answer read here. GET_SWEEP is sent straight after
                        // it, and its answer carries the sweep data.
                        serialDriver.getComport().putData(GET_SWEEP);
                        eatEcho(GET_SWEEP);
                        data = this.receiveAnswer2(GET_SWEEP);
                        // A null answer throws in data.length and is handled by the catch below as
                        // a timeout.
                        if (data.length < nrOfSweeps * sweepSize * 2) {
                            timeOut = true;
                            Logger.log("getNewMeasurement: empty or incomplete sweep received");
                        }
                    } catch (Exception e) {
                        timeOut = true;
                        Logger.log("getNewMeasurement: " + e.getMessage());
                    } finally {
                        serialPortBusy.setValue(false); // Set serial port free
                    }
                    if (timeOut) {
                        errorCount++;
                        for (int i = 0; i < nrOfSweeps; i++) {
                            // Spectra from an earlier sweep are cleared, so the reflection diagram
                            // never shows data older than a failed measurement.
                            lastSpectra[i] = null;
                        }
                    } else {
                        value = getCalculatedWaterLevel(data, timeSinceLastMeasure);
                        // Any good sweep resets the counter, so only consecutive failures reach
                        // MAX_ERRORS.
                        errorCount = 0;//Reset error counter 
                    }
                } else {
                    Logger.log("getNewMeasurement: could not lock");
                }

            } catch (Exception e) {
                Logger.log("Unexpected exception: getNewMeasurement: " + e);
                timeSinceLastMeasure = lastTime;
                lastTime = TimeStamper.getTimeStamp();//Timing end
            }
        }

        StorableValue measurement= new StorableValue(0, value, radarIndex, timeSinceLastMeasure);
        // Filtering is applied before the preprocessor sees the value. Invalid values neither
        // change nor update the filter state.
        dopplerCorrect(measurement);
        // Set by getCalculatedWaterLevel when any spectrum had a nonzero peak quality. Such
        // samples are still returned but are kept out of the preprocessor.
        if (!measurementNeededTweaking) {
            preprocessor.processSample(measurement);
        } else {
            Logger.log("Measurement needed processing, it is not added to valid samples");
        }
        return measurement;
    }

    /**
     * Performs Doppler correction on a measurement value
     */
    private void dopplerCorrect(StorableValue v) {
        if (v.isValid()) {
            float value = v.getValue();
            if (StorableData.isValid(lastFilteredValue)) {
                // First order low pass. With T = 390 ms, alpha = 1 / (3e8 * 0.0512 / 0.03 /
                // 1.8e9), which is about 1 / 0.284 s, or 3.52. The factor is then exp(-3.52 *
                // 0.39), about 0.25. The new value therefore weighs about 75%.
                value = factor * lastFilteredValue + (1 - factor) * value;
                v.setValue(value);
            }
            // The first valid value only seeds the filter, because lastFilteredValue starts
            // invalid.
            lastFilteredValue = value;
        }
    }

    /**
     * Calculates the water level from the raw sweep data. For every sweep a
     * spectrum is calculated; the peak positions of the valid spectra are
     * averaged.
     *
     * @param data Raw sweep data
     * @param offset Time stamp used to get the expected level range
     * @return Water level, or Float.MAX_VALUE if no valid level was found
     */
    public float getCalculatedWaterLevel(byte[] data, long offset) {
        float level = Float.MAX_VALUE;
        // A negative reference time yields Float.MAX_VALUE, which is treated as an invalid level.
        if (offset < 0) {
            return level;
        }
        // A minimum level lies farther from the radar, so it gives the upper distance boundary,
        // and the maximum level gives the lower one.
        float upperBoundary = waterLevel2Distance(preprocessor.getExpectedMinimum(offset));
        float lowerBoundary = waterLevel2Distance(preprocessor.getExpectedMaximum(offset));
        
        // Both boundaries are clamped into windowMinimum to windowMaximum, so the peak search
        // never leaves the configured window.
        if (lowerBoundary < windowMinimum) {
            lowerBoundary = windowMinimum;
        }
        if (upperBoundary < windowMinimum) {
            upperBoundary = windowMinimum;
        }
        if (upperBoundary > windowMaximum)//Skip bounds over highest threshold
        {
            upperBoundary = windowMaximum;
        }
        if (lowerBoundary > windowMaximum) {
            lowerBoundary = windowMaximum;
        }

        // Names are crossed: upperIndex comes from the smaller distance and becomes the interval
        // minimum. lowerIndex becomes the interval maximum.
        float upperIndex = distance2FourierPoint(lowerBoundary);
        float lowerIndex = distance2FourierPoint(upperBoundary);
        
        short[][] rawFFT;
        float[] nrRaw;

        rawFFT = new short[nrOfSweeps][sweepSize];
        nrRaw = new float[nrOfSweeps];
        float nrRawSum = 0;

        // Loop through data of measurement
        for (int i = 0; i < nrOfSweeps; i++) {
            // Combine the high and low byte of every sample
            for (int c = 0; c < sweepSize; c++) {
                // Samples are little endian signed 16 bit. Sample c of sweep i starts at byte 2 *
                // (i * sweepSize + c). data must hold at least nrOfSweeps * sweepSize * 2 bytes,
                // the length set in configRadar.
                rawFFT[i][c] = (short) ((256 * (short) data[2 * c + 1 + 2 * i * sweepSize] + (short) (data[2 * c + 2 * i * sweepSize] & 0xff)));
            }
        }

        // Synchronised with getReflectionDiagram, so a diagram never sees lastSpectra half
        // replaced.
        synchronized (this) {
            int nrValidSpectra = 0;
            measurementNeededTweaking = false;
            for (int i = 0; i < nrOfSweeps; i++) {
                // Calculate spectrum
                Spectrum spectrum = fft.calcSpectrum(
                        rawFFT[i], // The raw data
                        MIN_FREQUENCY,
                        sweepSize,
                        sweepSize);
                spectrum.setIntervalMin(upperIndex);
                spectrum.setIntervalMax(lowerIndex);
                spectrum.setSignalMinimum(signalMinimum);
                lastSpectra[i] = spectrum;

                // If spectrum is not valid continue to next spectrum
                if (!spectrum.isValid()) {
                    Logger.log("Error in spectrum: " + spectrum.getErrorDescription());
                    continue;
                }

                nrRaw[i] = spectrum.getPeakPos();
                if (spectrum.getPeakQuality() != Spectrum.PEAK_OK) {
                    measurementNeededTweaking = true;
                }
                // A peak is rejected when its position is invalid or its quality is 8 or more.
                // Qualities from 1 to 7 are still averaged but mark the sample as tweaked.
                if ((!StorableData.isValid(nrRaw[i])) || (spectrum.getPeakQuality() >= Spectrum.PEAK_NO_PEAK)) {
                    Logger.log("Minimum expected level:" + preprocessor.getExpectedMinimum(offset));
                    Logger.log("Maximum expected level:" + preprocessor.getExpectedMaximum(offset));
                    Logger.log("Minimum expected distance:" + lowerBoundary);
                    Logger.log("Maximum expected distance:" + upperBoundary);

                    Logger.log("Minimum expected foirier point:" + upperIndex);
                    Logger.log("Maximum expected foirier point:" + lowerIndex);
                    Logger.log("Level " + i + ":" + distance2WaterLevel(
                            fourierPoint2Distance(nrRaw[i])) + ", maxPos:" + spectrum.getPeakPos() + ", qual:" + spectrum.getPeakQuality());
                    Logger.log("Ignoring invalid peak");
                } else {
                    nrRawSum += nrRaw[i];
                    nrValidSpectra++;
                }
            } //end for loop all sweeps
            if (nrValidSpectra > 0) {
                // Bin positions are averaged first and converted afterwards. The conversion is
                // linear, so this equals averaging the levels.
                level = distance2WaterLevel(fourierPoint2Distance(nrRawSum / (float) nrValidSpectra));
            }
        }
        return level;
    }

    // Converts a distance (cm) to a point of the FFT
    public float distance2FourierPoint(float distanceValue) {
        // The radar offset of 116 cm is added, because bin positions are measured from a point
        // inside the radar.
        return (distanceValue + offset) / getFourierDistance(sweepSize);
    }

    public float fourierPoint2Distance(float fourierPoint) {
        return fourierPoint * getFourierDistance(sweepSize) - offset;
    }

    private float waterLevel2Distance(float waterLevel) {
        return mountingHeight - waterLevel;
    }

    private float distance2WaterLevel(float distance) {
        return mountingHeight - distance;
    }

    @Override
    public boolean hasReflectionDiagram() {
        return true;
    }

    @Override
    public synchronized ReflectionDiagram getReflectionDiagram(boolean extended) {
        if (extended) {
            return new ReflectionDiagramRadCan873(this, lastSpectra);
        } else {
            return new ReflectionDiagramRadCan873(this, lastSpectra, windowMinimum, windowMaximum);
        }
    }

    private synchronized ReflectionDiagram getReflectionDiagram(float rangeMin, float rangeMax) {
        return new ReflectionDiagramRadCan873(this, lastSpectra, rangeMin, rangeMax);
    }

    @Override
    public synchronized ReflectionDiagram getReflectionDiagram(float rangeMax) {
        return getReflectionDiagram(0, rangeMax);
    }

    /**
     * Reflection diagram built from the last calculated spectra
     */
    class ReflectionDiagramRadCan873 extends ReflectionDiagram {

        public ReflectionDiagramRadCan873(RadCan873 radar, Spectrum[] spectra) {
            try {
                // Only the first half of the raw spectrum is shown. If any slot in spectra is
                // null, an exception is thrown here or in the loop and the diagram is marked
                // invalid.
                int diagramMax = spectra[0].getRaw().length / 2;
                int diagramMin = 0;
				// Initialize windowMinimum and maximum
                float windowMin = diagramMin;
                float windowMax = diagramMax;
                float signalMinimum = Float.MAX_VALUE;
                Logger.log("diagramMin:" + diagramMin + ", diagramMax:" + diagramMax);
                for (int i = 0; i < spectra.length; i++) {
                    // Cut diagram by choosing min and max
                    if ((int) spectra[i].getIntervalMax() + 3 < diagramMax) {
                        diagramMax = (int) spectra[i].getIntervalMax() + 3;
                    }
                    if ((int) spectra[i].getIntervalMin() - 2 > diagramMin) {
                        diagramMin = (int) spectra[i].getIntervalMin() - 2;
                    }
                    // Get windowMinimum and maximum
                    if (spectra[i].getIntervalMax() < windowMax) {
                        windowMax = spectra[i].getIntervalMax();
                    }
                    if (spectra[i].getIntervalMin() > windowMin) {
                        windowMin = spectra[i].getIntervalMin();
                    }
                    if (spectra[i].getSignalMinimum() < signalMinimum) {
                        signalMinimum = spectra[i].getSignalMinimum();
                    }
                    Logger.log("diagramMin:" + diagramMin + ", diagramMax:" + diagramMax);
                    Logger.log("windowMin:" + windowMin + ", windowMax:" + windowMax);
                }
				// Calculate distances for minimum and maximum window
                float windowMinDist = radar.fourierPoint2Distance(windowMin) / 100f;
                float windowMaxDist = radar.fourierPoint2Distance(windowMax) / 100f;
				// Calculate reflections
                calculateReflections(radar, spectra, diagramMin, diagramMax);
				// Calculate filter
                calculateFilter(reflectionXData[0],
                        reflectionXData[reflectionXData.length - 1],
                        windowMinDist, windowMaxDist, signalMinimum);
                valid = true;
            } catch (Exception e) {
                valid = false;
            }
        }

        private void calculateReflections(RadCan873 radar, Spectrum[] spectra, int diagramMin, int diagramMax) {
            reflectionXData = new float[diagramMax - diagramMin];
            reflectionYData = new float[spectra.length][diagramMax - diagramMin];
            Logger.log("Diagramsize:" + (diagramMax - diagramMin));
            Logger.log("nrofspectra:" + spectra.length);
            for (int j = 0; j < reflectionXData.length; j++) {
				// Reflection distance in meters
                reflectionXData[j] = radar.fourierPoint2Distance(j + diagramMin) / 100f;
                for (int i = 0; i < spectra.length; i++) {
                    reflectionYData[i][j] = spectra[i].getDb(j + diagramMin);
                }
            }
        }

        public ReflectionDiagramRadCan873(RadCan873 radar, Spectrum[] spectra, float rangeMin, float rangeMax) {
            try {
                int diagramMax = spectra[0].getRaw().length / 2;
                int diagramMin = (int) radar.distance2FourierPoint(rangeMin);
                // The range is given in centimetres. It is converted to bins and clamped to the
                // first half of the spectrum.
                diagramMax = 1 + (int) radar.distance2FourierPoint(rangeMax);
                Logger.log("diagramMin:" + diagramMin + ", diagramMax:" + diagramMax);
                if (diagramMin < 0) {
                    diagramMin = 0;
                }
                if (diagramMax > spectra[0].getRaw().length / 2) {
                    diagramMax = spectra[0].getRaw().length / 2;
                }
                Logger.log("diagramMin:" + diagramMin + ", diagramMax:" + diagramMax);
                // Initialize windowMinimum and maximum
                float windowMin = diagramMin;
                float windowMax = diagramMax;
                float signalMinimum = Float.MAX_VALUE;
                for (int i = 0; i < spectra.length; i++) {
                    Logger.log("Spectra.getSignalMinimum:" + spectra[i].getSignalMinimum());
                    // Get windowMinimum and maximum
                    if (spectra[i].getIntervalMax() < windowMax) {
                        windowMax = spectra[i].getIntervalMax();
                    }
                    if (spectra[i].getIntervalMin() > windowMin) {
                        windowMin = spectra[i].getIntervalMin();
                    }
                    if (spectra[i].getSignalMinimum() < signalMinimum) {
                        signalMinimum = spectra[i].getSignalMinimum();
                    }
                }
				// Calculate distances for minimum and maximum window
                float windowMinDist = radar.fourierPoint2Distance(windowMin) / 100f;
                float windowMaxDist = radar.fourierPoint2Distance(windowMax) / 100f;
				// Calculate reflections
                calculateReflections(radar, spectra, diagramMin, diagramMax);
				// Calculate filter
                calculateFilter(reflectionXData[0],
                        reflectionXData[reflectionXData.length - 1],
                        windowMinDist, windowMaxDist, signalMinimum);
                valid = true;
            } catch (Exception e) {
                valid = false;
            }
        }

        private void calculateFilter(float xMin, float xMax, float windowMinDist, float windowMaxDist, float signalMinimum) {
            Logger.log("diagramMin:" + xMin + ", diagramMax:" + xMax
                    + ", windowMin:" + windowMinDist + ", windowMax:" + windowMaxDist);
            // Converts the signal minimum to dB: 10 * log10. For example, 1000 gives 30 dB.
            float signalOffset = 10 * (float) (Math.log(signalMinimum) / Math.log(10));
            filterXData = new float[6];
            filterYData = new float[6];
            // Add window minimum structure
            filterXData[0] = xMin;
            // The filter is drawn as a 90 dB wall outside the window and drops to the signal
            // minimum inside it. The 0.00001 m shifts make the edges nearly vertical without two
            // points sharing an x value.
            filterYData[0] = 90f;
            filterXData[1] = windowMinDist;
            filterYData[1] = 90f;
            filterXData[2] = windowMinDist + 0.00001f;
            filterYData[2] = signalOffset;
            // Add window maximum structure
            filterXData[3] = windowMaxDist - 0.00001f;
            filterYData[3] = signalOffset;
            filterXData[4] = windowMaxDist;
            filterYData[4] = 90f;
            filterXData[5] = xMax;
            filterYData[5] = 90f;
        }
    }

    /**
     * Polls the radar for CAN passthrough messages. The first answer holds the
     * number of message parts; the parts are read one by one and stitched
     * together.
     *
     * @param timeout Time in milliseconds to keep polling
     * @return The stitched answer, an empty array for an acknowledge, or null
     * on time out
     */
    public byte[] getCANPassThrough(long timeout) throws IOException {
        long timeOutTime;
        byte[] result = null;
        byte[] forgetMe = new String(wrap(radarID, 0x03, new StringBuffer())).getBytes("ISO-8859-1");
        byte[] answer = null;
        int nrOfMessages = 0;
        byte[] readMsg = null;
        timeOutTime = System.currentTimeMillis() + timeout;
        do {
            serialDriver.getComport().putData(forgetMe);
            eatEcho(forgetMe);
            // The first poll returns the header part. Bytes 4 and 5 hold the number of data parts,
            // little endian.
            answer = receiveAnswer2(forgetMe);//Getting the number of messages
            nrOfMessages = 0;
            if ((answer == null) || (answer.length <= 4)) {
                // A 2 byte answer is the radar's acknowledge. It is returned as an empty array so
                // callers can tell it apart from a timeout.
                if (answer != null && answer.length == 2) {//acknowledge
                    Logger.log("Acknowledge found");
                    return new byte[0];
                }
            } else {
                nrOfMessages = (answer[4] & 0xff) + (answer[5] & 0xff) * 256;
                //Allocating max amount of bytes into one byte array
                byte[] result2 = new byte[nrOfMessages * 6];
                int count = 0;
                for (int i = 0; i < nrOfMessages; i++) {
                    serialDriver.getComport().putData(forgetMe);
                    eatEcho(forgetMe);
                    readMsg = receiveAnswer2(forgetMe);
                    if (readMsg != null && readMsg.length > 3) {
                        // Each data part carries its sequence number in bytes 2 and 3, little
                        // endian, counting from 1. Its data starts at byte 4.
                        int readNrOfMessages = (readMsg[2] & 0xff) + (readMsg[3] & 0xff) * 256; //Number of this message part

                        if ((readNrOfMessages == i + 1)) //check order of the messages
                        {
                            System.arraycopy(readMsg, 4, result2, count, readMsg.length - 4);
                            count += readMsg.length - 4; //++ index to put message data 
                        } else {
                            // An out of order part aborts the whole answer, because stitched data
                            // would be corrupt.
                            throw new IOException("CAN message sequence error: Expected number: " + (i + 1) + ", found: " + readNrOfMessages);
                        }
                    }
                }
                // If no part contained data, polling continues until the timeout.
                if (count > 0) {
                    result = new byte[count]; //clean arraysize
                    System.arraycopy(result2, 0, result, 0, count);
                    return result;
                }
            }
            try {
                Thread.sleep(5);
            } catch (Exception e) {
                }
            } while (System.currentTimeMillis() < timeOutTime);
            Logger.log("Getting CANPassThrough timed out");
        return result;
    }

    public class CANPassThroughSplitter {

        private int msg, msgCount;
        private StringBuffer sendBuf;
        private char[] msgPart = new char[10];
        private int current;
        int toSend, sendLength, sendBufPointer;

        CANPassThroughSplitter(int type, int opcode) {
            // Bit 6 of the opcode moves to bit 10, and the low 6 bits stay. The middle term is
            // always 0, so type is ignored. Example: 0x58 gives 0x400 | 0x18 = 0x418, sent as
            // bytes 0x04 and 0x18.
            msg = (0x40 & opcode) << 4 | (0x0f & 0) << 6 | (0x3f & opcode);
            msgCount = 0;
            current = 0;
            toSend = 0;
            sendLength = 0;
            sendBufPointer = 0;
            msgPart[0] = (char) ((msg & 0xff00) >> 8);
            msgPart[1] = (char) (msg & 0xff);
        }

        CANPassThroughSplitter(int type, int opcode, StringBuffer sendString) {
            msg = (0x40 & opcode) << 4 | (0x0f & 0) << 6 | (0x3f & opcode);
            this.sendBuf = sendString;
            // Rounds up to parts of 6 bytes: a 13 byte payload gives (13 + 5) / 6 = 3 parts.
            msgCount = (this.sendBuf.length() + 5) / 6; //amount of messages to send
            current = 0;
            toSend = sendString.length();
            sendLength = 0;
            sendBufPointer = 0;
            msgPart[0] = (char) ((msg & 0xff00) >> 8);
            msgPart[1] = (char) (msg & 0xff);
        }

        public boolean hasNext() {
            // Uses <= because part 0 is the header. A payload of msgCount parts is sent as
            // msgCount + 1 frames.
            return (current <= msgCount);
        }

        public StringBuffer next() {
            // The part number is little endian in bytes 2 and 3, the reverse of the opcode byte
            // order.
            msgPart[2] = (char) (current & 0xff);
            msgPart[3] = (char) ((current & 0xff00) >> 8);

            if (current == 0) {
                if (toSend == 0) {
                    // Without a payload, the header is only the 2 opcode bytes.
                    sendLength = 2;
                } else {
                    sendLength = 6;
                    // The header of a payload command carries the part count, little endian.
                    msgPart[4] = (char) (msgCount & 0xff);
                    msgPart[5] = (char) ((msgCount & 0xff00) >> 8);
                }
            } else {
                // A data part has 4 fixed bytes plus up to 6 payload bytes.
                sendLength = (toSend > 6) ? 10 : toSend + 4;
                sendBuf.getChars(sendBufPointer, sendBufPointer + sendLength - 4, msgPart, 4);
                toSend -= (sendLength - 4);
                sendBufPointer += (sendLength - 4);
            }
            // Unused tail bytes are zeroed, so no data from the previous part remains in the
            // shared array.
            for (int i = sendLength; i < msgPart.length; i++) {
                msgPart[i] = 0;
            }
            current++;

            return new StringBuffer().append(msgPart, 0, sendLength);
        }
    }
}
