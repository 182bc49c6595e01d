/*
 * Serves an HTML page that shows the latest values of eight parameters in a two-column table and
 * refreshes them without reloading. Both GET and POST lead to resultPage, which writes the
 * template header, an embedded script and the table to the response writer, then closes it.
 * printCellText and printCellValue write alternating label and value rows, and their cell ids come
 * from StorableData.getName. Every three seconds the script asks RequestData for new data and
 * writes each returned name=value pair into the element whose id equals the name. getRange
 * supplies the unit shown in each label.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.servlet.ServletTemplate;

/**
 * Declares no fields, so one servlet instance can serve concurrent requests without sharing
 * per-request state.
 */
public class PetronasForm3 extends HttpServlet {
	// actions
    public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        // The POST body and its parameters are ignored, so a POST gets the same page as a GET.
        doGet(request, response);
    }
    
    public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
    	// No request parameter is read, so every call produces the same page.
    	resultPage( request, response );     
    }

    public void requestPage( HttpServletRequest request, HttpServletResponse response ) throws IOException {
	}

    /*
     * Sends the parameter overview page, which polls the server for the latest values.
     */
    public void resultPage( HttpServletRequest request, HttpServletResponse response ) throws IOException {
    	Logger.log("In resultpage petronasform3");
    	response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        ServletTemplate.addHeaderAndBodyStart(out, "Parameter Overview");
        ServletTemplate.addSubtitle(out, "Parameter Overview");
        
        /*
         * XMLHttpRequest functionality
         */
        
        out.println("<script type='text/javascript'>");
        
	    // Get an XMLHTTP request object
	    out.println("  var http = getHTTPObject();");
	    
	    // Give the server something to do
	    out.println("  setInterval('callToServer()', 3000);");
	    
	    // Prepare and issue the call to the server
	    out.println("  function callToServer() {");
	    // The URL is relative, so it resolves against this page's own path. Every poll reuses the
	    // single http object created when the script loads.
	    out.println("    var URL = 'RequestData' + buildQueryString2();");
	    out.println("    http.open('GET', URL, true)");
	    out.println("    http.onreadystatechange = handleResponse;");
	    out.println("    http.send(null);");
	    out.println("  }");

	    // pre, post and value hold JavaScript source text, not HTML. They are spliced into the
	    // generated handler so that each new value is wrapped in the same FONT markup that
	    // printCellValue writes around the placeholder.
	    String pre  = "\"<FONT SIZE='48' COLOR='4444FF'>\"";
	    // The slash is escaped as <\/ so the HTML parser does not read this as a closing tag
	    // inside the script block. At run time the JavaScript string still evaluates to </FONT>.
	    String post = "\"<\\/FONT>\"";
	    String value = "parameterStrings[1]";
	    
	    // Deal with the response received from the server
	    out.println("    function handleResponse() {");
	    // readyState 4 means the response is complete. A completed response with any status other
	    // than 200 is dropped, and the values already on screen stay.
	    out.println("      if (http.readyState == 4) {");
	    out.println("        if (http.status == 200) {");
	    out.println("          var msg = http.responseText;");
	    out.println("          var subStrings = new Array();");
	    out.println("          var parameterString = new Array();");
	    // The response is read as name=value pairs joined by ';'. For example, 'A=1.5;Timestamp=t'
	    // yields the two pairs A=1.5 and Timestamp=t.
	    out.println("          subStrings = splitString(msg,';');");
	    out.println("          for (var i=0; i<subStrings.length; i++) {");
	    out.println("            parameterStrings = splitString(subStrings[i],'=');");
	    out.println("            try {");
	    // A fragment without exactly one '=' is skipped. For example, the empty piece after a
	    // trailing ';' splits into one element.
	    out.println("              if (parameterStrings.length == 2) {");
	    out.println("                if (parameterStrings[1] == 'NaN') {");
	    out.println("                  parameterStrings[1] = '---';");
	    out.println("                }");
	    out.println("                if (parameterStrings[0] == 'Timestamp') {");
	    out.println("                  document.getElementById('Timestamp').innerHTML="+value+";");
	    out.println("                } else {");
	    // If no element has that id, getElementById returns null and assigning innerHTML throws.
	    // The empty catch swallows that error, so the remaining pairs are still applied.
	    out.println("                  document.getElementById(parameterStrings[0]).innerHTML ="+pre+"+"+value+"+"+post+";");
	    out.println("                }");
	    out.println("              }");
	    out.println("            } catch(exception) {");
	    out.println("            }");
	    out.println("          }");
	    out.println("        }");
	    out.println("      }");
	    out.println("    }");
	    
	    // Helper function to construct the appropriate query string
	    out.println("    function buildQueryString2() {");

	    // buoydata
	    out.println("      var qs = '?'");
	    // Timestamp carries the current time in milliseconds, so each poll uses a distinct URL and
	    // a cached earlier response is not reused.
	    out.println("      qs+='request=latest&radcan=Hm0,Hmax,Tm02,Tp,HCM,H10&wind=Wd,Ws&Timestamp='+new Date().getTime();");
	    
	    out.println("      return qs");
	    out.println("    }");
	    
		// Helper function that splits a string on a user-specified seperator
		out.println("    function splitString(str, sep) {");
		out.println("      var subStrings = new Array();");
		out.println("      subStrings = str.split(sep);");
		out.println("      return subStrings;");
		out.println("    }");
		
		// Helper function to create the XMLHTTP request object
		out.println("    function getHTTPObject() {");
		out.println("      var xmlhttp;");
		out.println("      try {");
		// Both ActiveX forms are tried before the native XMLHttpRequest. If all three fail the
		// function returns false, and each later callToServer throws at http.open.
		out.println("        xmlhttp = new ActiveXObject('Msxml2.XMLHTTP');");
		out.println("      } catch (e) {");
		out.println("        try {");
		out.println("          xmlhttp = new ActiveXObject('Microsoft.XMLHTTP');");
		out.println("        } catch (E) {");
		out.println("          xmlhttp = false;");
		out.println("        }");
		out.println("      }");
		out.println("      if (!xmlhttp && typeof XMLHttpRequest != 'undefined') {");
		out.println("        try {");
		out.println("          xmlhttp = new XMLHttpRequest();");
		out.println("        } catch (e) {");
		out.println("          xmlhttp = false;");
		out.println("        }");
		out.println("      }");
		out.println("      return xmlhttp;");
		out.println("    }");
		out.println("  </script>");
		
    	// Content section
    	out.println("<p id='Timestamp'>Contacting server...</p>");
    	out.println("<p>");
    	
    	/*
    	 * The table
    	 */

    	out.println("  <table border='0' cellspacing='10' cellpadding='1'>");
    	out.println("    <tbody>");
    	
        // HTML row with parameter names
        out.println("      <tr>");
        // Each label row must list the same parameters in the same order as the value row after
        // it, so that each label stands above its own value cell.
        printCellText(out,1002);
        printCellText(out,1001);
        out.println("      </tr>");
        
        // HTML row with parameter values
        out.println("      <tr>");
        printCellValue(out,1002);
        printCellValue(out,1001);
        out.println("      </tr>");
        
        // HTML row with parameter names
        out.println("      <tr>");
        printCellText(out,102);
        printCellText(out,129);
        out.println("      </tr>");
        
        // HTML row with parameter values
        out.println("      <tr>");
        printCellValue(out,102);
        printCellValue(out,129);
        out.println("      </tr>");
        
        // HTML row with parameter names
        out.println("      <tr>");
        printCellText(out,106);
        printCellText(out,157);
        out.println("      </tr>");

        // HTML row with parameter values
        out.println("      <tr>");
        printCellValue(out,106);
        printCellValue(out,157);
        out.println("      </tr>");
        
        // HTML row with parameter names
        out.println("      <tr>");
        printCellText(out,132);
        printCellText(out,144);
        out.println("      </tr>");

        // HTML row with parameter values
        out.println("      <tr>");
        printCellValue(out,132);
        printCellValue(out,144);
        out.println("      </tr>");
        
    	out.println("    </tbody>");
    	out.println("  </table>");    	
        ServletTemplate.addFooterAndBodyEnd(out);
    	// Closing the writer ends the response, so the footer has to be written before this.
    	out.close();
    }
    
	private int getRadar(int parameter) {
		int radar = 0;
		switch (parameter) {
			case 1002: radar=1 ;     break;
			case 1001: radar=1 ;     break;
			case  155: radar=1 ;     break;
			default  : radar=0;
		}
		return radar;
	}
    
	/**
	 * Four parameters get the unit m whatever StorableData says. For example, getRange(129)
	 * returns "m", while getRange(1001) returns StorableData.getRangeUnit(1001).
	 */
	private String getRange(int parameter) {
		String rangeUnit = "";
		switch (parameter) {
			case 102: rangeUnit="m";    break;
			case 129: rangeUnit="m";    break;
			case 132: rangeUnit="m";    break;
			case 144: rangeUnit="m";    break;
			default:  rangeUnit=StorableData.getRangeUnit(parameter);
		}
		return rangeUnit;
	}
	
	private void printCellText(PrintWriter out, int parameter) {
        String parameterDescription = StorableData.getShortDescription(parameter);
        String rangeUnit            = getRange(parameter);
        // The txt suffix keeps the label's id distinct from the value cell's id. A response key
        // equal to the bare name therefore rewrites the value cell and not the label.
        String cellReferenceName    = StorableData.getName(parameter)+"txt";
        // With description D and unit m the label reads D(m). An empty unit gives D().
        String cellName             = "<FONT SIZE='5'>"+parameterDescription+"("+rangeUnit+ ")"+"</FONT>";
        out.println("        <td width='33%' id='"+cellReferenceName+"' style='text-align: center;'>");
        out.println("          "+cellName);
        out.println("        </td>");
	}
	
	private void printCellValue(PrintWriter out, int parameter) {
        // This id is the key the polling script looks up, so the cell changes only when
        // RequestData returns a pair with exactly this name.
        String cellReferenceName    = StorableData.getName(parameter);
        String startOfString        = "<FONT SIZE='48' COLOR='4444FF'>";
        String endOfString          = "</FONT>";
        // The cell shows --- until the first successful poll. This matches the text the script
        // substitutes for NaN, so a missing value and a not-yet-loaded value look the same.
        String value                = "---";
        String cellValue            = startOfString+value+endOfString;        
		out.println("        <td height='90' id='"+cellReferenceName+"' style='text-align: center; border:inset 2px;'>");
  		out.println("          "+cellValue);
  		out.println("        </td>");
	}

}
