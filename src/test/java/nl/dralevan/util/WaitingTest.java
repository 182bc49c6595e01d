package nl.dralevan.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** The waiting rules the drivers, the display and the queues rest on. */
public class WaitingTest {

  private static Thread later(long ms, Runnable action) {
    Thread thread = new Thread(() -> {
      try {
        Thread.sleep(ms);
        action.run();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    thread.start();
    return thread;
  }

  @Test
  public void busyLockIsTakenOnlyWhenReleased() throws Exception {
    BooleanLock busy = new BooleanLock(true);
    assertFalse(busy.waitToSetTrue(50));
    assertTrue(busy.isTrue());
    later(100, () -> busy.setValue(false));
    assertTrue(busy.waitToSetTrue(5000));
    assertTrue(busy.isTrue());
  }

  @Test
  public void zeroTimeOutWaitsWithoutLimit() throws Exception {
    BooleanLock pressed = new BooleanLock(false);
    long start = System.currentTimeMillis();
    later(200, () -> pressed.setValue(true));
    assertTrue(pressed.waitUntilTrue(0));
    assertTrue(System.currentTimeMillis() - start >= 150);
    assertFalse(pressed.waitUntilFalse(50));
  }

  @Test
  public void objectQueueWaitsWhileEmptyOrFullAndKeepsOrder() throws Exception {
    ObjectFIFO fifo = new ObjectFIFO(2);
    later(100, () -> fifo.addUnlessFull("a"));
    assertEquals("a", fifo.remove());
    fifo.add("b");
    fifo.add("c");
    assertTrue(fifo.isFull());
    assertFalse(fifo.addUnlessFull("x"));
    later(100, () -> {
      try {
        fifo.remove();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    fifo.add("d");
    assertEquals("c", fifo.remove());
    assertEquals("d", fifo.remove());
    assertTrue(fifo.isEmpty());
  }

  @Test
  public void byteQueueHandsOverAllBytesAndFreesRoom() throws Exception {
    ByteFIFO fifo = new ByteFIFO(3);
    assertEquals(0, fifo.removeAll().length);
    fifo.add(new byte[] {1, 2, 3});
    later(100, fifo::removeAll);
    fifo.add((byte) 4);
    assertArrayEquals(new byte[] {4}, fifo.removeAll());
    assertTrue(fifo.isEmpty());
  }
}
