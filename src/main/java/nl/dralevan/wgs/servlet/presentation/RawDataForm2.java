/*
 * Serves a page that shows recent non-spectral measurements of one radar: a form with sensor,
 * measurement and timespan selectors above two iframes that a script reloads every minute. doGet
 * routes form submissions and parameterless visits to resultPage, frame requests ("box") to
 * boxFrame and image requests ("graph") to resultGraph. resultPage resolves radar, measurement and
 * timespan from the request, then from the session, then from defaults, and writes the choices
 * back to the session. For box 1, boxFrame calls createGraph, which samples a stored value series
 * under PLOT_LOCK, writes gnuplot files through a native call and runs gnuplot. boxFrame then
 * emits an img tag whose URL points back here with graph set to the same session id.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.data.ValueSeries;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.servlet.ServletTemplate;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;
import nl.dralevan.wgs.util.ValueFormatter;

/**
 * This class responds on a request from a browser to view a present raw
 * data or a user to set the parameters for the data
 * 
 */
public class RawDataForm2 extends GraphForm
{
	/**
	 * Pixel size used both for the graph passed to createGraph and for the iframe that shows it on
	 * the result page, so the two stay in step.
	 */
	private int graphHeight = 360;
	private int graphWidth = 480;
	/**
	 * Timespan choices in seconds, index-aligned with timeSpanTexts; timeSpans[0] (60) is the
	 * default when neither request nor session gives one.
	 */
	private static long[] timeSpans;
	private static String[] timeSpanTexts;
	static
	{
		// Runs once when the class initializes; the gnuplot_library system property must name a
		// loadable library, or the native createGnuplotMeasurementFiles cannot be bound.
		System.loadLibrary(System.getProperty("gnuplot_library"));
		Logger.log("gnuplot lib loaded");

		timeSpans = new long[] { 60L, 180L, 600L };
		timeSpanTexts = new String[] { "1 minute", "3 minutes", "10 minutes" };
	}

	/**
	 * Native call that writes the gnuplot command and data files for a measurement
	 * 
	 * @param t_min
	 * @param t_max
	 * @param requestTime
	 * @param commandName
	 * @param dataName
	 * @param graphName
	 * @param xUnit
	 * @param yUnit
	 * @param name
	 * @param width
	 * @param height
	 * @param xPoint
	 * @param yPoint
	 * @param nrPoints
	 * @return 0 on success
	 */
	public native static int createGnuplotMeasurementFiles(long t_min, long t_max,
			String requestTime, String commandName, String dataName, String graphName, 
			String xUnit, String yUnit, String name, int width, int height, 
			float[] xPoint, float[] yPoint, int nrPoints);
	
	

	/**
	 * Dispatches to the page, a frame or the graph depending on the parameters
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		// The order of tests matters: a refresh parameter wins over box and graph, so any form
		// submission (which always carries the hidden refresh field) renders the whole page.
		if (req.getParameter("refresh") != null)
		{
			resultPage(req, resp);

		} else if (req.getParameter("box") != null)
		{
			boxFrame(req, resp);

		} else if (req.getParameter("graph") != null)
		{
			try
			{
				resultGraph(req, resp);
			}
			catch (IOException e)
			{
				// A failure to serve the image is only logged; the client receives no error page.
				Logger.log("Could not find graph: " + e.getMessage(), 0);
			}
		} else if (req.getParameter("rawdataformradar") == null
				|| req.getParameter("rawdataformparameter") == null
				|| req.getParameter("rawdataformtimespan") == null)
		{
			// Missing selections are not an error here; resultPage fills them from the session or
			// from defaults.
			Logger.log("some parameters are null", 4);
			resultPage(req, resp);

		} else if (req.getParameter("rawdataformradar") != null
				&& req.getParameter("rawdataformparameter") != null
				&& req.getParameter("rawdataformtimespan") != null)
		{
			if (req.getParameter("rawdataformradar") == null
					|| req.getParameter("rawdataformparameter") == null
					|| req.getParameter("rawdataformtimespan") == null)
					
			{
				ServletUtils.errorResponse(req, resp, "Error in servlet parameters (E029)");
				return;
			}
			// All three selections were supplied, so the page is rendered with them as given.
			Logger.log("result", 4);
			resultPage(req, resp);
		}
	}

	/**
	 * For post use doGet
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		doGet(req, resp);
	}

	/**
	 * Left empty; the form is rendered by resultPage instead.
	 */
	@Override
	public void requestPage(HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
	}

