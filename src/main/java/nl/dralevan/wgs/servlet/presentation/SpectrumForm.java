/*
 * Builds the two HTML pages that lead a user to one stored spectrum, and the form parameter
 * chooses the page. With no form value or "refresh", it lists the sensors and the spectrum names
 * stored for the chosen sensor. With "time", it lists recent timestamps for one sensor and
 * spectrum. The first page posts back here with a hidden form=time, and a script changes that
 * field to "refresh" whenever the sensor changes, so the spectrum list is rebuilt. The second page
 * posts radar, spectrum and timestamp to SpectrumServlet.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.dataprocessor.DataProcessingModule;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.servlet.ServletTemplate;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;

public class SpectrumForm extends HttpServlet {

	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException { 
		// Both generated forms submit with POST, so POST is routed exactly like GET.
		doGet(request,response);
	}

	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException { 
		// A missing form value means a first visit. "refresh" comes from the sensor drop-down
		// script and redraws this page for the new radar value. Any value other than "refresh" or
		// "time" gets an error page.
		if(request.getParameter("form") == null) {
			spectrumAndRadarSelectForm(request, response);
		} else
			if(request.getParameter("form").equals("refresh")) {
				spectrumAndRadarSelectForm(request, response);
			} else
				if(request.getParameter("form").equals("time"))
					timeStampSelectForm(request, response);
				else {
					ServletUtils.errorResponse(request, response, "Error in servlet parameters (E001)");
				}
	}

	/**
	 * Writes the sensor and spectrum selection page. If no sensor has stored spectra, it ends with
	 * an error response instead of a form.
	 */
	public void spectrumAndRadarSelectForm(HttpServletRequest request, HttpServletResponse response) throws IOException { 
		response.setContentType( "text/html" );
		PrintWriter out = response.getWriter();	  

		ServletTemplate.addHeaderAndBodyStart(out, "Retrieve Spectrum");
		ServletTemplate.addSubtitle(out, "Retrieve Spectrum");

		RadarModule radarModule = ModuleManager.getRadarModule();
		DataProcessingModule dataProcessingModule = ModuleManager.getDataProcessingModule();
		// The radar parameter defaults to 0 when absent. A non-numeric value makes the Integer
		// constructor throw NumberFormatException out of this method.
		int radar = 0;
		Logger.log("radar:"+request.getParameter("radar"));
		if(request.getParameter("radar") != null) {
			radar = (new Integer(request.getParameter("radar"))).intValue();
		}
		String[] spectralParameterNames = dataProcessingModule.getStoredSpectralParameterNames(radar);
		Logger.log("Number of spectra for sensor: "+radar+" is: "+spectralParameterNames.length);
		// fall back to the first sensor that has stored spectra
		if(spectralParameterNames.length == 0) {
			// Scans sensors from index 0 upward and keeps the first one that has names. Example:
			// radar=2 has none, sensor 0 has none and sensor 1 has two, so radar becomes 1 and
			// sensor 1 is shown as selected below.
			for(int i=0; i<radarModule.getRadarCount(); i++) {
				spectralParameterNames = dataProcessingModule.getStoredSpectralParameterNames(i);
				if(spectralParameterNames.length > 0) {
					radar = i;
					break;
				}
			}
		}
		if(spectralParameterNames.length == 0) {
			Logger.log("NO SPECTRAL PARAMETERS");
			ServletUtils.errorResponse(request, response, "No spectra available");
			return;
		}
		Logger.log("Number of spectra for sensor: "+radar+" now is: "+spectralParameterNames.length);

		out.println("<script language=\"javascript1.2\" TYPE=\"text/javascript\">" );
		// Called by the sensor select's onChange. Setting the hidden form field to refresh makes
		// doGet rebuild this page for the new sensor rather than moving on to the timestamp page.
		out.println("function refreshit() {" );
		out.println("   document.SpectrumForm.form.value='refresh'");
		out.println("   document.SpectrumForm.submit()" );
		out.println("}" );
		out.println("</script>" );
		out.println("<form name=\"SpectrumForm\" method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.SpectrumForm\">");
		out.println("<table border=0 width=\"100%\">");
		out.println("<tr>");
		out.println("<td align=center>Sensor: <select size=\"1\" name=\"radar\" onChange=\"refreshit()\">");
		// Sensors without stored spectra are disabled so they cannot be picked, and the sensor
		// whose spectra are listed is marked selected.
		for(int i=0; i<radarModule.getRadarCount(); i++) {
			out.print("<option ");
			if(i==radar) out.print(" selected ");
			out.print("value=\""+i+"\"");
			String[] s = dataProcessingModule.getStoredSpectralParameterNames(i);
			if(s.length == 0)
				out.print(" disabled=\"disabled\" ");
			out.println(">"+radarModule.getRadarAt(i).getName()+"</option>");
		}
		out.println("</select>");
		out.println("</td>");
		out.println("<td>");
		out.println("Spectrum: <select size=\"1\" name=\"spectrum\">");
		// The names come from the sensor settled on above, which after the fallback may differ
		// from the requested one.
		for(int j=0; j<spectralParameterNames.length; j++) {
			out.println("<option value=\""+spectralParameterNames[j]+"\">"+spectralParameterNames[j]+"</option>");				
		}
		out.println("</select>");
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");
		out.println("<table border=0 width=\"100%\">");
		out.println("<tr>");
		// A plain submit sends form=time, which doGet routes to timeStampSelectForm together with
		// this form's radar and spectrum fields.
		out.println("<input type=\"hidden\" name=\"form\" value=\"time\">");
		out.println("<td colspan=1 align=center><input type=\"submit\" value=\"Request\" name=\"B1\">");
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");
		out.println("</form>");
		ServletTemplate.addFooterAndBodyEnd(out);
		out.close();
	}

	/**
	 * Checks the selection, maps the spectrum name to its stored type and fetches the available
	 * timestamps. Each failure sends an error page before any output is written here.
	 */
	public void timeStampSelectForm(HttpServletRequest request, HttpServletResponse response) throws IOException { 
		RadarModule radarModule = ModuleManager.getRadarModule();
		StorageAndRetrievalModule storageAndRetrievalModule = ModuleManager.getStorageAndRetrievalModule();

		String spectrum = request.getParameter("spectrum");
		String radar = request.getParameter("radar");
		if((spectrum == null) || (radar == null)) {
			ServletUtils.errorResponse(request, response, "No valid selection");
			return;
		}
		int spectrumType = StorableData.getTypeFromName(spectrum);
		int radarIndex = (new Integer(radar)).intValue();

		long[] timeStamps = storageAndRetrievalModule.getAvailableTimeStamps(spectrumType, radarIndex);
		if((timeStamps == null) || (timeStamps.length == 0)) {
			ServletUtils.errorResponse(request, response, "No spectra available");
			return;
		}
		response.setContentType( "text/html" );
		PrintWriter out = response.getWriter();	  
		
		ServletTemplate.addHeaderAndBodyStart(out, "Retrieve Spectrum");
		ServletTemplate.addSubtitle(out, "Retrieve Spectrum");

		// Posts to SpectrumServlet, whose resultPage requires exactly the radar, spectrum and
		// timestamp fields this form submits.
		out.println("<form name=\"SpectrumForm\" method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.SpectrumServlet\">");
		out.println("<table border=0 width=\"100%\">");
		out.println("<tr>");
		out.println("<td align=center>Sensor: "+radarModule.getRadarAt(radarIndex).getName());
		// The selection is carried forward in hidden fields, HTML-encoded so quotes or angle
		// brackets cannot end the attribute.
		out.println("<input type=\"hidden\" name=\"radar\" value=\""+htmlEncode(radar)+"\">");
		out.println("</td>");
		out.println("<td>");
		out.println("Spectrum: "+htmlEncode(spectrum));
		out.println("<input type=\"hidden\" name=\"spectrum\" value=\""+htmlEncode(spectrum)+"\">");
		out.println("</td>");
		out.println("<td align=center>Timestamp: <select size=\"1\" name=\"timestamp\">");
		// offer only the most recent timestamps, newest first
		int ttl = 10;
		// Example: 25 timestamps give from=15, so j runs from 24 down to 15 and ten options
		// appear. With 4 timestamps, from=-6 is clamped to 0 and all four appear. Each option
		// value is the raw long that the next servlet parses.
		int from = timeStamps.length-ttl;
		if(from < 0) from=0;
		for(int j=timeStamps.length-1; j>=from; j--) {
			out.println("<option value=\""+timeStamps[j]+"\">"+TimeStamper.toString(timeStamps[j])+"</option>");				
		}
		out.println("</select>");
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");
		out.println("<table border=0 width=\"100%\">");
		out.println("<tr>");
		out.println("<td colspan=3 align=center><input type=\"submit\" value=\"Request\" name=\"B1\">");
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");
		out.println("</form>");
		ServletTemplate.addFooterAndBodyEnd(out);
		out.close();
	}

	/**
	 * Replaces the five characters that are special in HTML text and quoted attributes with
	 * entities and copies all other characters. For example, a"b becomes a&quot;b. The argument
	 * must not be null.
	 */
	private static String htmlEncode(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
