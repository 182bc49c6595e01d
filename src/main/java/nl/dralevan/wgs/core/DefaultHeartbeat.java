package nl.dralevan.wgs.core;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimerTask;

/**
 * Heartbeat for the wgs server.
 * A heartbeat is used to time, and initiate all events
 *
 * @see TimerTask
 */
public class DefaultHeartbeat extends Heartbeat {
  private PrioritizedTimer timer;
  private boolean stopped = true;
  private static final long DELAY = 0;
  private static final long DEFAULT_PERIOD = 100;

  /**
   * Creates a heartbeat with a period of 100 milliseconds
   * and a normal priority = 5
   */
  public DefaultHeartbeat() {
    this(DEFAULT_PERIOD, Thread.NORM_PRIORITY);
  }

  /**
   * Creates a Heartbeat.
   *
   * @param period   the period in milliseconds
   * @param priority the priority of the timer thread
   */
  public DefaultHeartbeat(long period, int priority) {
    this.period = period;
    this.priority = priority;
  }

  public DefaultHeartbeat(long _period, int _priority, long _date) {
    period = _period;
    priority = _priority;
    // A date of 0 means "compute the next aligned moment"; start() treats a zero date as "start
    // immediately".
    if (_date == 0) {
      date = calculateDate(period);
    } else {
      date = _date;
    }
  }

  /**
   * Returns the first moment, at least one second from now, that lies on a
   * whole multiple of the period counted from midnight today.
   */
  private long calculateDate(long period) {
    GregorianCalendar gc = new GregorianCalendar();
    long DELAY = 1000L;
    Date date = new Date();
    long now = date.getTime();
    gc.setTime(date);
    // Adding 1 and subtracting 1 leaves the month unchanged, so this is midnight of today in the
    // default time zone.
    gc.set(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH) + 1 - 1, gc.get(Calendar.DATE), 0, 0, 0);
    gc.set(Calendar.MILLISECOND, 0);
    // Example: period 100, now 12:00:00.050 gives 12:00:01.050, which is 50 past a multiple, so
    // the result is 12:00:01.100. A period of zero here would throw an ArithmeticException.
    return now + DELAY + period - ((now + DELAY - gc.getTime().getTime()) % period);
  }

  public void start() {
    Logger.log("Starting heartbeat thread with period: " + period, Logger.NORMAL);
    // A new timer is made on every start, so start after stop works; stop before start throws a
    // NullPointerException because the timer is still null.
    timer = new PrioritizedTimer(true, priority);
    stopped = false;
    TimerTask tt = new TimerTask() {
      public void run() {
        // Passes the scheduled time rather than the actual time, so listeners see evenly spaced
        // values even when a run is late.
        beep(scheduledExecutionTime());
      }
    };

    if (date == 0) {
      // With a zero date the first beep fires right away; later ones keep a fixed rate.
      timer.scheduleAtFixedRate(tt, DELAY, period);
    } else {
      timer.scheduleAtFixedRate(tt, new Date(date), period);
    }
  }

  public void stop() {
    stopped = true;
    timer.cancel();
  }
}
