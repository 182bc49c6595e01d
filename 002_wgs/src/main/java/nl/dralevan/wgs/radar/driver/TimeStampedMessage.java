/*
 * Holds one received text message together with a long timestamp and the sender's port and
 * InetAddress; the constructor sets the fields once, and the getters are package-private, so only
 * this package reads them.
 */
package nl.dralevan.wgs.radar.driver;

import java.net.InetAddress;

public class TimeStampedMessage {
   private String message;
   private long timeStamp;
   private int port;
   private InetAddress address;
   public  TimeStampedMessage (String message, long timeStamp, int port, InetAddress address) {
      this.message = message;
      this.timeStamp = timeStamp;
      this.port = port;
      this.address = address;
   }

   long getTimeStamp() {
      return timeStamp;
   }

   String getMessage() {
      return message;
   }

   InetAddress getAddress() {
      return address;
   }

   int getPort() {
      return port;
   }
}
