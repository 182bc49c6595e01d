/*
 * Starts one wdi program for the whole class with four radars, Flexline, FlexlineDir, WaterCurrent
 * and EffectiveTilt, each bound to a Feed published under heave, hslope, current and tilt. Each
 * test sends its first line through sendUntilHandedOn, which waits until that feed's subscriber
 * has joined. Then it sends one line the driver must pass over, either quietly or as a
 * communication error, and one it must hand on, which has to be the next thing the feed collects.
 * The program is shared, so error counts are read per radar, each from the test's own feed.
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
 * The drivers of a wdi system, each on its radcan-dir publisher's Dralevan lines: Flexline (heave),
 * FlexlineDir (hslope), WaterCurrent (current) and EffectiveTilt (tilt).
 */
public class RadcanDirDriversTest {
  /**
   * Index i of these three arrays belongs together: radar i, its driver, its publisher name and
   * its feed.
   */
  private static final String[] DRIVERS = {"Flexline", "FlexlineDir", "WaterCurrent", "EffectiveTilt"};
  private static final String[] PUBLISHERS = {"heave", "hslope", "current", "tilt"};
  private static final Feed[] FEEDS = new Feed[4];

  @BeforeClass
  public static void startProgram() throws Exception {
    Map<String, String> properties = new HashMap<>();
    JsonObject publishers = new JsonObject();
    for (int i = 0; i < DRIVERS.length; i++) {
      // Heartbeat period 250 ms; the radars are named dir0 to dir3.
      TestProgram.radar(properties, i, "dir" + i, DRIVERS[i], "250", "true");
      int port = TestProgram.freePort();
      FEEDS[i] = new Feed(port);
      publishers.addProperty(PUBLISHERS[i], String.valueOf(port));
    }
    // The feeds go in index order, so feed i collects what radar i hands on.
    Feed.startProgram(properties, "wdi", publishers, FEEDS);
  }

  @Test
  public void flexlineHandsOnTheHeave() throws Exception {
    Feed feed = FEEDS[0];
    StorableValue heave = (StorableValue) feed.sendUntilHandedOn("time=1723100000500;sensor=dir;heave=12.5cm;");
    assertEquals(0, heave.getType());
    assertEquals(12.5f, heave.getValue(), 0f);
    assertEquals(1723100000500L, heave.getTimeStamp());
    // A time that is not a number is counted as one communication error and nothing is handed on
    // for it.
    feed.send("time=soon;sensor=dir;heave=1cm;");
    feed.send("time=1723100000750;sensor=dir;heave=-3.25cm;");
    assertEquals(-3.25f, ((StorableValue) feed.next()).getValue(), 0f);
    assertEquals(1, feed.radar.totalNrOfCommunicationErrors);
  }

  @Test
  public void flexlineDirHandsOnTheSlopes() throws Exception {
    Feed feed = FEEDS[1];
    // The first hslope value, 12.5, is left out; the three after it become the type-2 spectral
    // values.
    SpectralValue slope = (SpectralValue) feed.sendUntilHandedOn("time=1723100000500;sensor=dir;hslope=12.5,0.25,-0.5,3");
    assertEquals(2, slope.getType());
    assertArrayEquals(new float[] {0.25f, -0.5f, 3f}, slope.getValues(), 0f);
    assertEquals(1723100000500L, slope.getTimeStamp());
    // The unknown key costs one communication error; only the hslope line after it is handed on.
    feed.send("time=1723100000750;sensor=dir;nosuchtype=1,2,3,4");
    feed.send("time=1723100000750;sensor=dir;hslope=1,2,3,4");
    assertArrayEquals(new float[] {2f, 3f, 4f}, ((SpectralValue) feed.next()).getValues(), 0f);
    assertEquals(1, feed.radar.totalNrOfCommunicationErrors);
  }

  @Test
  public void waterCurrentHandsOnCurrentsOnly() throws Exception {
    Feed feed = FEEDS[2];
    // A speed, Cs1, is handed on as type 177; the direction Cd10 further down comes as type 182.
    StorableValue speed = (StorableValue) feed.sendUntilHandedOn("time=1723100000500;sensor=dir;Cs1=0.75m/s;");
    assertEquals(177, speed.getType());
    assertEquals(0.75f, speed.getValue(), 0f);
    assertEquals(1723100000500L, speed.getTimeStamp());
    // A heave line is not a current, so WaterCurrent passes it over and hands on nothing.
    feed.send("time=1723100000600;sensor=dir;heave=1cm;");
    feed.send("time=1723100000700;sensor=dir;Cd10=271.5deg;");
    StorableValue direction = (StorableValue) feed.next();
    assertEquals(182, direction.getType());
    assertEquals(271.5f, direction.getValue(), 0f);
    assertEquals(1723100000700L, direction.getTimeStamp());
  }

  @Test
  public void effectiveTiltHandsOnTiltsOnly() throws Exception {
    Feed feed = FEEDS[3];
    // avgcosB is handed on as type 183 and avgsinC as type 186; the current line in between is
    // passed over.
    StorableValue tilt = (StorableValue) feed.sendUntilHandedOn("time=1723100000500;sensor=dir;avgcosB=0.96ratio;");
    assertEquals(183, tilt.getType());
    assertEquals(0.96f, tilt.getValue(), 0f);
    assertEquals(1723100000500L, tilt.getTimeStamp());
    feed.send("time=1723100000600;sensor=dir;Cs1=0.75m/s;");
    feed.send("time=1723100000700;sensor=dir;avgsinC=-0.25ratio;");
    StorableValue sine = (StorableValue) feed.next();
    assertEquals(186, sine.getType());
    assertEquals(-0.25f, sine.getValue(), 0f);
  }
}
