/*
 * Runs the program with a UDP radar giving heave and slope, RAM storage and the Graph front end.
 * It feeds two hslope datagrams one second apart and stores a spectrum of type 101 straight into
 * storage. It then polls Graph with a JSON object that maps each name to a since-time until every
 * series is present, and checks the samples, times and spectrum points.
 */
package nl.dralevan.wgs.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.zeromq.ZMQ;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValue;

/** Graph answers the stored time series and spectra since the time asked for, from the running program. */
public class GraphTest {

  @Test
  public void answersSeriesSinceTimeAsked() throws Exception {
    int graphPort = TestProgram.freePort();
    int radarPort = TestProgram.freePort();
    Map<String, String> settings = new HashMap<>();
    TestProgram.udpRadar(settings, 0, "sensor0", radarPort, "500", "heave,slope");
    settings.put("RadarGetData0", "heave,slope");
    TestProgram.storage(settings, "nl.dralevan.wgs.storage.RAMStorage", "6");
    TestProgram.frontEndElement(settings, "Graph", graphPort);
    TestProgram.configure(settings);
    ModuleManager.initialize();
    ModuleManager.startAllModules();

    // Both datagrams lie in the past: at first and at first + 1000 ms.
    long first = System.currentTimeMillis() - 2000;
    try (DatagramSocket udp = new DatagramSocket()) {
      for (int i = 0; i < 2; i++) {
        // The assertions take the first value, 10 + i, as heave (11 for i = 1) and -2.25 as
        // slopeX.
        byte[] line = ("time=" + (first + 1000 * i) + ";sensor=sensor0;hslope=" + (10 + i) + ",1.5,-2.25,0").getBytes();
        udp.send(new DatagramPacket(line, line.length, InetAddress.getLoopbackAddress(), radarPort));
      }
    }
    // A spectrum stored as a processor stores it.
    float[] spectrum = new float[51];
    // Of the 51 bins, bin 1 is asserted as y 3.5 and bin 2, holding Float.MAX_VALUE, as "NaN".
    spectrum[1] = 3.5f;
    spectrum[2] = Float.MAX_VALUE;
    // Sets the storage interval for type 101 before the spectrum of that type is added.
    ModuleManager.getStorageAndRetrievalModule().setStorageInterval(0, 101, 600000);
    ModuleManager.getStorageAndRetrievalModule().addData(new SpectralValue(101, 0, spectrum, first));
    ZMQ.Context context = ZMQ.context(1);
    ZMQ.Socket graph = TestProgram.requester(context, graphPort, 5000);
    JsonObject vals = null;
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
      // Heave is asked since first + 600, so only the sample at first + 1000 qualifies; slopeX,
      // Hm0 and Czz10 are asked since 0, so all their samples qualify.
      graph.send("{\"heave\":\"" + (first + 600) + "\",\"slopeX\":\"0\",\"Hm0\":\"0\",\"Czz10\":\"0\"}");
      String reply = graph.recvStr();
      JsonObject answer = JsonParser.parseString(reply).getAsJsonObject();
      // missingData must be false on every answer, not only on the last one.
      assertFalse(answer.get("missingData").getAsBoolean());
      vals = answer.getAsJsonObject("vals");
      // Leaves the loop once both slope samples, the single later heave sample and the spectrum's
      // point array are all present.
      if (vals.getAsJsonArray("slopeX").size() == 2 && vals.getAsJsonArray("heave").size() == 1
          && vals.getAsJsonArray("heave").get(0).getAsJsonObject().get("t").getAsString().equals(String.valueOf(first + 1000))
          && vals.getAsJsonArray("Czz10").get(0).getAsJsonObject().get("d").isJsonArray()) {
        break;
      }
    }
    JsonArray heave = vals.getAsJsonArray("heave");
    assertEquals(1, heave.size());
    assertEquals(first + 1000, heave.get(0).getAsJsonObject().get("t").getAsLong());
    assertEquals(11.0, heave.get(0).getAsJsonObject().get("v").getAsDouble(), 0.0);
    JsonArray slopeX = vals.getAsJsonArray("slopeX");
    assertEquals(first, slopeX.get(0).getAsJsonObject().get("t").getAsLong());
    assertEquals(-2.25, slopeX.get(1).getAsJsonObject().get("v").getAsDouble(), 0.0);
    assertEquals("NaN", vals.getAsJsonArray("Hm0").get(0).getAsJsonObject().get("v").getAsString());
    JsonArray czz10 = vals.getAsJsonArray("Czz10").get(0).getAsJsonObject().getAsJsonArray("d");
    assertEquals(51, czz10.size());
    assertEquals(10, czz10.get(1).getAsJsonObject().get("x").getAsInt());
    assertEquals(3.5, czz10.get(1).getAsJsonObject().get("y").getAsDouble(), 0.0);
    assertEquals("NaN", czz10.get(2).getAsJsonObject().get("y").getAsString());
    graph.close();
    context.term();
  }
}
