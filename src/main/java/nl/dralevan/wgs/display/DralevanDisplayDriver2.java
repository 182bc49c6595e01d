/*
 * Both worker threads start in the constructor but stay suspended until configure has opened the
 * port; configure then queues an init byte and sets the backlight. Callers only append command
 * bytes to outBuffer. The sender thread drains it, and the receiver thread frees each next byte
 * when it sees an acknowledge. A missed acknowledge or a full receive buffer empties the queues
 * and sets clearNeeded, so the next putString sends a clear first. Button frames feed per-button
 * timers and the registered InputButtonListeners, and each complete frame keeps the backlight on
 * for timeToDimLight.
 */
package nl.dralevan.wgs.display;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import nl.dralevan.util.BooleanLock;
import nl.dralevan.util.ByteFIFO;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.util.SerialDriver;

/**
 * Serial driver for the display: bytes are sent one at a time, each waiting
 * for an acknowledge (0x34), while a receiver thread polls for button messages.
 */

public class DralevanDisplayDriver2 implements ButtonTimerListener {

	private SerialDriver serialDriver;
	
	// BUTTON CONFIG	
	private static final int NROFBUTTONS = 5;
	/**
	 * Matches the 8-byte frame that receiveData parses.
	 */
	private static final int BUTTONSTRINGLENGTH = 8;

	// COM PROTOCOL
	private static final int ACKNOWLEDGETIMEOUT = 200;
	/**
	 * Sleep in ms between receiver polls of the port.
	 */
	private static int timeToWaitBetweenPolling = 10;

	private static final int OUTBUFFERSIZE = 100;
	/**
	 * Command bytes waiting to be sent; the public methods fill it and only the sender thread
	 * drains it.
	 */
	private ByteFIFO outBuffer = new ByteFIFO(OUTBUFFERSIZE);

	private static final int RECEIVEBUFFERSIZE = 100;
	/**
	 * Bytes read but not yet parsed, such as the start of a button frame whose remaining bytes
	 * have not arrived.
	 */
	private ByteFIFO receiveBuffer = new ByteFIFO(RECEIVEBUFFERSIZE);

	// BACKLIGHT
	private static int timeToDimLight = 30000;

	private Set inputButtonListeners = Collections
			.synchronizedSet(new HashSet());

	private Thread internalSenderThread;
	private Thread internalReceiverThread;

	private volatile boolean stopSenderRequested;
	private volatile boolean stopReceiverRequested;

	/**
	 * Both start true, so the threads started by the constructor block until configure resumes
	 * them.
	 */
	private BooleanLock suspendReceiverRequested;
	private BooleanLock suspendSenderRequested;

	/**
	 * True when the display may take the next byte. It starts true so the first byte goes out
	 * without waiting; sendData sets it false after each byte and the receiver sets it true on
	 * 0x34.
	 */
	private BooleanLock acknowledgeReceived;

	/**
	 * Only used in log messages.
	 */
	private byte lastSend;
	private byte lastReceived;

	private ButtonTimer[] buttonTimers = new ButtonTimer[5];
	/**
	 * Time of the last button frame. The receiver dims the light once this is more than
	 * timeToDimLight (30000 ms) old, and the starting value of 0 makes the first check pass.
	 */
	private long lastButtonPressed = 0L;

	private boolean lightOn = true;
	private boolean lightAllwaysOn = false;

	/**
	 * Set when bytes were lost, through a timeout or a full receive buffer; putString then queues
	 * a clear, and clearDisplay resets it.
	 */
	private boolean clearNeeded = false;

	public DralevanDisplayDriver2() {
		stopSenderRequested = false;
		stopReceiverRequested = false;

		suspendReceiverRequested = new BooleanLock(true);
		suspendSenderRequested = new BooleanLock(true);
		acknowledgeReceived = new BooleanLock(true);

		for (int i = 0; i < 5; i++) {
			// Timers are numbered 1 to 5 to match the button numbers, so buttonTimers[n-1] holds
			// button n.
			buttonTimers[i] = new ButtonTimer(i + 1);
			buttonTimers[i].addButtonTimerListener(this);
		}

		startReceiverThread();
		startSenderThread();

	}

