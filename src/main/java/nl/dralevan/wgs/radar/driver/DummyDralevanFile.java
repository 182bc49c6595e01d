package nl.dralevan.wgs.radar.driver;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import nl.dralevan.wgs.core.HeartbeatListener;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.distribution.DralevanEncoder;
import nl.dralevan.wgs.radar.Driver;

public class DummyDralevanFile extends Driver implements HeartbeatListener {

    /**
     * Vertical angle of the radar in degrees
     */
    private float angle;
    /**
     * Cosine of the vertical angle
     */
    private float angleCorrection;

    /**
     * Mounting height of the radar, read from the configuration
     */
    protected float mountingHeight = (float) 0.0;
    protected int messageCounter = 0;
    private static final int MESSAGEBUFFERSIZE = 20;
    private String[] messageBuffer = new String[MESSAGEBUFFERSIZE];
    private double D_PERIOD = 0;
    private double latestTimeStamp = 0;
    private BufferedReader readBuffer;
    private String fileName;
    private int defaultMeasurementTypes[] = {0};

    @Override
    protected boolean isAlive() {
        return true;
    }

    @Override
    public String getProperties() {
        return fileName;
    }

    @Override
    protected String getSensorType() {
        return "File reader";
    }

    @Override
    protected String getHardwareVersion() {
        return "1.0";
    }

    public DummyDralevanFile() {
        // Assigned in the constructor so measurementTypes is never null before configure runs.
        measurementTypes = defaultMeasurementTypes;
        Logger.log("Nr of measurmeenttypes: " + measurementTypes.length);
    }

    @Override
    public void configure(Configurator configurator, int radarIdx) throws ModuleInitialisationError {
        super.configure(configurator, radarIdx);
        Logger.log("Nr of measurmeenttypes: " + measurementTypes.length);
        // The key is built from radarIndex, which the call to super.configure sets.
        mountingHeight = configurator.getFloatValue("RadarHeight" + radarIndex);
        try {
            setVerticalAngle(configurator.getFloatValue("RadarAngle" + radarIndex));
        } catch (Exception e) {
            // A missing or invalid angle falls back to 0 degrees, which gives an angle correction
            // of 1.
            setVerticalAngle(0);
        }
    }

    /**
     * Set vertical angle
     *
     * @param angle angle in degrees
     */
    public void setVerticalAngle(float angle) {
        Logger.log("Setting angle to:" + angle);
        this.angle = angle;
        // Converts degrees to radians first. For example, an angle of 60 gives a correction of
        // 0.5.
        this.angleCorrection = (float) (Math.cos(Math.PI * angle / 180));
        Logger.log("Setting angle correction to:" + angleCorrection);
    }

    /**
     * Methods used for Heartbeatlistener
     */
    @Override
    public void pulse(long scheduledTime) {
        // only perform trigger if we're not too far behind the schedule
        if (System.currentTimeMillis() - scheduledTime < getMaxTardiness()) {
            // Each measurement is passed on only when the pulse is on time. Late pulses still do
            // not rewind the file.
            StorableData[] newMeasurements = getNewMeasurements();
            for (int i = 0; i < newMeasurements.length; i++) {
                radar.handleMeasurement(newMeasurements[i]);
            }
        } else {
            // measurements are too late, discard
            Logger.log("Warning: measurement trigger too late, dropping request");
            Logger.log("Time: " + System.currentTimeMillis() + ", Scheduled: " + scheduledTime);
        }
    }

    @Override
    public void start() {
        heartbeat.addHeartbeatListener(this);
        heartbeat.start();
    }

    @Override
    public void stop() {
        heartbeat.removeHeartbeatListener(this);
        heartbeat.stop();
    }

    /**
     * Reads the period and the input file name from the configuration and
     * opens the input file.
     *
     * @throws ModuleInitialisationError if the input file cannot be opened
     */
    @Override
    public void initialize(Configurator configurator) throws ModuleInitialisationError {
        // Startup time rounded down to the beginning of the day
        long stuptime = ModuleManager.getStartUpTime();
        // Integer division by the milliseconds in a day truncates to midnight UTC. For example,
        // 90000000 becomes 86400000.
        long beginOfDay = (stuptime / (1000 * 60 * 60 * 24)) * (1000 * 60 * 60 * 24);
        // The first measurement is stamped one period after startup.
        latestTimeStamp = stuptime;

        try {
            Logger.log("Additional: " + configurator.getProperty("RadarAdditionalSettings" + radarIndex));
            // If the setting is missing or not a number, the exception is swallowed and D_PERIOD
            // keeps its earlier value, normally 0.
            D_PERIOD = configurator.getFloatValue("RadarAdditionalSettings" + radarIndex);
        } catch (Exception e) {
            //leave D_PERIOD unset if no value is supplied.
        }
        fileName = configurator.getProperty("RadarDriverProperties" + radarIndex);
        // The file name must be read before opening. A failure here aborts initialisation.
        openFile();
    }

