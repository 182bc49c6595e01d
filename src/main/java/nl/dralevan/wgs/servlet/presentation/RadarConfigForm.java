/*
 * Serves the radar sensor configuration pages as one servlet: a sensor picker, a settings form
 * chosen by driver type, the saves that follow, and edit and save pages for the three remotes (A,
 * B, C) of a RadcanDir cluster. Every page posts back here, and a small klik script writes the
 * wanted action into the hidden "form" field before submitting, so doGet can dispatch on it. The
 * picker stamps the current time into a hidden "timestamp" field that the edit pages carry along.
 * Each save compares that stamp with the shared ServletUtils.lastModifiedRadarTime and returns a
 * contention page if another save happened after it. Successful saves write Configurator
 * properties or driver settings, move that shared time forward, and all but the remote save end on
 * a page asking for a reboot.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.radar.driver.RadCan;
import nl.dralevan.wgs.radar.driver.RadCan873;
import nl.dralevan.wgs.radar.driver.RadcanDir;
import nl.dralevan.wgs.servlet.ServletTemplate;

/*
 Form for editing the configuration settings of the specified sensor. A different configuration form
 is associated with each type of sensor:
 - Enraf 973
 - RadCan
 - RadCan873
 - RadcanDir
 - Young MM
 - UDP
 - Dummy
 - Other
 */

public class RadarConfigForm extends HttpServlet implements ConfiguratorStrings {
    /**
     * Shown as is by helpRadarConfigForm and pasted by includeHelpWindow inside a double-quoted
     * script string, so it must not contain a double quote or a line break.
     */
    private static String helpText = "No help available";
    /**
     * Heartbeat periods offered for RadCan and RadCan873 sensors. Index i pairs with
     * sampleRates[i], and each label there is 1000 divided by the period here, rounded (1000/390 ≈
     * 2.56). The sample rate select posts the index, not the period.
     */
    private static int[] samplePeriods = {200, 390, 500, 781};
    /**
     * Labels for the sample rate select, in Hz as the form states. This array must keep the same
     * length and order as samplePeriods, because the edit pages and the save look both up by the
     * same index.
     */
    private static String[] sampleRates = {"5.0", "2.56", "2.0", "1.28"};
    /**
     * Stilling well pipe diameters in cm offered by the pipe diameter select. The select posts an
     * index, and saveRadCanConfigForm turns it back into the value, so index 2 becomes 25.
     */
    private static int[] pipeDiameters = {15, 20, 25, 30};

    /**
     * Handles POST exactly like GET, because every form here submits with method POST and the
     * dispatch lives in doGet.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * Routes a request by its "form" parameter. No parameter shows the sensor picker, and "edit"
     * and "save" go to the per-driver dispatchers. "remoteedita/b/c" open one remote of a
     * RadcanDir cluster, and "remotesave" stores it. Matching is exact and case-sensitive. Any
     * other value gets the E028 error page and a log entry, including the literal text "null" that
     * hidden fields hold when posted without klik.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // getParameter returns null only when the field is absent, as on a direct visit without
        // any form.
        if (request.getParameter("form") == null) {
            requestForm(request, response);
        } else if (request.getParameter("form").equals("edit")) {
            settingsForm(request, response);
        } else if (request.getParameter("form").equals("save")) {
            saveRadarConfigForm(request, response);
        } else if (request.getParameter("form").equals("help")) {
            helpRadarConfigForm(request, response);
        } else if (request.getParameter("form").equals("reboot")) {
            // The reboot button on the page from succesResponse is what posts this value.
            ServletUtils.reboot(request, response);
        } else if (request.getParameter("form").equals("remoteedita")) {
            // The letter passed here identifies the remote in every RadcanDir call made while
            // rendering. It is also echoed as the hidden "sensor" field that remotesave reads
            // back.
            remoteSettingsForm("A", request, response);
        } else if (request.getParameter("form").equals("remoteeditb")) {
            remoteSettingsForm("B", request, response);
        } else if (request.getParameter("form").equals("remoteeditc")) {
            remoteSettingsForm("C", request, response);
        } else if (request.getParameter("form").equals("remotesave")) {
            saveRemoteSettingsForm(request, response);
        } else {
            ServletUtils.errorResponse(request, response, "Error in servlet parameters (E028)");
            Logger.log("Error (E028): " + request.getParameter("form"));
        }
    }

    /**
     * Writes the label and value cells of one row. Callers open and close the surrounding tr, so
     * this must be called between those two lines.
     */
    private void lPrintType(PrintWriter out, String type) {
        out.println("<td style=\"text-align: right; vertical-align: top;\">Sensor Type:</td>");
        out.println("<td style=\"text-align: left; vertical-align: top;\">" + type + "</td>");

    }

    /**
     * Same two-cell layout as lPrintType. The settings text is whatever the caller built, such as
     * the driver's properties string or "address:port" for a remote.
     */
    private void lPrintConnectionSettings(PrintWriter out, String settings) {
        out.println("<td style=\"text-align: right; vertical-align: top;\">Connection Settings:</td>");
        out.println("<td style=\"text-align: left; vertical-align: top;\">" + settings + "</td>");

    }

    /**
     * Emits one cell holding the preview button. popupFigure appends the seven current field
     * values to the URL prefix ending in "dirconfig=", so the preview shows the values as they are
     * typed in the page, saved or not.
     */
    private void lPrintGeometry(PrintWriter out, float dAB, float dAC, float dBC, float orient) {
        out.println("<td>");
        out.println("<input onClick=\"popupFigure('nl.dralevan.wgs.servlet.presentation.DirectionalFigure?dirconfig=')\" value=\"preview geometry\" type=\"button\" ></td>");
    }

