package standin;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for the daemon of the directional radar cluster (radcandir), another program of the
 * appliance that can't be had: a UDP server on 127.0.0.1 answering the plain-text requests the
 * RadcanDir driver sends to its config port. Its settings are a properties file whose keys are
 * the words of a request after the verb, joined by dots ("Height.A=1200", "Orientation=90").
 * "get <words>" replies the value of that key (or "unknown <words>"); "set <words> <value>" sets
 * the key made of all words but the last and gives no reply, "set WriteConfig ..." saves the file;
 * "check <words>" replies "ok".
 *
 * Usage: java standin.ClusterDaemon <properties-file> [port, default 3840]
 */
public class ClusterDaemon implements Runnable {
  private final String file;
  private final Properties settings = new Properties();
  private final DatagramSocket socket;

  public ClusterDaemon(String file, int port) throws IOException {
    this.file = file;
    try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
      settings.load(reader);
    }
    socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
  }

  public static void main(String[] args) throws IOException {
    new ClusterDaemon(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 3840).run();
  }

  /** Serves on a daemon thread, for a program run in the same JVM. */
  public static ClusterDaemon start(String file, int port) throws IOException {
    ClusterDaemon daemon = new ClusterDaemon(file, port);
    Thread thread = new Thread(daemon, "cluster daemon");
    thread.setDaemon(true);
    thread.start();
    return daemon;
  }

  public void run() {
    byte[] buffer = new byte[8192];
    while (!socket.isClosed()) {
      DatagramPacket request = new DatagramPacket(buffer, buffer.length);
      try {
        socket.receive(request);
        String[] words = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8).trim().split(" +");
        String reply = answer(words);
        if (reply != null) {
          byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
          socket.send(new DatagramPacket(bytes, bytes.length, request.getSocketAddress()));
        }
      } catch (IOException e) {
        System.err.println("ClusterDaemon: " + e);
      }
    }
  }

  private String answer(String[] words) throws IOException {
    String key = String.join(".", Arrays.copyOfRange(words, 1, words.length));
    if (words[0].equals("get")) {
      return settings.getProperty(key, "unknown " + key);
    }
    if (words[0].equals("check")) {
      return "ok";
    }
    if (words[0].equals("set") && words.length > 1 && words[1].equals("WriteConfig")) {
      try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
        settings.store(writer, null);
      }
    } else if (words[0].equals("set") && words.length > 2) {
      settings.setProperty(String.join(".", Arrays.copyOfRange(words, 1, words.length - 1)), words[words.length - 1]);
    }
    return null;
  }
}
