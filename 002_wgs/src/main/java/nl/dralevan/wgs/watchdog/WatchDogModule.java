/*
 * Runs a low-priority loop that, every interval, refreshes a fixed marker file, logs a round count
 * and asks each module from the ModuleManager whether it is OK, restarting any that is not by
 * calling stop then start. initialize must run before start, since it fills both the module array
 * and the interval.
 */
package nl.dralevan.wgs.watchdog;

import java.io.File;
import java.util.Date;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.Module;
import nl.dralevan.wgs.core.module.ModuleManager;

public class WatchDogModule  implements  Module ,ConfiguratorStrings,Runnable {
    private  int loopTime;
    
    
    private boolean running=false;
    private Module[] modules=null;
    

    private long callcount=0;
    @Override
    public void start() {
        if (loopTime==0) return;
        running = true;
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setName(this.getClass().getName());
        thread.start();
    }
    
    @Override
    public void run() {
        while (running) {
                try {
                    // touch the watchdog file on every round
                    File f = new File("/opt/dralevan/tmp/watchdog");
                    // createNewFile leaves an existing file alone, so the timestamp is set
                    // explicitly to make the modification time advance each round.
                    f.createNewFile();
                    f.setLastModified(new Date().getTime());
                    callcount++;
                    Logger.log("Watchdog: " + callcount,1);
                  for (int i=0; i<modules.length;i++) {
                      if (modules[i]!=null) {
                            Logger.log(modules[i].getClass().getName());
                            if (!modules[i].isOK()) {
                                Logger.log(modules[i]+ " is NOT ok");
                                // A failing module gets stop then start in the same round, and the
                                // next round checks it again.
                                modules[i].stop();
                                modules[i].start();
                            }
                
                       } else {
                           Logger.log(" Module " + i +"is null");

                       }
                                                       
                    }    
                  TimeStamper.sleep(loopTime);
                } catch (Exception e) {
                        Logger.logError(e);
                }
        
        }
    }
    @Override
    public void stop() {
            running=false;
    }

    @Override
    public void initialize(Configurator c) {
            modules=ModuleManager.getModules();
        this.loopTime = c.getIntValue("WatchDogLoopTime");
    }
    
    @Override
    public boolean isOK() {
        return true;
    }

  @Override
  public String getDebugString() {
    return this.toString();
  }
  
  
}
