package nl.dralevan.wgs.distribution;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import nl.dralevan.wgs.core.Logger;

public class UDPTransporter implements Transporter {
	private DatagramSocket socket;
	private InetAddress address;
	private int port;
	
	public void initialize(String entry) {
		Logger.log("UDPTransporter: initializing to address " + entry);
		// Closes any socket already open, so calling this again does not leave the old socket
		// open.
		deInitialize();
		try {
			// The port is the text after the first ':'; an entry with no ':' or a port that is not
			// a number throws.
			port = Integer.parseInt(entry.substring(1 + entry.indexOf(':')));
		} catch(Exception e) {
			throw new RuntimeException("UDPTransporter: Initialization ERROR!!!");
		}
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			throw new RuntimeException("UDPTransporter: Socket initialization ERROR!!!");
		}
		try {
			address = InetAddress.getByName(entry.substring(0, entry.indexOf(':')));
		} catch (Exception e) {
			throw new RuntimeException("UDPTransporter: IP initialization ERROR!!!");
		}
	}

	public void deInitialize() {
		if (socket != null)
			socket.close();		
	}

	/**
	 * Transmits the given String to the configured UDPTransporter host
	 * on the configured port.<br>If the given string is null, no packet is send, 
	 * and true is returned.
	 * 
	 * @param message which is send in a UDP packet.
	 * @return true if the operation was successful or if the message was null.
	 */
	public boolean transmit(String message) {
		boolean result = true;
		if (message != null) {
			// Before initialize sets an address, nothing is sent and true is still returned.
			if (address != null) {
				// Uses the platform's default charset.
				byte[] bytes = message.getBytes();
				DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
				try {
					socket.send(packet);
				} catch (IOException e) {
					System.out.println("UDPTransporter: ERROR sending UDP packet.");
					System.out.println(e);
					result = false;
				}
			}
		}
		return result;
	}
	
	public boolean transmit(String[] message) {
		boolean result = true;
		if (message != null) {
			for (int i = 0; i < message.length; i++)
				result = result && transmit(message[i]);
		}
		
		return result;
	}
	

}
