package nl.dralevan.wgs.dataprocessor;

import static nl.dralevan.wgs.dataprocessor.ProcessorFeed.feed;
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.PositionalMeasurement;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.radar.Radar;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;

/**
 * The processors as the program joins them: one radar a processor, each fed the measurements its
 * driver would hand over, one sample a second; the parameters must reach the processor's
 * DataListeners and the storage.
 */
public class DataProcessingModuleTest {
  /**
   * Index i is radar i, processor i and fired.get(i). WindProcessor appears three times for three
   * separate wind setups.
   */
  private static final String[] PROCESSORS = {"TideProcessor2", "TideProcessor", "WindProcessor", "PositionalProcessor", "ErrorAnalyser", "WindProcessor", "WindProcessor"};
  /**
   * Per processor: RadarGetData, DataProcessorGetData, DataProcessorStoreData, and
   * DataProcessorInterval, or null for none.
   */
  private static final String[][] DATA = {
    {"heave", "H,H1", "H,H1", "1,60"},
    {"heave", "H,H1", "H1", null},
    {"Ws,Wd", "Ws1,Wd1,Wsg1,Wdg1", "Ws1,Wd1,Wsg1,Wdg1", null},
    {"heave", "Lat,Lon", "Lat,Lon", "1"},
    {"Error", "Tout1,Tgap1", "Tout1,Tgap1", null},
    {"Ws,Wd", "Wsg10,Wdg10", "Wdg10", null},
    {"Ws,Wd", "Wd1,Wsg1", "Wd1", null},
  };
  private static List<List<StorableData>> fired;
  /** start of the fed samples, on a whole minute a few minutes back */
  private static long t0;

  @BeforeClass
  public static void startProgram() throws Exception {
    Map<String, String> properties = new HashMap<>();
    properties.put("DataProcessingModule", "nl.dralevan.wgs.dataprocessor.DataProcessingModule");
    TestProgram.storage(properties, "nl.dralevan.wgs.storage.RAMStorage", "6");
    for (int i = 0; i < PROCESSORS.length; i++) {
      // Radar 5 beats every 30 s and the others every second.
      TestProgram.udpRadar(properties, i, "radar" + i, TestProgram.freePort(), i == 5 ? "30000" : "1000", "false");
      properties.put("RadarGetData" + i, DATA[i][0]);
      properties.put("DataProcessor" + i, "nl.dralevan.wgs.dataprocessor." + PROCESSORS[i]);
      properties.put("DataProcessorRadars" + i, "radar" + i);
      properties.put("DataProcessorGetData" + i, DATA[i][1]);
      properties.put("DataProcessorStoreData" + i, DATA[i][2]);
      if (DATA[i][3] != null) {
        properties.put("DataProcessorInterval" + i, DATA[i][3]);
      }
    }
    TestProgram.configure(properties);
    ModuleManager.initialize();
    ModuleManager.startAllModules();
    fired = ProcessorFeed.listenToAll();
    // For example, a now of 12:07:42 gives a t0 of 12:02:00: five minutes back, cut down to a
    // whole minute.
    t0 = (System.currentTimeMillis() - 300000) / 60000 * 60000;
  }

  /** the value the processor fired for type at time, waiting for it up to 5 s */
  private static float fired(int processor, int type, long time) throws InterruptedException {
    List<StorableData> list = fired.get(processor);
    // This makes 50 tries of 100 ms, 5 s in all. The list is locked because listener threads add
    // to it.
    for (int wait = 0; wait < 50; wait++) {
      synchronized (list) {
        for (StorableData d : list) {
          if (d.getType() == type && d.getTimeStamp() == time) {
            return ((StorableValue) d).getValue();
          }
        }
      }
      Thread.sleep(100);
    }
    fail("processor " + processor + " fired no " + StorableData.getName(type) + " for " + time + ": " + list);
    return 0;
  }

  /** the value storage holds for type of the radar at time, waiting for it up to 5 s */
  private static float stored(int radar, int type, long time) throws InterruptedException {
    StorageAndRetrievalModule storage = ModuleManager.getStorageAndRetrievalModule();
    for (int wait = 0; wait < 50; wait++) {
      StorableData d = storage.getValue(type, radar, time);
      if (d != null && d.getTimeStamp() == time) {
        return ((StorableValue) d).getValue();
      }
      Thread.sleep(100);
    }
    fail("nothing stored for " + StorableData.getName(type) + " of radar " + radar + " at " + time);
    return 0;
  }

  private static float mean(float[] v, int from, int to) {
    double sum = 0;
    for (int i = from; i <= to; i++) {
      sum += v[i];
    }
    // Both ends are inclusive, so mean(v, 31, 89) averages 59 samples.
    return (float) (sum / (to - from + 1));
  }

  private static float[] series(int count, double base, double amplitude, double slope) {
    float[] v = new float[count];
    for (int i = 0; i < count; i++) {
      // sin(i / 3) repeats about every 19 samples, so no window mean comes out flat.
      v[i] = (float) (base + amplitude * Math.sin(i / 3.0) + slope * i);
    }
    return v;
  }