	public void configure(String serialPort) throws ModuleInitialisationError {
		
		// INITIALIZE OF SERIAL DEVICE SHOULD BE DONE IN STOPPED STATE
		
		suspendSenderRequest();
		suspendReceiverRequest();

		// The SerialDriver is created once and reused if configure runs again.
		if (serialDriver == null) {
			serialDriver = new SerialDriver();
		}
		
		try {
			serialDriver.initialize(serialPort);
		} catch (Exception e) {
			Logger.log(e);
			throw new ModuleInitialisationError("Error initialising display serial port");
		}
		
		// START IT HERE
		resumeSenderRequest();
 		resumeReceiverRequest();
		
 		// ALSO SEND INITDISPLAY
 		initDisplay();
 		// lightOn starts true, so unless lightAllwaysOn is set this queues the off byte 0x12 right
 		// after the init byte.
 		setBackLightOn(lightAllwaysOn);
	}

	// COMBASE STUFF
	private void startReceiverThread() {
		final DralevanDisplayDriver2 dralevanDisplay = this;

		/* the Runnable that gets run in the Thread */
		java.lang.Runnable runnable = new java.lang.Runnable() {
			public void run() {
				try {
					// Any exception ends the thread without a log entry.
					dralevanDisplay.runReceiver();
				} catch (Exception exception) {
				}
			}
		};

		/* the Thread for running the above Runnable */
		internalReceiverThread = new Thread(runnable);

		internalReceiverThread.start();
	}	
	

	private void startSenderThread() {
		final DralevanDisplayDriver2 dralevanDisplay = this;

		/* the Runnable that gets run in the Thread */
		java.lang.Runnable runnable = new java.lang.Runnable() {
			public void run() {
				try {
					dralevanDisplay.runSender();
				} catch (Exception exception) {
				}
			}
		};

		/* the Thread for running the above Runnable */
		internalSenderThread = new Thread(runnable);		

		internalSenderThread.start();
	}

	
	private void runSender() {
		while (!stopSenderRequested) {
			try {
				
				waitWhileSenderSuspended();

				// Blocks until bytes are queued; an interrupt sets the thread's flag again and
				// loops back to the stop check.
				outBuffer.waitWhileEmpty();

			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				continue;
			}
			
			if (!outBuffer.isEmpty())
				sendData();
		}
	}
	
	
	private void waitWhileReceiverSuspended() throws InterruptedException {
		synchronized (suspendReceiverRequested) // block other code waiting for the
												// suspend condition to change
		{
			if (suspendReceiverRequested.isTrue()) {
				suspendReceiverRequested.waitUntilFalse(0);
			}
		}
	}	
	

