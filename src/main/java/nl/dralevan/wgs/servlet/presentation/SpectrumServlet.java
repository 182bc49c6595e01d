/*
 * Turns one stored spectrum into a PNG chart by running the external gnuplot program, and serves
 * both an HTML page and the image. Without a graph parameter, resultPage reads radar, spectrum and
 * timestamp and picks a file key: the session id, or a millisecond-based string when there is no
 * session. createGraph then writes a data file and a gnuplot script named after that key, runs
 * gnuplot and deletes both inputs. The page embeds an img whose request carries graph=key, and
 * resultGraph streams the PNG stored under the key it resolves.
 */
package nl.dralevan.wgs.servlet.presentation;

import Acme.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.dralevan.wgs.core.JWSWebServer;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.servlet.ServletTemplate;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;

public class SpectrumServlet extends HttpServlet {
	
	/**
	 * The fixed chart size in pixels that resultPage passes to createGraph.
	 */
	private int graphHeight = 360;
	private int graphWidth  = 480;
	
	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException { 
		doGet(request,response);
	}

	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException { 
		// The graph parameter separates image requests from page requests. A missing graph file is
		// only logged, so the image request gets no body.
		if(request.getParameter("graph") == null) {
			resultPage(request, response);
		} else {
			try {
				resultGraph(request, response);
			} catch(IOException getOut) {
				Logger.log("Could not find graph (E042): "+getOut.getMessage());
			}
		}
	}

	public void resultGraph(HttpServletRequest request, HttpServletResponse response) throws IOException { 
		String index;
		// getSession(false) never creates a session. With a session, the session id is the key, as
		// in resultPage. Without one, the key sent in the graph parameter is used.
		HttpSession session = request.getSession(false);
		if(session == null) {
			Logger.log("session = null");
			index = request.getParameter("graph");
		} else {
			Logger.log("session = "+session.getId());
			index = session.getId();
		}
		
		Logger.log("resultgraph looking for file:"+ServletUtils.getGraphName(index));
		
		InputStream in = null;
        // Any failure to open the file is turned into an IOException, which doGet catches and
        // logs.
        try {
            File f = new File(ServletUtils.getGraphName(index));
            in = new FileInputStream(f);
        } catch (Exception e) {
        	Logger.log("Error reading file");
            throw new IOException("Graph not found");
        }

        response.setContentType("image/png");
        // Counts each graph that is about to be streamed.
        JWSWebServer.graphsServed++;
        ServletOutputStream outgoing = response.getOutputStream();
        Utils.copyStream(in, outgoing, -1);
        in.close();
        outgoing.flush();
        outgoing.close();
    }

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

	/**
	 * Returns true as soon as one value is neither NaN nor Float.MAX_VALUE, the value the data
	 * file also writes as missing. An empty array gives false.
	 */
	public boolean hasValidData(SpectralValue spectralValue) {
		boolean valid = false;
		float[] values = spectralValue.getValues();
		for(int i=0; i<values.length; i++)
			if((values[i] != Float.MAX_VALUE) && (!Float.isNaN(values[i]))) {
				valid=true;
				break;
			}
		return valid;
	}
	
	/**
	 * Keeps 800 when width is missing or not a number, then clamps the result to 10..1000. For
	 * example, width=5000 gives 1000 and width=3 gives 10.
	 */
	private static int getGraphWidth(HttpServletRequest request) {
		int width = 800;
		try {
			width = Integer.parseInt(request.getParameter("width"));
		} catch(Exception e) { }
		if(width>1000) width=1000;
		if(width<10) width=10;
		return width;
	}
	/**
	 * Follows the same rule as the width, with a default of 600.
	 */
	private static int getGraphHeight(HttpServletRequest request) {
		int height = 600;
		try {
			height = Integer.parseInt(request.getParameter("height"));
		} catch(Exception e) { }
		if(height>1000) height=1000;
		if(height<10) height=10;
		return height;
	}

    /**
     * Writes the gnuplot script: a PNG terminal sized width by height (the parameters arrive as
     * height, then width), output to this key's graph file, and NaN read as missing so invalid
     * bins leave gaps. It also sets the timestamp as the title, draws lines with a grid and no
     * legend, and plots columns 1 and 2 of the data file.
     */
    private File createCommandFile(long timeStamp, String domainUnit, String rangeUnit, int height, int width, String index) throws IOException {
    	File f = new File(ServletUtils.getCommandName(index));
    	System.out.println(f+"");
    	BufferedWriter out = new BufferedWriter(new FileWriter(f));
        out.write("set term png background \"#f3fbfb\" small size "+width+", "+height+"\n");
        out.write("set out \""+ServletUtils.getGraphName(index)+"\"\n");
        out.write("set datafile missing \"NaN\"\n");
        out.write("set title \""+new Date(timeStamp)+"\"\n");
        out.write("set style data l\n");
        out.write("set grid\n");
        out.write("show grid\n");
        out.write("set nokey\n");
        out.write("set xlabel \""+domainUnit+"\"\n");
        out.write("set ylabel \"["+rangeUnit+"]\"\n");
        out.write("plot \""+ServletUtils.getDataName(index)+"\" using 1:2;\n");
        out.flush();
        out.close();
        return f;
    }
    
