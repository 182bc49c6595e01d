package nl.dralevan.wgs.radar.driver;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import nl.dralevan.util.BooleanLock;
import nl.dralevan.util.ObjectFIFO;
import nl.dralevan.wgs.core.HeartbeatListener;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.PositionalMeasurement;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.radar.Driver;
import nl.dralevan.wgs.util.SerialDriver;

/*
 * Description of MOSE-communication protocol:
 *  
 * All messages are in ASCII, all values are delimited by ',' (comma).
 * A message starts with a '$' (dollar) and ends with <CR><LF>.
 * The last field ends with '*hh', a hexadecimal XOR checksum calculated over
 * all ASCII characters between the '$' and the '*' (asterisk).
 */

public class MoseDriver extends Driver implements HeartbeatListener 
{
	private float mountingHeight = 0;
	private SerialDriver serialDriver;
	private static int timeToWaitBetweenPolling = 100;	// ms

	private Thread internalReceiverThread;
	private volatile boolean stopReceiverRequested;
	private BooleanLock suspendReceiverRequested;
	private int messageCounter = 0;
	private static final int MESSAGEBUFFERSIZE = 20;
	private static final int RECEIVEBUFFERSIZE = 4096;
	private static final int MEASUREMENTBUFFERSIZE = 16;
	private byte rdBuf[] = new byte[RECEIVEBUFFERSIZE];
	private int rdBufCurrentIndex = 0;
	private ObjectFIFO measurementBuffer = new ObjectFIFO(MEASUREMENTBUFFERSIZE);
	private String [] messageBuffer = new String[MESSAGEBUFFERSIZE];
	/**
	 * Assumed sensor-to-receipt delay in ms, used to back-date placeholder measurements when no
	 * real one is buffered.
	 */
	private long moseDelay = 256250;
	private long prevDelay = moseDelay;
	
	/**
	 * MAX_VALUE marks "no position received yet"; HF measurements carry it until a valid POS
	 * message arrives.
	 */
	private float lastLatitude = Float.MAX_VALUE;
	private float lastLongitude = Float.MAX_VALUE;
	private long lastMessageTime = 0;
	private long lastMeasurementTimeStamp = new Date().getTime() - moseDelay;
	
	private int[] defaultMeasurementTypes = { 0, 3 };
	
	public MoseDriver() 
	{
		super();
		measurementTypes = defaultMeasurementTypes;
		stopReceiverRequested = false;
		suspendReceiverRequested = new BooleanLock(true);
		Logger.log("Constructor");
		// The thread starts here but stays blocked until initialize() clears the suspend flag,
		// because the flag starts true and the serial driver does not exist yet.
		startReceiverThread();
	}

