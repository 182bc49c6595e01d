package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

/**
 * WOB (radar 0) adds the heave of a wave guide (UDPRadar, radar 1) and of an Xsens (radar 2) as
 * they were one second ago; the Xsens gets its data over UDP, its daemons are the appliance's.
 */
public class WOBTest {

  @Test
  public void wobSumsBothRadarsInterpolatedAtTheDelay() throws Exception {
    int waveguidePort = TestProgram.freePort();
    int xsensPort = TestProgram.freePort();
    Map<String, String> p = new HashMap<>();
    p.put("RadarModule", "nl.dralevan.wgs.radar.TideRadarModule");
    p.put("RadarID0", "wob");
    p.put("RadarDriver0", "nl.dralevan.wgs.radar.driver.WOB");
    p.put("RadarDriverProperties0", "1,2,1000");
    p.put("RadarID1", "waveguide");
    p.put("RadarDriver1", "nl.dralevan.wgs.radar.driver.UDPRadar");
    p.put("RadarDriverProperties1", waveguidePort + ",waveguide");
    p.put("RadarGetData1", "heave");
    p.put("RadarID2", "xsens");
    p.put("RadarDriver2", "nl.dralevan.wgs.radar.driver.Xsens");
    p.put("RadarDriverProperties2", "COM1," + TestProgram.freePort() + "," + xsensPort + ",1,2,3,4,0");
    for (int i = 0; i < 3; i++) {
      p.put("RadarHeartbeat" + i, "nl.dralevan.wgs.core.DefaultHeartbeat");
      p.put("RadarHeartbeatPeriod" + i, "200");
      p.put("RadarStoreData" + i, "false");
    }
    TestProgram.configure(p);
    ModuleManager.initialize();
    ModuleManager.startAllModules();
    BlockingQueue<StorableData> wob = new LinkedBlockingQueue<>();
    ModuleManager.getRadarModule().addMeasurementListener(0, wob::add);

    // the wave guide rises 1 cm each 100 ms from t0, the Xsens stays at 2.5 cm
    long t0 = System.currentTimeMillis();
    InetAddress local = InetAddress.getByName("127.0.0.1");
    try (DatagramSocket socket = new DatagramSocket()) {
      for (long t = t0; t < t0 + 3000; t = System.currentTimeMillis()) {
        byte[] w = ("time=" + t + ";sensor=waveguide;heave=" + (t - t0) / 100f + "cm;").getBytes();
        byte[] x = ("time=" + t + ";sensor=xsens;heave=2.5cm;").getBytes();
        socket.send(new DatagramPacket(w, w.length, local, waveguidePort));
        socket.send(new DatagramPacket(x, x.length, local, xsensPort));
        Thread.sleep(50);
      }
    }
    int valid = 0;
    for (StorableData d : wob) {
      assertEquals(0, d.getType());
      if (d.isValid()) {
        valid++;
        assertEquals((d.getTimeStamp() - t0) / 100f + 2.5f, ((StorableValue) d).getValue(), 0.01f);
      }
    }
    assertTrue("valid WOB values: " + valid, valid >= 5);
  }
}
