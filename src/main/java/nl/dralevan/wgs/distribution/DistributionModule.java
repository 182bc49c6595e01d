/*
 * Keeps the set of Distributor objects and mirrors each one's settings in the Configurator, under
 * keys such as "DistributorID<n>" where n is the distributor's index. initialize builds the
 * tables, then creates and initialises one distributor per non-blank DistributorID entry.
 * createDistributor reserves the lowest free index, and updateDistributor then registers the
 * configured distributor and saves its settings. Two tables are kept in step: distributors maps
 * name to Distributor and distributorIds maps Integer index to name, and a name is always the
 * decimal string of its index.
 */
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

public class DistributionModule implements Module, ConfiguratorStrings {
	private Hashtable distributors; // name,<Distributor>
	private Hashtable distributorIds; // key,name
	/**
	 * Inclusive upper bound for indexes: loadDistributors scans 0 to 50 and createDistributor()
	 * hands out at most 50, giving 51 slots.
	 */
	private int MAX_DISTRIBUTOR_ID = 50;

	/**
	 * Returns a new Vector of the Distributor objects in Hashtable enumeration order, which is
	 * unspecified; changing the Vector does not change the table.
	 */
	public Vector getDistributors() {
		Vector res = new Vector(distributors.size());
		Enumeration enumer = distributors.elements();
		while (enumer.hasMoreElements()) {
			res.add(enumer.nextElement());
		}
		return res;
	}

	public Distributor getDistributor(String name) {
		return (Distributor) distributors.get(name);
	}

	/**
	 * Used while loading; it throws if the index is already reserved rather than choosing another
	 * one.
	 */
	private Distributor createDistributor(int key) throws Exception {
		if (distributorIds.containsKey(new Integer(key)))
			throw new Exception("Distribution id already exists: " + key);
		Logger.log("Creating distributor with distribution id : " + key, 3);
		Distributor dst = new Distributor(key);
		distributorIds.put(new Integer(key), dst.getName());
		return dst;
	}

		
	/**
	 * Reserves the lowest index not in distributorIds: with 0, 1 and 3 in use it returns index 2.
	 * The new distributor is not yet in distributors and has no saved settings, so getDistributor
	 * finds it only after updateDistributor.
	 */
	public Distributor createDistributor() throws Exception {
		int key = 0;
		Logger.log("Searching unused distributor id");
		while(distributorIds.containsKey(new Integer(key)) && key < MAX_DISTRIBUTOR_ID) {
			Logger.log("    Distributor id in use: "+key,3);
				key++;
		}
		// The loop stops at 50 even when 50 is taken, so this test catches the case where all 51
		// indexes are in use.
		if (distributorIds.containsKey(new Integer(key)))
			throw new Exception("No more distributor ids available");
		Logger.log("    Creating distributor with distribution id : " + key, 3);
		Distributor dst = new Distributor(key);
		distributorIds.put(new Integer(key), dst.getName());
		if(distributorIds.containsKey(new Integer(key)))
			Logger.log("    The distributor id :"+dst.getName()+" now exists");
		return dst;
	}

	/**
	 * If a distributor with the same name exists, removing it also blanks its saved settings and
	 * frees its index. The put calls and storeDistributor below restore both.
	 */
	private void addDistributor(Distributor dst) {
		Logger.log("Adding distributor"+dst.getName());
		if (distributors.containsKey(dst.getName()) ) {
			Logger.log("    DistributionModule: ERROR key already exists! "+dst.getName());
			// remove old one
			removeDistributor(dst.getName());
		}
		distributors.put(dst.getName(), dst);
		distributorIds.put(new Integer(dst.getIndex()), dst.getName());
		storeDistributor(dst);
	}

	/**
	 * Unknown names are ignored. The index is read before the entry is dropped, so the matching
	 * configuration keys can be blanked and the index freed for reuse.
	 */
	public void removeDistributor(String id) {
		Logger.log("Removing distributor" + id);
		if (distributors.containsKey(id)) {
			Distributor distributor = (Distributor) distributors.get(id);
			int oldIndex = distributor.getIndex();
			distributor.deInitialize();
			distributors.remove(id);
			clearConfiguratorSettings(oldIndex);
			distributorIds.remove(new Integer(oldIndex));
			Logger.log("    Removed distributor:" + id,3);
		}
	}
	
	public void removeDistributors(String[] ids){
		for(int i = 0; i < ids.length; i++){
			removeDistributor(ids[i]);
		}
	}

	/**
	 * A distributor fresh from createDistributor has nothing to remove yet, so this just adds it.
	 * For an existing one, its stored keys are blanked and then rewritten from dst's current
	 * state.
	 */
	public void updateDistributor(Distributor dst) {
		// remove distributor and add it again with the new/changed settings.
		String id = dst.getName();
		Logger.log("Updating distributor:" + id,3);
		removeDistributor(id);
		addDistributor(dst);
	}

