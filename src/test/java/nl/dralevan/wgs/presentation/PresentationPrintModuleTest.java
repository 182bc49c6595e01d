/*
 * Configures a UDP radar, a SWAP processor on that radar storing Hm0, and the print presentation
 * module. Standard output is captured after the start, and 1201 one-second samples of a sine are
 * fed straight into the radar. The test then checks the printed measurements and the single Hm0
 * that is printed after the last one.
 */
package nl.dralevan.wgs.presentation;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.radar.Radar;

/** PresentationPrintModule prints each measurement of the radars and the processors' type 102 (Hm0) to standard output. */
public class PresentationPrintModuleTest {

  @Test
  public void printsMeasurementsAndHm0() throws Exception {
    Map<String, String> properties = new HashMap<>();
    TestProgram.udpRadar(properties, 0, "radar1", TestProgram.freePort(), "1000", "false");
    properties.put("DataProcessingModule", "nl.dralevan.wgs.dataprocessor.DataProcessingModule");
    properties.put("DataProcessor0", "nl.dralevan.wgs.dataprocessor.swap.SWAPDataProcessor");
    properties.put("DataProcessorRadars0", "radar1");
    properties.put("DataProcessorGetData0", "Tm02,Hm0");
    properties.put("DataProcessorStoreData0", "Hm0");
    properties.put("DataProcessorInterval0", "20");
    properties.put("PresentationModule", "nl.dralevan.wgs.presentation.PresentationPrintModule");
    TestProgram.configure(properties);
    ModuleManager.initialize();
    ModuleManager.startAllModules();
    StringBuffer output = TestProgram.captureOutput();

    Radar radar = ModuleManager.getRadarModule().getRadarAt(0);
    // Two hours back, rounded down to a multiple of 1200000 ms; for example 2500000 becomes
    // 2400000.
    long t0 = (System.currentTimeMillis() - 7200000) / 1200000 * 1200000;
    for (int i = 0; i <= 1200; i++) {
      // 50 sin(pi i / 4) gives 0 at i = 0 and 50 at i = 2, the two values asserted first.
      radar.handleMeasurement(new StorableValue(0, (float) (50 * Math.sin(Math.PI * i / 4)), 0, t0 + 1000L * i));
      if (i % 20 == 0) {
        Thread.sleep(2);
      }
    }
    assertTrue(output.indexOf("StorableValue: from 0 @ " + TimeStamper.toString(t0) + "\n    0.00") >= 0);
    assertTrue(output.indexOf("StorableValue: from 0 @ " + TimeStamper.toString(t0 + 2000) + "\n    50.00") >= 0);
    String last = "StorableValue: from 0 @ " + TimeStamper.toString(t0 + 1200000) + "\n";
    assertTrue(output.indexOf(last) >= 0);
    // The Hm0 is printed with time t0 + 600000; the loop waits up to 10 s for it to appear after
    // the last measurement.
    String analysis = "StorableValue: from 0 @ " + TimeStamper.toString(t0 + 600000) + "\n    ";
    for (int wait = 0; wait < 100 && output.lastIndexOf(analysis) < output.indexOf(last); wait++) {
      Thread.sleep(100);
    }
    // The extra wait lets anything printed late show up in the count below.
    Thread.sleep(500);
    String printed = output.substring(output.indexOf(last));
    // From the last measurement on, exactly two records are printed: that measurement and the Hm0.
    assertEquals(2, printed.split("StorableValue: ").length - 1);
    float hm0 = Float.parseFloat(printed.substring(printed.indexOf(analysis) + analysis.length()).split("\n")[0]);
    // Hm0 is 4 times the standard deviation, and a sine of amplitude 50 has a standard deviation
    // of 50/√2, so 4 × 35.36 ≈ 141.4, within 5.
    assertEquals(4 * 50 / Math.sqrt(2), hm0, 5);
  }
}
