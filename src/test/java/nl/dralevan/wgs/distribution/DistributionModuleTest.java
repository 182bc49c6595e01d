/*
 * Starts the whole program once: five UDP radars, a tide processor on the tide radar, and
 * distributors that each send to a loopback datagram socket of the test or to one end of a socat
 * pty pair. Each test hands a measurement straight to a radar by index and reads back what the
 * matching distributor sent. The socket map, the pty and the written config.json are shared by all
 * tests, so every distributor and socket must be set up before configure and ModuleManager start.
 */
package nl.dralevan.wgs.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

/**
 * The program with one radar per part (fed through the Radar it built) and its distributors, each
 * sending to a socket of the test or to a pty played by socat.
 */
public class DistributionModuleTest {
  /**
   * The position in this array is the radar index that feed() uses; the name is what
   * DistributorRadar refers to.
   */
  private static final String[] RADARS = {"encoders", "tide", "pulse", "serial", "runtime"};
  /**
   * Each encoder gets its own distributor and socket named "encoders/" plus the entry, and the
   * order must match the rows of expected in the first test; the last entry gives the encoder as a
   * class name.
   */
  private static final String[] ENCODERS = {"dralevan", "sesam", "kma", "fgti", "aegir", "sirim", DralevanEncoder.class.getName()};
  private static final String[] BUNDLE_ENCODERS = {"dralevan", "fgti", "aegir", "sirim"};
  /** A whole ten minutes, 2025-12-12 00:40:00 GMT. */
  private static final long T = 1765500000000L;
  /**
   * Keyed by the name given to distributor() or socket(); receive() and the tests look sockets up
   * by that name.
   */
  private static final Map<String, DatagramSocket> sockets = new HashMap<>();
  /**
   * The process id keeps the pty name apart from other runs on the same machine.
   */
  private static final String SERIAL = "COMDIST" + ProcessHandle.current().pid();
  private static Process socat;
  private static File peer;
  private static File installDir;

  @BeforeClass
  public static void startProgram() throws Exception {
    peer = File.createTempFile("peer", "");
    // Only the unique path is wanted; the file is deleted so socat can create the pty link there.
    peer.delete();
    socat = TestProgram.ptyPair(SERIAL, peer.getPath());
    Map<String, String> p = new HashMap<>();
    for (int i = 0; i < RADARS.length; i++) {
      TestProgram.radar(p, i, RADARS[i], "UDPRadar", "600000", "false");
      p.put("RadarDriverProperties" + i, TestProgram.freePort() + ",remote");
    }
    p.put("DataProcessingModule", "nl.dralevan.wgs.dataprocessor.DataProcessingModule");
    p.put("DataProcessor0", "nl.dralevan.wgs.dataprocessor.TideProcessor2");
    p.put("DataProcessorRadars0", "tide");
    p.put("DataProcessorGetData0", "H1,H10");
    p.put("DataProcessorStoreData0", "H1");
    p.put("DistributionModule", DistributionModule.class.getName());
    // n runs across all loops: distributors 0 to 6 serve the encoders, 7 to 10 the tide bundle, 11
    // the pulse and 12 the serial port.
    int n = 0;
    for (String encoder : ENCODERS)
      distributor(p, n++, "encoders/" + encoder, "encoders", encoder, "heave");
    for (String encoder : BUNDLE_ENCODERS)
      distributor(p, n++, "tide/" + encoder, "tide", encoder, "H1,H10");
    distributor(p, n, "pulse", "pulse", "fgti", "heave");
    // Sets the heartbeat on distributor 11 and only then moves n on to 12.
    p.put("DistributorHeartbeat" + n++, "1");
    // A null socket leaves out the datagram address; the next line gives this distributor the
    // lowercased pty name and 9600 instead.
    distributor(p, n, null, "serial", "dralevan", "heave");
    p.put("DistributorAddress" + n, SERIAL.toLowerCase() + ",9600");
    installDir = TestProgram.configure(p);
    ModuleManager.initialize();
    ModuleManager.startAllModules();
  }

