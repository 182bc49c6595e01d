package nl.dralevan.wgs.display;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableValue;
import standin.LcdPanel;

/**
 * The LCD panel, played by the panel stand-in on a socat pty pair, shows the start banner, then
 * the menu the buttons walk: the latest value of the chosen type for the chosen radar, the IP
 * address and host name, the radar, the clock, uptime and version, and the state of the storage
 * disk, which shows while /etc/DISK (the disk's mount point on the appliance) is a folder.
 */
public class DisplayTest {
  private Process socat;
  private LcdPanel panel;
  /**
   * Removed after the test only if this test made it, so a folder that was there stays.
   */
  private final File disk = new File("/etc/DISK");
  private boolean diskMade;

  @After
  public void stopPty() {
    socat.destroy();
    if (diskMade) {
      disk.delete();
    }
  }

  private void waitForScreen(String line1, String line2) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    // Polls every 50 ms for up to 10 s until both lines match.
    while (!(panel.lines()[0].contains(line1) && panel.lines()[1].contains(line2)) && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertTrue(Arrays.toString(panel.lines()), panel.lines()[0].contains(line1) && panel.lines()[1].contains(line2));
  }

  private void press(int button, String line1, String line2) throws Exception {
    // A full button press is a press followed by a release.
    panel.press(button);
    panel.release(button);
    waitForScreen(line1, line2);
  }

  @Test
  public void buttonsWalkTheMenu() throws Exception {
    File dir = Files.createTempDirectory("lcd").toFile();
    socat = TestProgram.ptyPair(dir + "/lcd", dir + "/panel");
    panel = LcdPanel.start(dir + "/panel");
    Map<String, String> settings = new HashMap<>();
    for (int i = 0; i < 2; i++) {
      TestProgram.udpRadar(settings, i, "sensor" + i, TestProgram.freePort(), "500", "false");
    }
    settings.put("DataProcessingModule", "nl.dralevan.wgs.dataprocessor.DataProcessingModule");
    TestProgram.storage(settings, "nl.dralevan.wgs.storage.CFStorage", "6");
    // Made before the modules start, so the disk screen shows.
    diskMade = disk.mkdir();
    settings.put("DisplayModule", "nl.dralevan.wgs.display.DisplayModule");
    settings.put("DisplayID0", "0");
    settings.put("DisplayRadar0", "sensor0,sensor1");
    settings.put("DisplayData0", "heave");
    settings.put("DisplayDriverProperties0", dir + "/lcd,9600");
    TestProgram.configure(settings);
    ModuleManager.initialize();
    ModuleManager.startAllModules();

    String systemType = new String(Files.readAllBytes(new File("/opt/dralevan/config/systemType").toPath())).trim();
    String ip = new String(Files.readAllBytes(new File("/opt/dralevan/tmp/IPNUMBER").toPath())).trim();
    // The banner comes before any measurement.
    waitForScreen("Dralevan " + systemType.toUpperCase(), "IP: " + ip);
    for (int i = 0; i < 2; i++) {
      // Radar 0 gets 12.4, radar 1 gets 22.4; the screen rounds to whole centimetres, 12 and 22.
      ModuleManager.getRadarModule().getRadarAt(i).handleMeasurement(new StorableValue(0, 12.4f + 10 * i, i, System.currentTimeMillis()));
    }
    waitForScreen("heave =   12 cm", "");
    // From this walk, button 2 moves to the next screen group and button 4 steps within one.
    press(2, "IP address:", ip);
    press(4, "Hostname:", new String(Files.readAllBytes(new File("/etc/hostname").toPath())).trim());
    press(2, "Current radar:", "sensor0");
    press(4, "Current radar:", "sensor1");
    // The first ten characters of Date.toString(): weekday, month and day.
    press(2, new Date().toString().substring(0, 10), "");
    press(4, "Uptime", "00:00:");
    press(4, "Version", new String(Files.readAllBytes(new File("/opt/dralevan/config/verSR").toPath())).trim());
    press(2, "Disk mounted", "Free ");
    press(4, "Safely remove?", "OK");
    // Back at the values, the radar chosen last, sensor1, shows its 22.
    press(2, "heave =   22 cm", "");
  }
}
