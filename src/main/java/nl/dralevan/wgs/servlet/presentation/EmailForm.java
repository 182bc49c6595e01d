/*
 * Serves an HTML admin interface for email delivery: a main menu, an editor for the outgoing mail
 * server settings kept in two one-line text files, and a list and editor for scheduled email
 * subscriptions held by the module manager's email module. Every request enters through doGet
 * (doPost delegates to it), which dispatches on the "form" parameter to a handler that writes a
 * whole page, or a success, contention or error page. Each generated page embeds a small script
 * that sets a hidden "form" field and submits back to this same servlet, so a page's buttons pick
 * the next handler. Edits use an optimistic check: a page carries the millisecond time at which it
 * was rendered, and a change is refused when a shared last-modified time in ServletUtils is newer.
 * Subscription changes and server-setting changes each compare against their own last-modified
 * field.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.distribution.EmailDistributor;
import nl.dralevan.wgs.distribution.EmailModule;
import nl.dralevan.wgs.servlet.ServletTemplate;

public class EmailForm extends HttpServlet {

	/**
	 * Written verbatim into a double-quoted JavaScript string by includeHelpWindow and printed as
	 * page content by helpSubscriptionForm, so any text placed here must not contain unescaped
	 * double quotes or line breaks.
	 */
	private static  String helpText="";
	/**
	 * The first line of this file holds the server entry: the host, an optional protocol, then
	 * options such as --port=, --auth-login, --user= and --pass=, separated by spaces;
	 * serverSettingsForm parses it and saveSettingsForm overwrites it.
	 */
	private static  String defaultServerFileName="/usr/local/etc/nullmailer/remotes";
	/**
	 * One-line file holding the sender domain, shown and saved through the "senderdomain" field.
	 */
	private static  String defaultSenderDomainFileName="/usr/local/etc/nullmailer/defaultdomain";
	/**
	 * Indexed by a distributor's day number 0 to 6, Sunday first; the value -1 means every day and
	 * is never used as an index.
	 */
	private static String[] days={"Sunday","Monday","Tueday","Wednesday","Thursday","Friday","Saturday"};
	  /**
	   * Process the HTTP Post request the same way as a Get request
	 * @throws IOException 
	 * @throws ServletException 
	   */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request,response);
	}

	/**
	 * A missing form parameter shows the main menu; each known value maps to one handler, with
	 * "new" and "editsubscription" sharing editSubscriptionForm and "update" saving through
	 * addSubscriptionForm; any other value, including the text "null" left in a hidden field,
	 * gives error E011.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	    // Logs the raw value, which is null when the menu is first opened.
	    Logger.log(request.getParameter("form"));
	    if (request.getParameter("form")==null) {
	    	mainForm(request,response);
	    } else if (request.getParameter("form").equals("serversettings")) {
	    		serverSettingsForm(request,response);
	    } else if (request.getParameter("form").equals("subscriptions")) {
	    		subscriptionsListForm(request,response);
	    } else if (request.getParameter("form").equals("savesettings")) {
	    		saveSettingsForm(request,response);
	    } else if (request.getParameter("form").equals("editsubscription")) {
	    		// False makes the editor read the existing id from edit_id instead of creating a
	    		// new one.
	    		editSubscriptionForm(request,response,false);
		} else if (request.getParameter("form").equals("update")) {
			addSubscriptionForm(request,response);
		} else if (request.getParameter("form").equals("new")) {
			editSubscriptionForm(request,response,true);
		} else if (request.getParameter("form").equals("remove")) {	
			removeSubscriptionForm(request,response);
		} else {
	    	Logger.log("Error in servlet parameters (E011)");
	    	ServletUtils.errorResponse(request,response,"Error in servlet parameters (E011)");
	    	return;
	    }
	}
	
	/**
	 * Writes the menu with two buttons; klik puts 'serversettings' or 'subscriptions' into the
	 * hidden form field and submits, so doGet routes to serverSettingsForm or
	 * subscriptionsListForm. This page neither authenticates nor carries a timestamp.
	 */
	public void mainForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
		 response.setContentType("text/html");
	     PrintWriter out = response.getWriter();
	     
	     ServletTemplate.addHeaderAndBodyStart(out,"Manage Email Subscriptions");
	     ServletTemplate.addSubtitle(out,"Manage Email Subscriptions");
	     
	     out.println("<script language=\"javascript\" type=\"text/javascript\" >");
	     out.println("function klik( formstring ) {");
	     out.println("   document.EmailMainForm.form.value=formstring");
	     out.println("   document.EmailMainForm.submit()");
	     out.println("}");
	     out.println("</script>");
	     
	     out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.EmailForm\" name=\"EmailMainForm\">");
	     // Starts as the text "null"; only klik replaces it before submitting.
	     out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
	     out.println("<table>");
	     out.println("<tr><td>Configure Server</td>");
	     out.println("<td align=\"center\"><input onclick=\"klik('serversettings')\" type=\"button\" value=\"Edit\"></td>");
	     out.println("</tr>");
	     out.println("<tr><td>Manage Subscriptions</td>");
	     out.println("<td align=\"center\"><input onclick=\"klik('subscriptions')\" type=\"button\" value=\"Edit\"></td>");
	     out.println("</tr>");
	     out.println("</table>");
	     out.println("</form>");
	     ServletTemplate.addFooterAndBodyEnd(out);
	     out.close();
	}

	
	/**
	 * Deletes each distributor whose id came from a ticked checkbox on the list page. Steps run in
	 * order: authentication, the staleness check, claiming the last-modified time, then removal;
	 * the first failure stops the loop and leaves earlier removals done.
	 */
	private void removeSubscriptionForm(HttpServletRequest request, HttpServletResponse response) throws IOException {

	     // Authenticate
		if (!ServletUtils.authenticate(request,response)) {
			return;
		}
		String timestamp=request.getParameter("timestamp");
		// The timestamp is the list page's render time; a subscription change recorded after it
		// means the user's view is stale. Example: page rendered at 1000, another save set the
		// field to 1500, so 1500 > 1000 gives the contention page; equal values pass.
		// Long.parseLong throws NumberFormatException when the parameter is missing or not
		// numeric.
		if (ServletUtils.lastModifiedEmailSubscriptionsTime>Long.parseLong(timestamp)) {
			contentionResponse(request,response);
			return;
		} else {
			// Recording the time before removing makes any other request based on an older page
			// fail its own check while these removals run.
			ServletUtils.lastModifiedEmailSubscriptionsTime=new Date().getTime();
		}
		String[] ids=request.getParameterValues("id");
		EmailModule mail=ModuleManager.getEmailModule();
		// With no box ticked getParameterValues returns null, the loop runs zero times and success
		// is still reported.
		for (int i=0;ids!=null&&i<ids.length;i++) {
			try {
				// A false result from remove() gives E013 and an exception gives E012; both end
				// the request with earlier ids already removed.
				if (!mail.getDistributor(ids[i]).remove()) {
					ServletUtils.errorResponse(request,response,"Could not remove Email subscription (E013)");
					return;	
				}
			} catch (Exception ex) {
				ServletUtils.errorResponse(request,response,"Error removing Email subscription (E012): " + ex);
				return;
			}
		}
		// Set again after the loop so the recorded time follows the last removal.
		ServletUtils.lastModifiedEmailSubscriptionsTime=new Date().getTime();
		succesResponse(request,response);

	}
	
	/**
	 * Renders the form for one distributor and posts it back with form=update to
	 * addSubscriptionForm. The incoming timestamp is passed through unchanged, so the later save
	 * is compared against the time the list page was rendered. This method performs no
	 * authentication; its only check is staleness.
	 */
	public void editSubscriptionForm(HttpServletRequest request,HttpServletResponse response,boolean newsub) throws IOException {
		String id;
		if (newsub) {
			// The new id is the current time in milliseconds as a decimal string, e.g. a time of
			// 1234567 gives "1234567".
			id=""+new Date().getTime();
		} else {
			// Filled in by the list page's edit() script; the hidden field's default is the text
			// "null", which is not a null reference and passes the check below.
			id=request.getParameter("edit_id");
		}
		
		String timestamp=request.getParameter("timestamp");
		// Same staleness rule as removal, but the last-modified time is not advanced because
		// showing a form changes nothing.
		if (ServletUtils.lastModifiedEmailSubscriptionsTime>Long.parseLong(timestamp)) {
			contentionResponse(request,response);
			return;
		} 
		
		// id is null only when edit_id was absent from the request, which yields E014.
		if (id!=null) {
			// Show the form for a new or existing Email subscription
			response.setContentType("text/html");	
			PrintWriter out = response.getWriter();
			if (newsub) {
				ServletTemplate.addHeaderAndBodyStart(out,"New subscription");
				ServletTemplate.addSubtitle(out,"New subscription");
			} else {
				ServletTemplate.addHeaderAndBodyStart(out,"Edit subscription");
				ServletTemplate.addSubtitle(out,"Edit subscription");
			}
			
			// Load values for subscription
			EmailDistributor eD=ModuleManager.getEmailModule().getDistributor(id);
			// Set attributes
			int hour=eD.getHour(); 
			int minute=eD.getMinute();
			// A day of -1 means every day; it disables the day select and ticks the every-day
			// checkbox below.
			int day=eD.getDay();
			String recipient=eD.getRecipient();
			
			out.println("<script language=\"javascript\" type=\"text/javascript\" >");
		    // Disabled controls are not submitted, so a ticked checkbox makes addSubscriptionForm
		    // see no day together with everydaycheckbox, which it stores as -1.
		    out.println("function everyDay( ) {");
		    out.println("   if (document.EmailSubscriptionForm.everydaycheckbox.checked)");
		    out.println("   {");
		    out.println("     document.EmailSubscriptionForm.day.disabled=true;");
		    out.println("   }");
		    out.println("   else");
		    out.println("   {");
		    out.println("     document.EmailSubscriptionForm.day.disabled=false;");
		    out.println("   }");
		    out.println("}");
		    out.println("function everyHour( formstring ) {");
		    out.println("   if (document.EmailSubscriptionForm.everyhourcheckbox.checked)");
		    out.println("   {");
		    out.println("     document.EmailSubscriptionForm.hour.disabled=true;");
		    out.println("   }");
		    out.println("   else");
		    out.println("   {");
		    out.println("     document.EmailSubscriptionForm.hour.disabled=false;");
		    out.println("   }");
		    out.println("}");
			out.println("</script>");

			out.println("<form name=\"EmailSubscriptionForm\" method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.EmailForm\">");
			// Echoes the received timestamp so the edit stays tied to when the list page was
			// shown.
			out.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + timestamp + "\">");
			// The id goes back in a hidden field and decides which distributor addSubscriptionForm
			// updates.
			out.println("<input type=\"hidden\" name=\"id\" value=\"" + escapeHtml(id)  + "\">");
			
			// Retrive Timezone
			Calendar utcCal=GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
			
			out.println("<table border='0'>");
			out.println("<tbody>");
			out.println("<tr>");
			out.println("<td style=\"text-align: right; vertical-align: top;\">Day:</td> ");
			out.println("<td colspan='3'> <select size=\"1\" ");
			// With day -1 the select is disabled and no option is marked selected, since no index
			// equals -1.
			if (day==-1) {
				out.println(" disabled ");
			}
			out.println("name=\"day\">");
			for (int i=0;i<=6;i++) {
				out.println("<option ");
				if (i==day) {
					out.println("selected ");
				}
				out.println("value=\"" + i + "\">" + days[i] + "</option>"); 
			}
			out.println("</select>");
			out.println("</td>");
			out.print("<td><input type=\"checkbox\" name=\"everydaycheckbox\" ");
			out.print("value=\"everyday\" ");
			// When a day is set, " un" is printed before "checked", producing the attribute
			// "unchecked", which HTML does not recognize, so the box renders unticked; for -1 the
			// plain "checked" ticks it.
			if (day!=-1) {
				out.print(" un");
			}
			out.println("checked onclick=\"everyDay()\">Every day");
			out.println("</td>");
			out.println("</tr>");
	        out.println("<tr>");
			out.println("<td style=\"text-align: right; vertical-align: top;\">Time (GMT):</td> ");
			out.println("<td> <select ");
			// A disabled hour select is not submitted with the form, so addSubscriptionForm then
			// receives no hour parameter and answers with its hours error.
			if (hour==-1) {
				out.println(" disabled ");
			}
			out.print("size=\"1\" name=\"hour\">");
			// Gives options 0 to 23; values below 10 are labelled with a leading zero, e.g. 7
			// shows as "07" while its submitted value stays 7.
			for (int i=utcCal.getMinimum(Calendar.HOUR_OF_DAY);i<=utcCal.getMaximum(Calendar.HOUR_OF_DAY);i++) {
				out.println("<option ");
				if (i==hour) {
					out.println("selected ");
				}
				out.print("value=\"" + i + "\">");
				if (i<10) {
					out.print("0");
				}
				out.println(i + "</option>"); 
			}
			out.println("</select>");
			out.println("</td>");
			out.println("<td style=\"text-align: right; vertical-align: top;\">:</td> ");
			out.println("<td> <select size=\"1\" name=\"minute\">");
			// Gives options 0 to 59, labelled the same way as hours.
			for (int i=utcCal.getMinimum(Calendar.MINUTE);i<=utcCal.getMaximum(Calendar.MINUTE);i++) {
				out.println("<option ");
				if (i==minute) {
					out.println("selected ");
				}
				out.print("value=\"" + i + "\">");
				if (i<10) {
					out.print("0");
				}
				out.println(i + "</option>"); 
			}
			out.println("</select>");
			out.println("</td>");
			out.println("</td>");
			out.println("</tr>");
			out.println("<tr>");
			out.println("<td style=\"text-align: right; vertical-align: top;\">Recipient:</td> ");
			// Escaping keeps quotes and angle brackets inside the value attribute; a null
			// recipient appears as the text "null".
			out.println("<td colspan='5' style=\"vertical-align: top;\"><input name=\"recipient\" size=\"32\" value=\"" + escapeHtml(recipient) +"\"></td>");
			out.println("</tr>");
			out.println("<td colspan='6'>");
			out.println("</td>");
			// The button is named "form" with value "update", which is what routes the submission
			// to addSubscriptionForm.
			out.println("<td colspan=\"2\" align=\"right\"><input type=\"submit\" value=\"update\" name=\"form\"></td>");
			out.println("</tr>");
			out.println("</tbody>");
			out.println("</table>");
			out.println("</form>");
			out.close();
		} else {
			ServletUtils.errorResponse(request,response,"Error in servlet parameters (E014)");
		}
	}
	
	/**
	 * Validates the posted fields, writes them into the distributor for the posted id, runs the
	 * staleness check, then saves. Parsing failures and missing values each end the request with
	 * an error page before any distributor is fetched.
	 */
	public void addSubscriptionForm(HttpServletRequest request,HttpServletResponse response) throws IOException {
	     // Authenticate
		if (!ServletUtils.authenticate(request,response)) {
			return;
		}
		String timestamp	    =request.getParameter("timestamp");
		String recipient	    =request.getParameter("recipient");
		String day		    =request.getParameter("day");
		String hour			=request.getParameter("hour");
		String minute		    =request.getParameter("minute");
		String everydaycheckbox     =request.getParameter("everydaycheckbox");
		String id		    =request.getParameter("id");
		
		int dayInt;
		int hourInt;
		int minuteInt;
		
		// Day rules: no day plus the checkbox gives -1 (every day); a day without the checkbox is
		// parsed; both present or both absent is an error. Example: day=3 with no checkbox stores
		// 3, shown as Wednesday.
		if (day==null&&everydaycheckbox!=null) {
			dayInt=-1;
		} else if (day==null||everydaycheckbox!=null) {
			Logger.log ("Email Subscriptions: ERROR in days!");
			ServletUtils.errorResponse(request, response, "Error initializing distributor: error in days");
			return;
		} else {
			try {
				dayInt=Integer.parseInt(day);
			} catch (Exception ex) {
				Logger.logError(ex);
				Logger.log ("Email Subscriptions: ERROR in days!");
				ServletUtils.errorResponse(request, response, "Error initializing distributor: error in days");
				return;	
			}
		}
		
		try {
			// Integer.parseInt throws NumberFormatException on null or non-numeric input, which is
			// caught here; no range check is made, the select only offers 0 to 23.
			hourInt=Integer.parseInt(hour);
		} catch (Exception ex) {
			Logger.logError(ex);
			Logger.log ("Email Subscriptions: ERROR in hours!");
			ServletUtils.errorResponse(request, response, "Error initializing distributor: error in hours");
			return;
		}
		try {
			minuteInt=Integer.parseInt(minute);
		} catch (Exception ex) {
			Logger.logError(ex);
			Logger.log ("Email Subscriptions: ERROR in minutes!");
			ServletUtils.errorResponse(request, response, "Error initializing distributor: error in minutes");
			return;
		}
		
		// A missing recipient ends the request here.
		if (recipient==null) {
			Logger.log ("Email Subscriptions: ERROR in minutes!");
			ServletUtils.errorResponse(request, response, "Error initializing distributor: error in minutes");
			return;
		}

		if (id==null) {
			Logger.log ("Email Subscriptions: ERROR in edit id!");
			ServletUtils.errorResponse(request, response, "Error initializing distributor: error in edit id");
			return;	
		}
		Logger.log("Hour:"+hourInt);
		Logger.log("Day:"+dayInt);
		Logger.log("Minute:"+minuteInt);
		
		Logger.log("Recipient: " +recipient);
		Logger.log("Id: " +id);
		
		EmailDistributor eD=ModuleManager.getEmailModule().getDistributor(id);
		
		// The setters run before the staleness check; when that check fails only save() is
		// skipped.
		eD.setHour(hourInt);
		eD.setMinute(minuteInt);
		eD.setDay(dayInt);
		eD.setRecipient(recipient);

		// Long.parseLong throws NumberFormatException on a missing or non-numeric timestamp, and
		// that exception leaves this method uncaught.
		if (ServletUtils.lastModifiedEmailSubscriptionsTime>Long.parseLong(timestamp)) {
			contentionResponse(request,response);
			return;
		} else {
			// Claiming the time before saving makes a concurrent save based on an older page fail
			// its own check.
			ServletUtils.lastModifiedEmailSubscriptionsTime=new Date().getTime();
		}
		
		// Write parameters
		try {
			// Any exception from save is reported as E015; the last-modified time has already been
			// advanced by then.
			eD.save();
		} catch (Exception ex) {
			Logger.log ("Email Subscriptions: ERROR saving (E015)");
			ServletUtils.errorResponse(request, response, "Error initializing distributor: error saving (E015)");
			return;	
		}
	
		ServletUtils.lastModifiedEmailSubscriptionsTime=new Date().getTime();
		succesResponse(request,response);
	}
	
	/**
	 * Lists every distributor with a checkbox whose value feeds removeSubscriptionForm and an edit
	 * button that sends editsubscription with that id. The timestamp written into the form is this
	 * page's render time, the value later handlers compare. This page performs no authentication.
	 */
	public void subscriptionsListForm(HttpServletRequest request,HttpServletResponse response) throws IOException {
		// Display list of subscriptions
		Vector subscriptions=ModuleManager.getEmailModule().getDistributors();
		response.setContentType("text/html");
	     
	    PrintWriter out = response.getWriter();
	    ServletTemplate.addHeaderAndBodyStart(out,"List of subscriptions");
	    ServletTemplate.addSubtitle(out,"List of subscriptions");
	    
	    out.println("<script language=\"javascript\" type=\"text/javascript\" >");
	    out.println("function edit( id ) {");
	    out.println("   document.EmailSubscriptionListForm.form.value=\"editsubscription\"");
	    out.println("   document.EmailSubscriptionListForm.edit_id.value=id");
	    out.println("   document.EmailSubscriptionListForm.submit()");
	    out.println("}");
	    out.println("function klik( formstring ) {");
	    out.println("   document.EmailSubscriptionListForm.form.value=formstring");
	    out.println("   document.EmailSubscriptionListForm.submit()");
	    out.println("}");
	    out.println("</script>");

		out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.EmailForm\" name=\"EmailSubscriptionListForm\">");
		// Render time in milliseconds, carried through the edit and remove requests for the
		// staleness check.
		long timestamp=new Date().getTime();
		Logger.log("Timestamp entering subscriptions:" + new Date(timestamp));
		
		out.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + timestamp + "\">");
		out.println("<input type=\"hidden\" name=\"edit_id\" value=\"null\">");
		out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
		
		out.println("<table border=\"0\" width=\"100%\">");
		out.println("<tr>");
		out.println("<td align=\"center\"><input onclick=\"klik('remove')\" type=\"button\" value=\"remove\"></td>");
		out.println("<td colspan=\"4\" align=\"center\"><input onclick=\"klik('new')\" type=\"button\" value=\"new\"></td>");
		out.println("</tr>");
		out.println("<tr><td colspan=5><hr></td></tr>");
		for (int i=0;i<subscriptions.size();i++) {
			// Display subscriptions
			EmailDistributor sub=(EmailDistributor) subscriptions.get(i);
			out.println("<tr>");
			// The distributor's name serves as its id for removal and editing.
			out.println("<td align=center><input type=\"checkbox\" name=\"id\" value=\"" + sub.getName() + "\"></td>");
			out.println("<td>Recipient:</td>");
			out.println("<td>When:</td>");
			out.println("<td>Time: (GMT)</td>");
			out.println("<td align=center><input onclick=\"edit('" + sub.getName() +"')\" type=\"button\" value=\"edit\"></td>");
			out.println("</tr>");
			out.println("<tr><td></td>");
			out.println("<td>" + escapeHtml(sub.getRecipient()) + "</td>");
			
			int iDay=sub.getDay();
			String day="Daily";
			// Any day outside 0 to 6, including -1, is shown as "Daily".
			if (iDay>=0&&iDay<=6) {
				day=days[iDay];
			}
			out.print("<td>" + day + "</td>");
			
			int iHour=sub.getHour();
			int iMinute=sub.getMinute();
			String hour;
			// Example: hour 9 and minute 5 give "09:05"; hour -1 and minute 30 give "Hourly at:
			// 30"; minute -1 appends "every minute".
			if (iHour==-1) {
				hour="Hourly at: ";
			} else {
				if (iHour<10) {
					hour="0" + iHour + ":";
				} else {
					hour=iHour + ":"; 
				}
			}
			String time;
			if (iMinute==-1) {
				time=hour + "every minute";
			} else {
				if (iMinute<10) {
					time=hour + "0" + iMinute;
				} else {
					time=hour + iMinute;
				}
			}
			out.print("<td>" + time + "</td>");
			out.println("</tr>");
			out.println("<tr>");
			out.println("<td></td>");
			out.println("</tr>");
			out.println("<tr><td colspan=\"5\"><hr></td></tr>");
		}
		out.println("</table>");
		out.println("</form>");
	    ServletTemplate.addFooterAndBodyEnd(out);
	    out.close();	
	}
	
	/**
	 * Writes a script that opens a small help window filled with helpText, plus functions that
	 * show or hide an element with id layer1 and keep it positioned. hideIt and showIt also toggle
	 * fields named radar and address of a form named EmailForm.
	 */
	private void includeHelpWindow(PrintWriter out) {
		out.println("<script language=\"javascript\" type=\"text/javascript\" >");
        out.println("function help() {");
        out.println("myWindow = window.open(\"\", \"helpWindow\", 'alwaysRaised=yes,resizable=yes,scrollbars=yes,width=450,height=150')");
        out.println("myWindow.document.write(\"" + helpText + "\")"); 
        out.println("myWindow.document.bgColor=\"lightblue\"");
        out.println("myWindow.document.close()");
        out.println("}");
        out.println("var y1 = 20; ");
        out.println("(document.getElementById) ? dom = true : dom = false;");
        out.println("function hideIt() {");
        out.println("document.EmailForm.radar.style.visibility = 'visible';");
        out.println("document.EmailForm.address.style.visibility = 'visible';");
        out.println("if (dom) {document.getElementById(\"layer1\").style.visibility='hidden';}");
        out.println("if (document.layers) {document.layers[\"layer1\"].visibility='hide';");
        out.println("} }");
        out.println("function showIt() {");
        out.println("document.EmailForm.radar.style.visibility = 'hidden';");
        out.println("document.EmailForm.address.style.visibility = 'hidden';");
        out.println("if (dom) {document.getElementById(\"layer1\").style.visibility='visible';}");
        out.println("if (document.layers) {document.layers[\"layer1\"].visibility='show';} }");
        out.println("function placeIt() {");
        // window.innerHeight - (window.innerHeight - y1) reduces to y1, so the layer's top is the
        // scroll offset plus 20.
        out.println("if (dom && !document.all) {document.getElementById(\"layer1\").style.top = window.pageYOffset + (window.innerHeight - (window.innerHeight-y1))}");
        out.println("if (document.layers) {document.layers[\"layer1\"].top = window.pageYOffset + (window.innerHeight - (window.innerHeight-y1))}");
        out.println("if (document.all) {document.all[\"layer1\"].style.top = document.body.scrollTop + (document.body.clientHeight - (document.body.clientHeight-y1));}");
        // placeIt reschedules itself every 10 ms, so once called it keeps running while the page
        // is open.
        out.println("window.setTimeout(\"placeIt()\", 10); }");
        out.println("</script>");  
	}
	
	public void newSubscriptionForm(HttpServletRequest request,HttpServletResponse response) throws IOException {
	}
	
	/**
	 * Authenticates, reads both setting files, splits the server line into fields and shows them
	 * in an editable form. The update button sends savesettings together with this page's render
	 * time for the staleness check.
	 */
	public void serverSettingsForm(HttpServletRequest request,HttpServletResponse response) throws IOException {
	     // Authenticate
		if (!ServletUtils.authenticate(request,response)) {
			return;
		}
		
		long timestamp=new Date().getTime();
		Logger.log("Timestamp entering email settings:" + new Date(timestamp));
		
		response.setContentType("text/html");	
		PrintWriter out = response.getWriter();
	
		ServletTemplate.addHeaderAndBodyStart(out,"Configure Email Server");
		ServletTemplate.addSubtitle(out,"Configure Email Server");

		out.println("<script language=\"javascript\" type=\"text/javascript\" >");
	    out.println("function klik( formstring ) {");
	    out.println("   document.EmailServerForm.form.value=formstring");
	    out.println("   document.EmailServerForm.submit()");
	    out.println("}");
	    out.println("</script>");
		out.println("<form method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.EmailForm\" name=\"EmailServerForm\">");
		out.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + timestamp + "\">");
		out.println("<input type=\"hidden\" name=\"form\" value=\"null\">");

		
		
		// A missing or unreadable file is logged and treated as empty, as is an empty file, for
		// which readLine returns null; the fields then start blank.
		String fileContent = null;
		try {
		    fileContent = getSetting(defaultServerFileName);
		} catch (Exception ex) {
			Logger.log(ex);
		}
		if (fileContent==null) {
			fileContent="";
		}
		
		boolean auth=false;
		String port="";
		String domain="";                                                   
		String user="";
		String pass="";
		String protocol="";
		String sender="";
		try {
			// If this file exists but is empty, readLine yields null and the field shows the text
			// "null".
			sender=getSetting(defaultSenderDomainFileName);
		} catch (Exception ex) {
			Logger.log(ex);
		}
		// Parse contents of file
		StringTokenizer tokenTmp=new StringTokenizer(fileContent," ");
		int iTokenTmp=0;
		while (tokenTmp.hasMoreTokens()) {
			String tokenTmpStr=tokenTmp.nextToken().trim();
			if (iTokenTmp==0) {
				domain=tokenTmpStr;
			} else {
				// Find fields
				if (tokenTmpStr.equals("--auth-login")) {
					auth=true;
				} else if (tokenTmpStr.startsWith("--user=")) {
					user=tokenTmpStr.substring(7);
				} else if (tokenTmpStr.startsWith("--port=")) {
					port=tokenTmpStr.substring(7);
				} else if (tokenTmpStr.startsWith("--pass=")) {
					pass=tokenTmpStr.substring(7);
				} else if (iTokenTmp==1) {
					protocol=tokenTmpStr;
				} 					
			}
			iTokenTmp++;
		}
	     
	     out.println("<table>");
	     
	     out.println("<tr>");
	     out.println("<td style=\"text-align: right; vertical-align: top;\">Server:</td> ");
		 out.println("<td style=\"vertical-align: top;\"><input name=\"servername\" size=\"32\" value=\"" + domain +"\"></td>");
	     out.println("</tr>");
		 
		 out.println("<tr>");
		 out.println("<td align=\"right\">Protocol:</td> ");
	     out.println("<td><input name=\"serverprotocol\" maxlength=\"5\" size=\"5\" value=\"" + protocol +"\" type=\"text\"></td>");
	     out.println("</tr>");
	     
	     out.println("<tr>");
	     out.println("<td align=\"right\">Port Number:</td> ");
		 out.println("<td><input name=\"serverport\" maxlength=\"5\" size=\"5\" value=\"" + port +"\" type=\"text\"></td>");
	     out.println("</tr>");
	          
	     out.println("<tr>");
	     out.println("<td align=\"right\">User Name:</td>");
	     out.println("<td><input name=\"username\" maxlength=\"15\" size=\"15\" value=\"" + user +"\" type=\"text\"> <br> ");
	     out.println("</tr>");
	     
	     out.println("<tr>");
	     out.println("<td align=\"right\">User Password:</td>");
	     out.println("<td><input name=\"userpassword\" maxlength=\"15\" size=\"15\" value=\"" + pass +"\" type=\"text\"> <br> ");
	     out.println("</tr>");
	     
	     out.println("<tr>");
	     out.println("<td align=\"right\">Authentication method:</td> ");
	     out.println("<td>");
	     out.println("<input  type=\"radio\" name=\"authmethod\" value=\"plain\" ");
	     // PLAIN is preselected unless --auth-login was found.
	     if (!auth) {
	    	 	out.print("checked");
	     }
	     out.print(">PLAIN</input>");
	     out.println("<input  type=\"radio\" name=\"authmethod\" value=\"login\" ");
	     if (auth) {
	    	 	out.print("checked");
	     }
	     out.print(">LOGIN</input>");
	     out.println("</td>");
	     out.println("</tr>");
	     
	     out.println("<tr>");
	     out.println("<td align=\"right\">Sender Domain:</td>");
	     out.println("<td><input name=\"senderdomain\" maxlength=\"20\" size=\"20\" value=\"" + sender +"\" type=\"text\"> <br> ");
	     out.println("</tr>");
	     
	     out.println("<tr>");
	     out.println("<td><br>");
	     out.println("</td>");
	     out.println("<td><input value=\"reset\" id=\"resetButton\" name=\"resetButton\" align=\"left\" type=\"reset\" > ");
	     out.println("</td><td>");
	     // Sets form to savesettings, routing the submission to saveSettingsForm.
	     out.println("<input onClick=\"klik('savesettings')\" value=\"update\" type=\"button\" ></td>");
	     out.println("</tr>");
	     out.println("</table>");
	     out.println("</form>");
	    
	     ServletTemplate.addFooterAndBodyEnd(out);
	     out.close();
	}
	
	/**
	 * Authenticates, checks staleness against the server-settings time (separate from the
	 * subscriptions time), rebuilds the server line in the order the parser reads it, and
	 * overwrites both setting files.
	 */
	public void saveSettingsForm(HttpServletRequest request,HttpServletResponse response) throws IOException {
		
		Logger.log("Saving data...");
		
	     //Authenticate
		if (!ServletUtils.authenticate(request,response)) {
			return;
		}
			
		// Save email server settings
		
		String timestamp=request.getParameter("timestamp");
		Logger.log("Time  starting  edit was:" + new Date(Long.parseLong(timestamp)));
		
		// On conflict ServletUtils.contentionResponse receives how many milliseconds ago the last
		// save happened.
		if(ServletUtils.lastModifiedEmailTime>Long.parseLong(timestamp)) {
			ServletUtils.contentionResponse(request,response,(new Date()).getTime()-ServletUtils.lastModifiedEmailTime);
			return;
		}

		String domain	    	  =request.getParameter("servername");
		String protocol   	  =request.getParameter("serverprotocol");
		String port      	  =request.getParameter("serverport");
		String user		  =request.getParameter("username");
		String pass	  	  =request.getParameter("userpassword");
		String auth   	  =request.getParameter("authmethod");
		String sender	  =request.getParameter("senderdomain");

		// The protocol must follow the host directly, since the parser only takes the second token
		// as protocol. Empty or missing fields are left out, and values must not contain spaces or
		// they split into extra tokens. Example: host, smtp, port 25, login gives "host smtp
		// --port=25 --auth-login"; choosing plain adds nothing, which reads back as PLAIN.
		if (protocol!=null&&!protocol.equals("")) {
			domain=domain + " " + protocol;
		}
		if (port!=null&&!port.equals("")) {
			domain=domain + " --port=" + port;
		}		
		if (auth!=null&&auth.equals("login")) {
			domain=domain + " --auth-login";
		} 
		if (user!=null&&!user.equals("")) {
			domain=domain + " --user=" + user;
		}
		if (pass!=null&&!pass.equals("")) {
			domain=domain + " --pass=" + pass;
		}

		Logger.log("Authentication method:" + auth);

		// Claimed before writing so a concurrent save based on an older page is rejected; set
		// again after both writes.
		ServletUtils.lastModifiedEmailTime=new Date().getTime();
		
		try {
			// If this write fails the sender file is untouched; if the second write fails the
			// server file has already been rewritten.
			storeSetting(defaultServerFileName,domain);
		} catch (Exception ex) {
			ServletUtils.errorResponse(request,response,"Error: could not store email server settings (E016): "+ex.getMessage());
			return;
		}

		try {
			storeSetting(defaultSenderDomainFileName,sender);
		} catch (Exception ex) {
			ServletUtils.errorResponse(request,response,"Error: could not store email server settings (E017): "+ex.getMessage());
			return;
		}

		ServletUtils.lastModifiedEmailTime=new Date().getTime();
		succesResponse(request,response);		 
	}
	
	/**
	 * FileWriter with append false truncates the file; data is written without a trailing newline,
	 * and getSetting reads back the first line, so a value survives the round trip only while it
	 * has no line break.
	 */
	private void storeSetting(String filename,String data) throws IOException {
		BufferedWriter bW = new BufferedWriter (new FileWriter (filename, false));
		bW.write (data);
		bW.close();
	}
	
	/**
	 * Replaces &, <, >, double and single quotes with entities and copies everything else;
	 * String.valueOf turns null into the text "null". Example: a"b<c becomes a&quot;b&lt;c.
	 */
	private static String escapeHtml(String s) {
		String str=String.valueOf(s);
		StringBuilder sb=new StringBuilder(str.length());
		for (int i=0;i<str.length();i++) {
			char c=str.charAt(i);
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
	
	/**
	 * Returns only the first line; an empty file gives null and a missing file throws
	 * FileNotFoundException.
	 */
	private String getSetting(String filename) throws FileNotFoundException, IOException {
		BufferedReader bW = new BufferedReader (new FileReader (filename));
		String line=bW.readLine();
		bW.close();
		return line;
	}
	
	/**
	 * Writes helpText between the standard header and footer; while helpText is empty the page
	 * holds only the title.
	 */
	public void helpSubscriptionForm(HttpServletRequest request,HttpServletResponse response) throws IOException {
		// Display help text
		response.setContentType("text/html");	
	     
	     PrintWriter out = response.getWriter();
	     ServletTemplate.addHeaderAndBodyStart(out,"Help");
	     ServletTemplate.addSubtitle(out,"Help adding a subscription");
	     out.println(helpText);
	     ServletTemplate.addFooterAndBodyEnd(out);
	     out.close();
	}
	
	/**
	 * Used by the subscription handlers; unlike ServletUtils.contentionResponse it reports no
	 * elapsed time.
	 */
	public void contentionResponse(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html");	
		PrintWriter out = response.getWriter();	     
		ServletTemplate.addHeaderAndBodyStart(out,"Warning");
		ServletTemplate.addSubtitle(out,"Error editing a subscription");
		out.println("Someone else has changed the subscriptions." );
		out.println("Please try again.");
		ServletTemplate.addFooterAndBodyEnd(out);
		out.close();
	}
	
	/**
	 * Closes the writer, so each caller returns right after calling it.
	 */
	public void succesResponse(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html");	
		PrintWriter out = response.getWriter();	     
		ServletTemplate.addHeaderAndBodyStart(out,"Success");
		ServletTemplate.addSubtitle(out,"Operation completed successfully");
		ServletTemplate.addFooterAndBodyEnd(out);
		out.close();
	}
	
}