  @AfterClass
  public static void stopSocat() {
    socat.destroy();
  }

  private static void distributor(Map<String, String> p, int n, String socket, String radar, String protocol, String data) throws IOException {
    p.put("DistributorID" + n, String.valueOf(n));
    if (socket != null)
      p.put("DistributorAddress" + n, "127.0.0.1:" + socket(socket).getLocalPort());
    p.put("DistributorRadar" + n, radar);
    p.put("DistributorProtocol" + n, protocol);
    p.put("DistributorData" + n, data);
  }

  private static DatagramSocket socket(String name) throws IOException {
    DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    // A send that never comes fails with SocketTimeoutException after 5 s instead of hanging;
    // later tests raise or lower this per socket.
    socket.setSoTimeout(5000);
    sockets.put(name, socket);
    return socket;
  }

  private static String receive(String socket) throws IOException {
    // Each receive takes one datagram, so every expected string must arrive as a packet of its
    // own.
    DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
    sockets.get(socket).receive(packet);
    return new String(packet.getData(), 0, packet.getLength());
  }

  /**
   * Type 0 is the value the distributors print as heave.
   */
  private static void feed(int radar, float value, long time) {
    ModuleManager.getRadarModule().getRadarAt(radar).handleMeasurement(new StorableValue(0, value, radar, time));
  }

  /**
   * The file is read again on each call, so changes made by updateDistributor and
   * removeDistributor show up.
   */
  private JsonObject stored() throws IOException {
    try (FileReader reader = new FileReader(new File(installDir, "config.json"))) {
      return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("wgs").getAsJsonObject("properties");
    }
  }

  @Test
  public void eachMeasurementIsSentAtOnceInItsProtocol() throws IOException {
    feed(0, 12.25f, T);
    // The second sample is invalid, so every encoder socket gets two datagrams, the valid one
    // first.
    feed(0, StorableData.INVALID_VALUE, T + 1000);
    String dralevan = "time=" + T + ";sensor=encoders;heave=12.25cm;\n";
    String dralevanInvalid = "time=" + (T + 1000) + ";sensor=encoders;heave=NaNcm;\n";
    String[][] expected = {
        {dralevan, dralevanInvalid},
        {"\n +0012\r", "\nA+9999\r"},
        {"time=2025/12/12 09:40:00;heave=12.25cm;", "time=2025/12/12 09:40:01;heave=NaNcm;"},
        {dralevan, dralevanInvalid.replace("NaN", "-9999")},
        {"$WHRHA,+0012\r\n", "$WHRHA,+9999\r\n"},
        {"", ""},
        {dralevan, dralevanInvalid}};
    // The empty strings in row six mean the sirim encoder sends an empty datagram for each of
    // these measurements.
    for (int i = 0; i < ENCODERS.length; i++)
      for (String text : expected[i])
        assertEquals(ENCODERS[i], text, receive("encoders/" + ENCODERS[i]));
  }

  /** TideProcessor2 gives H1 and H10, both the mean of the first two samples, when the third one ends both periods. */
  @Test
  public void parametersFromTheProcessorsAreSentAsOneBundle() throws IOException {
    // Samples at 280 s, 290 s and 340 s after T; the third ends both periods, and the first two
    // average to (100 + 250) / 2 = 175.
    feed(1, 100f, T + 280000);
    feed(1, 250f, T + 290000);
    feed(1, 400f, T + 340000);
    // H1 is stamped T + 300 s, while H10 on the next line is stamped T itself.
    String h1 = "time=" + (T + 300000) + ";sensor=tide;H1=175.0cm;";
    assertEquals(h1 + "\n", receive("tide/dralevan"));
    assertEquals("time=" + T + ";sensor=tide;H10=175.0cm;\n", receive("tide/dralevan"));
    assertEquals(h1 + "H10=175.0cm;\n", receive("tide/fgti"));
    assertEquals("$WPRHA,+9999,,,,,,,,,\r\n", receive("tide/aegir"));
    assertEquals("!W 12/12/25 00:45:00, 346, 1.7500, , , 1.7500, , , , 0.0\r\n", receive("tide/sirim"));
  }

