/*
 * Lazily created singleton that keeps at most one ZMQReceiver per port, so drivers on the same
 * port share one receiver thread. getReceiver creates and starts a receiver on the first request
 * for a port. A receiver removes itself when its last listener leaves, so the next request builds
 * a new one.
 */
package nl.dralevan.wgs.radar.driver;

import java.util.HashMap;

import nl.dralevan.wgs.core.Logger;

public class ZMQReceiverPool {
	private HashMap receivers = new HashMap();
	private static ZMQReceiverPool instance = null;

	private ZMQReceiverPool() {
	}

	public static synchronized ZMQReceiverPool getInstance() {
		if (instance == null) {
			instance = new ZMQReceiverPool();
		}
		return instance;
	}

	public synchronized void removeReceiver(int port) {
		Integer integer = new Integer(port);
		if (receivers.containsKey(integer)) {
			receivers.remove(integer);
		}
	}

	public synchronized ZMQReceiver getReceiver(int port, int timeOut) {
		Logger.log("Getting ZMQ receiver for port: " + port);
		Integer integer = new Integer(port);
		// For a port that is already present, the timeOut passed here is ignored and the existing
		// receiver keeps its own.
		if (receivers.containsKey(integer)) {
			Logger.log("Contains key:" + port, 4);
		} else {
			Logger.log("Creating key:" + port, 4);
			receivers.put(integer, new ZMQReceiver(port, timeOut));
		}
		return (ZMQReceiver) receivers.get(integer);
	}

}