    private void openFile()  throws ModuleInitialisationError {
        try {
            readBuffer = new BufferedReader(new FileReader(fileName));
        } catch (Exception e) {
            Logger.logError(e);
            throw new ModuleInitialisationError("Could not initialize input file: " + e);
        }
    }

    private void closeFile() {
        try {
            readBuffer.close();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public String executeCommand(String command) throws IOException {
        return "Not implemented";
    }

    /**
     * Always returns an invalid reflection diagram.
     */
    @Override
    public synchronized ReflectionDiagram getReflectionDiagram(float elevation) {
        return ReflectionDiagram.getInvalidReflectionDiagram();
    }

    @Override
    public String getAdditionalProperties() {
        // Reports the configured period, for example "1000.0", or "0.0" when none is set.
        String props = D_PERIOD + "";
        Logger.log("props:" + props);
        return props;
    }

    /**
     * Reads the next line from the input file, starting over at the beginning
     * when the end is reached, and decodes it once per measurement type.
     */
    protected StorableData[] getNewMeasurements() {
        // The timestamp advances by D_PERIOD on every call, even when reading fails, so with a
        // period of 1000 the fifth call stamps startup time plus 5000 ms.
        latestTimeStamp += D_PERIOD;
        String message = null;
        float velocity = Float.MAX_VALUE;
        try {
            // At end of file the reader is reopened and reading restarts from the first line. An
            // empty file still yields null after reopening, and that null is decoded.
            message = readBuffer.readLine();
            if (message == null) {
                closeFile();
                openFile();
                message = readBuffer.readLine();
            }
            // The ring buffer keeps the last 20 raw lines. messageCounter always points at the
            // oldest entry, the one that is overwritten next.
            messageBuffer[messageCounter] = message;
            messageCounter = (messageCounter + 1) % MESSAGEBUFFERSIZE;
        } catch (Exception e) {
            Logger.logError(e);
        }

        StorableData[] datas = new StorableData[measurementTypes.length];
        for (int i = 0; i < measurementTypes.length; i++) {
            // The same line is decoded once per measurement type, so every entry in the result
            // comes from one message.
            StorableData data = DralevanEncoder.decode(message, radarIndex, (long)latestTimeStamp);
            // A period of 0 means no value was configured, so the decoder's own timestamp is kept.
            if (D_PERIOD != 0) {
                data.setTimeStamp((long) latestTimeStamp);
            }
            datas[i] = data;
        }
        return (datas);
    }

    static int day = 0;

    /**
     * Return if this is driver has a Reflection Diagram
     *
     * @return always true
     */
    @Override
    public boolean hasReflectionDiagram() {
        return true;
    }

    /**
     * Returns a diagram describing the most recently read raw messages,
     * oldest first.
     *
     * @return a valid diagram holding the buffered raw messages
     */
    @Override
    public ReflectionDiagram getReflectionDiagram(boolean detectDangerousGoods) {
        ReflectionDiagram dummyReflectionDiagram = new DummyReflectionDiagram();
        String messageBuffer1[] = new String[MESSAGEBUFFERSIZE];
        for (int i = 0; i < MESSAGEBUFFERSIZE; i++) {
            // Starting at messageCounter gives the oldest line first. Slots that were never filled
            // stay null.
            messageBuffer1[i] = messageBuffer[(i + messageCounter) % MESSAGEBUFFERSIZE];
        }
        dummyReflectionDiagram.setDescription(messageBuffer1);
        Logger.log("Raw sensor data:");
        Logger.log(messageBuffer1);
        return dummyReflectionDiagram;
    }

    class DummyReflectionDiagram extends ReflectionDiagram {

        public DummyReflectionDiagram() {
            this.valid = true;
        }

        @Override
        public boolean isGraph() {
            return false;
        }
    }

}
