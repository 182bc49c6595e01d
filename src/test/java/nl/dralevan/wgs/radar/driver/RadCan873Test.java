package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

/**
 * RadCan873 (RS232 until errors make it switch) from the program's start: the water level from
 * the sweeps fed, through the FFT_library stand-in; a sweep frame with a broken header is refused.
 */
public class RadCan873Test {
  /** 40 kHz sampling, 3.515625e10 Hz/s sweep; the radar's own 116 cm are taken off the distance. */
  static final double BIN_CM = 100 * (40000.0 / 256) * 2.9978346e8 / (2 * 3.515625e10);

  @Test
  public void measuresTheSweepsFed() throws Exception {
    SerialDevice device = new SerialDevice();
    byte[] good = RadCanDevice.frame(4, RadCanDevice.sweeps(256, 20, 22));
    byte[] bad = good.clone();
    bad[2] ^= 0x10;
    new RadCanDevice(device, false, Arrays.asList(good, good, good, bad, good)).start();
    Map<String, String> settings = new HashMap<>();
    settings.put("RadarDriverProperties0", device.port + ",9600");
    settings.put("RadarAdditionalSettings0", "256,2,1,100,3000,20");
    settings.put("RadarHeight0", "2000");
    Program program = new Program("RadCan873", settings);

    List<StorableData> levels = new ArrayList<>();
    StorableData level;
    while (levels.size() < 5 && (level = program.next(0, 30)) != null) {
      if (level.isValid() || !levels.isEmpty()) {
        levels.add(level);
      }
    }
    assertEquals("levels after the first valid one: " + levels, 5, levels.size());
    int refused = 0;
    for (StorableData d : levels) {
      if (d.isValid()) {
        assertEquals(2000 - (21 * BIN_CM - 116), ((StorableValue) d).getValue(), 0.5);
      } else {
        refused++;
      }
    }
    assertEquals("the frame with the broken header", 1, refused);
  }
}
