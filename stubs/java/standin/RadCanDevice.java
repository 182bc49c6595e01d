package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Stand-in for a RadCan radar (drivers RadCan and RadCan873), a device that can't be had, on a
 * serial line: played on the other end of a pty pair from socat. It reads the driver's frames (1,
 * cmd, cmd^0xFF, address, length high, length low, payload, checksum) and answers them as the
 * drivers read the answers; on RS485 every frame is first echoed back. Pass-through messages (cmd
 * 2) are collected and their reply handed out part by part on the polls (cmd 3). A GET_SWEEP (cmd
 * 4) is answered with as many bytes as cmd 1 asked (sweeps of the size message 6 set) of 16-bit
 * samples, low byte first: for each sweep a sine of amplitude 1000 whose FFT peak lies at the next
 * of the given distances, in turn. The scale is a free-space RadCan's, whose sweep the driver sets
 * with message 24 (20 kHz sampling, 2e10 Hz/s times 16 / its step divider), else a RadCan873's
 * (40 kHz, 3.515625e10 Hz/s, the distance counted from 116 cm inside the radar).
 *
 * Usage: java standin.RadCanDevice <device> rs232|rs485 <distance in cm>...
 */
public class RadCanDevice extends Thread {
  private final DataInputStream in;
  private final FileOutputStream out;
  private final boolean echo;
  private final double[] distances;
  private int next;
  private int sweepSize = 256;
  private int sweepBytes = 1024;
  private int stepDivider;
  private final Deque<byte[]> replies = new ArrayDeque<>();
  private ByteArrayOutputStream message;
  private int messageId;
  private int messageParts;

  /** Opens the device; start() plays the radar on it in a thread of its own. */
  public RadCanDevice(String device, boolean echo, double... distances) throws IOException {
    in = new DataInputStream(new FileInputStream(device));
    out = new FileOutputStream(device);
    this.echo = echo;
    this.distances = distances;
    setDaemon(true);
  }

  public static void main(String[] args) throws IOException {
    new RadCanDevice(args[0], args[1].equals("rs485"), Arrays.stream(args, 2, args.length).mapToDouble(Double::parseDouble).toArray()).run();
  }

  /** A frame as the radar sends it; the checksum is the low byte of the sum of all bytes before it. */
  private static byte[] frame(int cmd, byte[] payload) {
    byte[] f = new byte[payload.length + 7];
    f[0] = 1;
    f[1] = (byte) cmd;
    f[2] = (byte) (cmd ^ 0xFF);
    f[3] = 1;
    f[4] = (byte) (payload.length >> 8);
    f[5] = (byte) payload.length;
    System.arraycopy(payload, 0, f, 6, payload.length);
    int sum = 0;
    for (int i = 0; i < f.length - 1; i++) {
      sum += f[i] & 0xFF;
    }
    f[f.length - 1] = (byte) sum;
    return f;
  }

  /** The answer to a GET_SWEEP: a sweep for each of the next distances; a distance of d cm is d / scale cycles a sample. */
  protected byte[] sweepFrame() {
    double scale = stepDivider > 0 ? 100 * 20000 * 299783465.0 / (2 * 2e10 * 16 / stepDivider) : 100 * 40000 * 2.9978346e8 / (2 * 3.515625e10);
    byte[] payload = new byte[sweepBytes];
    double cycles = 0;
    for (int i = 0; i < sweepBytes / 2; i++) {
      if (i % sweepSize == 0) {
        cycles = (distances[next++ % distances.length] + (stepDivider > 0 ? 0 : 116)) / scale;
      }
      short v = (short) Math.round(1000 * Math.sin(2 * Math.PI * cycles * (i % sweepSize)));
      payload[2 * i] = (byte) v;
      payload[2 * i + 1] = (byte) (v >> 8);
    }
    return frame(4, payload);
  }

  @Override
  public void run() {
    try {
      while (true) {
        answer(readFrame());
      }
    } catch (IOException e) {
      // the program's end closed the line
    }
  }

  private byte[] readFrame() throws IOException {
    while (in.readUnsignedByte() != 1) {
    }
    byte[] header = {1, 0, 0, 0, 0, 0};
    in.readFully(header, 1, 5);
    byte[] f = Arrays.copyOf(header, ((header[4] & 0xFF) << 8) + (header[5] & 0xFF) + 7);
    in.readFully(f, 6, f.length - 6);
    return f;
  }

  private void answer(byte[] f) throws IOException {
    if (echo) {
      out.write(f);
    }
    int cmd = f[1] & 0xFF;
    byte[] payload = Arrays.copyOfRange(f, 6, f.length - 1);
    switch (cmd) {
      case 2:
        passThrough(payload);
        out.write(frame(2, new byte[0]));
        break;
      case 3:
        out.write(frame(3, replies.isEmpty() ? new byte[0] : replies.poll()));
        break;
      case 4:
        out.write(sweepFrame());
        break;
      case 7:
        out.write(frame(7, new byte[] {0, 0, 0, 0, 21}));
        break;
      case 8:
        break; // START_SWEEP: the driver reads the next answer as the sweep
      case 1:
        sweepBytes = ((payload[2] & 0xFF) << 8) + (payload[3] & 0xFF); // CONFIG: the bytes of a GET_SWEEP answer
        // fall through: acknowledged as any other
      default:
        out.write(frame(cmd, "stand-in".getBytes("ISO-8859-1")));
    }
  }

  /**
   * Collects a pass-through message; once whole, takes the sweep settings of messages 6 and 24 and
   * queues its reply: data for a request, an acknowledge for a command.
   */
  private void passThrough(byte[] part) throws IOException {
    int number = part.length > 2 ? (part[2] & 0xFF) + ((part[3] & 0xFF) << 8) : 0;
    if (number == 0) {
      messageId = ((part[0] & 0xFF) << 8) + (part[1] & 0xFF);
      messageParts = part.length == 6 ? (part[4] & 0xFF) + ((part[5] & 0xFF) << 8) : 0;
      message = new ByteArrayOutputStream();
    } else {
      message.write(part, 4, part.length - 4);
    }
    if (number < messageParts) {
      return;
    }
    byte[] id = {(byte) (messageId >> 8), (byte) messageId};
    if (messageParts > 0) {
      byte[] data = message.toByteArray();
      if (messageId == 6) {
        sweepSize = 2048 >> (data[data.length == 40 ? 29 : 24] - '0'); // '0' 2048 ... '4' 128 samples (RadCan, RadCan873)
      } else if (messageId == 24) {
        stepDivider = Integer.parseInt(new String(data, 23, 2, "ISO-8859-1"));
      }
      replies.add(id);
      return;
    }
    byte[] data = ("RadCan stand-in, answer to message " + messageId).getBytes("ISO-8859-1");
    int count = (data.length + 5) / 6;
    replies.add(new byte[] {id[0], id[1], 0, 0, (byte) count, (byte) (count >> 8)});
    for (int i = 1; i <= count; i++) {
      byte[] p = Arrays.copyOf(new byte[] {id[0], id[1], (byte) i, (byte) (i >> 8)}, 4 + Math.min(6, data.length - 6 * (i - 1)));
      System.arraycopy(data, 6 * (i - 1), p, 4, p.length - 4);
      replies.add(p);
    }
  }
}
