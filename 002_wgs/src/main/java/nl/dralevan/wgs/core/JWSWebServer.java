package nl.dralevan.wgs.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import Acme.Serve.Serve;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;

/**
 * The web server of the appliance: serves the files below the installation's WebserverRoot and
 * the presentation servlets, each at "/" + its full class name, on WebserverPort.
 */
public class JWSWebServer extends Serve {

	/** The number of graphs the servlets have drawn since the start. */
	public static int graphsServed = 0;

	private static final String SERVLET_PACKAGE = "nl.dralevan.wgs.servlet.presentation.";
	private static final String[] SERVLETS = { "ConfigUploadServlet", "DataLoggerForm", "DateTimeForm",
			"DirectionalFigure", "EmailForm", "ExpertForm", "InfoForm", "NetworkForm", "ParameterForm2",
			"PetronasForm", "PetronasForm2", "PetronasForm3", "PetronasForm4", "RadarConfigForm", "RawDataForm2",
			"ReflectionForm", "RemoteReflection", "RequestDataForm", "SSHConnection", "SpectrumForm",
			"SpectrumServlet", "SubscriptionForm", "UpdateUploadServlet" };

	private static JWSWebServer instance;

	private boolean started = false;

	private JWSWebServer(Map<Object, Object> arguments, String root) {
		super(arguments, System.err);
		PathTreeDictionary mapping = new PathTreeDictionary();
		mapping.put("/", new File(root));
		setMappingTable(mapping);
		for (String name : SERVLETS)
			addPresentationServlet("/" + SERVLET_PACKAGE + name, SERVLET_PACKAGE + name);
		// PetronasForm2 to 4 ask for their values at RequestData.
		addPresentationServlet("/RequestData", SERVLET_PACKAGE + "RequestDataForm");
		addDefaultServlets(null);
	}

	/** A servlet that can't be loaded is logged and left out; the others are served. */
	private void addPresentationServlet(String path, String className) {
		try {
			addServlet(path, className);
		} catch (Throwable e) {
			Logger.log("JWSWebServer: cannot load " + className + ": " + e, Logger.QUIET);
		}
	}

	/** Makes the web server from the configuration, once; a later call keeps the first server. */
	public static synchronized void initialize(Configurator configurator) {
		if (instance != null)
			return;
		Map<Object, Object> arguments = new HashMap<Object, Object>();
		arguments.put(ARG_PORT, configurator.getIntValue(ConfiguratorStrings.PROPERTY_WEBSERVER_PORT));
		arguments.put(ARG_NOHUP, "nohup");
		String root = System.getProperty("installdir") + File.separator
				+ configurator.getProperty(ConfiguratorStrings.PROPERTY_WEBSERVER_ROOT);
		instance = new JWSWebServer(arguments, root);
	}

	public static JWSWebServer getInstance() {
		return instance;
	}

	public boolean isStarted() {
		return started;
	}

	/** Serves on a background thread. */
	public synchronized void startServicing() {
		runInBackground();
		started = true;
	}

	public synchronized void stopServicing() {
		stopBackground();
		started = false;
	}
}
