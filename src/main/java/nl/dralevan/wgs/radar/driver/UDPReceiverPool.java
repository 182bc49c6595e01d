package nl.dralevan.wgs.radar.driver;

import java.util.HashMap;

import nl.dralevan.wgs.core.Logger;

/**
 * Pool that holds UDPreceiver objects, one for each port. This is to prevent
 * opening the same socket multiple times since that (naturally) would throw an
 * exception. Allows multiple listeners but still just one reader and one
 * processor thread for each port.
 * 
 * 
 */

public class UDPReceiverPool {

	/**
	 * Maps port numbers, as Integer, to their single UDPReceiver.
	 */
	private HashMap receivers = new HashMap();
	static private UDPReceiverPool instance = null;

	/**
	 * Make sure there is only one global instance of this class
	 */

	private UDPReceiverPool() {
	}

	/**
	 * Get the one and only instance
	 * 
	 * @return the pool instance
	 */
	static public synchronized UDPReceiverPool getInstance() {
		if (instance == null)
			instance = new UDPReceiverPool();
		return instance;
	}

	/**
	 * Remove receiver from pool
	 * 
	 * @param port
	 */
	public synchronized void removeReceiver(int port) {
		Integer key = new Integer(port);
		if (receivers.containsKey(key)) {
			receivers.remove(key);
		}
	}

	/**
	 * @param port
	 * @return UDPreceiver object, associated with the port
	 * 
	 *         Get existing UDPReceiver object for port or create one for
	 *         supplied port if none exists. Returns the UDPReceiver object
	 */
	public synchronized UDPReceiver getReceiver(int port) {
		Logger.log("Getting UDP receiver for port: " + port);
		UDPReceiver r = null;
		Integer key = new Integer(port);
		
		if (receivers.containsKey(key)) {
			Logger.log("Contains key:" + port);
		} else{
			Logger.log("Creating key:" + port);
			// New receivers always get a 5000 ms socket read timeout, and they start running
			// inside this call.
			receivers.put(key, new UDPReceiver(port,5000));
		}
			
		r = (UDPReceiver) receivers.get(key);
		return r;
	}
}
