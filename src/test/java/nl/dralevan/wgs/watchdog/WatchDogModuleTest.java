package nl.dralevan.wgs.watchdog;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.JWSWebServer;
import nl.dralevan.wgs.core.module.ModuleManager;

/** Every WatchDogLoopTime seconds the watchdog touches /opt/dralevan/tmp/watchdog and restarts a module that is not OK. */
public class WatchDogModuleTest {

  @Test
  public void touchesItsFileAndRestartsTheStoppedWebServer() throws Exception {
    Map<String, String> properties = new HashMap<>();
    properties.put("ServicingModule", "nl.dralevan.wgs.servicing.ServletServicingModule");
    properties.put("WatchDogModule", "nl.dralevan.wgs.watchdog.WatchDogModule");
    properties.put("WatchDogLoopTime", "1");
    TestProgram.configure(properties);
    ModuleManager.initialize();
    StringBuffer output = TestProgram.captureOutput();
    long started = System.currentTimeMillis() / 1000 * 1000;
    ModuleManager.startAllModules();

    assertTrue(TestProgram.awaitOutput(output, "Watchdog: 2", 3000));
    File file = new File("/opt/dralevan/tmp/watchdog");
    assertTrue(file.lastModified() >= started + 1000);
    assertFalse(output.toString().contains("is NOT ok"));
    ModuleManager.getServicingModule().stop();
    assertFalse(JWSWebServer.getInstance().isStarted());
    assertTrue(TestProgram.awaitOutput(output, " is NOT ok", 3000));
    for (int wait = 0; wait < 20 && !JWSWebServer.getInstance().isStarted(); wait++) {
      Thread.sleep(100);
    }
    assertTrue(JWSWebServer.getInstance().isStarted());
  }
}
