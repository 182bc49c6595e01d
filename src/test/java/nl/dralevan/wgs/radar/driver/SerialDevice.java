package nl.dralevan.wgs.radar.driver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import nl.dralevan.wgs.TestProgram;

/**
 * A pty pair from socat: the program opens {@link #port}, the test plays the device on the other
 * end, {@link #peer}, through {@link #out} or a stand-in.
 */
final class SerialDevice {
  final String port;
  final String peer;
  final OutputStream out;

  SerialDevice() throws IOException, InterruptedException {
    File dir = Files.createTempDirectory("pty").toFile();
    peer = new File(dir, "peer").getPath();
    port = new File(dir, "dev").getPath();
    Process socat = TestProgram.ptyPair(port, peer);
    // Ends socat when the JVM exits, so the pty pair goes with the test run.
    Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
    out = new FileOutputStream(peer);
  }

  void write(byte[] bytes) throws IOException {
    out.write(bytes);
    out.flush();
  }

  void write(String line) throws IOException {
    // ISO-8859-1 maps each char below 256 to one byte, so frames go out byte for byte.
    write(line.getBytes("ISO-8859-1"));
  }
}
