/*
 * Forwards measurements and processed data for one radar to one destination, encoding them with an
 * Encoder and sending them with a Transporter chosen from the address. The callbacks
 * newMeasurement and newData only queue matching items and wake a worker thread. The worker drains
 * the queues under the object's lock. It either sends each item at once or, when a heartbeat
 * period is set, keeps the latest item per type for the heartbeat pulse to encode and send. Calls
 * go in order: construction, then initialize, which sets up encoder, transporter, listeners and
 * worker, then deInitialize to undo them.
 */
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

public class Distributor implements MeasurementListener, DataListener, ConfiguratorStrings {
	private Transporter transporter;
	private Encoder encoder;
	private int[] dataTypes;
	private String address;
	private String id;
	private int radarIndex;
	private int index;
	private Heartbeat heartbeat;
	private FIFOQueue measurementQueue;
	/**
	 * Latest item per data type, keyed by the type number as a string; only filled when a
	 * heartbeat is configured.
	 */
	private Hashtable lastData = new Hashtable();
	private SimpleDateFormat sirimDateTimeFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
	private SimpleDateFormat sirimDayFormat = new SimpleDateFormat("D");

	/**
	 * Holds whole StorableData[] batches from newData, while measurementQueue holds single items
	 * from newMeasurement.
	 */
	private ObjectFIFO dataQueue;
	private boolean running = false;

	/**
	 * The name is the decimal form of the index, e.g. index 7 gives "7", and it is the suffix of
	 * every configuration key read in initialize.
	 */
	public Distributor(int index) {
		this.index = index;
		id = "" + this.index;
	}

	/**
	 * Reads the settings saved by DistributionModule.storeDistributor. A missing
	 * DistributorHeartbeat means no heartbeat; otherwise the value is a number of minutes. Any
	 * failure in the second initialize is rethrown as ModuleInitialisationError without the
	 * original exception.
	 */
	public void initialize(Configurator configurator) throws ModuleInitialisationError {
		String addr = configurator.getProperty("DistributorAddress"	+ id);
		String radarid = configurator.getProperty("DistributorRadar"	+ id);
		String fmt = configurator.getProperty("DistributorProtocol" + id);
		String datatype = configurator.getProperty("DistributorData"	+ id);

		String heartbeat = configurator	.getProperty("DistributorHeartbeat" + id);
		long period = 0; // 0 = no heartbeat
		if (heartbeat == null) {
			Logger.log("No heartbeat");
		} else
			period = Long.parseLong(heartbeat);

		int[] StorableData_types = StorableData.toDataIndexArray(datatype);
		int radarIndex = ModuleManager.getRadarModule().getRadarIndexByName(radarid);
		if (radarIndex == -1)
			throw new ModuleInitialisationError("Unknown radar name \""	+ radarid + "\" for Dataprocessor nr " + this.id);
		try {
			initialize(addr, StorableData_types, fmt, period, radarIndex);
		} catch (Exception e) {
			throw new ModuleInitialisationError("Error initializing subscription: "
					+ addr	+ ", " + fmt + ", " + radarid	+ ", " + getPeriod()	+ ", " + datatype);
		}
	}

