/*
 * Serves a live dashboard of nine parameter readings and a clock. resultPage builds the main page,
 * which lays out labels and iframes whose sources point back at this same servlet with a box
 * number. doGet routes those frame requests to boxFrame, which renders one small HTML page with
 * either the server time (box 0) or the latest stored value for one radar number and parameter
 * name. Script on the main page reassigns every frame's source each 60 seconds, so values refresh
 * without reloading the page. The arrays in resultPage are index-aligned: entry k feeds the label
 * above frame k+1 and that frame's request.
 */
package nl.dralevan.wgs.servlet.presentation;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.DataType;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.servlet.ServletTemplate;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;
import nl.dralevan.wgs.util.ValueFormatter;

public class PetronasForm extends HttpServlet {

    public PetronasForm() {
        super();
    }

    /**
     * POST is handled exactly like GET, so the form's POST action and the frame GETs reach the
     * same routing.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }


    /**
     * Routing: a request that has box plus both radar and parameter names, or has box equal to
     * "0", gets a single frame. Anything else, including no box at all, gets the full dashboard;
     * for example box=3 with nothing else falls through to resultPage.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (request.getParameter("box")!=null && request.getParameter("parameterformradar") != null && request.getParameter("parameterformparameter") != null) {
            boxFrame(request, response);
        } else if(request.getParameter("box")!=null && request.getParameter("box").equals("0")) {
            boxFrame(request, response);
        } else {
            resultPage(request,response);
        }
    }

    public void requestPage(HttpServletRequest request,HttpServletResponse response) throws IOException {
    }


    /**
     * Renders one frame page. box must be non-null, which doGet ensures. For a non-zero box,
     * parameterformradar must parse as an int or new Integer throws NumberFormatException, and
     * parameterformparameter must be a name that StorableData.getTypeFromName resolves.
     */
    public void boxFrame(HttpServletRequest request,HttpServletResponse response) throws IOException {
        String parameterformradar = request.getParameter("parameterformradar");
        String parameterformparameter = request.getParameter("parameterformparameter");
        String box = request.getParameter("box");
        
        // Box 0 needs no radar or parameter. Any other box without both gets an error page, and
        // nothing else is written.
        if (!box.equals("0") && (parameterformradar == null || parameterformparameter == null)) {
            // Error in servlet parameters
            ServletUtils.errorResponse(request, response, "Error in servlet parameters");
            return;
        }
        String color = "#4444FF";
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
        out.println("<HTML>");
        out.println("<HEAD>");
        out.println("<TITLE> New Document </TITLE>");
        out.println("</HEAD>");
        out.println("<BODY bgcolor=\"F3FbFb\">");
        if (box.equals("0")) {
            // Display the time
            out.println("<p align=\"center\">");
            out.println(new Date().toString());
        } else {
            Logger.log("sensor:" + parameterformradar, 4);
            Logger.log("parameter:" + parameterformparameter, 4);
            int intParRadar = new Integer(parameterformradar).intValue();
            int parid = StorableData.getTypeFromName(parameterformparameter);
            StorageAndRetrievalModule storAndRet = ModuleManager.getStorageAndRetrievalModule();
            StorableData.getDomainUnit(parid);
            StorableData.getRangeUnit(parid);
            out.println("<p align=\"center\">");
            // The value is treated as due at its expected time plus half a calculation block. If
            // the block is 60000 ms, a value expected at T is due at T+30000, and after the 30000
            // ms grace below it shows as "---" once now passes T+60000.
            long calculationPeriod = DataType.getCalculationBlockPeriod(parid) / 2;
            long idocddt = storAndRet.getExpectedTime(parid, intParRadar) + calculationPeriod;
            long currentTime = new Date().getTime();
            if (idocddt < (currentTime - 30000)) { // expected value is overdue by more than 30 secs
                out.println("<FONT SIZE=\"48\" COLOR=\"" + color + "\">" + "---" + "</FONT>");
                Logger.log("Due: " + new Date(idocddt));
                Logger.log("Now: " + new Date(currentTime));
            } else {
                // Only reached when the value is not overdue. A null result, an invalid value and
                // a spectral value all show the same "---" placeholder; only a valid non-spectral
                // value is formatted.
                StorableData storableData = storAndRet.getLastValue(parid, intParRadar);
                if (storableData != null) {
                    if (!storableData.isSpectral()) {
                        // Line break and the parameter value
                        out.println("<BR />");
                        if (storableData.isValid()) {
                            // The cast assumes that a non-spectral StorableData is a
                            // StorableValue; any other subtype would throw ClassCastException
                            // here.
                            String val = ValueFormatter.getPetronasFormat(parid,((StorableValue) storableData).getValue());
                            out.println("<FONT SIZE=\"48\" COLOR=\"" + color + "\">" + val + "</FONT>");
                            out.println("<BR />");
                        } else {
                            out.println("<FONT SIZE=\"48\" COLOR=\"" + color + "\">" + "---" + "</FONT>");
                        }
                    } else {
                        out.println("<FONT SIZE=\"48\" COLOR=\"" + color + "\">" + "---" + "</FONT>");
                        // Printing of spectra not implemented yet
                        Logger.log("Error: Cannot show a spectrum here.");
                    }
                } else {
                    out.println("<FONT SIZE=\"48\" COLOR=\"" + color + "\">" + "---" + "</FONT>");
                }

            }
        }
        out.println("</p>");
        out.println("</BODY>");
        out.println("</HTML>");
        out.close();
    }

