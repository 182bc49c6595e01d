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
    settings.put("RadarModule", "nl.dralevan.wgs.radar.TideRadarModule");
    settings.put("RadarID0", "sensor0");
    settings.put("RadarDriver0", "nl.dralevan.wgs.radar.driver.UDPRadar");
    settings.put("RadarDriverProperties0", radarPort + ",sensor0");
    settings.put("RadarHeartbeat0", "nl.dralevan.wgs.core.DefaultHeartbeat");
    settings.put("RadarHeartbeatPeriod0", "500");
    settings.put("RadarStoreData0", "heave");
    settings.put("StorageAndRetrievalModule", "nl.dralevan.wgs.storage.RAMStorage");
    settings.put("MaximumStorageTime", "6");
    settings.put("TimeFrameDuration", "1");
    settings.put("FrontEndModule", "nl.dralevan.wgs.frontend.FrontEndModule");
    settings.put("ElementGage", "true");
    settings.put("ElementGagePort", String.valueOf(gagePort));
    TestProgram.configure(settings);
    ModuleManager.initialize();
    ModuleManager.startAllModules();

    try (DatagramSocket udp = new DatagramSocket()) {
      byte[] line = ("time=" + System.currentTimeMillis() + ";sensor=sensor0;heave=12.5cm;").getBytes();
      udp.send(new DatagramPacket(line, line.length, InetAddress.getLoopbackAddress(), radarPort));
    }
    ZMQ.Context context = ZMQ.context(1);
    ZMQ.Socket gage = context.socket(ZMQ.REQ);
    gage.setReceiveTimeOut(5000);
    gage.connect("tcp://127.0.0.1:" + gagePort);
    JsonObject reply = null;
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
    gage.close();
    context.term();
  }
}
