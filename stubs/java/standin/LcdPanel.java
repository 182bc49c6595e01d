package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Stand-in for the appliance's front panel, a device that can't be had: a two-line LCD with a
 * backlight and five buttons on a serial line, played on the other end of a pty pair from socat.
 * It acknowledges every byte it receives with 0x34 and keeps the screen as the bytes say: 0x11
 * init and 0x14 clear empty both lines, 0x15 and 0x16 put the text that follows at the start of
 * line 1 and line 2, 0x12 and 0x13 turn the light off and on, 0x17 takes the text that follows as
 * the version. It prints the screen whenever it changed and nothing more came for 50 ms. A button
 * sends 0x1F 'S' digit '_' "lo" CR LF when pressed and the same with "hi" when released.
 *
 * Usage: java standin.LcdPanel <device>; then type a button number 1-5 and Enter to press and
 * release it, or the number followed by L to hold it for two seconds.
 */
public class LcdPanel implements Runnable {
  private static final int ACKNOWLEDGE = 0x34;

  private final FileInputStream in;
  private final FileOutputStream out;
  private final StringBuilder[] lines = {new StringBuilder(), new StringBuilder()};
  private StringBuilder cursorLine = lines[0];
  private int cursor;
  private boolean lightOn = true;
  private final StringBuilder version = new StringBuilder();

  private LcdPanel(String device) throws IOException {
    in = new FileInputStream(device);
    out = new FileOutputStream(device);
  }

  public static void main(String[] args) throws IOException, InterruptedException {
    LcdPanel panel = start(args[0]);
    BufferedReader keys = new BufferedReader(new InputStreamReader(System.in));
    String key;
    while ((key = keys.readLine()) != null) {
      key = key.trim();
      if (key.matches("[1-5]L?")) {
        panel.press(key.charAt(0) - '0');
        Thread.sleep(key.endsWith("L") ? 2000 : 100);
        panel.release(key.charAt(0) - '0');
      }
    }
  }

  /** Opens the device and plays the panel on it in a thread of its own. */
  public static LcdPanel start(String device) throws IOException {
    LcdPanel panel = new LcdPanel(device);
    Thread thread = new Thread(panel, "LcdPanel");
    thread.setDaemon(true);
    thread.start();
    return panel;
  }

  @Override
  public void run() {
    try {
      boolean changed = false;
      int b;
      while ((b = in.read()) >= 0) {
        out.write(ACKNOWLEDGE);
        changed |= receive(b);
        if (changed && !byteWithin(50)) {
          System.out.println("LCD " + (lightOn ? "[on ]" : "[off]") + " |" + lines()[0] + "|" + lines()[1] + "|");
          changed = false;
        }
      }
    } catch (IOException | InterruptedException e) {
      System.out.println("LCD: " + e);
    }
  }

  private boolean byteWithin(long ms) throws IOException, InterruptedException {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(1)) {
      if (in.available() > 0) {
        return true;
      }
    }
    return false;
  }

  private synchronized boolean receive(int b) {
    switch (b) {
      case 0x11:
      case 0x14:
        lines[0].setLength(0);
        lines[1].setLength(0);
        cursorLine = lines[0];
        cursor = 0;
        break;
      case 0x12:
      case 0x13:
        lightOn = b == 0x13;
        break;
      case 0x15:
      case 0x16:
        cursorLine = lines[b - 0x15];
        cursor = 0;
        break;
      case 0x17:
        version.setLength(0);
        cursorLine = version;
        cursor = 0;
        return false;
      default:
        if (cursor < cursorLine.length()) {
          cursorLine.setCharAt(cursor, (char) b);
        } else {
          cursorLine.append((char) b);
        }
        cursor++;
        return cursorLine != version;
    }
    return true;
  }

  /** The two lines as they show now. */
  public synchronized String[] lines() {
    return new String[] {lines[0].toString(), lines[1].toString()};
  }

  public void press(int button) throws IOException {
    send(button, "lo");
  }

  public void release(int button) throws IOException {
    send(button, "hi");
  }

  private synchronized void send(int button, String state) throws IOException {
    out.write(new byte[] {0x1F, 'S', (byte) ('0' + button), '_', (byte) state.charAt(0), (byte) state.charAt(1), '\r', '\n'});
  }
}
