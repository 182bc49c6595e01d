/*
 * Two UDP radars send the listed parameters each second, with the storage module writing month
 * files. The same eight values are fed at the starts of four consecutive 10-minute blocks, ending
 * at the current block. An invalid value is fed after them. The test waits for the month file
 * named after the block 20 minutes back and checks that it holds one line.
 */
package nl.dralevan.wgs.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

/** PetronasStorage writes one line per 10-minute block, from the values stored 20 minutes before. */
public class PetronasStorageTest {

  @Test
  public void writesTheBlockOfTwentyMinutesBefore() throws Exception {
    Map<String, String> properties = new HashMap<>();
    TestProgram.udpRadar(properties, 0, "sensor0", TestProgram.freePort(), "1000", "Hm0,Hmax,Tm02,Tp,HCM,H10");
    TestProgram.udpRadar(properties, 1, "sensor1", TestProgram.freePort(), "1000", "Wd10,Ws10,Wsg10");
    TestProgram.storage(properties, "nl.dralevan.wgs.storage.PetronasStorage", "6");
    File installDir = TestProgram.configure(properties);
    ModuleManager.initialize();
    ModuleManager.startAllModules();

    // The same values at the start of the last blocks, whichever block the first pulse reports.
    long block = System.currentTimeMillis() / 600000 * 600000;
    // Each row is {type, radar index, value}.
    float[][] values = {{102, 0, 123}, {129, 0, 200}, {106, 0, 6.5f}, {157, 0, 8}, {132, 0, 150},
        {153, 1, 45.4f}, {151, 1, 5.5f}, {158, 1, 7.25f}};
    for (long time = block - 1800000; time <= block; time += 600000) {
      for (float[] value : values) {
        ModuleManager.getRadarModule().getRadarAt((int) value[1])
            .handleMeasurement(new StorableValue((int) value[0], value[2], (int) value[1], time));
      }
    }
    StorableValue invalid = new StorableValue(144, StorableData.INVALID_VALUE, 0, block);
    ModuleManager.getRadarModule().getRadarAt(0).handleMeasurement(invalid);

    SimpleDateFormat month = new SimpleDateFormat("yyyyMM");
    month.setTimeZone(TimeZone.getTimeZone("GMT"));
    // The month, in GMT, of the block 20 minutes back, so a run just after a month begins looks in
    // the previous month's file.
    File file = new File(installDir, "www/data/" + month.format(new Date(block - 1200000)) + ".txt");
    for (int i = 0; i < 400 && !file.exists(); i++) {
      Thread.sleep(100);
    }
    Thread.sleep(200);
    List<String> lines = Files.readAllLines(file.toPath());
    assertEquals(1, lines.size());
    // The fields follow the order 153, 151, 158, 102, 129, 106, 157, 132, not the feed order; 123,
    // 200 and 150 appear as 1.23, 2.00 and 1.50, and 45.4 as 045.
    assertTrue(lines.get(0), lines.get(0).matches("\\d\\d,\\d\\d,20\\d\\d,\\d\\d,\\d0,045,5.50,7.25,1.23,2.00,6.50,8.00,1.50,\\*"));
  }
}
