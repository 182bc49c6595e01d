/*
 * Starts one program for the class with three comma-separated-line drivers, each fed through a
 * Feed that sends lines to the port the driver reads. Feed.startProgram is given the do2 system
 * and a publishers object that maps hslope to the slope feed's port. Each test sends a line
 * repeatedly until the driver hands on a value. It then sends a line the driver must skip and a
 * valid one, and checks that the next value handed on belongs to the valid line.
 */
package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableValue;

/**
 * The drivers that read comma-separated lines: FlexlineWDO on a do2 system's hslope-corrector
 * publisher, WB2 and NORSUB on their fixed ports 5080 and 5060.
 */
public class CsvDriversTest {
  /**
   * Indexed like the radar numbers 0 to 2 in startProgram.
   */
  private static final Feed[] FEEDS = new Feed[3];

  @BeforeClass
  public static void startProgram() throws Exception {
    Map<String, String> properties = new HashMap<>();
    String[] drivers = {"FlexlineWDO", "WB2", "NORSUB"};
    for (int i = 0; i < drivers.length; i++) {
      TestProgram.radar(properties, i, "csv" + i, drivers[i], "250", "true");
    }
    int slopePort = TestProgram.freePort();
    FEEDS[0] = new Feed(slopePort);
    FEEDS[1] = new Feed(5080);
    FEEDS[2] = new Feed(5060);
    JsonObject publishers = new JsonObject();
    // FlexlineWDO reads from this hslope publisher port.
    publishers.addProperty("hslope", String.valueOf(slopePort));
    Feed.startProgram(properties, "do2", publishers, FEEDS);
  }

  @Test
  public void flexlineWDOHandsOnTheCorrectedSlopes() throws Exception {
    Feed feed = FEEDS[0];
    // The fractional millisecond 500.4 becomes 500, and the third column, 99, is left out of the
    // slope values.
    SpectralValue slope = (SpectralValue) feed.sendUntilHandedOn("1723100000500.4,1.5,99,2.5,-3.5");
    assertEquals(2, slope.getType());
    assertArrayEquals(new float[] {1.5f, 2.5f, -3.5f}, slope.getValues(), 0f);
    assertEquals(1723100000500L, slope.getTimeStamp());
    // Too few values, so no slope is handed on and the next one comes from the 1000 ms line.
    feed.send("1723100000750,1.5,99");
    feed.send("1723100001000,4,99,5,6");
    assertArrayEquals(new float[] {4f, 5f, 6f}, ((SpectralValue) feed.next()).getValues(), 0f);
  }

  @Test
  public void wb2HandsOnTheHeave() throws Exception {
    Feed feed = FEEDS[1];
    // 499.6 ms becomes 500, so the time is rounded rather than cut off.
    StorableValue heave = (StorableValue) feed.sendUntilHandedOn("1723100000499.6,12.25");
    assertEquals(0, heave.getType());
    assertEquals(12.25f, heave.getValue(), 0f);
    assertEquals(1723100000500L, heave.getTimeStamp());
    // The non-numeric value "high" gives no heave.
    feed.send("1723100000750,high");
    feed.send("1723100001000,-7.5");
    assertEquals(-7.5f, ((StorableValue) feed.next()).getValue(), 0f);
  }

  @Test
  public void norsubHandsOnHeaveRollPitchAndYaw() throws Exception {
    Feed feed = FEEDS[2];
    // NORSUB's time is in microseconds: 1723100000500400 becomes 1723100000500 ms.
    String line = "1723100000500400,0.5,1.5,-2.5,90";
    feed.sendUntilHandedOn(line);
    // Two values instead of four, so this line is skipped; the full line is sent again, so the
    // four values that follow belong to it.
    feed.send("1723100000750000,0.5,1.5");
    feed.send(line);
    float[] values = {0.5f, 1.5f, -2.5f, 90f};
    for (int i = 0; i < values.length; i++) {
      StorableValue value = (StorableValue) feed.next();
      // The four columns are handed on as types 1020 to 1023, in column order.
      assertEquals(1020 + i, value.getType());
      assertEquals(values[i], value.getValue(), 0f);
      assertEquals(1723100000500L, value.getTimeStamp());
    }
  }
}
