package nl.dralevan.wgs.display;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import nl.dralevan.util.BooleanLock;
import nl.dralevan.wgs.core.Logger;

/**
 * Handles the repeat and long-press pulses for one button
 */
public class ButtonTimer {

    private static final int REPEATINTERVAL = 200;  //do a repeatpress every 200 ms
    private static final int PUSHANDHOLDTIMEOUT = 2000; 

    private BooleanLock status = new BooleanLock(false);  //status = true: button pressed, status = false: button not pressed
    private Thread internalDetectorThread;  //thread in which the detection of a long-press takes place

    /**
     * The set is synchronized per call, but iteration in fireLongPress is not wrapped in a lock,
     * so adding or removing a listener during a long-press can throw a
     * ConcurrentModificationException.
     */
    private Set buttonTimerListeners = Collections.synchronizedSet(new HashSet());  //list all listeners in this object
    private int id;  //id of the button

    
    public ButtonTimer(int id) {
        this.id = id;
        
        // Each ButtonTimer starts its own thread that loops forever, and no method stops it.
        startDetectorThread();
    }

    /**
     * Start the checkthread, in which the longpress is detected
     */
    private void startDetectorThread() {
        Runnable runDetector = new Runnable() {
            public void run() {
                // Any exception ends the detector thread silently, after which no long-press is
                // detected for this button.
                try {
                    runDetector();
                } catch (Exception e) {
                }
            }
        };

        internalDetectorThread = new Thread(runDetector);
        internalDetectorThread.start();
    }

    /**
     * Loop and indefinitely wait for the button to be pushed and still pushed after 1500 milliseconds.
     */
    private void runDetector() {
        boolean buttonPressed;  //boolean to determine if the button is held for the long-press time
        
        while (true) { // infinite loop
            try {
                // Waits until the button is pressed
                status.waitUntilTrue(0);
                // A true result from waitUntilFalse means the button was released within 1500 ms,
                // so buttonPressed is true only for a hold of at least 1500 ms; PUSHANDHOLDTIMEOUT
                // is not consulted here.
                buttonPressed = !status.waitUntilFalse(1500);//waitUntilFalse returns 'true' if the button is released within the timeout

            } catch (InterruptedException e1) {
                // The interrupt flag is restored and the loop restarts, so a pending interrupt may
                // make the next wait throw again at once.
                Thread.currentThread().interrupt();
                continue;
            }
            
            // If it was pressed begin firing keypressed messages.
            if (buttonPressed) {
                fireLongPress();  //eerst een long-press 
            }
            
            // Keep firing keypressed until the button is released
            while (status.isTrue()) {
                boolean released; 
                try {
                    released = status.waitUntilFalse(REPEATINTERVAL);  //start next repeat x-ms after short-press
                    //during while-loop a repeat is only done if the button is still pressed
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    continue;
                }
                // Repeats are only logged; buttonRepeated is never called on the listeners.
                if (!released) fireKeyRepeat();
            }
        }
    }

    /**
     * This method must be called whenever the button is pressed down
     * (actively, atomically) 
     */
    public void pressed() {
        status.setValue(true);
    }

    /**
     * This method must be called whenever the button is released
     * (actively, atomically) 
     */
    public void released() {
        status.setValue(false);
    }

    /**
     * Let the listener monitor the button events from this button timer
     * @param listener the listener to accept the button events.
     */
    public void addButtonTimerListener(ButtonTimerListener listener) {
        if(listener != null)
        	buttonTimerListeners.add(listener);
    }

    /**
     * Let the listener stop monitoring the button events
     * @param listener the listener accepting the button events.
     */
    public void removeButtonTimerListener(ButtonTimerListener listener) {
        if(listener != null)
        	buttonTimerListeners.remove(listener);
    }

    /**
     * Publish an event to indicate that the button is still pushed
     */
    private void fireKeyRepeat() {
        Logger.log(id + " is nog steeds ingeduwd");

    }

    /**
     * Link a button LONG-pushdown button event with all listeners
     * Other types including a repeat and SHORT-pushdown is not forwarded.
     */
    private void fireLongPress() {
        ButtonTimerListener bh;
        Iterator it = buttonTimerListeners.iterator();
        while (it.hasNext()) {
            bh = (ButtonTimerListener) it.next();
            bh.buttonPressedLong(id);
        }
    }



}
