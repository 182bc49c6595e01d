/*
 * Starts one wwl program for the whole class: Flexline as radar 0, fed through the radcan
 * publisher, and IMU as radar 1, fed through the socket named by the heave setting. Each test
 * sends lines through its own Feed and checks what its radar hands on. The program, feeds and
 * error counts are shared by both tests, so each test touches only its own feed and radar.
 */
package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.data.StorableValue;

/**
 * Flexline on a wwl system's radcan publisher, and IMU, which reads a heave line from its own
 * socket on each heartbeat.
 */
public class RadcanAndIMUTest {
  /**
   * Static because the program is started once for the class, in startProgram.
   */
  private static Feed radcan;
  private static Feed imu;

  @BeforeClass
  public static void startProgram() throws Exception {
    Map<String, String> properties = new HashMap<>();
    String[] drivers = {"Flexline", "IMU"};
    for (int i = 0; i < drivers.length; i++) {
      // Heartbeat period 100 ms; the radars are named wwl0 and wwl1.
      TestProgram.radar(properties, i, "wwl" + i, drivers[i], "100", "true");
    }
    int imuPort = TestProgram.freePort();
    imu = new Feed(imuPort);
    // The heave setting gives the IMU driver the port of its own socket, served by the imu feed.
    properties.put("heave", String.valueOf(imuPort));
    int radcanPort = TestProgram.freePort();
    radcan = new Feed(radcanPort);
    JsonObject publishers = new JsonObject();
    publishers.addProperty("radcan", String.valueOf(radcanPort));
    // The order of the feeds matches the radar indices: radcan collects radar 0 (Flexline), imu
    // radar 1 (IMU).
    Feed.startProgram(properties, "wwl", publishers, radcan, imu);
  }

  @Test
  public void flexlineHandsOnTheRadcanHeight() throws Exception {
    Feed feed = radcan;
    // The third Radcan value, 312.5, is handed on as the type-0 height, stamped with the line's
    // time.
    StorableValue height = (StorableValue) feed.sendUntilHandedOn("time=1723100000500;sensor=wwl0;Radcan=1500,0,312.5,1,2,3,4,5,6,7");
    assertEquals(0, height.getType());
    assertEquals(312.5f, height.getValue(), 0f);
    assertEquals(1723100000500L, height.getTimeStamp());
    // A unit after the last value still gives a measurement and, as the later check shows, no
    // communication error.
    feed.send("time=1723100000600;sensor=wwl0;Radcan=1500,0,312.5,1,2,3,4,5,6,7cm");
    assertEquals(1723100000600L, feed.next().getTimeStamp());
    feed.send("time=1723100000700;sensor=wwl0;Radcan=1500,0,-20,1,2,3,4,5,6,7");
    assertEquals(-20f, ((StorableValue) feed.next()).getValue(), 0f);
    assertEquals(0, feed.radar.totalNrOfCommunicationErrors);
  }

  @Test
  public void imuHandsOnTheHeave() throws Exception {
    Feed feed = imu;
    StorableValue heave = (StorableValue) feed.sendUntilHandedOn("time=1723100000500;sensor=imu;heave=12.5cm;");
    assertEquals(0, heave.getType());
    assertEquals(12.5f, heave.getValue(), 0f);
    assertEquals(1723100000500L, heave.getTimeStamp());
    // A line with an unknown key is passed over: the next thing handed on is the -4 cm heave.
    feed.send("time=1723100000600;sensor=imu;nosuchtype=1;");
    feed.send("time=1723100000700;sensor=imu;heave=-4cm;");
    StorableValue next = (StorableValue) feed.next();
    assertEquals(-4f, next.getValue(), 0f);
    assertEquals(1723100000700L, next.getTimeStamp());
  }
}
