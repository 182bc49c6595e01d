/*
 * Replays water-level readings from a text file as radar measurements, one file line per heartbeat
 * pulse, and starts again from the top of the file when it reaches the end. initialize reads the
 * sample period, the radar number and the UDP port from RadarAdditionalSettings, and the file name
 * and column from RadarDriverProperties, then opens the file, so it must run before start, which
 * uses the port. Each pulse calls getNewMeasurements, which scales the chosen column by 100 and
 * moves the timestamp on by one period. The driver also answers radar-name requests that arrive
 * over UDP. The last 20 raw lines are kept in a ring buffer, and getReflectionDiagram(boolean)
 * returns them.
 */
package nl.dralevan.wgs.radar.driver;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.StringTokenizer;

import nl.dralevan.wgs.core.HeartbeatListener;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.radar.Driver;

/*
 * Dummy driver, replaying water level measurements from a DT2 file
 * Used for debuging and testing
 */
@SuppressWarnings("deprecation")
public class DummyDT2File extends Driver implements HeartbeatListener, UDPListener
{
	protected float mountingHeight = 0f;
	private float angle;
	protected int messageCounter = 0;

	public DummyDT2File()
	{
		// Instance field initialisers run before the constructor body, so defaultMeasurementTypes
		// is already filled here even though it is declared further down.
		measurementTypes = defaultMeasurementTypes;
		Logger.log("Nr of measurmeenttypes: " + measurementTypes.length);
	}

	public void configure(Configurator conf, int index) throws ModuleInitialisationError
	{
		super.configure(conf, index);
		Logger.log("Nr of measurmeenttypes: " + measurementTypes.length);
		mountingHeight = conf.getFloatValue("RadarHeight" + radarIndex);
		// The angle is optional: any failure reading it falls back to 0. The angle is only copied
		// into vector[1] of the spectral values.
		try
		{
			//Optional
			setVerticalAngle(conf.getFloatValue("RadarAngle" + radarIndex));
		} catch (Exception exc)
		{
			setVerticalAngle(0f);
		}
	}

	public void setVerticalAngle(float value)
	{
		Logger.log("Setting angle to:" + value);
		angle = value;
	}

	/**
	 * The lateness check is strict. For example, if the pulse was scheduled at 1000, it is now
	 * 1600 and the maximum tardiness is 500, the lateness of 600 is not below 500, so no line is
	 * read and the file position stays where it is.
	 */
	@Override
	public void pulse(long scheduledTime)
	{
		// drop the request when the trigger arrives too late
		if (System.currentTimeMillis() - scheduledTime < getMaxTardiness())
		{
			StorableData[] measurements = getNewMeasurements();
			for (int i = 0; i < measurements.length; i++)
				radar.handleMeasurement(measurements[i]);
		} else
		{
			Logger.log("Warning: measurement trigger too late, dropping request");
			Logger.log("Time: " + System.currentTimeMillis() + ", Scheduled: " + scheduledTime);
		}
	}

	@Override
	public void start()
	{
		// The receiver is looked up again for the port parsed in initialize, so initialize has to
		// come first.
		r = UDPReceiverPool.getInstance().getReceiver(port);

		Logger.log("Starting radar on config port: " + port + "," + radarIndex);
		heartbeat.addHeartbeatListener(this);
		heartbeat.start();
		Logger.log("              : " + r);
		r.addUDPListener(this);
	}

	@Override
	public void stop()
	{
		Logger.log("Stopping radar on config port: " + port + "," + radarIndex);

		// Only the listeners and the heartbeat are detached. The input file stays open, and
		// reading continues from the same line after the next start.
		r.removeUDPListener(this);

		heartbeat.removeHeartbeatListener(this);
		heartbeat.stop();
	}

