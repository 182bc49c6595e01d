/*
 * Logs a memory and storage line at a fixed interval on its own thread until stopped. initialize
 * must run first, since it supplies the interval that start checks; stop only clears the flag, so
 * the loop ends after its current sleep.
 */
package nl.dralevan.wgs.watchdog;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.Module;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.storage.DataContainer;

public class DebugPrintModule  implements  Module ,ConfiguratorStrings,Runnable {
    private  int loopTime;
    
    
    private boolean running=false;
    private Module[] modules=null;
    

    private long callcount=0;
    @Override
    public void start() {
        // A zero interval, including one never set by initialize, leaves the module without a
        // thread.
        if (loopTime==0) return;
        running = true;
        Thread thread = new Thread(this);
        thread.setPriority(3);
        thread.setName(this.getClass().getName());
        thread.start();
    }
   
    @Override
    public void stop() {
        running=false;
    }

    @Override
    public void initialize(Configurator c) {
        this.loopTime = c.getIntValue("DebugLoopTime");
        modules=ModuleManager.getModules();
    }
    
    @Override
    public void run() {
        long counter=0;
        while (running) {
            // Sizes are logged in thousands of bytes, e.g. 52,000,000 free bytes logs as 52000;
            // the fourth column is used memory, total minus free.
            int free = (int) (Runtime.getRuntime().freeMemory()/1000);
            int total  = (int) (Runtime.getRuntime().totalMemory()/1000);
            Logger.log("\t\t" + counter++ +"\t"+ free +"\t" + total +"\t" + (total-free)+"\t" + DataContainer.getNumberStoredObjects()/10);
            try {
                    TimeStamper.sleep(this.loopTime);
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
    return this.toString();
  }
  
  
}
