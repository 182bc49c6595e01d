/*
 * Serves a page where a user picks a sensor, one of its stored non-spectral parameters and a time
 * span, and then sees a plot and the latest value side by side in two iframes. doGet routes each
 * request by which query parameter is present: the main page is built by resultPage, whose iframes
 * call back into this servlet with box=1 (plot) or box=2 (single value), both handled by boxFrame.
 * For box=1, createGraph samples the stored series, writes plotting input through a native method
 * and calls callGnuplot. The returned img tag then requests the picture with graph=<session id>.
 * The last sensor, the parameter per sensor and the time span are kept in the HTTP session, so a
 * bare request restores the previous choice.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.data.ValueSeries;
import nl.dralevan.wgs.dataprocessor.DataProcessingModule;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.servlet.ServletTemplate;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;
import nl.dralevan.wgs.util.ValueFormatter;

/**
 * Pixel size of the plot; the same two fields size the first iframe and are passed to the native
 * file writer, so the frame and the picture stay the same size.
 */
public class ParameterForm2 extends GraphForm {
	private int graphHeight = 360;
	private int graphWidth = 480;

	static {
		// The library name comes from the system property gnuplot_library, which must be set
		// before this class is first loaded, because the native method below is bound to that
		// library.
		System.loadLibrary(System.getProperty("gnuplot_library"));
		Logger.log("gnuplot lib loaded");
	}
	
	/**
	 * Native writer for the plot input: x holds times in seconds, y the matching values, n the
	 * number of points. createGraph treats any return value other than 0 as failure.
	 */
	public static native int createGnuplotParameterFiles(long timestart, long timeend, String doctitle, String commandfile, String datafile, String outputfile, String xlabel, String ylabel, String keylabel, int graphwidth, int graphheight, long[] x, float[] y, int n);
	// Selectable time spans in seconds, with their display texts
	private static long[] timeSpans = {86400, 21600, 3600};
	/**
	 * Display texts matching timeSpans by index, so both arrays must keep the same length and
	 * order; entry 0 is the default span.
	 */
	private static String[] timeSpanTexts = {"1 day","6 hours","1 hour"};