	@Override
	public void start() 
	{
		if (stopReceiverRequested)
		{
			try
			{
				internalReceiverThread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			stopReceiverRequested = false;
			startReceiverThread();
		}
		heartbeat.addHeartbeatListener(this);
		heartbeat.start();
	}
	
	@Override
	public void stop() 
	{
		heartbeat.removeHeartbeatListener(this);
		heartbeat.stop();
		stopReceiverRequested = true;
		internalReceiverThread.interrupt();
	}
	
	private void runReceiver()
	{
		while (!stopReceiverRequested)
		{
				try 
				{
					waitWhileReceiverSuspended();
					listenForData();
					Thread.sleep(timeToWaitBetweenPolling);
				} 
				catch (InterruptedException e)
				{
					// Restores the interrupt flag; the loop ends only through
					// stopReceiverRequested.
					Thread.currentThread().interrupt();
				}
		}
	}
	
	@Override
	public void pulse(long scheduledTime) 
	{
		// Measurements are produced only for pulses handled within the allowed tardiness; later
		// ones are logged and dropped without touching the buffer.
		if ((System.currentTimeMillis() - scheduledTime) < getMaxTardiness())
		{
			StorableValue value = getNewMeasurement();
			radar.handleMeasurement(value);
		}
		else
		{
			Logger.log("Warning: measurement trigger too late, dropping request");
			Logger.log("Time: "+System.currentTimeMillis()+", Scheduled: "+scheduledTime);
		}
	}

	@Override
	protected String getSensorType() 
	{
		return "Mose";
	}
	
	@Override
	protected String getHardwareVersion() 
	{
		return "Mose";
	}

	private void waitWhileReceiverSuspended() throws InterruptedException 
	{
		synchronized(suspendReceiverRequested)
		{
			if (suspendReceiverRequested.isTrue())
			{
				Logger.log("suspendRequested");
				// Waits with no timeout until resumeReceiverRequest() sets the flag false.
				suspendReceiverRequested.waitUntilFalse(0);
			}
		}
	}
	
	private void listenForData() throws InterruptedException 
	{
		try 
		{
			int nrBytesReceived = serialDriver.getComport().rxReadyCount();
			
			if (nrBytesReceived > 0) 
			{
				// Reads only as much as fits behind the unparsed tail; if the buffer is full
				// nothing is read.
				int nrBytesToRead = Math.min(nrBytesReceived,RECEIVEBUFFERSIZE-rdBufCurrentIndex);
				if (nrBytesToRead > 0) 
				{
					serialDriver.getComport().getData(rdBuf, rdBufCurrentIndex, (int) nrBytesToRead);
					rdBufCurrentIndex += nrBytesToRead;
				}
				
				String msg;
				int pos = 0;
				int posLastIncompleteMessage = -1;
				do
				{
					// Scans every '$' in the buffer; each complete message is handed to both
					// handlers, which each ignore types that are not theirs.
					if ((pos = findNextStartPos(pos)) != -1)
					{
						if ((msg = getMessage(pos)) != null)
						{
							messageBuffer[messageCounter] = msg;
							messageCounter = (messageCounter + 1) % MESSAGEBUFFERSIZE;
							try
							{
								handleHFMessage(msg);
								handlePOSMessage(msg);
							}
							catch (NumberFormatException e)
							{
								Logger.log("Malformed message ignored: |" + msg + "|");
							}
						}
						else
						{
							// Only the last incomplete message start is kept, so an earlier '$'
							// without CR LF before a later one is thrown away.
							posLastIncompleteMessage = pos;
						}
						// Restarting one past the '$' means a message is seen again from its inner
						// bytes only if they hold another '$'.
						pos++; //start searching for next $ at the next position
					}
				} while (pos!=-1);
				
				//move remaining bytes in buffer direct under startpos, posLastIncompleteMessage should contain the startPos (the '$')
				if (posLastIncompleteMessage != -1)
				{
					byte[] temp = new byte[rdBufCurrentIndex - posLastIncompleteMessage];
					System.arraycopy(rdBuf, posLastIncompleteMessage, temp, 0, rdBufCurrentIndex - posLastIncompleteMessage);
					System.arraycopy(temp, 0, rdBuf, 0, rdBufCurrentIndex - posLastIncompleteMessage);
					// Shifts the unfinished message to index 0 so its rest can be appended on the
					// next read; with no partial message the whole buffer is discarded.
					rdBufCurrentIndex -= posLastIncompleteMessage;
				}
				else
				{
					rdBufCurrentIndex = 0;
				}
			}
		}
		catch (IOException e) 
		{
			Logger.log(e.getMessage());
		}
	}
	
	/**
	 * Returns a message within the buffer, starting at startPos and the current rdBufCurrentIndex, if any
	 * @param startPos starting position, assumed to be the $ of the message
	 * @return String with the complete message or null if no message can be found between startPos and rdBufCurrentIndex
	 */
	private String getMessage(int startPos) 
	{
		boolean messageFound = false;
		
		int endPos = 0;
		int curIndex = startPos + 1;
		
		while ((curIndex < rdBufCurrentIndex))
		{
			// The end is the LF of a CR LF pair; a lone LF does not end a message.
			if ((rdBuf[curIndex] == 0x0A) && (rdBuf[curIndex - 1] == 0x0D))
			{
				endPos = curIndex;
				messageFound = true;
				break;
			}
			else
			{
				curIndex++;
			}
		}
		
		if (messageFound)
		{
			// Any complete frame, even one that later fails its checksum, keeps isAlive() true.
			lastMessageTime = new Date().getTime();
			// we have a full MOSE message
			// so create a new string, excluding the last 2 bytes <CR><LF>
			return new String(rdBuf, startPos, endPos - startPos - 1);
		}
		else 
		{
			// message is incomplete, so wait for the next part to arrive
			return null;
		}
	}

	@Override
	protected boolean isAlive() 
	{
		long currentTime = new Date().getTime();

		// Counts as alive for 3 s after the last complete message.
		if (currentTime < lastMessageTime + 3000) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}
	
	
	/**
	 * Returns the position of the next $ in the message buffer which starts at startIndex
	 * @param startIndex start index to start searching
	 * @return Position of $ or -1 if not found
	 */
	private int findNextStartPos(int startIndex) 
	{
		boolean startOfMessageFound = false;
		
		int curIndex = startIndex;
		
		// find the opening '$'
		while (curIndex < rdBufCurrentIndex) 
		{
			if (rdBuf[curIndex] == '$') 
			{
				startOfMessageFound = true;
				break;
			}
			else
			{
				curIndex++;
			}
		}
		
		if (startOfMessageFound)
		{
			return curIndex;
		}
		else 
		{
			// no $ found
			return -1;
		}
	}

	/**
	 * Calculates the XOR checksum of a $..* sentence as defined in the NMEA protocol 
	 * @param msg sentence of the form $..,..,...,.,..,..,..,..*hh
	 * @return checksum value, only using the bottom 8 bits
	 */
	private int calcChecksum(String msg) 
	{
		int checksum = 0;
		int start = 1;
		// The XOR covers the characters after the leading '$' and before the last '*'.
		int end = msg.lastIndexOf('*');

		for (int i = start; i < end; i++) 
		{
			checksum ^= msg.charAt(i);
		}
		return checksum;
	}

	private void handlePOSMessage(String msg) 
	{
		String[] parts = getTokens(msg, ',');

		// A POS sentence has exactly 17 comma fields with "POS" as the second; anything else is
		// ignored here.
		if ((parts.length == 17) && (parts[1].equals("POS"))) 
		{
			// The checksum is two hex digits and must match the end of the field.
			String checksum = String.format("*%02x", calcChecksum(msg));

			if (!parts[16].toLowerCase().endsWith(checksum))
			{
				Logger.log("POS Message NOT ok:");
				Logger.log("|" + msg + "|");
				Logger.log("|" + parts[16] + "|" + checksum + "|");

				return;
			}

			/* 
			 * convert platform position to decimal format:
			 * degrees + minutes / 60, with a leading minus sign for S and W.
			 */
			float lat = (Integer.parseInt(parts[8]) + Float.parseFloat(parts[9])/60.0f);
			float lon = (Integer.parseInt(parts[11]) + Float.parseFloat(parts[12])/60.0f);
			
			if (parts[10].equalsIgnoreCase("S"))
			{
				lat = -lat;
			}
			if (parts[13].equalsIgnoreCase("W"))
			{
				lon = -lon;
			}
			
			lastLatitude = lat;
			lastLongitude = lon;
		}
	}
	
	
	private void handleHFMessage(String msg) 
	{
		long receivedTime = new Date().getTime();
		String[] parts = getTokens(msg, ',');

		// HF sentences have exactly 13 fields with "HF" in the third.
		if ((parts.length == 13) && (parts[2].equals("HF"))) 
		{
			// The last field must equal "0*" followed by the two-digit checksum, compared ignoring
			// case.
			String checksum = String.format("0*%02x", calcChecksum(msg));

			if (!parts[12].equalsIgnoreCase(checksum)) 
			{
				Logger.log("HF Message NOT ok:");
				Logger.log("|" + msg + "|");
				Logger.log("|" + parts[12] + "|" + checksum + "|");

				return;
			}

			// Two-digit year taken as 20xx; the month moves to the Calendar range 0-11.
			int year = 2000 + Integer.parseInt(parts[3]);
			int month = Integer.parseInt(parts[4]) - 1;
			int day = Integer.parseInt(parts[5]);
			int hour = Integer.parseInt(parts[6]);
			int minute = Integer.parseInt(parts[7]);
			float seconds = Float.parseFloat(parts[8]);
			int wholeSeconds = (int) seconds;
			int milliSeconds = (int) (1000.0f * (seconds - wholeSeconds));

			// Reflection and both velocities are scaled by 100 before use.
			float reflection = 100.0f * Float.parseFloat(parts[9]);

			float velocity0 = 100.0f * Float.parseFloat(parts[10]);
			float velocity1 = 100.0f * Float.parseFloat(parts[11]);
			
			// Build time stamp
			GregorianCalendar cal = new GregorianCalendar();
			// Uses the default time zone of the JVM for the sensor time.
			cal.set(year, month, day, hour, minute, wholeSeconds);
			cal.set(Calendar.MILLISECOND, milliSeconds);

			long timeStamp = cal.getTime().getTime();
						
			PositionalMeasurement posValue;
			// The position is the last one received, which may lag the HF time or still be
			// MAX_VALUE.
			posValue = new PositionalMeasurement(reflection,lastLongitude,lastLatitude,radarIndex,timeStamp);
			
			// Stored for the heartbeat pulse and also sent straight to the radar as a spectral
			// value below.
			storeMeasurement(posValue);
			
			Logger.log("Delay incoming message = " + (receivedTime - timeStamp));
			
			//just send both velocities
			float[] floatyndata = new float[3];
			floatyndata[0] = reflection; 
			floatyndata[1] = velocity0;
			floatyndata[2] = velocity1;
			
			SpectralValue value = new SpectralValue(3, radarIndex, floatyndata, timeStamp);
			
			radar.handleMeasurement(value);
		}
	}
	
	private void storeMeasurement(PositionalMeasurement posValue) 
	{
		try 
		{
			synchronized (measurementBuffer) 
			{
				if (!measurementBuffer.isFull()) 
				{
					measurementBuffer.add(posValue);
				}
				else 
				{
					Logger.log("Mose is generating measurements too fast: buffer full, dropping measurement");
					// When full the oldest entry is dropped so the newest is always kept.
					measurementBuffer.remove();
					measurementBuffer.add(posValue);
				}
			}
		} 
		catch (InterruptedException e) 
		{
			Thread.currentThread().interrupt();
		}
	}

	private String[] getTokens(String str, char separator) 
	{
		int nrTokens = 0;

		// Count number of fields to create array
		for (int i = 0; i < str.length(); i++) 
		{
			if (str.charAt(i) == separator) 
			{
				nrTokens++;
			}
		}

		// Fields equal separators plus one, so empty fields between adjacent commas are kept as
		// "".
		String[] sts = new String[nrTokens + 1];
		int startPos = 0;
		int tokenIndex = 0;

		int i = 0;
		while ((i = str.indexOf(separator, startPos)) != -1) 
		{
			sts[tokenIndex] = str.substring(startPos, i);
			startPos = i + 1;
			tokenIndex++;
		}
		sts[tokenIndex] = str.substring(startPos);

		return sts;
	}

	@Override
	public void initialize(Configurator config) throws ModuleInitialisationError 
	{
		// Always "0"; the null check and parse fallback below never change the result.
		String heightInMeters = "0";
		
		if (heightInMeters != null) 
		{
			try 
			{
				mountingHeight = Float.parseFloat(heightInMeters);
			} 
			catch (NumberFormatException e) 
			{
				Logger.log("Value for radar height not valid: " + heightInMeters + ". Zero assumed.");
				mountingHeight = 0;
			}
		}

		Logger.log("Suspending receiver");
		// Holds the receiver until the serial port is set up, since listenForData uses
		// serialDriver.
		suspendReceiverRequest();

		if (serialDriver == null) 
		{
			serialDriver = new SerialDriver();
		}

		try 
		{			
			String initString = config.getProperty("RadarDriverProperties" + radarIndex);
			
			serialDriver.initialize(initString);
		} 
		catch (Exception e) 
		{
			Logger.log(e);
			// The receiver stays suspended when port setup fails.
			throw new ModuleInitialisationError("Error initialising display serial port");
		}
		
		Logger.log("Resuming receiver");
		resumeReceiverRequest();
	}
	
	private void suspendReceiverRequest() 
	{
		suspendReceiverRequested.setValue(true);
	}
	
	private void resumeReceiverRequest() 
	{
		suspendReceiverRequested.setValue(false);
	}

	private void startReceiverThread() 
	{
		Runnable task = new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					runReceiver();
				} 
				catch (Exception e) 
				{
					// We can't do anything anymore
				}
			}
		};
		
		Logger.log("Starting receiver");
		internalReceiverThread = new Thread(task);
		internalReceiverThread.start();
	}
	

	private StorableValue getNewMeasurement() 
	{
		long timeStamp = new Date().getTime();
		long newDelay = moseDelay;

		if (!measurementBuffer.isEmpty()) 
		{
			try 
			{
				PositionalMeasurement measurement = (PositionalMeasurement) measurementBuffer.remove();
				// Records how old the delivered measurement is; that age is used to back-date the
				// next placeholder.
				newDelay = timeStamp - measurement.getTimeStamp();
				Logger.log("Difference timestamps: "+(measurement.getTimeStamp() - lastMeasurementTimeStamp));
				lastMeasurementTimeStamp = measurement.getTimeStamp();
				prevDelay = newDelay;

				Logger.log("Mose driver returning measurement time: "+measurement.getTimeStamp()+", bufsize: "+measurementBuffer.getSize());
				return measurement;
			} 
			catch (InterruptedException e) 
			{
				// interrupted while taking from the buffer, so return an invalid record instead
				Logger.log("MoseDriver interrupted, buffer has changed");
				Thread.currentThread().interrupt();
				
				Logger.log("Difference timestamps: "+(timeStamp - prevDelay - lastMeasurementTimeStamp));
				// Placeholder timestamp is now minus the last known delay; prevDelay then resets
				// to moseDelay.
				lastMeasurementTimeStamp = timeStamp - prevDelay;
				Logger.log("Invalid mose measurement"); // Log only when no valid mose measurements are obtained
				prevDelay = newDelay;

				Logger.log("Mose driver returning measurement time: "+lastMeasurementTimeStamp);
				// A record with all values MAX_VALUE stands for "no valid measurement".
				return new PositionalMeasurement(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, radarIndex, lastMeasurementTimeStamp);
			}
		} 
		else 
		{
			// No measurement available, so generate an invalid estimate
			Logger.log("Difference timestamps: "+(timeStamp - prevDelay - lastMeasurementTimeStamp));
			lastMeasurementTimeStamp = timeStamp - prevDelay;
			Logger.log("Buffer empty, sending invalid mose measurement");
			prevDelay = newDelay;
			
			Logger.log("Mose driver returning measurement time: "+lastMeasurementTimeStamp);
			return new PositionalMeasurement(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, radarIndex, lastMeasurementTimeStamp);
		}
	}

	/**
	 * Returns height of reflection of object in meters, based on the mounting height of the radar
	 * and the height reported by the object.
	 * @param objectHeight Height above the radar reported by the object
	 * @return Height in meters
	 */
	private float getCalculatedHeight(float objectHeight) 
	{
		// The reported height is measured from the radar downward, hence the subtraction.
		return mountingHeight - objectHeight;	
	}

