/*
 * Runs the program with one UDP radar, RAM storage and the Gage front end, then sends one heave
 * line to the radar port. It polls Gage over ZeroMQ with a JSON array of names until heave is
 * stored; Gage gives one value per name. Names with nothing stored, Hm0 and an unknown name, come
 * back as "NaN".
 */
package nl.dralevan.wgs.frontend;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.zeromq.ZMQ;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;

/** Gage answers the latest stored value of each name asked for, from the running program. */
public class GageTest {

  @Test
  public void answersLatestValueOfEachName() throws Exception {
    int gagePort = TestProgram.freePort();
    int radarPort = TestProgram.freePort();
    Map<String, String> settings = new HashMap<>();
    TestProgram.udpRadar(settings, 0, "sensor0", radarPort, "500", "heave");
    TestProgram.storage(settings, "nl.dralevan.wgs.storage.RAMStorage", "6");
    TestProgram.frontEndElement(settings, "Gage", gagePort);
    TestProgram.configure(settings);
    ModuleManager.initialize();
    ModuleManager.startAllModules();

    try (DatagramSocket udp = new DatagramSocket()) {
      // The line gives its time in ms and heave with a cm unit; Gage answers 12.5 without the
      // unit.
      byte[] line = ("time=" + System.currentTimeMillis() + ";sensor=sensor0;heave=12.5cm;").getBytes();
      udp.send(new DatagramPacket(line, line.length, InetAddress.getLoopbackAddress(), radarPort));
    }
    ZMQ.Context context = ZMQ.context(1);
    ZMQ.Socket gage = TestProgram.requester(context, gagePort, 5000);
    JsonObject reply = null;
    // Storing the datagram is asynchronous, so the request is repeated every 200 ms for up to 10
    // s; after the deadline the last reply is the one asserted.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
      gage.send("[\"heave\",\"Hm0\",\"nothing\"]");
      reply = JsonParser.parseString(gage.recvStr()).getAsJsonObject();
      if (!"NaN".equals(reply.get("heave").getAsString())) {
        break;
      }
    }
    assertEquals("12.5", reply.get("heave").getAsString());
    assertEquals("NaN", reply.get("Hm0").getAsString());
    assertEquals("NaN", reply.get("nothing").getAsString());
    // The socket is closed before context.term(), since ZeroMQ's term waits for the context's open
    // sockets.
    gage.close();
    context.term();
  }
}
