/*
 * Sends three messages through the Logger at level 1 and checks all three outputs: the copied
 * console, the single file made from the path prefix, and datagrams to a loopback socket. The
 * verbose message must be missing everywhere, and the default and quiet ones present.
 */
package nl.dralevan.wgs.core;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;

/** The Logger writes what its LogLevel lets through to the console, a file named by a path prefix, and UDP. */
public class LoggerTest {

  @Test
  public void logsToConsoleFileAndUdpUpToItsLevel() throws Exception {
    // The receiver binds a free loopback port; the 5 s timeout makes a missing datagram fail the
    // test rather than hang it.
    try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
      receiver.setSoTimeout(5000);
      // The logs folder is not made here, so the one file found in it must be made by the Logger.
      File logDir = new File(Files.createTempDirectory("log").toFile(), "logs");
      Map<String, String> properties = new HashMap<>();
      properties.put("LogLevel", "1");
      properties.put("LoggerToFileEnabled", new File(logDir, "wgs").getPath());
      properties.put("LoggerToUDPEnabled", "127.0.0.1:" + receiver.getLocalPort());
      TestProgram.configure(properties);
      ModuleManager.initialize();
      // Capture starts after initialize, so the console checks look only at what is logged from
      // here on.
      StringBuffer console = TestProgram.captureOutput();
      Logger.log("verbose line", Logger.VERBOSE);
      Logger.log("first line\nsecond line");
      Logger.log("quiet line", Logger.QUIET);

      assertTrue(console.indexOf("first line\nsecond line") >= 0);
      assertTrue(console.indexOf("quiet line") >= 0);
      assertTrue(console.indexOf("verbose line") < 0);
      File[] files = logDir.listFiles();
      assertEquals(1, files.length);
      // The file name is the prefix, an underscore and digits.
      assertTrue(files[0].getName().matches("wgs_\\d+"));
      List<String> lines = Files.readAllLines(files[0].toPath());
      // Only the last three lines are compared, because the file may already hold lines written
      // during initialize. The two-line message is written as two lines here, while the console
      // and UDP keep it whole.
      assertEquals(List.of("first line", "second line", "quiet line"), lines.subList(lines.size() - 3, lines.size()));
      assertFalse(lines.contains("verbose line"));
      List<String> datagrams = new ArrayList<>();
      DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
      // Reading stops at the last message logged, and each datagram holds one whole message.
      while (!datagrams.contains("quiet line")) {
        receiver.receive(packet);
        datagrams.add(new String(packet.getData(), 0, packet.getLength()));
      }
      assertTrue(datagrams.contains("first line\nsecond line"));
      assertFalse(datagrams.contains("verbose line"));
    }
  }
}
