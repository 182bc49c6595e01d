package nl.dralevan.wgs;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;

/**
 * Entry point; tries module startup twice, one minute apart, before giving up.
 */
public class WaveGuideServer
{
  private static final int MODULE_LOAD_FAILURE = 1;

  /** The server version. */
  public static final String WgsVersion = "20170831";

  /** Starts the server. */
  public static void main(String[] args)
  {
    // A failure on the first attempt is logged and retried once after a sleep.
    try
    {
      // Initialize modules
      ModuleManager.initialize();
      Logger.log("Starting all modules");
      ModuleManager.startAllModules();
    }
    catch (ModuleInitialisationError mie)
    {
      Logger.log("Unexpected initialisation error1: " + mie.getMessage(), Logger.QUIET);
      mie.printStackTrace();

      // Test again, maybe external modules couldn't get up or something
      try
      {
        Logger.log("Sleeping");
        // Waits 60000 ms so that modules depending on outside services get time to come up.
        Thread.sleep(60000);
      } catch (InterruptedException ie)
      {
        Logger.log("Unexpected sleep error: " + ie.getMessage(), Logger.QUIET);
        ie.printStackTrace();
      }

      // The second attempt catches any Exception, not only initialisation errors.
      try
      {
        ModuleManager.initialize();
        Logger.log("Starting all modules");
        ModuleManager.startAllModules();
      } catch (Exception e)
      {
        Logger.log("Unexpected initialisation error2: " + e.getMessage(), Logger.QUIET);
        e.printStackTrace();

        // Error with 'The display can not be found.' is OK (no display = server)
        String message = e.getMessage();
        // Only a message mentioning "display" lets the server keep running; a null message or any
        // other failure exits with code 1.
        if (message == null || !message.toLowerCase().contains("display".toLowerCase()))
        {
          System.exit(MODULE_LOAD_FAILURE);
        }
      }
    }
    Logger.log("System started");

  }
}
