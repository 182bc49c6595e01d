package nl.dralevan.wgs.radar.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import nl.dralevan.wgs.TestWeb;
import standin.RadCanDevice;

/** The reflection page (ReflectionForm) of a RadCan radar, drawn from the sweeps the radar gives. */
public class RadCanReflectionPageTest {

  @Test
  public void reflectionFormDrawsTheRadarsReflectionDiagram() throws Exception {
    SerialDevice device = new SerialDevice();
    new RadCanDevice(device.peer, true, 20 * RadCanTest.BIN_CM, 22 * RadCanTest.BIN_CM).start();
    Map<String, String> settings = new HashMap<>();
    settings.put("RadarDriverProperties0", "rs485," + device.port + ",9600");
    settings.put("RadarAdditionalSettings0", "256,2,1,100,3000,20");
    settings.put("RadarHeight0", "2000");
    settings.put("ServicingModule", "nl.dralevan.wgs.servicing.ServletServicingModule");
    Program program = new Program("RadCan", settings);
    // Waiting for a valid level first means the radar has given sweeps before the page is asked.
    assertNotNull(RadCanTest.value(program, 0));
    System.setProperty("gnuplot", "gnuplot");
    TestWeb web = new TestWeb();
    String page = web.page("ReflectionForm?radar=0");
    Matcher img = Pattern.compile("<img src=\"([^\"]+)\"").matcher(page);
    assertTrue(page, img.find());
    // The link's query is HTML-escaped in the page, so each &amp; is turned back into & before the
    // image is fetched.
    assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(web.get(img.group(1).replace("&amp;", "&")).body(), 4));
  }
}
