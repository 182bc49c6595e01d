package nl.dralevan.wgs.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** ConForm reads the distribution subscriptions and replaces them, from the running program. */
public class ConFormTest {

  private static JsonObject ask(ZMQ.Socket conForm, String request) {
    conForm.send(request);
    return JsonParser.parseString(conForm.recvStr()).getAsJsonObject();
  }

  @Test
  public void readsAndReplacesSubscriptions() throws Exception {
    int conFormPort = TestProgram.freePort();
    int radarPort = TestProgram.freePort();
    Map<String, String> settings = new HashMap<>();
    settings.put("RadarModule", "nl.dralevan.wgs.radar.TideRadarModule");
    settings.put("RadarID0", "sensor0");
    settings.put("RadarDriver0", "nl.dralevan.wgs.radar.driver.UDPRadar");
    settings.put("RadarDriverProperties0", radarPort + ",sensor0");
    settings.put("RadarHeartbeat0", "nl.dralevan.wgs.core.DefaultHeartbeat");
    settings.put("RadarHeartbeatPeriod0", "500");
    settings.put("RadarStoreData0", "false");
    settings.put("DistributionModule", "nl.dralevan.wgs.distribution.DistributionModule");
    settings.put("DistributorID0", "0");
    settings.put("DistributorAddress0", "127.0.0.1:" + TestProgram.freePort());
    settings.put("DistributorRadar0", "sensor0");
    settings.put("DistributorProtocol0", "sesam");
    settings.put("DistributorData0", "heave");
    settings.put("FrontEndModule", "nl.dralevan.wgs.frontend.FrontEndModule");
    settings.put("ElementConForm", "true");
    settings.put("ElementConFormPort", String.valueOf(conFormPort));
    TestProgram.configure(settings);
    ModuleManager.initialize();
    ModuleManager.startAllModules();

    ZMQ.Context context = ZMQ.context(1);
    ZMQ.Socket conForm = context.socket(ZMQ.REQ);
    conForm.setReceiveTimeOut(10000);
    conForm.connect("tcp://127.0.0.1:" + conFormPort);
    JsonObject subscription = ask(conForm, "{\"type\":\"subsConfGet\"}").getAsJsonArray("allSubs").get(0).getAsJsonObject();
    assertEquals("SESAM", subscription.get("format").getAsString());
    assertEquals("[\"heave\"]", subscription.get("data").toString());
    assertEquals(settings.get("DistributorAddress0"), subscription.get("addr").getAsString());

    try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      receiver.setSoTimeout(5000);
      String address = "127.0.0.1:" + receiver.getLocalPort();
      JsonObject set = ask(conForm, "{\"type\":\"subsConfSet\",\"allSubs\":[{\"data\":[\"heave\"],\"addr\":\"" + address
          + "\",\"period\":\"0\",\"format\":\"dralevan\"}]}");
      assertTrue(set.get("status").getAsBoolean());
      JsonObject get = ask(conForm, "{\"type\":\"subsConfGet\"}");
      assertEquals(1, get.getAsJsonArray("allSubs").size());
      subscription = get.getAsJsonArray("allSubs").get(0).getAsJsonObject();
      assertEquals("Dralevan", subscription.get("format").getAsString());
      assertEquals(address, subscription.get("addr").getAsString());

      long time = System.currentTimeMillis();
      byte[] line = ("time=" + time + ";sensor=sensor0;heave=7.0cm;").getBytes();
      try (DatagramSocket radar = new DatagramSocket()) {
        radar.send(new DatagramPacket(line, line.length, InetAddress.getLoopbackAddress(), radarPort));
      }
      DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
      receiver.receive(packet);
      assertTrue(new String(packet.getData(), 0, packet.getLength()).contains("heave=7.0"));
    }
    assertEquals("InvalidMessageTypeValue", ask(conForm, "{\"type\":\"confTimGet\"}").get("status").getAsString());
    conForm.close();
    context.term();
  }
}