	/**
	 * The form posts with method POST, so submissions take exactly the same routing as GET
	 * requests.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}	
	
	/**
	 * Branch order matters. A form submission always carries a refresh field, from the hidden
	 * input and the button, so it is caught by the first branch before the parameterform checks.
	 * Iframe loads carry box and reach the second branch.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		if(req.getParameter("refresh") != null) {
			// Page had been refreshed
			resultPage(req, res);
		} else if(req.getParameter("box") != null) { // The parameter in the reloaded page
			// Server has been called within the box
			boxFrame(req, res);
		} else if(req.getParameter("graph") != null) {
			// Request the image
			try {
				// Image requests made by the img tag written in boxFrame.
				resultGraph(req,res);
			} catch(IOException e) { // File not found error. Do not pass this to the user
				// A failure here is only logged; the response is left without a body.
				Logger.log("Could not find graph: " + e.getMessage());
				return;
			}
		} else if((req.getParameter("parameterformradar") != null) && //Called from within the graph page
				(req.getParameter("parameterformparameter") != null) && 
				(req.getParameter("parameterformtimespan") != null)){
			if((req.getParameter("parameterformradar") == null) || 
					(req.getParameter("parameterformparameter") == null) ||
					(req.getParameter("parameterformtimespan") == null)){
				ServletUtils.errorResponse(req, res,"Error in servlet parameters (E025)");
				return;
			}
			resultPage(req, res);	
		} else {
			// Any other parameter(s)?
			Logger.log("some parameters are null");	
			// Therefore call for the main page
			resultPage(req, res);	
		}
	}
	
	public void requestPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
	}
		
	/**
	 * Writes the content of one iframe: a plot when box is "1", otherwise the latest value of the
	 * parameter. The stamp, in milliseconds, both names the plot title and makes each image URL
	 * distinct.
	 */
	public void boxFrame(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String stamp = ""+(new Date()).getTime();
		
		// Retrieve parameters from form
		String radar = req.getParameter("parameterformradar");
		String parameter = req.getParameter("parameterformparameter");
		String timespan = req.getParameter("parameterformtimespan");
		
		// Never null here, because doGet only calls this method when the box parameter is present.
		String box = req.getParameter("box");
		HttpSession session = ServletUtils.getSession(req);
		
    	// All three selections are required; any missing one gives the E026 error page instead of
    	// content.
    	if( (radar != null) && (timespan != null) && (parameter != null) ) {
    		
			// Only logs the likely absence of a session; processing continues either way.
			if(req.getCookies() == null || req.getCookies().length == 0) {
				Logger.log("No cookies available");
				Logger.log("Probably no sessions");
			}
			
    		String sessionId = null;
    		if(session == null) {
    			// Without a session, an id is built from the stamp, for example stamp 12345 gives
    			// "-12345-0-000". This id also names the plot files.
    			sessionId = "-"+stamp+"-0-000";
    		} else {
    			sessionId = session.getId();
    		}
    		Logger.log("radar:" + radar, 4);
    		Logger.log("parameter:" + parameter, 4);
    		Logger.log("timespan:" + timespan, 4);
    		if(session != null) {
    			Logger.log("Last session access:" + new Date(session.getLastAccessedTime()), 4);
    		}
  		    		
			// Set Page settings
			res.setContentType("text/html");
			PrintWriter out = res.getWriter();

			// Start of the HTML-page
			out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
			out.println("<HTML>");
			out.println("<HEAD>");
			out.println("<TITLE> New Document </TITLE>");
			out.println("</HEAD>");
    		
    		Logger.log("Sensor:" + radar);
    		// A non-numeric sensor value throws NumberFormatException, which is not caught in this
    		// method.
    		int sensorIndex = (int) (new Integer(radar)).intValue();
    		int type = StorableData.getTypeFromName(parameter);
    		
    		if(box.equals("1")) {
				// The span is in seconds here; createGraph multiplies it by 1000 to get the
				// millisecond window.
				long time = (long) (new Long(timespan)).longValue();
				try {
					String alt = StorableData.getShortDescription(type);
					String title = StorableData.getDescription(type);

					createGraph(sensorIndex, type, time, graphHeight, graphWidth, stamp, sessionId);
					// The img URL points back to this servlet with graph=<session id>, matching
					// the file names createGraph used. The fresh timestamp changes the URL on
					// every reload, so the browser requests the new picture instead of reusing a
					// cached one.
					out.println("<img src=\"nl.dralevan.wgs.servlet.presentation.ParameterForm2?graph=" +
							sessionId + "&timestamp=" + stamp + "\" "+
							" alt=\""+alt+"\"" +
							" title=\""+title+"\">");
				} catch(Exception e) {
					// Covers the exceptions thrown by createGraph, such as no data, no valid data
					// or a failure to write the plot files.
					Logger.log("Error serving graph: " + e.getMessage());
					ServletUtils.errorResponse(req, res,"Error serving graph:" + e.getMessage());
					return;
				}
			} else { // Show single value
				StorageAndRetrievalModule sm = ModuleManager.getStorageAndRetrievalModule();
				
				StorableData.getDomainUnit(type);
				String rangeUnit = StorableData.getRangeUnit(type);
								
				StorableData value = null;
				// Latest stored value for this parameter on this sensor. When it is null, no BODY
				// is written and the frame stays empty.
				value = sm.getLastValue(type, sensorIndex);
				
				if(value != null) {
					String color = "#4444FF";

					out.println("<BODY bgcolor=\"F3FbFb\">");
					
					// Spectral values, and invalid non-spectral ones, are shown as the placeholder
					// "---"; only a valid scalar value gets a number and its unit.
					if(!value.isSpectral()) {
						out.println("<p align=\"center\">"); //Start value and unit
						
						if(value.isValid()) {
							// The cast assumes that every non-spectral value is a StorableValue.
							String formattedValue = ValueFormatter.getWebpageFormat(type, ((StorableValue)value).getValue());
							out.println("<FONT SIZE=\"48\" COLOR=\""+color+"\">" +formattedValue+ "</FONT>");
							out.println("<BR />");
							out.println("<FONT SIZE=\"6\"> " +rangeUnit+ "</FONT>");
						} else {
							out.println("<FONT SIZE=\"48\" COLOR=\""+color+"\">" +"---"+ "</FONT>");
						}
						
						out.println("</p>"); // End Value and unit
					} else {
						out.println("<FONT SIZE=\"48\" COLOR=\""+color+"\">" +"---"+ "</FONT>");
					}
					out.println("</BODY>");
				}
			}
			out.println("</HTML>");
			out.close();
			
		} else {
			ServletUtils.errorResponse(req, res,"Error in servlet parameters (E026)");
			return;			
		}
	}
	
