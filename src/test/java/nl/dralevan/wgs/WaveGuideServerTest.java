/*
 * Checks the program's start by the lines it prints. The shipped settings are served with free
 * ports, and WaveGuideServer.main runs on its own thread while standard output is copied. A
 * RadarModule class that cannot load must stop the first attempt, and a corrected setting plus an
 * interrupt must bring a complete second start.
 */
package nl.dralevan.wgs;

import static org.junit.Assert.*;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import nl.dralevan.wgs.core.module.Configurator;

/** The start: a class that can't load fails it and the retry follows; every module slot of the shipped configuration loaded and started. */
public class WaveGuideServerTest {
  /**
   * The final count expects exactly this many module starts, one for each slot here.
   */
  private static final String[] SLOTS = {"RadarModule", "DataProcessingModule", "StorageAndRetrievalModule",
      "DisplayModule", "DistributionModule", "EmailModule", "PresentationModule", "ServicingModule",
      "WatchDogModule", "DebugPrintModule", "FrontEndModule"};

  /** The shipped wgs properties, on free ports, without the LCD panel (the slot stays loaded). */
  private static Map<String, String> shipped() throws Exception {
    Map<String, String> properties = new HashMap<>();
    try (Reader reader = new FileReader("config/wgs-config.json")) {
      JsonObject wgs = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("wgs").getAsJsonObject("properties");
      wgs.entrySet().forEach(entry -> properties.put(entry.getKey(), entry.getValue().getAsString()));
    }
    properties.put("DataTypes", TestProgram.DATA_TYPES);
    // Fresh ports replace those in the shipped file for the web server, the four front-end
    // elements and the distributor.
    properties.put("WebserverPort", String.valueOf(TestProgram.freePort()));
    for (String element : new String[] {"Gage", "Graph", "ConForm", "StatusForm"}) {
      properties.put("Element" + element + "Port", String.valueOf(TestProgram.freePort()));
    }
    properties.put("DistributorAddress0", "127.0.0.1:" + TestProgram.freePort());
    // Without DisplayID0 no LCD panel is set up, yet DisplayModule keeps its class and is still
    // expected among the constructed slots.
    properties.remove("DisplayID0");
    return properties;
  }

  @Test
  public void aClassThatCannotLoadFailsTheStartAndTheRetryStartsEveryModule() throws Exception {
    Map<String, String> properties = shipped();
    // A class name that cannot be loaded, so the first start fails.
    properties.put("RadarModule", "nl.dralevan.wgs.radar.NoSuchRadarModule");
    JsonObject publishers = new JsonObject();
    publishers.addProperty("radcan", String.valueOf(TestProgram.freePort()));
    TestProgram.configure(properties, "wwl", publishers);
    StringBuffer output = TestProgram.captureOutput();
    Thread main = new Thread(() -> WaveGuideServer.main(new String[0]));
    main.start();
    // The wait before the retry prints Sleeping, and the failed attempt gets five seconds to reach
    // it.
    assertTrue(TestProgram.awaitOutput(output, "Sleeping", 5000));
    assertTrue(output.indexOf("Unexpected initialisation error1: Error loading class nl.dralevan.wgs.radar.NoSuchRadarModule") >= 0);
    // The failing class stops the start before any module is constructed.
    assertTrue(output.indexOf("CONSTRUCTED: ") < 0);

    // the outside service now has the radar module; the retry comes without the minute's wait
    new Configurator().setProperty("RadarModule", "nl.dralevan.wgs.radar.TideRadarModule");
    // Interrupting the main thread cuts the wait short, so the retry reads the corrected
    // RadarModule at once; join then waits for the thread at most 20 s.
    main.interrupt();
    main.join(20000);
    // The expected CONSTRUCTED lines name the class the service now holds.
    properties.put("RadarModule", "nl.dralevan.wgs.radar.TideRadarModule");
    for (String slot : SLOTS) {
      assertTrue(slot, output.indexOf("CONSTRUCTED: " + slot + " (" + properties.get(slot) + ")") >= 0);
    }
    // Splitting on the marker gives one piece more than there are markers: with 11 slots, 12
    // pieces means exactly 11 starts.
    assertEquals(SLOTS.length, output.toString().split("---> starting module").length - 1);
    assertTrue(output.indexOf("System started") > output.lastIndexOf("---> starting module"));
  }
}
