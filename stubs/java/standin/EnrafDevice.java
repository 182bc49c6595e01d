package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for an Enraf 973 radar (drivers Enraf973RS232 and Enraf973RS485), a device that can't
 * be had, on a serial line: played on the other end of a pty pair from socat. It reads the
 * driver's frames (0x02 "01BZ" command 0x03 checksum), echoes them on RS485, answers "pr" with its
 * radar height (PR, in m) and each "4u" (a measurement) with the next of the given distances (in
 * cm), in turn.
 *
 * Usage: java standin.EnrafDevice <device> rs232|rs485 <radar height in m> <distance in cm>...
 */
public class EnrafDevice extends Thread {
  private final DataInputStream in;
  private final FileOutputStream out;
  private final boolean echo;
  private final String height;
  private final String[] distances;
  private int next;

  /** Opens the device; start() plays the radar on it in a thread of its own. */
  public EnrafDevice(String device, boolean echo, String height, String... distances) throws IOException {
    in = new DataInputStream(new FileInputStream(device));
    out = new FileOutputStream(device);
    this.echo = echo;
    this.height = height;
    this.distances = distances;
    setDaemon(true);
  }

  public static void main(String[] args) throws IOException {
    new EnrafDevice(args[0], args[1].equals("rs485"), args[2], Arrays.copyOfRange(args, 3, args.length)).run();
  }

  /** An answer frame: "01BZ", the text, 0x03, and the XOR of every byte after 0x02 up to 0x03. */
  protected static byte[] frame(String text) throws IOException {
    byte[] f = ("\u000201BZ" + text + "\u0003 ").getBytes("ISO-8859-1");
    for (int i = 1; i < f.length - 1; i++) {
      f[f.length - 1] ^= f[i];
    }
    f[f.length - 1] ^= ' ';
    return f;
  }

  /** The answer to a "4u": the distance. */
  protected byte[] measurement(String distance) throws IOException {
    return frame("4u +" + distance);
  }

  @Override
  public void run() {
    try {
      while (true) {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int b;
        while ((b = in.readUnsignedByte()) != 2) {
        }
        request.write(b);
        while ((b = in.readUnsignedByte()) != 3) {
          request.write(b);
        }
        request.write(b);
        request.write(in.readUnsignedByte());
        if (echo) {
          out.write(request.toByteArray());
        }
        String command = request.toString("ISO-8859-1").substring(5, request.size() - 2);
        if (command.equals("pr")) {
          out.write(frame("pr" + height));
        } else if (command.equals("4u")) {
          out.write(measurement(distances[next++ % distances.length]));
        }
      }
    } catch (IOException e) {
      // the program's end closed the line
    }
  }
}
