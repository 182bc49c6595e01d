/*
 * Renders one radar's reflection diagram as a PNG image and streams it to the browser. doGet
 * checks that the request names a sensor and a diagram, then resultGraph looks the diagram up in
 * the radar driver. createGraph writes three temporary files named from the session id: the sample
 * data, the filter curve and a gnuplot script. It then runs gnuplot on the script and waits for it
 * to finish. resultGraph reads the PNG that gnuplot wrote and copies it into the response, and
 * because it is synchronized, one instance builds one graph at a time.
 */
package nl.dralevan.wgs.servlet.presentation;

import Acme.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.dralevan.wgs.core.JWSWebServer;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.radar.driver.RadcanDir;
import nl.dralevan.wgs.radar.driver.ReflectionDiagram;

/**
 * Servlet for showing the remote reflection diagrams
 */
public class RemoteReflection extends HttpServlet {
	/**
	 * Default image size in pixels, which resultGraph passes to createGraph.
	 */
	private int graphHeight = 360;
	private int graphWidth = 480;

	/**
	 * POST commands
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse response)
			throws ServletException, IOException {
		// POST requests are served exactly like GET requests.
		doGet(req, response);
	}

	/**
	 * GET commands
	 */
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Both parameters must be present, or the request gets an E132 error page.
		if (request.getParameter("sensor") != null
				&& request.getParameter("remoteradar") != null) {
			try {
				resultGraph(request, response);
			} catch (InterruptedIOException e) {
				// Only InterruptedIOException becomes an error page here; any other IOException
				// from resultGraph still reaches the container.
				ServletUtils.errorResponse(request, response, "Communication timeout");
				return;
			}
		} else {
			// invalid parameters
			ServletUtils.errorResponse(request, response,
					"Error in servlet parameters (E132)");
		}
	}

	// graph generation code

	public synchronized void resultGraph(HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		// Clock value in milliseconds, used in the fallback id and parsed back into the date shown
		// in the graph title.
		String timeStamp = "" + (new Date()).getTime();
		HttpSession session = ServletUtils.getSession(request);

		// get input data

		String calledApplet = request.getParameter("remoteradar");
		String sensor = request.getParameter("sensor");
		// The sensor parameter must be a decimal integer, or NumberFormatException leaves the
		// servlet. It is used as the radar index, whose driver is cast to RadcanDir so the diagram
		// named by remoteradar can be fetched.
		int sensorNr = new Integer(sensor).intValue();
		ReflectionDiagram reflectionDiagram = (ReflectionDiagram) ((RadcanDir) ModuleManager
				.getRadarModule().getRadarAt(sensorNr).getDriver())
				.getReflectionDiagram(calledApplet);

		String sessionID;
		if (session == null) {
			// Fallback id built from the clock, so a time of 12345 gives "-12345-0-000".
			sessionID = "-" + timeStamp + "-0-000";
		} else {
			sessionID = session.getId();
		}
		// The id names all four temporary files, which keeps the files of different sessions
		// apart.
		String id = sessionID;

		Logger.log("RemoteReflection: Generating graph...");
		// Checked before any file is written, so a missing diagram leaves nothing behind in /tmp.
		if (reflectionDiagram == null) {
			Logger.log("Null reflection diagram");
			ServletUtils.errorResponse(request, response, "Empty reflection diagram (E032)");
			return;
		}

		// A failure while writing files or starting gnuplot becomes an E033 page that carries the
		// exception message.
		try {
			createGraph(reflectionDiagram, timeStamp, graphHeight, graphWidth,
					id);
		} catch (Exception e) {
			ServletUtils.errorResponse(request, response,
					"Error creating graph (E033): " + e.getMessage());
			return;
		}

		// read graph image and send

		File f = null;
		InputStream is;
		// open graph file
		try {
			// If gnuplot wrote no image, opening it fails here, and the failure is rethrown as an
			// IOException rather than shown as an error page.
			f = new File(ServletUtils.getGraphName(id));
			is = new FileInputStream(f);
		} catch (Exception e) {
			Logger.log("Error reading file (E034)");
			throw new IOException("Graph not found (E034)");
		}
		// stream to browser
		response.setContentType("image/png");
		ServletOutputStream out = response.getOutputStream();
		Utils.copyStream(is, out, -1);
		is.close();
		out.flush();
		out.close();
		// Counter of delivered graphs, raised only after the image has been flushed.
		JWSWebServer.graphsServed++;
		try {
			// With a session, the files stay in /tmp under the session id and are rewritten by
			// that session's next graph.
			if (session == null) { // delete files directly if no session
				f.delete();
			}
		} catch (Exception e) {
			Logger.log("Could not delete temporary file (E035)");
		}
	}

	/**
	 * Order matters: the script names the data and filter files, so all three files must be
	 * written before gnuplot runs.
	 */
	private void createGraph(ReflectionDiagram reflectionDiagram,
			String timeStamp, int graphHeight, int graphWidth, String id)
			throws IOException {

		// write graph data
		createDataFile(reflectionDiagram, id);

		// generate command file
		File command = createCommandFile(timeStamp, reflectionDiagram,
				graphHeight, graphWidth, id);

		// generate filter line
		createFilterFile(reflectionDiagram, id);

		// run gnuplot
		Process p = Runtime.getRuntime().exec(
				System.getProperty("gnuplot") + " " + command);
		boolean exited = false;
		int status = -1;
		// Blocks until gnuplot exits, so the PNG is complete before resultGraph opens it.
		while (!exited) {
			try {
				status = p.waitFor();
				exited = true;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// A non-zero exit status is only logged; a missing image shows up later in resultGraph.
		if (status != 0) {
			Logger.log("Gnuplot status:" + status);
		}
		Logger.log("RemoteReflection: Generated graph");
	} // createGraph

	/**
	 * Writes one line per sample: the x value, then each reflection line's y value at that sample,
	 * separated by spaces. For example, x=[0,1] and y=[[5,6],[7,8]] give "0.0 5.0 7.0 " and "1.0
	 * 6.0 8.0 ". Every y row needs at least as many entries as x.
	 */
	private File createDataFile(ReflectionDiagram reflectionDiagram, String id)
			throws IOException {

		Logger.log("Generating data file");

		File data = new File(ServletUtils.getDataName(id));

		BufferedWriter dataOut = new BufferedWriter(new FileWriter(data));
		float[] xData = (float[]) reflectionDiagram.getReflectionXData();
		float[][] yData = (float[][]) reflectionDiagram.getReflectionYData();
		for (int sampleIdx = 0; sampleIdx < xData.length; sampleIdx++) {
			dataOut.write(xData[sampleIdx] + " ");
			for (int lineIdx = 0; lineIdx < yData.length; lineIdx++) {
				dataOut.write(yData[lineIdx][sampleIdx] + " ");
			}
			dataOut.write("\n");
		}
		dataOut.flush();
		dataOut.close();

		return data;
	}

	/**
	 * Writes a two-column file of filter x and y values, one pair per line; yFilter must be at
	 * least as long as xFilter.
	 */
	private File createFilterFile(ReflectionDiagram reflectionDiagram, String id)
			throws IOException {

		Logger.log("Generating filter file");

		File filter = new File(ServletUtils.getFilterName(id));

		BufferedWriter filterOut = new BufferedWriter(new FileWriter(filter));
		float[] xFilter = (float[]) reflectionDiagram.getFilterXData();
		float[] yFilter = (float[]) reflectionDiagram.getFilterYData();
		for (int sampleIdx = 0; sampleIdx < xFilter.length; sampleIdx++) {
			filterOut.write(xFilter[sampleIdx] + " " + yFilter[sampleIdx]
					+ "\n");
		}
		filterOut.flush();
		filterOut.close();

		return filter;
	}

	private File createCommandFile(String timeStamp,
			ReflectionDiagram reflectionDiagram, int height, int width, String id)
			throws IOException {

		Logger.log("Generating command file");

		File command = new File(ServletUtils.getCommandName(id));

		BufferedWriter commandOut = new BufferedWriter(new FileWriter(command));

		int lineCount = reflectionDiagram.getReflectionYData().length;

		// The image width comes from the width argument, the height from the graphHeight field.
		commandOut.write("set term png background \"#f3fbfb\" small size " + width + ", "+ 
							this.graphHeight + "\n");
		commandOut.write("set out \"" + ServletUtils.getGraphName(id) + "\"\n");

		// Values equal to Float.MAX_VALUE, which prints as this string, count as missing, so
		// gnuplot leaves a gap there.
		commandOut.write("set datafile missing \"3.4028235E38\"\n");
		// The title shows the radar name and, on a second line, the generation time rebuilt from
		// timeStamp.
		commandOut.write("set title \"" + reflectionDiagram.getRadarName()
				+ "\\n" + new Date(Long.parseLong(timeStamp)) + "\"\n");
		commandOut.write("set style data l\n");
		commandOut.write("set grid\n");
		commandOut.write("show grid\n");
		commandOut.write("set nokey\n");
		commandOut.write("set xlabel \"sample\"\n");
		commandOut.write("set ylabel \"signal strength\"\n");
		commandOut.write("set yrange [0:90]\n");
		commandOut.write("plot ");
		// Line types are cycled per reflection line, so with eight lines the seventh (index 6)
		// wraps back to colorList[0], type 3.
		int[] colorList = { 3, 1, 4, 5, 6, 7 };
		for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
			int lineStyle = colorList[lineIdx % colorList.length];

			commandOut.write("\"" + ServletUtils.getDataName(id) + "\" using 1:($"
					+ (lineIdx + 2) + ") lt " + lineStyle + ", ");
		}// for
		// filter line
		commandOut.write("\"" + ServletUtils.getFilterName(id) + "\" using 1:($2) lt 2;\n");

		commandOut.flush();
		commandOut.close();

		return command;
	}// createCommandFile

    /**
     * Reads the width parameter, defaulting to 800 when it is missing or not a number, and clamps
     * it to 10..1000, so "5000" gives 1000.
     */
    private static int getGraphWidth(HttpServletRequest request) {
        int res = 800;
        try {
            res = Integer.parseInt(request.getParameter("width"));
        } catch (Exception e) {
        }
        if (res > 1000) res = 1000;
        if (res < 10) res = 10;
        return res;
    }
    /**
     * Same rule for height, with a default of 600.
     */
    private static int getGraphHeight(HttpServletRequest request) {
        int res = 600;
        try {
            res = Integer.parseInt(request.getParameter("height"));
        } catch (Exception e) {
        }
        if (res > 1000) res = 1000;
        if (res < 10) res = 10;
        return res;
    }
	
} // RemoteReflection
