/*
 * Renders a parameter overview page whose value cells are filled in by browser-side polling, not
 * by the servlet. The servlet writes a table of label and value cells for fixed ids. Each value
 * cell starts as "---" and carries the id's StorableData name as its element id. Embedded script
 * requests RequestData every 3 seconds through a hidden iframe, parses the returned text as
 * name=value pairs, and writes each value into the cell with the matching id. GET and POST both
 * get this same page.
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

public class PetronasForm2 extends HttpServlet {

	public PetronasForm2() {
		super();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}


	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		resultPage(request,response);
	}

	public void requestPage(HttpServletRequest request,HttpServletResponse response) throws IOException {}


	public void resultPage(HttpServletRequest request, HttpServletResponse response) throws IOException {

		Logger.log("In resultpage petronasform2");
		
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();



		ServletTemplate.addHeaderAndBodyStart(out, "Parameter Overview");
		ServletTemplate.addSubtitle(out, "Parameter Overview");

		out.println("<script type='text/javascript'>");

		out.println("  var IFrameObj; // our IFrame object");

		// Polls every 3000 ms; every call after the first reuses the single hidden iframe.
		out.println("  setInterval('callToServer()', 3000);");

		out.println("  function callToServer() {");
		out.println("    if (!document.createElement) {return true};");
		out.println("    var IFrameDoc;");
		out.println("    var URL = 'RequestData' + buildQueryString2();");
		// The iframe is created only while IFrameObj is unset; after that, later calls only change
		// its location.
		out.println("    if (!IFrameObj && document.createElement) {");
		out.println("      try {");
		out.println("        var tempIFrame=document.createElement('iframe');");
		out.println("        tempIFrame.setAttribute('id','RSIFrame');");
		// The loaded RequestData text goes to handleResponse
		out.println("        tempIFrame.onload=function() {handleResponse(this.contentWindow.document.body.textContent);};");
		out.println("        tempIFrame.style.border='0px';");
		out.println("        tempIFrame.style.width='0px';");
		out.println("        tempIFrame.style.height='0px';");
		out.println("        IFrameObj = document.body.appendChild(tempIFrame);");
		out.println("        if (document.frames) {");
		out.println("          IFrameObj = document.frames['RSIFrame'];");
		out.println("        }");
		// Fallback for when DOM creation throws: the iframe is inserted as markup and wrapped in a
		// stub whose document.location.replace sets the iframe src, so the shared code at the end
		// can call replace either way.
		out.println("        } catch(exception) {");
		out.println("        iframeHTML='<iframe id=\"RSIFrame\" style=\"';");
		out.println("          iframeHTML+='border:0px;';");
		out.println("          iframeHTML+='width:0px;';");
		out.println("          iframeHTML+='height:0px;';");
		out.println("          iframeHTML+='\"><\\/iframe>';");
		out.println("          document.body.innerHTML+=iframeHTML;");
		out.println("          IFrameObj = new Object();");
		out.println("          IFrameObj.document = new Object();");
		out.println("          IFrameObj.document.location = new Object();");
		out.println("          IFrameObj.document.location.iframe = document.getElementById('RSIFrame');");
		out.println("          IFrameObj.document.location.replace = function(location) {");
		out.println("            this.iframe.src = location;");
		out.println("          }");
		out.println("        }");
		out.println("      }");
		// In Gecko browsers the new iframe may not expose contentDocument yet, so the call retries
		// after 10 ms instead of loading the URL.
		out.println("      if (navigator.userAgent.indexOf('Gecko') !=-1 && !IFrameObj.contentDocument) {");
		out.println("        setTimeout('callToServer()',10);");
		out.println("        return false;");
		out.println("      }");
		out.println("");
		// Picks whichever document handle the browser offers; if there is none, this tick returns
		// true without making a request.
		out.println("      if (IFrameObj.contentDocument) {");
		out.println("        IFrameDoc = IFrameObj.contentDocument; ");
		out.println("        } else if (IFrameObj.contentWindow) {");
		out.println("        IFrameDoc = IFrameObj.contentWindow.document;");
		out.println("        } else if (IFrameObj.document) {");
		out.println("        IFrameDoc = IFrameObj.document;");
		out.println("        } else {");
		out.println("        return true;");
		out.println("      }");
		// location.replace loads the URL without adding a history entry for each poll.
		out.println("      IFrameDoc.location.replace(URL);");
		out.println("      return false;");
		out.println("    }");

		// Expects text such as "A=1.5;B=NaN", which sets the cell with id A to 1.5 and the cell
		// with id B to "---". Segments that do not split into exactly two parts on '=' are
		// skipped. An error, such as a name with no matching element, is caught and ignored so
		// later pairs still apply.
		out.println("    function handleResponse(msg) {");
		out.println("      var subStrings = new Array();");
		out.println("      var parameterString = new Array();");
		out.println("      subStrings = splitString(msg,';');");
		out.println("      for (var i=0; i<subStrings.length; i++) {");
		out.println("        parameterStrings = splitString(subStrings[i],'=');");
		out.println("        try {");
		out.println("          if (parameterStrings.length == 2) {");

		// Replace values that are equal to NaN
		out.println("            if (parameterStrings[1] == 'NaN') {");
		out.println("              parameterStrings[1] = '---';");
		out.println("            }");

		out.println("            document.getElementById(parameterStrings[0]).innerHTML ="+"\"<FONT SIZE='48' COLOR='4444FF'>\"+parameterStrings[1]+\"<\\/FONT>\""+";");
		out.println("          }");
		out.println("        } catch(exception) {");
		out.println("        }");
		out.println("      }");
		out.println("    }");



		out.println("    function buildQueryString2() {");
		out.println("      var qs = '?'");
		// The time parameter in milliseconds makes every poll URL different. A cell updates only
		// when a returned name equals an element id written by printCellValue.
		out.println("      qs+='request=latest&radcan=Hm0,Hmax,Tm02,Tp,HCM,H10&wind=Wd,Ws,Wsg1&time='+new Date().getTime();");
		out.println("      return qs");
		out.println("    }");

		out.println("    function splitString(str, sep) {");
		out.println("      var subStrings = new Array();");
		out.println("      subStrings = str.split(sep);");

		out.println("      return subStrings;");
		out.println("    }");

		out.println("  </script>");


		out.println("<p>");


		// Rows alternate labels and values; each value row uses the same ids, in the same order,
		// as the label row above it.
		out.println("  <table border='0' cellspacing='10' cellpadding='1'>");
		out.println("    <tbody>");

		out.println("      <tr>");
		printCellText(out, 1002);
		printCellText(out, 1001);
		printCellText(out, 155);
		out.println("      </tr>");

		out.println("      <tr>");
		printCellValue(out, 1002);
		printCellValue(out, 1001);
		printCellValue(out, 155);
		out.println("      </tr>");

		out.println("      <tr>");
		printCellText(out, 102);
		printCellText(out, 129);
		out.println("      </tr>");

		out.println("      <tr>");
		printCellValue(out, 102);
		printCellValue(out, 129);
		out.println("      </tr>");

		out.println("      <tr>");
		printCellText(out, 106);
		printCellText(out, 157);
		out.println("      </tr>");

		out.println("      <tr>");
		printCellValue(out, 106);
		printCellValue(out, 157);
		out.println("      </tr>");

		out.println("      <tr>");
		printCellText(out, 132);
		printCellText(out, 144);
		out.println("      </tr>");

		out.println("      <tr>");
		printCellValue(out, 132);
		printCellValue(out, 144);
		out.println("      </tr>");

		out.println("    </tbody>");
		out.println("  </table>");

		ServletTemplate.addFooterAndBodyEnd(out);
		out.close();
	}


	private int getRadar(int id) {
		if(id==1002 || id==1001 || id==155) {
			return 1;
		}  else {
			return 0;
		}
	}


	/**
	 * Unit shown in a label: ids 102, 129, 132 and 144 always show "m", and any other id uses
	 * StorableData's range unit.
	 */
	private String getRange(int id) {
		if(id==102 || id==129 || id==132 || id==144) {
			return "m";
		} else {
			return StorableData.getRangeUnit(id);
		}
	}


	/**
	 * Label text is description(unit). The element id is the name plus "txt", so it differs from
	 * the value cell's id, which is the bare name.
	 */
	private void printCellText(PrintWriter out, int id) {
		String s;

		s = StorableData.getShortDescription(id)+"("+getRange(id)+")";

		String name = StorableData.getName(id)+"txt";

		out.println("        <td width='33%' id='"+name+"' style='text-align: center;'>");
		out.println("          <FONT SIZE='5'>"+s+"</FONT>");
		out.println("        </td>");
	}
	/**
	 * The element id is exactly StorableData.getName(id), the key handleResponse looks up. The
	 * cell shows "---" until a poll returns a value for that name.
	 */
	private void printCellValue(PrintWriter out, int id) {
		String name = StorableData.getName(id);
		out.println("        <td height='90' id='"+name+"' style='text-align: center; border:inset 2px;'>");
		out.println("          <FONT SIZE='48' COLOR='4444FF'>---</FONT>");
		out.println("        </td>");
	}

}
