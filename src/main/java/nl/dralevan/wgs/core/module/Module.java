package nl.dralevan.wgs.core.module;

/**
 * Every subsystem in WGS implements this interface.
 */

public interface Module {
	// create and start devices
	public void start();

	// stop devices
	public void stop();

	// Initialize. Here one reads properties, creates buffers and queues etc.
	public void initialize(Configurator configurator) throws ModuleInitialisationError;

	/**
	 * Health flag reported by the module.
	 */
	public boolean isOK();

	// Returns a string for including in a debug message
	public String getDebugString();

}
