package nl.dralevan.wgs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.zeromq.ZMQ;

import com.google.gson.JsonObject;

import standin.ConfiguratorService;

/**
 * Runs the program as its start does, against the configurator stand-in: writes the stand-in's
 * file from the shipped settings plus the test's own, serves it, and points the program at it.
 */
public final class TestProgram {
  /** The shipped data-type catalogue. */
  public static final String DATA_TYPES = new File("config/DataTypes").getAbsolutePath();

  private TestProgram() {
  }

  /**
   * The socket is closed before returning, so the port was only known to be free at that moment.
   */
  public static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Serves the given wgs properties (over a base that loads no module) with the given system type
   * and publishers; returns the installation folder, a new temporary one holding the stand-in's
   * file as config.json.
   */
  public static File configure(Map<String, String> properties, String systemType, JsonObject publishers) throws IOException {
    // Each call makes a new folder, so every test gets its own config.json and www/data.
    File installDir = Files.createTempDirectory("wgs").toFile();
    JsonObject wgs = new JsonObject();
    wgs.addProperty("TimeZone", "GMT");
    wgs.addProperty("DataTypes", DATA_TYPES);
    wgs.addProperty("LoggerEnabled", "true");
    wgs.addProperty("LogLevel", "1");
    wgs.addProperty("LoggerToFileEnabled", "false");
    wgs.addProperty("LoggerToUDPEnabled", "false");
    wgs.addProperty("WebserverPort", String.valueOf(freePort()));
    wgs.addProperty("WebserverRoot", "www");
    // These are added after the base values, and a key of the same name replaces the base value.
    properties.forEach(wgs::addProperty);
    JsonObject config = new JsonObject();
    JsonObject props = new JsonObject();
    props.add("properties", wgs);
    config.add("wgs", props);
    JsonObject dashboard = new JsonObject();
    dashboard.addProperty("systemType", systemType);
    config.add("initializationDashboard", dashboard);
    // All three sections hold the same publishers object.
    for (String publisher : new String[] {"radcan", "radcan-dir", "hslope-corrector"}) {
      JsonObject holder = new JsonObject();
      holder.add("publishers", publishers);
      config.add(publisher, holder);
    }
    File file = new File(installDir, "config.json");
    Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    int port = freePort();
    ConfiguratorService.start(file.getPath(), port);
    // Both system properties are process-wide, so the last configure call decides where every
    // later Configurator looks.
    System.setProperty("configurator_port", String.valueOf(port));
    System.setProperty("installdir", installDir.getPath());
    // This is the folder the web server lists as data/. Tests drop files in it.
    new File(installDir, "www/data").mkdirs();
    return installDir;
  }

  /** configure with system type wwl and no publishers. */
  public static File configure(Map<String, String> properties) throws IOException {
    return configure(properties, "wwl", new JsonObject());
  }

  /**
   * Sets radar index (and the radar module): id, driver (a class of nl.dralevan.wgs.radar.driver),
   * the DefaultHeartbeat every heartbeatPeriod ms, storing storeData.
   */
  public static void radar(Map<String, String> properties, int index, String id, String driver, String heartbeatPeriod, String storeData) {
    properties.put("RadarModule", "nl.dralevan.wgs.radar.TideRadarModule");
    properties.put("RadarID" + index, id);
    properties.put("RadarDriver" + index, "nl.dralevan.wgs.radar.driver." + driver);
    properties.put("RadarHeartbeat" + index, "nl.dralevan.wgs.core.DefaultHeartbeat");
    properties.put("RadarHeartbeatPeriod" + index, heartbeatPeriod);
    properties.put("RadarStoreData" + index, storeData);
  }

  /** Sets radar index as a UDPRadar with id name, taking the lines of sensor name on port. */
  public static void udpRadar(Map<String, String> properties, int index, String name, int port, String heartbeatPeriod, String storeData) {
    radar(properties, index, name, "UDPRadar", heartbeatPeriod, storeData);
    properties.put("RadarDriverProperties" + index, port + "," + name);
  }

  /** Sets the storage module (a class name) with its MaximumStorageTime and a TimeFrameDuration of 1. */
  public static void storage(Map<String, String> properties, String module, String maximumStorageTime) {
    properties.put("StorageAndRetrievalModule", module);
    properties.put("MaximumStorageTime", maximumStorageTime);
    properties.put("TimeFrameDuration", "1");
  }

  /** Sets the front-end module with the element (Gage, Graph, ...) answering on port. */
  public static void frontEndElement(Map<String, String> properties, String element, int port) {
    properties.put("FrontEndModule", "nl.dralevan.wgs.frontend.FrontEndModule");
    properties.put("Element" + element, "true");
    properties.put("Element" + element + "Port", String.valueOf(port));
  }

  /** A REQ socket of the context on 127.0.0.1:port, waiting up to timeout ms for each answer. */
  public static ZMQ.Socket requester(ZMQ.Context context, int port, int timeout) {
    ZMQ.Socket socket = context.socket(ZMQ.REQ);
    socket.setReceiveTimeOut(timeout);
    socket.connect("tcp://127.0.0.1:" + port);
    return socket;
  }

  /** Starts socat with a pty pair linked at port and peer; waits up to 5 s for both links. */
  public static Process ptyPair(String port, String peer) throws IOException, InterruptedException {
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + peer)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
    // The loop polls every 50 ms. It stops on both links or after 5 s, and does not fail on
    // timeout.
    for (long end = System.currentTimeMillis() + 5000; !(new File(port).exists() && new File(peer).exists()) && System.currentTimeMillis() < end; ) {
      Thread.sleep(50);
    }
    return socat;
  }

  /** From now on keeps a copy of standard output, where the program's Logger and print module write. */
  public static StringBuffer captureOutput() {
    StringBuffer copy = new StringBuffer();
    PrintStream console = System.out;
    // Every byte goes to the old stream as well as to the copy. The true flag flushes on each
    // println.
    System.setOut(new PrintStream(new OutputStream() {
      @Override
      public void write(int b) {
        console.write(b);
        copy.append((char) b);
      }

      @Override
      public void write(byte[] b, int off, int len) {
        console.write(b, off, len);
        copy.append(new String(b, off, len));
      }
    }, true));
    // StringBuffer is synchronized, so the program's threads can append while a test searches it.
    return copy;
  }

  /** Waits up to ms milliseconds for the text to appear in the output; tells whether it did. */
  public static boolean awaitOutput(StringBuffer output, String text, long ms) throws InterruptedException {
    // The text is searched before the deadline is checked, so a match found on the last pass still
    // counts.
    for (long end = System.currentTimeMillis() + ms; output.indexOf(text) < 0; Thread.sleep(50)) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
    }
    return true;
  }
}
