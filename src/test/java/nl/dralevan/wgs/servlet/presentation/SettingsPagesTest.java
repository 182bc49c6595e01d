/*
 * Starts the program once with two radars, distribution, e-mail and servlet modules, then posts
 * forms as a signed-in user and as strangers and checks both the replies and the settings or files
 * that result. Static fields of the e-mail classes are pointed into the install folder by
 * reflection before the modules start, so the files they write can be read back. Tests share one
 * running program, one configurator and one signed-in client, and several change global state such
 * as the default time zone.
 */
package nl.dralevan.wgs.servlet.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.TestWeb;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.distribution.EmailModule;

/**
 * The pages that change settings, served by the running program with a file-reading radar, the
 * distribution and e-mail modules. E-mail's cron and mail server files go to a temporary folder.
 */
public class SettingsPagesTest {
  /**
   * Set twice in setup; the folder from the second configure call is the one the tests read files
   * from.
   */
  private static File installDir;
  private static Configurator configurator;
  private static TestWeb web;

  @BeforeClass
  public static void start() throws Exception {
    installDir = TestProgram.configure(new HashMap<>());
    File radarFile = new File(installDir, "radar.txt");
    Files.writeString(radarFile.toPath(), "time=0;sensor=file;heave=120.5cm;\n");
    Map<String, String> settings = new HashMap<>();
    TestProgram.radar(settings, 0, "file", "DummyDralevanFile", "500", "true");
    settings.put("RadarDriverProperties0", radarFile.getPath());
    settings.put("RadarAdditionalSettings0", "500");
    settings.put("RadarHeight0", "10");
    TestProgram.radar(settings, 1, "sine", "Dummy973", "500", "true");
    settings.put("DistributionModule", "nl.dralevan.wgs.distribution.DistributionModule");
    settings.put("EmailModule", "nl.dralevan.wgs.distribution.EmailModule");
    settings.put("ServicingModule", "nl.dralevan.wgs.servicing.ServletServicingModule");
    installDir = TestProgram.configure(settings);
    // Set before the modules start, so the cron job and mail server files the tests check land
    // under the install folder.
    setStatic(EmailModule.class, "CRONDIR", new File(installDir, "cron.d"));
    setStatic(EmailForm.class, "defaultServerFileName", installDir + "/remotes");
    setStatic(EmailForm.class, "defaultSenderDomainFileName", installDir + "/defaultdomain");
    // The cron job file cron.d/mail_7 is written into this folder.
    new File(installDir, "cron.d").mkdir();
    ModuleManager.initialize();
    ModuleManager.startAllModules();
    configurator = ModuleManager.getConfigurator();
    web = new TestWeb();
  }

  /**
   * field.set with a null owner only works for a static field, and it throws for one that is also
   * final.
   */
  private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /**
   * Takes name, value pairs in turn and URL-encodes only the values, e.g. form("a", "x y") gives
   * "timestamp=…&a=x+y"; an odd count of arguments throws out of bounds.
   */
  private static String form(String... pairs) {
    StringBuilder form = new StringBuilder("timestamp=" + System.currentTimeMillis());
    for (int i = 0; i < pairs.length; i += 2) {
      form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
    }
    return form.toString();
  }

  @Test
  public void radarConfigFormShowsAndSavesTheRadarsSettings() throws Exception {
    String edit = web.page("RadarConfigForm?form=edit&radarconfigformradar=0&timestamp=0");
    // The configured height "10" is shown as 10.0.
    assertTrue(edit, edit.contains("name=\"mountingheight\" maxlength=\"15\" size=\"15\" value=\"10.0\""));
    assertTrue(web.page("RadarConfigForm?form=edit&radarconfigformradar=1&timestamp=0").contains("value=\"sine\""));
    // A session that has not signed in is refused a wrong password.
    String wrong = new TestWeb().post("RadarConfigForm", form("form", "save", "radarconfigformradar", "0", "radarname", "tide",
        "sampleperiod", "250", "heartbeatperiod", "250", "mountingheight", "12.5"), "admin:wrong");
    assertTrue(wrong, wrong.contains("401"));
    // The refused save left the height at its configured value.
    assertEquals("10", configurator.getProperty("RadarHeight0"));
    String saved = web.post("RadarConfigForm", form("form", "save", "radarconfigformradar", "0", "radarname", "tide",
        "sampleperiod", "250", "heartbeatperiod", "250", "mountingheight", "12.5"), TestWeb.USER);
    assertTrue(saved, saved.contains("completed succ"));
    assertEquals("12.5", configurator.getProperty("RadarHeight0"));
    // heartbeatperiod is stored as RadarHeartbeatPeriod0, sampleperiod as RadarAdditionalSettings0
    // and radarname as RadarID0.
    assertEquals("250", configurator.getProperty("RadarHeartbeatPeriod0"));
    assertEquals("250", configurator.getProperty("RadarAdditionalSettings0"));
    assertEquals("tide", configurator.getProperty("RadarID0"));
  }

