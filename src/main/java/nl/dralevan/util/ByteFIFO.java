package nl.dralevan.util;

/**
 * A bounded first-in first-out queue of bytes that threads can wait on; it synchronizes and
 * waits on itself, as ObjectFIFO does.
 */
public class ByteFIFO {
  private final byte[] queue;
  private int head;
  private int size;

  public ByteFIFO(int capacity) {
    queue = new byte[capacity];
  }

  public synchronized int getSize() {
    return size;
  }

  public synchronized boolean isEmpty() {
    return size == 0;
  }

  /** Adds at the tail, waiting while the queue is full. */
  public synchronized void add(byte b) throws InterruptedException {
    while (size == queue.length) {
      wait();
    }
    // The tail index wraps; with capacity 4, head 3 and size 2 the byte goes to index 1.
    queue[(head + size) % queue.length] = b;
    size++;
    notifyAll();
  }

  /** Adds all bytes in order, waiting for room as needed. */
  public synchronized void add(byte[] list) throws InterruptedException {
    // Each add may wait, which releases the lock, so another thread's bytes can land between these
    // when the queue fills.
    for (byte b : list) {
      add(b);
    }
  }

  /** Removes and returns all queued bytes, an empty array when there are none. */
  public synchronized byte[] removeAll() {
    byte[] list = new byte[size];
    for (int i = 0; i < size; i++) {
      list[i] = queue[(head + i) % queue.length];
    }
    // Resetting head is allowed because the queue is empty afterwards.
    head = 0;
    size = 0;
    // Wakes adders blocked on a full queue.
    notifyAll();
    return list;
  }

  public synchronized void waitWhileEmpty() throws InterruptedException {
    while (isEmpty()) {
      wait();
    }
  }
}