	/**
	 * Serves the contents of a frame: the graph (box 1) or the last value
	 */
	public void boxFrame(HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
		Logger.log("In boxFrame", 4);
		// Request time in epoch milliseconds as text. It names the fallback session id, is added
		// to the image URL and is parsed back by createGraph as the reference point of the time
		// axis.
		String requestTime = "" + new Date().getTime();
		Logger.log("Requested time:" + requestTime, 4);
		String radar_str = req.getParameter("rawdataformradar");
		String parameter_str = req.getParameter("rawdataformparameter");
		String timespan_str = req.getParameter("rawdataformtimespan");
		String box_str = req.getParameter("box");
		// May be null; the null case is handled below by a synthetic id.
		HttpSession session = ServletUtils.getSession(req);
		

		if (radar_str == null || timespan_str == null || parameter_str == null)
		{
			ServletUtils.errorResponse(req, resp, "Error in servlet parameters (E030)");
			return;
		}

		String sessionid = null;
		if (req.getCookies() == null || req.getCookies().length == 0)
		{
			Logger.log("No cookies available", 4);
			Logger.log("Probably no sessions", 4);
		}

		if (session == null)
		{
			// Without a session, the id is built from the request time, e.g. requestTime "12345"
			// gives "-12345-0-000". It names the gnuplot files and appears in the image URL.
			sessionid = "-" + requestTime + "-0-" + "000";
		} else
		{
			sessionid = session.getId();
		}

		Logger.log("radar:" + radar_str, 4);
		Logger.log("parameter:" + parameter_str, 4);
		Logger.log("timespan:" + timespan_str, 4);
		if (session != null)
		{
			Logger.log("Last session access:" + new Date(session.getLastAccessedTime()),
					4);
		}

		resp.setContentType("text/html");
		PrintWriter out = resp.getWriter();
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
		out.println("<HTML>");
		out.println("<HEAD>");
		out.println("<TITLE> New Document </TITLE>");
		out.println("</HEAD>");
		Logger.log("Sensor:" + radar_str, 4);

		// Non-numeric radar text throws NumberFormatException out of this method.
		int radarnr = (new Integer(radar_str)).intValue();
		int parameter = StorableData.getTypeFromName(parameter_str);
		// box_str is non-null here because doGet only dispatches on a present box parameter; any
		// value other than "1" yields the last-value panel.
		if (box_str.equals("1"))
		{
			long timespan = (new Long(timespan_str)).longValue();
			try
			{
				String description = StorableData.getShortDescription(parameter);
				StorableData.getDescription(parameter);
				// The graph files are written before the img tag is printed, so the browser's
				// follow-up graph request finds them. The timestamp parameter gives each request a
				// distinct image URL.
				createGraph(radarnr, parameter, timespan, graphHeight, graphWidth,
						requestTime, sessionid);
				out.println("<img src=\""
						+ "nl.dralevan.wgs.servlet.presentation.RawDataForm2?graph=" + sessionid
						+ "&timestamp=" + requestTime + "\" "
						+ " alt=\"" + escapeHtml(description) + "\"" + " title=\""
						+ escapeHtml(parameter_str) + "\">");
			}
			catch (Exception e)
			// catching all runtime and other exceptions
			{
				// Any failure from createGraph, such as no data, no valid data or a native error
				// code, ends in an error response for this frame.
				Logger.log("Error serving graph: " + e.getMessage(), 0);
				ServletUtils.errorResponse(req, resp, "Error serving graph: "
						+ e.getMessage());
				return;
			}
		} else
		{
			StorageAndRetrievalModule stoAndRetModule = ModuleManager
					.getStorageAndRetrievalModule();
			StorableData.getDomainUnit(parameter);
			String yUnit = StorableData.getRangeUnit(parameter);
			// When no value is stored yet, no BODY is written and the frame holds only the HTML
			// head.
			StorableData value = stoAndRetModule.getLastValue(parameter, radarnr);

			if (value != null)
			{
				String color = "#4444FF";

				out.println("<BODY bgcolor=\"F3FbFb\">");
				// Spectral values have no single number to show, so they and invalid scalar values
				// both appear as "---".
				if (!value.isSpectral())
				{
					out.println("<p align=\"center\">");
					if (value.isValid())
					{
						// Non-spectral data is assumed to be a StorableValue; its number is
						// formatted per measurement type, with the range unit printed below it.
						String webFormat = ValueFormatter.getWebpageFormat(parameter,
								((StorableValue) value).getValue());
						out.println("<FONT SIZE=\"48\" COLOR=\"" + color + "\">"
								+ webFormat + "</FONT>");
						out.println("<BR />");
						out.println("<FONT SIZE=\"6\"> " + yUnit + "</FONT>");

					} else
					{
						out.println("<FONT SIZE=\"48\" COLOR=\"" + color + "\">" + "---"
								+ "</FONT>");
					}
					out.println("</p>");
				} else
				{
					out.println("<FONT SIZE=\"48\" COLOR=\"" + color + "\">" + "---"
							+ "</FONT>");
				}
				out.println("</BODY>");
			}
		}

		out.println("</HTML>");
		out.close();
	}

