/*
 * Shared helpers for the presentation servlets. They provide HTTP Basic login checked by an
 * external password program, with success cached in the session, and standard HTML pages for
 * errors, success, contention, timeouts and reboot. They also provide a reboot action and /tmp
 * file names for graph files keyed by an id.
 */
package nl.dralevan.wgs.servlet.presentation;

import Acme.Utils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.display.DisplayModule;
import nl.dralevan.wgs.servlet.ServletTemplate;

public class ServletUtils {

	/**
	 * Static timestamps that request threads share; volatile so each thread sees the others'
	 * writes. They start at 0.
	 */
	public volatile static long lastModifiedExpertTime = 0;
	public volatile static long lastModifiedNetworkTime = 0;
	public volatile static long lastModifiedEmailTime = 0;
	public volatile static long lastModifiedEmailSubscriptionsTime = 0;
	public volatile static long lastModifiedRadarTime = 0;
	public volatile static long lastModifiedSubscriptionsTime = 0;
	public volatile static long lastModifiedDateTimeTime = 0;

	/**
	 * Decodes the Basic credentials and splits them at the first colon, so "u:p:q" gives user "u"
	 * and password "p:q". Both parts must be non-empty. It then runs the chkpwd program with user
	 * and password as arguments, and exit status 0 means the login is valid.
	 */
	private static boolean checkCredentials(String credentials) {
		boolean ok = false;
		final String passwd = "/opt/dralevan/bin/chkpwd";

		// Drops the six-character "Basic " scheme prefix, leaving the base64 text.
		String base64 = credentials.substring(6);
		String decode = Utils.base64Decode(base64, null);
		Logger.log("Authorization: checking credentials");

		try {
			int pos = decode.indexOf(':');
			String user = decode.substring(0, pos);
			String password = decode.substring(pos + 1);

			if (user.equals("") || password.equals("")) {
				return false;
			}

			String[] command = new String[3];
			command[0] = passwd;
			command[1] = user;
			command[2] = password;

			// The password is masked in the log line.
			Logger.log("Command:" + "\"" + passwd + "\""
					+ " \"" + user + "\""
					+ " \"****\"");

			Process p = Runtime.getRuntime().exec(command);
			boolean exited = false;
			int status = -1;
			while (!exited) {
				try {
					status = p.waitFor();
					exited = true;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			
			if (status != 0) {
				Logger.log("chkpwd status:" + status);
				// not logged in
			} else {
				Logger.log("passwd ok");
				ok = true;
			}

		} catch (Exception e) {
			// Any failure, such as no colon (substring with -1) or a failed exec, returns false.
			Logger.log("Error checking credentials: " + e.getMessage());
		}
		return ok;
	}

	protected static HttpSession getSession(HttpServletRequest request) 
	throws IOException {
		// Returns the request's session, and the servlet API creates one if none exists.
		HttpSession session = request.getSession();
		if (session == null) {
			session = request.getSession(true);
			Logger.log("Creating session");
			session.setAttribute("authorized", "false");
		}
		Logger.log("Session id:" + session.getId());
		return session;
	}

	/**
	 * Check for login status, generate login window if necessary
	 */
	public static boolean authenticate(HttpServletRequest request, HttpServletResponse response)
	throws IOException {

		HttpSession session = getSession(request);
		// "authorized" holds the string "true" or "false" and defaults to "false", so the equals
		// call below never sees null.
		if (session.getAttribute("authorized") == null) {
			session.setAttribute("authorized", "false");
		}
		if (session.getAttribute("authorized").equals("true")) {
			Logger.log("Already authorized");
		} else {
			Logger.log("Need authentication");
			String authString = request.getHeader("Authorization");
			Logger.log("Authorization:" + (authString == null ? "none" : "present"));
			// A missing or rejected header gets a 401 with WWW-Authenticate, which makes the
			// browser ask for a login. Callers must stop when this returns false.
			if ((authString == null) || (!checkCredentials(authString))) {
				// nothing authorized yet
				response.setHeader("WWW-Authenticate",
						"BASIC realm=\"Restricted access\"");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
						"Not logged in");
				Logger.log("Authorization null");
				session.setAttribute("ERR_MSG", "Not authorized");
				return false;
			} else {
				Logger.log("Settings authorized to true");
				// Later requests in this session skip chkpwd.
				session.setAttribute("authorized", "true");
			}
		}
		return true;
	} // authenticate

	protected static void reboot(HttpServletRequest request, HttpServletResponse response)
	throws IOException {
		// Only an authenticated session may reboot; the 401 has already been sent otherwise.
		if (!authenticate(request, response)) {
			return;
		}
	
		Logger.log("rebooting...");

		DisplayModule displ = ModuleManager.getDisplayModule();
		if (displ != null) {
			displ.broadcast("Rebooting...");
		}
		// The page is sent before /sbin/reboot runs, so the browser gets a reply while the system
		// goes down.
		rebootResponse(request, response, "Rebooting, please allow 1 minute before reconnecting");

		try {
			Process p = Runtime.getRuntime().exec("/sbin/reboot");
			boolean exited = false;
			int status = -1;
			while (!exited) {
				try {
					status = p.waitFor();
					exited = true;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			Logger.log("reboot status: " + status);
			if (status != 0) {
				Logger.log("Could not reboot");
				rebootResponse(request, response, "Cannot reboot, status = " + status);
			}
		} catch (Exception e) {
			rebootResponse(request, response, "Error rebooting: " + e.getMessage());
		}
	} // reboot

	protected static void rebootResponse(HttpServletRequest request,
			HttpServletResponse response, String msg) throws IOException {
		response.setContentType("text/html");
		PrintWriter pw = response.getWriter();
		ServletTemplate.addHeaderAndBodyStart(pw, "Warning");
		ServletTemplate.addSubtitle(pw, "Reboot");
		pw.println(msg);
		ServletTemplate.addFooterAndBodyEnd(pw);
		pw.close();
	}

	protected static void contentionResponse(HttpServletRequest request,
			HttpServletResponse response, long deltaTime) throws IOException {
		response.setContentType("text/html");
		PrintWriter pw = response.getWriter();
		ServletTemplate.addHeaderAndBodyStart(pw, "Warning");
		ServletTemplate.addSubtitle(pw, "Error changing settings");
		// deltaTime is in milliseconds and shown as whole seconds, so 4500 gives 4.
		pw.println("Someone else has changed the settings " + deltaTime / 1000
				+ " seconds ago.");
		pw.println("Please try again.");
		ServletTemplate.addFooterAndBodyEnd(pw);
		pw.close();
	}

	protected static void sessionTimedOutResponse(
			HttpServletRequest request, HttpServletResponse response) 
	throws IOException {
		response.setContentType("text/html");
		PrintWriter pw = response.getWriter();
		ServletTemplate.addHeaderAndBodyStart(pw, "Error");
		ServletTemplate.addSubtitle(pw, "Session has timed out");
		pw.println("Make sure your browser accepts cookies.<br>");
		pw.println("Please request a new graph.");
		ServletTemplate.addFooterAndBodyEnd(pw);
		pw.close();
	} // sessionTimedOutResponse

	protected static void errorResponse(HttpServletRequest request,
			HttpServletResponse response, String msg) throws IOException {
		response.setContentType("text/html");
		PrintWriter pw = response.getWriter();
		ServletTemplate.addHeaderAndBodyStart(pw, "Error");
		pw.println("<p>Error: " + msg);
		ServletTemplate.addFooterAndBodyEnd(pw);
		pw.close();
	} // errorResponse

	protected static void succesResponse(HttpServletRequest req,
			HttpServletResponse response) throws IOException {
		response.setContentType("text/html");
		PrintWriter pw = response.getWriter();
		ServletTemplate.addHeaderAndBodyStart(pw, "Operation completed succesfully");
		ServletTemplate.addSubtitle(pw, "Operation completed succesfully");
		ServletTemplate.addFooterAndBodyEnd(pw);
		pw.close();
	} // succesResponse

	
	// Temporary files are named by the session id, whose '/' (base 64) would name a folder.
	protected static String getFilterName(String id) {
		// The prefix letter tells the files apart: f filter, c command, d data, p image. For
		// example, id "ab/c" gives "/tmp/fab_c".
		return "/tmp/f" + id.replace('/', '_');
	}

	protected static String getCommandName(String id) {
		return "/tmp/c" + id.replace('/', '_');
	}

	protected static String getDataName(String id) {
		return "/tmp/d" + id.replace('/', '_');
	}

	protected static String getGraphName(String id) {
		// Only the image name gets a ".png" suffix, and gnuplot writes to it through the script's
		// "set out" line.
		return "/tmp/p" + id.replace('/', '_') + ".png";
	}

} // ServletUtils