	/**
	 * Listeners are registered only after the encoder and transporter exist. start launches the
	 * worker last, so items queued by early callbacks wait until setup is complete.
	 */
	public void initialize(String address, int[] StorableData_types, String protocol, long hb_minutes, int radarIndex) throws Exception {
		String encoder_str = protocol;
		this.address = address.toUpperCase();
		ModuleManager.getRadarModule();
		this.radarIndex = radarIndex;
		this.dataTypes = StorableData_types;
		// Minutes are converted to milliseconds, so 5 minutes gives a period of 300000.
		if (hb_minutes > 0) {
			Logger.log("Creating Heartbeat " + hb_minutes * 60 * 1000);
			heartbeat = new DefaultHeartbeat(1000 * 60 * hb_minutes, 5, 0);
			heartbeat.addHeartbeatListener(new HeartbeatListener() {
				public void pulse(long timestamp) {
					sendMostRecentMessage(timestamp);
				}
			});
			heartbeat.start();
		} else {
			Logger.log("Not creating Heartbeat");
		}
		measurementQueue = new FIFOQueue();
		dataQueue = new ObjectFIFO(100);
		// Short names map to classes in this package. The named class must have a public
		// no-argument constructor and implement Encoder, or newInstance or the cast throws.
		if (protocol.equals("dralevan"))
			encoder_str = "nl.dralevan.wgs.distribution.DralevanEncoder";
		else if (protocol.equals("sesam"))
			encoder_str = "nl.dralevan.wgs.distribution.SESAMEncoder";
		else if (protocol.equals("kma"))
			encoder_str = "nl.dralevan.wgs.distribution.KMAEncoder";
		else if (protocol.equals("fgti"))
			encoder_str = "nl.dralevan.wgs.distribution.FGTIEncoder";
		else if (protocol.equals("aegir"))
			encoder_str = "nl.dralevan.wgs.distribution.AegirEncoder";
		else if (protocol.equals("sirim"))
			encoder_str = "nl.dralevan.wgs.distribution.SirimEncoder";
		// any other protocol value is taken as a fully qualified encoder class name
		encoder = (Encoder) Class.forName(encoder_str).newInstance();
		transporter = createTransporter(this.address);
		transporter.initialize(this.address);
		// The module is registered once, not once per type, if any requested type is a
		// measurement. The next loop does the same for parameters through the data processing
		// module.
		for (int idx = 0; idx < this.dataTypes.length; idx++) {
			if (StorableData.isMeasurement(this.dataTypes[idx])) {
				ModuleManager.getRadarModule().addMeasurementListener(this);
				break;
			}
		}
		for (int idx = 0; idx < this.dataTypes.length; idx++) {
			if (StorableData.isParameter(this.dataTypes[idx])) {
				ModuleManager.getDataProcessingModule().addDataListener(this);
				break;
			}
		}
		start();
	}

	/** create a UDPTransporter or com transporter for the (upper case) address, not yet initialized */
	public static Transporter createTransporter(String address) {
		// The address was upper-cased in initialize, so "com1" also selects the serial
		// transporter. Every other address, including an empty one, gets a UDPTransporter.
		if (address.startsWith("COM"))
			return new COMTransporter();
		else
			return new UDPTransporter();
	}

	public void deInitialize() {
		for (int idx = 0; idx < dataTypes.length; idx++) {
			if (StorableData.isMeasurement(dataTypes[idx])) {
				ModuleManager.getRadarModule().removeMeasurementListener(this);
				break;
			}
		}
		for (int idx = 0; idx < dataTypes.length; idx++) {
			if (StorableData.isParameter(dataTypes[idx])) {
				ModuleManager.getDataProcessingModule()	.removeDataListener(this);
				break;
			}
		}
		// The worker thread is woken here so that it sees
		// running is false.
		synchronized (this) {
			running = false;
			notifyAll();
		}
		// The transporter is closed after the worker is signalled; the worker leaves its loop only
		// once it gets the lock back.
		transporter.deInitialize();
		if (heartbeat != null)
			heartbeat.stop();
	}

	/**
	 * Runs on each heartbeat pulse. Every stored item gets its timestamp overwritten with the
	 * pulse time, so the same objects are resent with fresh times until newer data replaces them.
	 * The array order follows Hashtable enumeration and is unspecified, which matters for encoders
	 * such as AegirEncoder that inspect the first element. Sending happens after the lock is
	 * released, so callbacks and the worker do not wait on the transport.
	 */
	private void sendMostRecentMessage(long timestamp) {
		Enumeration enumer = lastData.keys();
		String[] encoded_str = null;
		synchronized (this) {
			Logger.log("size:" + lastData.size());
			if (lastData.size() > 0) {
				int idx = 0;
				StorableData[] storableData = new StorableData[lastData.size()];
				while (enumer.hasMoreElements()) {
					String key = (String) enumer.nextElement();
					StorableData orig = (StorableData) lastData.get(key);
					orig.setTimeStamp(timestamp);
					storableData[idx++] = orig;
				}
				encoded_str = encoder.encode(storableData);
			}
		}
		// send this data
		if (encoded_str != null) {
			for (int idx=0;idx<encoded_str.length;idx++)
			transporter.transmit(encoded_str[idx]);
		}
	}

	public String getAddress() {
		return address;
	}

