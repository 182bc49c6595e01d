/*
 * Keeps the Display instances keyed by name, with a second map from integer index to name that
 * reserves indices 0 to MAX_DISPLAY_ID. initialize scans DisplayID0 to DisplayID2 and creates and
 * initializes a Display for each non-empty entry. addDisplay writes the display's settings to the
 * configurator, and removeDisplay deinitializes it, releases its index and blanks those settings.
 * stop deinitializes every display and empties both maps but leaves the stored settings.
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
	private Hashtable displays, displayIds;
	/**
	 * Inclusive upper bound, so indices 0, 1 and 2 are possible.
	 */
	private int MAX_DISPLAY_ID = 2;

	/**
	 * Returns a new Vector, so callers cannot change the map through it.
	 */
	public Vector getDisplays() {
		Vector retval = new Vector(displays.size());
		Enumeration e = displays.elements();
		while (e.hasMoreElements()) {
			retval.add(e.nextElement());
		}
		return retval;
	}

	public Display getDisplay(String id) {
		return (Display) displays.get(id);
	}

	public void broadcast(String line) {
		Enumeration e = displays.elements();
		while (e.hasMoreElements()) {
			((Display) e.nextElement()).broadcast(line);
		}
	}
	/**
	 * Reserves the index but does not add the display to displays; addDisplay or loadDisplays must
	 * do that.
	 */
	public Display createDisplay(int id) throws Exception {
		if (displayIds.containsKey(new Integer(id)))
			throw new Exception("Display id already exists: " + id);
		Display retval = new Display(id);
		displayIds.put(new Integer(id), retval.getName());
		return retval;
	}

	/**
	 * Takes the lowest free index: with 0 and 1 taken it returns 2; when all are taken the loop
	 * stops at 2 and the check below throws.
	 */
	public Display createDisplay() throws Exception {
		int id = 0;
		while (displayIds.containsKey(new Integer(id))
				&& id < MAX_DISPLAY_ID)
			id++;

		if (displayIds.containsKey(new Integer(id)))
			throw new Exception("No more display ids available");

		Display retval = new Display(id);
		displayIds.put(new Integer(id), retval.getName());
		return retval;
	}

	/**
	 * A display with the same name is first removed, which deinitializes it and blanks its
	 * settings, before the new one is stored.
	 */
	public void addDisplay(Display c) {
		if (displays.containsKey(c.getName())) {
			Logger.log("DisplayModule: ERROR key already exists! " + c.getName());
			// replace old
			removeDisplay(c.getName());
		}
		displays.put(c.getName(), c);
		storeDisplay(c);
	}

	/**
	 * Only known names are removed; unknown ones are logged.
	 */
	public void removeDisplay(String id) {
		if (displays.containsKey(id)) {
			Display c = (Display) displays.get(id);
			int idd = c.getIndex();
			c.deInitialize();
			displays.remove(id);
			// Setting properties to empty strings stands for deletion; loadDisplays skips null and
			// empty entries.
			clearConfiguratorSettings(idd);
			
			displayIds.remove(new Integer(idd));
			Logger.log("Removed display: " + id);
		} else {
			Logger.log("DisplayModule: ERROR key does not exist! " + id);
		}
	}

	public void removeDisplays(String[] ids) {
		for (int i = 0; i < ids.length; i++) {
			removeDisplay(ids[i]);
		}
	}

	/**
	 * Removal comes first so the old listeners and settings are gone before the new display is
	 * stored.
	 */
	public void updateDisplay(String oldID, Display newc) {
		Logger.log("Updating display");
		removeDisplay(oldID);
		addDisplay(newc);
	}

	public void initialize(Configurator configurator)
			throws ModuleInitialisationError {
		System.out.println("DisplayModule:initialize");
		displays = new Hashtable();
		displayIds = new Hashtable();
		loadDisplays(configurator);
	}

	/**
	 * Displays are put straight into the map without storeDisplay, so loading does not rewrite the
	 * configuration; each is in the map before initialize runs.
	 */
	private void loadDisplays(Configurator configurator)
			throws ModuleInitialisationError {
		for (int i = 0; i <= MAX_DISPLAY_ID; i++) {
			if (configurator.getProperty("DisplayID" + i) != null
					&& !"".equals(configurator.getProperty("DisplayID" + i))) {
				System.out.println("DisplayModule:loadDisplays: id=" + i);
				Display disp;
				try {
					disp = createDisplay(i);
				} catch (Exception e) {
					Logger.log("id=" + i);
					throw new ModuleInitialisationError(e.getMessage());
				}
				displays.put(disp.getName(), disp);
				disp.initialize(configurator);
				System.out.println("DisplayModule:loadDisplays: name="
						+ disp.getName());
			}
		}
	}

	public void start() {
		System.out.println("DisplayModule:start");
	}

	/**
	 * Clears the index reservations too, so ids can be handed out again.
	 */
	public void stop() {
		Enumeration e = displays.elements();
		while (e.hasMoreElements()) {
			// Each display deregisters its listeners; the stored settings are kept.
			((Display) e.nextElement()).deInitialize();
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

	/**
	 * Writes DisplayID, DisplayRadar (the selected radar only) and DisplayData, with type names
	 * comma-joined such as "nameA,nameB"; DisplayDriverProperties is not written, and any
	 * exception is only logged.
	 */
	protected void storeDisplay(Display disp) {

		int id = disp.getIndex();
		Configurator conf = ModuleManager.getConfigurator();

		String REStr = ModuleManager.getRadarModule().getRadarAt(disp.getRadarIndex()).getName();

		try {
			conf.setProperty("DisplayID" + id, String.valueOf(disp.getName()));
			conf.setProperty("DisplayRadar" + id, REStr);
			StringBuffer druh = new StringBuffer();
			int[] iDruh = disp.getDataTypes();
			for (int i = 0; i < iDruh.length - 1; i++) {
				druh.append(StorableData.getName(iDruh[i]));
				druh.append(",");
			}
			druh.append(StorableData.getName(iDruh[iDruh.length - 1]));
			conf.setProperty("DisplayData" + id, druh.toString());
		} catch (Exception e) {
			Logger.log("Unable to save Display settings" + e);
		}

	}
	/**
	 * Blank values act as deletion because loadDisplays skips empty DisplayID entries.
	 */
	private void clearConfiguratorSettings(int id) {

		Configurator conf = ModuleManager.getConfigurator();
		System.out.println("Trying to delete Display settings for index:" + id);

		try {
			conf.setProperty("DisplayID" + id, "");
			conf.setProperty("DisplayRadar" + id,"");
			conf.setProperty("DisplayData" + id, "");
		} catch (Exception e) {
			Logger.log("Unable to delete Display settings");
		}
	}
	
}
