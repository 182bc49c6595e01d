package nl.dralevan.wgs.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.radar.Radar;

/** CFStorage writes each closed time slice to its day's file and zips the files of earlier days. */
public class CFStorageTest {

  @Test
  public void writesDailyFilesAndZipsEarlierDays() throws Exception {
    Map<String, String> properties = new HashMap<>();
    TestProgram.udpRadar(properties, 0, "sensor0", TestProgram.freePort(), "500", "heave");
    properties.put("DataProcessingModule", "nl.dralevan.wgs.dataprocessor.DataProcessingModule");
    TestProgram.storage(properties, "nl.dralevan.wgs.storage.CFStorage", "3");
    File installDir = TestProgram.configure(properties);
    ModuleManager.initialize();
    ModuleManager.startAllModules();

    // 2026-12-11 23:50:00.5 GMT, then the first slices of the next day; each new slice closes the one before.
    long yesterday = java.time.Instant.parse("2026-12-11T23:50:00.500Z").toEpochMilli();
    Radar radar = ModuleManager.getRadarModule().getRadarAt(0);
    radar.handleMeasurement(new StorableValue(0, 12.345f, 0, yesterday));
    radar.handleMeasurement(new StorableValue(0, 7f, 0, yesterday + 600000));
    radar.handleMeasurement(new StorableValue(0, 8f, 0, yesterday + 1200000));
    // Then 45 minutes without data, more than the 30 kept in memory; the slice before the gap is still written.
    radar.handleMeasurement(new StorableValue(0, 9f, 0, yesterday + 3900000));

    File dir = new File(installDir, "www/data/sensor0/heave");
    File today = new File(dir, "20261212.txt");
    File zipped = new File(dir, "20261211.zip");
    File yesterdayText = new File(dir, "20261211.txt");
    for (int i = 0; i < 900 && !(zipped.exists() && !yesterdayText.exists()
        && today.exists() && Files.readAllLines(today.toPath()).size() == 7); i++) {
      Thread.sleep(100);
    }
    assertTrue(zipped.exists());
    assertFalse(yesterdayText.exists());
    List<String> lines = Files.readAllLines(today.toPath());
    assertEquals(List.of("#parameter:heave", "#unit:cm", "#date:20261212", "#sensor:sensor0",
        "#Time in ms since start of day", "500,7.00", "600500,8.00"), lines);
  }
}
