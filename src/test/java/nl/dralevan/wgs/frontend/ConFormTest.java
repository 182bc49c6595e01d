/*
 * Runs the whole program once for the class and drives its ConForm front end over ZeroMQ. The
 * setup writes a cluster properties file for radars A, B and C, serves it through ClusterDaemon on
 * a config port, and configures a UDP radar, a RadcanDir radar, CF storage, one distributor and
 * ConForm. Every test goes through ask, which sends one JSON request and parses its one reply. The
 * tests share one program and one configuration, so the cluster settings written by one test stay
 * in force for the rest of the run.
 */
package nl.dralevan.wgs.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zeromq.ZMQ;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import standin.ClusterDaemon;

/**
 * ConForm of the running program, on a directional system (radar 0 the heave, radar 1
 * "direction", a RadcanDir cluster played by the cluster daemon stand-in): clock, network, sensor
 * settings, reflection diagram, subscriptions and data logger.
 */
public class ConFormTest {
  /**
   * Filled in start and read again by the tests: the distributor address and radar 0's UDP port
   * come from here.
   */
  private static final Map<String, String> settings = new HashMap<>();
  /**
   * Kept so the test can check that a confSensSet is written back into this file.
   */
  private static File cluster;
  /**
   * Used only through ask, so each request is followed by its own reply before the next is sent.
   */
  private static ZMQ.Socket conForm;

  @BeforeClass
  public static void start() throws Exception {
    // Port on which ClusterDaemon serves the cluster file; radar 1's driver properties point at it
    // too.
    int configPort = TestProgram.freePort();
    cluster = File.createTempFile("cluster", ".properties");
    // Each key carries a radar letter; the ReflectionDiagram.A entry holds the sensor name, the
    // time stamp that refDiag must give back, and the diagram values.
    Files.writeString(cluster.toPath(), "Height.A=1200\nHeight.B=1210\nHeight.C=1220\nAngle.A=0\nAngle.B=1\nAngle.C=2\n"
        + "Distance.AB=3\nDistance.AC=4\nDistance.BC=5\nOrientation=30\nRadarOffset.A=0.5\nRadarOffset.B=0.6\nRadarOffset.C=0.7\n"
        + "RemoteName.A=sensor0\nRemoteName.B=sensor1\nRemoteName.C=sensor2\nMaximumHeight.A=140\nMaximumHeight.B=140\n"
        + "MaximumHeight.C=140\nMinimumHeight.A=5\nMinimumHeight.B=5\nMinimumHeight.C=5\nThreshold.A=3\nThreshold.B=3\n"
        + "Threshold.C=3\nHeaveSource=A\nSweepsize.A=4\nReflectionDiagram.A=sensor=sensor0;time=1700000000000;Diag=1,10,100!10,100,1000\n");
    // Started before the program is configured, so the RadcanDir driver finds it when the modules
    // start.
    ClusterDaemon.start(cluster.getPath(), configPort);
    TestProgram.udpRadar(settings, 0, "sensor0", TestProgram.freePort(), "500", "false");
    TestProgram.radar(settings, 1, "direction", "RadcanDir", "500", "false");
    settings.put("RadarDriverProperties1", "127.0.0.1," + configPort + "," + TestProgram.freePort());
    settings.put("DataProcessingModule", "nl.dralevan.wgs.dataprocessor.DataProcessingModule");
    TestProgram.storage(settings, "nl.dralevan.wgs.storage.CFStorage", "3");
    settings.put("DistributionModule", "nl.dralevan.wgs.distribution.DistributionModule");
    // One distributor, id 0, sending sensor0's heave in the sesam protocol to a free port where
    // nothing listens; readsAndReplacesSubscriptions reads it back as the first subscription.
    settings.put("DistributorID0", "0");
    settings.put("DistributorAddress0", "127.0.0.1:" + TestProgram.freePort());
    settings.put("DistributorRadar0", "sensor0");
    settings.put("DistributorProtocol0", "sesam");
    settings.put("DistributorData0", "heave");
    int conFormPort = TestProgram.freePort();
    TestProgram.frontEndElement(settings, "ConForm", conFormPort);
    // The settings must be configured before initialize, and the modules must be started before
    // ConForm can answer on its port.
    TestProgram.configure(settings);
    ModuleManager.initialize();
    ModuleManager.startAllModules();
    // Replies are awaited for up to 10000 ms, as passed to TestProgram.requester.
    conForm = TestProgram.requester(ZMQ.context(1), conFormPort, 10000);
  }

