/*
 * Subscribes to every message published on a local TCP port and passes each one, stamped with its
 * local receive time, to the registered listeners on a dedicated thread that the constructor
 * starts at once. Each receive waits at most timeOut ms, and a timed-out receive is reported to
 * the listeners with the time since the last message. restart and stop only set volatile flags
 * that the thread checks between receives, so they take effect within about one time-out. After a
 * stop the thread closes the socket and terminates the context, so a stopped receiver cannot be
 * started again.
 */
package nl.dralevan.wgs.radar.driver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Vector;

import nl.dralevan.wgs.core.Logger;

import org.zeromq.ZMQ;

public class ZMQReceiver {
	private String address = "tcp://localhost:";
	private int port = -1;
	private InetAddress iNetAddress;
	private int timeOut = -1;
	private ZMQReceiverThread internalReceiverThread;
	/**
	 * Only accessed inside synchronized methods, so this object's lock guards it.
	 */
	private Vector ZMQListeners = new Vector(10);
	private	volatile boolean stopReceiverRequested;
	private	volatile boolean resetReceiverRequested;

	/**
	 * One context and one socket per receiver, reused across every reconnect of the thread's loop.
	 */
	private	ZMQ.Context context = ZMQ.context(1);
	private ZMQ.Socket measurementUpdates = context.socket(ZMQ.SUB);

	public ZMQReceiver(int port, int timeOut) {
		this.port 		= port;
		this.timeOut	= timeOut;
		this.stopReceiverRequested = false;
		this.resetReceiverRequested = false;
		Logger.log("ZMQReceiver constructor");
		Logger.log("ZMQReceiver timeout: " + this.timeOut);
		Logger.log("ZMQReceveir port: " + this.port);
		try {
			iNetAddress = InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
		start();
	}

	public synchronized void restart() {
		Logger.log("Requesting restart");
		this.resetReceiverRequested = true;
	}

	public synchronized void stop() {
		Logger.log("Requesting stop");
		this.stopReceiverRequested = true;
	}

	private void start() {
		Logger.log("Requesting start");
		stopReceiverRequested = false;
		resetReceiverRequested = false;
		internalReceiverThread = new ZMQReceiverThread(port);
		internalReceiverThread.start();
	}

	/**
	 * Runs on the receiver thread while holding this lock, so listeners are called in order of
	 * registration, and add or remove calls from other threads wait until delivery ends.
	 */
	private synchronized void fireNewMessage(TimeStampedMessage	message) {
		for (int i = 0; i < ZMQListeners.size(); i++) {
			((ZMQListener)ZMQListeners.elementAt(i)).newZMQMessage(message);
		}
	}

	private synchronized void fireTimeOut(long elapsedTime) {
		for (int i = 0; i < ZMQListeners.size(); i++) {
			((ZMQListener)ZMQListeners.elementAt(i)).handleTimeOut(elapsedTime);
		}
	}

	public synchronized void addZMQListener(ZMQListener listener) {
		if (!ZMQListeners.contains(listener)) {
			ZMQListeners.addElement(listener);
			Logger.log("Added ZMQ listener for port :" + port);
		} else {
			Logger.log("ZMQ listener already present");
		}
	}

	public synchronized void removeZMQListener(ZMQListener listener) {
		// Logs the result of removeElement, which is false if the listener was not registered.
		Logger.log("Removed ZMQ listener from port:" + ZMQListeners.removeElement(listener) + port);
		if (ZMQListeners.size() == 0) {
			// Removing the last listener stops the receiver and takes it out of the pool at once,
			// so a getReceiver call, even before the thread has ended, builds a new one.
			stop();
			ZMQReceiverPool.getInstance().removeReceiver(port);
			Logger.log("No more listeners; removed ZMQ receiver for port: " + port);
		}
	}

	private class ZMQReceiverThread extends Thread {
		private int currentPort;
		private	long elapsed;
		private	long lastTimeStamp;
		private	long currentTimeStamp;
		ZMQReceiverThread(int currentPort) {
			super("ZMQReceiverThread" + currentPort);
			this.currentPort = currentPort;
		}

		public void run() {
			String message;
			while (!stopReceiverRequested) {
				// Starts at Long.MAX_VALUE until the first receive of this connection returns.
				elapsed = Long.MAX_VALUE;
				lastTimeStamp = new Date().getTime();
				currentTimeStamp = lastTimeStamp;
				Logger.log("Connecting to: " + address + ":" + port, 4);
				measurementUpdates.connect(address + port);
				measurementUpdates.subscribe("".getBytes());		// subscribe to all messages
				measurementUpdates.setReceiveTimeOut(timeOut);
				// Cleared after the connect, so the inner loop runs until a new restart or stop
				// request arrives.
				resetReceiverRequested = false;
				while (resetReceiverRequested == false && stopReceiverRequested == false) {
					message = measurementUpdates.recvStr();
					currentTimeStamp = new Date().getTime();
					// Measured from the last message, not the last receive, so with timeOut at
					// 1000, consecutive time-outs report about 1000, 2000 and 3000 ms.
					elapsed = currentTimeStamp - lastTimeStamp;
					// a null message means the receive timed out
					if (message == null) {
						fireTimeOut(elapsed);
					} else {
						lastTimeStamp = currentTimeStamp;
						TimeStampedMessage timeStampedMessage = new TimeStampedMessage(message, currentTimeStamp, port, iNetAddress);
						fireNewMessage(timeStampedMessage);
					}
				}
				measurementUpdates.disconnect(address+port);
				Logger.log("Disconnected ZMQ receiver");
			}
			// Reached only after stop; the socket is closed before term because ZeroMQ's term
			// waits for all of the context's sockets to be closed.
			measurementUpdates.close();
			context.term();
		}

		public boolean isOK() {
			return elapsed < (2L * timeOut);
		}
	}

}
