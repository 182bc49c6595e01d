/*
 * Renders the server's status and help pages as HTML. Both POST and GET go through doGet, which
 * picks a page from the "form" request parameter. The status page checks the session for an
 * expert-mode flag and then reads the active radar module from ModuleManager to fill tables for
 * version, server status, sensor versions and sensor status. The help page and the popup script
 * both show the static helpText.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.dralevan.wgs.core.JWSWebServer;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.servlet.ServletTemplate;

/**
 * 
 * InfoForm displays information about the sensor.
 */
public class InfoForm extends HttpServlet
{
   /** Text to display for the help option. */
   private static String helpText = "No help available";

   /**
    * Redirect HTTP Post requests to the Get requests
    * 
    * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
    * 
    * @param request The Servlet request.
    * @param response The Servlet response.
    * 
    * @throws ServletException
    * @throws IOException
    */
   public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      // POST is treated the same as GET, so the page's own form, which submits by POST, reaches
      // the same dispatch.
      doGet(req, res);
   }

   /**
    * Generate resultpages for this servlet.
    * 
    * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
    * 
    * @param req The Servlet request.
    * @param res The Servlet response.
    * 
    * @throws ServletException
    * @throws IOException
    */
   public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      // An absent "form" parameter selects the status page and the exact value "help" selects the
      // help page. Any other value, including case variants such as "Help", falls through to the
      // E024 error, because equals is case sensitive.
      if (req.getParameter("form") == null)
      {
         settingsForm(req, res);
      }
      else if (req.getParameter("form").equals("help"))
      {
         helpInfoForm(req, res);
      }
      else // Unknown form.
      {
         ServletUtils.errorResponse(req, res, "Error in servlet parameters (E024)");
      }
   } // doGet()

   /**
    * Prints the settings page for the module info form. If the HttpSession has the attribute
    * "expertmode" set to "true" it shows some extra information for the users.
    */
   public void settingsForm(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException
   {
      // The session can be null here, and in that case admin stays false and no expert columns are
      // shown.
      HttpSession ses = ServletUtils.getSession(req);
      boolean admin = false;

      // Find out if there is a current session. If so check for access
      if (ses != null)
      {
         if (ses.getAttribute("expertmode") != null)
         {
            // The attribute is cast to String, so it must have been stored as one or the cast
            // throws. Only the exact text "true" enables expert mode, so "TRUE" does not.
            admin = (((String)ses.getAttribute("expertmode")).equals("true"));
         }
         else
         {
            admin = false;
         }
      }

      res.setContentType("text/html");
      PrintWriter out = res.getWriter();
      // The radar module is used below without a null check, so this page needs ModuleManager to
      // have an active radar module before it is requested.
      RadarModule activeRadar = ModuleManager.getRadarModule();

      // Print the header.
      ServletTemplate.addHeaderAndBodyStart(out, "System Info Alex Test");
      ServletTemplate.addSubtitle(out, "System Info Alex Test");

      /* some lines of java scripting */
      out.println("<script language=\"javascript\" type=\"text/javascript\">");
      // klik writes the given name into the hidden "form" field and submits, so a link can choose
      // which page the POST request shows.
      out.println("function klik( formstring ) {");
      out.println("   document.InfoForm.form.value=formstring");
      out.println("   document.InfoForm.submit()");
      out.println("}");
      out.println("</script>");
      // The action names this servlet by its fully qualified class name, so a submission comes
      // back to doPost here.
      out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.InfoForm\" name=\"InfoForm\">");

      // Add a parameter for the type of form
      out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");

      out.println("<br>");
      out.println("Waveguide Server Version:");
      out.println("<br>");
      out.println("<table border=\"1\">"); // start table
      out.println("<tbody>"); // start table body
      out.println("<tr>");
      out.println("<td style=\"text-align: left;\">Software Version</td>");
      out.println("<td>20140107</td>");
      out.println("</tr>");

      out.println("</tbody>"); // end table body
      out.println("</table>"); // end table

      out.println("<br>");

      /* Build table with server status ... */
      out.println("Waveguide Server Status:");
      out.println("<br>");
      out.println("<table border=\"1\">");
      out.println("<tbody>");
      out.println("<tr>");
      out.println("<td style=\"text-align: left;\">Last Reboot</td>");
      // initializationTime is read as epoch milliseconds by Date(long), and Date's text form uses
      // the server's default time zone.
      out.println("<td>" + new Date(ModuleManager.initializationTime) + "</td>");
      out.println("</tr>");
      out.println("<tr>");
      out.println("<td style=\"text-align: left;\">Current Time</td>");
      out.println("<td>" + new Date() + "</td>");
      out.println("</tr>");
      out.println("<tr>");
      out.println("<td style=\"text-align: left;\">Plots Served</td>");
      // This is the counter that resultGraph in GraphForm increments after it streams each graph
      // image.
      out.println("<td>" + JWSWebServer.graphsServed + "</td>");
      out.println("</tr>");
      out.println("</tbody>");
      out.println("</table>");

      out.println("<br>");

      /* Build table with sensor versions ... */
      out.println("Sensor Version:");
      out.println("<br>");
      out.println("<table border=\"1\">");
      out.println("<tbody>");
      out.println("<tr>");
      out.println("<td>Sensor</td>");
      out.println("<td>Type</td>");
      out.println("<td>Version</td>");
      out.println("</tr>");
      // Writes one row per radar index from 0 to getRadarCount() - 1, so with zero sensors only
      // the header row appears.
      for (int i = 0; i < activeRadar.getRadarCount(); i++)
      {
         out.println("<tr>");
         out.println("<td style=\"text-align: left;\">" + activeRadar.getRadarAt(i).getName() + ":</td>");
         out.println("<td>" + activeRadar.getRadarAt(i).getSensorType() + "</td>");
         out.println("<td>" + activeRadar.getRadarAt(i).getHardwareVersion() + "</td>");
         out.println("</tr>");
      }
      out.println("</tbody>");
      out.println("</table>");

      out.println("<br>");
      
      /* Build table with sensor status ... */
      out.println("Sensor Status:");
      out.println("<br>");
      out.println("<table border=\"1\">");
      out.println("<tbody>");
      out.println("<tr>");
      out.println("<td>Sensor</td>");
      out.println("<td>Communication</td>");
      out.println("<td>Temp</td>");
      out.println("<td>Measurements</td>");
      out.println("<td>Invalids</td>");
      if (admin)
      {
         // The Timeouts header is added only in expert mode, matching the conditional cell in each
         // row so the columns stay aligned.
         out.println("<td>Timeouts</td>");
      }
      out.println("</tr>");
      for (int i = 0; i < activeRadar.getRadarCount(); i++)
      {
         out.println("<tr>");
         out.println("<td style=\"text-align: left;\">" + activeRadar.getRadarAt(i).getName() + ":</td>");

         String status, stemp;
         status = "ERROR";
         // A NaN temperature means the sensor gave no reading, and it is shown as "---".
         float tmp = activeRadar.getRadarAt(i).getTemperature();
         if (Float.isNaN(tmp))
         {
            stemp = "---";
         }
         else
         {
            stemp = tmp + "";
         }

         // A valid temperature means the sensor communicates
         if (!Float.isNaN(tmp))
         {
            // Status is chosen in order: a valid temperature gives OK, otherwise isAlive gives OK,
            // otherwise isInitialising gives INIT, and if none of these hold it stays ERROR. For
            // example, a NaN temperature on a sensor that is not alive but is initialising shows
            // INIT with temperature "---".
            status = "OK";
         }
         else if (activeRadar.getRadarAt(i).isAlive())
         {
            status = "OK";
         }
         else if (activeRadar.getRadarAt(i).isInitialising())
         {
            status = "INIT";
         }
         out.println("<td style=\"text-align: center;\">" + status + "</td>");
         out.println("<td style=\"text-align: center;\">" + stemp + "</td>");

         out.println("<td style=\"text-align: center;\">" + activeRadar.getRadarAt(i).totalNrOfMeasurements + "</td>");
         // Invalids adds invalid measurements and communication errors together, so 3 invalid
         // measurements and 2 errors show as 5. In expert mode the Timeouts column then shows the
         // 2 separately.
         out.println("<td style=\"text-align: center;\">" + (activeRadar.getRadarAt(i).totalNrOfInvalidMeasurements + activeRadar.getRadarAt(i).totalNrOfCommunicationErrors) + "</td>");
         if (admin)
         {
            out.println("<td style=\"text-align: center;\">" + activeRadar.getRadarAt(i).totalNrOfCommunicationErrors + "</td>");
         }

         out.println("</tr>");
      } // for()

      out.println("</tbody>");
      out.println("</table>");

      out.println("</form>");

      // Add the footer.
      ServletTemplate.addFooterAndBodyEnd(out);

      // Closing the writer ends the response body, so nothing can be added to the page after this.
      out.close();
   }

   /**
    * Emits a script with help(), which opens a popup window and writes helpText into it. It also
    * has hideIt and showIt, which toggle the element "layer1" against the form's radar and address
    * fields, and placeIt, which keeps that layer a fixed offset from the top of the view.
    */
   private void includeHelpWindow(PrintWriter out)
   {
      out.println("<script language=\"javascript\">");
      out.println("function help() {");
      out.println("myWindow = window.open(\"\", \"helpWindow\", 'alwaysRaised=yes,resizable=yes,scrollbars=yes,width=450,height=150')");
      // helpText is placed inside a JavaScript double-quoted string, so it must contain no
      // unescaped double quotes or line breaks.
      out.println("myWindow.document.write(\"" + helpText + "\")");
      out.println("myWindow.document.bgColor=\"lightblue\"");
      out.println("myWindow.document.close()");
      out.println("}");

      // y1 is the layer's offset in pixels from the top of the visible window, as used by placeIt
      // below.
      out.println("var y1 = 20; ");

      out.println("(document.getElementById) ? dom = true : dom = false;");

      out.println("function hideIt() {");

      out.println("document.InfoForm.radar.style.visibility = 'visible';");
      out.println("document.InfoForm.address.style.visibility = 'visible';");

      out.println("if (dom) {document.getElementById(\"layer1\").style.visibility='hidden';}");

      out.println("if (document.layers) {document.layers[\"layer1\"].visibility='hide';");

      out.println("} }");

      out.println("function showIt() {");
      out.println("document.InfoForm.radar.style.visibility = 'hidden';");
      out.println("document.InfoForm.address.style.visibility = 'hidden';");
      out.println("if (dom) {document.getElementById(\"layer1\").style.visibility='visible';}");
      out.println("if (document.layers) {document.layers[\"layer1\"].visibility='show';} }");

      // careful here, y1 is a pixel length not a percentage!

      out.println("function placeIt() {");

      // pageYOffset + (innerHeight - (innerHeight - y1)) reduces to pageYOffset + y1, so when the
      // page is scrolled by 300 the layer's top is set to 320.
      out.println("if (dom && !document.all) {document.getElementById(\"layer1\").style.top = window.pageYOffset + (window.innerHeight - (window.innerHeight-y1))}");

      // Netscape browsers

      out.println("if (document.layers) {document.layers[\"layer1\"].top = window.pageYOffset + (window.innerHeight - (window.innerHeight-y1))}");

      // This branch uses document.all with scrollTop and clientHeight and gives the same result of
      // scroll offset plus y1.
      out.println("if (document.all) {document.all[\"layer1\"].style.top = document.body.scrollTop + (document.body.clientHeight - (document.body.clientHeight-y1));}");

      // Keep repositioning the layer

      out.println("window.setTimeout(\"placeIt()\", 10); }");

      out.println("</script>");
   }

   /**
    * The helpinfo form displays help information about the server.
    */
   public void helpInfoForm(HttpServletRequest req, HttpServletResponse res) throws IOException
   {
      res.setContentType("text/html");
      PrintWriter out = res.getWriter();
      // Print the header.
      ServletTemplate.addHeaderAndBodyStart(out, "No help");
      ServletTemplate.addSubtitle(out, "No help");

      // helpText is written unescaped, so it is shown as HTML.
      out.println(helpText);

      // Add the footer.
      ServletTemplate.addFooterAndBodyEnd(out);

      out.close();
   }

   /**
    * Prints a page reporting that the operation completed successfully.
    */
   public void succesResponse(HttpServletRequest req, HttpServletResponse res) throws IOException
   {
      // Builds a page with only the title, subtitle and footer, with no other body content.
      res.setContentType("text/html");
      PrintWriter out = res.getWriter();

      // Print the header.
      ServletTemplate.addHeaderAndBodyStart(out, "Operation completed succesfully");
      ServletTemplate.addSubtitle(out, "Operation completed succesfully");

      // Add the footer.
      ServletTemplate.addFooterAndBodyEnd(out);

      out.close();
   }
} // InfoForm
