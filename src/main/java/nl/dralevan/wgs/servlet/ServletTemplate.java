/*
 * Static helpers that write fixed HTML fragments to a PrintWriter, so servlets build a page by
 * calling them in order: header and body start, then content such as titles, tables, forms and
 * combo boxes, then the footer. Arguments are put into the markup exactly as given. Subtitles may
 * carry a prefix read from the first line of /etc/SUBTITLEPREFIX and cached in static fields
 * shared by all callers.
 */
package nl.dralevan.wgs.servlet;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Vector;

public abstract class ServletTemplate {

	/**
	 * Cached subtitle prefix. Once addSubtitle has read a non-empty line, it ends in ": ".
	 */
	private static volatile String subTitlePrefix = "";
	private static volatile boolean checkedSubTitlePrefix = false;

	public ServletTemplate() {}

	
	public static void addHeaderAndBodyStart( PrintWriter out, String title) {
		out.println( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n" +
										 "<HTML>\n" +
										 "<HEAD><TITLE>" + title + "</TITLE>" +
										 "<meta http-equiv=\"cache-control\" content=\"no-cache\">"+
										 "<meta http-equiv=\"pragma\" content=\"no-cache\">"+
										 "</HEAD>\n" +
										 "<BODY bgcolor=\"F3FbFb\">\n");
}

	
	public static void addFooterAndBodyEnd( PrintWriter out ) {
		out.println( "</BODY></HTML>\n" );
	}
	
	
	public static void addDefaultTableStart(PrintWriter out) {
		out.println("<TABLE border=1>\n");
	}
	
	
	public static void addDefaultTableEnd(PrintWriter out) {
		out.println("</TABLE>\n");
	}

	
	public static void addMainTitle(PrintWriter out, String title) {
		out.println("<H1>" + title + "</H1><P>\n");
	}
	
	
	public static void addSubtitle(PrintWriter out, String title) {
		// The flag is set only after a successful read. A missing or unreadable file leaves the
		// prefix empty and is tried again on the next call.
		if ( !checkedSubTitlePrefix ) {
			try {
				BufferedReader in = new BufferedReader( new FileReader ("/etc/SUBTITLEPREFIX"));
				String line = in.readLine();
				// an empty file means no prefix
				subTitlePrefix = (line == null) ? "" : line;
				in.close();
				checkedSubTitlePrefix = true;
				
				// Example: a first line of "Test" makes the heading read "Test: Title".
				if(!subTitlePrefix.equals("")) {
					subTitlePrefix = subTitlePrefix + ": ";
				}
			}
			catch (Exception e) {}
		}
		out.println("<H3>" + subTitlePrefix + title + "</H3><P>\n");
	}
	
	public static void addFormStart(PrintWriter out, String formName, String targetServlet) {
		out.println( "<FORM name=" + formName + " action=" + targetServlet + ">\n");
	}
	
	public static void addFormEnd(PrintWriter out) {
		out.println( "</FORM>");
	}
	
	public static void addComboBox( PrintWriter out, String title, String comboName, 
															 Vector optionTexts, Vector optionValues ) {
		out.println("<H4>" + title + "</H4>\n");
		out.println( "<SELECT name=" + comboName + ">" );
		// The two vectors are paired by index, so optionValues needs at least as many elements as
		// optionTexts. An empty optionTexts gives a list with no options.
		for ( int i = 0; i < optionTexts.size(); i++ )
			out.println( "<OPTION value=" +  optionValues.elementAt(i) + ">" + optionTexts.elementAt(i) + "\n" );
		out.println("</SELECT>");
	}
	
	public static void addSubmitButton( PrintWriter out ) {
		out.println("<INPUT type=submit>\n");
	}
	
}
