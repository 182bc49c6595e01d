package nl.dralevan.util;

/**
 * A bounded first-in first-out queue of objects that threads can wait on. Every member
 * synchronizes and waits on the queue itself, so callers may hold it around a check and an add.
 */
public class ObjectFIFO {
  private final Object[] queue;
  private int head;
  private int size;

  public ObjectFIFO(int capacity) {
    queue = new Object[capacity];
  }

  public synchronized int getSize() {
    return size;
  }

  public synchronized boolean isEmpty() {
    return size == 0;
  }

  public synchronized boolean isFull() {
    return size == queue.length;
  }

  /** Adds at the tail, waiting while the queue is full. */
  public synchronized void add(Object obj) throws InterruptedException {
    while (isFull()) {
      wait();
    }
    // The tail index wraps; with capacity 3, head 2 and size 1 the object goes to index 0.
    queue[(head + size) % queue.length] = obj;
    size++;
    // Adders and removers wait on the same monitor, so notifyAll is needed to wake the right kind.
    notifyAll();
  }

  /** Adds at the tail when there is room; returns whether it was added. */
  public synchronized boolean addUnlessFull(Object obj) {
    if (isFull()) {
      return false;
    }
    queue[(head + size) % queue.length] = obj;
    size++;
    notifyAll();
    return true;
  }

  /** Removes the head, waiting while the queue is empty. */
  public synchronized Object remove() throws InterruptedException {
    // Waiting here releases the lock, so adders can run meanwhile.
    waitWhileEmpty();
    Object obj = queue[head];
    // Clears the slot so the queue holds no reference to a removed object.
    queue[head] = null;
    head = (head + 1) % queue.length;
    size--;
    notifyAll();
    return obj;
  }

  public synchronized void waitWhileEmpty() throws InterruptedException {
    while (isEmpty()) {
      wait();
    }
  }
}