    /**
     * Writes one table cell holding frame number id, from 1 to 9. The id names the element, so
     * ReloadFrames can find it with getElementById, and it is also the box number in the source
     * URL. radars and names are read at id-1, so frame 1 uses array index 0. Ampersands are
     * written as &amp; because they sit inside an HTML attribute.
     */
    private void writeIFrame(PrintWriter out, int id, String radars[], String names[]) {
        String s;
        out.println("<td align=left>");
        s = "<iframe name=\"iframe"+id+"\"";
        out.println(s);
        s = "id=\"iframe"+id+"\"";
        out.println(s);

        s = "scrolling=\"no\"";
        out.println(s);
        s = "align=\"middle\"";
        out.println(s);
        s = "frameborder=\"1\"";
        out.println(s);
        s = "height=\"100px\"";
        out.println(s);
        s = "width=\"150px\"";
        out.println(s);
        s = "\"nl.dralevan.wgs.servlet.presentation.PetronasForm?box="+id+"&amp;parameterformradar="
                +radars[id-1]+"&amp;parameterformparameter="+names[id-1]+"&amp;\"";

        out.println("src="+s);
        out.println("></iframe>");
        out.println("</td>");
    }

    /**
     * Builds the dashboard page. Each id gets a unit, a name and a short description. The name is
     * sent as parameterformparameter, which boxFrame turns back into a type id, so it has to
     * resolve through StorableData.getTypeFromName.
     */
    public void resultPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ModuleManager.getRadarModule();
        ModuleManager.getDataProcessingModule();

        // Nine ids, index-aligned with totradars: index k is shown in frame k+1, and its totradars
        // entry is sent as parameterformradar.
        int totsensorsandparameters[] =  {154, 152, 155, 102, 129, 106, 157, 132, 144};
        String totradars[] = {"1","1","1","0","0","0","0","0","0"};
        String totrange[] = new String[totsensorsandparameters.length];
        String totnames[] = new String[totsensorsandparameters.length];
        String totdescr[] = new String[totsensorsandparameters.length];
        for(int i=0; i<totrange.length;i++) {
            totrange[i] = StorableData.getRangeUnit(totsensorsandparameters[i]);
            totnames[i] = StorableData.getName(totsensorsandparameters[i]);
            totdescr[i] = StorableData.getShortDescription(totsensorsandparameters[i]);
        }
        // These four indexes show the unit "m" instead of the unit StorableData reports.
        totrange[3]="m";
        totrange[4]="m";
        totrange[7]="m";
        totrange[8]="m";
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();


        ServletTemplate.addHeaderAndBodyStart(out, "Retrieve Parameter");
        out.println("<form scrolling=no name=\"PetronasForm\" id=\"PetronasForm\" method=\"POST\" action=\"nl.dralevan.wgs.servlet.presentation.PetronasForm\">");


        out.println("<SCRIPT LANGUAGE=\"javascript1.2\" TYPE=\"text/javascript\">");
        // Script state: i alternates 1, 2, 1, 2 across ticks, so successive refreshes use URLs
        // ending in i=1 and then i=2, and each tick gives every frame a source different from its
        // current one.
        out.println("var i = 1;");
        // ReloadFrames runs every 60000 ms (one minute); the page itself is never reloaded.
        out.println("setInterval('ReloadFrames()',60000);");
        out.println("function ReloadFrames() {");

        // counter equals the nine names, so the script declares and reloads pag1 to pag9, matching
        // the iframe1 to iframe9 written below; iframe0 is the clock.
        int counter = totnames.length;

        out.println("var pag0");
        for(int c=1; c<=counter; c++) {
            out.println("var pag"+c+";");
        }
        out.println("if (i == 1) {");
        out.println("pag0 = document.getElementById('iframe0');");
        out.println("pag0.src =\"nl.dralevan.wgs.servlet.presentation.PetronasForm?box=0&i=1\"");
        for(int c=1; c<=counter; c++) {
            out.println("pag"+c+" = document.getElementById('iframe"+c+"');");
            out.println("pag"+c+".src =\"nl.dralevan.wgs.servlet.presentation."+"PetronasForm?box="+c+""+"&parameterformradar="+totradars[c-1]+"&parameterformparameter="+totnames[c-1]+"&i=1\"");
        }
        out.println("}");
        out.println("else if (i == 2) {");
        out.println("pag0 = document.getElementById('iframe0');");
        out.println("pag0.src =\"nl.dralevan.wgs.servlet.presentation.PetronasForm?box=0&i=1\"");
        for(int c=1; c<=counter; c++) {
            out.println("pag"+c+" = document.getElementById('iframe"+c+"');");
            out.println("pag"+c+".src =\"nl.dralevan.wgs.servlet.presentation."+"PetronasForm?box="+c+""+"&parameterformradar="+totradars[c-1]+"&parameterformparameter="+totnames[c-1]+"&i=2\"");
        }
        // Resetting to 0 before the shared i++ makes the next tick see 1 again.
        out.println("i = 0;");
        out.println("}");
        out.println("i++;");
        out.println("}");