	/**
	 * This is the result page
	 */
	@Override
	public void resultPage(HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
		Date requestTime = new Date();
		String requestTimeStamp = "" + requestTime.getTime();
		Logger.log("Requested time: " + requestTime, 4);
		String radar_str = null;
		String parameter_str = null;
		String timespan_str = null;

		int j;
		radar_str = req.getParameter("rawdataformradar");
		parameter_str = req.getParameter("rawdataformparameter");
		timespan_str = req.getParameter("rawdataformtimespan");

		HttpSession session = ServletUtils.getSession(req);
		Logger.log("radar from form:" + radar_str, 4);
		Logger.log("parameter from form:" + parameter_str, 4);
		Logger.log("timespan from form:" + timespan_str, 4);
		RadarModule radarModule = ModuleManager.getRadarModule();
		ModuleManager.getDataProcessingModule();

		// The radar comes from the request, else from the session (only if the session is not
		// new), else from a scan of the radars.
		if (radar_str == null)
		{
			if (!session.isNew())
			{
				radar_str = (String) session.getAttribute("rawdataformradar");
				Logger.log(radar_str);
			} else
			{
				Logger.log("Session is new");
			}
			if (radar_str == null)
			{
				int radarcount = radarModule.getRadarCount();
				// The labeled break leaves both loops at the first non-spectral type. For example,
				// if radar 0 stores only spectral types and radar 1 has one scalar type, radar_str
				// becomes "1".
				findloop: for (int i = 0; i < radarcount; i++)
				{
					int[] typ = radarModule.getRadarAt(i).getStoredMeasurementTypes();
					if (typ != null)
					{
						for (j = 0; j < typ.length; j++)
						{
							boolean spectral = StorableData.isSpectral(typ[j]);
							if (!spectral)
							{
								radar_str = "" + i;
								break findloop;
							}
						}
					}
				}

			}
		}
		// Still null means no radar stores any non-spectral measurement, so there is nothing to
		// plot.
		if (radar_str == null)
		{
			Logger.log("Measurement history not available");
			ServletUtils.errorResponse(req, resp, "Measurement history not available");
			return;
		}

		int radar = (new Integer(radar_str)).intValue();
		Logger.log("the chosen radar:" + radar_str, 4);
		int itel;
		String[] sensorData;

		String[] nonspectral, all;
		// Two passes over the stored names, one counting and one filling, build an array of the
		// non-spectral names in their original order. This list feeds the measurement selector and
		// the defaults.
		all = radarModule.getRadarAt(radar).getStoredMeasurementNames();
		itel = 0;
		for (j = 0; j < all.length; j++)
		{
			boolean spectral = StorableData
					.isSpectral(StorableData.getTypeFromName(all[j]));
			if (!spectral)
			{
				itel++;
			}
		}
		nonspectral = new String[itel];

		itel = 0;
		for (j = 0; j < all.length; j++)
		{
			boolean spectral = StorableData
					.isSpectral(StorableData.getTypeFromName(all[j]));
			if (!spectral)
			{
				nonspectral[itel] = all[j];
				itel++;
			}
		}

		sensorData = nonspectral;

		// The session key includes the radar number, e.g. "rawdataformparameter2" for radar 2, so
		// each radar remembers its own last measurement. Failing that, the first non-spectral name
		// is used.
		if (parameter_str == null)

		{
			if (!session.isNew())
			{
				parameter_str = (String) session.getAttribute("rawdataformparameter"
						+ radar_str);
				Logger.log(parameter_str, 4);
			}
			if (parameter_str == null)
			{
				if (sensorData.length == 0)
				{
					Logger.log("Measurement history not available");
					ServletUtils.errorResponse(req, resp,
							"Measurement history not available");
					return;
				} else
				{
					parameter_str = sensorData[0];
				}

			}
		} else
		{
			// A measurement that does not belong to the chosen radar, such as after switching
			// sensor, is replaced by that radar's remembered choice or else its first non-spectral
			// measurement.
			int parameter = StorableData.getTypeFromName(parameter_str);
			if (!radarModule.getRadarAt(radar).isForRadar(parameter))
			{
				Logger.log("Data hoort niet bij radar:" + radar + "|" + parameter,
						4);
				if (!session.isNew())
				{
					parameter_str = (String) session.getAttribute("rawdataformparameter"
							+ radar_str);
					Logger.log(parameter_str, 4);
				} else
				{
					parameter_str = sensorData[0];
				}
				if (parameter_str == null)
				{
					parameter_str = sensorData[0];
				}
				parameter = StorableData.getTypeFromName(parameter_str);

			}

		}
		Logger.log("the chosen parameter:" + parameter_str, 4);

		// Timespan falls back to the session, then to timeSpans[0], giving "60".
		if (timespan_str == null)

		{
			if (!session.isNew())
			{
				timespan_str = (String) session.getAttribute("rawdataformtimespan");
			}
			if (timespan_str == null)
			{
				timespan_str = "" + timeSpans[0];
			}
		}

		long timespan = (new Long(timespan_str)).longValue();
		Logger.log("the chosen timespan" + timespan_str, 4);
		// Storing the resolved choices lets a later request without parameters, such as a plain
		// page visit, show the same selection.
		session.setAttribute("rawdataformtimespan", timespan_str);
		session.setAttribute("rawdataformparameter" + radar_str, parameter_str);
		session.setAttribute("rawdataformradar", radar_str);
		// Measurement and timespan are URL-encoded because they go into query strings; radar_str
		// has already passed the integer parse above.
		String parameterParam = URLEncoder.encode(parameter_str, "UTF-8");
		String timespanParam = URLEncoder.encode(timespan_str, "UTF-8");

		resp.setContentType("text/html");
		PrintWriter out = resp.getWriter();
		ServletTemplate.addHeaderAndBodyStart(out, "Retrieve Parameter");

		StorableData.getDescription(parameter_str);
		ServletTemplate.addSubtitle(out, StorableData.getShortDescription(parameter_str));

		out
				.println("<form scrolling=no name=\"RawDataForm2\" id=\"RawDataForm2\" method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.RawDataForm2\">");
		// Every 60000 ms ReloadFrames resets both iframe sources. i alternates, so the URLs end in
		// &i=1, then &i=2, then &i=1 again, and consecutive reload URLs always differ.
		out.println("<SCRIPT LANGUAGE=\"javascript1.2\" TYPE=\"text/javascript\">");
		out.println("var i = 1;");
		out.println("setInterval('ReloadFrames()',60000);");
		out.println("function ReloadFrames() {");
		out.println("var pag1;");
		out.println("var pag2;");
		out.println("if (i == 1) {");
		out.println("pag1 = document.getElementById('iframe1');");
		out.println("pag1.src =\"nl.dralevan.wgs.servlet.presentation.RawDataForm2?box=1&rawdataformradar="
				+ radar_str
				+ "&rawdataformparameter="
				+ parameterParam
				+ "&rawdataformtimespan=" + timespanParam + "&i=1\"");
		out.println("pag2 = document.getElementById('iframe2');");
		out.println("pag2.src =\"nl.dralevan.wgs.servlet.presentation.RawDataForm2?box=2&rawdataformradar="
				+ radar_str
				+ "&rawdataformparameter="
				+ parameterParam
				+ "&rawdataformtimespan=" + timespanParam + "&i=1\"");
		out.println("}");
		out.println("else if (i == 2) {");
		out.println("pag1 = document.getElementById('iframe1');");
		out.println("pag1.src =\"nl.dralevan.wgs.servlet.presentation.RawDataForm2?box=1&rawdataformradar="
				+ radar_str
				+ "&rawdataformparameter="
				+ parameterParam
				+ "&rawdataformtimespan=" + timespanParam + "&i=2\"");
		out.println("pag2 = document.getElementById('iframe2');");
		out.println("pag2.src =\"nl.dralevan.wgs.servlet.presentation.RawDataForm2?box=2&rawdataformradar="
				+ radar_str
				+ "&rawdataformparameter="
				+ parameterParam
				+ "&rawdataformtimespan=" + timespanParam + "&i=2\"");
		out.println("i = 0;");
		out.println("}");
		out.println("i++;");
		out.println("}");
		out.println("</SCRIPT>");

		out
				.println("<script language=\"javascript\" TYPE=\"text/javascript\">");
		// refreshit submits the form; the refresh field makes doGet route the POST to resultPage
		// with the newly selected values.
		out.println("function refreshit() {");
		out.println("   document.RawDataForm2.refresh.value=\"refresh\";");
		out.println("   document.RawDataForm2.submit();");
		out.println("}");
		out.println("</script>");
		out.println("<table border=0 width=\"100%\">");
		out.println("<tr>");
		out.println("<td align=center>");
		out.println("<iframe name=\"iframe1\"");
		out.println("id=\"iframe1\"");
		out.println("scrolling=\"no\"");
		out.println("align=\"middle\"");
		out.println("frameborder=\"0\"");
		out.println("height=\"" + graphHeight + "px\"");
		out.println("width=\"" + graphWidth + "px\"");
		out.println("marginheight=\"0\"");
		out.println("marginwidth=\"0\"");
		String tempstr;
		// Inside an HTML attribute, the & separators are written as &amp;, whereas the script URLs
		// above use a raw &.
		tempstr = "\"nl.dralevan.wgs.servlet.presentation.RawDataForm2?box=1&amp;rawdataformradar="
				+ radar_str
				+ "&amp;rawdataformparameter="
				+ parameterParam
				+ "&amp;rawdataformtimespan=" + timespanParam + "&amp;" + "\"";
		// Initial frame sources use the same parameters as the reload script, but without the i
		// counter.
		out.println("src=" + tempstr);
		out.println("></iframe>");
		out.println("</td>");
		out.println("<td align=left>");
		out.println("<iframe name=\"iframe2\"");
		out.println("id=\"iframe2\"");
		out.println("scrolling=\"no\"");
		out.println("align=\"left\"");
		out.println("frameborder=\"0\"");
		out.println("width=\"150px\"");
		tempstr = "\"nl.dralevan.wgs.servlet.presentation.RawDataForm2?box=2&amp;rawdataformradar="
				+ radar_str
				+ "&amp;rawdataformparameter="
				+ parameterParam
				+ "&amp;rawdataformtimespan=" + timespanParam + "&amp;" + "\"";
		out.println("src=" + tempstr);
		out.println("></iframe>");
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");
		// Its value is the text "null", not a missing parameter, so every submission of this form
		// carries refresh.
		out.println("<input type=\"hidden\" name=\"refresh\" value=\"null\" id=\"refresh\">");
		out.println("<table border=0 width=\"100%\">");
		out.println("<tr>");
		out.println("<td align=center>Sensor: <select size=\"1\" name=\"rawdataformradar\"");
		out.println(" onChange=\"refreshit()\"> ");

		int sensorselected;
		int hit, d;
		int[] typ;
		sensorselected = radar;
		hit = 0;
		// Only radars with at least one non-spectral type are offered; the option value is the
		// radar index, and hit counts the options written.
		for (d = 0; d < radarModule.getRadarCount(); d++)
		{
			Logger.log("Radar:" + radarModule.getRadarAt(d).getName());
			typ = radarModule.getRadarAt(d).getStoredMeasurementTypes();
			itel = 0;
			if (typ != null)
			{
				for (j = 0; j < typ.length; j++)
				{
					Logger.log("Type:" + typ[j]);
					boolean spectral = StorableData.isSpectral(typ[j]);
					if (!spectral)
					{
						itel++;
					}
				}
			}
			if (itel > 0)
			{
				hit++;
				out.print("<option ");
				if (d == sensorselected)
				{
					out.print(" selected ");
				}
				out.println("value=\"" + d + "\">"
						+ radarModule.getRadarAt(d).getName() + "</option>");
			}
		}
		out.println("</select>");
		out.println("</td>");
		out.println("<td>");
		out.print("Measurement: <select size=\"1\" name=\"rawdataformparameter\"");
		out.println(" onChange=\"refreshit()\"> ");
		// Measurement options are written only when at least one sensor option exists; the current
		// measurement is marked selected.
		if (hit > 0)
		{
			for (int u = 0; u < sensorData.length; u++)
			{
				out.print("<option ");
				if (sensorData[u].equals(parameter_str))
				{
					out.print(" selected ");
				}
				out.println(" value=\"" + sensorData[u] + "\">" + sensorData[u] + "</option>");
			}
		}
		out.println("</select>");
		out.println("</td>");
		out.println("<td align=left>Timespan: <select size=\"1\" name=\"rawdataformtimespan\"");
		out.println(" onChange=\"refreshit()\"> "); 
		int timespandefault;
		timespandefault = 0;
		// The option whose seconds equal the resolved timespan is marked selected. A value not in
		// the list, such as 300, leaves the first option selected while the frames still use 300.
		for (int u = 0; u < timeSpans.length; u++)
		{
			if (timeSpans[u] == timespan)
			{
				timespandefault = u;
			}
		}
		for (int u = 0; u < timeSpans.length; u++)
		{
			out.println("<option ");
			if (u == timespandefault)
			{
				out.println("selected ");
			}
			out.println("value=\"" + timeSpans[u] + "\">" + timeSpanTexts[u]
					+ "</option>");
		}
		out.println("</select>");
		out.println("</td>");
		out.println("<td>");
		out
				.println("<input onclick=\"javascript:refreshit()\" type=\"submit\" value=\"refresh\" name=\"refresh\">");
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
	 * Replaces the five HTML-special characters with entities, e.g. a<"b" becomes
	 * a&lt;&quot;b&quot;; null yields an empty string.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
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

	private void createGraph(int radarnr, int parameter, long timespan, int height, int width,
			String timestamp, String sessionid) throws Exception
	{
		int errorCode = 0;

		// Graph generation for all requests runs under PLOT_LOCK, one at a time, from reading the
		// series through running gnuplot.
		synchronized (PLOT_LOCK)
		{
			Logger.log("Creating graph for:" + radarnr + ","
					+ parameter + "," + timespan +"," + height +"," + width +"," + new Date(Long.parseLong(timestamp)) + "," + sessionid
					);
			float xPoint[];
			float yPoint[];
			StorageAndRetrievalModule stoAndRetModule = ModuleManager
					.getStorageAndRetrievalModule();
			String xUnit = StorableData.getDomainUnit(parameter);
			String yUnit = StorableData.getRangeUnit(parameter);
			String name = StorableData.getName(parameter);
			int nrPoints;
			long t_min = 0;
			long t_max = 0;

			System.out.println("Type = " + parameter
					+ " Stamper = " + 1000 + " Time = " + timespan + " Radar = "
					+ radarnr);
			// The timespan is converted from seconds to milliseconds for the storage query, e.g.
			// 180 becomes 180000.
			ValueSeries valueSeries = stoAndRetModule.getValueSeries(parameter, 1000 * timespan,
					radarnr);
			if (valueSeries == null)
			{
				throw new Exception("No data found");
			} else
			{
				if(!hasValidData(valueSeries))
				{
					throw new Exception("No valid data");
				}
				Logger.log("Number of available datapoints: " + valueSeries.size());
				Date requestTime = new Date(Long.parseLong(timestamp));

				long requestTimeMillis = requestTime.getTime();
				long t;

				if (valueSeries.size() <= 0)
				{
					t_min = 0;
					Logger.log("No datapoints for this graph", 0);
				} else
				{
					t = valueSeries.getTimeStampAt(0);
					// Axis limits are whole seconds relative to the request time and are usually
					// negative. A first sample 60500 ms before the request gives t_min = -60,
					// because long division truncates toward zero.
					t_min = (t - requestTimeMillis) / 1000;

					t = valueSeries.getTimeStampAt(valueSeries.size() - 1);
					t_max = (t - requestTimeMillis) / 1000;

					Logger.log("Xmin:" + t_min);
					Logger.log("Xmax:" + t_max);

				}
				
				// sample at most getMaxNrPoints() points spread over the series
				int step = (int) Math.max(valueSeries.size(), getMaxNrPoints());
				// At most getMaxNrPoints() samples are sent to gnuplot. step equals the series
				// size when that exceeds the maximum, and otherwise the maximum itself.
				nrPoints = (int) Math.min(valueSeries.size(), getMaxNrPoints());
				xPoint = new float[nrPoints];
				yPoint = new float[nrPoints];
				
				Logger.log("Number of datapoints used: " + nrPoints);
				for (int i = 0; i < nrPoints; i++)
				{
					// With size 1000 and a maximum of 200, step is 1000 and the index runs 0, 5,
					// 10 … 995. With size 50, step is 200, so the index equals i and every point
					// is used.
					int index = (int) (i * step / getMaxNrPoints());
					t = valueSeries.getTimeStampAt(index);
					float y = valueSeries.valueAt(index);
					// Float.MAX_VALUE in the series is converted to NaN before the points reach
					// the native writer.
					if (y == Float.MAX_VALUE)
					{
						y = Float.NaN;
					}
					// Unlike t_min and t_max, point times keep fractions of a second, e.g. 12500
					// ms before the request gives -12.5.
					xPoint[i] = (t - requestTimeMillis) / 1000f;
					yPoint[i] = y;
				}

				// All three file names derive from sessionid, the same id boxFrame places in the
				// image URL.
				String dataName = ServletUtils.getDataName(sessionid);
				String commandName = ServletUtils.getCommandName(sessionid);
				String graphName = ServletUtils.getGraphName(sessionid);

				errorCode = createGnuplotMeasurementFiles(t_min, t_max, new Date(Long
						.parseLong(timestamp)).toString(), commandName, dataName,
						graphName, xUnit, yUnit, name, width, height,
						xPoint, yPoint, nrPoints);	
				
				// gnuplot is run only after the native call reports success (0). A nonzero code
				// becomes an exception that boxFrame turns into an error response.
				if (errorCode != 0)
				{
					throw new Exception("Error creating temporary files");
				} else
				{
					callGnuplot(commandName,dataName,graphName);
				}
				
			}
		}
	}

}