////////////////////////// ReflectionDiagram /////////////////////
	
	class MoseReflectionDiagram extends ReflectionDiagram
	{
		public MoseReflectionDiagram()
		{
			super();
			
			valid = true;
		}
	
		@Override
		public boolean isGraph()
		{
			return false;
		}
		
	}

	@Override
	public boolean hasReflectionDiagram()
	{
		return true;
	}
	
	@Override
	public ReflectionDiagram getReflectionDiagram(float distance)
	{
		// The distance is ignored; the diagram always lists recent raw messages.
		return getReflectionDiagram(true);
	}
	
	@Override
	public ReflectionDiagram getReflectionDiagram(boolean autoGenerated)
	{
		String[] eval;
		
		ReflectionDiagram reflectionDiagram = new MoseReflectionDiagram();
		eval = new String[MESSAGEBUFFERSIZE];

		for (int i = 0; i < MESSAGEBUFFERSIZE; i++) 
		{
			// Starting at messageCounter gives the oldest of the last 20 messages first; entries
			// are null until that many have arrived.
			eval[i] = messageBuffer[(i + messageCounter) % MESSAGEBUFFERSIZE];
		}
		reflectionDiagram.setDescription(eval);
		return reflectionDiagram;
	}


	@Override
	public String executeCommand(String command) throws Exception 
	{
		return null;
	}
	
	@Override
	public String getProperties()
	{
		// Throws NullPointerException if called before initialize() has created the serial driver.
		return serialDriver.getProperties();
	}
	
	@Override
	public String getAdditionalProperties() 
	{
		return null;
	}
}
