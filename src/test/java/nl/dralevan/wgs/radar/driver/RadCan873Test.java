package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import nl.dralevan.wgs.TestWeb;
import nl.dralevan.wgs.core.module.ModuleManager;

/**
 * RadCan873 (RS232 until errors make it switch) from the program's start: the water level from
 * the sweeps fed, through the FFT_library stand-in; a sweep frame with a broken header is refused.
 */
public class RadCan873Test {
  /** 40 kHz sampling, 3.515625e10 Hz/s sweep; the radar's own 116 cm are taken off the distance. */
  static final double BIN_CM = 100 * (40000.0 / 256) * 2.9978346e8 / (2 * 3.515625e10);

  @Test
  public void measuresTheSweepsFed() throws Exception {
    // Sweeps at bins 20 and 22 less 116 cm. The level is the height minus their mean, bin 21, less
    // those 116 cm.
    SerialDevice device = RadCanTest.startWithBrokenFourthFrame(false, 20 * BIN_CM - 116, 22 * BIN_CM - 116);
    Map<String, String> settings = new HashMap<>();
    settings.put("RadarDriverProperties0", device.port + ",9600");
    settings.put("RadarAdditionalSettings0", "256,2,1,100,3000,20");
    settings.put("RadarHeight0", "2000");
    settings.put("ServicingModule", "nl.dralevan.wgs.servicing.ServletServicingModule");
    Program program = new Program("RadCan873", settings);
    RadCanTest.assertLevels(program, 2000 - (21 * BIN_CM - 116));
    // mountingheight is saved into RadarHeight0. The timestamp makes the form's save current.
    String saved = new TestWeb().post("RadarConfigForm", "form=save&timestamp=" + System.currentTimeMillis()
        + "&radarconfigformradar=0&radarname=radar&samplerate=2&mountingheight=1250.5&verticalangle=2.5&pipediameter=0", TestWeb.USER);
    assertTrue(saved, saved.contains("completed succ"));
    assertEquals("1250.5", ModuleManager.getConfigurator().getProperty("RadarHeight0"));
    assertEquals(15, ((RadCan873) ModuleManager.getRadarModule().getRadarAt(0).getDriver()).getPipeDiameter());
  }
}