	/**
	 * Builds the main page. Each selection is taken from the request first, then from the session,
	 * then from a default, and the result is saved back to the session.
	 */
	public void resultPage(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String stamp = ""+(new Date()).getTime();
		String radar = null;
		String parameter = null;
		String timespan = null;
		
		radar = req.getParameter("parameterformradar"); 
		parameter = req.getParameter("parameterformparameter"); 
		timespan = req.getParameter("parameterformtimespan");
		
		HttpSession session = ServletUtils.getSession(req);
		Logger.log("radar from form:" + radar);
		Logger.log("parameter from form:" + parameter);
		Logger.log("timespan from form:" + timespan);
		
		RadarModule sm = ModuleManager.getRadarModule();
		DataProcessingModule proc = ModuleManager.getDataProcessingModule();
		
		// With no sensor in the request, the sensor stored in the session is reused; a new
		// session, or one with nothing stored, falls back to sensor "0".
		if(radar == null) { // No request - make a default search statement from session data
			if(!session.isNew()) {	
				radar = (String) session.getAttribute("parameterformradar");
				Logger.log(radar);
			} else {
				// Session is new, make a default choice
				Logger.log("Session is new");
			}
			if(radar == null)
				radar = "0";
		}
		
		int sensor = (int) (new Integer(radar)).intValue();
		// If the chosen sensor has no parameters, sensors are scanned from index 0 and the first
		// one with any parameters wins, together with its first parameter. For example, if sensor
		// 2 is chosen but empty, sensor 0 is empty and sensor 1 has ["a","b"], the result is
		// sensor 1 with parameter "a", replacing any parameter from the form.
		String[] nonSpectralParameterNames = proc.getStoredNonSpectralParameterNames(sensor);
		Logger.log("Number of parameters for sensor: "+sensor+" is: " + nonSpectralParameterNames.length);
		if(nonSpectralParameterNames.length == 0) {
			// Choose first radar with parameters available lowest index first
			for(int i = 0; i < sm.getRadarCount(); i++)	{
				nonSpectralParameterNames = proc.getStoredNonSpectralParameterNames(i);
				if(nonSpectralParameterNames.length > 0) {
					// This sensor has options, use this as default
					sensor = i;
					radar = "" + sensor;
					parameter = nonSpectralParameterNames[0];
					break;
				}
			}
		}
		// No sensor has any non-spectral parameter, so there is nothing to select or plot.
		if(nonSpectralParameterNames.length == 0) {// Still none available
		 	Logger.log("NO NON SPECTRAL PARAMETERS");
		 	ServletUtils.errorResponse(req, res,"Error: No parameters available");	
		 	return;
		}
		
		Logger.log("Number of parameters for sensor: "+sensor+" now is: " + nonSpectralParameterNames.length);
		// The remembered parameter is stored per sensor under "parameterformparameter" plus the
		// sensor index. For example, sensor 1 uses "parameterformparameter1", so switching sensors
		// brings back that sensor's last parameter.
		if(parameter == null) { // No parameter specified, use last chosen
			if(!session.isNew()) {	
				parameter = (String) session.getAttribute("parameterformparameter" + radar);
				Logger.log("We have: " + parameter);
			}
			if(parameter == null) {
				Logger.log("Default: " + parameter);
				parameter = nonSpectralParameterNames[0];
			}
		} else { // Check if the parameter from the form is available for this radar instance 
			int type = StorableData.getTypeFromName(parameter);
			// A parameter sent by the form may belong to the previous sensor after the sensor was
			// changed. In that case the session choice for the new sensor is used, or else its
			// first parameter.
			if(proc.storedDataIsForRadar(sensor, type) == false) {
			  Logger.log("Data is not for radar:" + sensor +"|"+ type);
				//reload the old parameter or use a default from the list
				if(!session.isNew())
					parameter = (String) session.getAttribute("parameterformparameter" + radar);
				else
					parameter = nonSpectralParameterNames[0];
				if(parameter == null) //Make a default choice
					 parameter = nonSpectralParameterNames[0];
				StorableData.getTypeFromName(parameter);
			}
		}
		Logger.log("the chosen parameter:" + parameter);
		
		// The default span is timeSpans[0], which is 86400 seconds ("1 day").
		if(timespan == null) {
			if(!session.isNew()) {	
				timespan = (String) session.getAttribute("parameterformtimespan");
			}
			if(timespan == null) {
				timespan = "" + timeSpans[0];
			}
		}
		// A non-numeric span throws NumberFormatException here.
		long initPeriod = (new Long(timespan)).longValue();
		Logger.log("the chosen timespan" + timespan);
		
		// Save chosen request in session data 
		session.setAttribute("parameterformtimespan",timespan);
		session.setAttribute("parameterformparameter" + radar,parameter);
		session.setAttribute("parameterformradar", radar);

		// URL-encoded once and reused in the reload script and in both iframe src attributes.
		String radarParam = urlParam(radar);
		String parameterParam = urlParam(parameter);
		String timespanParam = urlParam(timespan);
				
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();
				
		ServletTemplate.addHeaderAndBodyStart(out, "Retrieve Parameter");
					
		StorableData.getDescription(parameter);
		String subtitle = StorableData.getShortDescription(parameter);
		ServletTemplate.addSubtitle(out, subtitle);
		
		// The form posts back to this same servlet, so any change goes through doGet again.
		out.println("<form scrolling=no name=\"ParameterForm2\" id=\"ParameterForm2\" method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.ParameterForm2\">");
		
		// Periodically reload both frames
		out.println("<SCRIPT LANGUAGE=\"javascript1.2\" TYPE=\"text/javascript\">");
		// Every 60000 ms both iframes are reloaded. i alternates between 1 and 2 and is appended
		// to the URL, so each new src differs from the one before it. The first load has no i,
		// then i=1, then i=2, then i=1 again.
		out.println("var i = 1;");
		out.println("setInterval('ReloadFrames()',60000);");
		out.println("function ReloadFrames() {");
		out.println("var pag1;");
		out.println("var pag2;");
		out.println("if (i == 1) {");
		out.println("pag1 = document.getElementById('iframe1');");
		out.println("pag1.src =\"nl.dralevan.wgs.servlet.presentation.ParameterForm2?box=1&parameterformradar="
				+radarParam+"&parameterformparameter="+parameterParam+"&parameterformtimespan="+timespanParam+"&i=1\"");
		out.println("pag2 = document.getElementById('iframe2');");
		out.println("pag2.src =\"nl.dralevan.wgs.servlet.presentation.ParameterForm2?box=2&parameterformradar="
				+radarParam+"&parameterformparameter="+parameterParam+"&parameterformtimespan="+timespanParam+"&i=1\"");
		out.println("}");
		out.println("else if (i == 2) {");
		out.println("pag1 = document.getElementById('iframe1');");
		out.println("pag1.src =\"nl.dralevan.wgs.servlet.presentation.ParameterForm2?box=1&parameterformradar="
				+radarParam+"&parameterformparameter="+parameterParam+"&parameterformtimespan="+timespanParam+"&i=2\"");
		out.println("pag2 = document.getElementById('iframe2');");
		out.println("pag2.src =\"nl.dralevan.wgs.servlet.presentation.ParameterForm2?box=2&parameterformradar="
				+radarParam+"&parameterformparameter="+parameterParam+"&parameterformtimespan="+timespanParam+"&i=2\"");
		out.println("i = 0;");
		out.println("}");
		out.println("i++;");
		out.println("}");
		out.println("</SCRIPT>");
 		
		//Javascript reaction to choosing the select items from the drop down menu
		out.println("<script language=\"javascript\" TYPE=\"text/javascript\">");
		// Called by every select; it sets the hidden refresh field and submits, so doGet rebuilds
		// the whole page with the new selections.
		out.println("function refreshit() {");
		out.println("   document.ParameterForm2.refresh.value=\"refresh\";"); 
		out.println("   document.ParameterForm2.submit();");
		out.println("}");
		out.println("</script>");

		// Graph and value frames side by side in a table
		out.println("<table border=0 width=\"100%\">");
		out.println("<tr>");
		out.println("<td align=center>");

		// The plot frame uses exactly the plot dimensions; scrolling and margins are turned off so
		// the image fits without scrollbars.
		out.println( "<iframe name=\"iframe1\"");
		out.println( "id=\"iframe1\"");
		out.println( "scrolling=\"no\"");
		out.println( "align=\"middle\"");
		out.println( "frameborder=\"0\"");
		out.println( "height=\""+(graphHeight)+"px\"");
		out.println( "width=\""+(graphWidth)+"px\"");
		out.println( "marginheight=\"0\"");
		out.println( "marginwidth=\"0\"");

		// The ampersands are escaped as &amp; because this URL sits inside an HTML attribute. The
		// trailing &amp; only adds an empty parameter.
		String asrc ="\""+"nl.dralevan.wgs.servlet.presentation.ParameterForm2"+
				"?box=1"+
				"&amp;parameterformradar="+radarParam+
				"&amp;parameterformparameter="+parameterParam+
				"&amp;parameterformtimespan="+timespanParam+
				"&amp;"+
				"\""; 
		out.println("src="+asrc);

		out.println("></iframe>");
		
	    out.println("</td>");
		out.println("<td align=left>");
	 			
		// The value frame has a fixed width of 150px, and its height is left to the browser.
		out.println( "<iframe name=\"iframe2\"");
		out.println( "id=\"iframe2\"");
		out.println( "scrolling=\"no\"");
		out.println( "align=\"left\"");
		out.println( "frameborder=\"0\"");
		out.println( "width=\"150px\"");
		
		String aasrc ="\""+"nl.dralevan.wgs.servlet.presentation.ParameterForm2"+
				"?box=2"+
				"&amp;parameterformradar="+radarParam+
				"&amp;parameterformparameter="+parameterParam+
				"&amp;parameterformtimespan="+timespanParam+
				"&amp;"+
				"\""; 

		out.println("src="+aasrc);
		out.println("></iframe>");
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");

		// This field is always submitted, with the text "null" unless refreshit changed it, so
		// doGet sees refresh as non-null on every form post.
		out.println("<input type=\"hidden\" name=\"refresh\" value=\"null\" id=\"refresh\">");

		out.println("<table border=0 width=\"100%\">");
		out.println("<tr>");
		
		//                        -  RADAR  -
		out.println("<td align=center>Sensor: <select size=\"1\" name=\"parameterformradar\"");
		out.println(" onChange=\"refreshit()\"> ");
		// One option per sensor, with the resolved sensor selected. Sensors without non-spectral
		// parameters are disabled, which matches the fallback scan above.
		for(int i = 0; i < sm.getRadarCount(); i++)	{
			out.print("<option ");
			if (i == sensor) {
				out.print(" selected ");
			}
			out.print("value=\""+i+"\"");
			// disable radars that do not have parameters available
			if(proc.getStoredNonSpectralParameterNames(i).length == 0) {
				out.print(" disabled=\"disabled\" ");
			}
			out.println(">" +
			 sm.getRadarAt(i).getName() + "</option>");
		}
		out.println("</select>");

		out.println("</td>");
		out.println("<td>");		

		//                        -  PARAMETER  -
		out.print("Parameter: <select size=\"1\" name=\"parameterformparameter\"");
		out.println(" onChange=\"refreshit()\"> ");
		// The option whose name equals the resolved parameter is selected.
		for(int i = 0; i < nonSpectralParameterNames.length; i++)		{
			out.print("<option ");
			if(nonSpectralParameterNames[i].equals(parameter)) {
				out.print(" selected ");
			}
			out.println(" value=\""+nonSpectralParameterNames[i]+"\">" +
			nonSpectralParameterNames[i]+"</option>");
		}
		out.println("</select>");
		out.println("</td>");
		
		//                        -  TIME SPAN  -
		out.println("<td align=left>Timespan: <select size=\"1\" name=\"parameterformtimespan\"");
		out.println(" onChange=\"refreshit()\"> ");
		// If the stored span is not in timeSpans, choice stays 0 and "1 day" is shown selected.
		// For example, a span of 7200 would still be plotted over 7200 seconds while "1 day"
		// appears selected.
		int choice = 0;
		for (int i = 0; i < timeSpans.length;i++){
			if (timeSpans[i] == initPeriod) {
				choice = i;
			}
		}
		for (int i=0; i<timeSpans.length;i++)
		{
			out.println("<option ");
			// If this particular item is the one scheduled, select it
			if (i==choice)  out.println("selected ");
			out.println("value=\""+timeSpans[i]+"\">" +
				timeSpanTexts[i] + "</option>");
		}
		out.println("</select>");
		
		out.println("</td>");
		out.println("<td>");		
		out.println("<input onclick=\"javascript:refreshit()\" type=\"submit\" value=\"refresh\" name=\"refresh\">");
		out.println("&nbsp;&nbsp;&nbsp;&nbsp;");
		out.println("</td>");
		out.println("</tr>");
 		
	
		out.println("<tr>");
		out.println("<td>");
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");
		
		out.println("</form>");
		
		ServletTemplate.addFooterAndBodyEnd(out);
		out.close();
	}

