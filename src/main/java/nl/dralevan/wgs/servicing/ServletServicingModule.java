/*
 * Ties this module's lifecycle to the JWSWebServer taken from getInstance. start and stop switch
 * servicing on or off only when the server's started state calls for it, and isOK reports that
 * same state.
 */
package nl.dralevan.wgs.servicing;

import nl.dralevan.wgs.core.JWSWebServer;
import nl.dralevan.wgs.core.module.Configurator;

public class ServletServicingModule extends ServicingModule {

	protected JWSWebServer webServer;
	
	public ServletServicingModule() {
		super();
		// The server reference is fixed at construction, and every lifecycle call below acts on
		// it.
		webServer = JWSWebServer.getInstance();
	}
	
	
	/* (non-Javadoc)
	 * @see nl.dralevan.wgs.servicing.ServicingModule#start()
	 */
	public void start() {
		// Checking first makes a repeated start a no-op while the server is already running.
		if(!webServer.isStarted()) {
			webServer.startServicing();
		}
	}


	/* (non-Javadoc)
	 * @see nl.dralevan.wgs.servicing.ServicingModule#stop()
	 */
	public void stop() {
		if(webServer.isStarted()) {
			webServer.stopServicing();
		}
	}


	/* (non-Javadoc)
	 * @see nl.dralevan.wgs.servicing.ServicingModule#initialize(nl.dralevan.wgs.core.module.Configurator)
	 */
	public void initialize(Configurator cr) {}


	/* (non-Javadoc)
	 * @see nl.dralevan.wgs.servicing.ServicingModule#isOK()
	 */
	public boolean isOK() {
		return webServer.isStarted();
	}


	/* (non-Javadoc)
	 * @see nl.dralevan.wgs.servicing.ServicingModule#getDebugString()
	 */
	public String getDebugString() {
		return toString();
	}

}
