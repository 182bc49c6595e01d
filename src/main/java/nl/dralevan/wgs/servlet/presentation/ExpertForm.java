/*
 * Serves the expert-configuration pages of a web interface: doGet picks one handler from the
 * "expertsetting" request parameter, after first checking the "action" and "submit" parameters for
 * a cancel. Each handler either writes an HTML form or applies posted values and writes a result
 * page. Served forms post back to this servlet with a hidden "expertsetting" naming the next step
 * and a hidden "timestamp" of when the form was built. Most setters go through checkFormEntry,
 * which authenticates and refuses the post when ServletUtils.lastModifiedExpertTime is later than
 * that timestamp. Static state is shared by all requests: the sorted time-zone ID array, whose
 * indexes the time-zone form submits, and the two directories that bound which files may be used,
 * removed or installed. Settings go to the ModuleManager configurator and to Logger, TimeStamper,
 * GraphForm or the display module; file work runs external commands and waits for their exit
 * codes.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.display.Display;
import nl.dralevan.wgs.display.DisplayModule;
import nl.dralevan.wgs.servlet.ServletTemplate;

/*
 * This class represents a screen used to change the Expert
 * configuration.
 */
public class ExpertForm extends HttpServlet implements ConfiguratorStrings {

  /**
   * Written out by helpExpertForm, which doGet uses for any expertsetting value it does not
   * recognise.
   */
  private static String helpText = "Not yet implemented!";

  /**
   * Filled once from the JVM and sorted in place by configureTimeZoneForm. A position in this
   * array is what the time-zone form submits, and setTimeZoneForm turns that index back into an
   * ID, so both methods must see the same order.
   */
  private static String[] timeZones = java.util.TimeZone.getAvailableIDs();

  /**
   * Set by configureTimeZoneForm after the first sort, so later renderings skip Arrays.sort and
   * keep the same index order.
   */
  private static boolean timeZonesSorted = false;

  /**
   * Folder for stored configuration copies. manageConfigForm lists it, saveConfigForm copies into
   * it, and isInUserDir bounds the names that useConfigForm and removeConfigForm accept.
   */
  private static String userDir = "/opt/dralevan/usersettings";
  /**
   * Only update files whose canonical path lies below this folder are installed by useUpdateForm.
   */
  private static String updateDir = "/opt/dralevan/tmp";

  public void doPost(javax.servlet.http.HttpServletRequest req,
                     javax.servlet.http.HttpServletResponse resp)
      throws javax.servlet.ServletException, java.io.IOException {

    // Posted forms and plain GET requests go through the same dispatch; every form in this class
    // uses method POST.
    doGet(req, resp);

  }

