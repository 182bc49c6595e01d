/*
 * Starts a configuration service on its own file, then checks how Configurator reads settings from
 * it and writes them back. One test follows a value from the service into the program and back
 * into the saved file. The other runs the shipped configuration under two directional system types
 * and checks the publisher ports and heave source read for each.
 */
package nl.dralevan.wgs.core.module;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import nl.dralevan.wgs.TestProgram;
import standin.ConfiguratorService;

/** Settings come from the configurator service and go back to it: set keeps, write and delete also save its file. */
public class ConfiguratorTest {

  /**
   * Reads the wgs properties back from the saved config.json, the file TestProgram.configure wrote
   * and the service serves.
   */
  private static JsonObject savedProperties(File installDir) throws Exception {
    try (Reader reader = new FileReader(new File(installDir, "config.json"))) {
      return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("wgs").getAsJsonObject("properties");
    }
  }

  @Test
  public void readsSettingsAndSetsWritesAndDeletesThem() throws Exception {
    Map<String, String> properties = new HashMap<>();
    // The spaces around the value show which getter trims.
    properties.put("Count", " 42 ");
    properties.put("Ratio", "2.5");
    JsonObject publishers = new JsonObject();
    publishers.addProperty("radcan", "6030");
    File installDir = TestProgram.configure(properties, "wht", publishers);
    ModuleManager.initialize();
    Configurator configurator = ModuleManager.getConfigurator();

    // The one-argument getter trims the value; the getter with a default returns it as stored.
    assertEquals("42", configurator.getProperty("Count"));
    assertEquals(" 42 ", configurator.getProperty("Count", "0"));
    assertEquals("none", configurator.getProperty("Missing", "none"));
    assertNull(configurator.getProperty("Missing"));
    // systemType comes from the initializationDashboard section, and radcanPort_radcan comes from
    // the radcan publisher named radcan.
    assertEquals("wht", configurator.getProperty("systemType"));
    assertEquals("6030", configurator.getProperty("radcanPort_radcan"));

    // setProperty reaches the service, as a fresh Configurator shows, but leaves the file as it
    // was.
    configurator.setProperty("Count", "43");
    assertEquals("43", new Configurator().getProperty("Count"));
    assertEquals(" 42 ", savedProperties(installDir).get("Count").getAsString());
    // saveProperty also rewrites the file, which then holds the Count of 43 set just before as
    // well.
    configurator.saveProperty("Added", "yes");
    assertEquals("yes", new Configurator().getProperty("Added"));
    assertEquals("43", savedProperties(installDir).get("Count").getAsString());
    assertEquals("yes", savedProperties(installDir).get("Added").getAsString());
    // An empty value deletes: after these two calls Added is gone from the service, and neither
    // Added nor Ratio is left in the file.
    configurator.setProperty("Added", "");
    configurator.saveProperty("Ratio", "");
    assertNull(new Configurator().getProperty("Added"));
    assertFalse(savedProperties(installDir).has("Added"));
    assertFalse(savedProperties(installDir).has("Ratio"));
  }

  /** The directional systems' publishers and heave source, from the shipped configuration. */
  @Test
  public void readsTheDirectionalSystemsPublishersAndHeaveSource() throws Exception {
    // Each system type gets a fresh copy of the shipped configuration, its own temporary file and
    // its own service on a new port. configurator_port points each new Configurator at the latest
    // service.
    for (String systemType : new String[] {"wdi", "do2"}) {
      JsonObject config;
      try (Reader reader = new FileReader("config/wgs-config.json")) {
        config = JsonParser.parseReader(reader).getAsJsonObject();
      }
      config.getAsJsonObject("initializationDashboard").addProperty("systemType", systemType);
      File file = File.createTempFile("config", ".json");
      Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
      int port = TestProgram.freePort();
      ConfiguratorService.start(file.getPath(), port);
      System.setProperty("configurator_port", String.valueOf(port));
      Configurator configurator = new Configurator();
      // The heave source settings read the same for both types.
      assertEquals("A", configurator.getProperty("heaveSource"));
      assertEquals("1001", configurator.getProperty("heaveSourceSerialNr"));
      assertEquals("127.0.0.1", configurator.getProperty("heaveSourceIP"));
      // Only wdi yields radcanDirPort_heave and only do2 yields hslopeCorrPort_hslope; neither has
      // the radcan publisher port.
      assertEquals(systemType.equals("wdi") ? "5041" : null, configurator.getProperty("radcanDirPort_heave"));
      assertEquals(systemType.equals("wdi") ? null : "5090", configurator.getProperty("hslopeCorrPort_hslope"));
      assertNull(configurator.getProperty("radcanPort_radcan"));
    }
  }
}
