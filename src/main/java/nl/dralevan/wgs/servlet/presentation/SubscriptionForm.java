/*
 * Serves the web pages that list, create, edit and remove distribution subscriptions, each a
 * distributor that sends chosen data types from one radar to an address in one encoder format.
 * doGet dispatches on the "form" parameter: no value shows the list, "new" and "edit" draw the
 * editing form, "add" and "update" store a subscription, and "remove" deletes the ticked ones. The
 * generated pages use JavaScript to set the hidden "form" field and resubmit to this same servlet,
 * so every step goes back through doGet. Each page carries a hidden timestamp taken when the list
 * was drawn, and changes compare it with the shared ServletUtils.lastModifiedSubscriptionsTime,
 * answering with a contention page when another change came later. Adding and removing must first
 * pass ServletUtils.authenticate.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.dataprocessor.DataProcessingModule;
import nl.dralevan.wgs.distribution.AegirEncoder;
import nl.dralevan.wgs.distribution.DistributionModule;
import nl.dralevan.wgs.distribution.Distributor;
import nl.dralevan.wgs.distribution.FGTIEncoder;
import nl.dralevan.wgs.distribution.KMAEncoder;
import nl.dralevan.wgs.distribution.DralevanEncoder;
import nl.dralevan.wgs.distribution.SESAMEncoder;
import nl.dralevan.wgs.distribution.SirimEncoder;
import nl.dralevan.wgs.distribution.Transporter;
import nl.dralevan.wgs.radar.Radar;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.servlet.ServletTemplate;

/**
 * Keeps no per-request state in fields: subscriptions live in the DistributionModule, and the only
 * shared mutable value used here is ServletUtils.lastModifiedSubscriptionsTime, which is read and
 * written across requests.
 */
public class SubscriptionForm extends HttpServlet
{

	/**
	 * HTML shown both in the help layer and in the popup opened by help(); it must contain no
	 * double quotes or line breaks, because includeHelpWindow embeds it inside a double-quoted
	 * JavaScript string passed to document.write.
	 */
	private static String helpText = "At least 1 datatype must be selected.<br>"
			+ "The address can be an ip address or a serial port.<br><br>" + "Address examples:<br>"
			+ "<b>192.168.1.10:8888</b><br>" + "<b>COM2,9600</b><br>" + "<b>COM2,9600,7,1,ODD,NONE</b><br>";

	public SubscriptionForm()
	{
		super();
	}

	/**
	 * POST and GET share one path, so the forms, which submit with POST, and plain requests reach
	 * the same dispatcher.
	 */
	public void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
	{
		doGet(aRequest, aResponse);
	}

	public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
	{
		// The "form" value selects the page or action; the list page's script sets it before
		// submitting, and the editing form sends "update" unless refreshit replaces it with "new"
		// or "edit".
		String lFormString = aRequest.getParameter("form");

		if(lFormString == null)
		{
			// No form parameter means a first visit, so the list of subscriptions is shown.
			distributorsListForm(aRequest, aResponse);
		}
		else if(lFormString.equals("new"))
		{
			newSubscriptionForm(aRequest, aResponse);
		}
		else if(lFormString.equals("add") || lFormString.equals("update"))
		{
			// Both names store a subscription; whether it replaces an existing one depends on
			// whether edit_id is present, not on this value.
			addSubscriptionForm(aRequest, aResponse);
		}
		else if(lFormString.equals("edit"))
		{
			editSubscriptionForm(aRequest, aResponse);
		}
		else if(lFormString.equals("remove"))
		{
			removeSubscriptionForm(aRequest, aResponse);
		}
		else
		{
			// The comparisons are exact, so any other value, including a different case such as
			// "New", ends here.
			ServletUtils.errorResponse(aRequest, aResponse, "Error in servlet parameters (E002)");
		}
	}

