/*
 * Runs the program with one UDP radar and the StatusForm front end, and sends requests through one
 * shared ZeroMQ socket by way of ask. The first test reads the status before any data arrives,
 * sends a valid heave and a NaN heave, and polls until both are counted. It then checks the
 * counters against those two datagrams and the other fields against files and ModuleManager. The
 * second test overwrites the live settings file and asks for a reset to the default file.
 */
package nl.dralevan.wgs.frontend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zeromq.ZMQ;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;

/**
 * StatusForm reports the versions, times, the first radar's state and counters and the
 * temperature/humidity sensor, and resets the appliance's settings files to their defaults (the
 * stand-in files of the install step), from the running program.
 */
public class StatusFormTest {

  /**
   * Radar 0's UDP port, to which the first test sends its lines.
   */
  private static int radarPort;
  private static ZMQ.Socket statusForm;

  @BeforeClass
  public static void start() throws Exception {
    int statusPort = TestProgram.freePort();
    radarPort = TestProgram.freePort();
    Map<String, String> settings = new HashMap<>();
    TestProgram.udpRadar(settings, 0, "sensor0", radarPort, "2000", "false");
    TestProgram.frontEndElement(settings, "StatusForm", statusPort);
    TestProgram.configure(settings);
    ModuleManager.initialize();
    ModuleManager.startAllModules();
    statusForm = TestProgram.requester(ZMQ.context(1), statusPort, 10000);
  }

  /**
   * Synchronized, so that calls from more than one thread cannot interleave sends and receives on
   * the shared socket.
   */
  private static synchronized JsonObject ask(String request) {
    statusForm.send(request);
    return JsonParser.parseString(statusForm.recvStr()).getAsJsonObject();
  }

  @Test
  public void reportsVersionsTimesRadarAndSensor() throws Exception {
    // Before any datagram has arrived, sysComm reports ERROR.
    assertEquals("ERROR", ask("{\"type\":\"statusGet\"}").getAsJsonObject("vals").get("sysComm").getAsString());
    try (DatagramSocket radar = new DatagramSocket()) {
      // Both lines count as measurements, so sysMeas reaches 2, and the NaN line also counts as
      // invalid, so sysInva is 1.
      for (String value : new String[] {"7.5", "NaN"}) {
        byte[] line = ("time=" + System.currentTimeMillis() + ";sensor=sensor0;heave=" + value + "cm;").getBytes();
        radar.send(new DatagramPacket(line, line.length, InetAddress.getLoopbackAddress(), radarPort));
      }
    }
    JsonObject vals = null;
    // Polled every 100 ms for up to 5 s, because the datagrams are handled asynchronously.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      vals = ask("{\"type\":\"statusGet\"}").getAsJsonObject("vals");
      if (vals.get("sysMeas").getAsInt() == 2) {
        break;
      }
    }
    assertEquals("OK", vals.get("sysComm").getAsString());
    assertEquals(2, vals.get("sysMeas").getAsInt());
    assertEquals(1, vals.get("sysInva").getAsInt());
    assertEquals(Files.readAllLines(new File("/opt/dralevan/config/verSR").toPath()).get(0), vals.get("verSR").getAsString());
    // lastReb is the time recorded by ModuleManager at initialization, and currTime must lie
    // within 5000 ms of the test's clock.
    assertEquals(ModuleManager.initializationTime, vals.get("lastReb").getAsLong());
    assertEquals(System.currentTimeMillis(), vals.get("currTime").getAsLong(), 5000);
    // The first line of the sensor file holds temperature and humidity separated by a space; they
    // are compared as strings.
    String[] sensor = Files.readAllLines(new File("/opt/dralevan/tmp/htu21d").toPath()).get(0).split(" ");
    assertEquals(sensor[0], vals.get("sysTemp").getAsString());
    assertEquals(sensor[1], vals.get("sysHumi").getAsString());
    assertEquals("MissingMessageType", ask("{\"statusGet\":1}").get("status").getAsString());
  }

  @Test
  public void resetsTheSettingsFileToItsDefault() throws Exception {
    File live = new File("/opt/dralevan/config/wgs.properties");
    // The live file is overwritten with a single line, so the reset must visibly replace it with
    // the bytes of wgs.default.
    Files.write(live.toPath(), "LogLevel=4\n".getBytes());
    assertEquals("reseted", ask("{\"type\":\"statusReset\"}").get("status").getAsString());
    assertArrayEquals(Files.readAllBytes(new File("/opt/dralevan/config/wgs.default").toPath()), Files.readAllBytes(live.toPath()));
  }
}
