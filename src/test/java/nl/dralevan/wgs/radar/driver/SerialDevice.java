package nl.dralevan.wgs.radar.driver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import nl.dralevan.wgs.TestProgram;

/**
 * A pty pair from socat: the program opens {@link #port}, the test plays the device on the other
 * end through {@link #in} and {@link #out}.
 */
final class SerialDevice {
  final String port;
  final InputStream in;
  final OutputStream out;

  SerialDevice() throws IOException, InterruptedException {
    File dir = Files.createTempDirectory("pty").toFile();
    File peer = new File(dir, "peer");
    port = new File(dir, "dev").getPath();
    Process socat = TestProgram.ptyPair(port, peer.getPath());
    Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
    in = new FileInputStream(peer);
    out = new FileOutputStream(peer);
  }

  void write(byte[] bytes) throws IOException {
    out.write(bytes);
    out.flush();
  }

  void write(String line) throws IOException {
    write(line.getBytes("ISO-8859-1"));
  }

  /** Reads one byte, waiting for it. */
  int read() throws IOException {
    int b = in.read();
    if (b < 0) {
      throw new IOException("device closed");
    }
    return b;
  }
}
