package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

/**
 * RadCan on an RS485 line (every frame echoed) from the program's start: water level, sweep
 * distances and input power from the sweeps fed, through the FFT_library stand-in; a sweep frame
 * with a broken header is refused. RadCanRS232Test runs the same on an RS232 line.
 */
public class RadCanTest {
  /** Light speed and sweep rate the driver works with (2e10 Hz/s, times 16/12 for a window below 75% of its range). */
  static final double BIN_CM = 100 * (20000.0 / 256) * 299783465.0 / (2 * 2e10 * 16 / 12);

  @Test
  public void measuresTheSweepsFed() throws Exception {
    run("rs485,", true);
  }

  static void run(String mode, boolean echo) throws Exception {
    SerialDevice device = RadCanDevice.startWithBrokenFourthFrame(echo);
    Map<String, String> settings = new HashMap<>();
    settings.put("RadarDriverProperties0", mode + device.port + ",9600");
    settings.put("RadarAdditionalSettings0", "256,2,1,100,3000,20");
    settings.put("RadarHeight0", "2000");
    settings.put("RadarGetData0", "heave,Dup,Ddown,Eup,Error");
    Program program = new Program("RadCan", settings);
    RadCanDevice.assertLevels(program, 2000 - 21 * BIN_CM);

    assertEquals(20 * BIN_CM, value(program, 1004), 0.5);
    assertEquals(22 * BIN_CM, value(program, 1005), 0.5);
    long power = 0;
    for (int i = 0; i < 256; i++) {
      power += RadCanDevice.sample(256, 20, i) * RadCanDevice.sample(256, 20, i);
    }
    assertEquals(Math.round(power / 256.0), value(program, 1006), 0);
    assertEquals(0, value(program, 1018), 0);
  }

  static float value(Program program, int type) throws InterruptedException {
    StorableData d;
    while ((d = program.next(type, 10)) != null && !d.isValid()) {
    }
    assertNotNull("no valid value of type " + type, d);
    return ((StorableValue) d).getValue();
  }
}
