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
 * Turns wind speed samples (1001) and direction samples (1002) into averages and max-gust
 * parameters. Each type is triggered only by the input it belongs to.
 */
public class WindProcessor extends DataProcessor {

  /**
   * berekeningsinterval voor de verschillende parameters
   */
  private Hashtable intervals = new Hashtable(6);
  /**
   * tijd-lengte voor de verschillende parameters
   */
  private Hashtable lengths = new Hashtable(6);
  /**
   * tijdstip (modulo interval) van laatst verwerkte meting voor verschillende parameters
   */
  private Hashtable timemods = new Hashtable(6);

  private long[] speedTimeStamps;
  private float[] speedValues;
  private long[] directionTimeStamps;
  private float[] directionValues;
  private int speedCounter = 0;
  private int directionCounter = 0;
  private int bufSize = 0;

  public WindProcessor() {
    Logger.log("Creating WindProcessor");
  }

  public void initialize(Configurator configurator, int index) throws
      ModuleInitialisationError {
    super.initialize(configurator, index);

    // get size for measurement history (max 10 min)
    bufSize = (int) (1000 * 60 * 10 / getRawDataInterval() + 1);
    Logger.log("WIND measurement queue size:" + bufSize);
    speedValues = new float[bufSize];
    directionValues = new float[bufSize];
    speedTimeStamps = new long[bufSize];
    directionTimeStamps = new long[bufSize];

    // init arrays
    Arrays.fill(speedValues, Float.MAX_VALUE);
    Arrays.fill(directionValues, Float.MAX_VALUE);
    Arrays.fill(speedTimeStamps, 0);
    Arrays.fill(directionTimeStamps, 0);

    // default calculation interval and length
    intervals.put(new Integer(151),
                  new Long(1000*60*10));
    intervals.put(new Integer(152),
                  new Long(1000*60*1));
    intervals.put(new Integer(153),
                  new Long(1000*60*10));
    intervals.put(new Integer(154),
                  new Long(1000*60*1));
    intervals.put(new Integer(155),
                  new Long(1000*60*1));
    intervals.put(new Integer(156),
                  new Long(1000*60*1));
    intervals.put(new Integer(158),
                  new Long(1000*60*10));
    intervals.put(new Integer(159),
                  new Long(1000*60*10));

    lengths.put(new Integer(151),
                new Long(1000*60*10));
    lengths.put(new Integer(152),
                new Long(1000*60*1));
    lengths.put(new Integer(153),
                new Long(1000*60*10));
    lengths.put(new Integer(154),
                new Long(1000*60*1));
    lengths.put(new Integer(155),
                new Long(1000*60*1));
    lengths.put(new Integer(156),
                new Long(1000*60*1));
    lengths.put(new Integer(158),
                new Long(1000*60*10));
    lengths.put(new Integer(159),
                new Long(1000*60*10));

    //laatste toegevoegde meetpunt
    timemods.put(new Integer(151),
                 new Long(0));
    timemods.put(new Integer(152),
                 new Long(0));
    timemods.put(new Integer(153),
                 new Long(0));
    timemods.put(new Integer(154),
                 new Long(0));
    timemods.put(new Integer(155),
                 new Long(0));
    timemods.put(new Integer(156),
                 new Long(0));
    timemods.put(new Integer(158),
                 new Long(0));
    timemods.put(new Integer(159),
                 new Long(0));

    // eventueel tijd overschrijven
    // format should be: 600,600,600,600,600 or 600
    String Interval = configurator.getProperty("DataProcessorInterval" + index);
    StringTokenizer tokenizer;

    if (Interval != null) {
      int i = 0;
      tokenizer = new StringTokenizer(Interval, ",");
      if (tokenizer.countTokens() == availableData.length) {
        while (tokenizer.hasMoreTokens()) {
          long temp = Long.parseLong(tokenizer.nextToken()) * 1000;
          intervals.put(new Integer(availableData[i]), new Long(temp));
          Logger.log("type:" + availableData[i] + "; int:" + temp);
          i++;
        }
      } else if (tokenizer.countTokens() == 1) {
        if (tokenizer.hasMoreTokens()) {
          long temp = Long.parseLong(tokenizer.nextToken()) * 1000;
          for (i = 0; i < availableData.length; i++) {
            intervals.put(new Integer(availableData[i]), new Long(temp));
            Logger.log("type:" + availableData[i] + "; int:" + temp);
          }
        }
      } else {
        Logger.log("Not enough tokens!");
      }
    }

  }