  /** The heartbeat is one minute, on the whole minute: the wait is under a minute. */
  @Test
  public void heartbeatSendsTheLatestValuePerTypeOnEachPulse() throws IOException {
    long now = System.currentTimeMillis();
    feed(2, 1.0f, now);
    feed(2, 2.0f, now);
    // The pulse comes on the whole minute, so it can be up to a minute away and the 5 s timeout
    // would be too short.
    sockets.get("pulse").setSoTimeout(65000);
    String line = receive("pulse");
    // The time sits between the five characters of "time=" and the first semicolon.
    long pulse = Long.parseLong(line.substring(5, line.indexOf(';')));
    // Both samples came before the pulse, and only the latest, 2.0, is sent.
    assertEquals("time=" + pulse + ";sensor=pulse;heave=2.0cm;\n", line);
    assertEquals(0, pulse % 60000);
    assertTrue(pulse > now);
  }

  @Test
  public void serialDistributorWritesToItsPort() throws Exception {
    // The peer end is opened before feeding so the written bytes are there to read.
    try (FileInputStream in = new FileInputStream(peer)) {
      feed(3, 3.5f, T);
      String expected = "time=" + T + ";sensor=serial;heave=3.5cm;\n";
      byte[] text = new byte[expected.length()];
      int read = 0;
      // Reading only what available() reports keeps read from blocking; the loop gives up after 50
      // tries of 100 ms.
      for (int i = 0; i < 50 && read < text.length; i++, Thread.sleep(100))
        read += in.read(text, read, Math.min(in.available(), text.length - read));
      assertEquals(expected, new String(text, 0, read));
    }
  }

  /** Create, edit and remove as SubscriptionForm and ConForm do. */
  @Test
  public void distributorsMadeAtRunTimeAreSavedAndRemoved() throws Exception {
    DistributionModule module = ModuleManager.getDistributionModule();
    String address = "127.0.0.1:" + socket("runtime").getLocalPort();
    Distributor created = module.createDistributor();
    // The protocol is given as a class name here, yet the saved setting reads back as the short
    // name kma.
    created.initialize(address, new int[] {0}, KMAEncoder.class.getName(), 0, 4);
    module.updateDistributor(created);
    String n = created.getName();
    assertEquals(n, stored().get("DistributorID" + n).getAsString());
    assertEquals(address, stored().get("DistributorAddress" + n).getAsString());
    assertEquals("runtime", stored().get("DistributorRadar" + n).getAsString());
    assertEquals("kma", stored().get("DistributorProtocol" + n).getAsString());
    assertEquals("heave", stored().get("DistributorData" + n).getAsString());
    feed(4, 5.0f, T);
    assertEquals("time=2025/12/12 09:40:00;heave=5.0cm;", receive("runtime"));

    // Editing is done by removing the distributor and creating a new one, as the forms do.
    module.removeDistributor(n);
    Distributor edited = module.createDistributor();
    edited.initialize(address, new int[] {0}, "fgti", 0, 4);
    module.updateDistributor(edited);
    assertEquals("fgti", stored().get("DistributorProtocol" + edited.getName()).getAsString());
    feed(4, 6.0f, T);
    assertEquals("time=" + T + ";sensor=runtime;heave=6.0cm;\n", receive("runtime"));

    module.removeDistributor(edited.getName());
    for (String key : new String[] {"ID", "Address", "Radar", "Protocol", "Data"})
      assertFalse(key, stored().has("Distributor" + key + edited.getName()));
    feed(4, 7.0f, T);
    // No datagram should come, so a short timeout is enough and the timeout itself passes the
    // test.
    sockets.get("runtime").setSoTimeout(500);
    try {
      receive("runtime");
      throw new AssertionError("sent after removal");
    } catch (SocketTimeoutException expected) {
    }
  }
}
