package nl.dralevan.wgs.radar.driver;

import org.junit.Test;

/** RadCan on an RS232 line (no echo), as RadCanTest; in a program of its own, the line mode being shared by all RadCans. */
public class RadCanRS232Test {
  @Test
  public void measuresTheSweepsFed() throws Exception {
    // The trailing comma separates the mode from the port that run appends.
    RadCanTest.run("rs232,", false);
  }
}
