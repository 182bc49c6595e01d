package nl.dralevan.wgs.watchdog;

import java.io.File;
import java.util.Date;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.Module;
import nl.dralevan.wgs.core.module.ModuleManager;

/**
 * High-priority loop that touches a watchdog file and restarts any module whose isOK reports
 * false.
 */
public class WatchDogModule implements Module, ConfiguratorStrings,
		Runnable {

	
	private int loopTime;
	private boolean running = false;
	private Module[] modules = null;
	private long callCount = 0;

	@Override
	public void start() {
		// A WatchDogLoopTime of 0 disables the watchdog entirely.
		if (loopTime == 0)
			return;

		running = true;
		Thread timer = new Thread(this);
		// Maximum priority makes the heartbeat file keep being touched under load.
		timer.setPriority(Thread.MAX_PRIORITY);
		timer.setName(this.getClass().getName());
		timer.start();

	}

	@Override
	public void run() {
		final String jiffyFileName = "/opt/temp/led/tmp/ledStatus.txt";
		while (running) {
			try {
				// touch the watchdog file to signal that this process is alive
				File jiffyFile = new File("/opt/dralevan/tmp/watchdog");
				// The file is created if absent and its modification time is then set, which
				// together act as a touch.
				jiffyFile.createNewFile();
				jiffyFile.setLastModified(new Date().getTime());

				callCount++;
				boolean error = false;
				Logger.log("Watchdog: " + callCount, 1);
				// modules comes from initialize, so a run before initialize throws
				// NullPointerException. The exception is logged and the loop retries after the
				// sleep.
				for (int i = 0; i < modules.length; i++) {
					if (modules[i] != null) {
						Logger.log(modules[i].getClass().getName());
						if (!modules[i].isOK()) {
							Logger.log(modules[i] + " is NOT ok");
							// A failing module is restarted with stop followed by start on this
							// thread.
							modules[i].stop();
							modules[i].start();
							error = true;
						}
					} else {
						Logger.log(" Module " + i + "is null");
					}
				}
			} catch (Exception e) {
				Logger.logError(e);
			}
			// The sleep is outside the pass's try, so an exception earlier in the pass does not
			// skip the sleep.
			try {
				TimeStamper.sleep(loopTime);
			} catch (Exception e) {
				Logger.logError(e);
			}

		}
	}

	@Override
	public void stop() {
		running = false;
	}

	@Override
	public void initialize(Configurator propertySet) {
		this.modules = ModuleManager.getModules();
		loopTime = propertySet.getIntValue("WatchDogLoopTime");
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
