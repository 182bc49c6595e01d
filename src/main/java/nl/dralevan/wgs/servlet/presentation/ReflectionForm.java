/*
 * Serves one servlet path that lets a user pick a sensor, fetches its reflection diagram and shows
 * it either as a PNG plot or as plain text lines. doGet dispatches on which of the "graph" and
 * "radar" parameters are present: the form posts back here with only "radar", and the result page
 * embeds an image URL carrying both, so the browser's second request streams the PNG. Plots are
 * made by writing whitespace-separated data files and a gnuplot command script under a base name,
 * running the executable named by the "gnuplot" system property and waiting for it. The PNG is
 * then read back by resultGraph using the same base name, which is the session id when a session
 * exists. The static test path does the same with a text terminal and prints the result to
 * standard output.
 */
package nl.dralevan.wgs.servlet.presentation;

import Acme.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.radar.driver.ReflectionDiagram;
import nl.dralevan.wgs.servlet.ServletTemplate;

/**
 * A web page form that requests a reflection diagram.
 */
public class ReflectionForm extends HttpServlet
	{
	/**
	 * Not used by resultPage, which keeps the requested diagram in a local variable.
	 */
	private ReflectionDiagram rd;
	/**
	 * Set by requestPage from the session's "expertmode" attribute, and only when that attribute
	 * is present; when true the form gets the extra "Unprocessed" checkbox.
	 */
	private boolean expertMode = false;
	/**
	 * Pixel size handed to gnuplot's png terminal as "size width, height" for every graph made by
	 * resultPage.
	 */
	private int graphHeight = 360;
	private int graphWidth  = 480;

	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
		{
		doGet( request, response );
		}

	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
		{
		// Dispatch table: no parameters shows the form, "radar" alone builds the result page,
		// "graph" with "radar" streams the image, and "graph" alone is rejected.
		if ( request.getParameter( "graph" ) == null && request.getParameter( "radar" ) == null )
			requestPage( request, response );
		else if ( request.getParameter( "graph" ) == null && request.getParameter( "radar" ) != null )
			resultPage( request, response );
		else if (  request.getParameter( "graph" ) != null && request.getParameter( "radar" ) != null )
			resultGraph( request, response );
		else
			{
			ServletUtils.errorResponse( request, response, "Error in servlet parameters (E032)" );
			}
		}

	public void requestPage( HttpServletRequest request, HttpServletResponse response ) throws IOException
		{
		// Check the expert mode
		HttpSession session     = ServletUtils.getSession( request );
		if ( session != null )
			{
			// The attribute is only read, never written, in this class; any value other than
			// "true" switches expert mode off.
			String val = (String)session.getAttribute( "expertmode" );
			if ( val != null )
				expertMode = val.equals( "true" );
			}

		RadarModule rm = ModuleManager.getRadarModule();
		response.setContentType( "text/html" );
		PrintWriter out = response.getWriter();
		
		//Write header
		ServletTemplate.addHeaderAndBodyStart( out, "Retrieve Raw Sensor Data" );

		// Write navigation table and subtitle
		ServletTemplate.addSubtitle( out, "Retrieve Raw Sensor Data" );

		out.println( "<form name=\"ReflectionForm\" method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.ReflectionForm\">" );
		out.println( "<table border=0 width=\"100%\">" );

		out.println( "<tr>" );
		out.println( "<td align=center>Sensor: <select size=\"1\" name=\"radar\">" );
		for ( int i = 0; i < rm.getRadarCount(); i++ )
			{
			out.println( "<option value=\"" + i + "\"" );
			// Sensors whose driver cannot produce a reflection diagram stay listed but disabled,
			// so the submitted "radar" value is the index of a capable sensor in the radar
			// module's list.
			if ( !rm.getRadarAt( i ).getDriver().hasReflectionDiagram() )
				{
				out.println( " disabled=\"disabled\" " );
				}
			out.println( ">" + rm.getRadarAt( i ).getName() + "</option>" );
			}
		out.println( "</select>" );
		out.println( "</td>" );
		out.println( "<td>" );
		// Only the presence of "autoRange" matters to resultPage; its value is never inspected.
		out.println( "<input type=\"checkbox\" name=\"autoRange\" value=\"75\" unchecked>" + 
		        "Auto range " );
		out.println( "</input>" );
		out.println( "</td>" );
		
		if ( expertMode )
			{
			out.println( "<td>" );
			out.println( "<input type=\"checkbox\" name=\"unprocessed\" value=\"75\" unchecked>" + 
						"Unprocessed " );
			out.println( "</input>" );
			out.println( "</td>" );
			}
		
		out.println( "<tr>" );
		// The form posts to this servlet, and doPost forwards to doGet; with "radar" set and no
		// "graph" parameter the request lands in resultPage.
		out.println( "<td colspan=3 align=center><input type=\"submit\" value=\"Request\" name=\"B1\">" );
		out.println( "</td>" );
		out.println( "</tr>" );
		out.println( "</table>" );
		out.println( "</form>" );

		ServletTemplate.addFooterAndBodyEnd( out );
		out.close();
		}

	public void resultPage( HttpServletRequest request, HttpServletResponse response ) throws IOException
		{
		// Milliseconds since the epoch as text; it becomes the graph title and, without a session,
		// part of the file base name.
		String timeStamp = "" + (new Date()).getTime();
		HttpSession session  = ServletUtils.getSession( request );
		
		String lRadar  = request.getParameter( "radar" );
		String lAutoRange = request.getParameter( "autoRange" );
		String unprocessed = request.getParameter( "unprocessed" );

		if ( lRadar == null  )
			{
			ServletUtils.errorResponse( request, response, "Error in servlet parameters (E033)" );
			return;
			}

		// The base name decides where temporary and PNG files go, so two requests in one session
		// share and overwrite the same files.
		String fName = "";	
		if (session == null)
			{
			fName = "-" + timeStamp + "-" + 0 + "-000" ;
			}
		else	
			{
			fName = session.getId();
			}
		
		// A non-numeric "radar" value makes the Integer constructor throw NumberFormatException
		// before any output is written.
		int iRadar = new Integer( lRadar ).intValue();
		
		RadarModule rm = ModuleManager.getRadarModule();
		//Create graph
		Logger.log( "ReflectionForm: Generating graph..." );
		float minScale = 0.0f;
		Logger.log( "lAutoRange=" + lAutoRange );
		ReflectionDiagram rd;
		// "unprocessed" takes precedence over "autoRange": it calls the one-argument getter,
		// otherwise the boolean says whether auto range was ticked.
		if ( unprocessed != null )
			{
			rd = rm.getReflectionDiagram( iRadar );
			}
		else if( lAutoRange == null )
			{
			rd = rm.getReflectionDiagram( iRadar, false );
			}
		else
			{
			rd = rm.getReflectionDiagram( iRadar, true );
			}
		
		// The graph is made before any HTML is written, so a failure can still be answered with a
		// full error page instead of a half-written result.
		if ( rd != null && rd.isValid() )
			{
			if ( rd.isGraph() )
				{
				try
					{
					// Unprocessed data gets sample-versus-signal axes without the filter curve;
					// processed data gets distance-versus-intensity axes plus the filter line.
					if (unprocessed == null)
						{
						createGraph( iRadar, rd, timeStamp, graphHeight, graphWidth, fName );
						}
					else
						{
						createRawGraph( iRadar, rd, timeStamp, graphHeight, graphWidth, fName );
						}
					}
				catch ( Exception e )
					{
					ServletUtils.errorResponse( request, response, "Error creating graph (E033): " + e.getMessage() );
					return;
					}
				}
			}
		
		
		response.setContentType( "text/html" );
		PrintWriter out = response.getWriter();
		
		//Write header
		ServletTemplate.addHeaderAndBodyStart( out, "Retrieve Raw Sensor Data" );

		// Write navigation table and subtitle
		ServletTemplate.addSubtitle( out, "Retrieve Raw Sensor Data" );
		
		out.println( "<table border=0 width=\"100%\">" );
		out.println( "<tr>" );
		out.println( "<td>Sensor = " + rm.getRadarAt( iRadar ).getName() );
		out.println( "</td>" );
		out.println( "</tr>" );
		out.println( "<tr>" );
		out.println( "<td>" );
		if( rd != null && rd.isValid() )
			{
			Logger.log( "TIME:" + new Date( rd.getTime() ) );
			if (rd.isGraph() )
				{
				// The image URL passes the base name as "graph" so resultGraph can find the PNG
				// even without a session; "autoRange" is sent as the integer part of minScale,
				// which is 0 here.
				out.println( "<img src=\"" +
					"nl.dralevan.wgs.servlet.presentation.ReflectionForm?" + 
					"graph=" + fName + "&amp;" +
					"radar=" + lRadar + "&amp;" +
					"time=" + rd.getTime() + "&amp;" +
					"autoRange=" + (int)minScale + "&amp;" +
					"\" " +
					" alt=\"Raw Sensor Data\" title=\"Raw Sensor Data\"" + ">" );
				}
			else
				{
				// Text-only diagrams get the current time followed by a new table row holding the
				// description lines.
				out.print( new Date() );
				out.println( "</td>" );
				out.println( "</tr>" );
				out.println( "<tr>" );
				out.println( "<td>" );
				StringBuffer str = new StringBuffer();				
				for ( int i = 0; i < rd.getDescription().length; i++ )
					{
					// Null entries are skipped and a newline is added only when missing, so ["a",
					// null, "b\n"] becomes "a\nb\n".
					String line = rd.getDescription()[i];
					if ( line != null )
						{
						str.append( line );
						if ( !line.endsWith( "\n" ) )
							{
							str.append( '\n');
							}
						}
					}
				out.println( "<textarea name=\"textlines\" rows=\"20\" cols=\"80\" readonly wrap=\"off\">" + 
							str + "</textarea>" );
				}
			}
		else
			out.println( "The requested reflection diagram was invalid." );
		out.println( "</td>" );
		out.println( "</tr>" );
		out.println( "</table>" );
		
		ServletTemplate.addFooterAndBodyEnd( out );
		out.close();
		}
	
	public void resultGraph( HttpServletRequest request, HttpServletResponse response ) throws IOException
		{		
		RadarModule rm = ModuleManager.getRadarModule();
		
		String lRadar = request.getParameter( "radar" );
		String timeStamp  = request.getParameter( "time" ); 
		// An existing session is looked up, none is made; without one the base name is the "graph"
		// parameter, which resultPage set to the name it chose.
		HttpSession session = request.getSession( false );
		String fName;
		
		if (session == null)
			{
			Logger.log( "session = null" );
			fName = request.getParameter( "graph" );
			}
		else
			{
			Logger.log( "session = " + session.getId() );
			fName = session.getId();
			}
		
		// Maps the base name to the same PNG path that the command files set as gnuplot's output.
		fName = ServletUtils.getGraphName(fName);
		
		Logger.log( "resultgraph looking for file:" + fName );
		

		InputStream in = null;
		try
			{
			File file = new File( fName );  
			in = new FileInputStream( file );
			}
		catch ( Exception e )
			{
			Logger.log( "Error reading file (E034)" );
			// A missing or unreadable PNG turns into an IOException for the container instead of
			// an error page.
			throw new IOException( "Graph not found (E034)" );
			}
		
		response.setContentType( "image/png" );
		ServletOutputStream out = response.getOutputStream();
		
		// Copies the whole PNG to the response; a length of -1 is passed as the limit.
		Utils.copyStream( in, out, -1 );
		in.close();
		out.flush();
		out.close();
		// Static counter in the web server class, bumped only after a graph has been streamed
		// completely.
		JWSWebServer.graphsServed++;
		}
	
	
	/**
	 * Diagnostic entry point that builds a text-terminal plot for one sensor index and prints it;
	 * an index not below the radar count just logs "No sensor".
	 */
	public static void test( int sensorIndex )
		{
		ReflectionDiagram rd = null;		
		RadarModule rm = ModuleManager.getRadarModule();
		Logger.log( "ReflectionForm: Generating graph..." );
		if ( rm.getRadarCount() > sensorIndex )
			{
			rd = rm.getReflectionDiagram( sensorIndex, false );
		
			if ( rd != null && rd.isValid() )
				{
				if ( rd.isGraph() )
					{
					try
						{
						Logger.log("Generating graph");
						createDumbGraph( rd );
						}
					catch ( Exception e )
						{
						Logger.log( "Error creating graph (E033): " + e.getMessage() );
						return;
						}
					}
				}
			}
		else
			{
			Logger.log( "No sensor" );
			}
		}

	private static void createDumbGraph( ReflectionDiagram rd ) throws IOException
		{
		// Uses the fixed base name "dumb", so concurrent calls would write the same files.
		File dumbFile = new File( ServletUtils.getDataName( "dumb" ) );		
		BufferedWriter dumbWr = new BufferedWriter( new FileWriter( dumbFile ) );
		
		float[] dataX = rd.getReflectionXData();
		float[][] dataY = rd.getReflectionYData();
		
		Logger.log( "Xsize: " + dataX.length );
		Logger.log( "Ysize: " + dataY.length );
		// One row per x sample: the x value followed by each series' y value at that sample, so
		// dataY is indexed [series][sample] and each series needs at least dataX.length entries.
		for ( int i = 0; i < dataX.length; i++ )
			{
			dumbWr.write( dataX[i] + " " );
			for ( int j = 0; j < dataY.length; j++ )
				{
				dumbWr.write( dataY[j][i] + " ");
				}
			dumbWr.write( "\n");
			}
		dumbWr.flush();
		dumbWr.close();
		
		//Filter intensities
		File filterFile = new File( ServletUtils.getFilterName( "dumb" ) );		
		BufferedWriter filterWr = new BufferedWriter( new FileWriter( filterFile ) );
		
		float[] filterX = rd.getFilterXData();
		float[] filterY = rd.getFilterYData();	

		for ( int i = 0; i < filterX.length; i++ )
			{
			filterWr.write( filterX[i] + " " + filterY[i] + "\n" );
			}
		filterWr.flush();
		filterWr.close();
		
		//Commands for gnuplot
		File cmdFile = new File( ServletUtils.getCommandName( "dumb" ) );		
		BufferedWriter cmdWr = new BufferedWriter( new FileWriter( cmdFile ) );
		
		int valueCount = rd.getReflectionYData().length;
		
		// gnuplot's "dumb" terminal renders the plot as text characters, which is what lets the
		// output be printed line by line below.
		cmdWr.write( "set term dumb\n" );
		cmdWr.write( "set out \"" + ServletUtils.getGraphName( "dumb" ) + "\"\n" ); 
		// Any data point written as exactly this text is treated by gnuplot as missing and left
		// out of the line.
		cmdWr.write( "set datafile missing \"3.4028235E38\"\n" );
		cmdWr.write( "set title \"" + new Date() + "\"\n" );
		cmdWr.write( "set style data l\n" );
		cmdWr.write( "set nokey\n" );
		cmdWr.write( "set xlabel \"distance [m]\"\n" );
		cmdWr.write( "set ylabel \"intensity [dB]\"\n" );
		cmdWr.write( "set yrange [0:*]\n" );
		cmdWr.write( "plot " );
		int[] types = new int[]{ 3, 1, 4, 5, 6, 7 };
		for ( int i = 0; i < valueCount; i++ )
			{
			// Line types cycle through the six entries, so series 0 uses type 3 and series 6 wraps
			// back to type 3.
			int type = types[i % types.length];
			// Column 1 holds x, so series i is read from column i+2; with two series this writes
			// "using 1:($2) lt 3, " then "using 1:($3) lt 1 ;".
			cmdWr.write( "\"" + ServletUtils.getDataName( "dumb" ) + 
							"\" using 1:($" + (i + 2) + ") lt " + type );
			if ( i == valueCount -1 )
				{
				cmdWr.write( " ;\n" );
				}
			else
				{
				cmdWr.write( ", " );
				}
			}
		
		cmdWr.flush();
		cmdWr.close();	
		
		
		// The command is the executable path from the "gnuplot" system property, a space and the
		// command file's path.
		Process process = Runtime.getRuntime().exec( System.getProperty( "gnuplot" ) + " " + cmdFile );
		boolean ready = false;
		int status = -1;
		// Loops until waitFor returns the exit status; an interrupt is caught, the thread's
		// interrupt flag is set again, and the wait is retried.
		while( !ready )
			{
			try
				{
				status = process.waitFor(); //<- process stops
				ready = true;
				}
			catch( InterruptedException e )
				{
				Thread.currentThread().interrupt();
				}
			}
		
		// A nonzero exit is only logged here, unlike the servlet paths, and the output file is
		// still read.
		if( status != 0 )
			{
			Logger.log( "Gnuplot status:" + status );
			}
		
		Logger.log( "ReflectionForm: Generated graph" );

		File outFile = new File( ServletUtils.getGraphName( "dumb" ) );		
		
		FileInputStream fstream = null;
		BufferedInputStream bstream = null;
		DataInputStream in = null;
		  try
			  {
			  // Open the file
			  fstream = new FileInputStream( outFile );
			  // Wrap the file stream in a buffered data input stream
			  	bstream = new BufferedInputStream( fstream );
			  	in = new DataInputStream( bstream );
			  // Continue to read lines while there are still some left to read
			  while ( in.available() != 0 )
			  {  // Print file line to screen
			  // DataInputStream.readLine reads bytes up to a line end and turns each byte into a
			  // char.
			  System.out.println (in.readLine() );
			  }
			  // Close our input stream
			  fstream.close();
			  bstream.close();
			  in.close();
		  }
		  catch ( FileNotFoundException e ) 
			  { e.printStackTrace(); }
		  catch (IOException e) 
			  { e.printStackTrace(); }
		try
			{
			// Only the data and command files are removed here; the filter and text-graph files
			// stay on disk.
			dumbFile.delete();
			cmdFile.delete();
			}
		catch( Exception e )
			{
			Logger.log( "Could not delete temporary files (E037)" );
			}
		}

	/**
	 * Creates a graph of the unprocessed sensor data.
	 * 
	 * @param iRadar index of the sensor
	 * @param rd Reflection diagram to use
	 * @param timeStamp time shown in the graph title
	 * @param graphHeight height of the graph
	 * @param graphWidth width of the graph
	 * @param fName base name of the temporary and graph files
	 * @throws Exception if the graph could not be created
	 */
	private void createRawGraph( int iRadar, ReflectionDiagram rd, String timeStamp,
		int graphHeight, int graphWidth, String fName ) throws Exception
		{
		// The data file must exist before gnuplot runs, since the command file only names it by
		// path.
		File dataFile = createDataFile( rd, fName );
		File cmdFile  = createRawCommandFile( timeStamp, rd, graphHeight, graphWidth, fName );
	
		//Execute graph command
		Process process = Runtime.getRuntime().exec( System.getProperty( "gnuplot" ) + " " + cmdFile );
		boolean ready = false;
		int status = -1;
		while( !ready )
			{
			try
				{
				status = process.waitFor(); //<- process stops
				ready = true;
				}
			catch( InterruptedException e )
				{
				Thread.currentThread().interrupt();
				}
			}
		
		// A nonzero gnuplot exit is raised as an Exception, which resultPage turns into the "Error
		// creating graph" page.
		if( status != 0 )
			{
			Logger.log( "Gnuplot status:" + status );
			throw new Exception( "Could not create graph" );
			}

		Logger.log( "ReflectionForm: Generated graph" );

		//Clean up
		try
			{
			dataFile.delete();
			cmdFile.delete();
			}
		catch( Exception e )
			{
			Logger.log( "Could not delete temporary files (E037)" );
			}
		}
		
	private void createGraph( int iRadar, ReflectionDiagram rd, String timeStamp,
			int graphHeight, int graphWidth, String fName ) throws Exception 
		{		
		File dataFile   = createDataFile( rd, fName );
		File cmdFile    = createCommandFile( timeStamp, rd, graphHeight, graphWidth, fName );
		// Order between these three writes does not matter, but all must finish before exec
		// because the script reads both the data and the filter file.
		File filterFile = createFilterFile( rd, fName );
	
		//Execute graph command
		Process process = Runtime.getRuntime().exec( System.getProperty( "gnuplot" ) + " " + cmdFile );
		boolean ready = false;
		int status = -1;
		while( !ready )
			{
			try
				{
				status = process.waitFor(); //<- process stops
				ready = true;
				}
			catch( InterruptedException e )
				{
				Thread.currentThread().interrupt();
				}
			}
		
		if( status != 0 )
			{
			Logger.log( "Gnuplot status:" + status );
			throw new Exception( "Could not create graph" );
			}

		Logger.log( "ReflectionForm: Generated graph" );
		
		//Clean up
		try
			{
			// Only inputs are deleted; the PNG stays so the following image request from the
			// result page can stream it.
			dataFile.delete();
			cmdFile.delete();
			filterFile.delete();
			}
		catch( Exception e )
			{
			Logger.log( "Could not delete temporary files (E037)" );
			}
		}

	private File createDataFile( ReflectionDiagram rd, String fName )
		throws IOException
		{
		// Same layout as in the text-graph path: x in column 1, then one column per series.
		File dataFile = new File( ServletUtils.getDataName( fName ) );
		BufferedWriter dataWr = new BufferedWriter( new FileWriter( dataFile ) );
		
		float[] dataX = rd.getReflectionXData();
		float[][] dataY = rd.getReflectionYData();

		Logger.log( "Xsize: " + dataX.length );
		Logger.log( "Ysize: " + dataY.length );
		for ( int i = 0; i < dataX.length; i++ )
			{
			dataWr.write( dataX[i] + " " );
			for ( int j = 0; j < dataY.length; j++ )
				{
				dataWr.write( dataY[j][i] + " ");
				}
			dataWr.write( "\n" );
			}
		dataWr.flush();
		dataWr.close();
		return dataFile;
		}
	
	private File createFilterFile( ReflectionDiagram rd, String fName )
		throws IOException
		{
		File filterFile = new File( ServletUtils.getFilterName( fName ) );
		BufferedWriter filterWr = new BufferedWriter( new FileWriter( filterFile ) );
		
		float[] filterX = rd.getFilterXData();
		float[] filterY = rd.getFilterYData();	
		
		// Writes two columns per row; filterY must have at least filterX.length values.
		for( int i = 0; i < filterX.length; i++ )
			{
			filterWr.write( filterX[i] + " " + filterY[i] + "\n" );
			}
		filterWr.flush();
		filterWr.close();
		return filterFile;
		}
	
	private File createRawCommandFile( String timeStamp, ReflectionDiagram rd, 
			int graphHeight, int graphWidth, String fName ) throws IOException
		{
		File cmdFile = new File( ServletUtils.getCommandName( fName ) );
		BufferedWriter cmdWr = new BufferedWriter( new FileWriter( cmdFile ) );
	
		int valueCount = rd.getReflectionYData().length;

		//gnuplot options:
		cmdWr.write( "set term png background \"#f3fbfb\" small size " + graphWidth + ", " + graphHeight + "\n" );
		cmdWr.write( "set out \"" + ServletUtils.getGraphName( fName ) + "\"\n" ); 
		cmdWr.write( "set datafile missing \"3.4028235E38\"\n" );
		// timeStamp must be a decimal millisecond count; Long.parseLong throws
		// NumberFormatException otherwise.
		cmdWr.write( "set title \"" + new Date( Long.parseLong( timeStamp ) ) + "\"\n" );
		cmdWr.write( "set style data l\n" );
		cmdWr.write( "set grid\n" );
		cmdWr.write( "show grid\n" );
		cmdWr.write( "set nokey\n" );
		cmdWr.write( "set xlabel \"sample\"\n" );
		cmdWr.write( "set ylabel \"signal strength\"\n" );
		// Both ends autoscale, unlike the processed graph, which fixes the lower bound at 0.
		cmdWr.write( "set yrange [*:*]\n" );
	
		//gnuplot executable command
		cmdWr.write( "plot " );
		int[] types = new int[]{ 3, 1, 4, 5, 6, 7 };
		for ( int i = 0; i < valueCount; i++ )
			{
			int type = types[i % types.length];
			cmdWr.write( "\"" + ServletUtils.getDataName( fName ) + 
						 "\" using 1:($" + (i + 2) + ") lt " + type );

			// The last series ends the plot command with ";" and a newline; an empty series array
			// leaves "plot " with nothing after it.
			if ( i == valueCount -1 )
				{
				cmdWr.write( " ;\n" );
				}
			else
				{
				cmdWr.write( ", " );
				}
			}
	
		cmdWr.flush();
		cmdWr.close();	
		return cmdFile;
		}

	private File createCommandFile( String timeStamp, ReflectionDiagram rd, 
		int graphHeight, int graphWidth, String fName ) throws IOException
		{
		File cmdFile = new File( ServletUtils.getCommandName( fName ) );
		BufferedWriter cmdWr = new BufferedWriter( new FileWriter( cmdFile ) );
	
		int valueCount = rd.getReflectionYData().length;
		
		//gnuplot options:
		cmdWr.write( "set term png background \"#f3fbfb\" small size " + graphWidth + ", " + graphHeight + "\n" );
		cmdWr.write( "set out \"" + ServletUtils.getGraphName( fName ) + "\"\n" ); 
		cmdWr.write( "set datafile missing \"3.4028235E38\"\n" );
		cmdWr.write( "set title \"" + new Date( Long.parseLong( timeStamp ) ) + "\"\n" );
		cmdWr.write( "set style data l\n" );
		cmdWr.write( "set grid\n" );
		cmdWr.write( "show grid\n" );
		cmdWr.write( "set nokey\n" );
		cmdWr.write( "set xlabel \"distance [m]\"\n" );
		cmdWr.write( "set ylabel \"intensity [dB]\"\n" );
		cmdWr.write( "set yrange [0:*]\n" );
		
		//gnuplot executable command
		cmdWr.write( "plot " );
		int[] types = new int[]{ 3, 1, 4, 5, 6, 7 };
		for ( int i = 0; i < valueCount; i++ )
			{
			int type = types[i % types.length];
			// Every data series ends with ", " because the filter curve always follows as the last
			// entry; with one series the line reads "plot <data> using 1:($2) lt 3, <filter> using
			// 1:($2) lt 2;".
			cmdWr.write( "\"" + ServletUtils.getDataName( fName ) + 
						 "\" using 1:($" + (i + 2) + ") lt " + type + ", " );
			}
		cmdWr.write( "\"" + ServletUtils.getFilterName( fName ) + 
				 	 "\" using 1:($2) lt 2;\n" );
	
		cmdWr.flush();
		cmdWr.close();	
		return cmdFile;
		}
	
	/**
	 * Width from the "width" request parameter, defaulting to 800 when it is missing or not an
	 * integer, then clamped to 10..1000; "1500" gives 1000 and "abc" gives 800.
	 */
	private static int getGraphWidth( HttpServletRequest request )
		{
		int width = 800;
	
		try
			{
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so a missing parameter also falls back to the default.
			width = Integer.parseInt( request.getParameter( "width" ) );
			}
		catch ( Exception e )
			{
			// keep the default width
			}
		if ( width > 1000 )
			{
			width = 1000;
			}
		if ( width < 10 )
			{
			width = 10;
			}
		return width;
		}
		
	/**
	 * Same rules as the width with a default of 600: "5" becomes 10, a missing parameter 600, and
	 * "2000" becomes 1000.
	 */
	private static int getGraphHeight( HttpServletRequest request )
		{
		int height = 600;
	
		try
			{
			height = Integer.parseInt( request.getParameter( "height" ) );
	
			}
		catch ( Exception e )
			{
			// keep the default height
			}
		if ( height > 1000 )
			{
			height = 1000;
			}
		if ( height < 10 )
			{
			height = 10;
			}
		
	
		return height;
		}
	}
