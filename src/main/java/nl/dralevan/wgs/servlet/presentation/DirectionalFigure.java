package nl.dralevan.wgs.servlet.presentation;

import Acme.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.dralevan.wgs.core.JWSWebServer;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.dataprocessor.swap.SWAPDirDataProcessor;

/**
 * Servlet that generates a directional figure
 */
public class DirectionalFigure extends HttpServlet {

	private int graphHeight = 360;
	private int graphWidth = 480;

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws javax.servlet.ServletException, java.io.IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws javax.servlet.ServletException, java.io.IOException {
		// check the servlet parameters
		Logger.log("servlet parameters:" + request.getParameter("dirconfig"));
		if (request.getParameter("dirconfig") != null) {
			resultGraph(request, response);
		} else {
			ServletUtils.errorResponse(request, response,
					"Error in servlet parameters (E032)");
		}
	}

	/**
	 * Generates the directional figure as a PNG graphis
	 * 
	 * @param request
	 *            the HTTP Servlet request
	 * @param response
	 *            the HTTP Servlet response
	 * @throws IOException
	 */
	public synchronized void resultGraph(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String timestamp = "" + (new java.util.Date()).getTime();
		HttpSession httpSession = ServletUtils.getSession(request);
		String dirconfig = request.getParameter("dirconfig");
		String sessionID;
		if (httpSession == null) {
			// Without a session a unique timestamp-based prefix is used for the file names, and
			// the graph file is deleted after it is served.
			sessionID = "-" + timestamp + "-0-000";
		} else {
			sessionID = httpSession.getId();
		}

		Logger.log("DirectionalFigure: Generating graph...");
		try {
			createGraph(dirconfig, timestamp, graphHeight, graphWidth, sessionID);
		} catch (Exception e) {
			ServletUtils.errorResponse(request, response,
					"Error creating graph (E033): " + e.getMessage());
			return;
		}
		InputStream input;
		java.io.File graph;
		try {
			graph = new java.io.File(ServletUtils.getGraphName(sessionID));
			input = new FileInputStream(graph);
		} catch (Exception e) {
			Logger.log("Error reading file (E034)");
			ServletUtils.errorResponse(request, response,
					"Error reading file (E034)");
			return;
		}
		response.setContentType("image/png");
		ServletOutputStream ops = response.getOutputStream();
		Utils.copyStream(input, ops, -1);
		input.close();
		ops.flush();
		ops.close();
		JWSWebServer.graphsServed++;

		// delete the temp files when there is no session
		try {
			if (httpSession == null) {
				graph.delete();
			}
		} catch (Exception e) {
			Logger.log("Could not delete temporary file (E035)");
		}
	}