  /**
   * Synchronized, so that calls from more than one thread cannot interleave sends and receives on
   * the shared socket; a reply that is not a JSON object throws.
   */
  private static synchronized JsonObject ask(String request) {
    conForm.send(request);
    return JsonParser.parseString(conForm.recvStr()).getAsJsonObject();
  }

  @Test
  public void readsTheClock() {
    JsonObject vals = ask("{\"type\":\"confTimGet\"}").getAsJsonObject("vals");
    Calendar now = Calendar.getInstance();
    assertEquals(now.get(Calendar.YEAR), vals.get("year").getAsInt());
    // The month is compared with Calendar.MONTH, so ConForm's month counts from 0 for January.
    assertEquals(now.get(Calendar.MONTH), vals.get("month").getAsInt());
    assertEquals(now.get(Calendar.DATE), vals.get("day").getAsInt());
  }

  @Test
  public void readsTheNetworkSettings() throws Exception {
    JsonObject reply = ask("{\"type\":\"confNetGet\"}");
    assertEquals("confNetGet", reply.get("type").getAsString());
    JsonObject vals = reply.getAsJsonObject("vals");
    // The host name must equal the first line of /etc/hostname, and autoOn is true exactly when
    // /etc/STATIC does not exist.
    assertEquals(Files.readAllLines(new File("/etc/hostname").toPath()).get(0), vals.get("hostName").getAsString());
    assertEquals(!new File("/etc/STATIC").exists(), vals.get("autoOn").getAsBoolean());
  }

  @Test
  public void readsAndWritesTheClustersSettings() throws Exception {
    // The values come back as float strings, for example Height.B=1210 as "1210.0" and
    // Distance.AC=4 as "4.0".
    JsonObject vals = ask("{\"type\":\"confSensGet\"}").getAsJsonObject("vals");
    assertEquals("1210.0", vals.get("radBMntH").getAsString());
    assertEquals("4.0", vals.get("distAC").getAsString());
    assertEquals("sensor3", vals.get("radCPort").getAsString());
    assertEquals("A", vals.get("heaveSource").getAsString());

    // The object just read is sent back with two fields changed, so every other field of the set
    // request keeps the value that was read.
    vals.addProperty("radBMntH", "1300");
    vals.addProperty("heaveSource", "B");
    JsonObject set = new JsonObject();
    set.addProperty("type", "confSensSet");
    set.add("vals", vals);
    assertEquals("true", ask(set.toString()).get("status").getAsString());
    vals = ask("{\"type\":\"confSensGet\"}").getAsJsonObject("vals");
    assertEquals("1300.0", vals.get("radBMntH").getAsString());
    assertEquals("B", vals.get("heaveSource").getAsString());
    // After heaveSource becomes B, radar 0's driver properties name sensor1, which is RemoteName.B
    // in the cluster file.
    assertEquals("3201,sensor1", ModuleManager.getConfigurator().getProperty("RadarDriverProperties0"));
    // Written back in integer form, although it is read back as "1300.0".
    assertTrue(Files.readString(cluster.toPath()).contains("Height.B=1300"));
  }

  @Test
  public void drawsTheReflectionDiagramOfARemoteRadar() {
    // The diagram comes from ReflectionDiagram.A in the cluster file; its timeStamp is the time
    // field of that entry, and up holds three points.
    JsonObject diagram = ask("{\"type\":\"refDiag\",\"radar\":\"A\"}");
    assertEquals("true", diagram.get("status").getAsString());
    assertEquals("1700000000000", diagram.get("timeStamp").getAsString());
    JsonArray up = diagram.getAsJsonArray("up");
    assertEquals(3, up.size());
    assertEquals(75.0, up.get(2).getAsJsonObject().get("x").getAsDouble(), 1e-4);
    assertEquals(20.0, up.get(2).getAsJsonObject().get("y").getAsDouble(), 1e-4);
    assertEquals(30.0, diagram.getAsJsonArray("down").get(2).getAsJsonObject().get("y").getAsDouble(), 1e-4);
  }

