package nl.dralevan.wgs.dataprocessor;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.data.TypeIterator;

/**
 * Turns raw type 0 samples into tide parameters 144, 147, 148, 149 and 160, each averaged over its
 * own window length and emitted once per calculation interval.
 */
public class TideProcessor extends DataProcessor {
  /**
   * berekeningsinterval voor de verschillende parameters
   */
  private Hashtable intervals = new Hashtable(5);
  /**
   * tijd-lengte voor de verschillende parameters
   */
  private Hashtable lengths = new Hashtable(5);
  /**
   * tijdstip (modulo interval) van laatst verwerkte meting voor verschillende parameters
   */
  private Hashtable timemods = new Hashtable(5);

  private long[] timeStamps;
  private float[] values;
  private int counter = 0;
  private int bufSize = 0;

  public TideProcessor() {
    Logger.log("Creating TideProcessor");
  }

  public void initialize(Configurator configurator, int index) throws ModuleInitialisationError{
    super.initialize(configurator, index);

    // get size for measurement history (max 20 min)
    bufSize = (int) (1000*60*20 / getRawDataInterval() + 1);
    Logger.log("TIDE measurement queue size:" + bufSize);
    values = new float[bufSize];
    timeStamps = new long[bufSize];

    // init arrays
    Arrays.fill(values, Float.MAX_VALUE);
    Arrays.fill(timeStamps, 0);

    // defaults
    intervals.put(new Integer(144), new Long(600000));
    intervals.put(new Integer(147), new Long(10000));
    intervals.put(new Integer(148), new Long(60000));
    intervals.put(new Integer(149), new Long(300000));
    intervals.put(new Integer(160), new Long(900000));
    // Lengths:
    // TE = 10 min
    // h  = 10 sec
    // h0 = 1 min
    // D0 = 5 min
    // D  = 15 min
    lengths.put(new Integer(144), new Long(600000));
    lengths.put(new Integer(147), new Long(10000));
    lengths.put(new Integer(148), new Long(60000));
    lengths.put(new Integer(149), new Long(300000));
    lengths.put(new Integer(160), new Long(900000));
    //laatste toegevoegde meetpunt
    timemods.put(new Integer(144), new Long(0));
    timemods.put(new Integer(147), new Long(0));
    timemods.put(new Integer(148), new Long(0));
    timemods.put(new Integer(149), new Long(0));
    timemods.put(new Integer(160), new Long(0));

    // eventueel tijd overschrijven
    // format should be: 600,600,600,600,600 or 600
    String Interval = configurator.getProperty("DataProcessorInterval" + index);
    StringTokenizer tokenizer;

    if (Interval != null) {
      int i = 0;
      tokenizer = new StringTokenizer(Interval, ",");
      if (tokenizer.countTokens() == availableData.length) {
        while (tokenizer.hasMoreTokens()) {
          // Configured intervals are in seconds and are stored in ms. A list must have exactly one
          // entry per available type, in the order of availableData. Any other count besides one
          // is ignored, and a non-numeric token throws NumberFormatException.
          long temp = Long.parseLong(tokenizer.nextToken())*1000;
          intervals.put(new Integer(availableData[i]), new Long(temp));
          Logger.log("type:"+availableData[i]+"; int:"+temp);
          i++;
        }
      } else if (tokenizer.countTokens() == 1) {
        if (tokenizer.hasMoreTokens()) {
          long temp = Long.parseLong(tokenizer.nextToken())*1000;
          for (i=0;i<availableData.length;i++) {
            intervals.put(new Integer(availableData[i]), new Long(temp));
            Logger.log("type:"+availableData[i]+"; int:"+temp);
          }
        }
      } else {
        Logger.log("Not enough tokens!");
      }
    }
  }


  public boolean isForUs(StorableData theData) {
    // raw data arrives as type 0
    if (theData.getType() == 0)
      return true;
    else
      return false;
  }

  protected long getCalculationInterval(int type) {
    Long interval = (Long)intervals.get(new Integer(type));
    if (interval == null)
      return 0; // no interval known for this type
    else
      return interval.longValue();
  }

