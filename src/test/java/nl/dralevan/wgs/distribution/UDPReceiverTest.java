package nl.dralevan.wgs.distribution;

import static org.junit.Assert.assertTrue;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

import nl.dralevan.wgs.TestProgram;

public class UDPReceiverTest {
  /**
   * True when the port cannot be bound here, that is, something holds it.
   */
  private static boolean bound(int port) throws Exception {
    try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
      return false;
    } catch (BindException e) {
      return true;
    }
  }

  /** The tool holds the port given on its command line, goes on receiving datagrams of any length and prints each. */
  @Test
  public void keepsReceivingOnTheGivenPort() throws Exception {
    StringBuffer output = TestProgram.captureOutput();
    int port = TestProgram.freePort();
    Thread tool = new Thread(() -> UDPReceiver.main(new String[] {String.valueOf(port)}));
    // A daemon, so the tool's endless loop doesn't keep the JVM alive.
    tool.setDaemon(true);
    tool.start();
    // 15 bytes: the last group of 7 is padded by one column
    String printed = "74 69 6d 65 3d 31 3b 48    3d 34 34 35 2e 30 3b time=1;H=445.0;\n";
    try (DatagramSocket sender = new DatagramSocket()) {
      byte[] datagram = "time=1;H=445.0;".getBytes();
      // Sent until printed, since what comes before the tool holds the port is lost; probing the
      // port by binding it here could take it from the tool.
      for (int i = 0; i < 50 && !TestProgram.awaitOutput(output, printed, 100); i++)
        sender.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
      assertTrue(output.indexOf(printed) >= 0);
      // Lengths at and around the dump's group and line sizes, empty, and 5 KiB; none may stop the
      // tool.
      for (int length : new int[] {0, 1, 7, 8, 9, 10, 17, 5 * 1024})
        sender.send(new DatagramPacket(new byte[length], length, InetAddress.getLoopbackAddress(), port));
    }
    // Gives the tool time to take in what was sent.
    Thread.sleep(300);
    assertTrue(tool.isAlive());
    // The port still held shows the tool kept its socket open.
    assertTrue(bound(port));
  }
}
