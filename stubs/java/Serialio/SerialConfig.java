package Serialio;

/**
 * Stand-in for the serial port settings of the commercial SerialIO library, which can't be had:
 * holds the device and the line settings as the codes SerialDriver passes.
 */
public class SerialConfig {
  static final int[] BIT_RATES = {110, 150, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400};
  static final String[] PARITIES = {"-parenb", "parenb parodd", "parenb -parodd", "parenb parodd cmspar", "parenb -parodd cmspar"};

  final String portName;
  int bitRate = 7;
  int dataBits = 3;
  int stopBits;
  int parity;
  int handshake;

  public SerialConfig(String portName) {
    this.portName = portName;
  }

  public void setBitRate(int code) {
    bitRate = code;
  }

  public void setDataBits(int code) {
    dataBits = code;
  }

  public void setStopBits(int code) {
    stopBits = code;
  }

  public void setParity(int code) {
    parity = code;
  }

  public void setHandshake(int code) {
    handshake = code;
  }

  /** The settings as arguments of stty. */
  String[] sttyArguments() {
    String settings = "raw -echo " + BIT_RATES[bitRate] + " cs" + (5 + dataBits) + (stopBits == 1 ? " cstopb" : " -cstopb")
        + " " + PARITIES[parity] + ((handshake & 2) != 0 ? " crtscts" : " -crtscts") + ((handshake & 1) != 0 ? " ixon ixoff" : " -ixon -ixoff");
    return ("stty -F " + portName + " " + settings).split(" ");
  }
}
