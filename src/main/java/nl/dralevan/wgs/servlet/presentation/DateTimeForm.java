/*
 * Renders a form for setting the server's date and time, then applies what the user submits. Every
 * request passes through doGet, which picks a handler from the "form" parameter. The form's hidden
 * timestamp travels back on save and is compared with the shared
 * ServletUtils.lastModifiedDateTimeTime, so a form rendered before another save is turned away. A
 * valid save turns the entered local time into a GMT argument for the "date" command, then runs
 * "hwclock --systohc". On success it shows a page whose reboot button posts form=reboot back to
 * this servlet.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.servlet.ServletTemplate;

/** Servlet that generates the form to set the system date and time
 */
public class DateTimeForm extends HttpServlet {
	
	/**
	 * Shown on the help page and written into a double-quoted JavaScript string by
	 * includeHelpWindow, so it must not contain an unescaped double quote.
	 */
	private static String helpText ="No help available";
	
	/**
	 * The generated pages submit by POST, so POST uses the same dispatch as GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException  {
		doGet(request,response);	
	}
	
	/**
	 * An absent "form" parameter shows the settings form. The literal string "null" from the
	 * hidden field is not the same as an absent parameter, so it falls to the error branch like
	 * any other unknown value.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException  {
		// check the servlet parameters
		if (request.getParameter("form") == null) {
			settingsForm(request,response);
		}
		else if (request.getParameter("form").equals("help")) {
			helpDateTimeForm(request, response);
		} 
		else if (request.getParameter("form").equals("save")) {
			saveDateTimeForm(request, response);
		}

		else if (request.getParameter("form").equals("reboot")) {
			ServletUtils.reboot(request, response);
		} else {
			Logger.log("Error in servlet parameters (E007)");
			ServletUtils.errorResponse(request, response, "Error in servlet parameters (E007)");		
		} 
	}
	
	/** Generates the web form for entering a new date
	 * @param request the HTTP Servlet request
	 * @param response the HTTP Servlet response
	 * @throws IOException
	 */
	public void settingsForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Taken when the page is rendered and echoed in a hidden field; saveDateTimeForm compares
		// it with the time of the last save to detect a change made after this form was shown.
		long timestamp = (new java.util.Date()).getTime();
		Logger.log("Timestamp entering network settings:"+new java.util.Date(timestamp));
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		// Uses the server's default zone name without daylight saving, because saveDateTimeForm
		// reads the entered fields in that same default zone.
		String title = "Set Date/Time (" + java.util.TimeZone.getDefault().getDisplayName(false,java.util.TimeZone.SHORT) + ")";
		ServletTemplate.addHeaderAndBodyStart(out,title);
		ServletTemplate.addSubtitle(out,title);
		out.println("<script language=\"javascript\" type=\"text/javascript\">");
		// The buttons call klik, which writes the chosen action into the hidden "form" field
		// before submitting; that value drives the dispatch in doGet.
		out.println("function klik( formstring ) {");
        out.println("   document.DateTimeForm.form.value=formstring");
        out.println("   document.DateTimeForm.submit()");
        out.println("}");
		out.println("</script>");
		out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.DateTimeForm\" name=\"DateTimeForm\">");
		out.println("<input type=\"hidden\" name=\"timestamp\" value=\""+timestamp+"\">");
		out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
		
		// Current time in the default zone, used only to preselect each dropdown.
		java.util.Calendar now = java.util.GregorianCalendar.getInstance();
		int nowYear = now.get(java.util.Calendar.YEAR);
		int nowMonth = now.get(java.util.Calendar.MONTH);
		int nowDay = now.get(java.util.Calendar.DAY_OF_MONTH);
		int nowHour = now.get(java.util.Calendar.HOUR_OF_DAY);
		int nowMinute = now.get(java.util.Calendar.MINUTE);
		int nowSecond = now.get(java.util.Calendar.SECOND);
		
		int i;
		java.util.Calendar testcal = new java.util.GregorianCalendar();
		// Find minimum date
		testcal.setTime(new Date(0));
		int minimumDate = testcal.get(Calendar.YEAR);
		// Find maximum date
		testcal.setTime(new Date(Integer.MAX_VALUE*1000L));
		int maximumDate = testcal.get(Calendar.YEAR);
	
		// Open table
		out.println("<br>");
		out.println("<table border=\"0\">");		
		out.println("<tbody>");
		
		// first line with date
		out.println("<tr>");
		// Date
		out.println("<td style=\"text-align: right; vertical-align: top;\">Date:</td> ");
		out.println("<td> <select size=\"1\" name=\"date\">");
		// getMaximum gives 31 for every month, so impossible dates such as 31 February can be
		// chosen. The lenient calendar in saveDateTimeForm rolls them forward: 31 Feb 2021 becomes
		// 3 Mar 2021.
		for (i=now.getMinimum(Calendar.DAY_OF_MONTH);i<=now.getMaximum(Calendar.DAY_OF_MONTH);i++) {
			out.println("<option ");
			if (i == nowDay) {
				out.println("selected ");
			}
			out.println("value=\""+i+"\">"+i+"</option>");
		}
		out.println("</select>");
		out.println("</td>");
		// Month
		out.println("<td style=\"text-align: right; vertical-align: top;\">:</td> ");
		out.println("<td> <select size=\"1\" name=\"month\">");
		// Calendar months are zero-based (0..11). The comparison with nowMonth uses the zero-based
		// i, but the posted value is i+1 (1..12); saveDateTimeForm subtracts the 1 again.
		for (i=now.getMinimum(Calendar.MONTH);i<=now.getMaximum(Calendar.MONTH);i++) {
			out.println("<option ");
			if (i == nowMonth) {
				out.println("selected ");
			}
			out.println("value=\""+(i+1)+"\">"+(i+1)+"</option>");
		}
		out.println("</select>");
		out.println("</td>");
		// Year
		out.println("<td style=\"text-align: right; vertical-align: top;\">:</td> ");
		out.println("<td> <select size=\"1\" name=\"year\">");
		for (i=minimumDate;i<=maximumDate;i++) {
			out.println("<option ");
			if (i == nowYear) {
				out.println("selected ");
			}
			out.println("value=\""+i+"\">"+i+"</option>");
		}
		out.println("</select>");
		out.println("</td>");
		out.println("</tr>");

		// second line
		out.println("<tr>");
		// Time
		out.println("<td style=\"text-align: right; vertical-align: top;\">Time:</td> ");
		out.println("<td> <select size=\"1\" name=\"hour\">");
		// HOUR_OF_DAY gives a 24-hour range of 0..23, matching the HOUR_OF_DAY value set on save.
		for (i=now.getMinimum(Calendar.HOUR_OF_DAY);i<=now.getMaximum(Calendar.HOUR_OF_DAY);i++) {
			out.println("<option ");
			if (i == nowHour) {
				out.println("selected ");
			}
			out.println("value=\""+i+"\">"+i+"</option>");
		}
		out.println("</select>");
		out.println("</td>");
		// Minute
		out.println("<td style=\"text-align: right; vertical-align: top;\">:</td> ");
		out.println("<td> <select size=\"1\" name=\"minute\">");
		for (i=now.getMinimum(Calendar.MINUTE);i<=now.getMaximum(Calendar.MINUTE);i++) {
			out.println("<option ");
			if (i == nowMinute) {
				out.println("selected ");
			}
			out.println("value=\""+i+"\">"+i+"</option>");
		}
		out.println("</select>");
		out.println("</td>");
		// Second
		out.println("<td style=\"text-align: right; vertical-align: top;\">:</td> ");
		out.println("<td> <select size=\"1\" name=\"second\">");
		// SECOND ranges 0..59.
		for (i=now.getMinimum(Calendar.SECOND);i<=now.getMaximum(Calendar.SECOND);i++) {
			out.println("<option ");
			if (i == nowSecond) {
				out.println("selected ");
			}
			out.println("value=\""+i+"\">"+i+"</option>");
		}
		out.println("</select>");
		out.println("</td>");
		
		out.println("</tr>");
		
		// last line
				out.println("<tr>");
				out.println("<td><br>");
				out.println("</td>");
				// A reset button restores the selections made at render time, that is, the server
				// time when the page was generated.
				out.println("<td><input value=\"reset\" id=\"resetButton\" name=\"resetButton\" align=\"left\" type=\"reset\" > ");
				// empty cells
				out.println("</td><td>");
				out.println("</td><td>");
				out.println("</td><td>");
				out.println("</td><td>");
				out.println("</td><td>");
				// The only way to save: klik sets form=save and submits, so that doGet routes to
				// saveDateTimeForm.
				out.println("<input onClick=\"klik('save')\" value=\"update\" type=\"button\" ></td>");
				
				out.println("</tr>");
		
				// close table
				out.println("</tbody>");
		out.println("</table>");
		out.println("</form>");
		ServletTemplate.addFooterAndBodyEnd(out);
		out.close();
	}

	/** Includes the javascript code to create the help window
	 * @param httpout the print writer of the servlet
	 */
	private void includeHelpWindow (PrintWriter httpout){
		
		// generate help button script
		httpout.println("<script language=\"javascript\">");
		httpout.println("function help() {");
		httpout.println("myWindow = window.open(\"\", \"helpWindow\", 'alwaysRaised=yes,resizable=yes,scrollbars=yes,width=450,height=150')");
		httpout.println("myWindow.document.write(\"" + DateTimeForm.helpText + "\")");
		httpout.println("myWindow.document.bgColor=\"lightblue\"");
		httpout.println("myWindow.document.close()");
		httpout.println("}");
		
		// generate the layers
		httpout.println("var y1 = 20; ");
		httpout.println("(document.getElementById) ? dom = true : dom = false;");
	
		httpout.println("function hideIt() {");
		httpout.println("document.DateTimeForm.radar.style.visibility = 'visible';");
		httpout.println("document.DateTimeForm.address.style.visibility = 'visible';");
		httpout.println("if (dom) {document.getElementById(\"layer1\").style.visibility='hidden';}");
		httpout.println("if (document.layers) {document.layers[\"layer1\"].visibility='hide';");
		httpout.println("} }");
	
		httpout.println("function showIt() {");
		httpout.println("document.DateTimeForm.radar.style.visibility = 'hidden';");
		httpout.println("document.DateTimeForm.address.style.visibility = 'hidden';");
		httpout.println("if (dom) {document.getElementById(\"layer1\").style.visibility='visible';}");
		httpout.println("if (document.layers) {document.layers[\"layer1\"].visibility='show';} }");
		
		// The placeIt() function positions the layer on the page
		httpout.println("function placeIt() {");
		// Check for the browser type and set the top variable to the proper syntax
		httpout.println("if (dom && !document.all) {document.getElementById(\"layer1\").style.top = window.pageYOffset + (window.innerHeight - (window.innerHeight-y1))}");
		httpout.println("if (document.layers) {document.layers[\"layer1\"].top = window.pageYOffset + (window.innerHeight - (window.innerHeight-y1))}");
		httpout.println("if (document.all) {document.all[\"layer1\"].style.top = document.body.scrollTop + (document.body.clientHeight - (document.body.clientHeight-y1));}");
		httpout.println("window.setTimeout(\"placeIt()\", 10); }");
		httpout.println("</script>");

	}
	
	/** Applies the entered date to the system after I/O verification
	 * @param request the HTTP Servlet request
	 * @param response the HTTP Servlet response
	 * @throws IOException
	 */
	public void saveDateTimeForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Logger.log("Saving data...");
		// If authentication fails, the method stops here and nothing below runs.
		if (!ServletUtils.authenticate(request, response)) {
			return;
		}
		// check for contention
		String timestamp = request.getParameter("timestamp");		
		// A save made after this form was rendered leaves lastModifiedDateTimeTime newer than the
		// echoed timestamp. The contention response then receives the milliseconds elapsed since
		// that save. A missing or non-numeric timestamp makes parseLong throw
		// NumberFormatException, which is not caught here.
		if (ServletUtils.lastModifiedDateTimeTime > Long.parseLong(timestamp)) {
			ServletUtils.contentionResponse(request, response, (new java.util.Date()).getTime()-ServletUtils.lastModifiedDateTimeTime);
			return;
		}
		String date = request.getParameter("date");
		String month = request.getParameter("month");
		String year = request.getParameter("year");
		String hour = request.getParameter("hour");
		String minute = request.getParameter("minute");
		String seconds = request.getParameter("second");

		java.util.Calendar when = new java.util.GregorianCalendar(java.util.TimeZone.getDefault());
		// The month is shifted back to zero-based. The calendar is lenient, so out-of-range values
		// roll over instead of throwing. The fields are read in the default zone shown in the form
		// title. Milliseconds keep their value from construction, because this set call does not
		// touch them.
		when.set(Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(date), Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(seconds));
		
		java.util.Date senddate = when.getTime();
		
		// Reads the same instant as GMT fields, because the command argument is built in GMT.
		java.util.Calendar gmt = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
		gmt.setTime(senddate);
		int gmtMinute=gmt.get(java.util.Calendar.MINUTE);
		int gmtHour=gmt.get(java.util.Calendar.HOUR_OF_DAY);
		int gmtDay=gmt.get(java.util.Calendar.DATE);
		int gmtMonth=gmt.get(java.util.Calendar.MONTH)+1;
		int gmtYear=gmt.get(java.util.Calendar.YEAR);
		// Packs the fields as mmddhhmmyyyy in decimal. For 3 Mar 2021 14:05 GMT, the sum is
		// 3e10+3e8+14e6+5e4+2021 = 30314052021. Seconds are not part of this value.
		long timearg = gmtMinute*10000L+gmtHour*1000000L+gmtDay*100000000L+gmtMonth*10000000000L+gmtYear;
		String timeargs;
		// Months 1 to 9 give only 11 digits, so a leading zero is added: 30314052021 becomes
		// "030314052021". October to December already give 12 digits.
		if (timearg < 100000000000L) {
			timeargs ="0"+timearg;							
		} else {
			timeargs ="" + timearg;
		}

		Logger.log("Setting Date in GMT (mmddhhmmyyyy):"+timeargs);
		// Set before the commands run, so a save that arrives meanwhile with an older form
		// timestamp gets the contention response. The value stays set if a command fails.
		ServletUtils.lastModifiedDateTimeTime=(new java.util.Date()).getTime();
		// change date with date bin
		try {
			
			String[] cmd = new String[2];
			Process p;

			cmd[0]="date";
			cmd[1]=timeargs;			
			// Passing an array runs "date" directly, without a shell; the argument holds only
			// digits.
			p = Runtime.getRuntime().exec(cmd);
			boolean done=false;
			int status=-1;
			// Retries waitFor until it returns the exit status, restoring the thread's interrupt
			// flag after each interruption.
			while (!done) {
				try {
					status = p.waitFor();
					done=true;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}			
			// A nonzero exit from "date" ends the save with E008, and hwclock is not run.
			if (status!=0) {
				Logger.log("date status:"+status);
				ServletUtils.errorResponse(request, response, "Error: could not set date (E008)");
				return;				
			}	else {
				Logger.log("date set");
			}
			
			// copy system clock to hw clock
			cmd[0]="hwclock";
			cmd[1]="--systohc";			
			p = Runtime.getRuntime().exec(cmd);
			done=false;
			status=-1;
			while (!done) {
				try {
					status = p.waitFor();
					done=true;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}			
			if (status!=0) {
				Logger.log("hwclock status:"+status);
				ServletUtils.errorResponse(request, response, "Error: could not set hwclock (E009)");
				return;				
			}	else {
				Logger.log("hwclock set");
			}
			
		} catch (Exception e) {
			ServletUtils.errorResponse(request, response, "Error: could not set clock (E010): "+e.getMessage());
			return;
			
		}
		
		// Refreshed after both commands succeed, so contention is measured from the end of this
		// save.
		ServletUtils.lastModifiedDateTimeTime=(new java.util.Date()).getTime();		
		succesResponse(request, response);
		
	}
	
	/** Gives a success response to the user,  linking to a reboot page 
	 * @param request the HTTP Servlet request
	 * @param response the HTTP Servlet response
	 * @throws IOException
	 */
	public void succesResponse(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The page contains a form named DateTimeForm, because klik submits document.DateTimeForm.
		// Its reboot button posts form=reboot, which doGet hands to ServletUtils.reboot.
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		ServletTemplate.addHeaderAndBodyStart(out, "Operation completed succesfully");
		ServletTemplate.addSubtitle(out, "Operation completed succesfully");	
		out.println("<script language=\"javascript\">");
		out.println("function klik( formstring ) {");
        out.println("   document.DateTimeForm.form.value=formstring");
        out.println("   document.DateTimeForm.submit()");
        out.println("}");
		out.println("</script>");
		out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.DateTimeForm\" name=\"DateTimeForm\">");
		out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
		out.println("Please restart the Waveguide Server to complete the date/time configuration");
		out.println("<br>");
		out.println("<br>");
		out.println("<input onClick=\"klik('reboot')\" value=\"reboot\" id=\"reboot\" name=\"reboot\" align=\"center\" type=\"button\" > ");
		ServletTemplate.addFooterAndBodyEnd(out);
		out.close();	
	}
	
	/** Generates the web page with help on the settings page
	 * @param request the HTTP Servlet request
	 * @param response the HTTP Servlet response
	 * @throws IOException
	 */
	public void helpDateTimeForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Shows helpText inside the standard page template under the fixed title "No help".
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		ServletTemplate.addHeaderAndBodyStart(out, "No help");
		ServletTemplate.addSubtitle(out, "No help");	
		out.println(DateTimeForm.helpText);
		ServletTemplate.addFooterAndBodyEnd(out);
		out.close();
	}

}
