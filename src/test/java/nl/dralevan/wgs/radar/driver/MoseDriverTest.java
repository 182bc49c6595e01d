package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.data.PositionalMeasurement;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;

/**
 * MOSE receiver from the program's start: a POS sentence sets the position, an HF sentence gives
 * at once the reflection and both velocities (times 100, type 3) and, on the next heartbeat, the
 * reflection at that position (type 0), stamped with the sentence's time; an HF sentence with a
 * wrong checksum is refused, one below 0x10 (*0C) is not; a POS sentence without a fix is passed over.
 */
public class MoseDriverTest {
  @Test
  public void measuresTheSentencesFed() throws Exception {
    SerialDevice device = new SerialDevice();
    Map<String, String> settings = new HashMap<>();
    settings.put("RadarDriverProperties0", device.port + ",9600");
    Program program = new Program("MoseDriver", settings);

    String noFix = sentence("MO,POS,1,2,3,4,5,6,,,N,,,E,0,0,0");
    String pos = sentence("MO,POS,1,2,3,4,5,6,52,22.500,N,4,30.000,E,0,0,0");
    // Turning "*" into "*f" spoils the checksum, so this sentence must be refused.
    String bad = sentence("MO,1,HF,26,12,12,05,00,10.5,9.99,0.50,-0.25,0").replace("*", "*f");
    // Checksum 0x0C has one hex digit and is padded to two; the driver must still accept it.
    String hf = sentence("MO,1,HF,26,12,12,05,00,10.5,1.25,0.50,0.25,0"); // *0C
    StorableData spectrum = null;
    // Written up to 20 times, as the first bytes may come before the port is read. POS goes before
    // HF so the heartbeat reflection has a position.
    for (int i = 0; i < 20 && spectrum == null; i++) {
      device.write(noFix + pos + bad + hf);
      spectrum = program.next(3, 1);
    }
    assertNotNull("no HF measurement", spectrum);
    // The HF fields 26,12,12,05,00,10.5 give the time; the 500 ms is the .5 of the seconds.
    long time = new GregorianCalendar(2026, Calendar.DECEMBER, 12, 5, 0, 10).getTimeInMillis() + 500;
    // 1.25, 0.50 and 0.25 times 100.
    assertArrayEquals(new float[] {125f, 50f, 25f}, ((SpectralValue) spectrum).getValues(), 1e-3f);
    assertEquals(time, spectrum.getTimeStamp());

    StorableData d;
    // Skips invalid reflections until a valid one comes, or 5 s pass without one.
    while ((d = program.next(0, 5)) != null && !d.isValid()) {
    }
    PositionalMeasurement reflection = (PositionalMeasurement) d;
    assertNotNull("no reflection on the heartbeat", reflection);
    assertEquals(125f, reflection.getValue(), 1e-3f);
    // 52°22.500' is 52 + 22.5/60 = 52.375; 4°30.000' is 4.5.
    assertEquals(52.375f, reflection.getLatitude(), 1e-4f);
    assertEquals(4.5f, reflection.getLongitude(), 1e-4f);
    assertEquals(time, reflection.getTimeStamp());
  }

  /** "$" body "*" checksum (two hex digits) CR LF. */
  static String sentence(String body) {
    int checksum = 0;
    for (char c : body.toCharArray()) {
      // XOR of every character between "$" and "*".
      checksum ^= c;
    }
    return "$" + body + String.format("*%02X\r\n", checksum);
  }
}