        out.println("</SCRIPT>");
        out.println("<table border=0 width=\""+100+"%\">");

        out.println("</tr>");

        out.println("<td align=left colspan=\""+3+"\">");

        // iframe0 is the clock frame: box=0 makes boxFrame print the server time.
        out.println("<iframe name=\"iframe0\"");
        out.println("id=\"iframe0\"");
        out.println("scrolling=\"no\"");
        out.println("align=\"left\"");
        out.println("frameborder=\"0\"");
        out.println("height=\"50px\"");
        out.println("src="+"\"nl.dralevan.wgs.servlet.presentation.PetronasForm?box=0&amp;\"");
        out.println("></iframe>");
        out.println("</td>");

        out.println("</tr>");

        String s;
        // Each label reads description(unit); for example, a description X with unit m shows as
        // X(m). The labels at indexes 0 to 2 head frames 1 to 3 in the next row.
        s = "<FONT SIZE=" + "\"" + 5 + "\">" + totdescr[0]+"("+totrange[0]+")" + "</FONT>";

        out.println("<tr>");
        out.println("<td>");
        out.println("<p align=\"left\">");
        out.println(s);
        out.println("</p>");
        out.println("</td>");

        s = "<FONT SIZE=" + "\"" + 5 + "\">" + totdescr[1]+"("+totrange[1]+")" + "</FONT>";
        out.println("<td>");
        out.println("<p align=\"left\">");
        out.println(s);
        out.println("</p>");
        out.println("</td>");

        s = "<FONT SIZE=" + "\"" + 5 + "\">" + totdescr[2]+"("+totrange[2]+")" + "</FONT>";
        out.println("<td>");
        out.println("<p align=\"left\">");
        out.println(s);
        out.println("</p>");
        out.println("</td>");
        out.println("</tr>");

        out.println("<tr>");
        writeIFrame(out,1,totradars, totnames);
        writeIFrame(out,2,totradars, totnames);
        writeIFrame(out,3,totradars, totnames);
        out.println("</tr>");

        out.println("<tr>");
        // Indexes 3 and 4 head frames 4 and 5. The same pattern of a label row followed by a frame
        // row repeats for indexes 5–6 with frames 6–7 and indexes 7–8 with frames 8–9.
        s = "<FONT SIZE=" + "\"" + 5 + "\">" + totdescr[3]+"("+totrange[3]+")" + "</FONT>";
        out.println("<td>");
        out.println("<p align=\"left\">");
        out.println(s);
        out.println("</p>");
        out.println("</td>");

        s = "<FONT SIZE=" + "\"" + 5 + "\">" + totdescr[4]+"("+totrange[4]+")" + "</FONT>";
        out.println("<td>");
        out.println("<p align=\"left\">");
        out.println(s);
        out.println("</p>");
        out.println("</td>");
        out.println("</tr>");


        out.println("<tr>");
        writeIFrame(out,4,totradars, totnames);
        writeIFrame(out,5,totradars, totnames);
        out.println("</tr>");

        out.println("<tr>");
        s = "<FONT SIZE=" + "\"" + 5 + "\">" + totdescr[5]+"("+totrange[5]+")" + "</FONT>";
        out.println("<td>");
        out.println("<p align=\"left\">");
        out.println(s);
        out.println("</p>");
        out.println("</td>");

        s = "<FONT SIZE=" + "\"" + 5 + "\">" + totdescr[6]+"("+totrange[6]+")" + "</FONT>";
        out.println("<td>");
        out.println("<p align=\"left\">");
        out.println(s);
        out.println("</p>");
        out.println("</td>");
        out.println("</tr>");

        out.println("<tr>");
        writeIFrame(out,6,totradars, totnames);
        writeIFrame(out,7,totradars, totnames);
        out.println("</tr>");


        out.println("<tr>");
        s = "<FONT SIZE=" + "\"" + 5 + "\">" + totdescr[7]+"("+totrange[7]+")" + "</FONT>";
        out.println("<td>");
        out.println("<p align=\"left\">");
        out.println(s);
        out.println("</p>");
        out.println("</td>");

        s = "<FONT SIZE=" + "\"" + 5 + "\">" + totdescr[8]+"("+totrange[8]+")" + "</FONT>";
        out.println("<td>");
        out.println("<p align=\"left\">");
        out.println(s);
        out.println("</p>");
        out.println("</td>");
        out.println("</tr>");

        out.println("<tr>");
        writeIFrame(out,8,totradars, totnames);
        writeIFrame(out,9,totradars, totnames);
        out.println("</tr>");


        out.println("</table>");

        out.println("</form>");

        ServletTemplate.addFooterAndBodyEnd(out);
        out.close();
    }

}