	/**
	 * Encodes as UTF-8 form data, so a space becomes "+". A null value makes URLEncoder throw
	 * NullPointerException.
	 */
	private static String urlParam(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * All work runs inside synchronized(PLOT_LOCK), so only one plot is built at a time among
	 * requests using that lock. Every failure is reported as an Exception for boxFrame to show.
	 */
	private void createGraph(int sensorIndex, int type, long timespan,
			int graphHeight, int graphWidth, String stamp, String sessionId) throws Exception {
		
		synchronized(PLOT_LOCK) {
			// Retrieve exactly the data to plot
			Logger.log("Creating graph for:"+sensorIndex+","+type+","+timespan+","+graphHeight+","+graphWidth+","+new Date(Long.parseLong(stamp))+","+sessionId);
			
			StorageAndRetrievalModule sm = ModuleManager.getStorageAndRetrievalModule();
	
			String xlabel = StorableData.getDomainUnit(type);
			String ylabel = StorableData.getRangeUnit(type);
			String keylabel = StorableData.getName(type);
					
			System.out.println("Type = " + type +" Stamper = " + 1000 + " Time = " + timespan + " Radar = " + sensorIndex);
			// The window is converted from seconds to milliseconds; for example, 3600 becomes
			// 3600000.
			ValueSeries datapoints = sm.getValueSeries(type, 1000 * timespan, sensorIndex);
			if(datapoints == null)
				throw new Exception("No data found");
	
			if(hasValidData(datapoints) == false) {
				throw new Exception("No valid data");
			}
			Logger.log("Number of available datapoints: "+ datapoints.size());
			// The raw offset shifts UTC timestamps to local standard time; it does not include
			// daylight saving time.
			long offsetMs = TimeZone.getDefault().getRawOffset();
			Logger.log("Timezone offset:" + offsetMs);
							
			// At most getMaxNrPoints() points are sent. The index is num = i * maxNumber /
			// getMaxNrPoints(). For example, with 2500 points and a limit of 1000, num goes 0, 2,
			// 5, 7 … up to 2497. With 300 points, maxNumber is the limit itself, so num equals i
			// and every point is used.
			int maxNumber = (int) (Math.max(datapoints.size(),getMaxNrPoints()));
			int nrPoints = (int)(Math.min(datapoints.size(), getMaxNrPoints()));
			Logger.log("Number of datapoints used: "+ nrPoints);
	
			// Build the data that should be plotted, sampling evenly when there
			// are more datapoints than getMaxNrPoints()
			long[] plotpoints_i = new long[nrPoints];
			float[] plotpoints_f = new float[nrPoints];
			for(int i = 0 ; i < plotpoints_i.length ; i++) {
				int num = (int) (i * maxNumber / getMaxNrPoints());
				
				long time = datapoints.getTimeStampAt(num);
			    time += offsetMs;
			    float value;
			    value = datapoints.valueAt(num);
			    // Float.MAX_VALUE is treated as a missing-value marker and becomes NaN before it
			    // is plotted.
			    if (value == Float.MAX_VALUE)
			    	value = Float.NaN;
	
			    // Milliseconds are rounded to the nearest second; for example, 1234567 ms becomes
			    // 1235.
			    plotpoints_i[i] = (long) (0.5 + time/1000.0);
	    		plotpoints_f[i] = value;
    	
			}
	
			long xmax;
			long xmin;
			if(nrPoints<=0)
			{
				xmin = 0;
				xmax = 0;
				Logger.log("create gnuplot parameter files: No data");
			}
			else
			{
				// The axis range comes from the first and last points of the full series, not from
				// the sampled ones, so the whole window is shown even when sampling skips the
				// final points.
				xmin = (long) (0.5 + (datapoints.getTimeStampAt(0) + offsetMs)/1000.0);
				xmax = (long) (0.5 + (datapoints.getTimeStampAt(datapoints.size()-1) + offsetMs)/1000.0);
				Logger.log("xmax:" + xmax + "xmin:" + xmin);
			}
			// A single point would give a zero-width axis, so the range is widened by five minutes
			// on each side.
			if(nrPoints == 1) {
				xmin -= (5*60);//s
				xmax += (5*60);//s
			}
			
			// All three file names are derived from the session id, so different sessions write to
			// different files and the graph= request can find the picture again.
			String datafile = ServletUtils.getDataName(sessionId);
			String commandfile = ServletUtils.getCommandName(sessionId);
			String outputfile = ServletUtils.getGraphName(sessionId);
							
			// The plot title is the request stamp formatted as a Date; the arrays and their length
			// give the points to write.
			int result = createGnuplotParameterFiles(xmin, xmax,
					(new Date(Long.parseLong(stamp))).toString(),
					commandfile, datafile, outputfile, xlabel, ylabel, keylabel,
					graphWidth, graphHeight,
					plotpoints_i, plotpoints_f, plotpoints_i.length);
			if(result != 0) {
				throw new Exception("Error creating temporary files");
			}
			 
			// Runs only after the native writer has returned 0 and all three files have been
			// written.
			callGnuplot(commandfile, datafile, outputfile);
		}
	}

}
