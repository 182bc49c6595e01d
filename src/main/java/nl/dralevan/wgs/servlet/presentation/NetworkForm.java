/*
 * Serves a page for viewing and changing the device's network settings, which are stored as
 * one-line text files and marker files under /etc. doGet routes each request by its "form"
 * parameter. settingsForm reads the current files into an HTML form and embeds the time the page
 * was rendered. saveNetworkForm authenticates the user and rejects the post if the settings
 * changed after that time. It then validates every submitted address before writing any file,
 * rewrites the files and marker files, and offers a reboot. The static
 * ServletUtils.lastModifiedNetworkTime is shared state: saving sets it, and both methods compare
 * against it.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.servlet.ServletTemplate;

/**
 * Servlet that allows the user to modify network properties (ip address,
 * hostname, dhcp,...). The user specifies the networkproperties. Depending on
 * the navigation buttonthe user chose this input is first checked to see if it
 * is valid. If so it is stored and send back. If not an error message is send
 * back.
 */
public class NetworkForm extends HttpServlet {
	/** Text to show when the help button is clicked */
	private static String helpText = "No help available";

	/** Default location of the textfile containing an ip address */
	private static String defaultIPFileName = "/etc/DEFAULT_IP";

	/** Default location of the textfile containing a netmask */
	private static String defaultNMFileName = "/etc/DEFAULT_NM";

	/** Default location of the textfile containing a gateway address */
	private static String defaultGWFileName = "/etc/DEFAULT_GW";

	/** Default location of the textfile containing a hostname */
	private static String defaultHostnameFileName = "/etc/hostname";
	
	/** Indicates that static networking has been configured */
	private static String staticNetworkFileName = "/etc/STATIC";
	
	/** Indicates that the DHCP server should be started */
	private static String dhcpServerFileName = "/etc/DHCP_SERVER";

	/**
	 * The presence of this marker file means a static address is configured; its absence means the
	 * address is obtained by DHCP.
	 */
	private static File staticNetworkFile = new File(staticNetworkFileName);

	/**
	 * The presence of this marker file requests the DHCP server; saveNetworkForm only creates it
	 * on the static-address path.
	 */
	private static File dhcpServerFile = new File(dhcpServerFileName);
	
	/**
	 * Posts go through the same dispatch as gets, so the form's POST and a plain link behave
	 * alike.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	} // doPost

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The form's buttons call the klik() script, which writes "help", "save" or "reboot" into
		// the hidden "form" field before submitting; a request with no such parameter just renders
		// the settings form.
		if (request.getParameter("form") == null) {
			settingsForm(request, response);
		} else if (request.getParameter("form").equals("help")) {
			helpNetworkForm(request, response);
		} else if (request.getParameter("form").equals("save")) {
			saveNetworkForm(request, response);
		} else if (request.getParameter("form").equals("reboot")) {
			ServletUtils.reboot(request, response);
		} else {
			ServletUtils.errorResponse(request, response,
					"Error in servlet parameters");
		}
	} // doGet

	/** Outputs a client-side form to allow the user to modify settings */
	public void settingsForm(HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		// The render time is sent back as the hidden "timestamp" field, so saveNetworkForm can
		// tell whether someone saved after this page was built.
		long timestamp = (new Date()).getTime();
		Logger.log("Timestamp entering network settings:" + new java.util.Date(timestamp));

		String hstipaddr = "";
		String hstmask = "";
		String hstrtr = "";
		String hstname = "";
		boolean usedhcp = false;
		boolean dhcpserver=false;
		// Both flags are read from the marker files' presence, not their contents, which mirrors
		// how saveNetworkForm creates and deletes them.
		usedhcp = !new File(staticNetworkFileName).exists(); 
		dhcpserver = new File(dhcpServerFileName).exists(); 


		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		ServletTemplate.addHeaderAndBodyStart(out, "Configure Network");
		ServletTemplate.addSubtitle(out, "Configure Network");

		// dodhcpclient disables the three address inputs and unchecks the server box, and
		// dodhcpserver re-enables them and unchecks the client box. Browsers do not submit
		// disabled inputs, so in DHCP client mode those parameters arrive as null and their files
		// are left unchanged.
		out.println("<script language=\"javascript\" type=\"text/javascript\" >");
		out.println("function klik( formstring ) {");
		out.println("   document.NetworkForm.form.value=formstring");
		out.println("   document.NetworkForm.submit()");
		out.println("}");
		out.println("function dodhcpclient( ) {");
		out.println("   if (document.NetworkForm.usedhcp.checked) {");
		out.println("           document.NetworkForm.DHCPServer.checked=false;");
		out.println("           document.NetworkForm.hstipaddr.disabled=true;");
		out.println("           document.NetworkForm.hstmask.disabled=true;");
		out.println("           document.NetworkForm.hstrtr.disabled=true;");
		out.println("    } else {");
		out.println("           document.NetworkForm.hstipaddr.disabled=false;");
		out.println("           document.NetworkForm.hstmask.disabled=false;");
		out.println("           document.NetworkForm.hstrtr.disabled=false;");
		out.println("    }");
		out.println("}");
		out.println("function dodhcpserver( ) {");
		out.println("   if (document.NetworkForm.DHCPServer.checked) {");
		out.println("           document.NetworkForm.usedhcp.checked=false;");
		out.println("           document.NetworkForm.hstipaddr.disabled=false;");
		out.println("           document.NetworkForm.hstmask.disabled=false;");
		out.println("           document.NetworkForm.hstrtr.disabled=false;");
		out.println("    }");
		out.println("}");
		out.println("</script>");
		
		out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.NetworkForm\" name=\"NetworkForm\">");
		out.println("<input type=\"hidden\" name=\"timestamp\" value=\""
				+ timestamp + "\">");
		out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");

