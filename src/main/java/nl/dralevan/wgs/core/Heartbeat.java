package nl.dralevan.wgs.core;

import java.util.Vector;

/**
 * Super class for heart beats.
 * Responsible for; adding and removing heartbeatlisteners and notifying them
 * about heartbeats, priority.
 *
 * @see DefaultHeartbeat
 */
public abstract class Heartbeat {
  /**
   * A synchronized Vector; add and remove lock this Heartbeat, and beep copies it under that lock.
   */
  private Vector heartbeatListeners = new Vector();
  protected long date;
  protected long period;
  protected int priority;

  /* starts the timer which executes this class */
  public abstract void start();

  /* stops the timer which executes this class */
  public abstract void stop();

  /**
   * The addHeartbeatListener method adds an heartbeatlistener which will
   * be notified on a beep
   */
  public synchronized void addHeartbeatListener(HeartbeatListener listener) {
    heartbeatListeners.addElement(listener);
  }

  /**
   * If the heartbeatlistener is registered, this heartbeatlistener will
   * be removed from the vector of heartbeatlisteners
   */
  public synchronized void removeHeartbeatListener(HeartbeatListener listener) {
    heartbeatListeners.removeElement(listener);
  }

  /**
   * Listeners are called in the order they were added, on the timer thread. A listener that throws
   * ends the loop and cancels the whole timer.
   */
  protected void beep(long beepTime) {
    Object[] listeners;
    synchronized (this) {
      listeners = new Object[heartbeatListeners.size()];
      heartbeatListeners.copyInto(listeners);
    }
    for (int i = 0; i < listeners.length; i++) {
      ((HeartbeatListener) listeners[i]).pulse(beepTime);
    }
  }

  /**
   * Sets the priority.
   *
   * @param v the priority
   */
  public void setPriority(int v) {
    // Takes effect only at the next start(); a running timer keeps its old priority.
    priority = v;
  }

  /**
   * Sets the period in milliseconds.
   *
   * @param v the period in milliseconds
   */
  public void setPeriod(long v) {
    // Takes effect only at the next start(); it also does not recompute an aligned start date.
    period = v;
  }

  public long getPeriod() {
    return period;
  }
}
