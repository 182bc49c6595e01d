package nl.dralevan.wgs.dataprocessor;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;

/**
 * The wave processors as the program joins them, with the SWAP library named by Swap_library: a
 * radar hands them 20 minutes of a regular wave, one sample a second; the first sample of the
 * next 20 minutes has them fire their types, stamped at the record's middle, and store those asked.
 */
public class SWAPDataProcessorTest {
  private static final double AMPLITUDE = 50; // cm
  private static final double PERIOD = 8; // s
  private static final double DIRECTION = 60; // degrees, the waves travel to
  private static final double WAVE_NUMBER = 0.063; // rad/m, gives the slopes
  private static final String[] GET_DATA = {"AG2,WTBH,WTBT,H1/3,TH1/3,Hmax,Hm0,Tm02,Fp,Czz10", "AG2,Hm0,Th0,S0bh,Th010", "Hm0"};
  private static List<List<StorableData>> fired;
  private static long t0;

  @BeforeClass
  public static void startProgram() throws Exception {
    Map<String, String> properties = new HashMap<>();
    properties.put("DataProcessingModule", "nl.dralevan.wgs.dataprocessor.DataProcessingModule");
    TestProgram.storage(properties, "nl.dralevan.wgs.storage.RAMStorage", "6");
    String[] processors = {"SWAPDataProcessor", "SWAPDirDataProcessor", "SWAPDataProcessor"};
    String[] interval = {"20", "20", "40"};
    for (int i = 0; i < processors.length; i++) {
      // The rate argument matches the spacing each test feeds: 1000 for the 1 s feeds of radars 0
      // and 1, 5000 for the 5 s feed of radar 2.
      TestProgram.udpRadar(properties, i, "radar" + i, TestProgram.freePort(), i < 2 ? "1000" : "5000", "false");
      properties.put("RadarGetData" + i, i == 0 ? "heave" : "slope");
      properties.put("DataProcessor" + i, "nl.dralevan.wgs.dataprocessor.swap." + processors[i]);
      properties.put("DataProcessorRadars" + i, "radar" + i);
      properties.put("DataProcessorGetData" + i, GET_DATA[i]);
      // Only these types are expected in storage; the tests check them against the fired values.
      properties.put("DataProcessorStoreData" + i, i < 2 ? "AG2,Hm0" : "Hm0");
      properties.put("DataProcessorInterval" + i, interval[i]);
    }
    TestProgram.configure(properties);
    ModuleManager.initialize();
    ModuleManager.startAllModules();
    // Listening starts before any feed, so each test's single analysis is kept.
    fired = ProcessorFeed.listenToAll();
    // Records end on whole 20 minutes (1,200,000 ms), so t0 is two hours back rounded down to one;
    // a feed of 1201 s then lies wholly in the past.
    t0 = (System.currentTimeMillis() - 7200000) / 1200000 * 1200000;
  }

  /** feeds 20 minutes and one sample */
  private static void feed(int radarIndex, boolean directional) throws InterruptedException {
    // 1201 samples: 1200 fill the record, the one at t0 + 1,200,000 opens the next and sets off
    // the analysis.
    for (int i = 0; i <= 1200; i++) {
      // The 0.3 s shift keeps samples off the exact zero crossings and crests, which an 8 s period
      // would otherwise hit every 2 s.
      double phase = 2 * Math.PI * (i + 0.3) / PERIOD;
      float z = (float) (-AMPLITUDE * Math.sin(phase));
      // The slope leads the height by a quarter period; 50 cm × 0.063 rad/m / 100 gives a peak
      // slope of 0.0315.
      float slope = (float) (AMPLITUDE * WAVE_NUMBER / 100 * Math.cos(phase));
      long time = t0 + 1000L * i;
      // The slope is split along the direction: cos 60° = 0.5 into the second value, sin 60° ≈
      // 0.866 into the third.
      StorableData d = directional
          ? new SpectralValue(2, radarIndex, new float[] {z, (float) (slope * Math.cos(Math.toRadians(DIRECTION))), (float) (slope * Math.sin(Math.toRadians(DIRECTION)))}, time)
          : new StorableValue(0, z, radarIndex, time);
      ProcessorFeed.feed(radarIndex, d);
    }
  }

