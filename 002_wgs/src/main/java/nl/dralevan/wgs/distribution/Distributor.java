package nl.dralevan.wgs.distribution;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import nl.dralevan.util.ObjectFIFO;
import nl.dralevan.wgs.core.DefaultHeartbeat;
import nl.dralevan.wgs.core.Heartbeat;
import nl.dralevan.wgs.core.HeartbeatListener;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.DataListener;
import nl.dralevan.wgs.data.FIFOQueue;
import nl.dralevan.wgs.data.MeasurementListener;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.TypeIterator;

/**
 * Distributor class used to distribute data using different protocols. Transporters are used to send the data.
 */
public class Distributor implements MeasurementListener, DataListener, ConfiguratorStrings {
    /**
     * Either a COM or a UDP transporter, chosen from the address in initialize.
     */
    private Transporter transporter;

    private Encoder encoder;

    private int[] dataTypes;

    private String address;

    private String id;

    private int radarIndex;

    private int index;

    private Heartbeat heartbeat;

    private FIFOQueue measurementQueue;

    private Hashtable lastData = new Hashtable();

    /**
     * These two formats are declared but not used in the shown code.
     */
    private SimpleDateFormat sirimDateTimeFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

    private SimpleDateFormat sirimDayFormat = new SimpleDateFormat("D");

    private ObjectFIFO dataQueue;

    private boolean running = false;

    /**
     * Creates a distributor with the given number.
     * 
     * @param id
     *            The given id of the distributor
     */
    public Distributor(int id) {
        // The name is the id as a decimal string, and the configuration keys use the same string.
        index = id;
        this.id = "" + index;
    }

    public void initialize(Configurator configurator) throws ModuleInitialisationError {
        String address = configurator.getProperty("DistributorAddress" + id);
        String radarName = configurator.getProperty("DistributorRadar" + id);
        String protocol = configurator.getProperty("DistributorProtocol" + id);
        String dataString = configurator.getProperty("DistributorData" + id);
        String temp = configurator.getProperty("DistributorHeartbeat" + id);
        long period = 0;
        // Without a heartbeat property the period is 0 and every item is sent as soon as it is
        // handled.
        if (temp == null) {
            Logger.log("No heartbeat");
        } else {
            period = Long.parseLong(temp);
        }

        int[] dataTypes = StorableData.toDataIndexArray(dataString);
        int radarIndex = ModuleManager.getRadarModule().getRadarIndexByName(radarName);
        // -1 from the radar lookup means an unknown radar name, which aborts initialisation.
        if (radarIndex == -1) {
            throw new ModuleInitialisationError("Unknown radar name " + '"' + radarName + '"' + " for Dataprocessor nr " + id);
        }
        try {
            initialize(address, dataTypes, protocol, period, radarIndex);
        } catch (Exception e) {
            throw new ModuleInitialisationError("Error initializing subscription: " + address + ", " + protocol + ", " + radarName + ", " + getPeriod() + ", " + dataString);
        }
    }

