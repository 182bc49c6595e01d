/*
 * Accepts an authenticated multipart upload of an update archive, writes each named file part into
 * a configured directory, then checks that the last stored file exists, is readable and has a deb
 * or tar extension. init must run first, because it sets the directory that doPost writes into and
 * builds paths from. A submit parameter with the value Cancel redirects to the expert form
 * instead. Otherwise the request ends in either a ServletUtils error page or successResponse,
 * whose form posts the stored path back to the expert form with expertsetting set to useupdate.
 */
package nl.dralevan.wgs.servlet.presentation;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.servlet.ServletTemplate;

public class UpdateUploadServlet extends HttpServlet {

	/**
	 * Set once in init and shared by every request; only read afterwards.
	 */
	private File dir;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String dirName = config.getInitParameter("uploadDir");
		// A missing uploadDir parameter falls back to a fixed directory, and a path that is not a
		// directory fails initialization, so requests never run without a target.
		if (dirName == null) dirName = "/opt/dralevan/tmp";

		dir = new File(dirName);
		if (!dir.isDirectory())
			throw new ServletException("Supplied uploadDir " + dirName + " is invalid");
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET takes the same authentication and upload path as POST.
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			   throws ServletException, IOException {
		if (!ServletUtils.authenticate(request, response)) {
			// When authenticate returns false nothing more is written here, so that call must have
			// handled the response itself.
			return;
		}

		String fileName, filePath = null;
		boolean ok = false;

		// Only logs the parameter names the container reports; the multipart body is read
		// separately by the parser below.
		Enumeration pNames = request.getParameterNames();
		while (pNames.hasMoreElements()) {
			String pname = (String) pNames.nextElement();
			Logger.log(":::" + pname);
		}

		try {
			// The size limit given to the parser is 2 * 1024 * 1024 = 2097152 bytes.
			MultipartParser mpp = new MultipartParser(request, 2 * 1024 * 1024);
			String param = null, value = null;
			Part part;
			while ((part = mpp.readNextPart()) != null) {
				String name = part.getName();
				if (part.isParam()) {
					param = name;
					ParamPart paramPart = (ParamPart) part;
					value = paramPart.getStringValue();
					Logger.log("param; name=" + param + ", value=" + value);
					// Parts are read in stream order, so a Cancel that arrives after a file part
					// redirects only after that file has been written.
					if (param.equals("submit") && value.equals("Cancel")) {
						Logger.log("Cancel");
						response.sendRedirect("/nl.dralevan.wgs.servlet.presentation.ExpertForm");
						return;
					}
				} else if (part.isFile()) {
					// it's a file part
					FilePart filePart = (FilePart) part;
					fileName = filePart.getFileName();
					if (fileName != null) {
						// the part actually contained a file
						filePath = dir.getCanonicalPath() + File.separator + fileName;
						ok = true;

						long size = filePart.writeTo(dir);

						Logger.log("file: name=" + fileName);
						Logger.log("      filePath=" + filePart.getFilePath());
						Logger.log("      contentType=" + filePart.getContentType());
						Logger.log("      size=" + size);
					}
					else {// the field did not contain a file
						Logger.log("file: name=" + name + "; EMPTY");
					}
				}
			}
		}
		catch (IOException e) {
			ServletUtils.errorResponse(request, response, "Error uploading config file: " + e.getMessage());
			return;
		}
		// When no file part had a name, ok stays false and the error page receives this empty
		// message.
		String errorMsg = "";
		if (ok) {
			Logger.log("Checking update " + filePath);
			File uArchive = new File(filePath);
			if (!uArchive.exists()) {
				ok = false;
				errorMsg = "File does not exist";
			}
			else if (!uArchive.canRead()) {
				ok = false;
				errorMsg = "File unreadable";
			}
			else {
				String fileType = "", separF = File.separator;
				int dotOffset = filePath.lastIndexOf('.');
				// The extension counts only if the last dot follows the last separator:
				// /tmp/upd.tar gives "tar", while /opt/a.b/upd gives "" and is rejected. The
				// comparisons below are case-sensitive, so UPD.DEB fails.
				if (dotOffset > filePath.lastIndexOf(separF)) fileType = filePath.substring(dotOffset+1);
				if (fileType.equals("deb")) {
					Logger.log("A debian package");
				}
				else if (fileType.equals("tar")) {
					Logger.log("A tar file");
				}
				else {
					ok = false;
					errorMsg = "Unknown file type";
					Logger.log(errorMsg);
				}
			}
		}
		if (ok) successResponse(request, response, filePath);
		else ServletUtils.errorResponse(request, response, errorMsg);
	}

	public static void successResponse(HttpServletRequest request, HttpServletResponse response,
									   String filename)
															throws IOException {
		// Both buttons submit under the name action, so the expert form tells OK from Cancel by
		// that value while the hidden fields carry the path.
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		ServletTemplate.addHeaderAndBodyStart(out, "Upload completed succesfully");
		ServletTemplate.addSubtitle(out, "Upload completed succesfully");

		// the file name comes from the client, so escape it for the attribute value
		String escapedName = String.valueOf(filename).replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");

		out.println("<form method=\"POST\"  action=\"/nl.dralevan.wgs.servlet.presentation.ExpertForm\" name=\"ExpertForm\">");
		out.println("<input type=\"hidden\" name=\"expertsetting\" value=\"useupdate\">");
		out.println("<input type=\"hidden\" name=\"filename\" value=\"" + escapedName + "\">");
		out.println("<table border=\"0\">");
		out.println("<tbody>");
		out.println("<tr>");
		out.println("<td style=\"text-align: right; vertical-align: top;\">Apply update?</td> ");
		out.println("<td><input name=\"action\" value=\"OK\" action=\"/nl.dralevan.wgs.servlet.presentation.ExpertForm\" align=\"middle\" type=\"submit\"  ></td> ");
		out.println("<td><input name=\"action\" value=\"Cancel\" action=\"/nl.dralevan.wgs.servlet.presentation.ExpertForm\" align=\"middle\" type=\"submit\"  ></td> ");
		out.println("</tr>");
		out.println("</tbody>");
		out.println("</table>");
		out.println("</form>");

		ServletTemplate.addFooterAndBodyEnd(out);
		// Closing the writer ends the response body after the footer.
		out.close();
	}
 }
