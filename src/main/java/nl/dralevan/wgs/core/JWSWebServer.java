package nl.dralevan.wgs.core;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import Acme.Serve.Serve;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;

/**
 * The web server of the appliance: serves the files below the installation's WebserverRoot (and
 * the WebserverAlias entries "/path=file;...") and the presentation servlets, each at "/" + its
 * full class name, on WebserverPort.
 */
public class JWSWebServer {

	/** The number of graphs the servlets have drawn since the start. */
	public static int graphsServed = 0;

	private static final String SERVLET_PACKAGE = "nl.dralevan.wgs.servlet.presentation.";
	private static final String[] SERVLETS = { "ConfigUploadServlet", "DataLoggerForm", "DateTimeForm",
			"DirectionalFigure", "EmailForm", "ExpertForm", "InfoForm", "NetworkForm", "ParameterForm2",
			"PetronasForm", "PetronasForm2", "PetronasForm3", "PetronasForm4", "RadarConfigForm", "RawDataForm2",
			"ReflectionForm", "RemoteReflection", "RequestDataForm", "SSHConnection", "SpectrumForm",
			"SpectrumServlet", "SubscriptionForm", "UpdateUploadServlet" };

	private static JWSWebServer instance;

	private final Map<Object, Object> arguments;
	private final Serve.PathTreeDictionary mapping;
	private Serve server;

	private JWSWebServer(Map<Object, Object> arguments, Serve.PathTreeDictionary mapping) {
		this.arguments = arguments;
		this.mapping = mapping;
	}

	/** Makes the web server from the configuration, once; a later call keeps the first server. */
	public static synchronized void initialize(Configurator configurator) {
		if (instance != null)
			return;
		Map<Object, Object> arguments = new HashMap<Object, Object>();
		arguments.put(Serve.ARG_PORT, configurator.getIntValue(ConfiguratorStrings.PROPERTY_WEBSERVER_PORT));
		arguments.put(Serve.ARG_NOHUP, "nohup");
		Serve.PathTreeDictionary mapping = new Serve.PathTreeDictionary();
		// The root is the installdir system property plus WebserverRoot; when installdir is not
		// set the path starts with the text null.
		mapping.put("/", new File(System.getProperty("installdir") + File.separator
				+ configurator.getProperty(ConfiguratorStrings.PROPERTY_WEBSERVER_ROOT)));
		// Only the first '=' splits an entry, so "/docs=/data/docs" maps "/docs" to that
		// directory. Entries without '=' or starting with it are skipped, and a missing
		// WebserverAlias gives no aliases.
		for (String alias : configurator.getProperty(ConfiguratorStrings.PROPERTY_WEBSERVER_ALIAS, "").split(";"))
			if (alias.indexOf('=') > 0)
				mapping.put(alias.substring(0, alias.indexOf('=')).trim(), new File(alias.substring(alias.indexOf('=') + 1).trim()));
		instance = new JWSWebServer(arguments, mapping);
	}

	public static JWSWebServer getInstance() {
		return instance;
	}

	public synchronized boolean isStarted() {
		return server != null;
	}

	/** Serves on a background thread; a stopped server does not run again, so each start makes a new one. */
	public synchronized void startServicing() {
		Serve serve = new Serve(arguments, System.err) {
			{
				// An instance initializer runs right after the Serve constructor, so the mapping
				// is in place before any servlet is added.
				setMappingTable(mapping);
			}
		};
		// Each servlet is reachable at "/" plus its full class name, for example
		// "/nl.dralevan.wgs.servlet.presentation.InfoForm".
		for (String name : SERVLETS)
			serve.addServlet("/" + SERVLET_PACKAGE + name, new LazyServlet(SERVLET_PACKAGE + name));
		// PetronasForm2 to 4 ask for their values at RequestData.
		serve.addServlet("/RequestData", new LazyServlet(SERVLET_PACKAGE + "RequestDataForm"));
		serve.addDefaultServlets(null);
		try {
			serve.runInBackground();
			// Set only after runInBackground returns, so isStarted stays false when starting
			// fails.
			server = serve;
		} catch (RuntimeException e) { // port taken: stays stopped, and the watchdog starts it again
			Logger.logError(e);
		}
	}

	public synchronized void stopServicing() {
		// Call only while isStarted() is true.
		server.stopBackground();
		server = null;
	}

	/** Loads its servlet at the first request, so one that cannot load fails its own requests only. */
	private static class LazyServlet extends HttpServlet {
		private final String className;
		private Servlet servlet;

		LazyServlet(String className) {
			this.className = className;
		}

		/**
		 * Synchronized so concurrent first requests load and initialize one instance only.
		 */
		private synchronized Servlet servlet() throws ServletException {
			if (servlet == null) {
				try {
					Servlet loaded = (Servlet) Class.forName(className).getDeclaredConstructor().newInstance();
					loaded.init(getServletConfig());
					// Assigned only after init succeeds, so a failed load is tried again on the
					// next request.
					servlet = loaded;
				} catch (ServletException e) {
					throw e;
				} catch (Throwable e) {
					// Any other failure, including errors such as a missing class, is wrapped in a
					// ServletException.
					throw new ServletException("Cannot load " + className + ": " + e, e);
				}
			}
			return servlet;
		}

		public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
			servlet().service(request, response);
		}
	}
}
