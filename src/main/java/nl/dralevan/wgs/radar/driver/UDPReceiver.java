package nl.dralevan.wgs.radar.driver;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Date;
import java.util.Vector;

import nl.dralevan.util.BooleanLock;
import nl.dralevan.util.ObjectFIFO;
import nl.dralevan.wgs.core.Logger;

/**
 * Class to receive UDP message and fire them to listeners of classes that
 * implement UDPListener. Makes use of bufferPolling.
 * 
 */

public class UDPReceiver {

	/**
	 * Defines the port to sniff for UDP traffic
	 */
	private int port = -1;
	/**
	 * Timeout value
	 */
	private int timeOut = -1;
	/**
	 * The internal UDP receiver threat
	 */
	private UDPReceiverThread internalReceiverThread;

	/**
	 * The internal processor threat
	 */
	private Thread internalProcessorThread;

	/**
	 * Time to wait between receive() cycles, in milliseconds
	 */
	private int timeToWaitBetweenPolling = 30;

	/**
	 * A list of registered UDP listeners
	 */
	private Vector UDPListeners = new Vector(10);

	/**
	 * Written by stop() and read by the receiver thread, so it is volatile; the receiver thread
	 * leaves its loop once it sees true.
	 */
	private volatile boolean stopReceiverRequested;
	private BooleanLock suspendReceiverRequested;

	private static final int MESSAGEBUFFERSIZE = 1024;
	ObjectFIFO messageBuffer = new ObjectFIFO(MESSAGEBUFFERSIZE);

	/**
	 * Constructor
	 * 
	 * @param sPort
	 *            : port to listen on
	 * @param tOut
	 *            : socket read timeout in milliseconds
	 */
	public UDPReceiver(int sPort, int tOut) {
		port = sPort;
		timeOut = tOut;
		stopReceiverRequested = false;
		// The receiver is created suspended; start() resumes it only after both threads are
		// running.
		suspendReceiverRequested = new BooleanLock(true);
		Logger.log("UDPReceiver constructor");
		Logger.log("UDPReceiver timeout: " + timeOut);
		Logger.log("UDPReceveir port: " + port);
		// The constructor already opens the socket and starts both threads, so a receiver starts
		// receiving as soon as the pool creates it.
		start();
	}

	public synchronized void start() {
		stopReceiverRequested = false;
		startReceiverThread();
		startParserThread();
		resume();
	}

	public synchronized void stop() {
		stopReceiverRequested = true;
		// Make sure all is running
		resume();
	}

	public void resume() {
		suspendReceiverRequested.setValue(false);
	}

	public void suspend() {
		suspendReceiverRequested.setValue(true);
	}

	private void startParserThread() {
		// This thread takes messages from the FIFO and passes them to the listeners, so slow
		// listeners never hold up the socket reads.
		Runnable receiver = new Runnable() {
			public void run() {
				try {
					runReceiver();
				} catch (Exception e) {
				}
			}
		};

		Logger.log("Starting processor");
		// Start processing thread
		internalProcessorThread = new Thread(receiver);
		internalProcessorThread.start();

	}

	private void startReceiverThread() {
		Logger.log("Starting receiver on port: " + port);
		internalReceiverThread = new UDPReceiverThread(port);
		internalReceiverThread.start();
	}

	/**
	 * The loop never ends, not even after stop(); it blocks on the FIFO until a message arrives.
	 */
	void runReceiver() {
		while (true) {
			try {
				messageBuffer.waitWhileEmpty();
			} catch (InterruptedException ix) {
				Thread.currentThread().interrupt();
				continue;
			}
			// The emptiness check is repeated because the wait can return without a message being
			// present.
			if (!messageBuffer.isEmpty()) {
				try {
					TimeStampedMessage measurement = (TimeStampedMessage) messageBuffer
							.remove();
					fireNewMessage(measurement);
				} catch (Exception e) {
					Logger.log("Error: " + e);
				}
			}
		}
	}

	/**
	 * Private method to fire events to the registered UDPListeners
	 * 
	 * @param message
	 *            : the received message
	 */
	private synchronized void fireNewMessage(TimeStampedMessage message) {
		// Listeners are called on the processor thread while this receiver's lock is held, so a
		// listener that adds or removes itself blocks until delivery finishes.
		for (int i = 0; i < UDPListeners.size(); i++) {
			((UDPListener) UDPListeners.elementAt(i)).newUDPMessage(message);
		}
	}

	/**
	 * Method to add an UDP listener
	 * 
	 * @param l
	 */
	public synchronized void addUDPListener(UDPListener l) {
		if (!UDPListeners.contains(l)) {
			UDPListeners.addElement(l);
			Logger.log("Added listener for port :" + port);
		} else{
			Logger.log("Already started");
		}
		
	}