  /** what the processor fired, by type name, waiting up to 10 s for the analysis: its GetData types, stamped at the record's middle */
  private static Map<String, StorableData> results(int processor) throws InterruptedException {
    List<StorableData> list = fired.get(processor);
    Set<String> types = Set.of(GET_DATA[processor].split(","));
    for (int wait = 0; wait < 100; wait++) {
      synchronized (list) {
        // Checks once as many values as types have come; the set compare then fails on a missing
        // or foreign type.
        if (list.size() >= types.size()) {
          Map<String, StorableData> byName = new HashMap<>();
          for (StorableData d : list) {
            // Every value is stamped at the record's middle, 600,000 ms after t0.
            assertEquals(t0 + 600000, d.getTimeStamp());
            byName.put(d.getName(), d);
          }
          assertEquals(types, byName.keySet());
          return byName;
        }
      }
      Thread.sleep(100);
    }
    fail("processor " + processor + " fired " + list);
    return null;
  }

  private static float value(Map<String, StorableData> results, String name) {
    return ((StorableValue) results.get(name)).getValue();
  }

  private static float stored(int radar, String name) throws InterruptedException {
    StorageAndRetrievalModule storage = ModuleManager.getStorageAndRetrievalModule();
    for (int wait = 0; wait < 50; wait++) {
      // Polls up to 5 s, since storing may lag the firing.
      StorableData d = storage.getValue(StorableData.getTypeFromName(name), radar, t0 + 600000);
      if (d != null) {
        assertEquals(t0 + 600000, d.getTimeStamp());
        return ((StorableValue) d).getValue();
      }
      Thread.sleep(100);
    }
    fail("nothing stored for " + name);
    return 0;
  }

  @Test
  public void wavesAnalysedFromTheHeights() throws Exception {
    feed(0, false);
    Map<String, StorableData> r = results(0);
    // A zero delta: the stored value must be the fired one exactly.
    assertEquals(value(r, "AG2"), stored(0, "AG2"), 0f);
    assertEquals(value(r, "Hm0"), stored(0, "Hm0"), 0f);
  }

  /** the same wave, running to 60 degrees */
  @Test
  public void wavesAnalysedFromHeightsAndSlopes() throws Exception {
    feed(1, true);
    Map<String, StorableData> r = results(1);
    assertEquals(value(r, "AG2"), stored(1, "AG2"), 0f);
    assertEquals(value(r, "Hm0"), stored(1, "Hm0"), 0f);
  }

  /**
   * With 40 minute intervals each analysis still takes the last 20 minutes only: samples every
   * 5 s for 80 minutes, the wave grown from 20 to 50 cm at 60 minutes; the analysis at 80 minutes,
   * stamped at 70, sees the 50 cm wave alone.
   */
  @Test
  public void longerIntervalsAnalyseTheLast20Minutes() throws Exception {
    // Four hours back, rounded down to a whole 40 minutes (2,400,000 ms); 961 samples 5 s apart
    // span 80 minutes, the last opening the third interval.
    long start = (System.currentTimeMillis() - 14400000) / 2400000 * 2400000;
    for (int i = 0; i <= 960; i++) {
      // 720 samples × 5 s = 60 minutes at 20 cm.
      double amplitude = i < 720 ? 20 : AMPLITUDE;
      float z = (float) (amplitude * Math.sin(2 * Math.PI * (i + 0.3) / 8));
      ProcessorFeed.feed(2, new StorableValue(0, z, 2, start + 5000L * i));
    }
    List<StorableData> list = fired.get(2);
    for (int wait = 0; wait < 100 && list.size() < 2; wait++) {
      Thread.sleep(100);
    }
    synchronized (list) {
      assertEquals(2, list.size());
      // The analysis at 40 minutes covers 20 to 40 and is stamped at 30 (1,800,000 ms); the one at
      // 80 is stamped at 70 (4,200,000 ms).
      assertEquals(start + 1800000, list.get(0).getTimeStamp());
      // Hm0 = 4·√variance and a sine of amplitude a has variance a²/2: 20 cm gives about 56.6 cm
      // within 0.4, 50 cm about 141.4 within 1.0.
      assertEquals(4 * Math.sqrt(20 * 20 / 2.0), ((StorableValue) list.get(0)).getValue(), 0.02 * 20);
      assertEquals(start + 4200000, list.get(1).getTimeStamp());
      assertEquals(4 * Math.sqrt(AMPLITUDE * AMPLITUDE / 2), ((StorableValue) list.get(1)).getValue(), 0.02 * AMPLITUDE);
    }
  }
}