	// A save after the module manager initialised makes the change time later than the
	// initialisation time, so the warning lasts until the next restart.
	if (ServletUtils.lastModifiedNetworkTime > ModuleManager.initializationTime) {
            out.println("Warning: ");
            out.println("The Waveguide Server has not been rebooted since the last change.");
            out.println("<br>");
            out.println("<br>");
        }

        out.println("<table border=\"0\">");
        out.println("<tbody>");

		// Insert ip address
		try { hstipaddr = getSetting( defaultIPFileName ); }
		catch (Exception e) {Logger.log(e);}
		// Each read is independent: a missing or unreadable file is logged and its field stays "",
		// and an empty file makes getSetting return null, which escapeHtml renders as "".
		;

		// Insert netmask
		try { hstmask = getSetting( defaultNMFileName ); }			
		catch (Exception e) { Logger.log(e); }

		// Insert gateway
		try { hstrtr = getSetting( defaultGWFileName ); }
		catch (Exception e) { Logger.log(e); }

        // Insert hostname
        try {hstname = getSetting( defaultHostnameFileName ); } 
        catch (Exception e) {Logger.log(e); }
		
		out.println("<tr>");
		out.println("<td style=\"text-align: right; vertical-align: top;\">Host Name:</td> ");
		// The values come from files, so they are escaped before going inside a double-quoted
		// attribute, where a quote would otherwise end the value early.
		out.println("<td style=\"vertical-align: top;\">"
				+ "<input name=\"hstname\" size=\"32\" value=\"" + escapeHtml(hstname)
				+ "\">" + "</td>");
		out.println("</tr>");

        out.println("<tr>");
		out.println("<td align=\"right\">Obtain address automatically:</td>");
		out.println("<td>");
		// print rather than println keeps " checked" inside the same input tag, which is only
		// closed by the ">" below.
		out.print("<input onclick=\"javascript:dodhcpclient()\" type=\"checkbox\" name=\"usedhcp\" ");
		if (usedhcp)
			out.print(" checked");
		out.println(">");
		out.println("</td>");
		out.println("</tr>");

		out.println("<tr>");
		out.println("<td align=\"right\">Default IP Address:</td> ");
		out
				.println("<td><input name=\"hstipaddr\" maxlength=\"15\" size=\"15\" value=\""
						+ escapeHtml(hstipaddr) + "\" type=\"text\"");
		// This matches the state dodhcpclient would set, so the page opens consistent with the
		// checkbox.
		if (usedhcp)
			out.println(" disabled "); 
		out.println("></td>");
		out.println("</tr>");