    public void initialize(String address, int[] dataTypes, String protocol, long period, int radarIndex) throws Exception {
        // The address is upper-cased before the "COM" prefix test below, so "com1" is also treated
        // as serial.
        this.address = address.toUpperCase();
        this.dataTypes = dataTypes;
        ModuleManager.getRadarModule();
        this.radarIndex = radarIndex;

        if (period > 0) {
            // The period is in minutes: 5 becomes 300000 ms. getPeriod divides by 60000 to get it
            // back.
            Logger.log("Creating Heartbeat " + (period * 60000));
            heartbeat = new DefaultHeartbeat(period * 60000, 5, 0);
            heartbeat.addHeartbeatListener(new HeartbeatListener() {
                public void pulse(long time) {
                    sendMostRecentMessage(time);
                }
            });
            heartbeat.start();
        } else
            Logger.log("Not creating Heartbeat");

        measurementQueue = new FIFOQueue();
        dataQueue = new ObjectFIFO(100);
        // Using the protocol selecting the class for encoding
        if (protocol.equals("dralevan")) {
            protocol = "nl.dralevan.wgs.distribution.DralevanEncoder";
        } else if (protocol.equals("sesam")) {
            protocol = "nl.dralevan.wgs.distribution.SESAMEncoder";
        } else if (protocol.equals("kma")) {
            protocol = "nl.dralevan.wgs.distribution.KMAEncoder";
        } else if (protocol.equals("fgti")) {
            protocol = "nl.dralevan.wgs.distribution.FGTIEncoder";
        } else if (protocol.equals("aegir")) {
            protocol = "nl.dralevan.wgs.distribution.AegirEncoder";
        } else if (protocol.equals("sirim")) {
            protocol = "nl.dralevan.wgs.distribution.SirimEncoder";
        }
        encoder = (Encoder) Class.forName(protocol).newInstance();

        // Select transport (UDP or Serial Port)
        if (this.address.startsWith("COM")) {
            transporter = new COMTransporter();
        } else {
            transporter = new UDPTransporter();
        }
        transporter.initialize(this.address);

        // Check if the distributor is subscribed to measurements or parameters
        for (int i = 0; i < this.dataTypes.length; i++) {
            if (StorableData.isMeasurement(this.dataTypes[i])) {
                ModuleManager.getRadarModule().addMeasurementListener(this);
                break;
            }
        }

        for (int i = 0; i < this.dataTypes.length; i++) {
            if (StorableData.isParameter(this.dataTypes[i])) {
                ModuleManager.getDataProcessingModule().addDataListener(this);
                break;
            }
        }

        // Starts the handler thread last, after the queues, encoder and transporter are in place.
        start();
    }

	/**
	 * This method deregisters the data and measurement listeners
	 * 
	 */
	public void deInitialize() {
	
		for(int i = 0; i < dataTypes.length; i++) {
			if(StorableData.isMeasurement(dataTypes[i])) {
				ModuleManager.getRadarModule().removeMeasurementListener(this);
				break;
				}
			}
	
		for(int i = 0; i < dataTypes.length; i++) {
			if(StorableData.isParameter(dataTypes[i])) {
				ModuleManager.getDataProcessingModule().removeDataListener(this);
				break;
			}
		}
		// This only sets the flag; a thread blocked in wait() is not notified here, so it wakes up
		// only on new data.
		running=false;
		transporter.deInitialize();
		if (heartbeat!=null){
			heartbeat.stop();
		}
	}

