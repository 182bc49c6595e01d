package nl.dralevan.wgs.distribution;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import nl.dralevan.wgs.core.Logger;

/**
 * Receives UDP packets on a port.<br>
 * If no port is specified on the command line, 8888 is used as default port. 
 */
public class UDPReceiver {
	public static void main(String args[]) {
		int port = 8888;
		if (args.length == 1)
			port = new Integer(args[0]).intValue();
		try {
			DatagramSocket socket = new DatagramSocket(port);
			byte[] buf = new byte[5 * 1024];

			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			byte[] settingbuffer = new byte[9];
			while (true) {
				socket.receive(packet);
				byte[] sentences = packet.getData();
				int i;
				for (i = 0; i < packet.getLength(); i++) {
					// Bytes are gathered into groups of 8, using indices 1 to 8 of settingbuffer;
					// index 0 is never written.
					if (((i + 1) % 8) == 0) {
						settingbuffer[8] = sentences[i];
						for (int j = 1; j < settingbuffer.length; j++) {
							System.out.print(String.format("%02x ", settingbuffer[j]));
						}
					} else {
						settingbuffer[(i + 1) % 8] = sentences[i];
					}
				}
				// i % 8 + 1 is one more than the size of the last partial group; for a length of 10
				// it is 3.
				if (10 - (i % 8 + 1) != 9) {
					// pad
					for (int j = 1; j < 10 - (i % 8 + 1); j++) {
						System.out.print("   ");
					}
					// complete
					for (int j = 1; j < (i % 8 + 1); j++) {
						System.out.print(String.format("%02x ", settingbuffer[j]));
					}
				}
				for (int j = 0; j < packet.getLength(); j++) {
					System.out.print((char) sentences[j] + (j == packet.getLength() - 1 ? "\n" : ""));
				}
			}
		} catch (Exception e) {
			Logger.logError(e);
		}
	}
}
