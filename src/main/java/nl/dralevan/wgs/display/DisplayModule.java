/*
 * Keeps the active displays keyed by display name, plus a table from numeric slot id to name, and
 * mirrors each display into the configurator under DisplayID<n>, DisplayRadar<n> and
 * DisplayData<n>. initialize builds both tables and loads each configured slot from 0 to
 * MAX_DISPLAY_ID. Displays made later by createDisplay only reserve a slot; they enter the active
 * set and the stored settings through addDisplay. removeDisplay undoes all three: it deinitialises
 * the display, frees its slot and blanks its settings.
 */
package nl.dralevan.wgs.display;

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

public class DisplayModule implements Module, ConfiguratorStrings {
	/**
	 * Display name to Display; getDisplays, broadcast and stop walk this table.
	 */
	private Hashtable displays;
	
	/**
	 * Slot id (Integer) to display name. A slot is taken here as soon as a display is created,
	 * before it is added to displays.
	 */
	private Hashtable displayIds;
	/**
	 * Highest slot id, inclusive, so slots 0, 1 and 2 exist.
	 */
	private int MAX_DISPLAY_ID = 2;
	
	/**
	 * Returns a new Vector, so callers can change the list without touching the table; the order
	 * follows the Hashtable and is not fixed.
	 */
	public Vector getDisplays() {
		Vector dispList = new Vector(displays.size());
		Enumeration enumeration = displays.elements();
		while (enumeration.hasMoreElements()) {
			dispList.add(enumeration.nextElement());
		}		
		return dispList;
	}
	
	public Display getDisplay(String displayID) {
		return (Display)displays.get(displayID);
	}
	
	
	public void broadcast(String displayString) {
		Enumeration enumeration = displays.elements();
		while (enumeration.hasMoreElements()) {
			((Display)enumeration.nextElement()).broadcast(displayString);
		}		
	}
		
	/**
	 * Reserves the given slot and throws if a created display already holds it; the new display is
	 * not yet in the active set.
	 */
	public Display createDisplay(int id) throws Exception{		
		if (displayIds.containsKey(new Integer(id)))				
			throw new Exception("Display id already exists: " + id);
		Display disp = new Display(id);
		displayIds.put(new Integer(id), disp.getName());
		return disp;
	}	

	
	public Display createDisplay() throws Exception {
		
		// FIND DISPLAY ID NOT EXISTING
		int dispID = 0;
		// Stops at the first free slot or at MAX_DISPLAY_ID. With slots 0 and 1 taken it stops at
		// 2; with 0, 1 and 2 taken it also stops at 2, and the check below throws.
		while ((displayIds.containsKey(new Integer(dispID)))
				&& (dispID < MAX_DISPLAY_ID))
			dispID++;
		
		if (displayIds.containsKey(new Integer(dispID)))
			throw new Exception("No more display ids available");
		
		
		Display disp = new Display(dispID);
		displayIds.put(new Integer(dispID), disp.getName());
		return disp;
				
	}
	
	/**
	 * A display with the same name is removed first, which blanks its stored settings and frees
	 * its slot, and then the new one is stored.
	 */
	public void addDisplay(Display disp) {
		if (displays.containsKey(disp.getName())) {
			Logger.log("DisplayModule: ERROR key already exists! " + disp.getName());
			removeDisplay(disp.getName());
		}
			
		displays.put(disp.getName(), disp);
		storeDisplay(disp);
	}
	
	public void removeDisplay(String key) {
		if (displays.containsKey(key)) {
			Display disp = (Display)displays.get(key);
			// The index is read first because it is still needed after the display is dropped, to
			// blank its settings and free its slot.
			int dispIndex = disp.getIndex();
			disp.deInitialize();
			displays.remove(key);
			clearConfiguratorSettings(dispIndex);
			displayIds.remove(new Integer(dispIndex));
			Logger.log("Removed display: " + key);
		}
		else {
			Logger.log("DisplayModule: ERROR key does not exist! " + key);
		}
	}
	
