package nl.dralevan.wgs.distribution;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.Module;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;

/**
 * The <code>Distributionmodule</code> is responsible for initializing and
 * creating Distributors. A Distributor specifies the <code>protocol</code>,
 * <code>address</code>, <code>radar</code>, <code>heartbeat</code> and
 * <code>Requested Data</code>.
 *
 */
public class DistributionModule implements Module, ConfiguratorStrings {
    /**
     * Keyed by distributor name, which is the id as a decimal string.
     */
    private Hashtable distributors;
    /**
     * Maps Integer id to name; this table is what decides whether an id is taken, so every create
     * and remove must keep it in step.
     */
    private Hashtable distributorIds; // to keep track of used ids
    private int MAX_DISTRIBUTOR_ID = 50;

    /**
     * Returns the distributors, all objects of class <code>Distributor</code>
     * 
     * @return Vector
     */
    public Vector getDistributors() {
        Vector dist = new Vector(distributors.size());
        Enumeration keys = distributors.elements();
        while (keys.hasMoreElements()) {
            dist.add(keys.nextElement());
        }
        return dist;
    }

    /**
     * Returns the distributor with the specified name
     * 
     * @param name
     *            of the distributor
     * @return Distributor with the given name
     */
    public Distributor getDistributor(String name) {
        return (Distributor) distributors.get(name);
    }

    /**
     * @param id
     *            the id for the distributor
     * @return the created distributor with a fixed id
     * @throws Exception
     */
    private Distributor createDistributor(int id) throws Exception {
        // This method is needed to read the configuration file
        // and create a distributor with a predefined id

        if (distributorIds.containsKey(new Integer(id)))
            throw new Exception("Distribution id already exists: " + id);

        Logger.log("Creating distributor with distribution id : " + id, 3);
        Distributor d = new Distributor(id);

        // and store the id and name in the hashtable with ids
        // this is needed, because the distributors could be loaded for configuation
        // in random order, and we need to find an available id
        distributorIds.put(new Integer(id), d.getName());
        return d;
    }

    /**
     * This methods creates a new distributor with the next free number
     * 
     * @return the distributor
     * @throws Exception
     *             if all id's are used
     */
    public Distributor createDistributor() throws Exception {
        // the id numbering starts with 0;
        // linear search of all numbers from 0 to max
    
        int id=0;
        Logger.log("Searching unused distributor id");
        
        
        // Stops at the first free id or at MAX_DISTRIBUTOR_ID; if that id is also taken, the check
        // below throws. Ids therefore run 0 to 50 inclusive, 51 in all, matching the load loop.
        while (distributorIds.containsKey(new Integer(id)) && id < this.MAX_DISTRIBUTOR_ID)
        { 
            Logger.log("    Distributor id in use: " + id , 3);
            id++;
        }
        
        
        
        if (distributorIds.containsKey(new Integer(id)))
        {
            throw new Exception("No more distributor ids available");
        }
        
        Logger.log("    Creating distributor with distribution id : " + id , 3);
        Distributor d = new Distributor(id);

        // and store the id and name in the hashtable with ids
        // this is needed, because the distributors could be loaded for configuation
        // in random order, and we need to find an available id
        distributorIds.put(new Integer(id), d.getName());
        
        if (distributorIds.containsKey(new Integer(id)))
            Logger.log("    The distributor id :" + d.getName() + " now exists" );
        
        
        return d;
    }

    /**
     * Add a distributor object to the module and store it in the distributor hashtable
     * 
     * @param d
     *            The distributor to be added
     */
    private void addDistributor(Distributor d) {
        Logger.log("Adding distributor" + d.getName());
        // Adding a name that is already present first tears down the old distributor and clears
        // its stored settings, then stores the new one.
        if (distributors.containsKey(d.getName())) {
            Logger.log("    DistributionModule: ERROR key already exists! " + d.getName());
            // Distributor was already added, remove the old one first
            removeDistributor(d.getName());
        }
        distributors.put(d.getName(), d);
        // Re-registers the id, because removeDistributor above may have released it.
        distributorIds.put(new Integer(d.getIndex()), d.getName());

        storeDistributor(d);
    }

    /**
     * This method removes a Distributor identified by name
     * 
     * @param name
     *            the name of the distributor to remove
     */
    public void removeDistributor(String name) {
        Logger.log("Removing distributor" + name);
        if (distributors.containsKey(name)) {
            Distributor d = (Distributor) distributors.get(name);
            int id = d.getIndex();
            // Listeners are deregistered and the transport closed before the maps and
            // configuration are cleared.
            d.deInitialize();

            distributors.remove(name);
            clearConfiguratorSettings(id);
            // The id becomes free again, so a later createDistributor() may hand it out.
            distributorIds.remove(new Integer(id));
            Logger.log("    Removed distributor:" + name ,3);

        }
    }

