/*
 * Answers a request=latest query with one plain-text line of the latest stored values. Every other
 * parameter whose name matches a radar name carries a comma-separated list of data type names. For
 * each name, the newest stored value is used only if it is recent enough. Entries are joined as
 * "name=value" with ';' after an opening "Timestamp=" entry. Stale, absent or invalid values
 * appear as "NaN", and a token whose lookup throws is skipped.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.DataType;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;
import nl.dralevan.wgs.util.ValueFormatter;

public class RequestDataForm extends HttpServlet implements
		ConfiguratorStrings {

	private static String helpText = "Request data";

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

		// Only the value "latest" is served; anything else gets an E038 page.
		if ((request.getParameter("request") != null)
				&& (request.getParameter("request").equals("latest"))) {
			this.requestLatestForm(request, response);
		} else {
			ServletUtils.errorResponse(request, response, "Error in servlet parameters (E038)");
		}
	} // doGet
	
	public void requestLatestForm(HttpServletRequest request, HttpServletResponse response) 
	throws IOException {
		int total = 0;
		int success = 0;
		
		String responseData = "Timestamp=" + new Date();
		RadarModule radar = ModuleManager.getRadarModule();
		StorageAndRetrievalModule storage = ModuleManager.getStorageAndRetrievalModule();
		
		// All parameter names are walked, including "request" itself, and those that match no
		// radar are skipped.
		Enumeration parNames = request.getParameterNames();
		while (parNames.hasMoreElements()) {
			String name = (String) parNames.nextElement();
			String list = request.getParameter(name);
			int idx = radar.getRadarIndexByName(name);
			if (idx < 0) {
				continue;
			}
			int radarNr = idx;
			StringTokenizer st = new StringTokenizer(list, ",");
			while (st.hasMoreTokens()) {
				String tokenName = st.nextToken().trim();
				try {
					int type = StorableData.getTypeFromName(tokenName);
					long counterPeriod = DataType.getCalculationBlockPeriod(type);
					// Time by which the latest value should exist, moved forward by half the
					// calculation block period.
					long expectedTime = storage.getExpectedTime(type, radarNr) + (counterPeriod / 2);
					long maxDiff = ((new Date()).getTime() - expectedTime);
					if (StorableData.isMeasurement(type)) {
						// Measurements are allowed one heartbeat period of lag and counters one
						// calculation block. The remainder must be under 3000 ms, so 10000 ms late
						// with an 8000 ms block leaves 2000, and the value is used.
						maxDiff -= radar.getRadarAt(idx).getHeartbeatPeriod();
					} else {
						maxDiff -= counterPeriod;
					}
					StorableData val;
					if (maxDiff < 3000) {
						val = storage.getLastValue(type, radarNr);
					} else {
						val = null;
					}
					float max = Float.MAX_VALUE;
					// responseData starts with the timestamp, so every entry here is preceded by
					// ';'.
					if (!responseData.equals("")) {
						responseData += ";";
					}
					responseData += tokenName + "=";
					if (val == null || !val.isValid()) {
						responseData += "NaN";
					} else {
						float value = ((StorableValue)val).getValue();
						responseData += ValueFormatter.getPetronasFormat(type, value);
					}
				} catch (Exception e) {
					// An exception ends this token's handling, and processing moves on to the next
					// token.
					continue;
				}
			}
		}

		response.setContentType("text/plain");
		PrintWriter pw = response.getWriter();
		pw.print(responseData);
		pw.close();
	} // requestLatestForm

} // RequestDataForm
