package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.data.StorableValue;

/** Dummy973 from the program's start: each heartbeat gives 50 sin(pi s / 30) for the whole second s of its time. */
public class Dummy973Test {
  @Test
  public void givesTheSineOfItsTime() throws Exception {
    Map<String, String> settings = new HashMap<>();
    settings.put("RadarHeight0", "200");
    Program program = new Program("Dummy973", settings);
    for (int i = 0; i < 3; i++) {
      StorableValue v = (StorableValue) program.next(0, 5);
      assertNotNull(v);
      long s = v.getTimeStamp() / 1000;
      float value = v.getValue();
      // The value may belong to the second before the one in its time stamp, so either second is
      // accepted.
      assertTrue(v + " at " + s, Math.abs(value - sine(s)) < 1e-3 || Math.abs(value - sine(s - 1)) < 1e-3);
    }
  }

  /**
   * Period 60 s; e.g. s = 15 gives 50.
   */
  private static float sine(long s) {
    return (float) (50 * Math.sin(Math.PI * s / 30.0));
  }
}