    /**
     * Replaces the five characters that are special in HTML text and attribute values with
     * entities and copies every other character unchanged, so "a<b & 'c'" becomes "a&lt;b &amp;
     * &#39;c&#39;". Used for names and timestamps placed into generated pages.
     */
    private static String escapeHtml(String s) {
        // String.valueOf turns a null argument into the text "null", so a missing request
        // parameter renders as that word instead of throwing.
        String v = String.valueOf(s);
        StringBuffer buf = new StringBuffer(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Text field posted as "radarname", which every save branch passes to changeRadarName as the
     * new name. The current name is escaped because it sits inside a quoted attribute.
     */
    private void lPrintName(PrintWriter out, String name) {
        out.println("<td style=\"text-align: right; vertical-align: top;\">Name:</td> ");
        out.println("<td><input name=\"radarname\" maxlength=\"15\" size=\"15\" value=\"" + escapeHtml(name) + "\" type=\"text\"> </td> ");

    }

    /**
     * Stores the settings of one remote (A, B or C) of a RadcanDir cluster, as posted by the page
     * from remoteSettingsForm. After authentication it parses the numeric fields, checks the
     * timestamp and confirms the cluster answers. It then sets angle, height, ranges and signal,
     * then the name, and only then writes the config to the remote and resets it. Any failure
     * stops at that step with an error page.
     */
    public void saveRemoteSettingsForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Logger.log("In saving remote settings form");
        // Check authorization
        if (!ServletUtils.authenticate(request, response)) {
            return;
        }
        // The remote letter arrives as "sensor" and the cluster's sensor index as
        // "radarconfigformradar"; both are hidden fields of the edit page.
        String timestamp = request.getParameter("timestamp");
        String angleString = request.getParameter("verticalangle");
        String name = request.getParameter("remotename");
        String remoteIndexString = request.getParameter("sensor");
        String heightString = request.getParameter("height");
        String maxRangeString = request.getParameter("maxdistance");
        String minRangeString = request.getParameter("mindistance");
        String minSignalString = request.getParameter("minsignal");
        String radarIndexString = request.getParameter("radarconfigformradar");

        Logger.log("Angle: " + angleString);
        Logger.log("Remote name: " + name);
        Logger.log("Remote index: " + remoteIndexString);
        Logger.log("MountingHeight: " + heightString);
        Logger.log("MaxDistance: " + maxRangeString);
        Logger.log("MinDistance: " + minRangeString);
        Logger.log("MinSignal: " + minSignalString);
        Logger.log("Directional index: " + radarIndexString);

        // Zero is kept for the angle when its field is absent; every other field must parse.
        int angle = 0;
        int height = 0;
        int maxRange = 0;
        int minRange = 0;
        int minSignal = 0;
        //   Verify input

        if (angleString != null) {
            try {
                angle = (int) Float.parseFloat(angleString);
            } catch (Exception ex) {
                ServletUtils.errorResponse(request, response, "Invalid angle: " + angleString);
                return;
            }
        }
        // Float.parseFloat accepts decimals and the cast truncates toward zero, so "150.9" stores
        // 150 and "-0.5" stores 0. A missing field makes parseFloat throw NullPointerException,
        // which the catch turns into the error page like any malformed number.
        try {
            height = (int) Float.parseFloat(heightString);
        } catch (Exception ex) {
            ServletUtils.errorResponse(request, response, "Invalid height: " + heightString);
            return;
        }
        try {
            maxRange = (int) Float.parseFloat(maxRangeString);
        } catch (Exception ex) {
            ServletUtils.errorResponse(request, response, "Invalid Maximum Range: " + maxRangeString);
            return;
        }
        try {
            minRange = (int) Float.parseFloat(minRangeString);
        } catch (Exception ex) {
            ServletUtils.errorResponse(request, response, "Invalid Minimum Range: " + minRangeString);
            return;
        }
        try {
            minSignal = (int) Float.parseFloat(minSignalString);
        } catch (Exception ex) {
            ServletUtils.errorResponse(request, response, "Invalid Minimum Signal: " + minSignalString);
            return;
        }

        // Contention check: if any save moved lastModifiedRadarTime past this form's timestamp,
        // the stale form is refused and the contention page gets the milliseconds since that save.
        // It runs after field validation, so a malformed number is reported first. A missing
        // timestamp makes Long.parseLong throw NumberFormatException, which is not caught here.
        if (ServletUtils.lastModifiedRadarTime > Long.parseLong(timestamp)) {
            Logger.log("last mod time:" + new Date(ServletUtils.lastModifiedRadarTime));
            Logger.log("entry time:" + new Date(Long.parseLong(timestamp)));
            ServletUtils.contentionResponse(request, response, new Date().getTime() - ServletUtils.lastModifiedRadarTime);
            return;
        }
        // The hidden index is parsed as an integer, and the driver at that index is cast to
        // RadcanDir, so this path expects a cluster sensor.
        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();

        RadcanDir radcan = (RadcanDir) radarModule.getRadarAt(radarIndex).getDriver();
        boolean check = false;
        String errorMessage = "";
        // Makes one round trip to the cluster before any write. InterruptedIOException, a subclass
        // of IOException, is caught first; both branches leave check false and keep the message
        // for the error page.
        try {
            radcan.checkCommunication();
            check = true;
        } catch (InterruptedIOException iioe) {
            Logger.log(iioe.getMessage());
            errorMessage = iioe.getMessage();
        } catch (IOException ioe) {
            Logger.log(ioe.getMessage());
            errorMessage = ioe.getMessage();
        }

        if (!check) {
            ServletUtils.errorResponse(request, response, "Communication error with radar manager: " + errorMessage);
            return;
        }
        // Moved forward before the writes, so a concurrent save holding an older timestamp is
        // refused while these changes are under way. It is moved again after them at the end.
        ServletUtils.lastModifiedRadarTime = new Date().getTime();
        // Each setter is addressed by the remote letter. The first one to throw ends the save,
        // with its exception text in the error page.
        try {
            radcan.setAngle(remoteIndexString, angle);
            radcan.setHeight(remoteIndexString, height);
            radcan.setMaxDistance(remoteIndexString, maxRange);
            radcan.setMinDistance(remoteIndexString, minRange);
            radcan.setMinSignal(remoteIndexString, minSignal);
        } catch (Exception ex) {
            ServletUtils.errorResponse(request, response, "Error: " + ex);
            return;
        }
        // Set on its own so that a rejected name gets its own message.
        try {
            radcan.setRemoteName(remoteIndexString, name);
        } catch (Exception ex) {
            ServletUtils.errorResponse(request, response, "Invalid name: " + name);
            return;

        }
        // The config is written before the reset, so the remote restarts with the new values. The
        // page that follows warns that the radar is briefly offline.
        try {
            radcan.writeRemoteConfig(remoteIndexString);
            radcan.resetRemoteRadar(remoteIndexString);
        } catch (Exception ex) {
            ServletUtils.errorResponse(request, response, "Error writing config for: " + name);
            return;

        }

        ServletUtils.lastModifiedRadarTime = new Date().getTime();
        // Send HTML page
        String timeStampString = "" + new Date().getTime();
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        ServletTemplate.addHeaderAndBodyStart(out, "Remote settings saved");
        ServletTemplate.addSubtitle(out, "Saved remote settings");
        // Add Javascript
        out.println("<script language=\"javascript\">");
        out.println("function klik( formstring ) {");
        out.println("   document.RemoteRadarConfigSavedForm.form.value=formstring");
        out.println("   document.RemoteRadarConfigSavedForm.submit()");
        out.println("}");
        out.println("</script>");
        out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.RadarConfigForm\" name=\"RemoteRadarConfigSavedForm\">");
        out.println("The radar will be offline for a few seconds.");
        out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
        out.println("<input type=\"hidden\" name=\"radarconfigformradar\" value=\"" + radarIndex + "\">");
        out.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + timeStampString + "\">");
        // OK posts form=edit with the cluster index, which leads back to settingsFormRadcanDir for
        // the same sensor.
        out.println("<input type=\"button\" value=\"OK\" onclick=\"klik('edit')\">");
        out.println("</form>");
        ServletTemplate.addFooterAndBodyEnd(out);
        out.close();
    }

    /**
     * Renders the edit page for one remote of a RadcanDir cluster. It reads the remote's settings,
     * and separately its address and port, in two tries with their own flags, so the page can
     * report either failure on its own. The editable fields and the remotesave button appear only
     * when both reads succeed.
     */
    public void remoteSettingsForm(String remoteIndexString, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Escaped because it is echoed into a hidden attribute. It passes through unchanged, so
        // saveRemoteSettingsForm tests contention against the time this round of editing began.
        String timestamp = escapeHtml(request.getParameter("timestamp"));
        Logger.log("Remotesettingsform");
        String radarIndexString = request.getParameter("radarconfigformradar");
        Logger.log("radar:" + radarIndexString);

        Logger.log("time:" + timestamp);
        // radara is only logged here; the remote to show is chosen by the letter argument.
        String radarAString = request.getParameter("radara");
        Logger.log("radara: " + radarAString);
        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();
        RadcanDir radcan = (RadcanDir) radarModule.getRadarAt(radarIndex).getDriver();

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        float angle = 0;
        float height = 0;
        float maxRange = 0;
        float minRange = 0;
        float minSignal = 0;
        String name = null;
        String version = null;
        boolean check1 = true;
        // The first failure stops the reads and clears check1. Values already read stay in the
        // locals but are not shown, because the fields render only when check1 holds.
        try {
            angle = (float) radcan.getAngle(remoteIndexString);
            height = (float) radcan.getHeight(remoteIndexString);
            name = radcan.getRemoteName(remoteIndexString);
            version = radcan.getVersion(remoteIndexString);
            maxRange = radcan.getMaxDistance(remoteIndexString);
            minRange = radcan.getMinDistance(remoteIndexString);
            minSignal = radcan.getMinSignal(remoteIndexString);

        } catch (InterruptedIOException iioe) {
            Logger.log(iioe.getMessage());
            check1 = false;
        } catch (IOException ioe) {
            Logger.log(ioe.getMessage());
            check1 = false;
        }
        String address = null;
        String port = null;
        boolean check2 = true;

        // Tried even when the first group failed, so the connection settings row can still appear.
        try {
            address = radcan.getAddress(remoteIndexString);
            port = radcan.getConfPort(remoteIndexString);

        } catch (InterruptedIOException iioe) {
            Logger.log(iioe.getMessage());
            check2 = false;
        } catch (IOException ioe) {
            Logger.log(ioe.getMessage());
            check2 = false;
        }
        ServletTemplate.addHeaderAndBodyStart(out, "Configure Remote Radar");
        ServletTemplate.addSubtitle(out, "Configure Remote Radar");
        // Add Javascript
        out.println("<script language=\"javascript\">");
        out.println("function klik( formstring ) {");
        out.println("   document.RemoteRadarConfigForm.form.value=formstring");
        out.println("   document.RemoteRadarConfigForm.submit()");
        out.println("}");
        out.println("</script>");
        out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.RadarConfigForm\" name=\"RemoteRadarConfigForm\">");
        out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
        out.println("<input type=\"hidden\" name=\"radarconfigformradar\" value=\"" + radarIndex + "\">");
        out.println("<input type=\"hidden\" name=\"sensor\" value=\"" + remoteIndexString + "\">");
        // The timestamp, radar index and remote letter travel as hidden fields because
        // saveRemoteSettingsForm gets nothing else to identify its target.
        out.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + timestamp + "\">");

        out.println("<table border=\"0\">");
        out.println("<tbody>");
        out.println("<tr>");

        out.println("<td style=\"text-align: right; vertical-align: top;\">Sensor:</td>");
        out.println("<td style=\"text-align: left; vertical-align: top;\">" + remoteIndexString + "</td>");
        out.println("</tr>");
        // check2 is tested first: without an address and port only the error row is shown, even if
        // the settings were read.
        if (!check2) {
            out.println("<tr>");
            out.println("<td style=\"text-align: right; vertical-align: top; color: red;\">" + "Communication error" + "</td>");
            out.println("</tr>");
        } else {
            lPrintConnectionSettings(out, address + ":" + port);
            // With an address but no settings, the page shows the connection row and an error,
            // with no fields or submit button, so nothing can be saved from it.
            if (!check1) {
                out.println("<tr>");
                out.println("<td style=\"text-align: right; vertical-align: top; color: red;\">" + "Remote radar communication error" + "</td>");
                out.println("</tr>");

            } else {
                out.println("<tr>");
                out.println("<td style=\"text-align: right; vertical-align: top;\">Name:</td>");
                out.println("<td><input name=\"remotename\" maxlength=\"15\" size=\"15\" value=\"" + name + "\" type=\"text\"> </td> ");
                out.println("</tr>");

                out.println("<tr>");
                out.println("<td style=\"text-align: right; vertical-align: top;\">Version:</td>");
                out.println("<td style=\"text-align: left; vertical-align: top;\">" + version + "</td>");
                out.println("</tr>");
                out.println("<tr>");
                out.println("<td style=\"text-align: right; vertical-align: top;\">Angle with vertical (deg):</td>");
                // Floats print with a decimal part, so an angle of 12 shows as "12.0". The save
                // parses it back as a float and truncates it.
                out.println("<td><input name=\"verticalangle\" maxlength=\"15\" size=\"15\" value=\"" + angle + "\" type=\"text\"> </td> ");
                out.println("</tr>");
                out.println("<tr>");
                out.println("<td style=\"text-align: right; vertical-align: top;\">Mounting height (cm):</td>");
                out.println("<td><input name=\"height\" maxlength=\"15\" size=\"15\" value=\"" + height + "\" type=\"text\"> </td> ");
                out.println("</tr>");
                out.println("<tr>");
                out.println("<td style=\"text-align: right; vertical-align: top;\">Range Maximum (m):</td>");
                out.println("<td><input name=\"maxdistance\" maxlength=\"15\" size=\"15\" value=\"" + maxRange + "\" type=\"text\"> </td> ");
                out.println("</tr>");
                out.println("<tr>");
                out.println("<td style=\"text-align: right; vertical-align: top;\">Range Minimum (m):</td>");
                out.println("<td><input name=\"mindistance\" maxlength=\"15\" size=\"15\" value=\"" + minRange + "\" type=\"text\"> </td> ");
                out.println("</tr>");
                out.println("<tr>");
                out.println("<td style=\"text-align: right; vertical-align: top;\">Signal Minimum (dB):</td>");
                out.println("<td><input name=\"minsignal\" maxlength=\"15\" size=\"15\" value=\"" + minSignal + "\" type=\"text\"> </td> ");
                out.println("</tr>");
                out.println("<tr>");
                out.println("<td><br>");
                out.println("</td>");
                out.println("<td><br>");
                out.println("</td>");
                // klik('remotesave') posts the whole form, including the hidden remote letter, to
                // saveRemoteSettingsForm.
                out.println("<td><input onClick=\"klik('remotesave')\" value=\"submit\" type=\"button\" ></td>");
                out.println("</tr>");
            }
        }
        out.println("</tbody>");
        out.println("</table>");
        out.println("</form>");
        ServletTemplate.addFooterAndBodyEnd(out);
        out.close();
    }

    /**
     * Chooses the edit page by the driver type of the selected sensor. It tests the types in a
     * fixed order, and the first match wins. A type not listed gets the name-only page from
     * settingsFormOther.
     */
    public void settingsForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String radarIndexString = request.getParameter("radarconfigformradar");
        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();
        Logger.log("Sensor:" + radarModule.getRadarAt(radarIndex).getDriverName());
        // The RS485 and RS232 variants of the 973 driver share the command page.
        if (radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.Enraf973RS485") ||
                radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.Enraf973RS232")) {
            Logger.log("Found Enraf 973");
            settingsForm973(request, response);
        } else if (radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.RadCan")) {
            Logger.log("Found RadCan sensor");
            settingsFormRadCan(request, response);
        } else if (radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.RadCan873")) {
            Logger.log("Found RadCan873 sensor");
            settingsFormRadCan873(request, response);
        } else if (radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.YoungMMReceiver")) {
            Logger.log("Found Young MM sensor");
            settingsFormYoungMM(request, response);
        } else if (radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.RadcanDir")) {
            Logger.log("Found directional cluster");
            settingsFormRadcanDir(request, response);
        } else if (radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.UDPRadar")) {
            Logger.log("Found UDP sensor");
            settingsFormUDP(request, response);
        } else if (radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.DummyDralevanFile")) {
            Logger.log("Found File Reader");
            settingsFormDummy(request, response);
        } else {
            Logger.log("Found other sensor: " + radarModule.getRadarAt(radarIndex).getDriverName());
            settingsFormOther(request, response);
        }
    }

    /**
     * Counterpart of settingsForm for the save step, with a different grouping. RadCan and
     * RadCan873 share one save. The UDP type, which has its own edit page, has no branch here and
     * is saved by saveOtherConfigForm.
     */
    public void saveRadarConfigForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String radarIndexString = request.getParameter("radarconfigformradar");
        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();

        Logger.log("Sensor:" + radarModule.getRadarAt(radarIndex).getDriverName());
        if (radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.Enraf973RS485") ||
                radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.Enraf973RS232")) {
            Logger.log("Found Enraf 973");
            save973ConfigForm(request, response);
        } else if (radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.RadCan") ||
                radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.RadCan873")) {
            Logger.log("Found RadCan sensor");
            saveRadCanConfigForm(request, response);
        } else if (radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.YoungMMReceiver")) {
            Logger.log("Found Young MM sensor");
            saveYoungMMConfigForm(request, response);
        } else if (radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.RadcanDir")) {
            Logger.log("Found directional cluster");
            saveRadcanDirConfigForm(request, response);
        } else if (radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.DummyDralevanFile")) {
            Logger.log("Found File Reader");
            saveDummyConfigForm(request, response);
        } else {
            Logger.log("Found other sensor: " + radarModule.getRadarAt(radarIndex).getDriverName());
            saveOtherConfigForm(request, response);
        }
    }

    /**
     * Builds the RadCan edit page from Configurator values (heartbeat period, height, angle,
     * calibration) and from the driver (sweep size, pipe diameter, ranges, signal). Expert mode,
     * taken from the session, adds the sweep size, antenna offset, range and signal fields. It
     * also requires the driver to report a non-zero sweep size. With expert mode off, those values
     * are neither read nor rendered.
     */
    private void settingsFormRadCan(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String timestamp = escapeHtml(request.getParameter("timestamp"));
        String radarIndexString = request.getParameter("radarconfigformradar");
        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();
        RadCan radcan = (RadCan) radarModule.getRadarAt(radarIndex).getDriver();
        boolean expertMode = false;
        // Expert mode is on only when a session exists and its "expertmode" attribute is the
        // string "true"; a missing session or attribute leaves it off.
        HttpSession session = ServletUtils.getSession(request);
        if (session != null) {
            Logger.log("Session exists");
            String mode = (String) session.getAttribute("expertmode");
            Logger.log("Mode:" + mode);
            if (mode != null) {
                expertMode = mode.equals("true");
            }
        }
        Configurator configurator = ModuleManager.getConfigurator();
        // Configurator keys are a property name followed by the sensor index string, so sensor 3
        // reads "RadarHeartbeatPeriod3".
        long heartbeatPeriod = (long) configurator.getIntValue("RadarHeartbeatPeriod" + radarIndexString);
        float heightFloat = configurator.getFloatValue("RadarHeight" + radarIndexString);
        float angleFloat = 0;
        // An angle that cannot be read leaves 0, so a sensor configured without an angle still
        // gets a page.
        try {
            angleFloat = configurator.getFloatValue("RadarAngle" + radarIndexString);
        } catch (Exception ex) {

        }
        float offsetFloat = 0;
        int sweepSize = 0;

        if (expertMode) {
            // The calibration key is optional. When present it must parse; a parse failure ends
            // the page with an error instead of showing 0.
            if (configurator.getProperty("RadarCalibration" + radarIndexString) != null) {
                try {
                    offsetFloat = configurator.getFloatValue("RadarCalibration" + radarIndexString);
                } catch (Exception ex) {
                    ServletUtils.errorResponse(request, response, "Error in radar antenna offset: " + ex);
                    Logger.log("Error : " + request.getParameter("form"));
                    return;
                }
            }
            try {
                sweepSize = radcan.getSweepSize();
            } catch (Exception ex) {
                ServletUtils.errorResponse(request, response, "Error in radar sweep size: " + ex);
                Logger.log("Error : " + request.getParameter("form"));
                return;
            }
            // A sweep size of 0 ends the page with an error. The message differs when the driver
            // reports that it is initialising.
            if (sweepSize == 0) {
                if (radcan.isInitialising()) {
                    ServletUtils.errorResponse(request, response, "Error: Radar is initialising while in expert mode");
                } else {
                    ServletUtils.errorResponse(request, response, "Error in radar sweep size: size = 0");
                }
                Logger.log("Error : " + request.getParameter("form"));
                return;
            }
        }
        // Finds the stored heartbeat period among samplePeriods. A period not in the table leaves
        // index 0, so a stored 1000 preselects 5.0 Hz, and saving without touching the select
        // would then store 200.
        int selectedIndex = 0;
        for (int i = 0; i < samplePeriods.length; i++) {
            if (samplePeriods[i] == heartbeatPeriod) {
                selectedIndex = i;
            }
        }

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        ServletTemplate.addHeaderAndBodyStart(out, "Configure Radar");
        ServletTemplate.addSubtitle(out, "Configure Radar");
// Add Javascript
        out.println("<script language=\"javascript\">");
        out.println("function klik( formstring ) {");
        out.println("   document.RadarConfigForm.form.value=formstring");
        out.println("   document.RadarConfigForm.submit()");
        out.println("}");
        out.println("</script>");
        out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.RadarConfigForm\" name=\"RadarConfigForm\">");
        out.println("<input type=\"hidden\" name=\"radarconfigformradar\" value=\"" + radarIndexString + "\">");
        out.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + timestamp + "\">");
        out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
        // Shown whenever the last save happened after module initialisation, that is, a change is
        // waiting for the reboot that succesResponse asks for.
        if (ServletUtils.lastModifiedRadarTime > ModuleManager.initializationTime) {
            out.println("Warning: ");
            out.println("The Waveguide Server has not been rebooted since the last change.");
            out.println("<br>");
            out.println("<br>");
        }

        out.println("<table border=\"0\">");
        out.println("<tbody>");
        out.println("<tr>");
        lPrintType(out, radarModule.getRadarAt(radarIndex).getSensorType());
        out.println("</tr>");
        out.println("<tr>");
        lPrintConnectionSettings(out, radarModule.getRadarAt(radarIndex).getDriver().getProperties());
        out.println("</tr>");
        out.println("<tr>");
        lPrintName(out, radarModule.getRadarAt(radarIndex).getName());
        out.println("</tr>");
        out.println("<tr>");
        out.println("<td style=\"text-align: right; vertical-align: top;\">Sample rate (Hz):</td><td> <select size=\"1\" name=\"samplerate\">");
        for (int i = 0; i < sampleRates.length; i++) {
            out.println("<option ");
            if (i == selectedIndex) {
                out.println("selected ");
            }
            // Each option posts its index. Choosing "2.0" posts 2, and the save stores
            // samplePeriods[2], which is 500.
            out.println("value=\"" + i + "\">" + sampleRates[i] + "</option>");
        }
        out.println("</select>");
        out.println("</td>");
        out.println("</tr>");
        if (expertMode) {
            out.println("<tr>");
            out.println("<td align=\"right\">Sweep size:</td>");
            // Shows the driver value checked above, so it is never 0 here.
            out.println("<td><input name=\"sweepsize\" maxlength=\"15\" size=\"15\" value=\"" + sweepSize + "\" type=\"text\"> </td> ");
            out.println("</tr>");
        }
        out.println("<tr>");
        out.println("<td align=\"right\">Mounting height (cm):</td>");
        out.println("<td><input name=\"mountingheight\" maxlength=\"15\" size=\"15\" value=\"" + heightFloat + "\" type=\"text\"> </td> ");
        out.println("</tr>");
        if (expertMode) {
            out.println("<tr>");
            out.println("<td align=\"right\">Antenna offset(cm):</td>");
            out.println("<td><input name=\"antennaoffset\" maxlength=\"15\" size=\"15\" value=\"" + offsetFloat + "\" type=\"text\" ");
            if (!expertMode) {
                out.println("disabled");
            }
            out.println("> </td> ");
            out.println("</tr>");
        }

        // Shown only for a driver that is not a free-space radar. The preselected index follows
        // the same rule as the sample rate, so an unlisted diameter preselects 15. Without this
        // row no "pipediameter" is posted, and the save leaves the diameter alone.
        if (!radcan.isFreeSpaceRadar()) {
            int diameter = radcan.getPipeDiameter();
            int selectedDiameterIndex = 0;
            for (int i = 0; i < pipeDiameters.length; i++) {
                if (pipeDiameters[i] == diameter) {
                    selectedDiameterIndex = i;
                }
            }
            out.println("<tr>");
            out.println("<td style=\"text-align: right; vertical-align: top;\">Stilling well pipe diameter (cm):</td><td> <select size=\"1\" name=\"pipediameter\">");
            for (int i = 0; i < pipeDiameters.length; i++) {
                out.println("<option ");
                if (i == selectedDiameterIndex) {
                    out.println("selected ");
                }
                out.println("value=\"" + i + "\">" + pipeDiameters[i] + "</option>");
            }
            out.println("</select>");
            out.println("</td>");
            out.println("</tr>");
        }

        out.println("<tr>");
        out.println("<td align=\"right\">Angle with vertical (deg):</td>");
        out.println("<td><input name=\"verticalangle\" maxlength=\"15\" size=\"15\" value=\"" + angleFloat + "\" type=\"text\"> </td> ");
        out.println("</tr>");
        // The range and signal rows read their current values from the driver at render time. In
        // expert mode the save requires all three fields to be integers.
        if (expertMode) {
            int maxRange = radcan.getMaxDistance();
            out.println("<tr>");
            out.println("<td align=\"right\">Range Maximum (cm):</td>");
            out.println("<td><input name=\"maxdistance\" maxlength=\"15\" size=\"15\" value=\"" + maxRange + "\" type=\"text\" ");
            if (!expertMode) {
                out.println("disabled");
            }
            out.println("> </td> ");
            out.println("</tr>");
        }
        if (expertMode) {
            int minRange = radcan.getMinDistance();
            out.println("<tr>");
            out.println("<td align=\"right\">Range Minimum (cm):</td>");
            out.println("<td><input name=\"mindistance\" maxlength=\"15\" size=\"15\" value=\"" + minRange + "\" type=\"text\" ");
            if (!expertMode) {
                out.println("disabled");
            }
            out.println("> </td> ");
            out.println("</tr>");
        }
        if (expertMode) {
            int minSignal = radcan.getMinSignal();
            out.println("<tr>");
            out.println("<td align=\"right\">Signal Minimum (dB):</td>");
            out.println("<td><input name=\"minsignal\" maxlength=\"15\" size=\"15\" value=\"" + minSignal + "\" type=\"text\" ");
            if (!expertMode) {
                out.println("disabled");
            }
            out.println("> </td> ");
            out.println("</tr>");
        }

        out.println("<tr>");
        out.println("<td><br>");
        out.println("</td>");
        // A plain reset button restores the values the page was rendered with, without a request.
        out.println("<td><input value=\"reset\" id=\"resetButton\" name=\"resetButton\" align=\"left\" type=\"reset\" > ");
        out.println("</td><td>");
        // klik('save') sets form=save, which routes through saveRadarConfigForm by the same driver
        // type.
        out.println("<input onClick=\"klik('save')\" value=\"submit\" type=\"button\" ></td>");
        out.println("</tr>");
        out.println("</tbody>");
        out.println("</table>");
        out.println("</form>");
        ServletTemplate.addFooterAndBodyEnd(out);
        out.close();
    }

    /**
     * Edit page for the sensor type logged as a file reader. Height and heartbeat period come from
     * the Configurator, and the sample period comes from the additional settings key.
     */
    private void settingsFormDummy(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String timestamp = escapeHtml(request.getParameter("timestamp"));
        String radarIndexString = request.getParameter("radarconfigformradar");
        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();

        Configurator configurator = ModuleManager.getConfigurator();
        float heightFloat = configurator.getFloatValue("RadarHeight" + radarIndexString);
        long heartbeatPeriod = configurator.getLongValue("RadarHeartbeatPeriod" + radarIndexString);
        // The heartbeat period is the fallback sample period. If the additional settings are
        // missing or not a number, the field shows it instead, so a heartbeat of 500 shows
        // "500.0".
        float samplePeriod = heartbeatPeriod;

        try {
            samplePeriod = configurator.getFloatValue("RadarAdditionalSettings" + radarIndexString);
        } catch (Exception ex) {

        }
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        ServletTemplate.addHeaderAndBodyStart(out, "Configure Sensor");
        ServletTemplate.addSubtitle(out, "Configure Sensor");
// Add Javascript
        out.println("<script language=\"javascript\">");
        out.println("function klik( formstring ) {");
        out.println("   document.RadarConfigForm.form.value=formstring");
        out.println("   document.RadarConfigForm.submit()");
        out.println("}");
        out.println("</script>");
        out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.RadarConfigForm\" name=\"RadarConfigForm\">");
        out.println("<input type=\"hidden\" name=\"radarconfigformradar\" value=\"" + radarIndexString + "\">");
        out.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + timestamp + "\">");
        out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
        if (ServletUtils.lastModifiedRadarTime > ModuleManager.initializationTime) {
            out.println("Warning: ");
            out.println("The Waveguide Server has not been rebooted since the last change.");
            out.println("<br>");
            out.println("<br>");
        }

        out.println("<table border=\"0\">");
        out.println("<tbody>");
        out.println("<tr>");
        lPrintType(out, radarModule.getRadarAt(radarIndex).getSensorType());
        out.println("</tr>");
        out.println("<tr>");
        lPrintConnectionSettings(out, radarModule.getRadarAt(radarIndex).getDriver().getProperties());
        out.println("</tr>");
        out.println("<tr>");
        lPrintName(out, radarModule.getRadarAt(radarIndex).getName());
        out.println("</tr>");
        out.println("<tr>");
        // The field names sampleperiod, heartbeatperiod and mountingheight match what
        // saveDummyConfigForm reads.
        out.println("<td align=\"right\">Sample period (ms):</td>");
        out.println("<td><input name=\"sampleperiod\" maxlength=\"15\" size=\"15\" value=\"" + samplePeriod + "\" type=\"text\"> </td> ");
        out.println("</tr>");
        out.println("<tr>");
        out.println("<td align=\"right\">Heartbeat period (ms):</td>");
        out.println("<td><input name=\"heartbeatperiod\" maxlength=\"15\" size=\"15\" value=\"" + heartbeatPeriod + "\" type=\"text\"> </td> ");
        out.println("</tr>");
        out.println("<tr>");
        out.println("<td align=\"right\">Mounting height (cm):</td>");
        out.println("<td><input name=\"mountingheight\" maxlength=\"15\" size=\"15\" value=\"" + heightFloat + "\" type=\"text\"> </td> ");
        out.println("</tr>");
        out.println("<tr>");
        out.println("<td><br>");
        out.println("</td>");
        out.println("<td><input value=\"reset\" id=\"resetButton\" name=\"resetButton\" align=\"left\" type=\"reset\" > ");
        out.println("</td><td>");
        out.println("<input onClick=\"klik('save')\" value=\"submit\" type=\"button\" ></td>");
        out.println("</tr>");
        out.println("</tbody>");
        out.println("</table>");
        out.println("</form>");
        ServletTemplate.addFooterAndBodyEnd(out);
        out.close();
    }

    /**
     * Same layout as the RadCan page without expert mode: sample rate, height, optional pipe
     * diameter and angle. All come from the Configurator except the diameter and the free-space
     * flag, which come from the driver.
     */
    private void settingsFormRadCan873(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String timestamp = escapeHtml(request.getParameter("timestamp"));
        String radarIndexString = request.getParameter("radarconfigformradar");
        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();
        Configurator configurator = ModuleManager.getConfigurator();
        long heartbeatPeriod = configurator.getIntValue("RadarHeartbeatPeriod" + radarIndexString);
        float heightFloat = configurator.getFloatValue("RadarHeight" + radarIndexString);
        float angleFloat = 0;
        try {
            angleFloat = configurator.getFloatValue("RadarAngle" + radarIndexString);
        } catch (Exception ex) {

        }
        // Same lookup as on the RadCan page: an unlisted period preselects index 0.
        int selectedIndex = 0;
        for (int i = 0; i < samplePeriods.length; i++) {
            if (samplePeriods[i] == heartbeatPeriod) {
                selectedIndex = i;
            }
        }

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        ServletTemplate.addHeaderAndBodyStart(out, "Configure Radar");
        ServletTemplate.addSubtitle(out, "Configure Radar");
// Add Javascript
        out.println("<script language=\"javascript\">");
        out.println("function klik( formstring ) {");
        out.println("   document.RadarConfigForm.form.value=formstring");
        out.println("   document.RadarConfigForm.submit()");
        out.println("}");
        out.println("</script>");
        out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.RadarConfigForm\" name=\"RadarConfigForm\">");
        out.println("<input type=\"hidden\" name=\"radarconfigformradar\" value=\"" + radarIndexString + "\">");
        out.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + timestamp + "\">");
        out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
        if (ServletUtils.lastModifiedRadarTime > ModuleManager.initializationTime) {
            out.println("Warning: ");
            out.println("The Waveguide Server has not been rebooted since the last change.");
            out.println("<br>");
            out.println("<br>");
        }

        out.println("<table border=\"0\">");
        out.println("<tbody>");

        out.println("<tr>");
        lPrintType(out, radarModule.getRadarAt(radarIndex).getSensorType());
        out.println("</tr>");
        out.println("<tr>");
        lPrintConnectionSettings(out, radarModule.getRadarAt(radarIndex).getDriver().getProperties());
        out.println("</tr>");
        out.println("<tr>");
        lPrintName(out, radarModule.getRadarAt(radarIndex).getName());
        out.println("</tr>");
        out.println("<tr>");
        out.println("<td style=\"text-align: right; vertical-align: top;\">Sample rate (Hz):</td><td> <select size=\"1\" name=\"samplerate\">");
        for (int i = 0; i < sampleRates.length; i++) {
            out.println("<option ");
            if (i == selectedIndex) {
                out.println("selected ");
            }
            out.println("value=\"" + i + "\">" + sampleRates[i] + "</option>");
        }
        out.println("</select>");
        out.println("</td>");
        out.println("</tr>");
        out.println("<tr>");
        out.println("<td align=\"right\">Mounting height (cm):</td>");
        out.println("<td><input name=\"mountingheight\" maxlength=\"15\" size=\"15\" value=\"" + heightFloat + "\" type=\"text\"> </td> ");
        out.println("</tr>");

        // The dispatcher sends only sensors whose isType matched RadCan873 to this method, which
        // is what this cast relies on.
        RadCan873 radCan873 = (RadCan873) radarModule.getRadarAt(radarIndex).getDriver();

        if (!radCan873.isFreeSpaceRadar()) {
            int diameter = radCan873.getPipeDiameter();
            int selectedDiameterIndex = 0;
            for (int i = 0; i < pipeDiameters.length; i++) {
                if (pipeDiameters[i] == diameter) {
                    selectedDiameterIndex = i;
                }
            }
            out.println("<tr>");
            out.println("<td style=\"text-align: right; vertical-align: top;\">Stilling well pipe diameter (cm):</td><td> <select size=\"1\" name=\"pipediameter\">");
            for (int i = 0; i < pipeDiameters.length; i++) {
                out.println("<option ");
                if (i == selectedDiameterIndex) {
                    out.println("selected ");

                }
                out.println("value=\"" + i + "\">" + pipeDiameters[i] + "</option>");
            }
            out.println("</select>");
            out.println("</td>");
            out.println("</tr>");
        }

        out.println("<tr>");
        out.println("<td align=\"right\">Angle with vertical (deg):</td>");
        out.println("<td><input name=\"verticalangle\" maxlength=\"15\" size=\"15\" value=\"" + angleFloat + "\" type=\"text\"> </td> ");
        out.println("</tr>");

        out.println("<tr>");
        out.println("<td><br>");
        out.println("</td>");
        out.println("<td><input value=\"reset\" id=\"resetButton\" name=\"resetButton\" align=\"left\" type=\"reset\" > ");
        out.println("</td><td>");
        out.println("<input onClick=\"klik('save')\" value=\"submit\" type=\"button\" ></td>");
        out.println("</tr>");
        out.println("</tbody>");
        out.println("</table>");
        out.println("</form>");
        ServletTemplate.addFooterAndBodyEnd(out);
        out.close();
    }

    /**
     * Edit page for a RadcanDir cluster. It first checks communication with the cluster, then
     * reads the orientation and the three pairwise distances, then asks each remote A, B and C for
     * its name. Each failing stage narrows the page. Without communication or geometry, it shows
     * only an error and a retry button. A missing remote name disables the port selects and
     * replaces that remote's row with its error text.
     */
    private void settingsFormRadcanDir(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String timestamp = escapeHtml(request.getParameter("timestamp"));
        String radarIndexString = request.getParameter("radarconfigformradar");
        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();
        // Console trace of the index, written to standard output rather than through Logger.
        System.out.println("lRadarIndexString =" + radarIndexString);
        System.out.println("lRadarIndex =" + radarIndex);
        RadcanDir radcan = (RadcanDir) radarModule.getRadarAt(radarIndex).getDriver();

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        ServletTemplate.addHeaderAndBodyStart(out, "Configure Directional Sensor");
        ServletTemplate.addSubtitle(out, "Configure Directional Sensor");
// Add Javascript
        out.println("<script language=\"javascript\" type=\"text/javascript\">");
        out.println("function klik( formstring ) {");
        out.println("   document.RadarConfigForm.form.value=formstring");
        out.println("   document.RadarConfigForm.submit()");
        out.println("}");
        out.println("</script>");
// Add Javascript
        out.println("<script language=\"javascript\" type=\"text/javascript\">");
        // Collects the current values of the port selects and geometry fields and opens the
        // preview window. A missing port select becomes "unknown". The four geometry fields are
        // read unconditionally, which works because the preview button renders only in the same
        // branch as those fields.
        out.println("function popupFigure( URL ) {");
        out.println("   day = new Date();");
        out.println("   id = day.getTime();");
        out.println("   var el_ra = document.getElementById('radara');");
        out.println("   var el_rb = document.getElementById('radarb');");
        out.println("   var el_rc = document.getElementById('radarc');");
        out.println("   if (el_ra) {");
        out.println("      var ra = el_ra.value;");
        out.println("   } else {");
        out.println("      var ra = \"unknown\";");
        out.println("   }");
        out.println("   if (el_rb) {");
        out.println("      var rb = el_rb.value;");
        out.println("   } else {");
        out.println("      var rb = \"unknown\";");
        out.println("   }");
        out.println("   if (el_rc) {");
        out.println("      var rc = el_rc.value;");
        out.println("   } else {");
        out.println("      var rc = \"unknown\";");
        out.println("   }");
        out.println("   var d12 = document.getElementById('distancer1r2').value;");
        out.println("   var d13 = document.getElementById('distancer1r3').value;");
        out.println("   var d23 = document.getElementById('distancer2r3').value;");
        out.println("   var ori = document.getElementById('orientation').value;");
        // Joins the values with commas after the URL prefix in the order A, B, C, AB, AC, BC,
        // orientation, for example nameA,nameB,nameC,300.0,400.0,500.0,90.0.
        out.println("   var s = URL + ra + ',' + rb + ',' + rc + ',' + d12 + ',' + d13 + ',' + d23 + ',' + ori ;");
        // eval creates a global variable named "page" plus the current time in milliseconds and
        // uses that time as the window name, so each click opens a separate window.
        out.println("   eval(\"page\" + id + \" = window.open(s, '\" + id + \"', 'toolbar=0,scrollbars=0,location=0,status=0,menubar=0,resizable=0,width=480,height=360');\");");
        out.println("}");
        out.println("</script>");
// Add Javascript
        out.println("<script language=\"javascript\" type=\"text/javascript\">");
        // Opens the given URL in a new window named by the current time; used by the reflection
        // button of each remote.
        out.println("function popupConf( URL ) {");
        out.println("   day = new Date();");
        out.println("   id = day.getTime();");
        out.println("   var s = URL ;");
        out.println("   eval(\"page\" + id + \" = window.open(s, '\" + id + \"', 'toolbar=0,scrollbars=0,location=0,status=0,menubar=0,resizable=0,width=480,height=360');\");");
        out.println("}");
        out.println("</script>");
// Add Javascript
        out.println("<script language=\"javascript\" type=\"text/javascript\">");
        // Runs on any change to a port select and disables all three configure buttons. Those
        // buttons open a remote by its fixed letter, while the changed port order exists only in
        // the page until it is saved. When a remote is missing, the selects render disabled, so
        // this does not run on a page lacking one of the buttons.
        out.println("function disableconf() {");
        out.println("   document.RadarConfigForm.configurea.disabled=true;");
        out.println("   document.RadarConfigForm.configureb.disabled=true;");
        out.println("   document.RadarConfigForm.configurec.disabled=true;");
        out.println("}");
        out.println("</script>");
        out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.RadarConfigForm\" name=\"RadarConfigForm\" >");
        out.println("<input type=\"hidden\" name=\"radarconfigformradar\" value=\"" + radarIndexString + "\">");
        out.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + timestamp + "\">");
        out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");

        // Defaults for when nothing could be read. eA, eB and eC hold the per-remote failure text
        // shown in place of a select.
        float dAB = 0, dAC = 0, dBC = 0, orientation = 0;
        String radarA = null, radarB = null, radarC = null;
        boolean check1 = true;
        String error = "";
        String eA = "";
        String eB = "";
        String eC = "";
        // A communication failure keeps its message for the error row. A later failure reading the
        // geometry also clears check1 but leaves error empty, so the error row is then blank.
        try {
            radcan.checkCommunication();
        } catch (InterruptedIOException iioe) {
            Logger.log(iioe.getMessage());
            error = iioe.getMessage();
            check1 = false;
        } catch (IOException ioe) {
            Logger.log(ioe.getMessage());
            error = ioe.getMessage();
            check1 = false;
        }
        if (check1) {
            try {
                orientation = radcan.getOrientation();
                dAB = (float) radcan.getDistance("AB");
                dAC = (float) radcan.getDistance("AC");
                dBC = (float) radcan.getDistance("BC");
            } catch (InterruptedIOException iioe) {
                Logger.log(iioe.getMessage());
                check1 = false;
            } catch (IOException ioe) {
                Logger.log(ioe.getMessage());
                check1 = false;
            }
        }
        if (ServletUtils.lastModifiedRadarTime > ModuleManager.initializationTime) {
            out.println("Warning: ");
            out.println("The Waveguide Server has not been rebooted since the last change.");
            out.println("<br>");
            out.println("<br>");
        }

        out.println("<table border=\"0\">");
        out.println("<tbody>");
        out.println("<tr>");
        lPrintType(out, radarModule.getRadarAt(radarIndex).getSensorType());
        out.println("</tr>");
        out.println("<tr>");
        lPrintConnectionSettings(out, radarModule.getRadarAt(radarIndex).getDriver().getProperties());
        out.println("</tr>");
        out.println("<tr>");
        lPrintName(out, radarModule.getRadarAt(radarIndex).getName());
        out.println("</tr>");
        out.println("<tr>");
        out.println("<td colspan=2> ");
        out.println("<br>");
        out.println("</td>");
        out.println("</tr>");
        // The four inputs carry ids as well as names: popupFigure looks them up by id, and
        // saveRadcanDirConfigForm reads them by name.
        if (check1) {
            out.println("<tr>");
            out.println("<td align=\"right\">Distance A-B (cm)</td>");
            out.println("<td><input id=\"distancer1r2\" name=\"distancer1r2\" maxlength=\"15\" size=\"15\" value=\"" + dAB + "\" type=\"text\"> </td> ");
            out.println("</tr>");
            out.println("<tr>");
            out.println("<td align=\"right\">Distance A-C (cm)</td>");
            out.println("<td><input id=\"distancer1r3\" name=\"distancer1r3\" maxlength=\"15\" size=\"15\" value=\"" + dAC + "\" type=\"text\"> </td> ");
            out.println("</tr>");
            out.println("<tr>");
            out.println("<td align=\"right\">Distance B-C (cm)</td>");
            out.println("<td><input id=\"distancer2r3\" name=\"distancer2r3\" maxlength=\"15\" size=\"15\" value=\"" + dBC + "\" type=\"text\"> </td> ");
            out.println("</tr>");
            out.println("<tr>");
            out.println("<td align=\"right\">Angle North-AC (deg)</td>");
            out.println("<td><input id=\"orientation\" name=\"orientation\" maxlength=\"15\" size=\"15\" value=\"" + orientation + "\" type=\"text\"> </td> ");
            lPrintGeometry(out, dAB, dAC, dBC, orientation);
            out.println("</tr>");
            out.println("<tr>");
            out.println("<td colspan=2> ");
            out.println("<br>");
            out.println("</td>");
            out.println("</tr>");
        } else {
            out.println("<tr>");
            out.println("<td colspan=2 style=\"text-align: left; vertical-align: top; color: red;\">" + "Radar manager communication error:" + "</td>");
            out.println("</tr>");

            out.println("<tr>");
            out.println("<td colspan=2 style=\"text-align: left; vertical-align: top; color: red;\">" + error + "</td>");
            out.println("</tr>");

            out.println("<tr>");
            // Retry reloads this same page through form=edit; the hidden index and timestamp are
            // already in the form.
            out.println("<td><input onClick=\"klik('edit')\" value=\"retry\" type=\"button\" ></td>");
            out.println("</tr>");
        }
        // Each remote is asked separately, so one unreachable remote does not stop the others from
        // being shown. A failure leaves that name null and keeps its message.
        if (check1) {
            try {
                radarA = radcan.getRemoteName("A");
            } catch (InterruptedIOException iioe) {
                eA = iioe.getMessage();
            } catch (IOException ioe) {
                eA = ioe.getMessage();
            }
            try {
                radarB = radcan.getRemoteName("B");
            } catch (InterruptedIOException iioe) {
                eB = iioe.getMessage();
            } catch (IOException ioe) {
                eB = ioe.getMessage();
            }
            try {
                radarC = radcan.getRemoteName("C");
            } catch (InterruptedIOException iioe) {
                eC = iioe.getMessage();
            } catch (IOException ioe) {
                eC = ioe.getMessage();
            }
            // One missing name makes sd add the disabled attribute to every port select. Browsers
            // do not submit disabled controls, so radara, radarb and radarc then arrive null and
            // the save keeps the existing order.
            boolean check2 = true;
            if (radarA == null || radarB == null || radarC == null) {
                check2 = false;
            }
            String sd = "";
            if (!check2) {
                sd = " disabled ";
                out.println("<tr>");
                out.println("<td colspan=3 style=\"text-align: left; vertical-align: top; color: red;\">" + "Communication failed with one or more radars." + "</td>");
                out.println("</tr>");
                out.println("<tr>");
                out.println("<td colspan=3 style=\"text-align: left; vertical-align: top; \">" + "The missing radar(s) cannot be configured." + "</td>");
                out.println("</tr>");
                out.println("<tr>");
                out.println("<td colspan=3 style=\"text-align: left; vertical-align: top; \">" + "You can retry or continue without the missing radar(s)." + "</td>");
                out.println("<td><input onClick=\"klik('edit')\" value=\"retry\" type=\"button\" ></td>");
                out.println("</tr>");
                out.println("<tr>");
                out.println("<td colspan=2> ");
                out.println("<br>");
                out.println("</td>");
                out.println("</tr>");
            }

            out.println("<tr>");
            out.println("<td style=\"text-align: right; vertical-align: top;\">port RADAR A:</td>");
            // Each port select lists every name that was read and preselects its own remote. With
            // names n1, n2 and n3, the A select offers all three with n1 selected. Choosing n2 for
            // A while B stays n2 is caught as a duplicate by the save.
            if (radarA != null) {
                out.print("<td><select" + sd + " onchange=\"disableconf()\" size=\"1\" name=\"radara\" id=\"radara\" style=\"text-align: left; vertical-align: top; \">");
                out.println("<option selected value=\"" + radarA + "\">" + radarA + "</option>");
                if (radarB != null) {
                    out.println("<option value=\"" + radarB + "\">" + radarB + "</option>");
                }
                if (radarC != null) {
                    out.println("<option value=\"" + radarC + "\">" + radarC + "</option>");
                }
                out.println("</select>");
                out.println("</td>");
                // Opens remoteSettingsForm for letter A through form=remoteedita, carrying the
                // hidden index and timestamp.
                out.println("<td><input onClick=\"klik('remoteedita')\" id=\"configurea\" value=\"configure\" type=\"button\" ></td>");
                // The reflection popup gets the remote letter and the sensor index in its query
                // string; &amp; is the escaped separator inside the HTML attribute.
                out.println("<td> <input onClick=\"popupConf('nl.dralevan.wgs.servlet.presentation.RemoteReflection?remoteradar=A&amp;sensor=" + radarIndexString + "')\" value=\"reflection\" type=\"button\" ></td>");
            } else {
                out.println("<td colspan=2 style=\"text-align: left; vertical-align: top; color: red;\">" + eA + "</td>");
            }
            out.println("</tr>");
            out.println("<tr>");
            out.println("<td style=\"text-align: right; vertical-align: top;\">port RADAR B:</td>");
            if (radarB != null) {
                out.print("<td><select" + sd + " onchange=\"disableconf()\" size=\"1\" name=\"radarb\" id=\"radarb\" style=\"text-align: left; vertical-align: top; \">");
                if (radarA != null) {
                    out.println("<option value=\"" + radarA + "\">" + radarA + "</option>");
                }
                out.println("<option selected value=\"" + radarB + "\">" + radarB + "</option>");
                if (radarC != null) {
                    out.println("<option value=\"" + radarC + "\">" + radarC + "</option>");
                }
                out.println("</select>");
                out.println("</td>");
                out.println("<td><input onClick=\"klik('remoteeditb')\" id=\"configureb\" value=\"configure\" type=\"button\" ></td>");
                out.println("<td> <input onClick=\"popupConf('nl.dralevan.wgs.servlet.presentation.RemoteReflection?remoteradar=B&amp;sensor=" + radarIndexString + "')\" value=\"reflection\" type=\"button\" ></td>");
            } else {
                out.println("<td colspan=2 style=\"text-align: left; vertical-align: top; color: red;\">" + eB + "</td>");
            }
            out.println("</tr>");
            out.println("<tr>");
            out.println("<td style=\"text-align: right; vertical-align: top;\">port RADAR C:</td>");
            if (radarC != null) {
                out.print("<td><select" + sd + " onchange=\"disableconf()\" size=\"1\" name=\"radarc\" id=\"radarc\" style=\"text-align: left; vertical-align: top; \">");
                if (radarA != null) {
                    out.println("<option value=\"" + radarA + "\">" + radarA + "</option>");
                }
                if (radarB != null) {
                    out.println("<option value=\"" + radarB + "\">" + radarB + "</option>");
                }
                out.println("<option selected value=\"" + radarC + "\">" + radarC + "</option>");
                out.println("</select>");
                out.println("</td>");
                out.println("<td><input onClick=\"klik('remoteeditc')\" id=\"configurec\" value=\"configure\" type=\"button\" ></td>");
                out.println("<td> <input onClick=\"popupConf('nl.dralevan.wgs.servlet.presentation.RemoteReflection?remoteradar=C&amp;sensor=" + radarIndexString + "')\" value=\"reflection\" type=\"button\" ></td>");
            } else {
                out.println("<td colspan=2 style=\"text-align: left; vertical-align: top; color: red;\">" + eC + "</td>");
            }

            out.println("</tr>");
            out.println("<tr>");
            out.println("<td colspan=2> ");
            out.println("<br>");
            out.println("</td>");
            out.println("</tr>");

            out.println("<tr>");
            out.println("<td><br>");
            out.println("</td>");
            out.println("<td><input value=\"reset\" id=\"resetButton\" name=\"resetButton\" align=\"left\" type=\"reset\" > ");
            out.println("</td>");
            out.println("<td><br>");
            out.println("</td>");
            out.println("<td><br>");
            out.println("</td>");
            // The final submit renders only when the cluster answered, so a page showing the
            // manager error cannot post a save.
            out.println("<td><input onClick=\"klik('save')\" value=\"submit\" type=\"button\" ></td>");
            out.println("</tr>");
        }
        out.println("</tbody>");
        out.println("</table>");
        out.println("</form>");

        ServletTemplate.addFooterAndBodyEnd(out);
        out.close();
    }

    /**
     * Command page for the 973 drivers in place of a settings form. Its form posts form=edit back
     * here, so each Execute returns to this method with a "command" parameter. When a command is
     * present, the user must authenticate; the command then runs on the selected sensor and its
     * result is printed under the input.
     */
    private void settingsForm973(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String timestamp = request.getParameter("timestamp");
        String radarIndexString = request.getParameter("radarconfigformradar");
        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();

        String command = request.getParameter("command");
        // Only executing a command needs authentication; the first visit, without a command, just
        // shows the empty input.
        if (command != null && !ServletUtils.authenticate(request, response)) {
            return;
        }

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        ServletTemplate.addHeaderAndBodyStart(out, "Send Radar Command");
        ServletTemplate.addSubtitle(out, "Send Radar Command");

        out.println("<form name=\"RadarConfigForm\" method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.RadarConfigForm\">");
        // A fixed "edit" value rather than the klik pattern, so the plain submit button goes back
        // through settingsForm and its dispatch to this method again.
        out.println("<input type=\"hidden\" name=\"form\" value=\"edit\">");
        out.println("<input type=\"hidden\" name=\"radarconfigformradar\" value=\"" + radarIndexString + "\">");
        out.println("<table border=0 width=\"100%\">");
        out.println("<tr>");
        out.println("<tr>");
        out.println("<td align=center>Command:&nbsp;<input type=\"text\" name=\"command\" size=\"38\"></td>");
        out.println("</td>");
        out.println("</tr>");
        out.println("<script language=\"javascript\" type=\"text/javascript\">");
        out.println("<!--");
        // Puts the cursor in the command field when the page loads.
        out.println("document.RadarConfigForm.command.focus();");
        out.println("// -->");
        out.println("</script></p>");
        out.println("<tr>");
        out.println("<td align=center><input type=\"submit\" value=\"Execute\" name=\"B1\">");
        out.println("</td>");
        out.println("</tr>");
        out.println("</table>");

        if (command != null) {
            out.println("<table border=0 width=\"100%\">");
            out.println("<tr>");
            out.println("<td>Radar = " + escapeHtml(radarModule.getRadarAt(radarIndex).getName()));
            out.println("</td>");
            out.println("<tr>");
            out.println("<tr>");
            // executeCommand receives the sensor index and the raw command text, and its return
            // value is placed in the page as is.
            out.println("<td>Result was:&nbsp;" + radarModule.executeCommand(radarIndex, command) + "</td></tr>");
            out.println("</table>");
        }

        out.println("</form>");

        ServletTemplate.addFooterAndBodyEnd(out);
        out.close();
    }

    /**
     * Edit page for the YoungMMReceiver type. Its one setting, a directional offset in degrees, is
     * kept under the sensor's additional settings key.
     */
    private void settingsFormYoungMM(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String timestamp = escapeHtml(request.getParameter("timestamp"));
        String radarIndexString = request.getParameter("radarconfigformradar");
        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();
        Configurator configurator = ModuleManager.getConfigurator();
        int directionalOffset = 0;
        // A NumberFormatException from the read leaves the offset at 0.
        try {
            directionalOffset = (int) configurator.getIntValue("RadarAdditionalSettings" + radarIndexString);
        } catch (NumberFormatException ex) {

        }

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        ServletTemplate.addHeaderAndBodyStart(out, "Configure Young MM Sensor");
        ServletTemplate.addSubtitle(out, "Configure Young MM Sensor");
// Add Javascript
        out.println("<script language=\"javascript\">");
        out.println("function klik( formstring ) {");
        out.println("   document.RadarConfigForm.form.value=formstring");
        out.println("   document.RadarConfigForm.submit()");
        out.println("}");
        out.println("</script>");
        out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.RadarConfigForm\" name=\"RadarConfigForm\">");
        out.println("<input type=\"hidden\" name=\"radarconfigformradar\" value=\"" + radarIndexString + "\">");
        out.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + timestamp + "\">");
        out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
        if (ServletUtils.lastModifiedRadarTime > ModuleManager.initializationTime) {
            out.println("Warning: ");
            out.println("The Waveguide Server has not been rebooted since the last change.");
            out.println("<br>");
            out.println("<br>");
        }

        out.println("<table border=\"0\">");
        out.println("<tbody>");
        out.println("<tr>");
        lPrintType(out, radarModule.getRadarAt(radarIndex).getSensorType());
        out.println("</tr>");
        out.println("<tr>");
        lPrintConnectionSettings(out, radarModule.getRadarAt(radarIndex).getDriver().getProperties());
        out.println("</tr>");
        out.println("<tr>");
        lPrintName(out, radarModule.getRadarAt(radarIndex).getName());
        out.println("</tr>");
        out.println("<tr>");
        out.println("<td align=\"right\">Directional Offset (deg):</td>");
        // Four characters allow values from -999 to 9999, and saveYoungMMConfigForm requires an
        // integer.
        out.println("<td><input name=\"directionaloffset\" maxlength=\"4\" size=\"4\" value=\"" + directionalOffset + "\" type=\"text\"> </td> ");
        out.println("</tr>");
        out.println("<tr>");
        out.println("<td><br>");
        out.println("</td>");
        out.println("<td><input value=\"reset\" id=\"resetButton\" name=\"resetButton\" align=\"left\" type=\"reset\" > ");
        out.println("</td><td>");
        out.println("<input onClick=\"klik('save')\" value=\"submit\" type=\"button\" ></td>");
        out.println("</tr>");
        out.println("</tbody>");
        out.println("</table>");
        out.println("</form>");
        ServletTemplate.addFooterAndBodyEnd(out);
        out.close();
    }

    /**
     * Edit page for the UDP driver type, with the name as its only editable field; the save goes
     * to saveOtherConfigForm.
     */
    private void settingsFormUDP(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String timestamp = escapeHtml(request.getParameter("timestamp"));
        String radarIndexString = request.getParameter("radarconfigformradar");
        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        ServletTemplate.addHeaderAndBodyStart(out, "Configure Sensor");
        ServletTemplate.addSubtitle(out, "Configure Sensor");
// Add Javascript
        out.println("<script language=\"javascript\">");
        out.println("function klik( formstring ) {");
        out.println("   document.RadarConfigForm.form.value=formstring");
        out.println("   document.RadarConfigForm.submit()");
        out.println("}");
        out.println("</script>");
        out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.RadarConfigForm\" name=\"RadarConfigForm\">");
        out.println("<input type=\"hidden\" name=\"radarconfigformradar\" value=\"" + radarIndexString + "\">");
        out.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + timestamp + "\">");
        out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
        if (ServletUtils.lastModifiedRadarTime > ModuleManager.initializationTime) {
            out.println("Warning: ");
            out.println("The Waveguide Server has not been rebooted since the last change.");
            out.println("<br>");
            out.println("<br>");
        }

        out.println("<table border=\"0\">");
        out.println("<tbody>");
        out.println("<tr>");
        lPrintType(out, radarModule.getRadarAt(radarIndex).getSensorType());
        out.println("</tr>");
        out.println("<tr>");
        lPrintConnectionSettings(out, radarModule.getRadarAt(radarIndex).getDriver().getProperties());
        out.println("</tr>");
        out.println("<tr>");
        lPrintName(out, radarModule.getRadarAt(radarIndex).getName());
        out.println("</tr>");
        out.println("<tr>");
        out.println("<td><br>");
        out.println("</td>");
        out.println("<td><input value=\"reset\" id=\"resetButton\" name=\"resetButton\" align=\"left\" type=\"reset\" > ");
        out.println("</td><td>");
        out.println("<input onClick=\"klik('save')\" value=\"submit\" type=\"button\" ></td>");
        out.println("</tr>");
        out.println("</tbody>");
        out.println("</table>");
        out.println("</form>");
        ServletTemplate.addFooterAndBodyEnd(out);
        out.close();
    }

    /**
     * Fallback page for any driver the dispatcher does not list: type, connection settings and
     * name, with only the name saved.
     */
    private void settingsFormOther(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String timestamp = escapeHtml(request.getParameter("timestamp"));
        String radarIndexString = request.getParameter("radarconfigformradar");
        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        ServletTemplate.addHeaderAndBodyStart(out, "Configure Sensor");
        ServletTemplate.addSubtitle(out, "Configure Sensor");
// Add Javascript
        out.println("<script language=\"javascript\">");
        out.println("function klik( formstring ) {");
        out.println("   document.RadarConfigForm.form.value=formstring");
        out.println("   document.RadarConfigForm.submit()");
        out.println("}");
        out.println("</script>");
        out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.RadarConfigForm\" name=\"RadarConfigForm\">");
        out.println("<input type=\"hidden\" name=\"radarconfigformradar\" value=\"" + radarIndexString + "\">");
        out.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + timestamp + "\">");
        out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
        if (ServletUtils.lastModifiedRadarTime > ModuleManager.initializationTime) {
            out.println("Warning: ");
            out.println("The Waveguide Server has not been rebooted since the last change.");
            out.println("<br>");
            out.println("<br>");
        }

        out.println("<table border=\"0\">");
        out.println("<tbody>");
        out.println("<tr>");
        lPrintType(out, radarModule.getRadarAt(radarIndex).getSensorType());
        out.println("</tr>");
        out.println("<tr>");
        lPrintConnectionSettings(out, radarModule.getRadarAt(radarIndex).getDriver().getProperties());
        out.println("</tr>");
        out.println("<tr>");
        lPrintName(out, radarModule.getRadarAt(radarIndex).getName());
        out.println("</tr>");
        out.println("<tr>");
        out.println("<td><br>");
        out.println("</td>");
        out.println("<td><input value=\"reset\" id=\"resetButton\" name=\"resetButton\" align=\"left\" type=\"reset\" > ");
        out.println("</td><td>");
        out.println("<input onClick=\"klik('save')\" value=\"submit\" type=\"button\" ></td>");
        out.println("</tr>");
        out.println("</tbody>");
        out.println("</table>");
        out.println("</form>");
        ServletTemplate.addFooterAndBodyEnd(out);
        out.close();
    }

    /**
     * Entry page listing every sensor by index. The timestamp written here is the reference for
     * the contention check of each save reached from it.
     */
    public void requestForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        RadarModule radarModule = ModuleManager.getRadarModule();

        // Taken at render time. A save in another session after this moment makes
        // lastModifiedRadarTime larger, and a later save from this page is then refused.
        long time = new Date().getTime();
        Logger.log("Timestamp entering radar settings:" + new Date(time));
        String error = "";

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        ServletTemplate.addHeaderAndBodyStart(out, "Sensor Settings");
        ServletTemplate.addSubtitle(out, "Sensor Settings");
        // Add Javascript
        out.println("<script language=\"javascript\">");
        out.println("function klik( formstring ) {");
        out.println("   document.RadarConfigForm.form.value=formstring");
        out.println("   document.RadarConfigForm.submit()");
        out.println("}");
        out.println("</script>");

        out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.RadarConfigForm\" name=\"RadarConfigForm\">");
        out.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + time + "\">");
        out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
        out.println("Sensor: <select size=\"1\" name=\"radarconfigformradar\">");
        // Option values are the indexes that getRadarAt uses everywhere else; names are escaped
        // because they come from the configuration.
        for (int i = 0; i < radarModule.getRadarCount(); i++) {
            out.println("<option value=\"" + i + "\">" + escapeHtml(radarModule.getRadarAt(i).getName()) + "</option>");
        }
        out.println("</select>");
        out.println("<input onClick=\"klik('edit')\" type=\"button\" value=\"edit\" name=\"B1\">");
        out.println("</form>");
        ServletTemplate.addFooterAndBodyEnd(out);
        out.close();
    }

    private boolean isValid(String s) {
        StringTokenizer st = new StringTokenizer(s, ".");
        if (st.countTokens() != 4) {
            return false;
        }
        while (st.hasMoreTokens()) {
            try {
                int i = Integer.parseInt(st.nextToken());
                if ((i < 0) || (i > 255)) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a script block with a help popup and helpers that show, hide and position an element
     * with id layer1. The helpers also toggle the visibility of fields named radar and address, so
     * a page using them must define those fields in a form named RadarConfigForm.
     */
    private void includeHelpWindow(PrintWriter out) {
        // Add Javascript
        out.println("<script language=\"javascript\">");
        out.println("function help() {");
        // The popup text is fixed from helpText when this script is generated, not when help()
        // runs.
        out.println("myWindow = window.open(\"\", \"helpWindow\", 'alwaysRaised=yes,resizable=yes,scrollbars=yes,width=450,height=150')");
        out.println("myWindow.document.write(\"" + helpText + "\")");
        out.println("myWindow.document.bgColor=\"lightblue\"");
        out.println("myWindow.document.close()");
        out.println("}");
        out.println("var y1 = 20; ");
        // dom records whether getElementById exists; the helpers also try the older
        // document.layers and document.all interfaces.
        out.println("(document.getElementById) ? dom = true : dom = false;");
        out.println("function hideIt() {");
        out.println("document.RadarConfigForm.radar.style.visibility = 'visible';");
        out.println("document.RadarConfigForm.address.style.visibility = 'visible';");
        out.println("if (dom) {document.getElementById(\"layer1\").style.visibility='hidden';}");
        out.println("if (document.layers) {document.layers[\"layer1\"].visibility='hide';");
        out.println("} }");
        out.println("function showIt() {");
        out.println("document.RadarConfigForm.radar.style.visibility = 'hidden';");
        out.println("document.RadarConfigForm.address.style.visibility = 'hidden';");
        out.println("if (dom) {document.getElementById(\"layer1\").style.visibility='visible';}");
        out.println("if (document.layers) {document.layers[\"layer1\"].visibility='show';} }");
        // Keeps layer1 y1 pixels below the top of the visible area: innerHeight - (innerHeight -
        // y1) is just y1, so with a scroll of 300 the top becomes 320. Once called, it reschedules
        // itself every 10 ms.
        out.println("function placeIt() {");
        out.println("if (dom && !document.all) {document.getElementById(\"layer1\").style.top = window.pageYOffset + (window.innerHeight - (window.innerHeight-y1))}");
        out.println("if (document.layers) {document.layers[\"layer1\"].top = window.pageYOffset + (window.innerHeight - (window.innerHeight-y1))}");
        out.println("if (document.all) {document.all[\"layer1\"].style.top = document.body.scrollTop + (document.body.clientHeight - (document.body.clientHeight-y1));}");
        out.println("window.setTimeout(\"placeIt()\", 10); }");
        out.println("</script>");
    }

    /**
     * Saves the form from settingsFormRadCan or settingsFormRadCan873. After authentication it
     * applies the pipe diameter and, in expert mode, the range and signal values to the driver
     * while validating. It then checks the remaining fields, the sweep size against the sample
     * rate, and the timestamp. Finally it writes the Configurator properties and renames the
     * sensor.
     */
    public void saveRadCanConfigForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Set config. mode
        boolean expertMode = false;
        // Expert mode is read the same way as on the edit page, so the fields expected here match
        // what that page rendered, as long as the session mode has not changed in between.
        HttpSession session = ServletUtils.getSession(request);
        if (session != null) {
            Logger.log("Session exists");
            String mode = (String) session.getAttribute("expertmode");
            Logger.log("Mode:" + mode);
            if (mode != null) {
                expertMode = mode.equals("true");
            }
        }
        // Check authorization
        Logger.log("Checking authorization...");
        // When authentication fails, nothing is read or changed.
        if (!ServletUtils.authenticate(request, response)) {
            return;
        }

        // Retrieve data from request
        Logger.log("Saving data...");
        String offset = null;
        String timestamp = request.getParameter("timestamp");
        String radarIndexString = request.getParameter("radarconfigformradar");
        String samplePeriodString = request.getParameter("samplerate");
        String heightString = request.getParameter("mountingheight");
        String pipeDiameterString = request.getParameter("pipediameter");
        String name = request.getParameter("radarname");
        String angleString = request.getParameter("verticalangle");

        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();
        // A RadCan873 is saved here too, with its pipe diameter but without the RadCan-only settings and checks
        RadCan radcan = radarModule.getRadarAt(radarIndex).isType("nl.dralevan.wgs.radar.driver.RadCan") ? (RadCan) radarModule.getRadarAt(radarIndex).getDriver() : null;
        // For a RadCan873, radcan is null, so expert mode is forced off and no expert field is
        // read or applied.
        expertMode = expertMode && radcan != null;

        // Verify input
        if (pipeDiameterString != null) {
            // The posted value is an index into pipeDiameters, and an out-of-range index throws
            // inside the try and gives the invalid-diameter page. The diameter goes to the driver
            // at once, ahead of the other fields and the timestamp check. The field is absent when
            // the page hid the row for a free-space radar.
            try {
                int pipeDiameterIndex = Integer.parseInt(pipeDiameterString);
                if (radcan != null) {
                    radcan.setPipeDiameter(pipeDiameters[pipeDiameterIndex]);
                } else {
                    ((RadCan873) radarModule.getRadarAt(radarIndex).getDriver()).setPipeDiameter(pipeDiameters[pipeDiameterIndex]);
                }
            } catch (Exception ex) {
                ServletUtils.errorResponse(request, response, "Invalid pipe diameter: " + pipeDiameterString);
                return;
            }
        }

        String maxRangeString = null;
        String minRangeString = null;
        String minSignalString = null;
        String sweepsizeString = null;
        int sweepSize = 0;

        // The expert values are parsed one by one, and signal and ranges are applied to the driver
        // as they are. The first bad field returns an error naming it. The offset and sweep size
        // are only parsed here and are written to the Configurator further down.
        if (expertMode) {
            offset = request.getParameter("antennaoffset");
            maxRangeString = request.getParameter("maxdistance");
            minRangeString = request.getParameter("mindistance");
            minSignalString = request.getParameter("minsignal");
            sweepsizeString = request.getParameter("sweepsize");
            try {
                int minSignal = Integer.parseInt(minSignalString);
                radcan.setMinSignal(minSignal);
            } catch (Exception ex) {
                ServletUtils.errorResponse(request, response, "Invalid minimum signal level: " + minSignalString);
                return;
            }
            try {
                int minRange = Integer.parseInt(minRangeString);
                radcan.setMinDistance(minRange);
            } catch (Exception ex) {
                ServletUtils.errorResponse(request, response, "Invalid minimum distance: " + minRangeString);
                return;
            }
            try {
                int maxRange = Integer.parseInt(maxRangeString);
                radcan.setMaxDistance(maxRange);
            } catch (Exception ex) {
                ServletUtils.errorResponse(request, response, "Invalid maximum distance: " + maxRangeString);
                return;
            }
            try {
                float offsetFloat = Float.parseFloat(offset);
            } catch (Exception ex) {
                ServletUtils.errorResponse(request, response, "Invalid offset: " + offset);
                return;
            }
            try {
                sweepSize = Integer.parseInt(sweepsizeString);
            } catch (Exception ex) {
                ServletUtils.errorResponse(request, response, "Invalid sweep size: " + sweepsizeString);
                return;
            }

        }
        // A missing angle is accepted and later passed to setProperty as null. A present one must
        // parse as a float but is stored as typed.
        if (angleString != null) {
            try {
                float angleFloat = Float.parseFloat(angleString);
            } catch (Exception ex) {
                ServletUtils.errorResponse(request, response, "Invalid angle: " + angleString);
                return;
            }
        }
        // Height is required. It is parsed only to validate, and the typed text, not the parsed
        // float, is stored.
        try {
            float height = Float.parseFloat(heightString);
        } catch (Exception ex) {
            ServletUtils.errorResponse(request, response, "Invalid height: " + heightString);
            return;
        }
        //  then the input data is acceptable
        int selectedIndex = Integer.parseInt(samplePeriodString);
        // Outside expert mode, the sweep size divided by the chosen period must not exceed 1.5.
        // With a sweep size of 600, period 390 gives 1.54 and is refused, while 500 gives 1.2 and
        // passes. In expert mode, and for a RadCan873, the check is skipped.
        if (!expertMode && radcan != null && radcan.getSweepSize() / (float) samplePeriods[selectedIndex] > 1.5) {
            ServletUtils.errorResponse(request, response, "Sample rate " + sampleRates[selectedIndex] + " not allowed with current sweep size " + radcan.getSweepSize());
            return;
        }
        // The contention check comes after every validation, so the pipe diameter and expert
        // values have already reached the driver when a stale form is refused here.
        if (ServletUtils.lastModifiedRadarTime > Long.parseLong(timestamp)) {
            ServletUtils.contentionResponse(request, response, new Date().getTime() - ServletUtils.lastModifiedRadarTime);
            return;
        }

        // Save data for future sessions
        String oldName = radarModule.getRadarAt(radarIndex).getName();
        // Advanced before the writes and again after the rename, bracketing the change for other
        // sessions' contention checks.
        ServletUtils.lastModifiedRadarTime = new Date().getTime();
        Configurator configurator = ModuleManager.getConfigurator();
        // Stores the period, not the index or the label: choosing index 3 stores "781".
        configurator.setProperty("RadarHeartbeatPeriod" + radarIndexString, "" + samplePeriods[selectedIndex]);
        configurator.setProperty("RadarHeight" + radarIndexString, heightString);
        configurator.setProperty("RadarAngle" + radarIndexString, angleString);

        if (expertMode && offset != null) {
            configurator.setProperty("RadarCalibration" + radarIndexString, offset);
        }

        // The additional settings are rewritten only when the sensor already has some; outside
        // expert mode they are written back unchanged.
        if (radarModule.getRadarAt(radarIndex).getAdditionalProperties() != null) {
            String props = radarModule.getRadarAt(radarIndex).getAdditionalProperties();
            StringBuffer buf = new StringBuffer();
            if (expertMode) {
                // Replace the leading sweep size, keep the remaining settings
                buf.append(sweepSize);
                // Keeps everything from the first comma on, so "512,abc" with a new sweep size of
                // 600 becomes "600,abc". The string must contain a comma, because indexOf returns
                // -1 otherwise and substring(-1) throws.
                buf.append(props.substring(props.indexOf(',')));
                props = buf.toString();
            }
            configurator.setProperty("RadarAdditionalSettings" + radarIndexString, props);
        }

        // The old name was captured before any property was written and is passed together with
        // the posted radarname.
        configurator.changeRadarName(radarIndex, oldName, name);
        ServletUtils.lastModifiedRadarTime = new Date().getTime();

        // Provide success response to browser
        succesResponse(request, response);

    }

    /**
     * Saves the geometry and port order of a RadcanDir cluster posted from settingsFormRadcanDir.
     * Absent fields keep 0 or leave the order alone. Present ones must parse, the distances must
     * form a triangle, and the three port names must differ. Only after the timestamp and a
     * communication check are the distances, orientation and order sent to the driver, followed by
     * the rename.
     */
    public void saveRadcanDirConfigForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Retrieve data from request
        Logger.log("Saving data...");
        // Check authorization
        if (!ServletUtils.authenticate(request, response)) {
            return;
        }

        String timestamp = request.getParameter("timestamp");
        String radarIndexString = request.getParameter("radarconfigformradar");
        String distancer1r2String = request.getParameter("distancer1r2");
        String distancer1r3String = request.getParameter("distancer1r3");
        String distancer2r3String = request.getParameter("distancer2r3");
        String name = request.getParameter("radarname");
        String orientationString = request.getParameter("orientation");
        String radarAString = request.getParameter("radara");
        String radarBString = request.getParameter("radarb");
        String radarCString = request.getParameter("radarc");

        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();
        RadcanDir radcan = (RadcanDir) radarModule.getRadarAt(radarIndex).getDriver();

        // Verify input
        float orientation = 0;
        float dAB = 0;
        float dAC = 0;
        float dBC = 0;
        // An absent field keeps its 0 default; a present one must parse as a float.
        if (orientationString != null) {
            try {
                orientation = Float.parseFloat(orientationString);
            } catch (Exception ex) {
                ServletUtils.errorResponse(request, response, "Invalid orientation: " + orientationString);
                return;
            }
        }
        if (distancer1r2String != null) {
            try {
                dAB = Float.parseFloat(distancer1r2String);
            } catch (Exception ex) {
                ServletUtils.errorResponse(request, response, "Invalid distanceR1R2: " + distancer1r2String);
                return;
            }
        }
        if (distancer1r3String != null) {
            try {
                dAC = Float.parseFloat(distancer1r3String);
            } catch (Exception ex) {
                ServletUtils.errorResponse(request, response, "Invalid distanceR1R3: " + distancer1r3String);
                return;
            }
        }
        if (distancer2r3String != null) {
            try {
                dBC = Float.parseFloat(distancer2r3String);
            } catch (Exception ex) {
                ServletUtils.errorResponse(request, response, "Invalid distanceR2R3: " + distancer2r3String);
                return;
            }
        }
        // Position of B projected on the A-C line; B must not lie further from that line than dAB allows
        float xC = (dAB * dAB + dAC * dAC - dBC * dBC) / (2 * dAC);
        // Triangle test using the projection above. With AB=300, AC=400 and BC=500, xC is
        // (90000+160000-250000)/800 = 0, and 90000-0 is not negative, so it passes. With AB=100,
        // AC=100 and BC=300, xC is -350 and 10000-122500 is negative, so the distances are
        // refused.
        if ((dAB * dAB - xC * xC) < 0) {
            ServletUtils.errorResponse(request, response, "Invalid combination of distances.<br> The largest of the 3 distances must be smaller than the sum of the 2 smallest.");
            return;
        }

        // Checked only when all three port selects were posted. Disabled selects are not
        // submitted, so a page with a missing remote skips both this check and setOrder.
        if (radarAString != null && radarBString != null && radarCString != null) {
            if (radarAString.equals(radarBString) || radarAString.equals(radarCString) || radarBString.equals(radarCString)) {
                ServletUtils.errorResponse(request, response, "Duplicate radar names: " + radarAString + "," + radarBString + "," + radarCString);
                return;
            }
        }
        //  then the input data is acceptable

        if (ServletUtils.lastModifiedRadarTime > Long.parseLong(timestamp)) {
            // Stale-form check against the carried timestamp. It runs after validation but before
            // anything is sent to the cluster.
            ServletUtils.contentionResponse(request, response, new Date().getTime() - ServletUtils.lastModifiedRadarTime);
            return;
        }

        // The cluster must answer before any setter is called; otherwise the error page shows the
        // exception message and nothing is changed.
        boolean check = false;
        String errorMessage = "";
        try {
            radcan.checkCommunication();
            check = true;
        } catch (InterruptedIOException iioe) {
            Logger.log(iioe.getMessage());
            errorMessage = iioe.getMessage();
        } catch (IOException ioe) {
            Logger.log(ioe.getMessage());
            errorMessage = ioe.getMessage();
        }

        if (!check) {
            ServletUtils.errorResponse(request, response, "Communication error with radar manager: " + errorMessage);

            return;
        }

        // Save data for future sessions
        String oldName = radarModule.getRadarAt(radarIndex).getName();
        ServletUtils.lastModifiedRadarTime = new Date().getTime();
        Configurator configurator = ModuleManager.getConfigurator();

        Logger.log("Distance AB: " + dAB);
        Logger.log("Distance AC: " + dAC);
        Logger.log("Distance BC: " + dBC);
        // The int casts truncate, so 300.9 cm is sent as 300 and an orientation of -10.5 as -10.
        radcan.setDistance("AB", (int) dAB);
        radcan.setDistance("AC", (int) dAC);
        radcan.setDistance("BC", (int) dBC);
        radcan.setOrientation((int) orientation);
        // Passes the posted names in A, B, C order; the duplicate check above has already required
        // them to be distinct.
        if (radarAString != null && radarBString != null && radarCString != null) {
            radcan.setOrder(radarAString, radarBString, radarCString);
        }
        // Only the name goes to the Configurator; everything else about the cluster was sent to
        // the driver.
        configurator.changeRadarName(radarIndex, oldName, name);
        ServletUtils.lastModifiedRadarTime = new Date().getTime();
        // Provide success response to browser
        succesResponse(request, response);
    }

    /**
     * Saves the directional offset and the name of a YoungMMReceiver sensor. The offset must be an
     * integer and is stored as typed under the additional settings key.
     */
    public void saveYoungMMConfigForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Retrieve data from request
        Logger.log("Saving data...");
        // Check authorization
        if (!ServletUtils.authenticate(request, response)) {
            return;
        }
        String timestamp = request.getParameter("timestamp");
        String radarIndexString = request.getParameter("radarconfigformradar");
        String directionaloffsetString = request.getParameter("directionaloffset");
        String name = request.getParameter("radarname");

        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();

        // Verify input
        try {
            // Parsed only to validate: "12.5" or an empty field is refused, while "007" passes and
            // is stored as "007".
            int directionalOffset = Integer.parseInt(directionaloffsetString);
        } catch (Exception ex) {
            ServletUtils.errorResponse(request, response, "Invalid offset: " + directionaloffsetString);
            return;
        }
//  then the input data is acceptable

        if (ServletUtils.lastModifiedRadarTime > Long.parseLong(timestamp)) {
            ServletUtils.contentionResponse(request, response, new Date().getTime() - ServletUtils.lastModifiedRadarTime);
            return;
        }

        // Save data for future sessions
        String oldName = radarModule.getRadarAt(radarIndex).getName();
        ServletUtils.lastModifiedRadarTime = new Date().getTime();
        Configurator configurator = ModuleManager.getConfigurator();
        configurator.setProperty("RadarAdditionalSettings" + radarIndexString, directionaloffsetString);
        configurator.changeRadarName(radarIndex, oldName, name);
        ServletUtils.lastModifiedRadarTime = new Date().getTime();
        // Provide success response to browser
        succesResponse(request, response);
    }

    /**
     * Saves the page from settingsFormDummy. Heartbeat period, sample period, height and angle go
     * to the Configurator, then the name. Every numeric field is validated first. Heartbeat and
     * angle are stored in a normalised form, while height and sample period are stored as typed.
     */
    public void saveDummyConfigForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Retrieve data from request
        Logger.log("Saving data...");
        // Check authorization
        if (!ServletUtils.authenticate(request, response)) {
            return;
        }

        String timestamp = request.getParameter("timestamp");
        String radarIndexString = request.getParameter("radarconfigformradar");
        String samplePeriodString = request.getParameter("sampleperiod");
        String heartbeatperiodString = request.getParameter("heartbeatperiod");
        String heightString = request.getParameter("mountingheight");
        String name = request.getParameter("radarname");
        String angleString = request.getParameter("verticalangle");

        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();

        // Verify input
        float angleFloat = 0;
        if (angleString != null) {
            try {
                angleFloat = Float.parseFloat(angleString);
            } catch (Exception ex) {
                ServletUtils.errorResponse(request, response, "Invalid angle: " + angleString);
                return;
            }
        }
        // The edit page has no angle field, so angleString is normally null and "0.0" is stored; a
        // posted "12" would be stored as "12.0".
        String angleStringValue = "" + angleFloat;
        try {
            // Accepts a decimal and truncates it, so "250.7" is stored as "250".
            long heartbeatperiod = (long) Float.parseFloat(heartbeatperiodString);
            heartbeatperiodString = "" + heartbeatperiod;
        } catch (Exception ex) {
            ServletUtils.errorResponse(request, response, "Invalid heartbeat period: " + heartbeatperiodString);
            return;
        }
        try {
            float samplePeriodFloat = Float.parseFloat(samplePeriodString);
        } catch (Exception ex) {
            ServletUtils.errorResponse(request, response, "Invalid sample period: " + samplePeriodString);
            return;
        }
        try {
            float height = Float.parseFloat(heightString);
        } catch (Exception ex) {
            ServletUtils.errorResponse(request, response, "Invalid height: " + heightString);
            return;
        }
