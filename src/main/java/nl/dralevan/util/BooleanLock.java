package nl.dralevan.util;

/**
 * A boolean that threads can wait on. Every member synchronizes and waits on the lock itself, so
 * callers may hold the lock around a check and a wait.
 */
public class BooleanLock {
  private boolean value;

  public BooleanLock() {
    this(false);
  }

  public BooleanLock(boolean initialValue) {
    value = initialValue;
  }

  public synchronized void setValue(boolean newValue) {
    // Only a real change notifies, so setting the current value again wakes no waiter.
    if (newValue != value) {
      value = newValue;
      notifyAll();
    }
  }

  public synchronized boolean isTrue() {
    return value;
  }

  public synchronized boolean isFalse() {
    return !value;
  }

  /** Waits at most msTimeout ms (0 = without limit) until the value is true; false on time-out. */
  public synchronized boolean waitUntilTrue(long msTimeout) throws InterruptedException {
    return waitUntilStateIs(true, msTimeout);
  }

  /** Waits at most msTimeout ms (0 = without limit) until the value is false; false on time-out. */
  public synchronized boolean waitUntilFalse(long msTimeout) throws InterruptedException {
    return waitUntilStateIs(false, msTimeout);
  }

  /** Waits at most msTimeout ms until the value is false and sets it true in one step; false on time-out. */
  public synchronized boolean waitToSetTrue(long msTimeout) throws InterruptedException {
    if (!waitUntilStateIs(false, msTimeout)) {
      return false;
    }
    // The lock is held from the end of the wait through the set, so no other thread can change the
    // value in between, and two callers never both succeed.
    setValue(true);
    return true;
  }

  private synchronized boolean waitUntilStateIs(boolean state, long msTimeout) throws InterruptedException {
    if (msTimeout == 0L) {
      while (value != state) {
        wait();
      }
      return true;
    }
    // Each wake-up recomputes the time left from one fixed end, so unrelated wake-ups do not
    // stretch the total wait. A negative timeout skips the loop and only reports the current
    // value.
    long endTime = System.currentTimeMillis() + msTimeout;
    long msRemaining = msTimeout;
    while (value != state && msRemaining > 0L) {
      wait(msRemaining);
      msRemaining = endTime - System.currentTimeMillis();
    }
    return value == state;
  }
}