  /**
   * A minute value is the mean over the minute centred on its time stamp: fed from t0, the first
   * one with enough samples is stamped t0+60 s and averages the samples after t0+30 s up to the one
   * before t0+90 s, which fires it.
   */
  @Test
  public void tideProcessorAveragesWindowsOnTheIncomingData() throws Exception {
    float[] heave = series(91, 500, 30, 0.5);
    for (int i = 0; i < heave.length; i++) {
      feed(1, new StorableValue(0, heave[i], 1, t0 + 1000L * i));
    }
    assertEquals(mean(heave, 31, 89), fired(1, 148, t0 + 60000), 0.001f);
    assertEquals(mean(heave, 31, 89), stored(1, 148, t0 + 60000), 0.001f);
    // H: 10 s windows, the one stamped t0+10 s averages the samples after t0+5 s
    assertEquals(mean(heave, 6, 14), fired(1, 147, t0 + 10000), 0.001f);
  }

  /**
   * TideProcessor2 averages the minute as TideProcessor does; H comes from its own heartbeat
   * (every second here) over the last 10 s of samples, valid only with more than 7.5 of the 10
   * expected, so the 8 fed just now count only once all are in.
   */
  @Test
  public void tideProcessor2AddsHOnItsHeartbeat() throws Exception {
    float[] heave = series(91, 500, 30, 0.5);
    for (int i = 0; i < heave.length; i++) {
      feed(0, new StorableValue(0, heave[i], 0, t0 + 1000L * i));
    }
    assertEquals(mean(heave, 31, 89), fired(0, 148, t0 + 60000), 0.001f);
    assertEquals(mean(heave, 31, 89), stored(0, 148, t0 + 60000), 0.001f);

    long now = System.currentTimeMillis();
    float[] recent = series(8, 200, 20, 0);
    for (int i = 0; i < recent.length; i++) {
      feed(0, new StorableValue(0, recent[i], 0, now - 7000 + 1000L * i));
    }
    StorableData h = null;
    List<StorableData> list = fired.get(0);
    for (int wait = 0; wait < 50 && h == null; wait++) {
      Thread.sleep(100);
      synchronized (list) {
        for (StorableData d : list) {
          if (d.getType() == 147 && d.isValid()) {
            h = d;
          }
        }
      }
    }
    assertNotNull("no valid H fired: " + list, h);
    assertEquals(mean(recent, 0, 7), ((StorableValue) h).getValue(), 0.001f);
    assertTrue(h.getTimeStamp() >= now - 6000 && h.getTimeStamp() < now); // the middle of the 10 s before the pulse
    assertEquals(mean(recent, 0, 7), stored(0, 147, h.getTimeStamp()), 0.001f);
  }

  /**
   * Speed and direction come in pairs, as the wind sensor sends them. The minute means take the
   * samples after t0+30 s; the gust is the highest 3 s mean speed in it, with the mean direction
   * of those 3 s.
   */
  @Test
  public void windProcessorGivesMeansAndGusts() throws Exception {
    float[] speed = series(91, 8, 2, 0);
    float[] direction = series(91, 200, 15, 0.2);
    speed[60] = 25;
    speed[90] = 40; // the newest speed when the minute fires, its direction not in yet
    for (int i = 0; i < speed.length; i++) {
      feed(2, new StorableValue(1001, speed[i], 2, t0 + 1000L * i));
      feed(2, new StorableValue(1002, direction[i], 2, t0 + 1000L * i));
    }
    long minute = t0 + 60000;
    assertEquals(mean(speed, 31, 89), fired(2, 152, minute), 0.001f);
    assertEquals(mean(direction, 31, 89), fired(2, 154, minute), 0.001f);
    // The candidates are the 3 s windows holding the 25 at sample 60, ending at sample 60, 61 or
    // 62.
    int gust = 60;
    for (int i = 61; i <= 62; i++) {
      if (mean(speed, i - 2, i) > mean(speed, gust - 2, gust)) {
        gust = i;
      }
    }
    assertEquals(mean(speed, gust - 2, gust), fired(2, 155, minute), 0.001f);
    assertEquals(mean(direction, gust - 2, gust), fired(2, 156, minute), 0.001f);
    assertEquals(mean(speed, 31, 89), stored(2, 152, minute), 0.001f);
    assertEquals(mean(speed, gust - 2, gust), stored(2, 155, minute), 0.001f);
  }

