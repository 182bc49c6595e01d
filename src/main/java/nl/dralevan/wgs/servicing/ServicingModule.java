/*
 * Base class for servicing modules. When the module starts, it looks up the radar, storage and
 * distribution modules through ModuleManager and keeps them in protected fields for subclasses.
 * Those fields stay null until start runs, and stop releases nothing.
 */
package nl.dralevan.wgs.servicing;

import nl.dralevan.wgs.core.module.Module;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.distribution.DistributionModule;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;

public abstract class ServicingModule implements Module
{
    // Modules used by the servicing module
    protected RadarModule radarModule;
    protected StorageAndRetrievalModule storageModule;
    protected DistributionModule distributionModule;

    public ServicingModule()
    {
    };

    @Override
    public void start()
    {
        // Save references to used modules on start
        this.radarModule = ModuleManager.getRadarModule();
        this.storageModule = ModuleManager.getStorageAndRetrievalModule();
        this.distributionModule = ModuleManager.getDistributionModule();
    }

    @Override
    public void stop()
    {
        // Do nothing
    }
}
