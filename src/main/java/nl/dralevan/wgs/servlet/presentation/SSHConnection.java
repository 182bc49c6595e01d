/*
 * Serves an HTML page that embeds a Java SSH terminal applet connected to port 22 of a host. The
 * host is the address parameter when one is given, otherwise this machine's local address. It is
 * HTML-escaped before being written into the applet's host parameter.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.servlet.ServletTemplate;

/**
 * SSH connection servlet.
 */
public class SSHConnection extends HttpServlet {

	/**
	 * POST commands
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(req, response);
	}

	/**
	 * GET commands
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		requestPage(request, response);
	} // doGet

	public void requestPage(HttpServletRequest request, HttpServletResponse response) 
	throws IOException {
		response.setContentType("text/html");
		PrintWriter pw = response.getWriter();
		ServletTemplate.addHeaderAndBodyStart(pw, "SSH Connection");

		ServletTemplate.addSubtitle(pw, "SSH Connection");

		String local = null;
		if (request.getParameter("address") == null) {
			// If the local host name cannot be resolved, getLocalHost throws UnknownHostException,
			// an IOException, and it leaves the method.
			local = InetAddress.getLocalHost().getHostAddress();
		} else {
			local = request.getParameter("address");
		}
		Logger.log("Local adddress is:" + local);
		
		pw.println("<html>");
		pw.println("<body>");
		pw.println("<FORM TARGET=\"main\">");
		pw.println("<applet CODEBASE=\".\"");
		pw.println("ARCHIVE=\"jta26.jar\"");
		pw.println("CODE=\"de.mud.jta.Applet\"");
		pw.println("WIDTH=590 HEIGHT=360");
		pw.println("<param name=\"config\" value=\"ssh.conf\">");
		// The host may come from the request, so it is escaped before going into the quoted
		// attribute.
		pw.println("<param name=\"Socket.host\" value=\"" + escapeHtml(local) + "\">");
		pw.println("<param name=\"Socket.port\" value=\"22\">");
		pw.println("</applet>");
		pw.println("</form>");
		pw.println("</body>");
		pw.println("</html>");

		ServletTemplate.addFooterAndBodyEnd(pw);
		pw.close();
	} // requestPage

	// escape text for use inside an HTML attribute value
	private static String escapeHtml(String text) {
		// Replaces the five characters that could end or break a quoted attribute with entities,
		// so a"b becomes a&quot;b; all other characters pass through unchanged.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

} // SSHConnection