  /**
   * Every 30 s the 10-minute buffers hold 21 pairs and wrap; when the second window fires, the
   * newest speed, the strongest, has taken the slot of the oldest direction, and must not be read.
   */
  @Test
  public void windGustDirectionsAfterTheBuffersWrap() throws Exception {
    // Three 10-minute blocks back from t0, plus 300.5 s. For example, t0 = 12:02:00 gives start =
    // 11:35:00.5, with the second window stamped 11:50:00.
    long start = (t0 / 600000 - 3) * 600000 + 300500;
    float[] speed = series(41, 8, 2, 0);
    float[] direction = series(41, 200, 15, 0.2);
    speed[40] = 80;
    int gust = 20;
    for (int i = 0; i < speed.length; i++) {
      feed(5, new StorableValue(1001, speed[i], 5, start + 30000L * i));
      feed(5, new StorableValue(1002, direction[i], 5, start + 30000L * i));
      // Only samples 21 to 39 replace the initial 20. Sample 40, the 80 that fires the second
      // window, must not become the gust.
      gust = i > 20 && i < 40 && speed[i] > speed[gust] ? i : gust;
    }
    // With one sample every 30 s, a 3 s gust holds a single sample, so it must match that sample
    // exactly.
    assertEquals(speed[gust], fired(5, 158, start + 900000 - 500), 0f);
    assertEquals(direction[gust], fired(5, 159, start + 900000 - 500), 0f);
  }

  /** Directions either side of north average to north, and an invalid speed is no gust. */
  @Test
  public void windMeansWrapAtNorthAndSkipInvalidSamples() throws Exception {
    for (int i = 0; i < 91; i++) {
      // Float.MAX_VALUE marks an invalid speed. It must not become the gust, so the gust stays 5.
      feed(6, new StorableValue(1001, i == 60 ? Float.MAX_VALUE : 5, 6, t0 + 1000L * i));
      // Alternating 350 and 10: a plain mean would give 180, while the expected result is north.
      feed(6, new StorableValue(1002, i % 2 == 0 ? 350 : 10, 6, t0 + 1000L * i));
    }
    float north = fired(6, 154, t0 + 60000);
    // North may come out just above 0 or just below 360.
    assertTrue(String.valueOf(north), north < 1 || north > 359);
    assertEquals(5f, fired(6, 155, t0 + 60000), 0.001f);
  }

  /**
   * At each minute (of the time shifted by the driver's delay of 256.25 s) the last valid
   * position is given out; the sample that starts the minute has no position, so the one before
   * it counts.
   */
  @Test
  public void positionalProcessorGivesTheLastValidPosition() throws Exception {
    int crossing = -1;
    for (int i = 1; i <= 60 && crossing < 0; i++) {
      // t0 is a whole minute, so the shift leaves 16.25 s. The remainder first drops at i = 44,
      // from 59.25 s to 0.25 s.
      if ((t0 + 1000L * i + 256250) % 60000 < (t0 + 1000L * (i - 1) + 256250) % 60000) {
        crossing = i;
      }
    }
    for (int i = 0; i <= crossing; i++) {
      // The crossing sample carries no position, so sample crossing - 1 is the one given out.
      float lat = i == crossing ? Float.MAX_VALUE : 52.1f + 0.001f * i;
      float lon = i == crossing ? Float.MAX_VALUE : 4.3f - 0.002f * i;
      feed(3, new PositionalMeasurement(120f + i, lon, lat, 3, t0 + 1000L * i));
    }
    // This is the crossing sample's shifted time, for example t0 + 44 s + 256.25 s.
    long time = t0 + 1000L * crossing + 256250;
    assertEquals(52.1f + 0.001f * (crossing - 1), fired(3, 145, time), 0f);
    assertEquals(4.3f - 0.002f * (crossing - 1), fired(3, 146, time), 0f);
    assertEquals(52.1f + 0.001f * (crossing - 1), stored(3, 145, time), 0f);
    assertEquals(4.3f - 0.002f * (crossing - 1), stored(3, 146, time), 0f);
  }

  /**
   * RadCan's error flag, 1 for a failed measurement: per minute the failures are counted and the
   * longest run of them is timed (from its first to its last sample).
   */
  @Test
  public void errorAnalyserCountsFailures() throws Exception {
    float[] error = new float[91];
    for (int i = 35; i < 45; i++) {
      error[i] = 1; // 10 in a row: 9 s
    }
    error[60] = error[61] = error[62] = 1;
    error[70] = 1;
    error[10] = error[11] = error[12] = error[13] = error[14] = error[15] = error[16] = 1; // before the window
    error[0] = 1; // the first sample, in the minute stamped t0
    for (int i = 0; i < error.length; i++) {
      feed(4, new StorableValue(1018, error[i], 4, t0 + 1000L * i));
    }
    long minute = t0 + 60000;
    // 14 = 10 for samples 35 to 44, plus 3 for 60 to 62, plus 1 for 70.
    assertEquals(14f, fired(4, 161, minute), 0f);
    assertEquals(9f, fired(4, 162, minute), 0f);
    assertEquals(14f, stored(4, 161, minute), 0f);
    assertEquals(9f, stored(4, 162, minute), 0f);
    // 8 = sample 0 plus samples 10 to 16, all before t0 + 30 s.
    assertEquals(8f, fired(4, 161, t0), 0f);
  }
}