  protected void handleIncommingMeasurement(StorableData theData) {
    long theDataTimestamp = theData.getTimeStamp();
    Vector dataprocesseds = new Vector();

    for (int i = 0; i < availableData.length; i++) {
      int type = availableData[i];
      long interval = getCalculationInterval(type);
      // Every type in availableData needs an entry in timemods and lengths, and a non-zero
      // interval. An unknown type causes a NullPointerException, and an interval of 0 causes an
      // ArithmeticException.
      long mod = ((Long)timemods.get(new Integer(type))).longValue();
      // de lengte van de berekening
      long length = ((Long)lengths.get(new Integer(type))).longValue();
      // tijdstip-mod = theData.getTimeStamp mod interval
      long tijdstip = (theDataTimestamp + (length / 2)) % interval;
      // begin timestamp voor verwerking
      long timestamp = theDataTimestamp - (length / 2) - tijdstip;
      // check if enough time has passed since the last calculation update
      if (mod > tijdstip) {
        // use the radar index of the incoming data
        int radarIndex = theData.getRadarIndex();
        Logger.log("Timestamp Tide processing "+type+": " + new Date(timestamp) + " (" + timestamp + ") " + " Radar: "+radarIndex, 4);
        dataprocesseds.add(calculateParameter(type, radarIndex, timestamp, length));
      }
      timemods.put(new Integer(type),new Long(tijdstip));
    }
    // gegevens toevoegen aan de buffer!
    addMeasurement(theData);

    // Bericht sturen met nieuwe data
    if (dataprocesseds.size() > 0) {
      StorableData storabledatas[] = new StorableData[dataprocesseds.size()];
      dataprocesseds.toArray(storabledatas);
      fireNewData(storabledatas);

      // Only store results if requested
      if (ModuleManager.getStorageAndRetrievalModule() != null) {
        // store data in the storage module
        TypeIterator iter = new TypeIterator(storabledatas, storedData);
        while (iter.hasMoreData())
         ModuleManager.getStorageAndRetrievalModule().
            addData(iter.nextData());
      }
    }
  }

  private void addMeasurement(StorableData theData) {
    // add this measurement to it's internal buffer
    values[counter % bufSize] = ((StorableValue) theData).getValue();
    timeStamps[counter % bufSize] = theData.getTimeStamp();
    counter++;
  }

  /**
   * calculate the tide parameters for a specific type, radar and time window
   * @param type int
   * @param radarIndex int
   * @param start long
   * @param length long
   * @return StorableValue
   */
  private StorableValue calculateParameter(int type, int radarIndex,
                                           long start, long length) {

    int count = 0;            // number of valid values
    int nullCount = 0;        // number of all values
    float result = 0;         // end result
    float avg = 0;            // sum of valid values

    // only 1 radar for TIDE data

    // heartbeats per interval
    long heartbeats = length /
        ModuleManager.getRadarModule().
        getRadarAt(radarIndex).getHeartbeatPeriod();

    // current start and stop times fpr calculation
    // the time given corresponds to the middle of the calculation,
    // for safe moving-window calculation values in the middle are used
    long curTime = start;
    // The window runs from stopTime - length (exclusive) up to stopTime.
    long stopTime = curTime + (length / 2);

    // Walks back from the newest sample, at most bufSize entries. The walk stops at the first
    // sample older than the window, so timestamps must arrive in increasing order.
    for (int i = counter-1; i>=0 && i > counter - bufSize -1; i--) {
      // only use values in window
      if (timeStamps[i % bufSize] > stopTime-length){
        nullCount++;
        // only use valid values
        if (StorableData.isValid(values[i % bufSize])) {
          avg += values[i % bufSize];
          count++;
        }
      }
      else
        break;
    }

    // A result needs more than 75% of the expected samples to be valid. For example, 600000 ms
    // over a 1000 ms heartbeat expects 600 samples and needs at least 451. Otherwise
    // Float.MAX_VALUE marks the value as unavailable.
    if (count > 0 && (((float)count/(float)heartbeats)>0.75f))
      result = avg / count;
    else
      result = Float.MAX_VALUE;

    return new StorableValue(type, result, radarIndex, curTime);
  }

  protected void checkRadarCount(int radarCount) throws ModuleInitialisationError {
    // Tide processor should have 1 radar
    if (radarCount != 1)
      throw new ModuleInitialisationError("TideProcessor should have 1 radar defined (1 != "+radarCount+")");
  }
}
