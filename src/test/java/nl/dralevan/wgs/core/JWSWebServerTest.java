package nl.dralevan.wgs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.TestWeb;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.servicing.ServletServicingModule;

/**
 * The web server as ServletServicingModule runs it: the web root with its data folder and aliases,
 * the servlets at their class names.
 */
public class JWSWebServerTest {

  @Test
  public void servesRootAndServlets() throws Exception {
    File settings = File.createTempFile("wgs", ".properties");
    Files.writeString(settings.toPath(), "LogLevel=1\n");
    File installDir = TestProgram.configure(Map.of("ServicingModule", ServletServicingModule.class.getName(),
        "WebserverAlias", "/wgs.properties=" + settings));
    Files.writeString(new File(installDir, "www/data/file_20261212.nc").toPath(), "stored");
    ModuleManager.initialize();
    ModuleManager.startAllModules();
    TestWeb web = new TestWeb();
    // "data/" without a file name lists the folder.
    assertTrue(web.page("data/").contains("file_20261212.nc"));
    assertEquals("stored", web.page("data/file_20261212.nc"));
    // The expert page's "View" link of the settings file.
    assertEquals("LogLevel=1\n", web.page("wgs.properties"));
    assertTrue(web.page("SSHConnection").contains("de.mud.jta.Applet"));
  }
}