    private void sendMostRecentMessage(long timeStamp) {
        // Used to send all the latest data when heartbeat is active
        Enumeration e = lastData.keys();
        String[] messages = null;
        synchronized (this) {
            Logger.log("size:" + lastData.size());

            if (lastData.size() > 0) {
                StorableData[] message;
                int count = 0;
                message = new StorableData[lastData.size()];

                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    StorableData d = (StorableData) lastData.get(key);
                    // Stamp the data with the heartbeat time
                    d.setTimeStamp(timeStamp);
                    message[count++] = d;
                }
                messages = encoder.encode(message);
            }
        }
        // Send the message
        if (messages != null) {
            for (int i = 0; i < messages.length; i++) {
                transporter.transmit(messages[i]);
            }
        }
    }

    /**
     * Returns the address
     * 
     * @return String Address
     */
    public String getAddress() {
        return address;
    }
		/**
		 * Gets the set period of the heartbeat.
		 * @return the period of the heartbeat
		 */
		public long getPeriod() {
	        if (heartbeat == null) {
	            return 0;
	        } else {
	            return heartbeat.getPeriod() / 60000;
	        }
		}

    /**
     * The method <code>newMeasurement</code> is called to add a measurement to the <code>measurementQueue</code>
     * 
     * @param sd
     *            A measurement to be added to the <code>measurementQueue</code>
     */
    public synchronized void newMeasurement(StorableData sd) {
        // Keeps only measurements for this distributor's radar and types, and wakes the handler
        // thread.
        if (sd.getRadarIndex() == radarIndex)
            // Subscribed to this radar
            for (int i = 0; i < dataTypes.length; i++)
                if (sd.getType() == dataTypes[i]) {
                    // add the measurement
                    measurementQueue.put(sd);
                    notifyAll();
                }
    }

    /**
     * This method is called by the Handler-Thread and handles processing of incomming measurement-objects based on the encoder.
     * 
     * @param sd
     *            The measurement to be processed
     */
    public synchronized void handleIncommingMeasurement(StorableData sd) {
        // With a heartbeat only the latest item per type is kept for the next pulse; without one
        // each item is sent at once.
        if (heartbeat != null)
            lastData.put(sd.getType() + "", sd);
        else
            transporter.transmit(encoder.encode(sd));
    }

    /**
     * This method is called by the Handler-Thread and handles processing of incomming data-objects based on the encoder.
     * 
     * @param sd
     *            The data to be processed
     */
    public synchronized void handleIncommingData(StorableData[] sd) {
        if (heartbeat != null) {
            for (int i = 0; i < sd.length; i++)
                lastData.put(sd[i].getType() + "", sd[i]);
        } else {
            String[] messages = encoder.encode(sd);
            for (int i = 0; i < messages.length; i++)
                transporter.transmit(messages[i]);
        }

    }

    /** The thread started by the method <code>start</code> is responsible for calling <code>handleIncommingMeasurement</code> and <code>handleIncommingData</code>. */
    public void start() {
        running = true;
        Thread th = new Thread() {
            public void run() {
                // The thread holds the monitor all the time except inside wait(), which releases
                // it. That is what allows newMeasurement and newData to enqueue and notify.
                synchronized (Distributor.this) {
                    while (running) {
                        
                        // Both queues are drained before waiting again, so a notify that arrives
                        // while data is being handled is not lost.
                        while(measurementQueue.isEmpty()==false){
                            handleIncommingMeasurement((StorableData) measurementQueue.pop());
                        }
                        while(dataQueue.isEmpty()==false){
                            try {
                                StorableData []sd= (StorableData [])dataQueue.remove();
                                handleIncommingData(sd);
                            } catch (Exception e) {
                                Logger.log(e);
                                
                            }
                            
                        } 
                        try {
                            Distributor.this.wait();
                        } catch (Exception e) {
                            Logger.logError(e);
                        }
                    }
                }
            }
        };
        // Low priority keeps distribution from competing with data acquisition threads.
        th.setPriority(Thread.MIN_PRIORITY + 2);
        th.setName(getClass().getName() + " " + id);
        th.start();
    }

    /** The measurement handling is stopped in the running thread by setting running boolean to false. */
    public void stop() {
        running = false;
    }

    /** This method adds a datastorage in the <code>dataQueue</code> only for the desired datatypes and radarindex. */

    public synchronized void newData(StorableData[] sd) {
        // Counts first to size the array exactly, then iterates a second time to fill it.
        TypeIterator it = new TypeIterator(sd, dataTypes);
        int count = 0;
        while (it.hasMoreData()) {
            StorableData data = it.nextData();
            if (data.getRadarIndex() == radarIndex)
                count++;
        }
        if (count > 0) {
            // Create information array
            StorableData[] d = new StorableData[count];
            it = new TypeIterator(sd, dataTypes);
            count = 0;
            while (it.hasMoreData()) {
                StorableData data = it.nextData();
                if (data.getRadarIndex() == radarIndex) {
                    d[count] = data;
                    count++;
                }
            }
            try {
                // The queue holds 100 entries; if add fails, the batch is logged and dropped.
                dataQueue.add(d);
            } catch (Exception e) {
                Logger.log(e);
            }
            notifyAll();
        }
    }

    /**
     * Returns the data types of the distributor
     * 
     * @return int[] types of data
     */
    public int[] getDataTypes() {
        return dataTypes;
    }

    /**
     * Returns the encoder used by the distributor
     * 
     * @return Encoder
     */
    public Encoder getEncoder() {
        return encoder;
    }

    /**
     * Returns the index of the distributor
     * 
     * @return int Index
     */
    public int getIndex() {
        return index;
    }

    /** Method to get the name of the distributor */
    public String getName() {
        return id;
    }

    /**
     * Returns the radar index number of the distributor.
     * 
     * @return int radarindex
     */
    public int getRadarIndex() {
        return radarIndex;
    }

}