	/**
	 * Create a graph with the parameters from the servlet request
	 * 
	 * @param dirconfig
	 *            the parameters from the servlet request
	 * @param timestamp
	 *            the timestamp of the filename of the new file
	 * @param height
	 *            the height of the graph
	 * @param width
	 *            the width of the graph
	 * @param prefix
	 *            the filename prefix of the file
	 * @throws IOException
	 */
	private static void createGraph(String dirconfig, String timestamp,
			int height, int width, String prefix) throws IOException {
		StringTokenizer st = new StringTokenizer(dirconfig, ",");
		int i = 0;
		float[] parameters = new float[4];
		String locationA = null;
		String locationB = null;
		String locationC = null;
		try {
			// The first three tokens are location names. The next four are parsed as floats into
			// parameters, so exactly seven tokens are needed. Extra tokens are ignored.
			if (st.hasMoreTokens() && i == 0) {
				locationA = st.nextToken();
				i++;
			}
			if (st.hasMoreTokens() && i == 1) {
				locationB = st.nextToken();
				i++;
			}
			if (st.hasMoreTokens() && i == 2) {
				locationC = st.nextToken();
				i++;
			}
			int c = i;
			while (st.hasMoreTokens() && i < 7) {
				parameters[i - c] = Float.parseFloat(st.nextToken());
				i++;
			}
		} catch (Exception e) {
			throw new IOException("Error parsing parameters: " + e);
		}
		// i only reaches 7 when all three names and four numbers were read.
		if (i < 7) {
			throw new IOException("Not enough parameters");
		}

		float[] coords = SWAPDirDataProcessor.getCoordinates(parameters[0],
				parameters[1], parameters[2], parameters[3]);

		File commandfile = new File(ServletUtils.getCommandName(prefix));
		BufferedWriter out = new BufferedWriter(new FileWriter(commandfile));

		float maxx = coords[0];
		if (coords[2] > maxx) {
			maxx = coords[2];
		}
		if (coords[4] > maxx) {
			maxx = coords[4];
		}
		float minx = coords[0];
		if (coords[2] < minx) {
			minx = coords[2];
		}
		if (coords[4] < minx) {
			minx = coords[4];
		}
		float maxy = coords[1];
		if (coords[3] > maxy) {
			maxy = coords[3];
		}
		if (coords[5] > maxy) {
			maxy = coords[5];
		}
		float miny = coords[1];
		if (coords[3] < miny) {
			miny = coords[3];
		}
		if (coords[5] < miny) {
			miny = coords[5];
		}


		// figure space for buoys
		// we now assume the circle has a radius of 5% of the vectorspan: todo:
		// make independent of vector span
		float circleradius = (maxx-minx) / 20;
		miny -= circleradius;
		maxy += circleradius;
		minx -= circleradius;
		maxx += circleradius;
		
		// replace zero bounds by -1 or 1
		float glob_min_x;
		float glob_max_x;
		float glob_min_y;
		float glob_max_y;
		float glob_max;
		
		glob_min_x = minx;
		glob_max_x = maxx;
		// A bound that is exactly zero is widened to -1 or 1 so the range never ends on an axis
		// line.
		if (glob_min_x == 0) {
			glob_min_x = -1;
		}
		if (glob_max_x == 0) {
			glob_max_x = 1;
		}
		glob_min_y = miny;
		glob_max_y = maxy;
		if (glob_min_y == 0) {
			glob_min_y = -1;
		}
		if (glob_max_y == 0) {
			glob_max_y = 1;
		}
		
		// Uses the larger of the two spans for both axes. Together with "size ratio -1" this keeps
		// the figure square and undistorted.
		glob_max = glob_max_x - glob_min_x;
		if (glob_max_y - glob_min_y > glob_max) {
			glob_max = (glob_max_y - glob_min_y);
		}
		float offset = 0;
		

		out.write("set term png background \"#f3fbfb\" small size " + width + ", " + height + "\n");
		out.write("set out \"" + ServletUtils.getGraphName(prefix) + "\"\n");
		out.write("set nokey\n");
		out.write("set border 0\n");
		out.write("set size ratio -1\n");
		// One unit of margin on each side of the square range.
		out.write("set xrange [" + ((glob_min_x - offset)-1) + ":" + ((glob_min_x + glob_max + offset)+1) + "]\n");
		out.write("set yrange [" + ((glob_min_y - offset)-1) + ":" + ((glob_min_y + glob_max + offset)+1) + "]\n");
		// plot north line
		out.write("set arrow from " + 0 + "," + glob_min_y + " to " + 0 + "," + (glob_min_y + glob_max) + " lt -1 linewidth 3\n");
		out.write("set label \"North\" at " + 0 + "," + (glob_min_y + glob_max) + " front\n");
		// write labels
		out.write("set label \"A(" + labelText(locationA) + ")\" at " + (coords[0])
				+ "," + (coords[1]) + " front\n");
		out.write("set label \"B(" + labelText(locationB) + ")\" at " + (coords[2])
				+ "," + (coords[3]) + " front\n");
		out.write("set label \"C(" + labelText(locationC) + ")\" at " + (coords[4])
				+ "," + (coords[5]) + " front\n");
		out.write("set xzeroaxis lt -1\n");
		out.write("set yzeroaxis lt -1\n");
		// Five inline data blocks follow in this order: the A-B and B-C lines, the A-C line, then
		// three circles.
		out.write("plot '-' with lines lt 3, \\\n");
		out.write("     '-' with lines lt 1, \\\n");
		out.write("     '-' with filledcurve lt 2 , \\\n");
		out.write("     '-' with filledcurve lt 2 , \\\n");
		out.write("     '-' with filledcurve lt 2\n");
		out.write((coords[0]) + " " + (coords[1]) + "\n");
		out.write((coords[2]) + " " + (coords[3]) + "\n");
		// A blank line breaks the line between B and C within the first data block.
		out.write("\n");
		out.write((coords[2]) + " " + (coords[3]) + "\n");
		out.write((coords[4]) + " " + (coords[5]) + "\n");
		out.write("e\n");
		out.write((coords[0]) + " " + (coords[1]) + "\n");
		out.write((coords[4]) + " " + (coords[5]) + "\n");
		out.write("e\n");
		
		// Each circle is an octagon. The j = m point repeats j = 0 to close the filled curve.
		int m=8;
		for (int j=0;j<m+1;j++) {
		  out.write((coords[0]+circleradius*Math.cos((j*2*Math.PI)/(m)))+" "+(coords[1]+circleradius*Math.sin((j*2*Math.PI)/(m)))+"\n");		  
		}
		out.write("e\n");
		for (int j=0;j<m+1;j++) {
		  out.write((coords[2]+circleradius*Math.cos((j*2*Math.PI)/(m)))+" "+(coords[3]+circleradius*Math.sin((j*2*Math.PI)/(m)))+"\n");		  
		}
		out.write("e\n");
		for (int j=0;j<m+1;j++) {
		  out.write((coords[4]+circleradius*Math.cos((j*2*Math.PI)/(m)))+" "+(coords[5]+circleradius*Math.sin((j*2*Math.PI)/(m)))+"\n");		  
		}
		out.write("e\n");
		out.flush();
		out.close();
		// The gnuplot binary path comes from the "gnuplot" system property. A non-zero exit is
		// only logged, and the missing output file then shows up as E034.
		Process p = Runtime.getRuntime().exec(
				System.getProperty("gnuplot") + " " + commandfile);
		int status = -1;
		boolean done = false;
		while (!done) {
			try {
				status = p.waitFor();
				done = true;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (status != 0) {
			Logger.log("Gnuplot status:" + status);
		}
		Logger.log("DirectionalFigure: Generated graph");
	}

	/**
	 * Removes characters that would end the quoted gnuplot label or start a
	 * command substitution
	 * 
	 * @param text
	 *            the label text from the servlet request
	 * @return the label text without quotes, backslashes, backquotes and line breaks
	 */
	private static String labelText(String text) {
		if (text == null) {
			return null;
		}
		// Strips quotes, backslashes, backquotes and line breaks, so the text cannot leave the
		// quoted gnuplot label.
		return text.replaceAll("[\"\\\\`\\r\\n]", "");
	}

	/**
	 * Gets the graph width from the servlet request
	 * 
	 * @param request
	 *            the servlet request
	 * @return the graph width
	 */
	private static int getGraphWidth(HttpServletRequest request) {
		// Graphics parameters
		int width = 800;

		// Falls back to 800 when the parameter is missing or not a number, and then clamps the
		// value to the range 10 to 1000.
		try {
			width = (Integer.parseInt((request.getParameter("width"))));
		} catch (Exception e) {
		}

		if (width > 1000) {
			width = 1000;
		}
		if (width < 10) {
			width = 10;
		}

		return width;
	}

	/**
	 * Gets the graph height form the servlet request
	 * 
	 * @param request
	 *            the servlet request
	 * @return the graph height
	 */
	private static int getGraphHeight(HttpServletRequest request) {
		// Graphics parameters
		int height = 600;

		// Falls back to 600 when the parameter is missing or not a number, and then clamps the
		// value to the range 10 to 1000.
		try {
			height = (Integer.parseInt((request.getParameter("height"))));
		} catch (Exception e) {
		}

		if (height > 1000) {
			height = 1000;
		}
		if (height < 10) {
			height = 10;
		}

		return height;
	}

}
