package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

/**
 * Plays a RadCan radar on a {@link SerialDevice}: reads the driver's frames (1, cmd, cmd^0xFF,
 * address, length high, length low, payload, checksum) and answers them as the drivers read the
 * answers. On RS485 every frame is first echoed back. Pass-through messages (cmd 2) are collected
 * and their reply handed out part by part on the polls (cmd 3); a GET_SWEEP (cmd 4) is answered
 * with the next of the given frames, the last one staying.
 */
final class RadCanDevice extends Thread {
  private final SerialDevice device;
  private final boolean echo;
  private final Deque<byte[]> sweeps;
  private final Deque<byte[]> replies = new ArrayDeque<>();
  private ByteArrayOutputStream message;
  private int messageId;
  private int messageParts;

  RadCanDevice(SerialDevice device, boolean echo, List<byte[]> sweepFrames) {
    this.device = device;
    this.echo = echo;
    this.sweeps = new ArrayDeque<>(sweepFrames);
    setDaemon(true);
  }

  /** A frame as the radar sends it; the checksum is the low byte of the sum of all bytes before it. */
  static byte[] frame(int cmd, byte[] payload) {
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

  /** Sweeps of 16-bit samples, low byte first: sine waves of amplitude 1000 at the given FFT bins of n samples. */
  static byte[] sweeps(int n, int... bins) {
    byte[] payload = new byte[2 * n * bins.length];
    for (int s = 0; s < bins.length; s++) {
      for (int i = 0; i < n; i++) {
        short v = sample(n, bins[s], i);
        payload[2 * (s * n + i)] = (byte) v;
        payload[2 * (s * n + i) + 1] = (byte) (v >> 8);
      }
    }
    return payload;
  }

  static short sample(int n, int bin, int i) {
    return (short) Math.round(1000 * Math.sin(2 * Math.PI * bin * i / n));
  }

  /** Starts one on a new pty, its sweep frames of bins 20 and 22 of 256, the fourth with a broken header. */
  static SerialDevice startWithBrokenFourthFrame(boolean echo) throws IOException, InterruptedException {
    SerialDevice device = new SerialDevice();
    byte[] good = frame(4, sweeps(256, 20, 22));
    byte[] bad = good.clone();
    bad[2] ^= 0x10;
    new RadCanDevice(device, echo, Arrays.asList(good, good, good, bad, good)).start();
    return device;
  }

  /** Five levels of the program from its first valid one: the valid ones read level, one is refused. */
  static void assertLevels(Program program, double level) throws InterruptedException {
    List<StorableData> levels = new ArrayList<>();
    StorableData next;
    while (levels.size() < 5 && (next = program.next(0, 30)) != null) {
      if (next.isValid() || !levels.isEmpty()) {
        levels.add(next);
      }
    }
    assertEquals("levels after the first valid one: " + levels, 5, levels.size());
    int refused = 0;
    for (StorableData d : levels) {
      if (d.isValid()) {
        assertEquals(level, ((StorableValue) d).getValue(), 0.5);
      } else {
        refused++;
      }
    }
    assertEquals("the frame with the broken header", 1, refused);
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
    while (device.read() != 1) {
    }
    byte[] header = {1, (byte) device.read(), (byte) device.read(), (byte) device.read(), (byte) device.read(), (byte) device.read()};
    int length = ((header[4] & 0xFF) << 8) + (header[5] & 0xFF);
    byte[] f = Arrays.copyOf(header, length + 7);
    for (int i = 6; i < f.length; i++) {
      f[i] = (byte) device.read();
    }
    return f;
  }

  private void answer(byte[] f) throws IOException {
    if (echo) {
      device.write(f);
    }
    int cmd = f[1] & 0xFF;
    byte[] payload = Arrays.copyOfRange(f, 6, f.length - 1);
    switch (cmd) {
      case 2:
        passThrough(payload);
        device.write(frame(2, new byte[0]));
        break;
      case 3:
        device.write(frame(3, replies.isEmpty() ? new byte[0] : replies.poll()));
        break;
      case 4:
        device.write(sweeps.size() > 1 ? sweeps.poll() : sweeps.peek());
        break;
      case 7:
        device.write(frame(7, new byte[] {0, 0, 0, 0, 21}));
        break;
      case 8:
        break; // START_SWEEP: the driver reads the next answer as the sweep
      default:
        device.write(frame(cmd, "stand-in".getBytes("ISO-8859-1")));
    }
  }

  /** Collects a pass-through message; once whole, queues its reply: data for a request, an acknowledge for a command. */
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
