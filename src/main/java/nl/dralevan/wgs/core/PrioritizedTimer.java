package nl.dralevan.wgs.core;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer whose thread executes with a given priority.
 */
public class PrioritizedTimer extends Timer
{
/**
 * Constructor for PrioritizedTimer.
 * @param daemon whether the timer thread is a daemon
 * @param priority the priority of the timer thread
 */
public PrioritizedTimer(boolean daemon, int priority)
{
	// A task is scheduled at once to set the priority, because Timer gives no direct access to its
	// thread.
	super(daemon);
	setPriority(priority);
}

public void setPriority(final int priority)
{
	schedule(new TimerTask () {
		int lPriority = priority;
		public void run()
		{
			// Runs on the timer thread itself and also names it, for example "Timer 5".
			Thread.currentThread().setPriority(lPriority);
			Thread.currentThread().setName("Timer " + lPriority);
		}
	}, 0);
}
}