	private void waitWhileSenderSuspended() throws InterruptedException {
		synchronized (suspendSenderRequested) // block other code waiting for the
												// suspend condition to change
		{
			if (suspendSenderRequested.isTrue()) {
				suspendSenderRequested.waitUntilFalse(0);
			}
		}
	}

	
	private void runReceiver() {
		
		while (!stopReceiverRequested) {
			try {
				waitWhileReceiverSuspended();
				
				receiveData();	

			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				continue;
			}

			// Dims after timeToDimLight without a button frame unless the light is set to stay on;
			// setBackLightOn queues a byte only when the state changes.
			if ((!lightAllwaysOn) && (lightOn)
					&& (System.currentTimeMillis() - lastButtonPressed > timeToDimLight))
				setBackLightOn(false);

			try {
				Thread.sleep(timeToWaitBetweenPolling);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
	private void receiveData() throws InterruptedException {
		
		try {
			int nrByte = serialDriver.getComport().rxReadyCount();
			
			if (nrByte > 0) {
				
				byte[] data = new byte[nrByte];
				int nrData = serialDriver.getComport().getData(data);
				
				// New data is accepted only if the buffer stays under 100 bytes: with 90 buffered,
				// 9 new bytes fit and 10 are dropped whole, after which clearNeeded requests a
				// clear.
				if (nrData + receiveBuffer.getSize() < RECEIVEBUFFERSIZE) {
					receiveBuffer.add(data);
				}
				else {
					Logger.log("Display receive buffer full; " + nrData	+ " bytes discarded");
					clearNeeded = true;
				}

				
				// Everything buffered is parsed now; an incomplete frame at the end is put back
				// below.
				byte[] buffer = receiveBuffer.removeAll();

				int i=0;
				while (i < buffer.length) {
						//	 CHECK FOR BUTTON PRESSED STRING
					if ((buffer[i] == 31)) {
					
						// A frame is 31 followed by 7 more bytes. Any complete frame, matching or
						// not, turns the light on and restarts the dim timer.
						if (i+8 <= buffer.length) {
							// WE MIGHT HAVE A MESSAGE
					
							setBackLightOn(true);
							lastButtonPressed = System.currentTimeMillis();
							
							// Offset 2 carries the button number as a byte 48 above it, so 51
							// gives button 3. Offsets 4 and 5 choose release or press; with other
							// values the frame is skipped.
							if ((buffer[i+1] == 83) && (buffer[i+3] == 95)) {
								if ((buffer[i+4] == 104) && (buffer[i+5] == 105)) {
									buttonReleased(buffer[i+2]-48);									
								}
								else if	((buffer[i+4] == 108) && (buffer[i+5] == 111)) {
									buttonPressed(buffer[i+2]-48);
								}	
							}										
							i = i + 8;
							continue;
						}
						else {
							// JUST PUT REST OF MESSAGE BACK IN RECEIVE BUFFER
							for (int temp = i; temp < buffer.length; temp++) {
								receiveBuffer.add(buffer[temp]);
							}
							// The tail waits for the next poll, so 31 plus two more bytes waits
							// for the other five.
							i = buffer.length;
						}
					}						
					else if (buffer[i] == 0x34) { // ACKNOWLEDGE
						acknowledgeReceived.setValue(true);
					}
					else {
						Logger.log("Byte received: |" + buffer[i] + "| but last "
								+ "send was:|" + lastSend + "|", 4);
					}
					i++;
						
				}
			}
		} catch (IOException e) {
			Logger.log(e);
		}			
	}	
	
	private void buttonPressed(int buttonNr) {
		// Numbers outside 1 to 5 from a malformed frame are ignored, which also keeps the timer
		// index in range.
		if ((buttonNr < 1) || (buttonNr > 5))
			return;
		buttonTimers[buttonNr-1].pressed();
		fireInputButtonPressed(buttonNr);
	}
	
	private void buttonReleased(int buttonNr) {
		if ((buttonNr < 1) || (buttonNr > 5))
			return;
		buttonTimers[buttonNr-1].released();
		fireInputButtonReleased(buttonNr);		
	}
	
	private void fireInputButtonReleased(int buttonNr) {
		Iterator it = inputButtonListeners.iterator();
		while (it.hasNext()) {
			InputButtonListener listener = (InputButtonListener) it.next();
			listener.buttonReleased(buttonNr);
		}
	}

	/**
	 * Called by the ButtonTimers this driver registered with in the constructor, and passed on to
	 * each listener.
	 */
	public void buttonRepeated(int buttonNr) {
		Iterator it = inputButtonListeners.iterator();
		while (it.hasNext()) {
			InputButtonListener listener = (InputButtonListener) it.next();
			listener.buttonRepeated(buttonNr);
		}
	}

	public void buttonPressedLong(int buttonNr) {
		Iterator it = inputButtonListeners.iterator();
		while (it.hasNext()) {
			InputButtonListener listener = (InputButtonListener) it.next();
			listener.buttonPressedLong(buttonNr);
		}
	}
			
	private void fireInputButtonPressed(int buttonNr) {
		Iterator it = inputButtonListeners.iterator();
		while (it.hasNext()) {
			InputButtonListener listener = (InputButtonListener) it.next();
			listener.buttonPressed(buttonNr);
		}
	}	


	// USER FUNCTIONS
	public void setVersion(String versionString) {
		try {
			outBuffer.add((byte) 0x17);
			// The version text follows the 0x17 byte, encoded in the platform default charset.
			outBuffer.add(versionString.getBytes());
		} catch (InterruptedException e) {
			Logger.log(e);
		}
	}

	public void setBackLightOn(boolean state) {
		// Only a change queues a byte: 0x13 for on, 0x12 for off.
		if (lightOn != state) {
			try {
				lightOn = state;
				if (lightOn)
					outBuffer.add((byte) 0x13);
				else
					outBuffer.add((byte) 0x12);
			} catch (InterruptedException e) {
				Logger.log(e);
			}
		}
	}

	public void toggleLightAllwaysOn() {
		lightAllwaysOn = !lightAllwaysOn;
	}

	public void initDisplay() {
		try {
			outBuffer.add((byte) 0x11);
		} catch (InterruptedException e) {
			Logger.log(e);
		}
	}

	public void clearDisplay() {
		try {
			outBuffer.add((byte) 0x14);
			// Reset here, so the clear that putString queued is not repeated on its next call.
			clearNeeded = false;
		} catch (InterruptedException e) {
			Logger.log(e);
		}
	}	
	
	/**
	 * Synchronized so only one drain runs at a time. For each byte taken from the queue it waits
	 * up to ACKNOWLEDGETIMEOUT ms for the display to be ready, sends the byte and marks the
	 * acknowledge as pending.
	 */
	private synchronized void sendData() {
			
		if (outBuffer.isEmpty())
			return;
		
		byte[] buffer = outBuffer.removeAll();
		int i = 0;
		boolean timedout = true;
		
		while (i < buffer.length) {
			try {
				// Not timed out means the previous byte was acknowledged within 200 ms, or no
				// acknowledge was pending.
				timedout = !waitForAcknowledge(ACKNOWLEDGETIMEOUT);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// Stops sending after an interrupt so the sender loop can see the stop flag.
				return;
			}
			
			if (!timedout) {		
				try {
					serialDriver.getComport().putByte(buffer[i]);
					lastSend = buffer[i];
					i++;
					// WAIT FOR ACK OF BYTE JUST SEND
					acknowledgeReceived.setValue(false);
				} catch (IOException e) {
					// An IOException leaves i unchanged and the acknowledge still true, so the
					// same byte is tried again at once.
					Logger.log(e);
				}
			}
			else {
				// WE FAILED
				acknowledgeReceived.setValue(true);
				// The acknowledge was set true just above, so the next drain does not wait again
				// for the lost one.
				Logger.log("Acknowledge timedout: Failed to acknowledge: "
						+ lastSend, 4);
				// Drops everything queued or half-received, including the rest of this drain;
				// clearNeeded makes the next putString clear the display first.
				resetBuffers();
				clearNeeded = true;
				return;
			}
		}
	}	
	
	
	private void resetBuffers() {
		receiveBuffer.removeAll();		
		outBuffer.removeAll();
	}
	
	
	/**
	 * Returns true at once if the acknowledge already arrived; otherwise waits up to timeout ms
	 * and returns whether it arrived.
	 */
	private boolean waitForAcknowledge(int timeout) throws InterruptedException {
		boolean gotData = true;
		synchronized (acknowledgeReceived) {
			gotData = acknowledgeReceived.isTrue();
			if (acknowledgeReceived.isFalse()) {
				gotData = acknowledgeReceived.waitUntilTrue(timeout);
			}
		}
		return gotData;
	}	

	
	public void putString(String data, int mode) throws IOException {

		// Keeps 5 bytes spare for the mode byte and a possible clear: with 40 bytes queued, a
		// 54-character string fits (40+54+5=99), while a 55-character one is dropped and logged.
		if (outBuffer.getSize() + data.length() + 5 < OUTBUFFERSIZE) {
			try {
				// Mode 2 selects byte 22 and any other mode selects 21, sent ahead of the text.
				if (mode == 2)
					outBuffer.add((byte) 22);
				else
					outBuffer.add((byte) 21);
					
				// The clear goes between the mode byte and the text.
				if (clearNeeded) {
					Logger.log("Doing extra display clear");
					clearDisplay();
				}
				outBuffer.add(data.getBytes());
			} catch (InterruptedException e) {
				Logger.log(e);
			}
		} else {
			Logger.log("Buffer was full, data not send");
		}
	}

	private void suspendReceiverRequest() {
		suspendReceiverRequested.setValue(true);
	}

	private void resumeReceiverRequest() {
		suspendReceiverRequested.setValue(false);
	}

	private void suspendSenderRequest() {
		suspendSenderRequested.setValue(true);
	}

	private void resumeSenderRequest() {
		suspendSenderRequested.setValue(false);
	}

	/**
	 * Sets the flag and interrupts, so a thread blocked in a wait or sleep wakes up and sees it.
	 */
	private void stopReceiverRequest() {
		stopReceiverRequested = true;
		internalReceiverThread.interrupt();	
	}
	
	private void stopSenderRequest() {
		stopSenderRequested = true;
		internalSenderThread.interrupt();	
	}	

	/**
	 * Null is ignored, and the set keeps one entry per listener, so adding the same listener twice
	 * gives one callback.
	 */
	public void addInputButtonListener(InputButtonListener listener) {
		if (listener != null)
			inputButtonListeners.add(listener);
	}

	public void removeInputButtonListener(InputButtonListener listener) {
		if (listener != null)
			inputButtonListeners.remove(listener);
	}

	public void stop() {
		stopSenderRequest();
		stopReceiverRequest();
	}
	
}
