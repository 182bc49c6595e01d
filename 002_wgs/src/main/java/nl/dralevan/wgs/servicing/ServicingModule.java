/*
 * Base for modules that serve the other subsystems. start looks up the radar, storage,
 * presentation and distribution modules through ModuleManager and keeps them in protected fields
 * for subclasses, and stop does nothing. Subclasses supply the remaining Module methods.
 */
package nl.dralevan.wgs.servicing;

import nl.dralevan.wgs.core.module.Module;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.distribution.DistributionModule;
import nl.dralevan.wgs.presentation.PresentationModule;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;

public abstract class ServicingModule implements Module {
	
	protected RadarModule radarModule;
	protected StorageAndRetrievalModule storageModule;
	protected PresentationModule presentationModule;
	protected DistributionModule distributionModule;
		
	
	public ServicingModule() {
	}
	
	
	public void start() {
		radarModule = ModuleManager.getRadarModule();
		storageModule = ModuleManager.getStorageAndRetrievalModule();
		presentationModule = ModuleManager.getPresentationModule();
		distributionModule = ModuleManager.getDistributionModule();
	}

	public void stop() {}
	
}
