package Serialio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the serial port of the commercial SerialIO library, which can't be had: reads and
 * writes the device file it is given (a real port, or a pty from socat playing the device). Reads
 * never wait: with nothing received, getByte gives -1 and getData 0.
 */
public class SerialPortLocal {
  private final String portName;
  private final FileInputStream in;
  private final FileOutputStream out;

  public SerialPortLocal(SerialConfig config) throws IOException {
    portName = config.portName;
    try {
      new ProcessBuilder(config.sttyArguments()).redirectErrorStream(true).start().waitFor();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    in = new FileInputStream(portName);
    out = new FileOutputStream(portName);
  }

  public String getPortName() {
    return portName;
  }

  /** Reads are always non-blocking here, whatever the time-out. */
  public void setTimeoutRx(int ms) throws IOException {
  }

  public int rxReadyCount() throws IOException {
    return in.available();
  }

  public int getByte() throws IOException {
    return in.available() > 0 ? in.read() : -1;
  }

  public int getData(byte[] buffer) throws IOException {
    return getData(buffer, 0, buffer.length);
  }

  public int getData(byte[] buffer, int offset, int length) throws IOException {
    int count = Math.min(Math.min(length, buffer.length - offset), in.available());
    return count > 0 ? in.read(buffer, offset, count) : 0;
  }

  public void putByte(byte b) throws IOException {
    out.write(b);
  }

  public void putData(byte[] data) throws IOException {
    out.write(data);
  }

  public void putString(String s) throws IOException {
    out.write(s.getBytes());
  }

  /** Reads and drops what was received (readNBytes would seek, which a tty refuses). */
  public void rxFlush() throws IOException {
    for (int n; (n = in.available()) > 0; ) {
      in.read(new byte[n]);
    }
  }

  /** Writes go straight to the device, so no output waits to be discarded. */
  public void txFlush() throws IOException {
  }

  public void close() throws IOException {
    in.close();
    out.close();
  }
}