	/*
	 * Initialize the radar from the configuration and open the input file
	 */
	public void initialize(Configurator conf) throws ModuleInitialisationError
	{
		// Timestamps start at the module start-up time and are advanced by D_PERIOD before each
		// sample, so the first sample is stamped start-up time plus one period.
		long instance = ModuleManager.getStartUpTime();
		long day = ((instance / 86400000) * 86400000);
		// set right time
		latestTimeStamp = instance;

		try
		{
			String tmp = conf.getProperty("RadarAdditionalSettings" + radarIndex);
			Logger.log("Additional: " + tmp);
			// Room is made for exactly three values. A fourth comma-separated value runs past the
			// array, and the outer catch turns that exception into a ModuleInitialisationError.
			String[] tokens = new String[3];
			StringTokenizer otk = new StringTokenizer(tmp, ",");
			int i = 0;
			while (otk.hasMoreTokens())
				tokens[i++] = otk.nextToken().trim();
			if (i < 3)
				throw new ModuleInitialisationError(
						"Expected: sample period, column (should be 1, 2 or 3), config port " + tmp);

			try
			{
				// The period is added to the double timestamp on every sample. For example,
				// "1000,1,5000" gives a step of 1000, name requests for Radar1 and UDP port 5000.
				D_PERIOD = Float.parseFloat(tokens[0]);
				radarNr = Integer.parseInt(tokens[1]);
				port = Integer.parseInt(tokens[2]);
			} catch (Exception exc)
			{
				throw new ModuleInitialisationError("Exception parsing radar settings: "
						+ exc.getMessage());
			}

			String driverProps = conf.getProperty("RadarDriverProperties" + radarIndex);
			otk = new StringTokenizer(driverProps, ",");
			i = 0;
			while (otk.hasMoreTokens())
				tokens[i++] = otk.nextToken().trim();
			if (i < 2)
				throw new ModuleInitialisationError("Expected: filename, radar nr" + driverProps);
			try
			{
				fileName = tokens[0];
				// The column is clamped to 0..2 because each data line is split into at most three
				// tokens. For example, 5 becomes 2 and -1 becomes 0. If parsing fails, the empty
				// catch leaves the previous column in place.
				column = Integer.parseInt(tokens[1]);
				if (column < 0)
					column = 0;
				if (column > 2)
					column = 2;
				Logger.log("DT2 file reading column: " + column);
			} catch (Exception exc)
			{
			}
			openFile();
		} catch (Exception exc)
		{
			throw new ModuleInitialisationError("Exception reading radar settings: "
					+ exc.getMessage());
		}

		r = UDPReceiverPool.getInstance().getReceiver(port);
	}

	@Override
	public void newUDPMessage(TimeStampedMessage m)
	{
		String header = null;
		String payload = m.getMessage();
		InetAddress address = m.getAddress();
		// This local port is the sender's port, which the reply goes back to. It shadows the field
		// that holds the listening port.
		int port = m.getPort();
		StringTokenizer tk = new StringTokenizer(payload, ";");
		if (tk.hasMoreTokens())
			header = tk.nextToken();
		if (tk.hasMoreTokens())
		{
			String meas = tk.nextToken();
			// Only an exact second token for this driver's radarNr is answered. Any other payload,
			// and any radarNr outside 0..2, returns without a reply.
			if (((radarNr == 0) && meas.equals("get Radar0 RadarName"))
					|| ((radarNr == 1) && meas.equals("get Radar1 RadarName"))
					|| ((radarNr == 2) && meas.equals("get Radar2 RadarName")))
			{
				// ignore, this is the string
			} else
				return;
			DatagramSocket socket;
			try
			{
				socket = new DatagramSocket();
			} catch (SocketException exc)
			{
				throw new RuntimeException("DummyDT2File: Socket initialization ERROR!!!");
			}
			// respond with dummy radar data
			Logger.log(radar.getName());
			// The first token of the request is echoed as the header. For example, "42;get Radar1
			// RadarName" with radarNr 1 gets the reply "42;radarname=" followed by the radar name.
			String msg = header + ";radarname=" + radar.getName();
			DatagramPacket dg = new DatagramPacket(msg.getBytes(), msg.length(), address, port);
			try
			{
				socket.send(dg);
			} catch (IOException exc)
			{
				Logger.log("DummyDT2File: ERROR sending UDP packet.");
			}
		}
	}

	/*
	 * Initializes input file
	 */
	private void openFile() throws ModuleInitialisationError
	{

		try
		{
			// A fresh reader is opened on every call. This happens once at initialisation and
			// again at each wraparound.
			readBuffer = new BufferedReader(new FileReader(fileName));

		} catch (Exception e)
		{
			Logger.logError(e);
			throw new ModuleInitialisationError("Could not initialize input file: " + e);
		}

	}

	private void closeFile()
	{

		try
		{
			readBuffer.close();
		} catch (Exception e)
		{
			Logger.logError(e);
		}

	}

	/*
	 * Unimplemented function
	 * 
	 * @see
	 * nl.dralevan.wgs.radar.Driver#executeCommand(java.lang.String)
	 */
	public String executeCommand(String cmd) throws IOException
	{
		return "Not implemented";
	}

	@Override
	public synchronized ReflectionDiagram getReflectionDiagram(float resolution)
	{
		return ReflectionDiagram.getInvalidReflectionDiagram();
	}

	protected boolean isAlive()
	{
		return true;
	}

	@Override
	public String getProperties()
	{
		// Returns the same "file,column" form that initialize parses from RadarDriverProperties.
		return fileName + "," + column;
	}

	protected String getSensorType()
	{
		return "File reader";
	}

