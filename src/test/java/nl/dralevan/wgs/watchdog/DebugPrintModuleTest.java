/*
 * Runs the debug module with a one-second loop beside a radar and RAM storage, capturing the
 * output before the modules start so the first report is kept. It stores 30 values and waits for
 * the third report. It then checks the first three lines of figures in turn.
 */
package nl.dralevan.wgs.watchdog;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.storage.DataContainer;

/** Every DebugLoopTime seconds the debug module logs its count, free, total and used memory (kB) and stored objects / 10. */
public class DebugPrintModuleTest {

  @Test
  public void logsMemoryAndStorageFigures() throws Exception {
    Map<String, String> properties = new HashMap<>();
    TestProgram.udpRadar(properties, 0, "radar1", TestProgram.freePort(), "100", "heave");
    TestProgram.storage(properties, "nl.dralevan.wgs.storage.RAMStorage", "3");
    properties.put("DebugPrintModule", "nl.dralevan.wgs.watchdog.DebugPrintModule");
    properties.put("DebugLoopTime", "1");
    TestProgram.configure(properties);
    ModuleManager.initialize();
    StringBuffer output = TestProgram.captureOutput();
    long started = System.currentTimeMillis();
    ModuleManager.startAllModules();
    // The 30 values run from now-3000 to now-100 in 100 ms steps.
    long now = started / 100 * 100;
    for (int i = 0; i < 30; i++) {
      ModuleManager.getRadarModule().getRadarAt(0).handleMeasurement(new StorableValue(0, i, 0, now - 3000 + 100 * i));
    }
    for (int wait = 0; wait < 50 && DataContainer.getNumberStoredObjects() < 30; wait++) {
      Thread.sleep(100);
    }
    assertEquals(30, DataContainer.getNumberStoredObjects());

    // The report counted 2 is the third, since counting starts at 0; the next check confirms at
    // least two loop times have passed.
    assertTrue(TestProgram.awaitOutput(output, "\t\t2\t", 3500));
    assertTrue(System.currentTimeMillis() - started >= 2000);
    Matcher figures = Pattern.compile("\t\t(\\d+)\t(\\d+)\t(\\d+)\t(\\d+)\t(\\d+)\n").matcher(output);
    for (int count = 0; count < 3; count++) {
      assertTrue(figures.find());
      assertEquals(count, Integer.parseInt(figures.group(1)));
      int free = Integer.parseInt(figures.group(2));
      int total = Integer.parseInt(figures.group(3));
      assertTrue(free > 0 && free < total);
      // Used memory must be exactly total minus free.
      assertEquals(total - free, Integer.parseInt(figures.group(4)));
    }
    // The third line's last field: 30 stored objects divided by 10 give 3.
    assertEquals(3, Integer.parseInt(figures.group(5)));
  }
}
