/*
 * Starts one program for the class with three file-replay radars: DummyDralevanFile reads
 * key=value lines, DummyHeaveFile reads a dated CSV through WavePreProcessor, and DummyDT2File
 * reads space-separated columns and answers name requests on a UDP config port. Listeners added
 * between initialize and startAllModules put each radar's measurements into its own queue. The
 * helper next waits up to 5 s for each value.
 */
package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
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

/** The file replay drivers, started by the program, give the values of the files they read. */
public class DummyFileTest {
  /**
   * The port given to the dt2 radar in its additional settings; the last test sends its name
   * requests there.
   */
  private static int configPort;
  /**
   * One queue for each radar index, filled by the listeners from the program's threads.
   */
  @SuppressWarnings("unchecked")
  private static final BlockingQueue<StorableData>[] received = new BlockingQueue[] {
      new LinkedBlockingQueue<>(), new LinkedBlockingQueue<>(), new LinkedBlockingQueue<>()};

  /**
   * Writes the text to a temporary file and returns its path, for use in the driver properties.
   */
  private static String write(String text) throws Exception {
    File file = File.createTempFile("replay", ".txt");
    Files.writeString(file.toPath(), text);
    return file.getPath();
  }

  @BeforeClass
  public static void startProgram() throws Exception {
    configPort = TestProgram.freePort();
    Map<String, String> p = new HashMap<>();
    TestProgram.radar(p, 0, "dralevan", "DummyDralevanFile", "100", "false");
    // After its two lines this file starts again from the top, so the third value equals the
    // first.
    p.put("RadarDriverProperties0", write("time=1700000000000;sensor=r;heave=12.5cm;\ntime=1700000000250;sensor=r;heave=-3.0cm;\n"));
    TestProgram.radar(p, 1, "heave", "DummyHeaveFile", "100", "false");
    // The #date header sets the day and the ms column is an offset from that day's midnight in
    // GMT; the 90.0 stands out from its neighbours.
    p.put("RadarDriverProperties1", write("#date:20240102\nms,heave\n1000,10.0\n1200,10.2\n1400,90.0\n1600,10.4\n"));
    p.put("RadarPreProcessor1", "nl.dralevan.wgs.dataprocessor.WavePreProcessor");
    p.put("RadarPreProcessorProperties1", "1,10,1,1.5");
    TestProgram.radar(p, 2, "dt2", "DummyDT2File", "100", "false");
    // With ",2" after the path, each value comes from the third column, 3.5 and then -0.25, and is
    // handed on times 100.
    p.put("RadarDriverProperties2", write("1.0 2.0 3.5\n1.0 2.0 -0.25\n") + ",2");
    p.put("RadarAdditionalSettings2", "100,1," + configPort);
    for (int i = 0; i < 3; i++) {
      p.put("RadarHeight" + i, "500");
    }
    TestProgram.configure(p);
    ModuleManager.initialize();
    for (int i = 0; i < 3; i++) {
      // Added before startAllModules, so no measurement from the start of a replay is missed.
      ModuleManager.getRadarModule().addMeasurementListener(i, received[i]::add);
    }
    ModuleManager.startAllModules();
  }

  private static StorableData next(int radar) throws InterruptedException {
    // A missing value fails the test with the radar's number rather than with a null.
    StorableData data = received[radar].poll(5, TimeUnit.SECONDS);
    assertNotNull("no measurement from radar " + radar, data);
    return data;
  }

  @Test
  public void dralevanFileRepeatsItsLinesWithTheirTimes() throws Exception {
    float[] values = {12.5f, -3.0f, 12.5f};
    long[] times = {1700000000000L, 1700000000250L, 1700000000000L};
    for (int i = 0; i < 3; i++) {
      StorableValue v = (StorableValue) next(0);
      assertEquals(0, v.getType());
      assertEquals(values[i], v.getValue(), 0f);
      assertEquals(times[i], v.getTimeStamp());
    }
  }

  @Test
  public void heaveFileGoesThroughTheWavePreProcessorAndStopsAtItsEnd() throws Exception {
    // The day of the #date header at midnight GMT; GregorianCalendar counts months from 0 for
    // January.
    GregorianCalendar day = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    day.clear();
    day.set(2024, 0, 2);
    long[] offsets = {1000, 1200, 1400, 1600};
    // The 90.0 spike is expected back as Float.MAX_VALUE after WavePreProcessor.
    float[] values = {10.0f, 10.2f, Float.MAX_VALUE, 10.4f};
    for (int i = 0; i < 4; i++) {
      StorableValue v = (StorableValue) next(1);
      assertEquals(values[i], v.getValue(), 0f);
      assertEquals(day.getTimeInMillis() + offsets[i], v.getTimeStamp());
    }
    // No fifth value within 500 ms: unlike the dralevan file, the heave file is not replayed from
    // the top.
    assertNull(received[1].poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void dt2FileGivesItsColumnInCentimetresAndAnswersItsNameRequest() throws Exception {
    StorableValue level = (StorableValue) next(2);
    assertEquals(350f, level.getValue(), 0f);
    SpectralValue radcan = (SpectralValue) next(2);
    assertEquals(1010, radcan.getType());
    // The second value handed on is a type 1010 spectral value that holds the level 350 among its
    // fields.
    assertArrayEquals(new float[] {500f, 0f, 350f, 0f, -1650f, -1650f, 0f, 0f, 0f, 0f}, radcan.getValues(), 0f);
    StorableValue second = (StorableValue) next(2);
    assertEquals(-25f, second.getValue(), 0f);
    // The next line comes 100 ms after the first.
    assertEquals(level.getTimeStamp() + 100, second.getTimeStamp());

    try (DatagramSocket socket = new DatagramSocket()) {
      socket.setSoTimeout(2000);
      InetAddress local = InetAddress.getByName("127.0.0.1");
      // Of these two requests, only h2 gets a reply, with the name dt2; the second receive must
      // time out after 2 s.
      for (String request : new String[] {"h1;get Radar0 RadarName", "h2;get Radar1 RadarName"}) {
        // request.length() serves as the byte count because the requests are plain ASCII.
        socket.send(new DatagramPacket(request.getBytes(), request.length(), local, configPort));
      }
      DatagramPacket reply = new DatagramPacket(new byte[200], 200);
      socket.receive(reply);
      assertEquals("h2;radarname=dt2", new String(reply.getData(), 0, reply.getLength()));
      try {
        socket.receive(reply);
        fail("a second reply: " + new String(reply.getData(), 0, reply.getLength()));
      } catch (SocketTimeoutException expected) {
      }
    }
  }
}