  public void doGet(javax.servlet.http.HttpServletRequest req,
                    javax.servlet.http.HttpServletResponse resp)
      throws javax.servlet.ServletException, java.io.IOException {

    // Raw parameter values are logged before dispatch, so the log shows which branch a request
    // should take.
    Logger.log("expertsetting:" + req.getParameter("expertsetting"));
    Logger.log("action:" + req.getParameter("action"));

    // Take care of cancel.
    if (req.getParameter("action") != null
        && req.getParameter("action").equalsIgnoreCase("Cancel")) {
      Logger.log("Action was cancelled");
      // The "action" value is compared ignoring case, so "cancel" and "CANCEL" also return to the
      // main form.
      settingsForm(req, resp);
    }

    // Take care of first entry.
    else if (req.getParameter("expertsetting") == null) {
      Logger.log("First time in this form");
      // Reached when no expertsetting is posted. This test must stay ahead of the equals tests
      // below, because they call equals on the parameter and would throw on null.
      settingsForm(req, resp);
    }

    // Take care of explicit entry.
    else if (req.getParameter("expertsetting").equals("init")) {
      Logger.log("First time in this form");
      // "init" is the hidden value posted by the OK button of successResponse and by the default
      // of successAndRebootResponse.
      settingsForm(req, resp);
    }

    // Take care of explicit cancel.
    else if (req.getParameter("submit") != null
             && req.getParameter("submit").equals("Cancel")) {
      Logger.log("Action was cancelled");
      // The timezone, logger, plotting and LCD forms name both their buttons "submit". A post with
      // expertsetting=setlogger and submit=Cancel matches here first, so no setting is changed;
      // moving this test below the setter branches would apply the form on Cancel.
      settingsForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("enable")) {
      Logger.log("Enable expert mode");
      // Sent by the enable and disable buttons of settingsForm through the klik script.
      enableExpertMode(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("disable")) {
      Logger.log("Disable expert mode");
      disableExpertMode(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("configuretimezone")) {
      Logger.log("Configure timezone");
      // Shows the selection list; the list then posts "settimezone" handled in the next branch.
      configureTimeZoneForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("settimezone")) {
      Logger.log("Setting timezone");
      // The "timezone" parameter holds an index into timeZones, not a zone ID.
      setTimeZoneForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("configurelogger")) {
      Logger.log("Configure logger");
      // The logger form posts back "setlogger" with the level, checkboxes and target fields.
      configureLoggerForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("setlogger")) {
      Logger.log("Setting logger");
      // Writes level, enabled flag, file target and UDP target, then shows the success page.
      setLoggerForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("success")) {
      Logger.log("Success!!!");
      // Lets a link or form show the generic success page directly.
      successResponse(req, resp);
    }

    // Take care of explicit cancel.
    else if (req.getParameter("expertsetting").equals("Cancel")) {
      Logger.log("Cancelled");
      // manageConfigForm's hidden expertsetting defaults to "Cancel", and the Cancel button of
      // successAndRebootResponse sets this value through klik, so both return to the main form
      // here.
      settingsForm(req, resp);
    }

    // Take care of explicit reboot.
    else if (req.getParameter("expertsetting").equals("Reboot")) {
      Logger.log("Reboot");
      // Sent by the Reboot buttons of settingsForm and successAndRebootResponse.
      ServletUtils.reboot(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("manageupdates")) {
      Logger.log("Manage updates");
      // The page built here posts its upload to a different servlet, not back to this one.
      manageUpdatesForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("useupdate")) {
      Logger.log("Apply update file");
      // The file is taken from the "filename" parameter as a full path, not as a name under
      // updateDir.
      useUpdateForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("manageconfig")) {
      Logger.log("Manage config files");
      // The config page posts savecurrent, useconfig, removeconfig or uploadconfig through klik.
      manageConfigForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("savecurrent")) {
      Logger.log("Saving current config file");
      // Copies the active properties file into userDir under a time-stamped name.
      saveConfigForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("removeconfig")) {
      Logger.log("removing config file");
      // The file to delete comes from the "configs" select of the config page.
      removeConfigForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("uploadconfig")) {
      Logger.log("Upload config file");
      // Shows the upload page, whose form posts to the config upload servlet.
      uploadConfigForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("useconfig")) {
      Logger.log("Use config file");
      // Copies a stored file over the active configuration and then offers a reboot.
      useConfigForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("configureplotting")) {
      Logger.log("Configure plotting");
      // The plotting form posts back "setplotting" with the point limit.
      configurePlottingForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("setplotting")) {
      Logger.log("Setting plotting");
      // The point limit goes to GraphForm, not to the configurator.
      setPlottingForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("configurelcd")) {
      Logger.log("Configure lcd");
      // The LCD form posts back "setlcd" with the text to show.
      configureLCDForm(req, resp);
    }

    else if (req.getParameter("expertsetting").equals("setlcd")) {
      Logger.log("Setting lcd");
      // The text is broadcast through the display module.
      setLCDForm(req, resp);
    }

    // The default.
    else {
      // Any unmatched expertsetting, including the literal text "null" that settingsForm puts in
      // its hidden field, ends up on the help page.
      helpExpertForm(req, resp);
    }

    // Every handler returns here, including those that stop early, so each request logs this line
    // once.
    Logger.log("Done.");

  }

  /**
   * Clears the session flag that settingsForm reads. Unlike enableExpertMode, a missing session
   * yields an error page instead of the main form.
   */
  public void disableExpertMode(javax.servlet.http.HttpServletRequest req,
                                javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    Logger.log("Disabling expert mode ...");

    // Check authentication.
    if (!ServletUtils.authenticate(req, resp)) {
      // Stops here when authentication fails; no session attribute is touched.
      return;
    }

    HttpSession session = ServletUtils.getSession(req);
    if (session != null) {
      // Stored as the string "false"; settingsForm enables expert rows only for the exact string
      // "true".
      session.setAttribute("expertmode", "false");
      settingsForm(req, resp);
    }
    else {
      ServletUtils.errorResponse(req, resp, "No session");
    }

  }

  /**
   * Sets the session flag that makes settingsForm show the expert rows.
   */
  public void enableExpertMode(javax.servlet.http.HttpServletRequest req,
                               javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    Logger.log("Enabling expert mode ...");

    // Check authentication.
    if (!ServletUtils.authenticate(req, resp)) {
      return;
    }

    HttpSession session = ServletUtils.getSession(req);
    if (session != null) {
      // Without a session the flag cannot be stored, but the main form below is still drawn, and
      // it then shows expert mode as disabled.
      session.setAttribute("expertmode", "true");
    }

    settingsForm(req, resp);
  }

  /**
   * Builds the main page. Expert mode is read from the session string attribute "expertmode"; with
   * no session, no attribute, or any value but "true", only the enable row is drawn. Each button
   * calls klik, which writes its action into the hidden expertsetting field and submits, so every
   * choice goes back through doGet.
   */
  public void settingsForm(javax.servlet.http.HttpServletRequest req,
                           javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    // The milliseconds since the epoch go into the hidden timestamp field; checkFormEntry later
    // compares them with ServletUtils.lastModifiedExpertTime.
    long timestamp = (new Date()).getTime();
    Logger.log("Timestamp entering expert settings:" + new Date(timestamp));

    boolean expertmode = false;
    HttpSession session = ServletUtils.getSession(req);
    if (session != null) {
      String expertmodestr = (String) session.getAttribute("expertmode");
      if (expertmodestr != null) {
        // Exact match only: "TRUE" or "yes" would leave expert mode off.
        expertmode = expertmodestr.equals("true");
      }
    }

    resp.setContentType("text/html");

    PrintWriter out = resp.getWriter();

    ServletTemplate.addHeaderAndBodyStart(out, "Expert configuration");
    ServletTemplate.addSubtitle(out, "Expert configuration");

    // This javascript code is used in order to fill a request parameter with
    // the name of
    // the button that has been pushed.
    out.println("<script language=\"javascript\" type=\"text/javascript\">");
    out.println("function klik( actionstring ) {");
    // klik overwrites the hidden field with the button's action, for example "manageconfig",
    // before submitting the form.
    out.println("   document.ExpertForm.expertsetting.value=actionstring");
    out.println("   document.ExpertForm.submit()");
    out.println("}");
    out.println("</script>");

    out.println("<form method=\"POST\" action="
                + "\"/nl.dralevan.wgs.servlet.presentation.ExpertForm\" "
                + "name=\"ExpertForm\" >");
    // The text "null" is a real string, not a missing parameter, so a submit that bypasses klik
    // does not hit doGet's first-entry branch.
    out.println("<input type=\"hidden\" name=\"expertsetting\" value=\"null\">");
    out.println("<input type=\"hidden\" name=\"timestamp\" value=\""
                + timestamp + "\">");
    out.println("<table border=\"0\">");
    out.println("<tbody>");

    out.println("<tr>");
    if (expertmode) {
      out
          .println("<td style=\"text-align: left; vertical-align: top;\">Expert mode enabled</td> ");
      out
          .println("<td><input onClick=\"klik('disable')\" value=\"disable\" align=\"middle\" type=\"button\" ></td>");
    }
    else {
      out
          .println("<td style=\"text-align: left; vertical-align: top;\">Expert mode disabled</td> ");
      out
          .println("<td><input onClick=\"klik('enable')\" value=\"enable\" align=\"middle\" type=\"button\" ></td>");
    }
    out.println("</tr>");

    // The remaining rows exist only in expert mode; with it off, only the enable button can post
    // from this page.
    if (expertmode) {
      out.println("<tr>");
      out
          .println("<td style=\"text-align: right; vertical-align: top;\">Manage config files</td> ");
      out
          .println("<td><input onClick=\"klik('manageconfig')\" value=\"OK\" align=\"middle\" type=\"button\" ></td>");
      out.println("</tr>");

      out.println("<tr>");
      out
          .println("<td style=\"text-align: right; vertical-align: top;\">Manage updates</td> ");
      out
          .println("<td><input onClick=\"klik('manageupdates')\" value=\"OK\" align=\"middle\" type=\"button\" ></td>");
      out.println("</tr>");

      out.println("<tr>");
      out
          .println("<td style=\"text-align: right; vertical-align: top;\">Set time zone</td> ");
      out
          .println("<td><input onClick=\"klik('configuretimezone')\" value=\"OK\" align=\"middle\" type=\"button\" ></td>");
      out.println("</tr>");

      out.println("<tr>");
      out
          .println("<td style=\"text-align: right; vertical-align: top;\">Configure Logger</td> ");
      out
          .println("<td><input onClick=\"klik('configurelogger')\" value=\"OK\" align=\"middle\" type=\"button\" ></td>");
      out.println("</tr>");

      out.println("<tr>");
      out
          .println("<td style=\"text-align: right; vertical-align: top;\">Configure plotting</td> ");
      out
          .println("<td><input onClick=\"klik('configureplotting')\" value=\"OK\" align=\"middle\" type=\"button\" ></td>");
      out.println("</tr>");

      out.println("<tr>");
      out
          .println("<td style=\"text-align: right; vertical-align: top;\">Configure LCD</td> ");
      out
          .println("<td><input onClick=\"klik('configurelcd')\" value=\"OK\" align=\"middle\" type=\"button\" ></td>");
      out.println("</tr>");

      out.println("<tr>");
      out.println("<td>");
      // This button navigates to the relative address "ssh" instead of posting the form, so it
      // bypasses doGet.
      out.print("<input onClick=\"document.location=\'ssh\';\" "
                + "value=\"Get login prompt\" align=\"middle\" type=\"button\" ");
      out.println(">");
      out.println("</td>");
      out.println("</tr>");

      out.println("<tr><td><br></td></tr>");
      out.println("<tr>");
      out.println("<td>");
      out
          .println("<input onClick=\"klik('Reboot')\" value=\"Reboot\" align=\"middle\" type=\"button\" > ");
      out.println("</td>");
      out.println("</tr>");
    }
    out.println("</tbody>");
    out.println("</table>");
    out.println("</form>");

    ServletTemplate.addFooterAndBodyEnd(out);

    // Closing the writer ends the response; nothing may be written after this.
    out.close();

  }

  /**
   * Renders a select of all time-zone IDs with the current zone preselected; its submit posts
   * expertsetting=settimezone plus the chosen index.
   */
  public void configureTimeZoneForm(javax.servlet.http.HttpServletRequest req,
                                    javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    long timestamp = (new Date()).getTime();

    resp.setContentType("text/html");

    PrintWriter out = resp.getWriter();

    ServletTemplate.addHeaderAndBodyStart(out, "Configure Time Zone");
    ServletTemplate.addSubtitle(out, "Configure Time Zone");

    // Get the current timezone.
    String curTimeZone = TimeStamper.getTimeZone().getID();
    Logger.log("Timezone=" + curTimeZone);

    out.println("<form method=\"POST\" action="
                + "\"/nl.dralevan.wgs.servlet.presentation.ExpertForm\" "
                + "name=\"ExpertForm\">");
    out.println("<input type=\"hidden\" name=\"expertsetting\" "
                + "value=\"settimezone\">");
    out.println("<input type=\"hidden\" name=\"timestamp\" value=\""
                + timestamp + "\">");
    out.println("<table border=\"0\">");
    out.println("<tbody>");

    out.println("<tr>");
    // Sorting must happen before the loop writes indexes. The array is shared, so after the first
    // call every rendering and every setTimeZoneForm lookup uses the same sorted order.
    if (!timeZonesSorted) {
      Arrays.sort(timeZones);
      timeZonesSorted = true;
    }
    out
        .println("<td style=\"text-align: right; vertical-align: top;\">Time zone:</td> ");
    out.println("<td> <select size=\"1\" name=\"timezone\">");
    // Option values are array indexes: if an ID sits at index 5, choosing it posts timezone=5 and
    // setTimeZoneForm reads timeZones[5].
    for (int t = 0; t < timeZones.length; t++) {
      out.println("<option ");
      // If the current ID is not in the list, no option is marked and the browser shows the first
      // one.
      if (timeZones[t].equals(curTimeZone)) {
        out.println("selected ");
      }
      out.println("value=\"" + t + "\">" + timeZones[t] + "</option>");
    }
    out.println("</select>");
    out.println("</td>");
    out.println("</tr>");

    out.println("<tr><td><br></td></tr>");
    out.println("<tr>");
    out.println("<td></td><td></td><td>");
    // Both buttons share the name "submit", so doGet sees "OK" or "Cancel" and treats Cancel
    // before the settimezone branch.
    out
        .println("<input name=\"submit\" value=\"OK\" align=\"middle\" type=\"submit\" > ");
    out
        .println("<input name=\"submit\" value=\"Cancel\" align=\"middle\" type=\"submit\" > ");
    out.println("</td>");
    out.println("</tr>");
    out.println("</tbody>");
    out.println("</table>");
    out.println("</form>");

    ServletTemplate.addFooterAndBodyEnd(out);

    out.close();

  }

  /**
   * Applies the posted logger form after checkFormEntry passes. The level and enabled flag change
   * only when they differ from the stored properties, while the file and UDP targets are written
   * on every post. Each new value goes both to the configurator and to the live Logger.
   */
  public void setLoggerForm(javax.servlet.http.HttpServletRequest req,
                            javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    String loglevelstr;
    String loggerenabledstr;

    // Returns when authentication fails or another change is newer than this form's timestamp;
    // nothing is changed in that case.
    if (!checkFormEntry(req, resp)) {
      return;
    }

    Configurator configurator = ModuleManager.getConfigurator();

    loglevelstr = req.getParameter("loglevel");
    // HTML sends a checkbox only when it is checked, so a null parameter here means unchecked.
    loggerenabledstr = req.getParameter("loggerenabled");

    String logtofile = req.getParameter("logfile");
    String enableCheckFile = req.getParameter("loggertofileenabled");

    String logAddress = req.getParameter("logaddress");
    String enableCheckAdress = req.getParameter("loggertoudpenabled");

    // Check enabled.
    boolean enabled;
    if (loggerenabledstr == null) {
      enabled = false;
    }
    else {
      enabled = true;
    }

    // Check logfile enabled.
    boolean logtofileenabled;
    if (enableCheckFile == null) {
      logtofileenabled = false;
    }
    else {
      logtofileenabled = true;
    }

    // Check udp enabled.
    boolean logtoudpenabled;
    if (enableCheckAdress == null) {
      logtoudpenabled = false;
    }
    else {
      logtoudpenabled = true;
    }

    // Last modifification by the user should be later than the last
    // modification
    // as experienced at the last time the calling form was served.
    ServletUtils.lastModifiedExpertTime = new Date().getTime();

    int newloglevel;

    try {
      // A missing or non-numeric level, such as "" or "x", ends with an error page before any
      // property is written.
      newloglevel = Integer.parseInt(loglevelstr);
    }
    catch (Exception exception) {
      ServletUtils.errorResponse(req, resp, "Invalid log level: " + loglevelstr);
      return;
    }

    // Compare loglevel to current.
    if (!loglevelstr.equals(configurator.getProperty("LogLevel"))) {
      configurator.setProperty("LogLevel", "" + newloglevel);
      Logger.setLogLevel(newloglevel);
    }

    // Compare enabled to current.
    if (!(enabled == (Boolean.valueOf(configurator
        .getProperty("LoggerEnabled")).booleanValue()))) {

      // Boolean.valueOf reads a missing or non-"true" property as false, so the flag is written
      // whenever the checkbox state differs from that reading.
      configurator.setProperty("LoggerEnabled", "" + enabled);
      Logger.setEnabled(enabled);
    }

    // Set file.
    if (logtofileenabled == false) {
      // One property holds both facts: the file name when file logging is on, or the text "false"
      // when it is off. configureLoggerForm decodes it the same way.
      logtofile = "false";
    }
    configurator.setProperty("LoggerToFileEnabled", logtofile);
    Logger.setFileLogEnabled(logtofile);

    // Set address
    if (logtoudpenabled == false) {
      // The UDP target uses the same encoding: an address when enabled, "false" when disabled.
      logAddress = "false";
    }
    configurator.setProperty("LoggerToUDPEnabled", logAddress);
    Logger.setUDPLogEnabled(logAddress);

    // Set the last modified by expert time to now.
    ServletUtils.lastModifiedExpertTime = new Date().getTime();

    // The success page's OK button posts "init", which returns to the main form.
    successResponse(req, resp);

  }

  /**
   * Applies the posted point limit to GraphForm after checkFormEntry passes; this method writes
   * nothing to the configurator.
   */
  public void setPlottingForm(javax.servlet.http.HttpServletRequest req,
                              javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    String maxpointsstr;

    if (!checkFormEntry(req, resp)) {
      return;
    }

    maxpointsstr = req.getParameter("maxpoints");

    // Last modifification by the user should be later than the last
    // modification
    // as experienced at the last time the calling form was served.
    ServletUtils.lastModifiedExpertTime = new Date().getTime();

    // It is assumed that this parameter is set directly in the
    // the GraphForm...
    try {
      // Long.parseLong turns "1000" into 1000; "", "abc" or a missing field throw, and so does
      // anything GraphForm itself throws, all ending on the E019 error page.
      GraphForm.setMaxNrPoints(Long.parseLong(maxpointsstr));
    }
    catch (Exception exception) {
      ServletUtils.errorResponse(req, resp, "Invalid number of points (E019): "
                                            + maxpointsstr);
      return;
    }

    // Set the last modified by expert time to now.
    ServletUtils.lastModifiedExpertTime = new Date().getTime();

    successResponse(req, resp);

  }

  /**
   * Maps the posted index to a zone ID, stores that ID as the TimeZone property and reinitialises
   * TimeStamper from the configurator so the new zone takes effect.
   */
  public void setTimeZoneForm(javax.servlet.http.HttpServletRequest req,
                              javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    String timezonestr;

    if (!checkFormEntry(req, resp)) {
      return;
    }

    Configurator configurator = ModuleManager.getConfigurator();

    timezonestr = req.getParameter("timezone");
    // The value is the index written by configureTimeZoneForm, so it relies on the array already
    // being in that sorted order.
    int timezoneindex = Integer.parseInt(timezonestr);

    if (timezoneindex < 0 || timezoneindex >= timeZones.length) {
      // An index outside the array ends the request here with no change and no page written by
      // this method.
      return;
    }

    // Last modifification by the user should be later than the last
    // modification
    // as experienced at the last time the calling form was served.
    ServletUtils.lastModifiedExpertTime = new Date().getTime();

    // Compare timezoneindex to current.
    if (!timezonestr.equals(configurator
        .getProperty("TimeZone"))) {

      // The property receives the zone ID string, not the index.
      configurator.setProperty("TimeZone",
                               timeZones[timezoneindex]);
      // Reloads the default zone from the configurator just updated, so timestamps use the new
      // zone at once.
      TimeStamper.initializeDefaultTimeZone(configurator);
    }

    // Set the last modified by expert time to now.
    ServletUtils.lastModifiedExpertTime = new Date().getTime();

    successResponse(req, resp);

  }

  /**
   * Copies a file chosen from userDir over the active properties file, whose location comes from
   * the "wgs.properties" system property read as a URL. The copy runs as an external cp, and only
   * exit code 0 leads to the reboot page.
   */
  public void useConfigForm(javax.servlet.http.HttpServletRequest req,
                            javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    Process process = null;
    int status = -1;

    // Check authentication.
    if (!ServletUtils.authenticate(req, resp)) {
      return;
    }

    // The name comes from the "configs" select of manageConfigForm and is a bare file name.
    String filename = req.getParameter("configs");
    Logger.log(filename);
    if (filename == null) {
      Logger.log("Null filename");
      ServletUtils.errorResponse(req, resp, "Null filename");
      return;
    }
    // Canonical resolution refuses names that leave the folder: "../other" resolves outside
    // userDir, and an empty name resolves to userDir itself, which also fails the prefix test.
    if (!isInUserDir(new File(userDir + File.separator + filename))) {
      Logger.log("Invalid filename");
      ServletUtils.errorResponse(req, resp, "Invalid filename");
      return;
    }

    try {

      String configproperty = System.getProperty("wgs.properties");
      // getFile keeps only the path part of the URL, dropping the "file:" scheme, so cp receives a
      // plain path.
      URL configUrl = new URL(configproperty);

      String source = userDir + File.separator + filename;
      String target = configUrl.getFile();

      String command = "cp " + source + " " + target;
      Logger.log("Command:" + command);

      // Pass the arguments separately so the file name is never split up.
      process = Runtime.getRuntime().exec(new String[] { "cp", source, target });
      boolean finished = false;
      while (finished == false) {
        try {
          // waitFor returns cp's exit code; 0 means the file was copied.
          status = process.waitFor();
          finished = true;
        }
        catch (InterruptedException exception) {
          Thread.currentThread().interrupt();
        }
      }

      // It may be that streams associated with the process still exist even if
      // the process itself has already ended (all data on output streams may
      // not have
      // been consumed). The exist method assumes that these streams have been
      // dealt with.
      // So make sure they are closed.
      if (process != null) {
        try {
          // The streams may have already been closed.
          process.getInputStream().close();
          process.getOutputStream().close();
          process.getErrorStream().close();

        }
        catch (IOException exception) {
          // This does not really matter.
          Logger.log("Exception closing streams: " + exception);
        }
      }

      Logger.log("Status copying:" + status);

    }

    catch (Exception exception) {
      Logger.log("Exception during file copy:" + exception.getMessage());
      exception.printStackTrace();
      ServletUtils.errorResponse(req, resp, "Error copying uploaded file "
                                            + exception.getMessage());
    }

    // status stays -1 when exec or the URL setup throws, so only a real exit code of 0 reaches the
    // success branch. The new configuration takes effect after a restart, hence the page offering
    // a reboot.
    if (status == 0) {
      successAndRebootResponse(req, resp);
    }
    else {
      Logger.log("Error during file copy:" + status);
      ServletUtils.errorResponse(req, resp, "Error copying uploaded file " + status);
      return;
    }

  }

  /**
   * Deletes a stored configuration. status starts at -1 and becomes 0 only when the name is
   * present, resolves inside userDir and File.delete returns true; a null name, a path outside the
   * folder, or a file already gone all end on "Error removing file -1".
   */
  public void removeConfigForm(javax.servlet.http.HttpServletRequest req,
                               javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    int status = -1;

    // Check authentication.
    if (!ServletUtils.authenticate(req, resp)) {
      return;
    }

    String filename = req.getParameter("configs");
    Logger.log(filename);
    if (filename == null) {
      status = -1;
    }
    else {
      File file = new File(userDir + File.separator + filename);
      if (isInUserDir(file)) {
        boolean removed = file.delete();
        if (removed) {
          status = 0;
        }
      }

    }

    if (status == 0) {
      successResponse(req, resp);
    }
    else {
      Logger.log("Error removing file:" + status);
      ServletUtils.errorResponse(req, resp, "Error removing file " + status);
      return;
    }

  }

  /**
   * Installs an uploaded update by its extension: ".deb" runs installdpkg and ".tar" runs
   * unpacktar, each with the path as its only argument. Checks run in order (inside updateDir,
   * exists, readable), and the first failure sets errorMessage while status stays -1. Only an exit
   * code of 0 from the helper gives the success page.
   */
  public void useUpdateForm(javax.servlet.http.HttpServletRequest req,
                            javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    Process process = null;
    int status = -1;

    String errorMessage = "";

    // Check authentication.
    if (!ServletUtils.authenticate(req, resp)) {
      return;
    }

    String filename = req.getParameter("filename");
    Logger.log("Applying update " + filename);

    // Check file: only an upload in the update folder is applied.
    File file = filename == null ? null : new File(filename);
    if (file == null || !isInDir(file, updateDir)) {
      errorMessage = "Invalid filename";
    }

    else if (!file.exists()) {
      errorMessage = "File does not exist";
    }

    else if (!file.canRead()) {
      errorMessage = "File unreadable";
    }

    else {

      // Get the extension.
      String extension = "";
      // The extension is the text after the last dot, taken only when that dot follows the last
      // separator. For a path ending in /pkg.v2.deb this gives "deb". A name with no dot gives
      // lastIndexOf -1, which is not greater than the separator index, so the extension stays
      // empty.
      int extensionpos = filename.lastIndexOf('.');
      int slashindex = filename.lastIndexOf(File.separator);
      if (extensionpos > slashindex) {
        extension = filename.substring(extensionpos + 1);
      }

      // The comparison is case-sensitive, so "PKG.DEB" falls to the unknown-type branch.
      if (extension.equals("deb")) {
        Logger.log("A debian package");

        try {

          String command = "installdpkg " + filename;
          Logger.log("Command:" + command);

          // Passing an array keeps the path as one argument even if it contains spaces.
          process = Runtime.getRuntime().exec(new String[] { "installdpkg", filename });
          boolean finished = false;
          while (finished == false) {
            try {
              status = process.waitFor();
              finished = true;
            }
            catch (InterruptedException exception) {
              Thread.currentThread().interrupt();
            }
          }

          // It may be that streams associated with the process still exist
          // even if
          // the process itself has already ended (all data on output streams
          // may
          // not have
          // been consumed). The exist method assumes that these streams have
          // been
          // dealt with.
          // So make sure they are closed.
          if (process != null) {
            try {
              // The streams may have already been closed.
              process.getInputStream().close();
              process.getOutputStream().close();
              process.getErrorStream().close();

            }
            catch (IOException exception) {
              // This does not really matter.
              Logger.log("Exception closing streams: " + exception);
            }
          }
          // A nonzero exit code is only logged here; status keeps that code, so the check below
          // still picks the error page.
          if (status != 0) {
            Logger.log("Dpkg status: " + status);
          }

        }

        catch (Exception exception) {
          Logger.log("Dpkg error:" + exception);

          // The exception message becomes the text shown after "Error applying update: ".
          errorMessage = exception.getMessage();
        }

      }

      else if (extension.equals("tar")) {
        Logger.log("A tar file");

        try {

          String command = "unpacktar " + filename;
          Logger.log("Command:" + command);

          // Same call pattern as the .deb branch, with unpacktar as the helper.
          process = Runtime.getRuntime().exec(new String[] { "unpacktar", filename });
          boolean finished = false;
          while (finished == false) {
            try {
              status = process.waitFor();
              finished = true;
            }
            catch (InterruptedException exception) {
              Thread.currentThread().interrupt();
            }
          }

          // It may be that streams associated with the process still exist
          // even if
          // the process itself has already ended (all data on output streams
          // may
          // not have
          // been consumed). The exist method assumes that these streams have
          // been
          // dealt with.
          // So make sure they are closed.
          if (process != null) {
            try {
              // The streams may have already been closed.
              process.getInputStream().close();
              process.getOutputStream().close();
              process.getErrorStream().close();

            }
            catch (IOException exception) {
              // This does not really matter.
              Logger.log("Exception closing streams: " + exception);
            }
          }
          // As with installdpkg, the exit code stays in status and decides the page below.
          if (status != 0) {
            Logger.log("Tar status: " + status);
          }

        }

        catch (Exception exception) {
          Logger.log("Tar error:" + exception);

          errorMessage = exception.getMessage();
        }

      }
      else {
        Logger.log("Unknown file type");
        errorMessage = "Unknown file type";
      }
    }

    // 0 comes only from a helper that ran and exited successfully; every check failure or
    // exception leaves -1.
    if (status == 0) {
      successResponse(req, resp);
    }
    else {
      Logger.log("Error applying update: " + errorMessage);
      ServletUtils.errorResponse(req, resp, "Error applying update: " + errorMessage);
    }

  }

  /**
   * Copies the active properties file into userDir under the name wgs.properties.<date>-<time>,
   * using an external cp, and reports success only for exit code 0.
   */
  public void saveConfigForm(javax.servlet.http.HttpServletRequest req,
                             javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    Process process = null;
    int status = -1;

    try {
      // In this pattern hh is the 12-hour field, so a save at 14:05:09 gets the time part 020509.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-hhmmss");
      String savedFile = userDir + File.separator + "wgs.properties."
                         + sdf.format(new Date());
      String configproperty = System.getProperty("wgs.properties");
      URL configUrl = new URL(configproperty);
      try {

        String command = "cp " + configUrl.getFile() + " " + savedFile;
        // The full command is logged so a failed copy can be traced from the log.
        Logger.log("Command:" + command);

        process = Runtime.getRuntime().exec(command);
        boolean finished = false;
        while (finished == false) {
          try {
            status = process.waitFor();
            finished = true;
          }
          catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
          }
        }

        // It may be that streams associated with the process still exist even
        // if
        // the process itself has already ended (all data on output streams may
        // not have
        // been consumed). The exist method assumes that these streams have been
        // dealt with.
        // So make sure they are closed.
        if (process != null) {
          try {
            // The streams may have already been closed.
            process.getInputStream().close();
            process.getOutputStream().close();
            process.getErrorStream().close();

          }
          catch (IOException exception) {
            // This does not really matter.
            Logger.log("Exception closing streams: " + exception);
          }
        }

      }

      catch (Exception exception) {
        // A failure to start or wait for cp is only logged; status stays -1 and the error page
        // below is chosen.
        Logger.log("Error backing up current file: " + exception);
      }

      Logger.log("Status copying:" + status);

    }

    catch (Exception exception) {
      Logger.log("Exception during file copy:" + exception.getMessage());
      exception.printStackTrace();
      ServletUtils.errorResponse(req, resp, "Error saving current file "
                                            + exception.getMessage());
    }

    // status is 0 only when cp ran and exited with 0.
    if (status == 0) {
      successResponse(req, resp);
    }
    else {
      Logger.log("Error during file copy:" + status);
      ServletUtils.errorResponse(req, resp, "Error copying uploaded file " + status);
      return;
    }

  }

  /**
   * Renders a multipart upload form that posts to UpdateUploadServlet, not to this servlet, so its
   * OK and Cancel buttons are handled there. The served timestamp is sent along as a hidden field.
   */
  public void manageUpdatesForm(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {

    long timestamp = (new Date()).getTime();
    Logger.log("Timestamp entering expert settings:" + new Date(timestamp));

    resp.setContentType("text/html");

    PrintWriter out = resp.getWriter();

    ServletTemplate.addHeaderAndBodyStart(out, "Manage Updates");
    ServletTemplate.addSubtitle(out, "Manage Updates");

    out
        .println("<form enctype=\"multipart/form-data\" method=\"POST\" action="
                 + "\"/nl.dralevan.wgs.servlet.presentation.UpdateUploadServlet\" "
                 + "name=\"ExpertForm\">");
    out.println("<input type=\"hidden\" name=\"timestamp\" value=\""
                + timestamp + "\">");
    out.println("<table border=\"0\">");
    out.println("<tbody>");

    out.println("<tr>");
    out
        .println("<td style=\"text-align: right; vertical-align: top;\">Upload update:</td> ");
    // The file input is named "filename", the same name useUpdateForm reads.
    out.println("<td><input name='filename' type='file'></td>");
    out.println("</tr>");

    out.println("<tr><td><br></td></tr>");
    out.println("<tr>");
    out.println("<td></td><td></td><td>");
    out
        .println("<input name=\"submit\" value=\"OK\" align=\"middle\" type=\"submit\" > ");
    out
        .println("<input name=\"submit\" value=\"Cancel\" align=\"middle\" type=\"submit\" > ");
    out.println("</td>");
    out.println("</tr>");
    out.println("</tbody>");
    out.println("</table>");

    ServletTemplate.addFooterAndBodyEnd(out);

    out.close();

  }

  /**
   * Renders a multipart upload form that posts to ConfigUploadServlet. Its buttons carry distinct
   * names, okupload and cancelupload, so the receiving servlet can tell OK from Cancel by which
   * parameter is present.
   */
  public void uploadConfigForm(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {

    long timestamp = (new Date()).getTime();
    Logger.log("Timestamp entering expert settings:" + new Date(timestamp));

    resp.setContentType("text/html");

    PrintWriter out = resp.getWriter();

    ServletTemplate.addHeaderAndBodyStart(out, "Upload Config");
    ServletTemplate.addSubtitle(out, "Upload Config");

    out
        .println("<form enctype=\"multipart/form-data\" method=\"POST\" action="
                 + "\"/nl.dralevan.wgs.servlet.presentation.ConfigUploadServlet\" "
                 + "name=\"ExpertForm\">");
    out.println("<input type=\"hidden\" name=\"expertsetting\" value=\"aap\">");
    out.println("<input type=\"hidden\" name=\"timestamp\" value=\""
                + timestamp + "\">");
    out.println("<table border=\"0\">");
    out.println("<tbody>");

    out.println("<tr>");
    out
        .println("<td style=\"text-align: right; vertical-align: top;\">Upload config file:</td> ");
    out.println("<td><input name='filename' type='file'></td>");
    out.println("</tr>");

    out.println("<tr><td><br></td></tr>");
    out.println("<tr>");
    out.println("<td></td><td></td><td>");
    out
        .println("<input name=\"okupload\" value=\"OK\" align=\"middle\" type=\"submit\" > ");
    out
        .println("<input name=\"cancelupload\" value=\"Cancel\" align=\"middle\" type=\"submit\" > ");
    out.println("</td>");
    out.println("</tr>");
    out.println("</tbody>");
    out.println("</table>");

    ServletTemplate.addFooterAndBodyEnd(out);

    out.close();

  }

  /**
   * Renders the configuration page: view the active file, store a copy, pick a stored file to use
   * or remove, or go to the upload page. All controls share one form, so the selected "configs"
   * option is posted with whichever klik button is pressed. The hidden expertsetting defaults to
   * "Cancel", and klik overwrites it with savecurrent, useconfig, removeconfig or uploadconfig.
   */
  public void manageConfigForm(javax.servlet.http.HttpServletRequest req,
                               javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    long timestamp = (new Date()).getTime();
    Logger.log("Timestamp entering expert settings:" + new Date(timestamp));

    resp.setContentType("text/html");

    PrintWriter out = resp.getWriter();

    ServletTemplate.addHeaderAndBodyStart(out, "Manage Config");
    ServletTemplate.addSubtitle(out, "Manage Config");

    // This javascript code is used in order to fill a request parameter with
    // the name of
    // the button that has been pushed.
    out.println("<script language=\"javascript\" type=\"text/javascript\">");
    out.println("function klik( actionstring ) {");
    out.println("   document.ExpertForm.expertsetting.value=actionstring");
    out.println("   document.ExpertForm.submit()");
    out.println("}");
    out.println("</script>");

    out.println("<form method=\"POST\" action="
                + "\"/nl.dralevan.wgs.servlet.presentation.ExpertForm\" "
                + "name=\"ExpertForm\">");
    out.println("<input type=\"hidden\" name=\"timestamp\" value=\""
                + timestamp + "\">");
    // The plain Cancel submit below does not call klik, so it posts this default and doGet returns
    // to the main form.
    out.println("<input type=\"hidden\" name=\"expertsetting\" "
                + "value=\"Cancel\">");
    out.println("<table border=\"0\">");
    out.println("<tbody>");

    out.println("<tr>");
    out.println("<td style=\"text-align: right; vertical-align: top;\">"
                + "Current configuration:</td> ");
    out.println("<td align=\"middle\">");
    out.println("<a href=wgs.properties>View</a>");
    out.println("</td>");
    out
        .println("<td><input onClick=\"klik(\'savecurrent\')\" value=\"Store\" "
                 + "id=\"savecurrent\" name=\"savecurrent\" align=\"middle\" type=\"button\" > ");
    out.println("</tr>");

    out.println("<tr><td><br></td></tr>");

    File configPath = new File(userDir);
    out.println("<tr>");
    out
        .println("<td style=\"text-align: right; vertical-align: top;\">Stored configurations:</td> ");
    out.println("<td> <select size=\"1\" name=\"configs\">");
    if (configPath != null) {
      // listFiles returns null when the folder is missing or is not a directory, and the select is
      // then left empty.
      File[] files = configPath.listFiles();
      if (files != null) {
        for (int idx = 0; idx < files.length; idx++) {
          Logger.log(files[idx].getName());
          out.println("<option ");
          // Option values are bare file names; useConfigForm and removeConfigForm join them to
          // userDir and check the result with isInUserDir.
          out.println("value=\"" + files[idx].getName() + "\">"
                      + files[idx].getName() + "</option>");
        }
      }
    }
    out.println("</select>");
    out.println("</td>");
    out.println("<td>");
    out
        .println("<input onClick=\"klik(\'useconfig\')\" value=\"Use now\" "
                 + "id=\"useconfig\" name=\"useconfig\" align=\"middle\" type=\"button\" > ");
    out.println("</td>");
    out.println("<td>");
    out
        .println("<input onClick=\"klik(\'removeconfig\')\" "
                 + "value=\"Remove\" id=\"removeconfig\" name=\"removeconfig\" align=\"middle\" type=\"button\" > ");
    out.println("</td>");
    out.println("</tr>");

    out.println("<tr>");
    out
        .println("<td style=\"text-align: right; vertical-align: top;\">Upload a "
                 + "new config file:</td>");
    out
        .println("<td><input onClick=\"klik(\'uploadconfig\')\" value=\"Upload ...\" "
                 + "id=\"uploadconfig\" name=\"uploadconfig\" align=\"middle\" type=\"button\" > ");
    out.println("</td>");
    out.println("</tr>");

    out.println("<tr>");
    out.println("</tr>");

    out.println("<tr>");
    out.println("<tr><td><br></td></tr>");
    out.println("<td></td><td></td><td>");
    out
        .println("<input name=\"cancel\" value=\"Cancel\" align=\"middle\" type=\"submit\" > ");
    out.println("</td>");
    out.println("</tr>");
    out.println("</tbody>");
    out.println("</table>");
    out.println("</form>");

    ServletTemplate.addFooterAndBodyEnd(out);

    out.close();

  }

  /**
   * Renders the logger form from current values: the level from the live Logger, the enabled flag
   * from the configurator, and the file and UDP targets decoded from their properties. A property
   * that is absent or "false" shows an unchecked box and an empty field; any other value is shown
   * as the target with its box checked. For example, LoggerToFileEnabled set to a file name shows
   * that name with the box ticked.
   */
  public void configureLoggerForm(javax.servlet.http.HttpServletRequest req,
                                  javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    long timestamp = (new Date()).getTime();
    // The level shown is the Logger's live value, which can differ from the LogLevel property that
    // setLoggerForm compares against.
    String loglevelstr = "" + Logger.getLogLevel();

    Configurator configurator = ModuleManager.getConfigurator();
    // Boolean.valueOf treats a missing property or anything but "true", ignoring case, as false.
    boolean loggerenabled = Boolean.valueOf(
                                            configurator
                                                .getProperty("LoggerEnabled"))
        .booleanValue();

    boolean logtofileenabled = false;
    boolean logtoudpenabled = false;
    String logfile = configurator.getProperty("LoggerToFileEnabled");
    String logaddress = configurator.getProperty("LoggerToUDPEnabled");
    // Absent properties are mapped to "false" before the equals calls below, which would otherwise
    // throw on null.
    if (logaddress == null) {
      logaddress = "false";
    }
    if (logfile == null) {
      logfile = "false";
    }
    if (logaddress.equals("false")) {
      logtoudpenabled = false;
      logaddress = "";
    }
    else {
      logtoudpenabled = true;
    }
    if (logfile.equals("false")) {
      logtofileenabled = false;
      logfile = "";
    }
    else {
      logtofileenabled = true;
    }

    resp.setContentType("text/html");

    PrintWriter out = resp.getWriter();

    ServletTemplate.addHeaderAndBodyStart(out, "Configure Logger");
    ServletTemplate.addSubtitle(out, "Configure Logger");

    out.println("<form method=\"POST\" action="
                + "\"/nl.dralevan.wgs.servlet.presentation.ExpertForm\" "
                + "name=\"ExpertForm\">");
    out.println("<input type=\"hidden\" name=\"expertsetting\" "
                + "value=\"setlogger\">");
    out.println("<input type=\"hidden\" name=\"timestamp\" value=\""
                + timestamp + "\">");
    out.println("<table border=\"0\">");
    out.println("<tbody>");

    out.println("<tr>");
    out
        .println("<td style=\"text-align: right; vertical-align: top;\">Log Level:</td> ");
    // maxlength 2 lets the browser accept at most a two-character level, such as "10".
    out
        .println("<td style=\"vertical-align: top;\"><input name=\"loglevel\" maxlength=\"2\" size=\"2\" value=\""
                 + loglevelstr + "\"></td>");
    out.println("</tr>");

    out.println("<tr>");
    out.println("<td></td>");
    out.println("<td>");
    // Only the presence of "checked" matters, because setLoggerForm tests whether the parameter
    // was sent at all.
    out.print("<input type=\"checkbox\" name=\"loggerenabled\" ");
    if (loggerenabled) {
      out.print("checked");
    }
    out.println(">Enable Logger ");
    out.println("</td>");
    out.println("</tr>");

    out.println("<tr>");
    out.println("<td></td>");
    out.println("<td>");
    out.print("<input type=\"checkbox\" name=\"loggertofileenabled\" ");
    if (logtofileenabled) {
      out.print("checked");
    }
    out.println(">Enable Logger to file: ");
    out.println("</td>");
    out
        .println("<td style=\"vertical-align: top;\"><input name=\"logfile\" maxlength=\"20\" size=\"20\" value=\""
                 + logfile + "\"></td>");
    out.println("</tr>");

    out.println("<tr>");
    out.println("<td></td>");
    out.println("<td>");
    out.print("<input type=\"checkbox\" name=\"loggertoudpenabled\" ");
    if (logtoudpenabled) {
      out.print("checked");
    }
    out.println(">Enable Logger to udp ");
    out.println("</td>");
    out
        .println("<td style=\"vertical-align: top;\"><input name=\"logaddress\" maxlength=\"20\" size=\"20\" value=\""
                 + logaddress + "\"></td>");
    out.println("</tr>");

    out.println("<tr><td><br></td></tr>");
    out.println("<tr>");
    out.println("<td></td><td></td><td>");
    out
        .println("<input name=\"submit\" value=\"OK\" align=\"middle\" type=\"submit\" > ");
    out
        .println("<input name=\"submit\" value=\"Cancel\" align=\"middle\" type=\"submit\" > ");
    out.println("</td>");
    out.println("</tr>");
    out.println("</tbody>");
    out.println("</table>");
    out.println("</form>");

    ServletTemplate.addFooterAndBodyEnd(out);

    out.close();

  }

  /**
   * Renders the point-limit form filled with GraphForm's current value and posts "setplotting".
   */
  public void configurePlottingForm(HttpServletRequest req,
                                    HttpServletResponse resp)
      throws IOException {

    long timestamp = (new Date()).getTime();

    long maxnrpoints = GraphForm.getMaxNrPoints();

    resp.setContentType("text/html");

    PrintWriter out = resp.getWriter();

    ServletTemplate.addHeaderAndBodyStart(out, "Configure Plotting");
    ServletTemplate.addSubtitle(out, "Configure Plotting");

    out.println("<form method=\"POST\" action="
                + "\"/nl.dralevan.wgs.servlet.presentation.ExpertForm\" "
                + "name=\"ExpertForm\">");
    out.println("<input type=\"hidden\" name=\"expertsetting\" "
                + "value=\"setplotting\">");
    out.println("<input type=\"hidden\" name=\"timestamp\" value=\""
                + timestamp + "\">");
    out.println("<table border=\"0\">");
    out.println("<tbody>");

    out.println("<tr>");
    out
        .println("<td style=\"text-align: right; vertical-align: top;\">Max. number of points in a plot:</td> ");
    // maxlength 4 limits browser input to four characters, so at most 9999; setPlottingForm itself
    // accepts any value Long.parseLong reads.
    out
        .println("<td style=\"vertical-align: top;\"><input name=\"maxpoints\" maxlength=\"4\" size=\"4\" value=\""
                 + maxnrpoints + "\"></td>");
    out.println("</tr>");

    out.println("<tr><td><br></td></tr>");
    out.println("<tr>");
    out.println("<td></td><td></td><td>");
    out
        .println("<input name=\"submit\" value=\"OK\" align=\"middle\" type=\"submit\" > ");
    out
        .println("<input name=\"submit\" value=\"Cancel\" align=\"middle\" type=\"submit\" > ");
    out.println("</td>");
    out.println("</tr>");
    out.println("</tbody>");
    out.println("</table>");
    out.println("</form>");

    ServletTemplate.addFooterAndBodyEnd(out);

    out.close();

  }

  /**
   * Renders the LCD form. When the display module has at least one display, it lists them by index
   * and offers a text field with OK and Cancel; otherwise it shows a notice with only OK. Both
   * variants post "setlcd".
   */
  public void configureLCDForm(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {

    long timestamp = (new Date()).getTime();

    GraphForm.getMaxNrPoints();

    resp.setContentType("text/html");

    PrintWriter out = resp.getWriter();

    ServletTemplate.addHeaderAndBodyStart(out, "Configure LCD");
    ServletTemplate.addSubtitle(out, "Configure LCD");

    out.println("<form method=\"POST\" action="
                + "\"/nl.dralevan.wgs.servlet.presentation.ExpertForm\" "
                + "name=\"ExpertForm\">");
    out.println("<input type=\"hidden\" name=\"expertsetting\" "
                + "value=\"setlcd\">");
    out.println("<input type=\"hidden\" name=\"timestamp\" value=\""
                + timestamp + "\">");
    out.println("<p>");
    out.println("<table border=\"0\">");
    out.println("<tbody>");

    DisplayModule displaymodule = null;
    Vector displays = null;
    // The module may be absent, in which case the no-display branch is drawn.
    displaymodule = ModuleManager.getDisplayModule();

    // Check whether there are lcd displays.
    if (displaymodule != null) {
      displays = displaymodule.getDisplays();
    }

    // Covers both a null module and a module reporting an empty display list.
    if (displays != null && displays.size() > 0) {

      out.println("<tr>");
      out
          .println("<td style=\"text-align: right; vertical-align: top;\">LCD display:</td> ");
      out.println("<td> <select size=\"1\" name=\"lcds\">");
      for (int i = 0; i < displays.size(); i++) {
        out.println("<option ");
        // The elements are cast to Display to read their names; option values are list positions,
        // starting at 0.
        out.println("value=\"" + i + "\">"
                    + ((Display) displays.elementAt(i)).getName()
                    + "</option>");
      }
      out.println("</select>");
      out.println("</td>");
      out.println("</tr>");

      out.println("<tr>");
      out
          .println("<td style=\"text-align: right; vertical-align: top;\">"
                   + "Send a text to the LCD:</td> ");
      // maxlength 20 caps the text the browser lets the user enter.
      out
          .println("<td style=\"vertical-align: top;\"><input name=\"lcdtext\" maxlength=\"20\" size=\"10\" value=\"\"></td>");
      out.println("</tr>");

      out.println("<tr><td><br></td></tr>");
      out.println("<tr>");
      out.println("<td></td><td></td><td>");
      out
          .println("<input name=\"submit\" value=\"OK\" align=\"middle\" type=\"submit\" > ");
      out
          .println("<input name=\"submit\" value=\"Cancel\" align=\"middle\" type=\"submit\" > ");
      out.println("</td>");
      out.println("</tr>");

    }
    else {
      out.println("<tr>");
      out
          .println("<td style=\"text-align: right; vertical-align: top;\">No LCD displays have been configured</td> ");
      out.println("</tr>");

      out.println("<tr><td><br></td></tr>");
      out.println("<tr>");
      out.println("<td></td><td>");
      // This OK still posts "setlcd" with no lcdtext, so setLCDForm only logs and then returns to
      // the main form.
      out
          .println("<input name=\"submit\" value=\"OK\" align=\"middle\" type=\"submit\" > ");
      out.println("</td>");
      out.println("</tr>");

    }

    out.println("</tbody>");
    out.println("</table>");
    out.println("</form>");

    ServletTemplate.addFooterAndBodyEnd(out);

    out.close();

  }

  /**
   * Sets only the logger enabled flag after checkFormEntry passes, updating the property and the
   * live Logger when the checkbox differs from the stored value, then redraws the main form
   * instead of the success page.
   */
  public void enableLoggerForm(javax.servlet.http.HttpServletRequest req,
                               javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    String loggerenabledstr;

    if (!checkFormEntry(req, resp)) {
      return;
    }

    Configurator configurator = ModuleManager.getConfigurator();

    loggerenabledstr = req.getParameter("loggerenabled");
    Logger.log("Setting logger enabled:" + loggerenabledstr);
    boolean enabled;
    // Absent parameter means the checkbox was unchecked.
    if (loggerenabledstr == null) {
      enabled = false;
    }
    else {
      enabled = true;
    }

    // Last modifification by the user should be later than the last
    // modification
    // as experienced at the last time the calling form was served.
    ServletUtils.lastModifiedExpertTime = new Date().getTime();

    // Compare enabled to current.
    if (!(enabled == (Boolean.valueOf(configurator
        .getProperty("LoggerEnabled")).booleanValue()))) {

      configurator.setProperty("LoggerEnabled", "" + enabled);
      // The property and the live Logger are updated together, so both reflect the new flag.
      Logger.setEnabled(enabled);
    }

    // Set the last modified by expert time to now.
    ServletUtils.lastModifiedExpertTime = new Date().getTime();

    settingsForm(req, resp);

  }

  /**
   * Sets only the log level after checkFormEntry passes, with the same parse-and-compare logic as
   * setLoggerForm, then returns to the main form.
   */
  public void logLevelForm(javax.servlet.http.HttpServletRequest req,
                           javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    String loglevelstr;

    if (!checkFormEntry(req, resp)) {
      return;
    }

    Configurator configurator = ModuleManager.getConfigurator();

    loglevelstr = req.getParameter("loglevel");
    Logger.log("Setting log level:" + loglevelstr);

    // Last modifification by the user should be later than the last
    // modification
    // as experienced at the last time the calling form was served.
    ServletUtils.lastModifiedExpertTime = new Date().getTime();

    int newloglevel;

    try {
      // A missing or non-numeric level gives an error page; the timestamp above has already been
      // updated.
      newloglevel = Integer.parseInt(loglevelstr);
    }
    catch (Exception exception) {
      ServletUtils.errorResponse(req, resp, "Invalid log level: " + loglevelstr);
      return;
    }

    // Compare loglevel to current.
    if (!loglevelstr.equals(configurator.getProperty("LogLevel"))) {

      configurator.setProperty("LogLevel", "" + newloglevel);
      Logger.setLogLevel(newloglevel);
    }

    // Set the last modified by expert time to now.
    ServletUtils.lastModifiedExpertTime = new Date().getTime();

    settingsForm(req, resp);

  }

  /**
   * Broadcasts the posted text through the display module to every display it manages; the posted
   * "lcds" selection is not read. A missing module, or missing or empty text, only produces a log
   * line.
   */
  public void setLCDForm(javax.servlet.http.HttpServletRequest req,
                         javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    String textToDisplay;

    if (!checkFormEntry(req, resp)) {
      return;
    }

    textToDisplay = req.getParameter("lcdtext");

    DisplayModule displaymodule = ModuleManager.getDisplayModule();
    // The null tests come before equals, so an absent text parameter does not throw.
    if (displaymodule == null || textToDisplay == null
        || textToDisplay.equals("")) {
      Logger.log("No LCDs to send " + textToDisplay);
    }
    else {
      displaymodule.broadcast(textToDisplay);
    }

    // Returns to the main form in every case, whether or not anything was broadcast.
    settingsForm(req, resp);

  }

  /**
   * Hands the posted point limit to GraphForm after checkFormEntry passes, then returns to the
   * main form instead of the success page.
   */
  public void maxPointsForm(javax.servlet.http.HttpServletRequest req,
                            javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    String maxpointsstr;

    if (!checkFormEntry(req, resp)) {
      return;
    }

    maxpointsstr = req.getParameter("maxpoints");
    Logger.log("Setting max points:" + maxpointsstr);

    // Last modifification by the user should be later than the last
    // modification
    // as experienced at the last time the calling form was served.
    ServletUtils.lastModifiedExpertTime = new Date().getTime();

    // It is assumed that this parameter is set directly in the
    // the GraphForm...
    try {
      // Parse errors and anything GraphForm throws both end on the E019 error page.
      GraphForm.setMaxNrPoints(Long.parseLong(maxpointsstr));
    }
    catch (Exception exception) {
      ServletUtils.errorResponse(req, resp, "Invalid number of points (E019): "
                                            + maxpointsstr);
      return;
    }

    // Set the last modified by expert time to now.
    ServletUtils.lastModifiedExpertTime = new Date().getTime();

    settingsForm(req, resp);

  }

  /**
   * Bounds stored-configuration names to userDir, using the prefix rule of isInDir.
   */
  private static boolean isInUserDir(File file) throws IOException {
    return isInDir(file, userDir);
  }

  /**
   * getCanonicalPath resolves ".", ".." and symbolic links, so both sides are compared as real
   * locations. The separator is added to the base so that a sibling such as usersettings2/x does
   * not count as inside usersettings, and the folder itself does not count either.
   * getCanonicalPath can throw IOException, which callers pass on.
   */
  private static boolean isInDir(File file, String dir) throws IOException {
    String base = new File(dir).getCanonicalPath();
    String path = file.getCanonicalPath();
    return path.startsWith(base + File.separator);
  }

  /**
   * Guards each setter: the caller must be authenticated, and the form's timestamp must not be
   * older than the last expert change. Example: a form served at 1000 ms with a change saved at
   * 1500 ms gives 1500 > 1000, so the post is refused with a contention page; equal values pass.
   * Because setters stamp the current time on every save, a second browser tab served before that
   * save is refused.
   */
  private boolean checkFormEntry(javax.servlet.http.HttpServletRequest req,
                                 javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    // Check authentication.
    if (!ServletUtils.authenticate(req, resp)) {
      return false;
    }

    // The hidden timestamp written when the form was served, in milliseconds since the epoch.
    String timestampstr = req.getParameter("timestamp");

    // Check last modification by others.
    if (ServletUtils.lastModifiedExpertTime > Long.parseLong(timestampstr)) {
      // The contention page receives how many milliseconds ago the conflicting change happened.
      ServletUtils.contentionResponse(req, resp, new Date().getTime()
                                    - ServletUtils.lastModifiedExpertTime);
      return false;
    }

    return true;
  }

  /**
   * Writes helpText inside the standard page frame; doGet uses it for every unmatched
   * expertsetting.
   */
  public void helpExpertForm(javax.servlet.http.HttpServletRequest req,
                             javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    resp.setContentType("text/html");

    PrintWriter out = resp.getWriter();

    ServletTemplate.addHeaderAndBodyStart(out, "Expert configuration");
    ServletTemplate.addSubtitle(out, "Expert configuration");

    out.println(helpText);

    ServletTemplate.addFooterAndBodyEnd(out);

    out.close();

  }

  /**
   * Writes a confirmation page whose OK button posts expertsetting=init, which doGet turns into
   * the main form. No timestamp is sent because that path does not go through checkFormEntry.
   */
  public void successResponse(javax.servlet.http.HttpServletRequest req,
                              javax.servlet.http.HttpServletResponse resp)
      throws java.io.IOException {

    resp.setContentType("text/html");

    PrintWriter out = resp.getWriter();

    ServletTemplate.addHeaderAndBodyStart(out,
                                          "Operation completed succesfully");
    ServletTemplate.addSubtitle(out, "Operation completed succesfully");

    out.println("<form method=\"POST\" action="
                + "\"/nl.dralevan.wgs.servlet.presentation.ExpertForm\" "
                + "name=\"ExpertForm\">");

    // Without klik, the default "init" is posted.
    out.println("<input type=\"hidden\" name=\"expertsetting\" value=\"init\">");
    out
        .println("<input name=\"submit\" value=\"OK\" align=\"middle\" type=\"submit\" > ");

    out.println("</form>");

    ServletTemplate.addFooterAndBodyEnd(out);

    out.close();

  }

  /**
   * Writes a confirmation page with Reboot and Cancel buttons. klik writes the chosen action into
   * the hidden expertsetting before submitting, so doGet routes "Reboot" to ServletUtils.reboot
   * and "Cancel" to settingsForm.
   */
  public void successAndRebootResponse(HttpServletRequest req,
                                       HttpServletResponse resp)
      throws IOException {

    resp.setContentType("text/html");

    PrintWriter out = resp.getWriter();

    ServletTemplate.addHeaderAndBodyStart(out,
                                          "Operation completed succesfully");
    ServletTemplate.addSubtitle(out, "Operation completed succesfully");

    out.println("<script language=\"javascript\">");
    out.println("function klik( formstring ) {");
    out.println("   document.ExpertForm.expertsetting.value=formstring");
    out.println("   document.ExpertForm.submit()");
    out.println("}");
    out.println("</script>");

    out.println("<form method=\"POST\" action="
                + "\"/nl.dralevan.wgs.servlet.presentation.ExpertForm\" "
                + "name=\"ExpertForm\">");

    // The default "init" applies only if the form is submitted without klik.
    out.println("<input type=\"hidden\" name=\"expertsetting\" value=\"init\">");
    out
        .println("You may have to restart the Waveguide Server to complete some parts of the configuration");
    out.println("<br>");
    out.println("<br>");
    // klik('Reboot') replaces the hidden value, so doGet sends this post to ServletUtils.reboot.
    out
        .println("<input onClick=\"klik(\'Reboot\')\" value=\"Reboot\" "
                 + "id=\"Reboot\" name=\"Reboot\" align=\"middle\" type=\"button\" > ");
    // klik('Cancel') matches doGet's expertsetting "Cancel" branch, which redraws the main form.
    out
        .println("<input onClick=\"klik(\'Cancel\')\" value=\"Cancel\" "
                 + "id=\"Cancel\" name=\"Cancel\" align=\"middle\" type=\"button\" > ");

    out.println("</form>");

    ServletTemplate.addFooterAndBodyEnd(out);

    out.close();

  }

}
