/*
 * One UDP radar with RAM storage gets four plain values and four spectra, half a second apart,
 * ending at now. The test waits until the last one is stored, then asks for the last value, a
 * value by time, the next expected time, a value series and a spectral series.
 */
package nl.dralevan.wgs.storage;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.SpectralValueSeries;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.data.ValueSeries;
import nl.dralevan.wgs.radar.Radar;

/** RAMStorage keeps what the radar hands it and gives back last values, series and spectra by type and radar. */
public class RAMStorageTest {

  @Test
  public void keepsAndReturnsMeasurements() throws Exception {
    Map<String, String> properties = new HashMap<>();
    TestProgram.udpRadar(properties, 0, "sensor0", TestProgram.freePort(), "500", "heave,slope");
    TestProgram.storage(properties, "nl.dralevan.wgs.storage.RAMStorage", "3");
    TestProgram.configure(properties);
    ModuleManager.initialize();
    ModuleManager.startAllModules();

    Radar radar = ModuleManager.getRadarModule().getRadarAt(0);
    // Rounded down to the 500 ms interval, so the four times now-1500, now-1000, now-500 and now
    // lie on it, carrying values 100 to 103.
    long now = System.currentTimeMillis() / 500 * 500;
    for (int i = 0; i < 4; i++) {
      radar.handleMeasurement(new StorableValue(0, 100f + i, 0, now - 1500 + 500 * i));
      radar.handleMeasurement(new SpectralValue(2, 0, new float[] {i, 1f, -1f}, now - 1500 + 500 * i));
    }
    StorageAndRetrievalModule storage = ModuleManager.getStorageAndRetrievalModule();
    // Polls up to 5 seconds until the last value's time reaches now, meaning the fourth value is
    // stored.
    for (int i = 0; i < 50 && (storage.getLastValue(0, 0) == null || storage.getLastValue(0, 0).getTimeStamp() < now); i++) {
      Thread.sleep(100);
    }
    assertEquals(103f, ((StorableValue) storage.getLastValue(0, 0)).getValue(), 0f);
    assertEquals(101f, ((StorableValue) storage.getValue(0, 0, now - 1000)).getValue(), 0f);
    assertEquals(now + 500, storage.getExpectedTime(0, 0));
    // The window now-1000 to now holds 101, 102 and 103, so the size is 3 and index 1 is 102.
    ValueSeries series = storage.getValueSeries(0, now - 1000, now, 0);
    assertEquals(3, series.size());
    assertEquals(102f, series.valueAt(1), 0f);
    SpectralValueSeries spectra = storage.getSpectralValueSeries(2, now - 1500, now - 500, 0);
    assertEquals(3, spectra.size());
    // now-1500 to now-500 holds the spectra with i = 0, 1 and 2; the one at index 2 starts with 2.
    assertArrayEquals(new float[] {2f, 1f, -1f}, spectra.getValuesAt(2), 0f);
  }
}
