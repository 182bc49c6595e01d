package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import standin.EnrafDevice;

/**
 * Enraf 973 on an RS232 line from the program's start: each heartbeat asks a measurement ("4u")
 * and gives the distance less the radar height (PR, times 100) plus RadarHeight; an answer
 * without its end (0x03) or without " +" before the distance is refused. Enraf973RS485Test does the same
 * on an echoing RS485 line.
 */
public class Enraf973RS232Test {
  @Test
  public void measuresTheDistancesFed() throws Exception {
    run("Enraf973RS232", false);
  }

  static void run(String driver, boolean echo) throws Exception {
    SerialDevice device = new SerialDevice();
    new EnrafDevice(device.peer, echo, "3.00", "1234.5", "1240.0", "1250.0", "1260.0", "1270.5") {
      private int answers;

      @Override
      protected byte[] measurement(String distance) throws IOException {
        answers++;
        return answers == 2 ? ("\u000201BZ4u +" + distance).getBytes("ISO-8859-1") : answers == 4 ? frame("4u " + distance) : super.measurement(distance);
      }
    }.start();
    Map<String, String> settings = new HashMap<>();
    settings.put("RadarDriverProperties0", device.port + ",9600");
    settings.put("RadarHeight0", "200");
    Program program = new Program(driver, settings);

    List<Float> heights = new ArrayList<>();
    StorableData d;
    while (heights.size() < 5 && (d = program.next(0, 10)) != null) {
      if (d.isValid() || !heights.isEmpty()) {
        heights.add(((StorableValue) d).getValue());
      }
    }
    float refused = StorableData.INVALID_VALUE;
    assertEquals(Arrays.asList(1134.5f, refused, 1150f, refused, 1170.5f), heights);
  }
}
