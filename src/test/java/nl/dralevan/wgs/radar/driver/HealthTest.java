package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.gson.JsonObject;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableValue;

/** Health, started by the program, on its health feed and on the radcan publisher's feed. */
public class HealthTest {

  @Test
  public void handsOnHealthAndTheMedianRadarPower() throws Exception {
    int healthPort = TestProgram.freePort();
    Feed health = new Feed(healthPort);
    int radcanPort = TestProgram.freePort();
    Feed radcan = new Feed(radcanPort);
    Map<String, String> properties = new HashMap<>();
    // Heartbeat 1000 ms, so the radcan lines below cross a period boundary at 101000.
    TestProgram.radar(properties, 0, "mast", "Health", "1000", "true");
    properties.put("healthPort", String.valueOf(healthPort));
    JsonObject publishers = new JsonObject();
    publishers.addProperty("radcan", String.valueOf(radcanPort));
    TestProgram.configure(properties, "wwl", publishers);
    ModuleManager.initialize();
    ModuleManager.startAllModules();

    health.listenTo(0);
    // Humidity is type 1024. The temperature on this line also goes out but is cleared by
    // sendUntilHandedOn, so next() gets 22.5.
    StorableValue humidity = (StorableValue) health.sendUntilHandedOn("time=1723100000123;sensor=mast;humidity=45.5%;temperature=21.25C;\n");
    assertEquals(1024, humidity.getType());
    assertEquals(45.5f, humidity.getValue(), 0f);
    assertEquals(1723100000123L, humidity.getTimeStamp());
    health.send("time=1723100000500;sensor=nobody;humidity=50%;\n"); // no radar of the program: left out
    // Only the temperature of this line comes out. After these lines the error count is exactly 1.
    health.send("time=1723100001000;sensor=mast;heave=3cm;temperature=22.5C;\n");
    StorableValue temperature = (StorableValue) health.next();
    assertEquals(1025, temperature.getType());
    assertEquals(22.5f, temperature.getValue(), 0f);
    assertEquals(1, health.radar.totalNrOfCommunicationErrors);

    // The radcan feed: anything but a Radcan spectrum is an error; its values [8] and [9] are
    // averaged, and at each heartbeat-period boundary the median of the minute goes out in dB.
    // What the radar hands on still comes to the health feed's listener.
    for (int i = 0; i < 400 && health.radar.totalNrOfCommunicationErrors < 2; i++) {
      radcan.send("time=100000;sensor=mast;heave=3cm;");
      Thread.sleep(100);
    }
    assertTrue(health.radar.totalNrOfCommunicationErrors >= 2);
    // The first two lines average [8] and [9] to 4 and 6. The third crosses the boundary at
    // 101000, so the median is 5, giving 10·log10(5) dB, stamped 71000, 30 s before that boundary.
    radcan.send("time=100000;sensor=mast;Radcan=0,0,0,0,0,0,0,0,3,5");
    radcan.send("time=100500;sensor=mast;Radcan=0,0,0,0,0,0,0,0,7,5");
    radcan.send("time=101000;sensor=mast;Radcan=0,0,0,0,0,0,0,0,9,9");
    StorableValue power = (StorableValue) health.next();
    assertEquals(1026, power.getType());
    assertEquals(10 * Math.log10(5), power.getValue(), 1e-5);
    assertEquals(71000, power.getTimeStamp());
  }
}
