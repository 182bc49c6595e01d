/*
 * Periodically logs JVM memory use and the stored object count from a low-priority background
 * thread. initialize must run before start, since it sets loopTime; a loopTime of 0 makes start
 * return without starting the thread. stop ends the loop only after the current sleep.
 */
package nl.dralevan.wgs.watchdog;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.Module;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.storage.DataContainer;

public class DebugPrintModule implements Module, ConfiguratorStrings, Runnable {

	private int loopTime;
	private boolean running = false;
	private Module[] modules = null;
	private long callCount = 0;

	@Override
	public void start() {
		if (loopTime == 0) return;

		running = true;
		Thread timer = new Thread(this);
		timer.setPriority(Thread.MIN_PRIORITY);
		timer.setName(this.getClass().getName());
		timer.start();

	}

	@Override
	public void stop() {
		running = false;
	}

	@Override
	public void initialize(Configurator propertySet) {
		loopTime = propertySet.getIntValue("DebugLoopTime");
		modules = ModuleManager.getModules();
	}

	@Override
	public void run() {
		long count = 0;
		while (running) {
			int free = (int)(Runtime.getRuntime().freeMemory()/1000);
			int total = (int)(Runtime.getRuntime().totalMemory()/1000);
			// Memory is in thousands of bytes: free 52,000,000 and total 80,000,000 log 52000,
			// 80000 and 28000 used, and the stored object count is divided by 10.
			Logger.log("\t\t" + count++ + "\t" + free + "\t" + total + "\t" + (total - free) + "\t" + (DataContainer.getNumberStoredObjects() / 10));
			
			try {
				TimeStamper.sleep(loopTime);
			} catch (Exception e) {
				Logger.logError(e);
			}

		}
	}

	@Override
	public boolean isOK() {
		return true;
	}

	@Override
	public String getDebugString() {
		return toString();
	}

}
