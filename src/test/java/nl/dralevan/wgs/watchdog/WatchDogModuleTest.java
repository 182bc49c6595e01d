/*
 * Holds a free port with a ServerSocket so the web server cannot bind it at start, and runs the
 * watchdog with a one-second loop. It checks the touched file and the not-OK report while the port
 * is held. After closing the socket, it checks that the server runs and that later reports find
 * nothing wrong.
 */
package nl.dralevan.wgs.watchdog;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.JWSWebServer;
import nl.dralevan.wgs.core.module.ModuleManager;

/**
 * Every WatchDogLoopTime seconds the watchdog touches /opt/dralevan/tmp/watchdog and restarts a module that is not OK: a web
 * server whose port was taken at the start runs once the port is free.
 */
public class WatchDogModuleTest {

  @Test
  public void touchesItsFileAndRestartsTheWebServerOnceItsPortIsFree() throws Exception {
    ServerSocket taken = new ServerSocket(TestProgram.freePort());
    Map<String, String> properties = new HashMap<>();
    properties.put("ServicingModule", "nl.dralevan.wgs.servicing.ServletServicingModule");
    properties.put("WatchDogModule", "nl.dralevan.wgs.watchdog.WatchDogModule");
    properties.put("WatchDogLoopTime", "1");
    properties.put("WebserverPort", String.valueOf(taken.getLocalPort()));
    TestProgram.configure(properties);
    ModuleManager.initialize();
    StringBuffer output = TestProgram.captureOutput();
    // Rounded down to a whole second; the file time must be at least one second later, so a later
    // loop touched it.
    long started = System.currentTimeMillis() / 1000 * 1000;
    ModuleManager.startAllModules();

    assertTrue(TestProgram.awaitOutput(output, "Watchdog: 2", 3000));
    File file = new File("/opt/dralevan/tmp/watchdog");
    assertTrue(file.lastModified() >= started + 1000);
    assertTrue(output.toString().contains(" is NOT ok"));
    // While the port is held the server never starts, which is what the watchdog reports as not
    // OK.
    assertFalse(JWSWebServer.getInstance().isStarted());
    taken.close();
    // Up to four more loops to free the port and let the watchdog restart the server.
    assertTrue(TestProgram.awaitOutput(output, "Watchdog: 5", 4000));
    assertTrue(JWSWebServer.getInstance().isStarted());
    // From the fourth report on, nothing is reported not OK.
    assertFalse(output.substring(output.indexOf("Watchdog: 4")).contains("is NOT ok"));
  }
}