	protected String getHardwareVersion()
	{
		return "1.0";
	}

	public String getAdditionalProperties()
	{
		// Returns the same three values, in the same order, that initialize parses from
		// RadarAdditionalSettings.
		String props = D_PERIOD + "," + radarNr + "," + port;

		Logger.log("props:" + props);
		return props;
	}

	protected StorableData[] getNewMeasurements()
	{
		latestTimeStamp += D_PERIOD;

		float maxReflection = Float.MAX_VALUE;
		String line = null;
		// parse data from file
		try
		{
			line = readBuffer.readLine();
			// repeat file from top once at end of file
			if (line == null)
			{
				closeFile();
				openFile();
				// After reopening, the first line of the file is used, so the replay loops
				// forever.
				line = readBuffer.readLine();
			}
			// use array on main level of dummy to dump messages
			messageBuffer[messageCounter] = line;
			// messageCounter always points at the oldest entry, which is the next one to be
			// overwritten.
			messageCounter = (messageCounter + 1) % MESSAGEBUFFERSIZE;

		} catch (Exception e)
		{
			Logger.logError(e);
		}

		StorableData[] sd = new StorableData[measurementTypes.length];

		StringTokenizer tk = new StringTokenizer(line);
		int i = 0;
		String tokens[] = new String[3];
		while (tk.hasMoreTokens())
			tokens[i++] = tk.nextToken().trim();
		// The chosen token is multiplied by 100. For example, the line "0.12 1.53 2.00" with
		// column 1 gives 153.
		maxReflection = Float.parseFloat(tokens[column]);
		maxReflection *= 100;

		// The output array has one slot per configured type. Slots for types other than 0 and 1010
		// stay null.
		for (int j = 0; j < measurementTypes.length; j++)
		{
			if (measurementTypes[j] == 0)
				sd[j] = new StorableValue(measurementTypes[j], maxReflection, radarIndex,
						(long) latestTimeStamp);
			if (measurementTypes[j] == 1010)
			{
				float[] vector = new float[10];

				vector[0] = mountingHeight;
				vector[1] = angle;
				vector[2] = maxReflection;
				vector[3] = 0;
				// Float.MAX_VALUE is passed through unchanged as the no-reading marker. Otherwise,
				// slots 4 and 5 hold the value minus 2000, for example 153 gives -1847.
				if (maxReflection == Float.MAX_VALUE)
				{
					vector[4] = maxReflection;
					vector[5] = maxReflection;
				} else
				{
					vector[4] = -(2000 - maxReflection);
					vector[5] = -(2000 - maxReflection);
				}
				vector[6] = 0; // No position
				vector[7] = 0; // No peakenergy
				vector[8] = 0; // No quality
				vector[9] = 0; // No validity

				sd[j] = new SpectralValue(measurementTypes[j], radarIndex, vector,
						(long) latestTimeStamp);
			}
		}
		return sd;
	}

	/* Measurement types produced by default */
	private int[] defaultMeasurementTypes =
	{ 0, 1010 };

	/* How often to perform measurement */
	private double D_PERIOD = 0;
	/* Record of the previous times a sample was returned */
	private double latestTimeStamp = 0;
	/* Reader for input file */
	private BufferedReader readBuffer;
	/* Name of the input file */
	private String fileName;
	/* Column in the file */
	private int column;
	/* 0, 1 or 2 to answer name requests for radar 0, 1 or 2 */
	private int radarNr;
	/* Port to listen for configuration requests on */
	private int port;

	private static final int MESSAGEBUFFERSIZE = 20;
	private String[] messageBuffer = new String[MESSAGEBUFFERSIZE];

	static int day = 0;

	private UDPReceiver r;

	/******************   REFLECTION DIAGRAM ***********************/
	public boolean hasReflectionDiagram()
	{
		return true;
	}

	public ReflectionDiagram getReflectionDiagram(boolean forceInvalid)
	{
		ReflectionDiagram rd = new DummyReflectionDiagram();
		String[] description = new String[MESSAGEBUFFERSIZE];
		for (int i = 0; i < MESSAGEBUFFERSIZE; i++)
			description[i] = messageBuffer[(i + messageCounter) % MESSAGEBUFFERSIZE];
		rd.setDescription(description);
		Logger.log("Raw sensor data:");
		Logger.log(description);
		return rd;
	}

	// DummyReflectionDiagram is no graph
	class DummyReflectionDiagram extends ReflectionDiagram
	{
		public DummyReflectionDiagram()
		{
			// The diagram marks itself valid but reports that it is not a graph, so it carries
			// only the raw lines set as its description.
			valid = true;
		}

		public boolean isGraph()
		{
			return false;
		}
	}
}