    /**
     * Writes one "x y" line per bin, where x is the bin index times a step chosen by spectrum
     * type.
     */
    private File createDataFile(long timeStamp, SpectralValue spectralValue, String index) throws IOException {
    	File f = new File(ServletUtils.getDataName(index));
    	BufferedWriter out = new BufferedWriter(new FileWriter(f));
		float[] values = spectralValue.getValues();
		Logger.log("Datatype:"+spectralValue.getType());
		// step between bins on the x axis depends on the spectrum type
		int doppler = 1;
		// Example: for type 5, bin 3 is written at x=15. For types 101, 165 and 166 it is written
		// at x=30, and for any other type at x=3.
		if(spectralValue.getType() == 5) 
			doppler = 5;
		else if((spectralValue.getType() == 101) || (spectralValue.getType() == 165) || (spectralValue.getType() == 166)) 
			doppler = 10;
		for( int i=0; i<values.length; i++) {
			// Missing values are written as the literal NaN, which the script declares as missing
			// data.
			if((values[i] != Float.MAX_VALUE) && (!Float.isNaN(values[i])))
				out.write(""+(i*doppler)+" "+values[i]+"\n");	
			else
				out.write(""+(i*doppler)+" NaN\n");	
		}
        out.flush();
        out.close();
        return f;
    }

	public void resultPage(HttpServletRequest request, HttpServletResponse response) throws IOException { 
		// The default key is the current time in milliseconds. Without a session it becomes
		// "-<millis>-0-000", and with a session it is replaced by the session id.
		String index = ""+new Date().getTime();
		HttpSession session = ServletUtils.getSession(request);

		ModuleManager.getStorageAndRetrievalModule();
		RadarModule radarModule = ModuleManager.getRadarModule();

		String radar = request.getParameter("radar");
		String spectrum = request.getParameter("spectrum");
		String timestampString = request.getParameter("timestamp");
		
		if((radar == null) || (spectrum == null) || (timestampString == null)) {
			ServletUtils.errorResponse(request, response, "Error in servlet parameters (E040)");
			return;
		}
		if(session == null) 
			index = "-"+index+"-0-000";
		else 
			index = session.getId();

		// A non-numeric radar or timestamp makes these constructors throw NumberFormatException,
		// which is not caught here.
		int radarIndex = new Integer(radar).intValue();
		int spectrumType = StorableData.getTypeFromName(spectrum);
		long timeStamp = new Long(timestampString).longValue();

		// Any failure while building the graph, including missing data, all-invalid data or a
		// gnuplot error, becomes an error page carrying the exception message.
		try {
			createGraph(radarIndex, spectrumType, timeStamp, graphHeight, graphWidth, index);
		} catch (Exception e) {
			ServletUtils.errorResponse(request, response, "Error creating graph: "+e.getMessage());
			return;
		} 

		response.setContentType( "text/html" );
		PrintWriter out = response.getWriter();	  
	
		ServletTemplate.addHeaderAndBodyStart(out, "Retrieve Spectrum");
		ServletTemplate.addSubtitle(out, "Retrieve Spectrum");

		out.println("Radar = "+radarModule.getRadarAt(radarIndex).getName()+"&nbsp;&nbsp;&nbsp;&nbsp;");
		out.println("Spectrum = "+htmlEncode(spectrum)+"&nbsp;&nbsp;&nbsp;&nbsp;");
		out.println("TimeStamp = "+TimeStamper.toString(timeStamp)+"<br><br>");
		// The image URL carries the key as graph, so doGet routes the browser's follow-up request
		// to resultGraph.
		out.println("<img src=\"nl.dralevan.wgs.servlet.presentation.SpectrumServlet?graph="+index+"&timestamp="+timeStamp+"\" >");

		ServletTemplate.addFooterAndBodyEnd(out);
		out.close();
	}
	
	/**
	 * Loads the spectral value for this sensor, type and timestamp and rejects null or all-invalid
	 * data. It then writes the data file and then the command file, and runs the program named by
	 * the gnuplot system property with the script path as its one argument.
	 */
	@SuppressWarnings("deprecation")
	public void createGraph(int radarIndex, int spectrumType, long timeStamp, int graphHeight, int graphWidth, String index) throws Exception {
		StorageAndRetrievalModule storageAndRetrievalModule = ModuleManager.getStorageAndRetrievalModule();
		SpectralValue spectralValue = (SpectralValue) storageAndRetrievalModule.getValue(spectrumType, radarIndex, timeStamp);

		if(spectralValue == null)
			throw new Exception("No data found");
		if(hasValidData(spectralValue)) {
			Logger.log("SpectrumServlet: Generating graph...");

			String domainUnit = StorableData.getDomainUnit(spectrumType);
			String rangeUnit = StorableData.getRangeUnit(spectrumType);
			
			File dataFile = createDataFile(timeStamp, spectralValue, index);
			File commandFile = createCommandFile(timeStamp, domainUnit, rangeUnit, graphHeight, graphWidth, index);
		
			Process p = Runtime.getRuntime().exec(System.getProperty("gnuplot")+" "+commandFile);			
			boolean finished = false;
			int result = -1;
			while( !finished ) {
				try {
					// wait for Gnuplot to finish, pass on the return status
					result = p.waitFor();
					finished = true;
				} catch ( InterruptedException e ) {
					Thread.currentThread().interrupt();
				}
			}
			// A nonzero exit status is logged at level 4 and aborts with an exception, which
			// leaves both input files in place. On success only the inputs are deleted, and the
			// PNG stays for resultGraph to read.
			if ( result != 0 ) {
				Logger.log("Gnuplot status:"+result, 4);
				throw new Exception("Could not create graph");
			}
			Logger.log("ParameterServlet: Generated graph.");
			try {
				dataFile.delete();
				commandFile.delete();
			} catch (Exception e) {
				Logger.log("Could not delete temporary files");
			}
		} else {
			throw new Exception("No valid data!");
		}
	}

}
