/*
 * Holds one received text message with its receive time, port and source address, set only by the
 * constructors; the second constructor also records a type, which the first leaves null. The
 * getters are package-private, so only classes in this package can read them.
 */
package nl.dralevan.wgs.radar.driver;

import java.net.InetAddress;

public class TimeStampedMessage {
	private String message;
	private long timeStamp;
	private int port;
	private InetAddress address;
	private	String type;

	public TimeStampedMessage(String message, long timeStamp, int port, InetAddress address) {
		this.message = message;
		this.timeStamp = timeStamp;
		this.port = port;
		this.address = address;
	}

	public TimeStampedMessage(String message, long timeStamp, int port, InetAddress address, String type) {
		this.message = message;
		this.timeStamp = timeStamp;
		this.port = port;
		this.address = address;
		this.type = type;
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
	String getType() {
		return type;
	}
}
