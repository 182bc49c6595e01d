package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.assertNotNull;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.MeasurementListener;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.radar.Radar;
import standin.DataPublisher;

/**
 * A radar data publisher stand-in that collects what one radar of the running program hands on to
 * its measurement listeners.
 */
final class Feed extends DataPublisher implements MeasurementListener {
  /**
   * Set by listenTo and null until then, so read the radar's counters only after startProgram.
   */
  Radar radar;
  private final BlockingQueue<StorableData> handedOn = new LinkedBlockingQueue<>();

  /** Bound before the program starts, so its subscribers never find the port closed. */
  Feed(int port) {
    super(port);
  }

  /** Runs the program with the settings, system type and publishers; feed i then collects what radar i hands on. */
  static void startProgram(Map<String, String> properties, String systemType, JsonObject publishers, Feed... feeds) throws Exception {
    TestProgram.configure(properties, systemType, publishers);
    ModuleManager.initialize();
    ModuleManager.startAllModules();
    // Feeds are matched to radars by position: feeds[i] listens to radar i, after all modules have
    // started.
    for (int i = 0; i < feeds.length; i++) {
      feeds[i].listenTo(i);
    }
  }

  void listenTo(int radarIndex) {
    radar = ModuleManager.getRadarModule().getRadarAt(radarIndex);
    radar.addMeasurementListener(this);
  }

  public void newMeasurement(StorableData data) {
    handedOn.add(data);
  }

  /**
   * Sends the line until the radar hands something on: a subscriber misses what comes before it
   * has joined, and a join whose handshake stalls (seen under load) is retried after 30 s.
   */
  StorableData sendUntilHandedOn(String line) throws InterruptedException {
    // 400 tries of at least 100 ms each take over 40 s, longer than the 30 s join retry.
    for (int i = 0; i < 400; i++) {
      send(line);
      StorableData data = handedOn.poll(100, TimeUnit.MILLISECONDS);
      if (data != null) {
        // Copies of the line sent before this one may still be on their way. Waiting, then
        // clearing, keeps their results from reaching next().
        Thread.sleep(300);
        handedOn.clear();
        return data;
      }
    }
    throw new AssertionError("nothing handed on for " + line);
  }

  /**
   * One call per expected measurement. It fails after 5 s with nothing handed on.
   */
  StorableData next() throws InterruptedException {
    StorableData data = handedOn.poll(5, TimeUnit.SECONDS);
    assertNotNull("nothing handed on", data);
    return data;
  }
}
