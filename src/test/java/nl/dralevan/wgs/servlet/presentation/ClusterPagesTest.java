/*
 * Starts ClusterDaemon on a free UDP port with a temporary properties file holding remote radar
 * A's settings. It then points a RadcanDir radar at the daemon, starts every module with the
 * servlet servicing module and requests pages over HTTP. All tests share this one running program,
 * daemon and settings file, set up once, so a value saved by one test stays for the others in the
 * same run.
 */
package nl.dralevan.wgs.servlet.presentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.TestWeb;
import nl.dralevan.wgs.core.module.ModuleManager;
import standin.ClusterDaemon;

/**
 * The pages of the directional radar cluster (remote radars A, B, C), served by the running program
 * with a RadcanDir radar.
 */
public class ClusterPagesTest {
  /**
   * The file the daemon loads at start and rewrites only on "set WriteConfig"; the save test reads
   * it back to see what the form sent.
   */
  private static File settings;
  private static TestWeb web;

  @BeforeClass
  public static void start() throws Exception {
    int configPort = TestProgram.freePort();
    settings = File.createTempFile("cluster", ".properties");
    Files.writeString(settings.toPath(), "RemoteName.A=north\nReflectionDiagram.A=sensor=north;Diag=1,10,100,1000!2,20,200,2000\n"
        + "Sweepsize.A=4\nMinimumHeight.A=5\nMaximumHeight.A=140\nThreshold.A=3\nHeight.A=1200\nAngle.A=0\nVersion.A=2.1\n"
        + "Address.A=127.0.0.1\nConfPort.A=3841\n");
    ClusterDaemon.start(settings.getPath(), configPort);
    Map<String, String> p = new HashMap<>();
    TestProgram.radar(p, 0, "cluster", "RadcanDir", "500", "false");
    // The daemon's address and config port come first, so the driver's plain-text requests reach
    // ClusterDaemon.answer.
    p.put("RadarDriverProperties0", "127.0.0.1," + configPort + "," + TestProgram.freePort());
    p.put("ServicingModule", "nl.dralevan.wgs.servicing.ServletServicingModule");
    TestProgram.configure(p);
    System.setProperty("gnuplot", "gnuplot");
    ModuleManager.initialize();
    ModuleManager.startAllModules();
    web = new TestWeb();
  }

  @Test
  public void remoteReflectionDrawsTheDiagramTheClusterGives() throws Exception {
    HttpResponse<byte[]> graph = web.get("RemoteReflection?sensor=0&remoteradar=A");
    assertEquals("image/png", graph.headers().firstValue("Content-Type").orElse(""));
    // Only the four-byte PNG signature is compared, so the check holds whatever the image shows.
    assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(graph.body(), 4));
  }

  @Test
  public void directionalFigureDrawsTheClustersShape() throws Exception {
    HttpResponse<byte[]> graph = web.get("DirectionalFigure?dirconfig=A,B,C,3,4,5,30");
    assertEquals("image/png", graph.headers().firstValue("Content-Type").orElse(""));
    assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(graph.body(), 4));
    // Six values, one fewer than the seven of the first request, give the "Not enough parameters"
    // page instead of an image.
    assertTrue(web.page("DirectionalFigure?dirconfig=A,B,C,3,4").contains("Not enough parameters"));
  }

  @Test
  public void radarConfigFormShowsAndSavesTheRemoteRadarsSettings() throws Exception {
    // The form reads remote A through the daemon's "get" requests, so Height.A=1200 from the file
    // shows up as the field value.
    String edit = web.page("RadarConfigForm?form=remoteedita&radarconfigformradar=0&timestamp=0");
    assertTrue(edit, edit.contains("value=\"1200"));
    String saved = web.post("RadarConfigForm", "form=remotesave&radarconfigformradar=0&sensor=A&timestamp="
        + System.currentTimeMillis() + "&remotename=north&height=1350&verticalangle=2&mindistance=6&maxdistance=120&minsignal=4", TestWeb.USER);
    assertTrue(saved, saved.contains("Saved remote settings"));
    String file = Files.readString(settings.toPath());
    // Plain "set" requests only change the daemon's memory, so these values reach the file only
    // through a WriteConfig; the maxdistance of 120 lands under MaximumHeight.A.
    assertTrue(file, file.contains("Height.A=1350") && file.contains("MaximumHeight.A=120"));
  }
}
