package nl.dralevan.wgs.core.module;

/**
 * This is the ModuleInitialisationError class used to log WGS Controller module initialisation errors
 * 
 */
public class ModuleInitialisationError extends Exception {
	/**
	 * The message is passed unchanged to Exception.
	 */
	public ModuleInitialisationError(String message) {
		super(message);
	}

}
