package nl.dralevan.wgs.dataprocessor;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * next 20 minutes has them analyse the record, stamped at its middle.
 */
public class SWAPDataProcessorTest {
  private static final double AMPLITUDE = 50; // cm
  private static final double PERIOD = 8; // s
  private static final double DIRECTION = 60; // degrees, the waves travel to
  private static final double WAVE_NUMBER = 0.063; // rad/m, gives the slopes
  private static List<List<StorableData>> fired;
  private static long t0;

  @BeforeClass
  public static void startProgram() throws Exception {
    Map<String, String> properties = new HashMap<>();
    properties.put("DataProcessingModule", "nl.dralevan.wgs.dataprocessor.DataProcessingModule");
    TestProgram.storage(properties, "nl.dralevan.wgs.storage.RAMStorage", "6");
    String[] processors = {"SWAPDataProcessor", "SWAPDirDataProcessor", "SWAPDataProcessor"};
    String[] getData = {"AG2,WTBH,WTBT,H1/3,TH1/3,Hmax,Hm0,Tm02,Fp,Czz10", "AG2,Hm0,Th0,S0bh,Th010", "Hm0"};
    String[] interval = {"20", "20", "40"};
    for (int i = 0; i < processors.length; i++) {
      TestProgram.udpRadar(properties, i, "radar" + i, TestProgram.freePort(), i < 2 ? "1000" : "5000", "false");
      properties.put("RadarGetData" + i, i == 0 ? "heave" : "slope");
      properties.put("DataProcessor" + i, "nl.dralevan.wgs.dataprocessor.swap." + processors[i]);
      properties.put("DataProcessorRadars" + i, "radar" + i);
      properties.put("DataProcessorGetData" + i, getData[i]);
      properties.put("DataProcessorStoreData" + i, i < 2 ? "AG2,Hm0" : "Hm0");
      properties.put("DataProcessorInterval" + i, interval[i]);
    }
    TestProgram.configure(properties);
    ModuleManager.initialize();
    ModuleManager.startAllModules();
    fired = ProcessorFeed.listenToAll();
    t0 = (System.currentTimeMillis() - 7200000) / 1200000 * 1200000;
  }

  /** feeds 20 minutes and one sample */
  private static void feed(int radarIndex, boolean directional) throws InterruptedException {
    for (int i = 0; i <= 1200; i++) {
      double phase = 2 * Math.PI * (i + 0.3) / PERIOD;
      float z = (float) (-AMPLITUDE * Math.sin(phase));
      float slope = (float) (AMPLITUDE * WAVE_NUMBER / 100 * Math.cos(phase));
      long time = t0 + 1000L * i;
      StorableData d = directional
          ? new SpectralValue(2, radarIndex, new float[] {z, (float) (slope * Math.cos(Math.toRadians(DIRECTION))), (float) (slope * Math.sin(Math.toRadians(DIRECTION)))}, time)
          : new StorableValue(0, z, radarIndex, time);
      ProcessorFeed.feed(radarIndex, d);
    }
  }

  /** what the processor fired, by type name, waiting up to 10 s for the analysis */
  private static Map<String, StorableData> results(int processor, int count) throws InterruptedException {
    List<StorableData> list = fired.get(processor);
    for (int wait = 0; wait < 100; wait++) {
      synchronized (list) {
        if (list.size() >= count) {
          Map<String, StorableData> byName = new HashMap<>();
          for (StorableData d : list) {
            assertEquals(t0 + 600000, d.getTimeStamp());
            byName.put(d.getName(), d);
          }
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

  /** 150 waves of 1 m and 8 s: wave by wave and from the spectrum */
  @Test
  public void wavesAnalysedFromTheHeights() throws Exception {
    feed(0, false);
    Map<String, StorableData> r = results(0, 10);
    int waves = (int) value(r, "AG2");
    assertEquals(1200 / PERIOD - 1, waves, 1); // the cut waves at both ends don't count
    float[] heights = ((SpectralValue) r.get("WTBH")).getValues();
    float[] periods = ((SpectralValue) r.get("WTBT")).getValues();
    assertEquals(waves, heights.length);
    assertEquals(waves, periods.length);
    for (int i = 0; i < waves; i++) {
      assertEquals(2 * AMPLITUDE, heights[i], 0.1 * AMPLITUDE);
      assertEquals(PERIOD, periods[i], 0.05);
    }
    assertEquals(2 * AMPLITUDE, value(r, "H1/3"), 0.1 * AMPLITUDE);
    assertEquals(2 * AMPLITUDE, value(r, "Hmax"), 0.1 * AMPLITUDE);
    assertEquals(PERIOD, value(r, "TH1/3"), 0.05);
    // a sine's variance is A^2/2, so Hm0 = 4 sqrt(m0) = 2.83 A
    assertEquals(4 * Math.sqrt(AMPLITUDE * AMPLITUDE / 2), value(r, "Hm0"), 0.02 * AMPLITUDE);
    assertEquals(PERIOD, value(r, "Tm02"), 0.1);
    assertEquals(1 / PERIOD, value(r, "Fp"), 0.006);
    float[] density = ((SpectralValue) r.get("Czz10")).getValues();
    int peak = 0;
    for (int i = 0; i < density.length; i++) {
      if (density[i] > density[peak]) {
        peak = i;
      }
    }
    assertEquals(100 / PERIOD, peak, 0.6); // bins of 10 mHz
    assertEquals(waves, stored(0, "AG2"), 0f);
    assertEquals(value(r, "Hm0"), stored(0, "Hm0"), 0f);
  }

  /** the same wave, running to 60 degrees: one direction, no spreading */
  @Test
  public void wavesAnalysedFromHeightsAndSlopes() throws Exception {
    feed(1, true);
    Map<String, StorableData> r = results(1, 5);
    assertEquals(1200 / PERIOD - 1, value(r, "AG2"), 1);
    assertEquals(4 * Math.sqrt(AMPLITUDE * AMPLITUDE / 2), value(r, "Hm0"), 0.02 * AMPLITUDE);
    assertEquals(DIRECTION, value(r, "Th0"), 1);
    assertEquals(0, value(r, "S0bh"), 3);
    float[] directions = ((SpectralValue) r.get("Th010")).getValues();
    assertEquals(DIRECTION, directions[(int) Math.round(100 / PERIOD)], 1);
    assertEquals(4 * Math.sqrt(AMPLITUDE * AMPLITUDE / 2), stored(1, "Hm0"), 0.02 * AMPLITUDE);
  }

  /**
   * With 40 minute intervals each analysis still takes the last 20 minutes only: samples every
   * 5 s for 80 minutes, the wave grown from 20 to 50 cm at 60 minutes; the analysis at 80 minutes,
   * stamped at 70, sees the 50 cm wave alone.
   */
  @Test
  public void longerIntervalsAnalyseTheLast20Minutes() throws Exception {
    long start = (System.currentTimeMillis() - 14400000) / 2400000 * 2400000;
    for (int i = 0; i <= 960; i++) {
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
      assertEquals(start + 1800000, list.get(0).getTimeStamp());
      assertEquals(4 * Math.sqrt(20 * 20 / 2.0), ((StorableValue) list.get(0)).getValue(), 0.02 * 20);
      assertEquals(start + 4200000, list.get(1).getTimeStamp());
      assertEquals(4 * Math.sqrt(AMPLITUDE * AMPLITUDE / 2), ((StorableValue) list.get(1)).getValue(), 0.02 * AMPLITUDE);
    }
  }
}
