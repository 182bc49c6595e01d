/*
 * Serves an HTML page that shows the latest values of twelve parameters in a three-column table
 * and refreshes them in place. Both GET and POST lead to resultPage, which writes the template
 * header, a polling script and the table to the response writer, then closes it. Label rows from
 * printCellText alternate with value rows from printCellValue, and each value cell's id is the
 * parameter's StorableData name. Every three seconds the script fetches RequestData, splits the
 * reply into name=value pairs and writes each value into the element with that id. getRange
 * decides the unit printed in each label.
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
 * Holds no fields, so concurrent requests share no per-request state through the instance.
 */
public class PetronasForm4 extends HttpServlet {
	// actions
    public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        // POST is handled exactly like GET, and nothing in the request body is read.
        doGet(request, response);
    }
    
    public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
    	// Request parameters play no part in the output, so every call returns an identical page.
    	resultPage( request, response );     
    }

    public void requestPage( HttpServletRequest request, HttpServletResponse response ) throws IOException {
	}

    /*
     * Sends the parameter overview page, which polls the server for the latest values.
     */
    public void resultPage( HttpServletRequest request, HttpServletResponse response ) throws IOException {
    	Logger.log("In resultpage petronasform4");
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
	    // This relative URL resolves against the page's own path. The one http object made at
	    // script load is reused for every poll.
	    out.println("    var URL = 'RequestData' + buildQueryString2();");
	    out.println("    http.open('GET', URL, true)");
	    out.println("    http.onreadystatechange = handleResponse;");
	    out.println("    http.send(null);");
	    out.println("  }");

	    // These strings are JavaScript source fragments. Joined into the handler below, they wrap
	    // each incoming value in the same FONT markup that printCellValue writes around the
	    // initial placeholder.
	    String pre  = "\"<FONT SIZE='48' COLOR='4444FF'>\"";
	    // Written as <\/ so that the HTML parser does not read a closing tag inside the script
	    // element. The JavaScript string still evaluates to </FONT>.
	    String post = "\"<\\/FONT>\"";
	    String value = "parameterStrings[1]";
	    
	    // Deal with the response received from the server
	    out.println("    function handleResponse() {");
	    // Only a finished request with status 200 is processed. Any other outcome leaves the
	    // current values in place until the next poll.
	    out.println("      if (http.readyState == 4) {");
	    out.println("        if (http.status == 200) {");
	    out.println("          var msg = http.responseText;");
	    out.println("          var subStrings = new Array();");
	    out.println("          var parameterString = new Array();");
	    // A reply such as 'A=2;Timestamp=t' splits on ';' into the pieces 'A=2' and 'Timestamp=t',
	    // and each piece is then split on '='.
	    out.println("          subStrings = splitString(msg,';');");
	    out.println("          for (var i=0; i<subStrings.length; i++) {");
	    out.println("            parameterStrings = splitString(subStrings[i],'=');");
	    out.println("            try {");
	    // A piece with no '=' or with more than one is ignored, including the empty piece that a
	    // trailing ';' produces.
	    out.println("              if (parameterStrings.length == 2) {");
	    // NaN becomes ---, the same text every value cell starts with.
	    out.println("                if (parameterStrings[1] == 'NaN') {");
	    out.println("                  parameterStrings[1] = '---';");
	    out.println("                }");
	    out.println("                if (parameterStrings[0] == 'Timestamp') {");
	    out.println("                  document.getElementById('Timestamp').innerHTML="+value+";");
	    out.println("                } else {");
	    // A name with no matching element makes getElementById return null, so assigning innerHTML
	    // throws. The catch swallows this per pair, and the loop moves on to the next pair.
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
	    // The wind list requests Wsg1 and Wdg1 as well as Wd and Ws. The millisecond Timestamp
	    // makes each poll URL unique, so an earlier cached reply is not reused.
	    out.println("      qs+='request=latest&radcan=Hm0,Hmax,Tm02,Tp,HCM,H10&wind=Wd,Ws,Wsg1,Wdg1&Timestamp='+new Date().getTime();");
	    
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
		// The two ActiveX forms come first, and the native object is tried only if neither works.
		// If none can be created, false is returned and later calls to http.open throw.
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
    	
    	/*
    	 * The table
    	 */

    	out.println("  <table border='1' cellspacing='10' cellpadding='1'>");
        
        /*
         * Row 1 with parameter names
         */

        out.println("            <tr>");
        // Wind speed and its one-minute gust.
        printCellText(out,1001);
        // The label and value rows must name the same parameters in the same column order, or
        // labels end up over the wrong values.
        printCellText(out,155);
        printCellText(out,1015);
        out.println("            </tr>");
   
        /*
         * Row 1 with parameter values
         */

        out.println("            <tr>");
        // Same order as the label row above, so column 1 holds 1001, column 2 holds 155 and column
        // 3 holds 1015.
        printCellValue(out,1001);
        printCellValue(out,155);
        printCellValue(out,1015);
        out.println("            </tr>");
        
        /*
         * Row 2 with parameter names
         */

        out.println("            <tr>");
        // Wind direction and the one-minute gust's direction.
        printCellText(out,1002);
        printCellText(out,156);
        printCellText(out,1016);
        out.println("            </tr>");
   
        /*
         * Row 2 with parameter values
         */

        out.println("            <tr>");
        printCellValue(out,1002);
        printCellValue(out,156);
        printCellValue(out,1016);
        out.println("            </tr>");
        
        /*
         * Row 3 with parameter names
         */

        out.println("            <tr>");
        printCellText(out,102);
        printCellText(out,106);
        printCellText(out,144);
        out.println("            </tr>");
   
        /*
         * Row 3 with parameter values
         */

        out.println("            <tr>");
        printCellValue(out,102);
        printCellValue(out,106);
        printCellValue(out,144);
        out.println("            </tr>");

        /*
         * Row 4 with parameter names
         */

        out.println("            <tr>");
        printCellText(out,129);
        printCellText(out,157);
        printCellText(out,132);
        out.println("            </tr>");
   
        /*
         * Row 4 with parameter values
         */

        out.println("            <tr>");
        printCellValue(out,129);
        printCellValue(out,157);
        printCellValue(out,132);
        out.println("            </tr>");
  	
  		// End of table
    	out.println("  </table>");    	
        ServletTemplate.addFooterAndBodyEnd(out);
    	// The writer is closed after the footer, so nothing else can be added to the response.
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
	 * 102, 129, 132 and 144 are labelled in m regardless of StorableData. Any other parameter, for
	 * example 1015, takes its unit from StorableData.getRangeUnit.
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
        // Appending txt keeps label ids apart from value ids, so a reply key equal to the bare
        // name updates only the value cell.
        String cellReferenceName    = StorableData.getName(parameter)+"txt";
        // For description D and unit s the label reads D(s). If the unit is empty, the label reads
        // D().
        String cellName             = "<FONT SIZE='5'>"+parameterDescription+"("+rangeUnit+ ")"+"</FONT>";
        // With three columns per row, 33% gives each label column about a third of the table
        // width.
        out.println("        <td width='33%' id='"+cellReferenceName+"' style='text-align: center;'>");
        out.println("          "+cellName);
        out.println("        </td>");
	}
	
	private void printCellValue(PrintWriter out, int parameter) {
        // The value cell's id is the exact key the polling script must receive for this cell to
        // update.
        String cellReferenceName    = StorableData.getName(parameter);
        String startOfString        = "<FONT SIZE='48' COLOR='4444FF'>";
        String endOfString          = "</FONT>";
        // Starts as ---, the text the script also shows for NaN, so a missing value looks the same
        // as a not-yet-loaded one.
        String value                = "---";
        String cellValue            = startOfString+value+endOfString;        
		out.println("        <td height='90' id='"+cellReferenceName+"' style='text-align: center; border:inset 2px;'>");
  		out.println("          "+cellValue);
  		out.println("        </td>");
	}
}