  @Test
  public void readsAndReplacesSubscriptions() throws Exception {
    // The distributor setting sesam is shown as format "SESAM", and heave as a one-element data
    // array.
    JsonObject subscription = ask("{\"type\":\"subsConfGet\"}").getAsJsonArray("allSubs").get(0).getAsJsonObject();
    assertEquals("SESAM", subscription.get("format").getAsString());
    assertEquals("[\"heave\"]", subscription.get("data").toString());
    assertEquals(settings.get("DistributorAddress0"), subscription.get("addr").getAsString());

    // The 5 s timeout makes receive fail rather than hang when nothing is forwarded.
    try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      receiver.setSoTimeout(5000);
      String address = "127.0.0.1:" + receiver.getLocalPort();
      // Replaces all subscriptions with a single one for heave, H and heaveDIR at period 0, in the
      // dralevan format, sent to the local receiver.
      JsonObject set = ask("{\"type\":\"subsConfSet\",\"allSubs\":[{\"data\":[\"heave\",\"H\",\"heaveDIR\"],\"addr\":\"" + address
          + "\",\"period\":\"0\",\"format\":\"dralevan\"}]}");
      assertTrue(set.get("status").getAsBoolean());
      JsonArray all = ask("{\"type\":\"subsConfGet\"}").getAsJsonArray("allSubs");
      // The one subscription comes back as two, heave with H and heaveDIR on its own; their order
      // is not assumed, so the check looks for both data arrays in the two entries joined
      // together.
      assertEquals(2, all.size());
      String data = all.get(0).getAsJsonObject().get("data").toString() + all.get(1).getAsJsonObject().get("data");
      assertTrue(data, data.contains("[\"heave\",\"H\"]") && data.contains("[\"heaveDIR\"]"));
      assertEquals("Dralevan", all.get(0).getAsJsonObject().get("format").getAsString());
      assertEquals(address, all.get(1).getAsJsonObject().get("addr").getAsString());

      // A radar line sent to radar 0's UDP port, taken from the settings map; the new subscription
      // should forward its heave to the receiver.
      byte[] line = ("time=" + System.currentTimeMillis() + ";sensor=sensor0;heave=7.0cm;").getBytes();
      try (DatagramSocket radar = new DatagramSocket()) {
        int radarPort = Integer.parseInt(settings.get("RadarDriverProperties0").split(",")[0]);
        radar.send(new DatagramPacket(line, line.length, InetAddress.getLoopbackAddress(), radarPort));
      }
      // Only the getLength() bytes actually received are decoded from the 1000-byte buffer.
      DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
      receiver.receive(packet);
      assertTrue(new String(packet.getData(), 0, packet.getLength()).contains("heave=7.0"));
    }
  }

  /** A request whose values can't be read is answered, and so is the next one. */
  @Test
  public void answersRequestsItCannotRead() {
    // A year given as an array yields MessageContainsNoValues, a radar given as an object yields
    // status "false", and the confNetGet that follows shows the socket still answers in step.
    assertEquals("MessageContainsNoValues", ask("{\"type\":\"confTimSet\",\"vals\":{\"year\":[2026]}}").get("status").getAsString());
    assertEquals("false", ask("{\"type\":\"refDiag\",\"radar\":{}}").get("status").getAsString());
    assertEquals("confNetGet", ask("{\"type\":\"confNetGet\"}").get("type").getAsString());
  }

  @Test
  public void tellsWhetherTheDataLoggerDiskIsMounted() {
    JsonObject reply = ask("{\"type\":\"datLogIsMnt\"}");
    assertEquals("mounted", reply.get("status").getAsString());
    // freeSpace is digits followed by a unit, for example "512MB".
    assertTrue(reply.get("freeSpace").getAsString().matches("\\d+(kB|MB|GB)"));
    // A request without a type field is answered with MissingMessageType.
    assertEquals("MissingMessageType", ask("{\"datLogIsMnt\":1}").get("status").getAsString());
  }
}