	/**
	 * Renders each distributor as a row with a removal checkbox and an edit button, a row with
	 * address, format name and radar name, and a row listing its data types. The timestamp written
	 * into this page is the reference that later checks compare against.
	 */
	public void distributorsListForm(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException
	{
		DistributionModule lDistributionModule = ModuleManager.getDistributionModule();
		// Without the module there is nothing to list, so an error page is shown instead of a
		// table.
		if(lDistributionModule == null)
		{
			Logger.log("SubscriptionForm: No distributor module");
			ServletUtils.errorResponse(aRequest, aResponse, "Error in servlet: configuration error: no distributor"); // NOSONAR
			return;
		}

		Vector lDistributors = lDistributionModule.getDistributors();
		RadarModule lRadarModule = ModuleManager.getRadarModule();

		/* Creating the form. */
		aResponse.setContentType("text/html");
		PrintWriter writer = aResponse.getWriter();
		ServletTemplate.addHeaderAndBodyStart(writer, "List of subscriptions");
		ServletTemplate.addSubtitle(writer, "List of subscriptions");

		writer.println("<script language=\"javascript\" type=\"text/javascript\" >");
		// edit() switches the form to edit mode and fills the hidden edit_id and radar fields, so
		// showSubscriptionForm can load that distributor and preselect its radar.
		writer.println("function edit( id, radar ) {");
		writer.println("   document.SubscriptionForm.form.value=\"edit\"");
		writer.println("   document.SubscriptionForm.edit_id.value=id");
		writer.println("   document.SubscriptionForm.radar.value=radar");
		writer.println("   document.SubscriptionForm.submit()");
		writer.println("}");
		// klik() only sets the action; for "remove" the submitted id checkboxes say which
		// distributors to delete.
		writer.println("function klik( formstring ) {");
		writer.println("   document.SubscriptionForm.form.value=formstring");
		writer.println("   document.SubscriptionForm.submit()");
		writer.println("}");
		writer.println("</script>");

		writer.println("<form method=\"POST\" "
				+ "action=\"nl.dralevan.wgs.servlet.presentation.SubscriptionForm\" "
				+ "name=\"SubscriptionForm\">");

		// This moment becomes the page's version: once lastModifiedSubscriptionsTime moves past
		// it, submissions carrying it get the contention page.
		long timestamp = new Date().getTime();
		Logger.log("Timestamp entering subscriptions:" + new Date(timestamp));
		writer.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + timestamp + "\">");
		// extra fields for remembering id and radar of currently edited
		writer.println("<input type=\"hidden\" name=\"edit_id\" value=\"null\">");
		writer.println("<input type=\"hidden\" name=\"radar\" value=\"null\">");
		// These literal "null" values are sent back when new is clicked; showSubscriptionForm
		// treats the string "null" for edit_id and radar as absent, which gives radar 0 and the
		// new-entry defaults.
		writer.println("<input type=\"hidden\" name=\"form\" value=\"null\">");
		writer.println("<table border=\"0\" width=\"100%\">");
		writer.println("<tr>");
		writer.println("<td align=\"center\""
				+ "><input onclick=\"klik('remove'); return false;\" type=\"button\" ID=remove value=\"remove\"></td>");
		writer.println("<td colspan=\"4\" align=\"center\""
				+ "><input onclick=\"klik('new')\" type=\"button\" value=\"new\"></td>");
		writer.println("</tr>");

		writer.println("<tr><td colspan=5><hr></td></tr>");

		for(int i=0;i<lDistributors.size();i++)
		{
			Distributor lDistributor = (Distributor)lDistributors.get(i);

			writer.println("<tr>");
			// The checkbox value is the distributor name, which removeSubscriptionForm passes to
			// removeDistributors as an id.
			writer.println("<td align=center><input type=\"checkbox\" " + "name=\"id\" value=\""
					+ lDistributor.getName() + "\"></td>");
			writer.println("<td>Address:</td>");
			writer.println("<td>Protocol:</td>");
			writer.println("<td>Sensor:</td>");
			// Passes the distributor name as edit_id and its radar index as radar, the two values
			// editSubscriptionForm requires.
			writer.println("<td align=center><input onclick=\"edit("
					+ lDistributor.getName() + ","
					+ lDistributor.getRadarIndex()
					+ ")\" type=\"button\" value=\"edit\""
					+ "></td>");
			writer.println("</tr>");
			writer.println("<tr><td></td>");
			writer.println("<td>" + lDistributor.getAddress() + "</td>");
			writer.print("<td>");
			// The shown protocol comes from the encoder's class; the same six classes map to
			// select values in showSubscriptionForm and back to class names in
			// addSubscriptionForm.
			if(lDistributor.getEncoder() instanceof DralevanEncoder)
			{
				writer.println("Dralevan</td>");
			}
			else if(lDistributor.getEncoder() instanceof SESAMEncoder)
			{
				writer.println("Sesam</td>");
			}
			else if(lDistributor.getEncoder() instanceof KMAEncoder)
			{
				writer.println("KMA</td>");
			}
			else if(lDistributor.getEncoder() instanceof FGTIEncoder)
			{
				writer.println("FGTI</td>");
			}
			else if(lDistributor.getEncoder() instanceof AegirEncoder)
			{
				writer.println("Aegir</td>");
			}
			else if(lDistributor.getEncoder() instanceof SirimEncoder)
			{
				writer.println("Sirim</td>");
			}

			// A distributor stores only a radar index, so the radar name is looked up in the
			// RadarModule by that index.
			Radar lRadar = lRadarModule.getRadarAt(lDistributor.getRadarIndex());
			writer.println("<td>" + lRadar.getName() + "</td>");
			writer.println("</tr>");
			// second line for distribution datatypes
			writer.println("<tr>");
			writer.println("<td></td>");
			writer.println("<td colspan=\"3\">");
			// Every type but the last is followed by ", " and the last is printed alone, so types
			// A, B and C print as "A, B, C" with no trailing separator.
			for(int j=0;j<lDistributor.getDataTypes().length - 1;j++)
			{
				writer.print(StorableData.getName(lDistributor.getDataTypes()[j]) + ", ");
			}
			writer.print(StorableData.getName(
					lDistributor.getDataTypes()[lDistributor.getDataTypes().length - 1]));
			writer.println("</td>");
			writer.println("</tr>");

			writer.println("<tr><td colspan=\"5\"><hr></td></tr>");
		}

		writer.println("</table>");
		writer.println("</form>");

		ServletTemplate.addFooterAndBodyEnd(writer);

		writer.close();
	}