  protected long getCalculationInterval(int type) {
    Long interval = (Long) intervals.get(new Integer(type));
    if (interval == null) {
      return 0; // no interval known for this type
    }
    else {
      return interval.longValue();
    }
  }

  protected void handleIncommingMeasurement(StorableData theData) {
    long theDataTimestamp = theData.getTimeStamp();
    Vector dataprocesseds = new Vector();

    for (int i = 0; i < availableData.length; i++) {
      int type = availableData[i];
      // Only the types fed by this sample's input are checked. This keeps a speed sample from
      // advancing the phase of the direction types, and the reverse.
      if (!(matchingType(theData.getType(), availableData[i]))) {
        continue;
      }
      long interval = getCalculationInterval(type);
      long mod = ((Long) timemods.get(new Integer(type))).longValue();
      // de lengte van de berekening
      long length = ((Long) lengths.get(new Integer(type))).longValue();
      // tijdstip-mod = theData.getTimeStamp mod interval
      long tijdstip = (theDataTimestamp + (length / 2)) % interval;
      // begin timestamp voor verwerking
      long timestamp = theDataTimestamp - (length / 2) - tijdstip;

      // check if enough time has passed since the last calculation update
      if (mod > tijdstip) {
        int radarIndex = theData.getRadarIndex();
        dataprocesseds.add(calculateParameter(type, radarIndex, timestamp,
                                              length));
        Logger.log(
            "Timestamp Wind processing " + type + ": " + new Date(timestamp) +
            " (" + timestamp + ") " + " Radar: " + radarIndex,
            4);
      }
      timemods.put(new Integer(type), new Long(tijdstip));
    }
    // gegevens toevoegen aan de buffers
    addMeasurement(theData);

    // Bericht sturen met nieuwe data
    if (dataprocesseds.size() > 0) {
      StorableData storabledata[] = new StorableData[dataprocesseds.size()];
      dataprocesseds.toArray(storabledata);
      fireNewData(storabledata);

      // store data in the storage module
      TypeIterator iter = new TypeIterator(storabledata, storedData);
      while (iter.hasMoreData())
       ModuleManager.getStorageAndRetrievalModule().
          addData(iter.nextData());
    }
  }

