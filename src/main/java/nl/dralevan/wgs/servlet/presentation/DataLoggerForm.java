/*
 * Servlet page for mounting and safely removing the storage module's data disk. A request without
 * a form parameter only renders the status page. The page's script puts mount or unmount into the
 * hidden form field and posts back here, where doPost hands over to doGet. Those two actions must
 * pass ServletUtils.authenticate before calling the storage module. They then render the status
 * page again, so it shows the new state. Any other form value gives an error response.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.servlet.ServletTemplate;

public class DataLoggerForm extends HttpServlet implements ConfiguratorStrings {

	private static final String cfPath =
		ModuleManager.getConfigurator().
			getProperty("WebserverRoot") + File.separator + "data" + File.separator;

	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		doGet(request,response);		
	}
 
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		if (request.getParameter("form") == null) {
			settingsForm( request, response );
		}

		else if ( request.getParameter("form").equals("mount") ) {
			// A false result ends the request without touching the disk.
			if ( !ServletUtils.authenticate( request, response ) ) return;

			try {
				Logger.log("mount");
				ModuleManager.getStorageAndRetrievalModule().mountDisk();
				settingsForm( request, response );
			}

			catch ( Exception e ) {
				// Failures from the storage call or from re-rendering the page both end here, with
				// the exception text appended to the message.
				ServletUtils.errorResponse( request, response, "An error occurred mounting the disk:" + e );
				return;
			}
		}
		
		else if ( request.getParameter("form").equals("unmount") ) {
			if ( !ServletUtils.authenticate( request, response ) ) return;

			try {
				Logger.log("safely remove");
				ModuleManager.getStorageAndRetrievalModule().unMountDisk();
				settingsForm( request, response );
			}

			catch ( Exception e ) {
				ServletUtils.errorResponse( request, response, "An error occurred removing disk:" + e );
				return;
			}
		} 
		
		else {
			ServletUtils.errorResponse( request, response, "Error in servlet parameters" + request.getParameter("form") );
			return;
		}
	}		 


	public void settingsForm( HttpServletRequest request, HttpServletResponse response ) throws IOException {

		// One timestamp feeds both the log line and the hidden timestamp field, so the two match.
		long ts = (new Date()).getTime();
		Logger.log("Timestamp entering datalogger:" + new Date(ts));
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		ServletTemplate.addHeaderAndBodyStart( out, "Data Logger");

		ServletTemplate.addSubtitle( out, "Data Logger" );

		out.println("<script language=\"javascript\" type=\"text/javascript\" >");
		out.println("function klik( formstring ) {");
		// klik stores the chosen action in the hidden form field and submits it; doGet then
		// dispatches on that value.
		out.println("   document.DataLoggerForm.form.value=formstring");
		out.println("   document.DataLoggerForm.submit()");
		out.println("}");
		out.println("</script>");
		out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.DataLoggerForm\" name=\"DataLoggerForm\">");
		out.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + ts + "\">");
		// klik replaces this value before submitting. The literal text "null" is not the
		// missing-parameter case in doGet.
		out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");

		// Without an attached disk, the page ends here with only the notice and no buttons.
		if (!ModuleManager.getStorageAndRetrievalModule().isAttached()) {
			out.println("<br>");
			out.println("No disk attached");
			out.println("<br>");
			out.close();
			return;
		}

		try {
			if ( ModuleManager.getStorageAndRetrievalModule().isMounted() ) {
				long freeSpace = ModuleManager.getStorageAndRetrievalModule().getFreeSpace();
				out.println("<a href=/data/>Data directory</a>");
				out.println("<br>");
				out.println("<br>");
				// freeSpace is shown as kB below 10000, divided by 1000 as MB below 10000000, and
				// otherwise divided by 1000000 as GB. For example, 2500000 prints "2500 MB free",
				// and integer division drops any remainder.
				if (freeSpace < 10000) {
					out.println("Disk mounted (" + freeSpace + " kB free)");
				} else if (freeSpace < 10000000) {
					out.println("Disk mounted (" + (freeSpace/1000) + " MB free)");
				} else {
					out.println("Disk mounted (" + (freeSpace/1000000) + " GB free)");
				}
				// A mounted disk offers only the remove action and an unmounted one only mount.
				// These match the two authenticated branches in doGet.
				out.println("<input onClick=\"klik('unmount')\" value=\"safely remove\" type=\"button\" >");
			}
			else {
				out.println("Disk not mounted");
				out.println("<input onClick=\"klik('mount')\" value=\"mount\" type=\"button\" >");
			}
		}

		catch (Exception e) {
			ServletUtils.errorResponse( request, response, "Error accessing disk: " + e );
			return;
		}

		out.println("</form>");
		ServletTemplate.addFooterAndBodyEnd( out );
		out.close();
	}


	/**
	 * Writes a page holding only the header, one subtitle and the footer.
	 */
	public void succesResponse( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		ServletTemplate.addHeaderAndBodyStart( out, "Operation completed succesfully");
		ServletTemplate.addSubtitle( out, "Operation completed succesfully" );
		ServletTemplate.addFooterAndBodyEnd( out );
		out.close();
	}
}
