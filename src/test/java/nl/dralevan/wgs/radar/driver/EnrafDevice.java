package nl.dralevan.wgs.radar.driver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Plays an Enraf 973 radar on a {@link SerialDevice}: reads the driver's frames (0x02 "01BZ"
 * command 0x03 checksum), echoes them on RS485, answers "pr" with the radar height and each "4u"
 * with the next of the given answers (frames, the last one staying).
 */
final class EnrafDevice extends Thread {
  private final SerialDevice device;
  private final boolean echo;
  private final String height;
  private final Deque<byte[]> answers;

  EnrafDevice(SerialDevice device, boolean echo, String height, List<byte[]> answers) {
    this.device = device;
    this.echo = echo;
    this.height = height;
    this.answers = new ArrayDeque<>(answers);
    setDaemon(true);
  }

  /** An answer frame: the header, the text, 0x03, and the XOR of every byte after 0x02 up to 0x03. */
  static byte[] frame(String header, String text) throws IOException {
    byte[] f = ("\u0002" + header + text + "\u0003 ").getBytes("ISO-8859-1");
    for (int i = 1; i < f.length - 1; i++) {
      f[f.length - 1] ^= f[i];
    }
    f[f.length - 1] ^= ' ';
    return f;
  }

  @Override
  public void run() {
    try {
      while (true) {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int b;
        while ((b = device.read()) != 2) {
        }
        request.write(b);
        while ((b = device.read()) != 3) {
          request.write(b);
        }
        request.write(b);
        request.write(device.read());
        if (echo) {
          device.write(request.toByteArray());
        }
        String command = request.toString("ISO-8859-1").substring(5, request.size() - 2);
        if (command.equals("pr")) {
          device.write(frame("01BZ", "pr" + height));
        } else if (command.equals("4u")) {
          device.write(answers.size() > 1 ? answers.poll() : answers.peek());
        }
      }
    } catch (IOException e) {
      // the program's end closed the line
    }
  }
}