	/**
	 * Writes the script behind the help layer: help() opens helpText in a popup window, showIt()
	 * and hideIt() toggle the layer1 div written in showSubscriptionForm, and placeIt() keeps that
	 * div near the top of the visible page.
	 */
	private void includeHelpWindow(PrintWriter aWriter)
	{
		aWriter.println("<script language=\"javascript\" type=\"text/javascript\" >");
		aWriter.println("function help() {");
		aWriter.println("myWindow = window.open(\"\", \"helpWindow\", "
				+ "'alwaysRaised=yes,resizable=yes,scrollbars=yes,width=450,height=150')");
		aWriter.println("myWindow.document.write(\"" + helpText + "\")");
		aWriter.println("myWindow.document.bgColor=\"lightblue\"");
		aWriter.println("myWindow.document.close()");
		aWriter.println("}");
		aWriter.println("var y1 = 20; ");
		// dom is true when the browser offers getElementById; the document.layers and document.all
		// branches below serve older object models that lack it.
		aWriter.println("(document.getElementById) ? dom = true : "
				+ "dom = false;");
		aWriter.println("function hideIt() {");
		aWriter.println("document.SubscriptionForm.radar.style.visibility = 'visible';");
		aWriter.println("document.SubscriptionForm.address.style.visibility = 'visible';");
		aWriter.println("if (dom) {document.getElementById(\"layer1\")"
				+ ".style.visibility='hidden';}");
		aWriter.println("if (document.layers) {document.layers[\"layer1\"]"
				+ ".visibility='hide';");
		aWriter.println("} }");
		// showIt hides the radar select and the address field while the layer is visible, and
		// hideIt makes them visible again.
		aWriter.println("function showIt() {");
		aWriter.println("document.SubscriptionForm.radar.style.visibility = 'hidden';");
		aWriter.println("document.SubscriptionForm.address.style.visibility = 'hidden';");
		aWriter.println("if (dom) {document.getElementById(\"layer1\")"
				+ ".style.visibility='visible';}");
		aWriter.println("if (document.layers) {document.layers[\"layer1\"]"
				+ ".visibility='show';} }");
		aWriter.println("function placeIt() {");
		// The expression innerHeight - (innerHeight - y1) reduces to y1, so with y1 = 20 and a
		// page scrolled by 300 pixels the layer top becomes 320.
		aWriter.println("if (dom && !document.all) {document.getElementById(\"layer1\")."
				+ "style.top = window.pageYOffset + (window.innerHeight - (window.innerHeight-y1))}");
		aWriter.println("if (document.layers) {document.layers[\"layer1\"].top = "
				+ "window.pageYOffset + (window.innerHeight - (window.innerHeight-y1))}");
		aWriter.println("if (document.all) {document.all[\"layer1\"].style.top"
				+ " = document.body.scrollTop + (document.body.clientHeight - (document.body.clientHeight-y1));}");
		// placeIt reschedules itself every 10 ms, so once started it keeps following the scroll
		// position.
		aWriter.println("window.setTimeout(\"placeIt()\", 10); }");
		aWriter.println("</script>");
	}

