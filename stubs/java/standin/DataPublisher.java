package standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.zeromq.ZMQ;

/**
 * Stand-in for the appliance's radar data publishers (radcan, radcan-dir, hslope-corrector, IMU,
 * health, WB2, NORSUB), other programs that can't be had: a ZMQ PUB bound on the given port that
 * sends each line it reads, from a file or standard input, as one message.
 *
 * Usage: java standin.DataPublisher <port> [file or -, default standard input] [pause between lines in ms]
 */
public class DataPublisher {
  private final ZMQ.Context context = ZMQ.context(1);
  private final ZMQ.Socket socket = context.socket(ZMQ.PUB);

  /** Binds on the port; send() publishes a line. */
  public DataPublisher(int port) {
    socket.bind("tcp://127.0.0.1:" + port);
  }

  public void send(String line) {
    socket.send(line);
  }

  public static void main(String[] args) throws IOException, InterruptedException {
    DataPublisher publisher = new DataPublisher(Integer.parseInt(args[0]));
    long pause = args.length > 2 ? Long.parseLong(args[2]) : 0;
    BufferedReader lines = new BufferedReader(args.length > 1 && !args[1].equals("-")
        ? new FileReader(args[1]) : new InputStreamReader(System.in));
    String line;
    while ((line = lines.readLine()) != null) {
      publisher.send(line);
      Thread.sleep(pause);
    }
    publisher.socket.close();
    publisher.context.term();
  }
}
