package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import standin.RadCanDevice;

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
    // Up and down sweeps at bins 20 and 22. The level reads from their mean, bin 21.
    SerialDevice device = startWithBrokenFourthFrame(echo, 20 * BIN_CM, 22 * BIN_CM);
    Map<String, String> settings = new HashMap<>();
    settings.put("RadarDriverProperties0", mode + device.port + ",9600");
    settings.put("RadarAdditionalSettings0", "256,2,1,100,3000,20");
    settings.put("RadarHeight0", "2000");
    settings.put("RadarGetData0", "heave,Dup,Ddown,Eup,Error");
    Program program = new Program("RadCan", settings);
    assertLevels(program, 2000 - 21 * BIN_CM);

    assertEquals(20 * BIN_CM, value(program, 1004), 0.5);
    assertEquals(22 * BIN_CM, value(program, 1005), 0.5);
    long power = 0;
    // Mean square of 256 samples of a 1000-amplitude sine with 20 whole cycles, about 1000²/2 =
    // 500000.
    for (int i = 0; i < 256; i++) {
      long sample = Math.round(1000 * Math.sin(2 * Math.PI * 20 * i / 256));
      power += sample * sample;
    }
    assertEquals(Math.round(power / 256.0), value(program, 1006), 0);
    assertEquals(0, value(program, 1018), 0);
  }

  /** A RadCan stand-in on a new pty, its two sweeps at the distances, the fourth sweep frame with a broken header. */
  static SerialDevice startWithBrokenFourthFrame(boolean echo, double up, double down) throws Exception {
    SerialDevice device = new SerialDevice();
    new RadCanDevice(device.peer, echo, up, down) {
      private int frames;

      @Override
      protected byte[] sweepFrame() {
        byte[] f = super.sweepFrame();
        // Flips one header bit of the fourth frame only, so exactly one level is refused.
        f[2] ^= ++frames == 4 ? 0x10 : 0;
        return f;
      }
    }.start();
    return device;
  }

  /** Five levels of the program from its first valid one: the valid ones read level, one is refused. */
  static void assertLevels(Program program, double level) throws InterruptedException {
    List<StorableData> levels = new ArrayList<>();
    StorableData next;
    // Invalid levels before the first valid one are skipped as start-up. After it every level
    // counts, so the refused frame shows.
    while (levels.size() < 5 && (next = program.next(0, 30)) != null) {
      if (next.isValid() || !levels.isEmpty()) {
        levels.add(next);
      }
    }
    assertEquals("levels after the first valid one: " + levels, 5, levels.size());
    int refused = 0;
    for (StorableData d : levels) {
      if (d.isValid()) {
        assertEquals(level, ((StorableValue) d).getValue(), 0.5);
      } else {
        refused++;
      }
    }
    assertEquals("the frame with the broken header", 1, refused);
  }

  static float value(Program program, int type) throws InterruptedException {
    StorableData d;
    // Skips invalid values of the type. A null after 10 s without one fails below.
    while ((d = program.next(type, 10)) != null && !d.isValid()) {
    }
    assertNotNull("no valid value of type " + type, d);
    return ((StorableValue) d).getValue();
  }
}
