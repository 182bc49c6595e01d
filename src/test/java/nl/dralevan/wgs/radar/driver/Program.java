/*
 * Starts the program with a single radar, index 0, and queues everything that radar hands on; next
 * then drains that queue, dropping measurements of other types, until one of the asked type comes
 * or the time runs out.
 */
package nl.dralevan.wgs.radar.driver;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;

/** Starts the program with one radar, "radar" (index 0), of the given driver and settings. */
final class Program {
  /**
   * Filled by the radar's listener and drained by next; unbounded, so nothing handed on is dropped
   * while a test is not polling.
   */
  private final BlockingQueue<StorableData> measurements = new LinkedBlockingQueue<>();

  Program(String driver, Map<String, String> settings) throws Exception {
    Map<String, String> properties = new HashMap<>(settings);
    // The heartbeat period is 500 ms unless the settings give RadarHeartbeatPeriod0.
    TestProgram.radar(properties, 0, "radar", driver, settings.getOrDefault("RadarHeartbeatPeriod0", "500"), "false");
    TestProgram.configure(properties);
    ModuleManager.initialize();
    // Added before startAllModules, so the radar's first measurements reach the queue too.
    ModuleManager.getRadarModule().addMeasurementListener(0, measurements::add);
    ModuleManager.startAllModules();
  }

  /** The next measurement of the given type within the time, or null. */
  StorableData next(int type, long seconds) throws InterruptedException {
    long end = System.currentTimeMillis() + seconds * 1000;
    // The time left is recomputed from the fixed end after each poll, so skipped measurements
    // don't lengthen the wait: with 10 seconds and one wrong type at 3 s, 7 s are left.
    for (long left = seconds * 1000; left > 0; left = end - System.currentTimeMillis()) {
      StorableData d = measurements.poll(left, TimeUnit.MILLISECONDS);
      // Measurements of other types are taken off the queue for good, so a later next for that
      // type will not see them.
      if (d != null && d.getType() == type) {
        return d;
      }
    }
    return null;
  }
}