		out.println("<tr>");
		out.println("<td align=\"right\">Default IP Netmask:</td> ");
		out
				.println("<td><input name=\"hstmask\" maxlength=\"15\" size=\"15\" value=\""
						+ escapeHtml(hstmask) + "\" type=\"text\"");
		if (usedhcp)
			out.println(" disabled "); 
		out.println("></td>");
		out.println("</tr>");


		out.println("<tr>");
		out.println("<td align=\"right\">Default Gateway:</td>");
		out
				.println("<td><input name=\"hstrtr\" maxlength=\"15\" size=\"15\" value=\""
						+ escapeHtml(hstrtr) + "\" type=\"text\" ");
		if (usedhcp)
			out.println(" disabled ");
		out.println("><br></td>");
		out.println("</tr>");
		
		
		out.println("<tr>");
		out.println("<td align=\"right\">Start DHCP Server:</td>");
		out.println("<td>");
		// The line break that println adds is harmless here because the tag stays open until the
		// ">" on the next output.
		out.println("<input onclick=\"javascript:dodhcpserver()\" type=\"checkbox\" name=\"DHCPServer\" ");
		if (dhcpserver)
			out.print(" checked");
		out.println("></td>");
		out.println("</tr>");

		out.println("<tr>");
		out.println("<td><br>"); 
        out.println("</td>");
		out
				.println("<td><input value=\"reset\" id=\"resetButton\" name=\"resetButton\" align=\"left\" type=\"reset\" > ");
        out.println("</td><td>");
		// This is a plain button rather than a submit, so the form is only posted through
		// klik('save'), which sets form=save.
		out
				.println("<input onClick=\"klik('save')\" value=\"update\" type=\"button\" ></td>");
		out.println("</tr>");


		out.println("</tbody>"); 
        out.println("</table>"); 
		out.println("</form>");