	public void removeDisplays(String[] keys) {
		for (int i=0; i < keys.length; i++)
			removeDisplay(keys[i]);
	}
	
	/**
	 * Remove then add, so the new display goes through the duplicate-name check and its settings
	 * are written under its own index.
	 */
	public void updateDisplay(String oldKey, Display disp) {
		Logger.log("Updating display");
		removeDisplay(oldKey);
		addDisplay(disp);
	}

	
	public void initialize(Configurator configurator) throws ModuleInitialisationError  {
		displays = new Hashtable();
		displayIds = new Hashtable();	
		
		loadDisplays(configurator);
	}	
	
	
	/**
	 * Slots whose DisplayID<n> is null or empty are skipped. Displays go straight into the table
	 * rather than through addDisplay, so loading writes no settings back. A slot conflict becomes
	 * a ModuleInitialisationError.
	 */
	private void loadDisplays(Configurator configurator) throws ModuleInitialisationError {

		// LOAD EVERY DISPLAY ID PRESENT IN THE CONFIGURATION
		for (int i = 0; i <= MAX_DISPLAY_ID; i++) {
			
			if (configurator.getProperty("DisplayID" + i) != null
					&& !"".equals(configurator.getProperty("DisplayID" + i))) {
				
				Display disp;
				try {
					disp = createDisplay(i);
				} catch (Exception e) {
					Logger.log("id="+i);
					throw new ModuleInitialisationError(e.getMessage());
				}
				displays.put(disp.getName(),disp);
				disp.initialize(configurator);
			}			
		}
	}		
	
	
	
	public void start() {

	}

	/**
	 * Each display is deinitialised and dropped from the tables; its stored settings are kept.
	 */
	public void stop() {
		Enumeration enumeration = displays.elements();
		while (enumeration.hasMoreElements()) {
			((Display)enumeration.nextElement()).deInitialize();
		}
		displays.clear();
		displayIds.clear();
	}

	public boolean isOK() {
		return true;
	}

	public String getDebugString() {
		return this.toString();
	}
	
	

	
	// CONFIG STUFF
	
	protected void storeDisplay(Display disp) {
		// The radar is stored by name, looked up from the display's radar index, not as the index
		// itself.
		int index = disp.getIndex();
		Configurator config = ModuleManager.getConfigurator();
		String radarid = ModuleManager.getRadarModule().getRadarAt(disp.getRadarIndex()).getName();
		try {					
			config.setProperty("DisplayID" + index, String.valueOf(disp.getName()));	
			config.setProperty("DisplayRadar" + index, radarid);
			
			StringBuffer dataSources = new StringBuffer();
			// COMMA SEPARATED LIST OF DATA TYPE NAMES
			int[] typeDataSources = disp.getDataTypes();						
			// Joins all but the last type name with a trailing comma and appends the last one
			// bare, so three types give "n0,n1,n2".
			for (int i=0; i < typeDataSources.length - 1; i++) {
				dataSources.append(StorableData.getName(typeDataSources[i])+",");
			}
			dataSources.append(StorableData.getName(typeDataSources[typeDataSources.length-1]));
			config.setProperty("DisplayData" + index, dataSources.toString());
		}
		catch (Exception e) {
			// Failures are only logged, so addDisplay still completes with the display in the
			// table.
			Logger.log("Unable to save Display settings"+e);
		}						
	}
	
	/**
	 * Blanks the three keys instead of removing them. loadDisplays skips a DisplayID<n> that is
	 * null or empty, so a blanked slot is not loaded again.
	 */
	private void clearConfiguratorSettings(int index) {
		Configurator config = ModuleManager.getConfigurator();						
		try {					
			config.setProperty("DisplayID" + index, "");			
			config.setProperty("DisplayRadar" + index, "");			
			config.setProperty("DisplayData" + index, "");			
						
		}
		catch (Exception e) {
			Logger.log("Unable to delete Display settings");
		}						
	}
	
}
