package nl.dralevan.wgs.core.module;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import nl.dralevan.wgs.TestProgram;

/** Settings come from the configurator service and go back to it: set keeps, write and delete also save its file. */
public class ConfiguratorTest {

  private static JsonObject savedProperties(File installDir) throws Exception {
    try (Reader reader = new FileReader(new File(installDir, "config.json"))) {
      return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("wgs").getAsJsonObject("properties");
    }
  }

  @Test
  public void readsTypedSettingsAndSetsWritesAndDeletesThem() throws Exception {
    Map<String, String> properties = new HashMap<>();
    properties.put("Count", " 42 ");
    properties.put("Ratio", "2.5");
    properties.put("Enabled", "true");
    properties.put("Period", "1500000000000");
    JsonObject publishers = new JsonObject();
    publishers.addProperty("radcan", "6030");
    File installDir = TestProgram.configure(properties, "wht", publishers);
    ModuleManager.initialize();
    Configurator configurator = ModuleManager.getConfigurator();

    assertEquals("42", configurator.getProperty("Count"));
    assertEquals(" 42 ", configurator.getProperty("Count", "0"));
    assertEquals("none", configurator.getProperty("Missing", "none"));
    assertNull(configurator.getProperty("Missing"));
    assertEquals(42, configurator.getIntValue("Count"));
    assertEquals(7, configurator.getIntValue("Missing", 7));
    assertEquals(2.5, configurator.getDoubleValue("Ratio"), 0);
    assertEquals(2.5f, configurator.getFloatValue("Ratio"), 0);
    assertTrue(configurator.getBooleanValue("Enabled"));
    assertFalse(configurator.getBooleanValue("Missing"));
    assertEquals(1500000000000L, configurator.getLongValue("Period"));
    assertEquals("wht", configurator.getProperty("systemType"));
    assertEquals("6030", configurator.getProperty("radcanPort_radcan"));

    configurator.setProperty("Count", "43");
    assertEquals("43", new Configurator().getProperty("Count"));
    assertEquals(" 42 ", savedProperties(installDir).get("Count").getAsString());
    configurator.saveProperty("Added", "yes");
    assertEquals("yes", new Configurator().getProperty("Added"));
    assertEquals("43", savedProperties(installDir).get("Count").getAsString());
    assertEquals("yes", savedProperties(installDir).get("Added").getAsString());
    configurator.setProperty("Added", "");
    configurator.saveProperty("Ratio", "");
    assertNull(new Configurator().getProperty("Added"));
    assertFalse(savedProperties(installDir).has("Added"));
    assertFalse(savedProperties(installDir).has("Ratio"));
  }
}