	/**
	 * Method to remove an UDP listener
	 * 
	 * @param l
	 */
	public synchronized void removeUDPListener(UDPListener l) {
		Logger.log("Removed listener:" + UDPListeners.removeElement(l));
		// An empty listener list stops the receiver and removes it from the pool, so the next
		// getReceiver for this port creates a new one.
		if (UDPListeners.size() == 0) {
			stop();
			UDPReceiverPool.getInstance().removeReceiver(port);
			Logger.log("Last receiver removed for port: " + port);
		}
	}

	/**
	 * Waits while receiver is suspended
	 * 
	 * @throws InterruptedException
	 */

	private void waitWhileReceiverSuspended() throws InterruptedException {
		// synchronize explicitly and not via wait/notify
		// to be sure to catch next resume/suspend command
		synchronized (suspendReceiverRequested) {
			// Blocks with no time limit until resume() clears the flag.
			if (suspendReceiverRequested.isTrue()) {
				suspendReceiverRequested.waitUntilFalse(0L);
			}
		}
	}

	private void storeMessage(TimeStampedMessage message) {
		try {
			// Gain exclusive access...no other receiver treads must
			// come in while checking the size and emptying the buffer
			synchronized (messageBuffer) {
				// The FIFO holds at most 1024 messages; when it is full, the oldest is dropped so
				// the newest is always kept.
				if (!messageBuffer.isFull()) {
					messageBuffer.add(message);
				}
				// Buffer is full -> throw away the oldest measurement
				else {
					Logger.log("UDPReceiver buffer full, dropping measurement");
					messageBuffer.remove();
					messageBuffer.add(message);
				}
			}
		} catch (InterruptedException ix) {
			Logger.log(ix);
		}
	}

	/**
	 * A connection threat receiving UDP datagrams
	 * 
	 * 
	 */
	private class UDPReceiverThread extends Thread {
		private int currentPort;
		private long elapsed = Long.MAX_VALUE;
		private long lastTimeStamp = new Date().getTime();

		UDPReceiverThread(int currentPort) {
			super("UDPReceiverThread");
			this.currentPort = currentPort;
		}

		public void run() {
			// Datagrams longer than 200 bytes are cut off at 200 bytes.
			byte[] buf = new byte[200];
			DatagramSocket socket = null, errorSocket = null;
			try {
				socket = new DatagramSocket(currentPort);
				// Set the read timeout
				socket.setSoTimeout(timeOut);
			} catch (SocketException e) {
				Logger.log("UDPReceiver SocketException: " + e);

				// If the port cannot be bound, there is one retry after 3 s; the thread
				// returns only if the retry fails as well.
				try {
					Thread.sleep(3000);
					errorSocket = new DatagramSocket(currentPort);
					// Set the read timeout
					errorSocket.setSoTimeout(timeOut);
					socket = errorSocket;
				} catch (Exception e1) {
					Logger.log("UDPReceiver Exception: " + e1);
					return;
				}
			}

			while (!stopReceiverRequested) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);

				// Wait while the receiver is suspended
				try {
					waitWhileReceiverSuspended();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					continue;
				}
				try {
					// receive() blocks for at most timeOut ms, so the stop flag is checked at
					// least once per timeout.
					socket.receive(packet);
					// Read successfully
					long timeStamp = new Date().getTime();
					elapsed = timeStamp - lastTimeStamp;
					lastTimeStamp = timeStamp;

					// The bytes are decoded with the platform default charset, and the receive
					// time is the time stamp.
					TimeStampedMessage timeStampedMessage = new TimeStampedMessage(
							new String(packet.getData(), 0, packet.getLength()),
							timeStamp, packet.getPort(), packet.getAddress());

					storeMessage(timeStampedMessage);

				} catch (InterruptedIOException e) {
					// readTimeOut
					elapsed = new Date().getTime() - lastTimeStamp;

				} catch (IOException e) {
					Logger.log("UDPReceiver IOException: " + e);
				}

				try {
					// A 30 ms pause after every cycle limits the poll rate, and incoming datagrams
					// wait in the socket buffer meanwhile.
					Thread.sleep(timeToWaitBetweenPolling);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			Logger.log("Disconnecting...");
			// The socket is closed only when the loop ends through the stop flag.
			socket.disconnect();
			socket.close();
		}

		/**
		 * @return true if the last reading did not time out
		 */
		public boolean isOK() {
			Logger.log("Timeout value: " + timeOut);
			Logger.log("Elapssed value: " + elapsed);
			// For example, a 5000 ms timeout reports OK while the gap since the last datagram is
			// under 10000 ms.
			return (elapsed < 2L * timeOut);
		}
	}

	public String getAdditionalProperties() {
		return null;
	}

	public String getProperties() {
		return null;
	}

	public String executeCommand(String cmd) throws IOException {
		return null;
	}

	protected boolean isAlive() {
		return internalReceiverThread.isOK();
	}
}