		ServletTemplate.addFooterAndBodyEnd(out);
		out.close();
	} // settingsForm

	/** A window for displaying some help */
	private void includeHelpWindow(PrintWriter out) {
		out.println("<script language=\"javascript\">");
		out.println("function help() {");
		out
				.println("myWindow = window.open(\"\", \"helpWindow\", 'alwaysRaised=yes,resizable=yes,"
						+ "scrollbars=yes,width=450,height=150')");
		// helpText goes between double quotes in a script string, so it must contain no double
		// quote or line break.
		out.println("myWindow.document.write(\"" + helpText + "\")");
		out.println("myWindow.document.bgColor=\"lightblue\"");
		out.println("myWindow.document.close()");
		out.println("}");

		out.println("var y1 = 20; ");
		out
				.println("(document.getElementById) ? dom = true : dom = false;");
		out.println("function hideIt() {");
		out
				.println("document.NetworkForm.radar.style.visibility = 'visible';");
		out
				.println("document.NetworkForm.address.style.visibility = 'visible';");
		out
				.println("if (dom) {document.getElementById(\"layer1\").style.visibility="
						+ "'hidden';}");
		out
				.println("if (document.layers) {document.layers[\"layer1\"].visibility="
						+ "'hide';");
		out.println("} }");

		out.println("function showIt() {");
		out
				.println("document.NetworkForm.radar.style.visibility = 'hidden';");
		out
				.println("document.NetworkForm.address.style.visibility = 'hidden';");
		out
				.println("if (dom) {document.getElementById(\"layer1\").style.visibility="
						+ "'visible';}");
		out
				.println("if (document.layers) {document.layers[\"layer1\"].visibility="
						+ "'show';} }");

		out.println("function placeIt() {");
		out
				.println("if (dom && !document.all) {document.getElementById(\"layer1\").style.top = window.pageYOffset + "
						+ "(window.innerHeight - (window.innerHeight-y1))}");
		out
				.println("if (document.layers) {document.layers[\"layer1\"].top = window.pageYOffset + (window.innerHeight - "
						+ "(window.innerHeight-y1))}");
		out
				.println("if (document.all) {document.all[\"layer1\"].style.top = document.body.scrollTop + (document.body.clientHeight - "
						+ "(document.body.clientHeight-y1));}");
		// placeIt reschedules itself every 10 ms. Its top works out to the scroll offset plus y1,
		// so scrolled by 300 the layer sits at 320.
		out.println("window.setTimeout(\"placeIt()\", 10); }");
		out.println("</script>");
	} // includeHelpWindow

	/** Reads the first line of the given file */
	private String getSetting(String filename) throws FileNotFoundException,
			IOException {
		String result;
		// Only the first line is returned, without its terminator. An empty file gives null, and a
		// missing file throws FileNotFoundException to the caller.
		BufferedReader input = new BufferedReader(new FileReader(filename));
		result = input.readLine();
		input.close();
		return result;
	} // getSetting

	/** Overwrites the given file with the value */
	private void storeSetting(String filename, String value)
			throws IOException {
		// Opening with append set to false truncates the file, and no line terminator is added, so
		// the value is the file's whole content.
		BufferedWriter out = new BufferedWriter(new FileWriter(filename, false));
		out.write(value);
		out.close();
	} // storeSetting

	/** Save the settings to files */
	public void saveNetworkForm(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String rconfigmd = "";
		String hstipaddr = "";
		String hstmask = "";
		String hstrtr = "";
        String hstname = "";
		boolean usedhcp = false;
		boolean dhcpserver = false;


		Logger.log("Saving data...");

		// Authentication comes before anything is read or written, so an unauthenticated post
		// changes no file and no change time.
		if (!ServletUtils.authenticate(request, response))
			return; // Make sure the user is authenticated

		// Make sure the user has the latest copy
		String timestamp = request.getParameter("timestamp");
		// A page is stale when the last save happened after it was rendered. For example, a save
		// at 1000 ms and a page timestamp of 900 ms gives 1000 > 900, so the post is rejected with
		// the time since that save. A missing or non-numeric timestamp makes parseLong throw
		// NumberFormatException.
		if (ServletUtils.lastModifiedNetworkTime > Long.parseLong(timestamp)) {
			long diff = (new Date()).getTime()
					- ServletUtils.lastModifiedNetworkTime;
			ServletUtils.contentionResponse(request, response, diff);
			return;
		}

		// Retrieve the network settings from the request; missing ones stay null
		if (request.getParameter("usedhcp") != null)
			usedhcp = true;
		Logger.log("Configure static ip:" + request.getParameter("usedhcp"));

		if (request.getParameter("DHCPServer") != null)
			dhcpserver = true;
		Logger.log("DHCP server:" + request.getParameter("DHCPServer"));

		// getParameter yields null for disabled or absent inputs; null values skip both validation
		// and saving below.
		hstipaddr = request.getParameter("hstipaddr");
		Logger.log("Ip adres is:" + hstipaddr);

		hstmask = request.getParameter("hstmask");
		Logger.log("Netmask:" + hstmask);

		hstrtr = request.getParameter("hstrtr");
		Logger.log("gateway:" + hstrtr);

        hstname = request.getParameter("hstname");
        Logger.log("Hostname:" + hstname);

		// Check the values
		// Check the ip address
		if (hstipaddr != null) {
			// All four values are checked before the first write, so an invalid value leaves every
			// file untouched.
			if (!isValidAddress(hstipaddr)) {
				ServletUtils.errorResponse(request, response,
						"Invalid ip address: " + hstipaddr);
				return;
			}
		}

		// Check the netmask
		if (hstmask != null) {
			if (!isValidAddress(hstmask)) {
				ServletUtils.errorResponse(request, response,
						"Invalid netmask: " + hstmask);
				return;
			}
		}

		// Check the gateway
		if (hstrtr != null) {
			if (!isValidAddress(hstrtr)) {
				ServletUtils.errorResponse(request, response,
						"Invalid gateway: " + hstrtr);
				return;
			}
		}

		// Check the hostname, which is stored as a single line
		if (hstname != null) {
			// Line breaks are refused because getSetting reads back only the first line, and the
			// form would lose the rest.
			if (hstname.indexOf('\n') >= 0 || hstname.indexOf('\r') >= 0) {
				ServletUtils.errorResponse(request, response,
						"Invalid hostname");
				return;
			}
		}
		

		// The change time is set before any write, so even if a later write fails after others
		// succeeded, pages rendered earlier are refused as stale.
		ServletUtils.lastModifiedNetworkTime = (new Date()).getTime();

		// Save the ip adress
		if (hstipaddr != null) {
			// The writes run in sequence. A failure reports the error and skips the remaining
			// writes, but files already written keep their new values.
			try {
				storeSetting(defaultIPFileName, hstipaddr);
			} catch (Exception e) {
				ServletUtils
						.errorResponse(request, response,
								"Error: could not store ip address: "
										+ e.getMessage());
				return;
			}
		}

		// Save the netmask
		if (hstmask != null) {
			try {
				storeSetting(defaultNMFileName, hstmask);
			} catch (Exception e) {
				ServletUtils.errorResponse(request, response,
						"Error: could not store netmask: " + e.getMessage());
				return;
			}
		}

		// Save the gateway
		if (hstrtr != null) {
			try {
				storeSetting(defaultGWFileName, hstrtr);
			} catch (Exception e) {
				ServletUtils.errorResponse(request, response,
						"Error: could not store gateway: " + e.getMessage());
				return;
			}
		}
        // Save the hostname
        if (hstname != null) {
            try {
                storeSetting(defaultHostnameFileName, hstname);
            } catch (Exception e) {
                ServletUtils.errorResponse(request, response,
                        "Error: could not store hostname: " + e.getMessage());
                return;
            }
        }
		
		// In DHCP client mode both marker files are removed, which also switches the DHCP server
		// off. In static mode STATIC is ensured, and DHCP_SERVER follows the checkbox.
		// createNewFile leaves an existing file as it is.
		if (usedhcp){
			staticNetworkFile.delete();
			dhcpServerFile.delete();
		}
		else{
			staticNetworkFile.createNewFile();
			if( dhcpserver ) dhcpServerFile.createNewFile();
			else dhcpServerFile.delete();
		}

		// Set again after the last write, so the stored change time is no earlier than any file
		// change this save made.
		ServletUtils.lastModifiedNetworkTime = (new Date()).getTime();

		succesResponse(request, response);
	} // saveNetworkForm

	/** Display the help */
	public void helpNetworkForm(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Wraps helpText in the standard page header and footer used by the other responses.
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		ServletTemplate.addHeaderAndBodyStart(out,
				"Error adding a subscription");
		ServletTemplate.addSubtitle(out, "Error adding a subscription");

		out.println(helpText);

		ServletTemplate.addFooterAndBodyEnd(out);
		out.close();
	} // helpNetworkForm

	/** Tells the user to reboot and offers a reboot button */
	public void succesResponse(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// The page carries its own NetworkForm form and klik() script, so its reboot button posts
		// form=reboot, which doGet passes to ServletUtils.reboot.
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		ServletTemplate.addHeaderAndBodyStart(out,
				"Operation completed succesfully");
		ServletTemplate.addSubtitle(out, "Operation completed succesfully");

		out.println("<script language=\"javascript\">");
		out.println("function klik( formstring ) {");
		out.println("   document.NetworkForm.form.value=formstring");
		out.println("   document.NetworkForm.submit()");
		out.println("}");
		out.println("</script>");

		out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.NetworkForm\" name=\"NetworkForm\">");
		out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");

		out
				.println("Please restart the Waveguide Server to complete the network configuration");
		out.println("<br>");
		out.println("<br>");
		out
				.println("<input onClick=\"klik('reboot')\" value=\"reboot\" id=\"reboot\" name=\"reboot\" align=\"center\" type=\"button\" > ");

		ServletTemplate.addFooterAndBodyEnd(out);
		out.close();
	} // succesResponse

	/**
	 * Replaces the five characters that are special in HTML text and attributes with entities, so
	 * that "a\"b" becomes "a&quot;b"; null yields "". Every other character, including line
	 * breaks, is copied unchanged.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private boolean isValidAddress(String ipaddress){
		// StringTokenizer ignores leading, trailing and repeated delimiters, so "1..2.3.4" would
		// still give four tokens; this check rejects such strings first.
		if (ipaddress.startsWith(".") || ipaddress.endsWith(".") || ipaddress.indexOf("..") >= 0) {
			return false;
		}
		StringTokenizer st = new StringTokenizer(ipaddress, ".");
		// Check if the string has four tokens
		if (st.countTokens() != 4) {
			return false;
		}
		// Check if all tokens are numbers between 0 and 255 inclusive
		while (st.hasMoreTokens()) {
			try {
				// parseInt throws on non-digit tokens such as "a" or " 1", and the catch turns
				// that into a rejection.
				int val = Integer.parseInt(st.nextToken());
				if (val < 0 || val > 255) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;

	}
} // NetworkForm
