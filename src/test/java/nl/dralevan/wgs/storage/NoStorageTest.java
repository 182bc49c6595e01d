/*
 * Configures one UDP radar and no storage module, starts the modules and hands the radar a
 * measurement directly. The manager then gives a NoStorage that has no last value for type 0 of
 * radar 0 and still reports OK.
 */
package nl.dralevan.wgs.storage;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableValue;

/** With the storage slot empty, a NoStorage takes what radars store and keeps nothing. */
public class NoStorageTest {

  @Test
  public void emptySlotKeepsNothing() throws Exception {
    Map<String, String> properties = new HashMap<>();
    TestProgram.udpRadar(properties, 0, "sensor0", TestProgram.freePort(), "500", "true");
    TestProgram.configure(properties);
    ModuleManager.initialize();
    ModuleManager.startAllModules();

    // Stored before the checks, so the null last value means the value was taken and dropped.
    ModuleManager.getRadarModule().getRadarAt(0).handleMeasurement(new StorableValue(0, 1f, 0, System.currentTimeMillis()));
    StorageAndRetrievalModule storage = ModuleManager.getStorageAndRetrievalModule();
    assertTrue(storage instanceof NoStorage);
    assertNull(storage.getLastValue(0, 0));
    assertTrue(storage.isOK());
  }
}
