/*
 * Accepts a multipart upload of a configuration file, saves it into a directory fixed at init, and
 * answers with an HTML page that leads back to the expert form. init takes the directory from the
 * "uploadDir" init parameter, falls back to a fixed path when it is absent, and refuses to start
 * if that path is not a directory. doGet hands every request to doPost, which authenticates, reads
 * the parts in arrival order, and then redirects on cancel, shows the success page, or reports an
 * error.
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

/**
 *
 * Upload configuration file
 *
 */

public class ConfigUploadServlet extends HttpServlet {

	/**
	 * Upload target, set once in init and then shared by all requests.
	 */
	private File dir;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String dirName = config.getInitParameter("uploadDir");
		if (dirName == null) {
			dirName = "/opt/dralevan/usersettings";
		}

		// Store the dir as a File since that's what MultipartParser needs
		dir = new File(dirName);

		// Check to make sure it's valid
		if (!dir.isDirectory()) {
			// Failing here keeps the servlet out of service, so doPost never runs against an
			// invalid directory.
			throw new ServletException("Supplied uploadDir " + dirName + " is invalid");
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {

		if (!ServletUtils.authenticate(req, res)) {
			return;
		}

		boolean received = false;
		String canonicalPath = null;

		// Logs only the names of ordinary request parameters, not their values.
		Enumeration params = req.getParameterNames();
		while (params.hasMoreElements()) {
			String name = (String)params.nextElement();
			Logger.log(":::"+name);
		}

		try {
			// The limit is 20*1024 = 20480 bytes, and a larger request makes the parser throw,
			// which the catch below handles.
			MultipartParser mp = new MultipartParser(req, 20*1024); // 20K max size
			Part part;
			// Parts are handled in order, so a "Cancel" value placed before the file part returns
			// before anything is written, while one after it redirects only after the file has
			// been saved.
			while ((part = mp.readNextPart()) != null) { // read until last part has been processed
				String name = part.getName();
				if (part.isParam()) {
					// It's a parameter part, treat it as a text field
					ParamPart paramPart = (ParamPart) part;
					String value = paramPart.getStringValue();
					Logger.log("param; name=" + name + ", value=" + value);
					if ( name.equals( "cancelupload" ) ) {
						if ( value.equals( "Cancel" ) ) {
							// Get out
							Logger.log("Cancel");
							res.sendRedirect( "/nl.dralevan.wgs.servlet.presentation.ExpertForm" );
							return;
						}
					}

				}

				else if (part.isFile() ) {
					// It's a file part
					FilePart filePart = (FilePart) part;
					String filename = filePart.getFileName();
					if (filename != null) {
						// With several file parts, each one is written but only the last one's
						// path is kept.
						canonicalPath = dir.getCanonicalPath() + File.separator + filename;
						received = true;
						filePart.writeTo(dir);
						Logger.log("type:"+filePart.getContentType());
					}
					else {
						// Upload param came but no file was selected,e.g. user pressed Upload but didn't choose a file
						Logger.log("file: name=" + name + "; EMPTY");
					}
				}
			}
		}
		catch (Exception e) {
			ServletUtils.errorResponse( req, res, "Error uploading config file: " + e.getMessage() );
		}

		// received stays false when no file part had a name, so an empty selection gets the "No
		// file" error.
		if ( received ) {
			successResponse( req, res, canonicalPath );
		}
		else {
			ServletUtils.errorResponse( req, res, "No file" );
		}

		// All the parts are now analyzed and response is dispatched
	}

	/**
	 * Builds a fixed confirmation page whose OK button posts back to ExpertForm, then closes the
	 * writer.
	 */
	static public void successResponse( HttpServletRequest req, HttpServletResponse res, String canonicalPath  ) throws IOException {
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();
		ServletTemplate.addHeaderAndBodyStart( out, "Upload completed succesfully");
		ServletTemplate.addSubtitle( out, "Upload completed succesfully" );
		out.println("<form method=\"POST\"  action=\"/nl.dralevan.wgs.servlet.presentation.ExpertForm\" name=\"ExpertForm\">");
		out.println("<table border=\"0\">");
		out.println("<tbody>");
		out.println("<tr>");
		out.println("<td><input name=\"action\" value=\"OK\" action=\"/nl.dralevan.wgs.servlet.presentation.ExpertForm\" align=\"middle\" type=\"submit\"  ></td> ");
		out.println("</tr>");
		out.println("</tbody>");
		out.println("</table>");
		out.println("</form>");
		ServletTemplate.addFooterAndBodyEnd( out );
		out.close();
   }

}