  @Test
  public void subscriptionFormAddsADistributor() throws Exception {
    // A refused add takes no id, and a refused edit keeps the distributor; the add corrected on the
    // same page, so with its timestamp, is taken.
    String add = form("form", "add", "parameter", "heave", "address", "127.0.0.1", "encoder", "dralevan", "radar", "0");
    // The address without a port is refused with E003.
    assertTrue(web.post("SubscriptionForm", add, TestWeb.USER).contains("E003"));
    // Adds an encoded ":47123" to the same body, keeping its timestamp.
    String saved = web.post("SubscriptionForm", add.replace("address=127.0.0.1&", "address=127.0.0.1%3A47123&"), TestWeb.USER);
    assertTrue(saved, saved.contains("completed succ"));
    assertEquals("127.0.0.1:47123", configurator.getProperty("DistributorAddress0"));
    // Only the corrected add made a distributor.
    assertEquals(1, ModuleManager.getDistributionModule().getDistributors().size());
    assertTrue(web.page("SubscriptionForm").contains("127.0.0.1:47123"));
    // A zero heartbeat is refused, and the checks below show the distributor unchanged.
    assertTrue(web.post("SubscriptionForm", form("form", "update", "edit_id", "0", "parameter", "heave", "address", "127.0.0.1:47123",
        "encoder", "dralevan", "radar", "0", "heartbeat", "0"), TestWeb.USER).contains("must not be zero"));
    assertEquals("127.0.0.1:47123", configurator.getProperty("DistributorAddress0"));
    assertEquals(1, ModuleManager.getDistributionModule().getDistributors().size());
  }

  @Test
  public void emailFormWritesTheMailServerAndACronJob() throws Exception {
    String saved = web.post("EmailForm", form("form", "savesettings", "servername", "mail.example.org", "serverport", "587",
        "authmethod", "login", "username", "wave", "userpassword", "secret", "senderdomain", "example.org"), TestWeb.USER);
    assertTrue(saved, saved.contains("completed succ"));
    // The whole server line is built from the posted fields.
    assertEquals("mail.example.org --port=587 --auth-login --user=wave --pass=secret",
        Files.readString(new File(installDir, "remotes").toPath()));
    assertEquals("example.org", Files.readString(new File(installDir, "defaultdomain").toPath()));
    saved = web.post("EmailForm", form("form", "update", "id", "7", "recipient", "ops@example.org", "day", "2",
        "hour", "6", "minute", "30"), TestWeb.USER);
    assertTrue(saved, saved.contains("completed succ"));
    // Cron fields are minute, hour, day of month, month, day of week, so minute 30, hour 6 and day
    // 2 land in that order; trim drops any line ending.
    assertEquals("30 6 * * 2 root /usr/local/bin/send-mail.sh 'ops@example.org'",
        Files.readString(new File(installDir, "cron.d/mail_7").toPath()).trim());
    assertTrue(web.page("EmailForm?form=subscriptions").contains("ops@example.org"));
  }