	/**
	 * Client finished the form, so add a subscription to the list.
	 */
	private void addSubscriptionForm(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws IOException
	{
		// Storing a subscription requires authentication; when it fails nothing more is written
		// here.
		if(!ServletUtils.authenticate(aRequest, aResponse))
		{
			return;
		}

		// Measurement and parameter checkboxes share the name "parameter", so this one array holds
		// both groups; it is null when no box is ticked.
		String[] lParameterAndSpectrumNames = aRequest.getParameterValues("parameter");
		String lAddress = aRequest.getParameter("address");
		String lEncoder = aRequest.getParameter("encoder");
		String lRadarString = aRequest.getParameter("radar");
		String lHeartbeat = aRequest.getParameter("heartbeat");

		String lMyTimestamp = aRequest.getParameter("timestamp");

		Logger.log("SubscriptionForm:addSubscriptionForm: lRadarString=" + lRadarString);
		Logger.log("SubscriptionForm:addSubscriptionForm: lEncoder=" + lEncoder);
		Logger.log("SubscriptionForm:addSubscriptionForm: lAddress=" + lAddress);
		Logger.log("SubscriptionForm:addSubscriptionForm: lParameterAndSpectrumNames");
		Logger.log(lParameterAndSpectrumNames);

		// All four values are required; an empty datatype selection gets its own message, since
		// leaving every box unticked is the case a user most easily causes.
		if(lAddress == null || lParameterAndSpectrumNames == null || lEncoder == null
				|| lRadarString == null)
		{
			if(lParameterAndSpectrumNames == null)
				ServletUtils.errorResponse(aRequest, aResponse, "No datatypes selected");
			else
				ServletUtils.errorResponse(aRequest, aResponse,
						"Error in servlet parameters (E004)");
			return;
		}

		String lEncoderString = "null";
		// Each ticked name becomes its numeric type through StorableData, in the order the browser
		// sent them.
		int[] lDataTypes = new int[lParameterAndSpectrumNames.length];

		for(int i=0;i<lDataTypes.length;i++)
		{
			lDataTypes[i] = StorableData.getTypeFromName(lParameterAndSpectrumNames[i]);
		}

		// Maps the select value to an encoder class name; an unrecognised value leaves the literal
		// string "null" for initialize to receive.
		if(lEncoder.equals("dralevan"))
		{
			lEncoderString = "nl.dralevan.wgs.distribution.DralevanEncoder";
		}
		else if(lEncoder.equals("kma"))
		{
			lEncoderString = "nl.dralevan.wgs.distribution.KMAEncoder";
		}

		else if(lEncoder.equals("sesam"))
		{
			lEncoderString = "nl.dralevan.wgs.distribution.SESAMEncoder";
		}

		else if(lEncoder.equals("fgti"))
		{
			lEncoderString = "nl.dralevan.wgs.distribution.FGTIEncoder";
		}

		else if(lEncoder.equals("aegir"))
		{
			lEncoderString = "nl.dralevan.wgs.distribution.AegirEncoder";
		}
		else if(lEncoder.equals("sirim"))
		{
			lEncoderString = "nl.dralevan.wgs.distribution.SirimEncoder";
		}

		// A change recorded after this client's page was built means the client is editing stale
		// data, so the contention page is sent and nothing changes. The timestamp must be present
		// and numeric, or Long.parseLong throws NumberFormatException before this test.
		if(ServletUtils.lastModifiedSubscriptionsTime > Long.parseLong(lMyTimestamp))
		{
			contentionResponse(aRequest, aResponse);
			return;
		}

		try
		{
			DistributionModule lDistributionModule = ModuleManager.getDistributionModule();

			Distributor lSpecialDistributor = null;

			String lEditId = aRequest.getParameter("edit_id");

			// heartbeat

			Logger.log("Heartbeat:" + lHeartbeat);

			// A period of 0 means no heartbeat. The heartbeat field is disabled unless its
			// checkbox is ticked, and browsers do not submit disabled fields, so an unticked box
			// arrives as a null parameter and keeps 0.
			long lPeriod = 0;
			if(lHeartbeat != null)
			{
				try
				{
					lPeriod = Long.parseLong(lHeartbeat);
				}
				catch(Exception e)
				{
					Logger.log("Subscriptions: Period must be an integer");
					Logger.logError(e);
					ServletUtils.errorResponse(aRequest, aResponse,
							"Period must be an integer");
					return;
				}

				// An explicit 0 is refused because 0 already stands for no heartbeat; entering 15
				// with the box ticked gives a period of 15.
				if(lPeriod == 0)
				{
					ServletUtils.errorResponse(aRequest, aResponse,
							"Period must not be zero");
					return;
				}
			}
			// heartbeat

			// A bad address throws here, before the edited distributor is removed or an id is taken
			Transporter lTransporter = Distributor.createTransporter(lAddress.toUpperCase());
			// The transporter is opened and closed at once; it serves only to test the address.
			lTransporter.initialize(lAddress.toUpperCase());
			lTransporter.deInitialize();

			// Stamping the change before the edited distributor is removed makes any other open
			// page fail its timestamp check from here on; it is stamped again once the update is
			// done.
			ServletUtils.lastModifiedSubscriptionsTime = new Date().getTime();

			if(lEditId != null)
			{
				Logger.log("editing distributor:" + lEditId);
				// An edit is a replacement: the old distributor is removed by name, and a new one
				// with the submitted settings is created below.
				lDistributionModule.removeDistributor(lEditId);
			}

			Logger.log("creating distributor");

			lSpecialDistributor = lDistributionModule.createDistributor();

			Logger.log("distributor created");

			// The address is passed as typed, while the test above used its upper-case form; the
			// radar index is parsed here inside the try, so a non-numeric radar value ends on the
			// E003 page.
			lSpecialDistributor.initialize(lAddress, lDataTypes, lEncoderString, lPeriod,
					new Integer(lRadarString).intValue());

			// Hands the configured distributor to the module after initialize has filled it in.
			lDistributionModule.updateDistributor(lSpecialDistributor);

			ServletUtils.lastModifiedSubscriptionsTime = new Date().getTime();

			succesResponse(aRequest, aResponse);
		}
		catch(Exception e)
		{
			// Any failure in the steps above, whether an invalid address, a non-numeric radar or
			// an exception from the module, ends on this same E003 page.
			Logger.log("Subscriptions: ERROR initializing distributor (E003)");
			Logger.logError(e);
			ServletUtils.errorResponse(aRequest, aResponse,
					"Error initializing distributor (E003)");
			return;
		}
	}

	/**
	 * Removes a subscription from the list.
	 */
	private void removeSubscriptionForm(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws IOException
	{
		// Removal also requires authentication and then a current timestamp, checked in that
		// order.
		if(!ServletUtils.authenticate(aRequest, aResponse))
		{
			return;
		}

		String lMyTimestamp = aRequest.getParameter("timestamp");

		if(ServletUtils.lastModifiedSubscriptionsTime > Long.parseLong(lMyTimestamp))
		{
			contentionResponse(aRequest, aResponse);
			return;
		}

		// Each value is the name from a ticked checkbox on the list page; with none ticked the
		// parameter is null and an error page is shown, leaving the modification time unchanged.
		String[] lIds = aRequest.getParameterValues("id");

		if(lIds != null)
		{
			DistributionModule lDistributionModule = ModuleManager.getDistributionModule();
			lDistributionModule.removeDistributors(lIds);
			// The modification time moves only when something was removed, so a rejected request
			// does not invalidate other users' pages.
			ServletUtils.lastModifiedSubscriptionsTime = new Date().getTime();
		}
		else
		{
			ServletUtils.errorResponse(aRequest, aResponse,
					"Error removing subscription: subscription not found (E005)");
			return;
		}

		succesResponse(aRequest, aResponse);
	}

	/**
	 * Edit an existing subscription.
	 */
	public void editSubscriptionForm(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws IOException
	{
		// The list page's edit() always fills both fields; a request lacking either is rejected
		// before the form is drawn.
		String lEditId = aRequest.getParameter("edit_id");
		String lRadarString = aRequest.getParameter("radar");

		/* Sanity check */
		if(lRadarString == null || lEditId == null)
		{
			ServletUtils.errorResponse(aRequest, aResponse, "Error in servlet parameters (E006)");
			return;
		}
		showSubscriptionForm(aRequest, aResponse);
	}

	/**
	 * Popup the form to create a new subscription.
	 */
	public void newSubscriptionForm(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws IOException
	{
		// A new subscription uses the same form; with edit_id absent or "null" it shows the
		// defaults.
		showSubscriptionForm(aRequest, aResponse);
	}

	/**
	 * Creates the displayed form
	 */
	public void showSubscriptionForm(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws IOException
	{
		/* Variables */

		Distributor lDistributor = null;
		// Radar 0 is the fallback whenever no radar was chosen.
		int lSelectedRadarIndex = 0;

		/* HTTP parameters */

		String lMyTimestamp = aRequest.getParameter("timestamp");

		// The same contention check as the storing actions: a page built from a list older than
		// the last change is refused before any form is drawn.
		if(ServletUtils.lastModifiedSubscriptionsTime > Long.parseLong(lMyTimestamp))
		{
			contentionResponse(aRequest, aResponse);
			return;
		}

		String lEditId = aRequest.getParameter("edit_id");
		String lRadarString = aRequest.getParameter("radar");
		String lFormatString = aRequest.getParameter("format");
		String lTimeperiod = null;
		String lPeriod = aRequest.getParameter("heartbeat");
		/* Own modules */

		DataProcessingModule lDataProcessingModule = ModuleManager.getDataProcessingModule();

		RadarModule lRadarModule = ModuleManager.getRadarModule();

		/* Selection */
		/* First decide which radar */

		if(lRadarString != null && !lRadarString.equals("null"))
		{
			// The radar value comes from the select or from edit() on the list page; its
			// measurements and parameters fill the checkbox rows below.
			lSelectedRadarIndex = new Integer(lRadarString).intValue();
		}
		else
		{
			lSelectedRadarIndex = 0;
		}

		// -----------------------------------------------------------

		/* Is it a new entry, or editing an existing entry ? */

		boolean lHearbeatActivated = false;

		// Editing loads the stored distributor so its address, period, encoder and data types
		// prefill the form; lTimeperiod holds the address shown in the address field.
		if(lEditId != null && !lEditId.equals("null"))
		{
			lDistributor = ModuleManager.getDistributionModule().getDistributor(lEditId);
			lTimeperiod = lDistributor.getAddress();
			lPeriod = Long.toString(lDistributor.getPeriod());
			// A stored period of 0 means no heartbeat, so the trigger box starts unticked and the
			// period field disabled.
			if(lPeriod.equals("0"))
			{
				lHearbeatActivated = false;
			}
			else
			{
				lHearbeatActivated = true;
			}

		}
		else
		{
			// The string "null" is turned into null, so no hidden edit_id is written and the
			// submission creates a new distributor.
			lEditId = null;
			lTimeperiod = "127.0.0.1:8888";
			lHearbeatActivated = false;
			lPeriod = "0";
		}

		/* Creating the form. */
		aResponse.setContentType("text/html");
		PrintWriter writer = aResponse.getWriter();

		// ---------------------------------------------------

		ServletTemplate.addHeaderAndBodyStart(writer, "Edit subscription");
		ServletTemplate.addSubtitle(writer, "Edit subscription");

		// REFRESHIT

		writer.println("<script language=\"javascript1.2\" TYPE=\"text/javascript\">");
		// refreshit resubmits with form set to "new" or "edit", redrawing the page for the newly
		// chosen radar while the hidden fields carry timestamp, edit_id and format along.
		writer.println("function refreshit(rt) {");
		writer.println("   document.SubscriptionForm.form.value=rt");
		writer.println("   document.SubscriptionForm.submit()");
		writer.println("}");
		writer.println("</script>");

		// SETFORMAT

		writer.println("<script language=\"javascript1.2\" TYPE=\"text/javascript\">");
		// setformat copies the chosen encoder into the hidden format field, so the choice survives
		// a radar change.
		writer.println("function setformat(fmt) {");
		writer.println("   document.SubscriptionForm.format.value=fmt");
		writer.println("}");
		writer.println("</script>");

		// CHECKTRIGGER

		writer.println("<script language=\"javascript1.2\" TYPE=\"text/javascript\">");
		// checktrigger enables the heartbeat field only while the trigger box is ticked, which
		// decides whether a period is submitted at all.
		writer.println("function checktrigger( ) {");
		writer.println("   if (document.SubscriptionForm.trigger.checked) {");
		writer.println(
				"              document.SubscriptionForm.heartbeat.disabled=false;");
		writer.println("   } else { ");
		writer.println(
				"              document.SubscriptionForm.heartbeat.disabled=true;");
		writer.println("   }");
		writer.println("}");
		writer.println("</script>");

		// --------------------------------------------------------

		writer.println(
				"<form name=\"SubscriptionForm\" method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.SubscriptionForm\">");

		includeHelpWindow(writer);

		/* Help layer */

		writer.println(
				"<div id=\"layer1\" style=\"position:absolute; left:10; top:10; width:410; height:10; visibility:hidden;\">");
		writer.println("<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\">");
		writer.println("<tr>");
		writer.println("<td bgcolor=\"#000080\" align=\"right\">");
		writer.println("<font face=\"verdana, arial, helvetica, sans-serif\" size=\"2\" "
				+ "color=\"#ffffff\">");
		writer.println(
				"<a href=\"javascript:hideIt()\" style=\"text-decoration: none\">"
						+ "<font color=\"#ffffff\"><b>X</b></font></a>");
		writer.println("</font>");
		writer.println("</td>");
		writer.println("</tr>");
		writer.println("<tr>");
		writer.println("<td bgcolor=\"#ffff00\">");
		writer.println(
				"<font face=\"verdana, arial, helvetica, sans-serif\" size=\"2\">");
		writer.println(helpText);
		writer.println("</font>");
		writer.println("</td>");
		writer.println("</tr>");
		writer.println("</table>");
		writer.println("</font>");
		writer.println("</div>");
		// The timestamp from the list page is carried forward unchanged, so later checks compare
		// against the moment the list was drawn, not this redraw.
		writer.println("<input type=\"hidden\" name=\"timestamp\" value=\"" + escapeAttribute(lMyTimestamp)
				+ "\">");

		// Only an edit carries edit_id, and its presence is what makes addSubscriptionForm remove
		// the old distributor first.
		if(lEditId != null)
		{
			writer.println("<input type=\"hidden\" "
					+ "name=\"edit_id\" value=\"" + escapeAttribute(lEditId) + "\">");
		}

		String lRefreshit;

		// A radar change must reopen the same kind of form: "new" keeps the defaults, "edit"
		// reloads the distributor.
		if(lDistributor == null)
		{
			lRefreshit = "new";
		}
		else
		{
			lRefreshit = "edit";
		}

		// A format sent by a refresh wins; otherwise it comes from the edited distributor's
		// encoder class, falling back to "dralevan" when there is no distributor or encoder or the
		// class is none of the six.
		if(lFormatString == null)
		{
			lFormatString = "dralevan";

			if(lDistributor != null && lDistributor.getEncoder() != null)
			{
				if(lDistributor.getEncoder() instanceof DralevanEncoder)
				{
					lFormatString = "dralevan";
				}
				else if(lDistributor.getEncoder() instanceof SESAMEncoder)
				{
					lFormatString = "sesam";
				}
				else if(lDistributor.getEncoder() instanceof KMAEncoder)
				{
					lFormatString = "kma";
				}
				else if(lDistributor.getEncoder() instanceof FGTIEncoder)
				{
					lFormatString = "fgti";
				}
				else if(lDistributor.getEncoder() instanceof AegirEncoder)
				{
					lFormatString = "aegir";
				}
				else if(lDistributor.getEncoder() instanceof SirimEncoder)
				{
					lFormatString = "sirim";
				}
				else
				{
					// set default
					lFormatString = "dralevan";

				}

			}

		}

		// ------------------------------
		// hidden tag for keeping format while selecting radar
		writer.println(
				"<input type=\"hidden\" name=\"format\" value=\"" + escapeAttribute(lFormatString) + "\">");
		// ----------------------------------
		// table begin

		writer.println("<table border=\"0\">");
		writer.println("<tr>");
		writer.println("<td>Sensor:</td><td colspan=\"1\"><select size=\"1\" name=\"radar\"");
		writer.println(" onChange=\"refreshit('" + lRefreshit + "')\"> ");

		// Option values are radar indexes, matching the index each distributor stores.
		for(int i=0;i<lRadarModule.getRadarCount();i++)
		{
			if(i == lSelectedRadarIndex)
			{
				writer.println("<option selected " + "value=\"" + i + "\">"
						+ lRadarModule.getRadarAt(i).getName() + "</option>");
			}
			else
			{
				writer.println("<option " + "value=\"" + i + "\">" + lRadarModule.getRadarAt(i).getName()
						+ "</option>");
			}
		}
		writer.println("</select>");
		writer.println("</td>");
		writer.println("</tr>");

		/* Row with empty cells */

		writer.println("<tr>");
		writer.println("<td><br></td>");
		writer.println("</tr>");

		/* Row with Address, protocol, ... */

		writer.println("<tr>");
		writer.println("<td>Address:</td><td><input type=\"text\" name=\"address\" size=\"28\" " + "value=\""
				+ escapeAttribute(lTimeperiod) + "\"></td>");

		writer.println("<td>");
		writer.print("Format:</td><td> <select size=\"1\" name=\"encoder\"");
		writer.println(" onChange=\"setformat(this.value)\"> ");

		writer.print("<option ");
		// The option whose value equals lFormatString is marked selected; the values are the ones
		// addSubscriptionForm maps to encoder classes.
		if(lFormatString.equals("dralevan"))
		{
			writer.print(" selected ");
		}
		writer.println(" value=\"dralevan\">Dralevan</option>");
		writer.println("<option ");
		if(lFormatString.equals("sesam"))
		{
			writer.print(" selected ");
		}
		writer.println(" value=\"sesam\">SESAM</option>");
		writer.println("<option ");
		if(lFormatString.equals("kma"))
		{
			writer.print(" selected ");
		}
		writer.println(" value=\"kma\">KMA</option>");
		writer.println("<option ");
		if(lFormatString.equals("fgti"))
		{
			writer.print(" selected ");
		}
		writer.println(" value=\"fgti\">FGTI</option>");
		writer.println("<option ");
		if(lFormatString.equals("aegir"))
		{
			writer.print(" selected ");
		}
		writer.println(" value=\"aegir\">Aegir</option>");

		writer.println("<option ");
		if(lFormatString.equals("sirim"))
		{
			writer.print(" selected ");
		}
		writer.println(" value=\"sirim\">Sirim</option>");
		writer.println("</td>");

		writer.println("<tr>");
		writer.println("<td></td>");
		writer.println("<td></td>");
		writer.print(
				"<td><input onclick=\"javascript:checktrigger()\" type=\"checkbox\" name=\"trigger\" value=\"trigger\"");
		// The box starts ticked only for a stored nonzero period, and the period field is disabled
		// otherwise, in step with checktrigger.
		if(lHearbeatActivated != false)
			writer.print(" checked");
		writer.println("> Hold and send every </td>");
		writer.print("<td><input type=\"text\" name=\"heartbeat\" size=\"3\" value=\"" + escapeAttribute(lPeriod)
				+ "\"");
		if(lHearbeatActivated == false)
			writer.print(" disabled");
		writer.println("> minutes</td>");

		writer.println("</tr>");

		// Checkboxes are built from the selected radar's measurement names, so a radar change
		// through refreshit changes this list.
		String[] lMeasurements = lRadarModule.getRadarAt(lSelectedRadarIndex).getAvailableMeasurementNames();

		/* Row with data types (measurement names) */
		writer.println("<tr><td colspan=\"3\"><hr></td></tr>");
		writer.println("<tr><td>Measurements:</td>");
		writer.println("<td colspan=\"2\">");

		for(int i=0;i<lMeasurements.length;i++)
		{
			boolean lFound = false;
			// For an edit a name is ticked when its numeric type is among the distributor's data
			// types; a new entry starts with nothing ticked.
			if(lDistributor != null)
			{
				int lDataType = StorableData.getTypeFromName(lMeasurements[i]);
				for(int j=0;j<lDistributor.getDataTypes().length;j++) 
				{
					if(lDistributor.getDataTypes()[j] == lDataType)
					{
						lFound = true;
						break;
					}
				}
			}

			if(lFound)
			{
				writer.print("<input type=\"checkbox\" name=\"parameter\" value=\""
						+ lMeasurements[i] + "\" checked>" + lMeasurements[i] + " ");
			}

			else
			{
				writer.print("<input type=\"checkbox\" name=\"parameter\" value=\""
						+ lMeasurements[i] + "\">" + lMeasurements[i] + " ");
			}

		}

		writer.println("</td>");
		writer.println("</tr>");

		/* Normal parameters */

		String[] lNormalParameters = lDataProcessingModule
				.getAvailableParameterNames(lSelectedRadarIndex);

		writer.println("<tr><td colspan=\"3\"><hr></td></tr>");
		writer.println("<tr><td>Parameters:</td>");
		writer.println("<td colspan=\"2\">");

		for(int i=0;i<lNormalParameters.length;i++)
		{

			boolean lFound = false;
			if(lDistributor != null)
			{
				int lDataType = StorableData.getTypeFromName(lNormalParameters[i]);
				for(int j=0;j<lDistributor.getDataTypes().length;j++)
				{
					if(lDistributor.getDataTypes()[j] == lDataType)
					{
						lFound = true;
						break;
					}
				}
			}

			if(lFound)
			{
				writer.print("<input type=\"checkbox\" name=\"parameter\" value=\""
						+ lNormalParameters[i] + "\" checked>" + lNormalParameters[i] + " ");
			}
			else
			{
				writer.print("<input type=\"checkbox\" name=\"parameter\" value=\""
						+ lNormalParameters[i] + "\">" + lNormalParameters[i] + " ");
			}
		}

		writer.println("</td>");
		writer.println("</tr>");

		/* Row with help and update button */

		writer.println("<tr><td colspan=\"3\"><hr></td></tr>");
		writer.println("<tr>");
		writer.println("<td colspan=\"3\" align=\"center\""
				+ "><input type=\"button\" value=\"help\" onClick=\"showIt()\" name=\"helpbutton\"></td>");
		// Submitting with the update button sends form=update, unless refreshit has changed it,
		// which routes the request to addSubscriptionForm.
		writer.println("<input type=\"hidden\" name=\"form\" " + "value=\"update\">");
		writer.println("<td colspan=\"1\" align=\"center\""
				+ "><input type=\"submit\" value=\"update\"" + " name=\"submitbutton\"></td>");
		writer.println("</tr>");
		writer.println("</table>");

		writer.println("</form>");

		writer.close();
	}

	/**
	 * Replaces the five HTML-significant characters with entities so a value cannot end an
	 * attribute early; for example a"b becomes a&quot;b. A null input returns null, which string
	 * concatenation prints as "null".
	 */
	private static String escapeAttribute(String aValue)
	{
		if(aValue == null)
		{
			return null;
		}
		StringBuffer lBuffer = new StringBuffer(aValue.length());
		for(int i=0;i<aValue.length();i++)
		{
			char c = aValue.charAt(i);
			switch(c)
			{
				case '&': lBuffer.append("&amp;"); break;
				case '<': lBuffer.append("&lt;"); break;
				case '>': lBuffer.append("&gt;"); break;
				case '"': lBuffer.append("&quot;"); break;
				case '\'': lBuffer.append("&#39;"); break;
				default: lBuffer.append(c);
			}
		}
		return lBuffer.toString();
	}

	/**
	 * Displays the help for the SubscriptionForm.
	 */
	public void helpSubscriptionForm(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws IOException
	{
		/* Creating the form. */
		aResponse.setContentType("text/html");
		// Shows helpText alone inside the standard page template.
		PrintWriter writer = aResponse.getWriter();
		ServletTemplate.addHeaderAndBodyStart(writer, "Help");
		ServletTemplate.addSubtitle(writer, "Help adding a subscription");
		writer.println(helpText);
		ServletTemplate.addFooterAndBodyEnd(writer);
		writer.close();
	}

	public void contentionResponse(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws IOException
	{
		/* Creating the form. */
		aResponse.setContentType("text/html");
		// Shown whenever a request's timestamp is older than the last recorded change; nothing has
		// been modified at that point.
		PrintWriter writer = aResponse.getWriter();
		ServletTemplate.addHeaderAndBodyStart(writer, "Warning");
		ServletTemplate.addSubtitle(writer, "Error editing a subscription");
		writer.println("Someone else has changed the subscriptions.");
		writer.println("Please try again.");
		ServletTemplate.addFooterAndBodyEnd(writer);
		writer.close();
	}

	/**
	 * Displays the success message for the SubscriptionForm.
	 */
	public void succesResponse(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws IOException
	{
		aResponse.setContentType("text/html");
		// The success page carries only the template and subtitle, with no details of what
		// changed.
		PrintWriter writer = aResponse.getWriter();
		ServletTemplate.addHeaderAndBodyStart(writer, "Success");
		ServletTemplate.addSubtitle(writer, "Operation completed successfully");
		ServletTemplate.addFooterAndBodyEnd(writer);
		writer.close();
	}
}
