package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

/**
 * Young wind sensor from the program's start: each $WIMWV sentence gives the direction plus the
 * configured offset (1002) and the speed (1001); a sentence with a wrong checksum is refused, one
 * below 0x10 (*0A) is not, and one with empty values is passed over.
 */
public class YoungMMReceiverTest {
  @Test
  public void measuresTheSentencesFed() throws Exception {
    SerialDevice device = new SerialDevice();
    Map<String, String> settings = new HashMap<>();
    settings.put("RadarDriverProperties0", device.port + ",9600");
    settings.put("RadarAdditionalSettings0", "10");
    Program program = new Program("YoungMMReceiver", settings);

    // An "f" after the "*" spoils the checksum, so this sentence's 200 must never show up as a
    // direction.
    String bad = MoseDriverTest.sentence("WIMWV,200.0,R,3.5,M,A").replace("*", "*f");
    String empty = MoseDriverTest.sentence("WIMWV,,R,,M,V");
    String good = MoseDriverTest.sentence("WIMWV,130,R,10.7,M,A"); // *0A
    StorableData direction = null;
    // Sends the three sentences up to 20 times and stops at the first direction, so the test does
    // not fail if the receiver misses a write.
    for (int i = 0; i < 20 && direction == null; i++) {
      device.write(bad + empty + good);
      direction = program.next(1002, 1);
    }
    assertNotNull("no wind measurement", direction);
    // 130 from the good sentence plus the offset of 10 from RadarAdditionalSettings0 gives 140.
    // The bad sentence would have given 210.
    assertEquals(140f, ((StorableValue) direction).getValue(), 1e-3f);
    assertEquals(10.7f, ((StorableValue) program.next(1001, 1)).getValue(), 1e-3f);
  }
}