  @Test
  public void expertFormSetsTheLoggerAndTimeZone() throws Exception {
    // Expert mode is enabled first, before the expert settings below are posted.
    assertTrue(web.post("ExpertForm", form("expertsetting", "enable"), TestWeb.USER).contains("Expert mode enabled"));
    String saved = web.post("ExpertForm", form("expertsetting", "setlogger", "loglevel", "3", "loggerenabled", "on"), TestWeb.USER);
    assertTrue(saved, saved.contains("completed succ"));
    assertEquals("3", configurator.getProperty("LogLevel"));
    assertEquals("false", configurator.getProperty("LoggerToFileEnabled"));
    // The form takes the zone as its index in getAvailableIDs, not as its ID.
    int amsterdam = Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Europe/Amsterdam");
    saved = web.post("ExpertForm", form("expertsetting", "settimezone", "timezone", String.valueOf(amsterdam)), TestWeb.USER);
    assertTrue(saved, saved.contains("completed succ"));
    assertEquals("Europe/Amsterdam", configurator.getProperty("TimeZone"));
    // The program also changes the JVM default zone, which holds for every later test in this run.
    assertEquals("Europe/Amsterdam", TimeZone.getDefault().getID());
  }

  @Test
  public void uploadsKeepTheFileAndOfferItToTheExpertPage() throws Exception {
    // nanoTime makes the names unique, so files left from other runs do not collide.
    String name = "upload-" + System.nanoTime();
    // These folders are fixed and outside the install folder, so the finally block deletes
    // whatever the uploads wrote.
    File update = new File("/opt/dralevan/tmp/" + name + ".tar");
    File config = new File("/opt/dralevan/usersettings/" + name + ".properties");
    try {
      // A stranger's uploads are refused and nothing is written.
      TestWeb stranger = new TestWeb();
      assertTrue(stranger.upload("UpdateUploadServlet", update.getName(), "update").contains("401"));
      assertTrue(stranger.upload("ConfigUploadServlet", config.getName(), "x").contains("401"));
      assertTrue(!update.exists() && !config.exists());
      // Signed in, an update from outside the upload folder is still refused.
      String reply = web.post("ExpertForm", form("expertsetting", "useupdate", "filename", "/etc/hostname.tar"), TestWeb.USER);
      assertTrue(reply, reply.contains("Invalid filename"));
      reply = web.upload("UpdateUploadServlet", update.getName(), "update");
      // The reply offers the saved path as the filename to install.
      assertTrue(reply, reply.contains("name=\"filename\" value=\"" + update.getPath() + "\""));
      assertEquals("update", Files.readString(update.toPath()));
      assertTrue(stranger.post("ExpertForm", form("expertsetting", "useupdate", "filename", update.getPath()), null).contains("401"));
      // A .zip is refused; its path is still deleted below in case it was written.
      assertTrue(web.upload("UpdateUploadServlet", name + ".zip", "x").contains("Unknown file type"));
      reply = web.upload("ConfigUploadServlet", config.getName(), "LogLevel=1\n");
      assertTrue(reply, reply.contains("Upload completed succ"));
      assertEquals("LogLevel=1\n", Files.readString(config.toPath()));
      // The uploaded settings file is listed for managing.
      assertTrue(web.page("ExpertForm?expertsetting=manageconfig").contains(config.getName()));
    } finally {
      update.delete();
      config.delete();
      new File("/opt/dralevan/tmp/" + name + ".zip").delete();
    }
  }

  @Test
  public void networkAndDateTimeFormsShowTheMachinesSettings() throws Exception {
    File hostname = new File("/etc/hostname");
    // The host name is checked only where the machine has this file.
    if (hostname.exists()) {
      String name = Files.readAllLines(hostname.toPath()).get(0);
      assertTrue(web.page("NetworkForm").contains("name=\"hstname\" size=\"32\" value=\"" + name + "\""));
    }
    String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    // The current year must be the selected one.
    assertTrue(Pattern.compile("selected \\s*value=\"" + year + "\"").matcher(web.page("DateTimeForm")).find());
    // Saving without a sign-in is refused before anything is changed.
    TestWeb stranger = new TestWeb();
    assertTrue(stranger.post("DateTimeForm", form("form", "save", "year", "2000"), null).contains("401"));
    assertTrue(stranger.post("NetworkForm", form("form", "save", "hstname", "x"), null).contains("401"));
  }
}
