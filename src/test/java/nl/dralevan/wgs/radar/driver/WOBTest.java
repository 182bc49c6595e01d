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
    TestProgram.radar(p, 0, "wob", "WOB", "200", "false");
    // Sums radars 1 and 2 as they were 1000 ms earlier.
    p.put("RadarDriverProperties0", "1,2,1000");
    TestProgram.udpRadar(p, 1, "waveguide", waveguidePort, "200", "false");
    p.put("RadarGetData1", "heave");
    TestProgram.radar(p, 2, "xsens", "Xsens", "200", "false");
    p.put("RadarDriverProperties2", "COM1," + TestProgram.freePort() + "," + xsensPort + ",1,2,3,4,0");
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
        // 1 cm per 100 ms after t0.
        byte[] w = ("time=" + t + ";sensor=waveguide;heave=" + (t - t0) / 100f + "cm;").getBytes();
        byte[] x = ("time=" + t + ";sensor=xsens;heave=2.5cm;").getBytes();
        socket.send(new DatagramPacket(w, w.length, local, waveguidePort));
        socket.send(new DatagramPacket(x, x.length, local, xsensPort));
        Thread.sleep(50);
      }
    }
    int valid = 0;
    // Read after sending; only the values handed on so far are checked.
    for (StorableData d : wob) {
      assertEquals(0, d.getType());
      if (d.isValid()) {
        valid++;
        // The wave guide at the stamp's offset from t0 plus 2.5 cm. Stamped at t0 + 1500, the sum
        // is 15 + 2.5 = 17.5.
        assertEquals((d.getTimeStamp() - t0) / 100f + 2.5f, ((StorableValue) d).getValue(), 0.01f);
      }
    }
    // At least 5 valid sums from 3 s of data at a 200 ms heartbeat.
    assertTrue("valid WOB values: " + valid, valid >= 5);
  }
}
