/*
 * Sets up as many as four front-end elements, Gage, Graph, ConForm and StatusForm, each switched
 * on by its own configuration property. initialize reads the properties, initializes each enabled
 * element and records it in a matching flag. stop uses those flags, so it only stops elements that
 * were initialized. start does nothing, and isOK asks all four elements, enabled or not.
 */
package nl.dralevan.wgs.frontend;

import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.Module;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;

public class FrontEndModule implements Module, ConfiguratorStrings{

	/**
	 * Each On flag is true only from a successful initialize of its element until stop. The
	 * element objects themselves are created even when disabled.
	 */
	private boolean gageOn = false;
	private Gage gage = new Gage();

	private boolean graphOn = false;
	private Graph graph = new Graph();

	private boolean conFormOn = false;
	private ConForm conForm = new ConForm();

	private boolean statusFormOn = false;
	private StatusForm statusForm = new StatusForm();


	public void initialize(Configurator configurator)
			throws ModuleInitialisationError {
		loadElements(configurator);
		
		System.out.println("---> FrontEndmodule initialize()");
		System.out.println("---> FrontEndmodule gageOn " + gageOn);
		System.out.println("---> FrontEndmodule graphOn " + graphOn);
		System.out.println("---> FrontEndmodule conformOn " + conFormOn);
		System.out.println("---> FrontEndmodule statusformOn " + statusFormOn);
	}

	private void loadElements(Configurator configurator) throws ModuleInitialisationError {
		System.out.println("gage property in config = " + configurator.getProperty("ElementGage"));
			// Only the exact string "true" enables an element, and a missing property raises no
			// null error because equals is called on the literal. The flag is set after initialize
			// returns, so an element whose initialize throws stays off.
			if("true".equals(configurator.getProperty("ElementGage"))){
				gage.initialize(configurator);
				gageOn = true;
			}
		
		System.out.println("graph property in config = " + configurator.getProperty("ElementGraph"));
			if("true".equals(configurator.getProperty("ElementGraph"))){
				graph.initialize(configurator);
				graphOn = true;
			}
		System.out.println("conForm property in config = " + configurator.getProperty("ElementConForm"));
			if("true".equals(configurator.getProperty("ElementConForm"))){
				conForm.initialize(configurator);
				conFormOn = true;
			}	
		System.out.println("StatusForm property in config = " + configurator.getProperty("ElementStatusForm"));
			if("true".equals(configurator.getProperty("ElementStatusForm"))){
				statusForm.initialize(configurator);
				statusFormOn = true;
			}
	}

	public void start() {

	}

	public String getDebugString() {
		return toString();
	}

	public boolean isOK() {
		if(gage.isOK()&& graph.isOK() && conForm.isOK() && statusForm.isOK()){
			System.out.println("ALL is GOOD");
			return true;
		}else{
			System.out.println("HELP!!!!!!");
			return false;
		}
	
	}

	public void stop() {
		// Clearing each flag makes a second stop call do nothing.
		if(gageOn){
			gage.stop();
			gageOn=false;
		}
		
		if(graphOn){
			graph.stop();
			graphOn=false;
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