    /**
     * Removes all Distributors with the name within the String Array.
     * 
     * @param names
     *            Array with names of the Distributors
     * @see #removeDistributor(String)
     */
    public void removeDistributors(String[] names) {
        int length = names.length;

        for (int i = 0; i < length; i++) {
            removeDistributor(names[i]);
        }
    }

    /**
     * This method updates the distributor object only.
     * 
     * @param distributor
     *            The distributor to be updated.
     */
    public void updateDistributor(Distributor distributor) {
        String name = distributor.getName();
        Logger.log("Updating distributor:" + name ,3);
        // remove and add again
        removeDistributor(name);
        addDistributor(distributor);
        
    }

    //
    // --- Module interface ---
    //
    public void initialize(Configurator configurator) throws ModuleInitialisationError {
        Logger.log("DistributionModule:initialize",1);
        distributors = new Hashtable();
        distributorIds = new Hashtable();
        loadDistributors(configurator);
    }

    private void loadDistributors(Configurator configurator) throws ModuleInitialisationError {
        // ids from 0 to MAX_DISTRIBUTOR_ID
        for (int num = 0; num <= MAX_DISTRIBUTOR_ID; num++) {
            // Ids with no or an empty DistributorID property are skipped, so gaps in the numbering
            // are allowed.
            if (configurator.getProperty("DistributorID" + num) != null
                    && !"".equals(configurator.getProperty("DistributorID" + num))) {
                Logger.log("DistributionModule:loadDistributors: id=" + num,1);
                Distributor d;
                try {
                    // Create a distributor with a predefined id
                    d = createDistributor(num);
                } catch (Exception e) {
                    Logger.log("id=" + num, 0 );
                    throw new ModuleInitialisationError(e.getMessage());
                }
                // Stored before initialize, so if initialize fails the entry stays in the map.
                distributors.put(d.getName(), d); // we already know this name is unique
                d.initialize(configurator);
                Logger.log("DistributionModule:loadDistributors: name=" + d.getName(),1);
            }
        }
    }

    public void start() {
        Logger.log("DistributionModule:start", 3);
    }

    public void stop() {
        // Each distributor is deinitialized and dropped from memory; stored settings are kept.
        Enumeration enumeration = distributors.elements();
        while (enumeration.hasMoreElements()) {
            Distributor d = (Distributor) enumeration.nextElement();
            d.deInitialize();
        }
        distributors.clear();
        distributorIds.clear();
    }

    public boolean isOK() {
        return true;
    }

    public String getDebugString() {
        return this.toString();
    }

    /**
     * All Distributor are stored in the configuration file...
     * 
     * @param distributor
     *            the Distributor to be saved.
     */
    protected void storeDistributor(Distributor distributor)
    {
        int index = distributor.getIndex();

        Configurator c = ModuleManager.getConfigurator();
        // The radar name, not its index, is saved, because loading resolves the radar by name.
        String radarName = ModuleManager.getRadarModule().getRadarAt(new Integer(distributor.getRadarIndex())).getName();
        try {
            c.setProperty("DistributorID" + index, String.valueOf(distributor.getName()));
            c.setProperty("DistributorAddress" + index, String.valueOf(distributor.getAddress()));
            c.setProperty("DistributorRadar" + index, radarName);
            c.setProperty("DistributorProtocol" + index, distributor.getEncoder().getEncoderName());
            // With no heartbeat no Heartbeat property is written; on load a missing property means
            // period 0.
            if (distributor.getPeriod() > 0)
                c.setProperty("DistributorHeartbeat" + index, "" + distributor.getPeriod());

            StringBuffer data = new StringBuffer();
            int[] types = distributor.getDataTypes();
            // Writes a comma-separated list, e.g. three types give "A,B,C" with no trailing comma.
            // An empty types array makes the last append index -1 and throws, which is caught
            // below.
            for (int i = 0; i < types.length - 1; i++) {
                data.append(StorableData.getName(types[i]));
                data.append(",");
            }
            data.append(StorableData.getName(types[types.length - 1]));
            c.setProperty("DistributorData" + index, data.toString());

        } catch (Exception e) {
            Logger.log("Unable to save Distributor settings" + e, 0);
        }
    }

    /**
     * 	Clear the properties by setting them to empty strings
     * 
     * @param id
     *            the id for the properties settings
     */
    private void clearConfiguratorSettings(int id) {
        Configurator c = ModuleManager.getConfigurator();
        Logger.log("Trying to delete Distributor settings for index:" + id, 4);
        try {
        	// Empty strings are written rather than removing the keys; loading skips empty ids.
        	c.setProperty("DistributorID" + id, "");
        	c.setProperty("DistributorProtocol" + id, "");
        	c.setProperty("DistributorAddress" + id, "");
        	c.setProperty("DistributorRadar" + id, "");
        	c.setProperty("DistributorData" + id, "");
        	c.setProperty("DistributorHeartbeat" + id, "");
        	
        }catch (Exception e) {
            Logger.log("Unable to delete Distributor settings", 0);
        }
    }
}
