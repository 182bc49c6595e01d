package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import standin.ClusterDaemon;

/** UDPRadar and RadcanDir, started by the program, turn the datagrams they get into measurements. */
public class UDPRadarTest {
  /**
   * Data port of radar 0 and of radar 1, by radar index.
   */
  private static final int[] dataPort = new int[2];
  private static int configPort;
  /**
   * A generic array cannot be created directly, so a raw array is filled with the two queues.
   */
  @SuppressWarnings("unchecked")
  private static final BlockingQueue<StorableData>[] received = new BlockingQueue[] {new LinkedBlockingQueue<>(), new LinkedBlockingQueue<>()};

  @BeforeClass
  public static void startProgram() throws Exception {
    dataPort[0] = TestProgram.freePort();
    dataPort[1] = TestProgram.freePort();
    configPort = TestProgram.freePort();
    // The daemon is started on configPort with a temporary properties file holding a single
    // setting.
    File settings = File.createTempFile("cluster", ".properties");
    Files.writeString(settings.toPath(), "Height.A=1200\n");
    ClusterDaemon.start(settings.getPath(), configPort);
    Map<String, String> p = new HashMap<>();
    TestProgram.radar(p, 0, "waveguide", "UDPRadar", "500", "false");
    // The data port and the sensor name whose lines UDPRadar takes.
    p.put("RadarDriverProperties0", dataPort[0] + ",sensorA");
    // Each Radcan line then gives heave (type 0), the Radcan values (type 1010) and the delay
    // (type 1019), in that order.
    p.put("RadarGetData0", "heave,Radcan,Delay");
    TestProgram.radar(p, 1, "cluster", "RadcanDir", "500", "false");
    // Host, config port and data port of RadcanDir.
    p.put("RadarDriverProperties1", "127.0.0.1," + configPort + "," + dataPort[1]);
    TestProgram.configure(p);
    ModuleManager.initialize();
    ModuleManager.startAllModules();
    for (int i = 0; i < 2; i++) {
      // Added after startAllModules; the tests send nothing before this, so nothing is missed.
      ModuleManager.getRadarModule().addMeasurementListener(i, received[i]::add);
    }
  }

  private static void send(int port, String message) throws Exception {
    try (DatagramSocket socket = new DatagramSocket()) {
      byte[] bytes = message.getBytes();
      socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), port));
    }
  }

  private static StorableData next(int radar) throws InterruptedException {
    StorableData data = received[radar].poll(5, TimeUnit.SECONDS);
    assertNotNull("no measurement from radar " + radar, data);
    return data;
  }

  @Test
  public void udpRadarMapsItsSensorsMessagesAndRefusesOthers() throws Exception {
    // Another sensor's line and a text that is no message are both refused, so the first thing
    // queued comes from the Radcan line.
    send(dataPort[0], "time=1700000000000;sensor=other;heave=3.0cm;");
    send(dataPort[0], "no message");
    long sent = System.currentTimeMillis();
    // Stamped 3 s ago, so the delay comes out at -3000 or lower; the check allows down to just
    // above -8000 for the trip.
    long time = sent - 3000;
    send(dataPort[0], "time=" + time + ";sensor=sensorA;Radcan=900,1,250.5,0,-1750,-1750,0,0,0,0;");
    StorableValue heave = (StorableValue) next(0);
    assertEquals(0, heave.getType());
    assertEquals(250.5f, heave.getValue(), 0f);
    assertEquals(time, heave.getTimeStamp());
    SpectralValue radcan = (SpectralValue) next(0);
    assertEquals(1010, radcan.getType());
    // The fifth Radcan value, -1750, is passed on as it was sent.
    assertEquals(-1750f, radcan.getValues()[4], 0f);
    StorableValue delay = (StorableValue) next(0);
    assertEquals(1019, delay.getType());
    assertTrue(delay.getValue() <= -3000 && delay.getValue() > -8000);
    send(dataPort[0], "time=1700000000100;sensor=sensorA;heave=-12.25cm;");
    assertEquals(-12.25f, ((StorableValue) next(0)).getValue(), 0f);
    // A heave-only line gives only the heave: nothing else follows within 500 ms.
    assertNull(received[0].poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void radcanDirSplitsHeaveAndSlopes() throws Exception {
    // The first hslope value becomes the type-0 heave, the other three the type-2 slopes.
    send(dataPort[1], "time=1700000000000;sensor=cluster;hslope=150.5,0.1,-0.2,3.0;");
    StorableValue heave = (StorableValue) next(1);
    assertEquals(0, heave.getType());
    assertEquals(150.5f, heave.getValue(), 0f);
    SpectralValue slope = (SpectralValue) next(1);
    assertEquals(2, slope.getType());
    assertArrayEquals(new float[] {0.1f, -0.2f, 3.0f}, slope.getValues(), 0f);
  }
}
