/*
 * Runs the front-end elements that the configuration switches on. initialize() checks four
 * "Element…" properties, and each one set to exactly "true" starts its element and sets a matching
 * on-flag. stop() uses those flags so that it stops only elements that were started. isOK() asks
 * all four elements regardless of their flags. All element objects are built when the module is
 * constructed, even ones that are never initialized.
 */
package nl.dralevan.wgs.frontend;

import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.Module;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;

public class FrontEndModule implements Module, ConfiguratorStrings{

	/// ATT /////////////////////////////////////////////////////////////////////////////////
	private boolean gageOn = false;
	/**
	 * Each element has a flag that stays false until its initialize() succeeds. stop() relies on
	 * that flag to skip elements that never started.
	 */
	private Gage gage = new Gage();
	
	private boolean graphOn = false;
	private Graph graph = new Graph();
	
	private boolean conFormOn = false;
	private ConForm conForm = new ConForm();

	private boolean statusFormOn = false;
	private StatusForm statusForm = new StatusForm();
	
	public FrontEndModule(){
		// nothing to do here (except for what is done in initialize(Configurator config)
	}
	
	/// INIT ////////////////////////////////////////////////////////////////////////////////
	@Override
	public void initialize(Configurator config) throws ModuleInitialisationError{
		// nothing to do here (except for what is done in loadElements(Configurator config)
		loadElements(config);
	}
	
	/// INIT HELPER /////////////////////////////////////////////////////////////////////////
	private void loadElements(Configurator config) throws ModuleInitialisationError {
		// Calling equals on the constant also handles a missing (null) property. Only the exact
		// lowercase "true" turns an element on. If one initialize() throws, the elements after it
		// stay off and their flags stay false.
		if("true".equals(config.getProperty("ElementGage"))){
			gage.initialize(config);
			gageOn = true;
		}

		if("true".equals(config.getProperty("ElementGraph"))){
			graph.initialize(config);
			graphOn = true;
		}
		
		if("true".equals(config.getProperty("ElementConForm"))){
			conForm.initialize(config);
			conFormOn = true;
		}

		if("true".equals(config.getProperty("ElementStatusForm"))){
			statusForm.initialize(config);
			statusFormOn = true;
		}
	}
	
	/// DEBUG ///////////////////////////////////////////////////////////////////////////////
	@Override
	public String getDebugString(){
		return(this.toString());
	}
	
	/// STATUS //////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean isOK(){
		// All four elements are asked, including ones that are switched off. The && operator stops
		// at the first element that reports false.
		if (	gage.isOK() &&
				graph.isOK() &&
				conForm.isOK() &&
				statusForm.isOK()	)
			return true;
		
		return false;
	}
	
	/// THREADMANAGEMENT ////////////////////////////////////////////////////////////////////
	@Override
	public void start(){
		// nothing to do here yet
	}
	
	@Override
	public void stop(){
		// netjes opruimen kan ook..
		if(gageOn){
			gage.stop();
			// Clearing the flag after stopping means a second stop() call does nothing for this
			// element.
			gageOn = false;
		}
		
		if(graphOn){
			graph.stop();
			graphOn = false;
		}
		
		if(conFormOn){
			conForm.stop();
			conFormOn = false;
		}
		
		if(statusFormOn){
			statusForm.stop();
			statusFormOn = false;
		}
	}
}