  public boolean isForUs(StorableData theData) {
    // 1001 = wind speed, 1002 = wind direction
    if (theData.getType() == 1001 ||
        theData.getType() == 1002) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * 1001 triggers 151, 152, 155 and 158. 1002 triggers 153, 154, 156 and 159.
   */
  private boolean matchingType(int rxType, int calcType) {
    if ( (rxType == 1001 &&
          (calcType == 151 ||
           calcType == 152 ||
           calcType == 158 ||
           calcType == 155)) ||
        (rxType == 1002 &&
         (calcType == 154 ||
          calcType == 153 ||
          calcType == 156 ||
          calcType == 159))) {
      return true;
    }
    else {
      return false;
    }
  }

  private void addMeasurement(StorableData theData) {
    // add this measurement to it's internal buffer
    if (theData.getType() == 1001) {
      speedValues[speedCounter % bufSize] = ((StorableValue) theData).getValue();
      speedTimeStamps[speedCounter % bufSize] = theData.getTimeStamp();
      speedCounter++;
    }
    else if (theData.getType() == 1002) {
      directionValues[directionCounter % bufSize] = ((StorableValue) theData).
          getValue();
      directionTimeStamps[directionCounter % bufSize] = theData.getTimeStamp();
      directionCounter++;
    }
  }

  /**
   * calculate the AWS parameters for a specific type, radar and time window
   * @param type int
   * @param radarIndex int
   * @param start long
   * @param length long
   * @return StorableValue
   */
  private StorableValue calculateParameter(int type, int radarIndex,
                                           long start, long length) {

    float[] values = null;
    long[] timeStamps = null;
    int counter = 0;
    float result = Float.MAX_VALUE; // end result
    float avg = 0; // average of windspeed/direction
    long curTime;
    long stopTime;

    // calculate stop and end time
    curTime = start;
    stopTime = curTime + (length / 2);

    // fill working arrays and counter
    // max gust directions are searched on the speed buffer as well, up to the newest sample
    // whose direction is in the buffer too
    if ((type == 151) ||
        (type == 152) ||
        (type == 158) ||
        (type == 155) ||
        (type == 159) ||
        (type == 156)) {
      counter = ((type == 159) || (type == 156) ?
                 Math.min(speedCounter, directionCounter) : speedCounter) - 1;
      timeStamps = speedTimeStamps;
      values = speedValues;
    }
    else if ((type == 154) ||
             (type == 153)) {
      counter = directionCounter - 1;
      timeStamps = directionTimeStamps;
      values = directionValues;
    }
    else {
      // unsupported type, return unavailable data
      return new StorableValue(type, Float.MAX_VALUE, radarIndex, start);
    }

    // calculate the parameter from the given data
    if ((type == 151) ||
        (type == 152) ||
        (type == 154) ||
        (type == 153)) {
      int count = 0; // number of valid values
      int nullCount = 0; // number of all values
      double sinSum = 0; // direction unit vector sums
      double cosSum = 0;

      // heartbeats per interval
      long heartbeats = length /
          ModuleManager.getRadarModule().
          getRadarAt(radarIndex).getHeartbeatPeriod();
      // average
      for (int i = counter; i >= 0 && i > counter - bufSize; i--) {
        // only use values in window
        if (timeStamps[i % bufSize] > stopTime - length) {
          nullCount++;
          // only use valid values
          if (StorableData.isValid(values[i % bufSize])) {
            avg += values[i % bufSize];
            sinSum += Math.sin(Math.toRadians(values[i % bufSize]));
            cosSum += Math.cos(Math.toRadians(values[i % bufSize]));
            count++;
          }
        }
        else {
          break;
        }
      }

      // check if average is valid
      if ( (count > 0) && ( ( (float) count / (float) heartbeats) > 0.75f)) {
        result = ((type == 153) || (type == 154)) ?
            meanDirection(sinSum, cosSum) : avg / count;
      }
      else {
        result = Float.MAX_VALUE;
      }
    }

    // Max Gust for Speed and Direction
    // NL: hoogste over 3 seconden gemiddelde windsnelheid binnen het venster,
    // NL: met de bijbehorende gemiddelde windrichting
    if ((type == 159) ||
        (type == 156) ||
        (type == 155) ||
        (type == 158)) {

      int count = 0;
      float resdir = Float.MAX_VALUE;
      float maxSpeed = Float.MAX_VALUE;
      double dirSin = 0;
      double dirCos = 0;
      int dirCount = 0;
      // oldest slot still held in the buffers read: for directions, in the direction buffer too
      int oldest = ((type == 159) || (type == 156) ?
                    Math.max(speedCounter, directionCounter) : speedCounter) - bufSize;

      // Each sample in the window starts a 3-second trailing average, covering timestamps above t
      // - 3000. The highest average gives the gust speed, and the matching direction average gives
      // its direction.
      for (int i = counter; i >= 0 && i >= oldest; i--) {
        // Only use values in window or else search last value
        if (timeStamps[i % bufSize] > stopTime - length) {
          // average wind speed over the last 3 seconds
          avg = 0;
          count = 0;
          dirSin = 0;
          dirCos = 0;
          dirCount = 0;
          for (int j = i; j >= 0 && j >= oldest;
              j--) {
            if (timeStamps[j % bufSize] > timeStamps[i % bufSize] - 3000) {
              // Only valid values inside the 3 seconds go into the averages.
              if (StorableData.isValid(values[j % bufSize])) {
                avg += values[j % bufSize];
                count++;
              }
              if (StorableData.isValid(directionValues[j % bufSize])) {
                dirSin += Math.sin(Math.toRadians(directionValues[j % bufSize]));
                dirCos += Math.cos(Math.toRadians(directionValues[j % bufSize]));
                dirCount++;
              }
            }
            else
              break;
          }

        }
        else
          break;

        // check if we have a new average max
        if (count > 0 && (maxSpeed == Float.MAX_VALUE || avg / (float) count > maxSpeed)) {
          resdir = dirCount > 0 ? meanDirection(dirSin, dirCos) : Float.MAX_VALUE;
          maxSpeed = avg / count;
        }

      }

      if ((type == 155) ||
          (type == 158)) {
        result = maxSpeed;
      }
      else {
        result = resdir;
      }
    }

    // Direction averages are unit vector means, so wrap-around at 0/360 is handled.
    return new StorableValue(type, result, radarIndex, start);
  }

  private static float meanDirection(double sinSum, double cosSum) {
    double deg = Math.toDegrees(Math.atan2(sinSum, cosSum));
    return (float) ((deg + 360) % 360);
  }

  protected void checkRadarCount(int radarCount) throws
      ModuleInitialisationError {
    // Wind processor should have 1 radar
    if (radarCount != 1) {
      throw new ModuleInitialisationError(
          "WindProcessor should have 1 radar defined (1 != " + radarCount + ")");
    }
  }

}