//  then the input data is acceptable

        if (ServletUtils.lastModifiedRadarTime > Long.parseLong(timestamp)) {
            ServletUtils.contentionResponse(request, response, new Date().getTime() - ServletUtils.lastModifiedRadarTime);
            return;
        }

        // Save data for future sessions
        String oldName = radarModule.getRadarAt(radarIndex).getName();
        ServletUtils.lastModifiedRadarTime = new Date().getTime();
        Configurator configurator = ModuleManager.getConfigurator();
        configurator.setProperty("RadarHeartbeatPeriod" + radarIndexString, heartbeatperiodString);
        configurator.setProperty("RadarHeight" + radarIndexString, heightString);
        configurator.setProperty("RadarAngle" + radarIndexString, angleStringValue);
        // The sample period is stored only when the sensor already has additional settings.
        if (radarModule.getRadarAt(radarIndex).getAdditionalProperties() != null) {
            configurator.setProperty("RadarAdditionalSettings" + radarIndexString, samplePeriodString);
        }
        configurator.changeRadarName(radarIndex, oldName, name);
        ServletUtils.lastModifiedRadarTime = new Date().getTime();
        // Provide success response to browser
        succesResponse(request, response);
    }

    /**
     * Saves exactly as saveOtherConfigForm does: the name only.
     */
    public void save973ConfigForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        saveOtherConfigForm(request, response);
    }

    /**
     * Name-only save shared by the 973, UDP and unlisted drivers. After authentication and the
     * contention check, it passes the old and the posted names to changeRadarName.
     */
    public void saveOtherConfigForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Retrieve data from request
        Logger.log("Saving data...");
        // Check authorization
        if (!ServletUtils.authenticate(request, response)) {
            return;
        }
        String timestamp = request.getParameter("timestamp");
        String radarIndexString = request.getParameter("radarconfigformradar");
        String name = request.getParameter("radarname");

        int radarIndex = (new Integer(radarIndexString)).intValue();
        RadarModule radarModule = ModuleManager.getRadarModule();

        //  then the input data is acceptable

        if (ServletUtils.lastModifiedRadarTime > Long.parseLong(timestamp)) {
            ServletUtils.contentionResponse(request, response, new Date().getTime() - ServletUtils.lastModifiedRadarTime);
            return;
        }
        // The old name is read before lastModifiedRadarTime moves and is handed to changeRadarName
        // with the posted name.
        String oldName = radarModule.getRadarAt(radarIndex).getName();
        ServletUtils.lastModifiedRadarTime = new Date().getTime();
        Configurator configurator = ModuleManager.getConfigurator();
        configurator.changeRadarName(radarIndex, oldName, name);
        ServletUtils.lastModifiedRadarTime = new Date().getTime();
        // Provide success response to browser
        succesResponse(request, response);
    }

    /**
     * Shows helpText inside the standard page frame; reached with form=help.
     */
    public void helpRadarConfigForm(HttpServletRequest request, HttpServletResponse response) throws IOException {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        ServletTemplate.addHeaderAndBodyStart(out, "Help configuring radar");
        ServletTemplate.addSubtitle(out, "Help configuring radar");
        out.println(helpText);
        ServletTemplate.addFooterAndBodyEnd(out);
        out.close();
    }

    /**
     * Ends every save except the remote one. It reports success and offers a reboot button, whose
     * klik posts form=reboot so that doGet hands the request to ServletUtils.reboot.
     */
    public void succesResponse(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        ServletTemplate.addHeaderAndBodyStart(out, "Operation completed succesfully");
        ServletTemplate.addSubtitle(out, "Operation completed succesfully");
        // Add Javascript
        out.println("<script language=\"javascript\">");
        out.println("function klik( formstring ) {");
        out.println("   document.RadarConfigForm.form.value=formstring");
        out.println("   document.RadarConfigForm.submit()");
        out.println("}");
        out.println("</script>");
        out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.RadarConfigForm\" name=\"RadarConfigForm\">");
        out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
        out.println("Please restart the Waveguide Server immediately to complete the radar configuration");
        out.println("<br>");
        out.println("<br>");

        out.println("<input onClick=\"klik('reboot')\" value=\"reboot\" id=\"reboot\" name=\"reboot\" align=\"center\" type=\"button\" > ");
        ServletTemplate.addFooterAndBodyEnd(out);
        out.close();
    }
}
