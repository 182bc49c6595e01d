package nl.dralevan.wgs.distribution;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import nl.dralevan.wgs.core.Logger;

/**
 * This class will transport given messages as UDP datagram packets to a
 * configured address and port.
 */
public class UDPTransporter
    implements Transporter {
  private InetAddress address = null;
  private int port;
  private DatagramSocket socket = null;

  public UDPTransporter() {


  }


  /**
   * Initialize the UDP communication. A previously opened socket is closed
   * first.
   * @param ipAndPort the dotted (or broadcasted) IP address of the client. And port if
   * any. For instance: '127.0.0.1:5001'
   */
  public void initialize(String ipAndPort) {
    Logger.log("UDPTransporter: initializing to address " + ipAndPort);
    // Closes any earlier socket before opening a new one.
    deInitialize();

    try {
      // Everything after the colon is the port; with no colon indexOf is -1 and the whole string
      // is parsed as port.
      int colon = ipAndPort.indexOf(':');
      this.port = Integer.parseInt(ipAndPort.substring(colon + 1));
    }
    catch (Exception ex) {
      throw new RuntimeException("UDPTransporter: Initialization ERROR!!!");
    }

    try {
      this.socket = new DatagramSocket();
    }
    catch (SocketException ex1) {
      throw new RuntimeException("UDPTransporter: Socket initialization ERROR!!!");
    }

    try {
      int colon = ipAndPort.indexOf(':');

      // The host is the text before the colon; with no colon substring(0, -1) throws and
      // initialization fails.
      this.address = InetAddress.getByName(ipAndPort.substring(0, colon));
    }
    catch (Exception ex) {
      throw new RuntimeException("UDPTransporter: IP initialization ERROR!!!");
    }

  }

  /**
   * This method can be called to close this transporter properly.
   */
  public void deInitialize() {
    if (this.socket != null) {
      System.out.println("Closing socket.");
      socket.close();
	}
  }

  /**
   * This method will transmit the given message over the UDP socket.
   * @param message the message to transport.
   * @return true, when the message could be send succesfully over this socket,
   * false if some problem occurs.
   */
  public boolean transmit(String message) {

    // Null messages and an unresolved address are skipped yet still report success.
    if ((message != null) && (address != null)) {

      // Encodes with the platform default charset.
      byte[] bytes = message.getBytes();

      DatagramPacket Packet = new DatagramPacket(bytes,
                                                 bytes.length, address, port);
      try {
        socket.send(Packet);
      }
      catch (IOException ex) {
        System.out.println("UDPTransporter: ERROR sending UDP packet.");
        System.out.println(ex);
        return false;
      }
    }
    return true;
  }

  /**
   * This method will transmit an array of messages to the transporters goal.
   * @param messages the array of messages to transmit.
   * @return true when all messages were sent successfully. False otherwise.
   * Please note: message transmission stops when the first message fails
   * to send.
   */
  public boolean transmit(String[] messages) {

    boolean retVal = true;

    if (messages != null) {

      for (int i = 0; i < messages.length; i++) {

        // Short-circuit AND stops sending after the first failed message.
        retVal = retVal && this.transmit(messages[i]);

      }
    }
    return retVal;
  }
}
