/*
 * Replays heave records from a file, one record line per heartbeat pulse, and stops producing data
 * at the end of the file. Lines starting with "#" are skipped, except "#date:" lines, whose eight
 * digits give a start-of-day time. Data lines hold a time offset and a value. When no period is
 * configured, each sample is stamped with the start of day plus the offset. Otherwise the stamp
 * advances by the period from module start-up. Type-0 samples pass through the preprocessor before
 * pulse hands them to the radar.
 */
package nl.dralevan.wgs.radar.driver;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.GregorianCalendar;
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

/**
 * Dummy radar driver, replaying heave measurements from a file. Used for
 * debuging and testing
 * 
 * 
 */
@SuppressWarnings("deprecation")
public class DummyHeaveFile extends Driver implements HeartbeatListener
{
	protected float mountingHeight = 0f;
	private float angle;
	private float angleCorrection;

	public DummyHeaveFile()
	{
		measurementTypes = defaultMeasurementTypes;
	}

	@Override
	public void configure(Configurator conf, int index) throws ModuleInitialisationError
	{
		super.configure(conf, index);
		mountingHeight = conf.getFloatValue("RadarHeight" + radarIndex);
		try
		{
			// Optional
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
		// The angle is converted from degrees to radians before taking the cosine. For example, 60
		// degrees gives a correction of 0.5, and 0 degrees gives 1.
		angleCorrection = (float) Math.cos(Math.PI * value / 180);
		Logger.log("Setting angle correction to:" + angleCorrection);
	}

	@Override
	public void pulse(long scheduledTime)
	{
		// drop the request when the trigger arrives too late
		if (System.currentTimeMillis() - scheduledTime < getMaxTardiness())
		{
			StorableData[] measurements = getNewMeasurements();
			// getNewMeasurements returns null at end of file, on a parse error, or when the
			// timestamp works out to 0. In those cases the pulse delivers nothing.
			if (measurements != null)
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
		heartbeat.addHeartbeatListener(this);
		heartbeat.start();
	}

	@Override
	public void stop()
	{
		heartbeat.removeHeartbeatListener(this);
		heartbeat.stop();
	}

	/*
	 * Initialize the radar from the configuration and open the input file
	 */
	public void initialize(Configurator conf) throws ModuleInitialisationError
	{
		// The start-up time is used only when a period is configured. Otherwise each timestamp is
		// replaced by the start of day plus the offset.
		long instance = ModuleManager.getStartUpTime();
		long day = ((instance / 86400000) * 86400000);
		// set right time
		latestTimeStamp = instance;
		try
		{
			String tmp = conf.getProperty("RadarAdditionalSettings" + radarIndex);
			Logger.log("Additional: " + tmp);
			// The period must be set before openFile runs, because openFile parses the header
			// "#date:" only when the period is 0. A missing or unparsable value selects the file's
			// own timestamps.
			D_PERIOD = conf.getFloatValue("RadarAdditionalSettings" + radarIndex);
		} catch (Exception exc)
		{
			D_PERIOD = 0;
			Logger.log("No period specified, using original timestamps");
		}
		fileName = conf.getProperty("RadarDriverProperties" + radarIndex);
		openFile();
	}

	/*
	 * Initializes input file
	 */
	private void openFile() throws ModuleInitialisationError
	{
		try
		{
			readBuffer = new BufferedReader(new FileReader(fileName));
			// skip header lines, taking the start day from #date:
			String line;
			while (((line = readBuffer.readLine()) != null) && line.startsWith("#"))
			{
				if (D_PERIOD == 0 && line.startsWith("#date:"))
				{
					try
					{
						String tmp = line.substring(6);
						int year = Integer.parseInt(tmp.substring(0, 4));
						int month = Integer.parseInt(tmp.substring(4, 6));
						int date = Integer.parseInt(tmp.substring(6, 8));
						GregorianCalendar c = new GregorianCalendar();
						c.clear();
						// clear() zeroes every unset field, so the time is local midnight of the
						// parsed day. The month is reduced by one because Calendar months count
						// from 0.
						c.set(year, month - 1, date, 0, 0, 0);
						startDay = c.getTime().getTime();
						Logger.log("Day start: " + startDay);
					} catch (Exception exc)
					{
						Logger.log("Could not parse date from file");
					}
				}
			}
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
	 * @see nl.dralevan.wgs.radar.Driver#executeCommand(java.lang.String)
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

	public String getProperties()
	{
		return fileName;
	}

	protected String getSensorType()
	{
		return "Heave file reader";
	}

	protected String getHardwareVersion()
	{
		return "1.0";
	}

	public String getAdditionalProperties()
	{
		String props = "";
		if (D_PERIOD != 0)
			props += D_PERIOD;

		Logger.log("props:" + props);
		return props;
	}

	protected StorableData[] getNewMeasurements()
	{
		long delta = 0;
		float record = Float.MAX_VALUE;
		try
		{
			String line = readBuffer.readLine();
			// Unlike the DT2 replay, the file is not reopened at its end. Every later pulse gets
			// null.
			if (line == null)
				return null;
			// A "#date:" line in the middle of the file resets the day, but it still produces a
			// sample. The value stays Float.MAX_VALUE and the offset stays 0, so with no period
			// the sample is stamped at the new start of day.
			if (line.startsWith("#date:"))
			{
				String tmp = line.substring(6);
				int year = Integer.parseInt(tmp.substring(0, 4));
				int month = Integer.parseInt(tmp.substring(4, 6));
				int date = Integer.parseInt(tmp.substring(6, 8));
				GregorianCalendar c = new GregorianCalendar();
				c.clear();
				c.set(year, month - 1, date, 0, 0, 0);
				startDay = c.getTime().getTime();
				Logger.log("Day start: " + startDay);
			} else if (line.startsWith("#"))
			{
			} else
			{
				// Tokens may be separated by commas, semicolons, spaces or tabs. For example,
				// "3600000;1.25" gives an offset of 3600000 and a value of 1.25. Unlike the DT2
				// replay, the value is not scaled.
				StringTokenizer tk = new StringTokenizer(line, ",; \t");
				delta = Long.parseLong(tk.nextToken());
				record = Float.parseFloat(tk.nextToken());
			}
			// NaN is mapped to Float.MAX_VALUE, the marker that the spectral branch treats as no
			// reading.
			if (Float.isNaN(record))
				record = Float.MAX_VALUE;
		} catch (Exception e)
		{
			Logger.logError(e);
			return null;
		}

		if (D_PERIOD != 0)
			latestTimeStamp += D_PERIOD;
		else
			latestTimeStamp = startDay + delta;
		// A zero timestamp happens when no period is set and no date was read before an offset of
		// 0. Such a sample is discarded.
		if (latestTimeStamp == 0)
			return null;
		StorableData[] sd = new StorableData[measurementTypes.length];
		for (int j = 0; j < measurementTypes.length; j++)
		{
			if (measurementTypes[j] == 0)
			{
				StorableValue value = new StorableValue(measurementTypes[j], record, radarIndex,
						(long) latestTimeStamp);
				// Only type-0 values go through the preprocessor. Spectral values are built
				// directly from the raw record.
				preprocessor.processSample(value);
				sd[j] = value;
			}
			if (measurementTypes[j] == 1010)
			{
				float[] vector = new float[10];

				vector[0] = mountingHeight;
				vector[1] = angle;
				vector[2] = record;
				vector[3] = 0;
				// Float.MAX_VALUE passes through unchanged as the no-reading marker. Otherwise,
				// slots 4 and 5 hold the record minus 2000, for example 1.25 gives -1998.75.
				if (record == Float.MAX_VALUE)
				{
					vector[4] = record;
					vector[5] = record;
				} else
				{
					vector[4] = -(2000 - record);
					vector[5] = -(2000 - record);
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
	{ 0 };

	/* How often to perform measurement */
	private double D_PERIOD = 0;
	/* Record of the previous times a sample was returned */
	private double latestTimeStamp = 0;
	/* Start day */
	private long startDay = 0;
	/* Reader for input file */
	private BufferedReader readBuffer;
	/* Name of the input file */
	private String fileName;

	static int day = 0;

	/******************* REFLECTION DIAGRAM ***********************/
	public boolean hasReflectionDiagram()
	{
		return true;
	}

	/**
	 * Returns the default diagram, whereas the float overload above returns an invalid one.
	 */
	public ReflectionDiagram getReflectionDiagram(boolean forceInvalid)
	{
		return ReflectionDiagram.getDefaultReflectionDiagram();
	}

	protected String receiveAnswer(byte[] answer)
	{
		return "";
	}
}