	public long getPeriod() {
		if (heartbeat == null)
			return 0;
		// The heartbeat keeps its period in milliseconds; dividing by 60000 gives minutes again,
		// e.g. 300000 becomes 5.
		return heartbeat.getPeriod() / (1000 * 60);
	}

	/**
	 * Other radars are ignored. A type listed twice in dataTypes is queued twice, because the loop
	 * does not stop at the first match.
	 */
	public synchronized void newMeasurement(StorableData dinternal_str) {
		if (dinternal_str.getRadarIndex() != radarIndex)
			return;
		for (int idx = 0; idx < dataTypes.length; idx++) {
			if (dinternal_str.getType() == dataTypes[idx]) {
				measurementQueue.put(dinternal_str);
				notifyAll();
			}
		}
	}

	/**
	 * Runs on the worker thread. With a heartbeat, a newer item of the same type replaces the
	 * stored one and nothing is sent now.
	 */
	public synchronized void handleIncommingMeasurement(StorableData obj) {
		// store this measurement in the internal map if this is a heartbeat
		// transport.
		if (heartbeat != null) {
			lastData.put("" + obj.getType(), obj);
		} else {
			transporter.transmit(encoder.encode(obj));
		}
	}

	public synchronized void handleIncommingData(StorableData[] objs) {
		// store this measurement in the internal map if this is a heartbeat
		// transport.
		if (heartbeat != null) {
			for (int idx = 0; idx < objs.length; idx++) {
				lastData.put("" + objs[idx].getType(), objs[idx]);
			}
		} else {
			String[] encoded = encoder.encode(objs);
			for(int idx=0;idx<encoded.length;idx++)
			transporter.transmit(encoded[idx]);
		}
	}

	/**
	 * The worker holds the lock while draining and releases it only inside wait, so synchronized
	 * callbacks block until the queues are empty. On each wake-up, measurements are drained before
	 * data batches. An exception from a data batch is logged and the loop goes on.
	 */
	public void start() {
		running = true;
		Thread t = new Thread() {
			public void run() {
				synchronized (Distributor.this) {
					while (running) {
						// handle queue
						while (!measurementQueue.isEmpty()) {
							handleIncommingMeasurement((StorableData) measurementQueue.pop());
						}
						while (!dataQueue.isEmpty()) {
							try {
								handleIncommingData((StorableData[]) dataQueue.remove());
							} catch (Exception ex) {
								Logger.log(ex);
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
		// The thread is named after the class plus the id, e.g.
		// "nl.dralevan.wgs.distribution.Distributor 3".
		t.setPriority(Thread.MAX_PRIORITY);
		t.setName(this.getClass().getName() + " " + id);
		t.start();
	}

	/**
	 * Only clears the flag and does not notify, so the worker exits after its next wake-up;
	 * deInitialize also notifies.
	 */
	public void stop() {
		running = false;
	}

	/**
	 * Two passes over the same TypeIterator input: the first counts items from this radar to size
	 * the array, and the second fills it. If none match, nothing is queued and the worker is not
	 * woken.
	 */
	public synchronized void newData(StorableData[] dobj) {
		TypeIterator it = new TypeIterator(dobj, dataTypes);
		// filter on radarIndex
		int num = 0;
		while (it.hasMoreData()) {
			StorableData data = (StorableData) it.nextData();
			if (data.getRadarIndex() == radarIndex)
				num++;
		}
		if (num > 0) {
			StorableData[] sobj = new StorableData[num];
			TypeIterator it2 = new TypeIterator(dobj, dataTypes);
			num = 0;
			while (it2.hasMoreData()) {
				StorableData data = (StorableData) it2.nextData();
				if (data.getRadarIndex() == radarIndex) {
					sobj[num] = data;
					num++;
				}
			}
			try {
				// An exception from add is logged, and the worker is notified anyway.
				dataQueue.add(sobj);
			} catch (Exception ex) {
				Logger.log(ex);
			}
			notifyAll();
		}
	}

	/**
	 * Returns the internal array itself; DistributionModule reads it when saving settings.
	 */
	public int[] getDataTypes() {
		return dataTypes;
	}

	public Encoder getEncoder() {
		return encoder;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return id;
	}

	public int getRadarIndex() {
		return radarIndex;
	}
}