	public void initialize(Configurator configurator)
			throws ModuleInitialisationError {
		Logger.log("DistributionModule:initialize", 1);
		distributors = new Hashtable();
		distributorIds = new Hashtable();
		loadDistributors(configurator);
	}
	
	/**
	 * Scans ids 0 to MAX_DISTRIBUTOR_ID; an id is active only when DistributorID<n> is present in
	 * the configuration and not blanked by a removal.
	 */
	private void loadDistributors(Configurator configurator) throws ModuleInitialisationError {
		for(int distributorId = 0; distributorId <= MAX_DISTRIBUTOR_ID; distributorId++) {
			if (configurator.getProperty("DistributorID" + distributorId) != null
					&& !"".equals(configurator.getProperty("DistributorID" + distributorId))) {
				Logger.log("DistributionModule:loadDistributors: id=" + distributorId, 1);
				Distributor newSubscr;
				try {
					newSubscr = createDistributor(distributorId);
				} catch (Exception e) {
					Logger.log("id=" + distributorId, 0);
					throw new ModuleInitialisationError(e.getMessage());
				}
				// The distributor enters the table before its own initialize runs. If that throws,
				// loading stops and the entry stays in both tables.
				distributors.put(newSubscr.getName(), newSubscr);
				newSubscr.initialize(configurator);
				Logger.log("DistributionModule:loadDistributors: name=" + newSubscr.getName(), 1);
			}
		}
	}	

	public void start() {
		Logger.log("DistributionModule:start", 3);
	}

	/**
	 * Each distributor is deinitialised and dropped from the tables; its stored settings are kept.
	 */
	public void stop() {
		Enumeration enumer = distributors.elements();
		while (enumer.hasMoreElements()) {
			((Distributor) enumer.nextElement()).deInitialize();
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
	 * Writes each setting under its key plus the index. The radar is saved by its name, looked up
	 * from the radar index. The data types are saved as a comma-separated list of names, for
	 * example "nameA,nameB,nameC" for three types. Any exception is only logged, so keys written
	 * before the failure stay saved.
	 */
	protected void storeDistributor(Distributor distributor){
		// Distributor storage
		int new_id = distributor.getIndex();
		Configurator configurator = ModuleManager.getConfigurator();
		String radarName = ModuleManager.getRadarModule().getRadarAt(new Integer(distributor.getRadarIndex())).getName(); 
		try {
			configurator.saveProperty("DistributorID" + new_id, String.valueOf(distributor.getName()));
			configurator.saveProperty("DistributorAddress"	+ new_id, String.valueOf(distributor.getAddress()));
			configurator.saveProperty("DistributorRadar"	+ new_id, radarName);
			configurator.saveProperty("DistributorProtocol" + new_id, distributor.getEncoder().getEncoderName());
			// With no heartbeat the key is not written; in updateDistributor it has just been
			// blanked by the removal.
			if (distributor.getPeriod() > 0)
				configurator.saveProperty("DistributorHeartbeat" + new_id, "" + distributor.getPeriod());
			StringBuffer buf = new StringBuffer();
			int[] dataTypes = distributor.getDataTypes();
			for (int idx = 0; idx < dataTypes.length - 1; idx++) {
				buf.append(StorableData.getName(dataTypes[idx])).append(',');
			}
			// An empty data type array makes this index -1 and throws. The catch below logs it,
			// and DistributorData is then not saved.
			buf.append(StorableData.getName(dataTypes[dataTypes.length - 1]));
			configurator.saveProperty("DistributorData" + new_id, buf.toString());
		} catch (Exception e) {
			Logger.log("Unable to save Distributor settings" + e, 0);
		}		
	}

	/**
	 * Writes empty strings rather than deleting keys; loadDistributors skips any index whose
	 * DistributorID is empty.
	 */
	private void clearConfiguratorSettings(int index){
		Configurator configurator = ModuleManager.getConfigurator();
		// clear Distributor storage
		Logger.log("Trying to delete Distributor settings for index:"+index,4);
		try {
			configurator.saveProperty("DistributorID" + index, "");
			configurator.saveProperty("DistributorProtocol" + index, "");
			configurator.saveProperty("DistributorAddress"	+ index, "");
			configurator.saveProperty("DistributorRadar"	+ index, "");
			configurator.saveProperty("DistributorData" + index, "");
			configurator.saveProperty("DistributorHeartbeat" + index, "");
		} catch (Exception e) {
			Logger.log("Unable to delete Distributor settings", 0);
		}
	}
}
