/*
 * Tracks which item of which category a display shows, and remembers the last item position for
 * each category so that returning to a category restores it. Each of the five categories owns an
 * array of item codes. The navigation methods move a position within that array, or move between
 * categories with wraparound, and getItem turns the position into a code. The item constants reuse
 * the values 0 to 4, so a code only has meaning together with its category.
 */
package nl.dralevan.wgs.display;

import nl.dralevan.wgs.core.Logger;

public class DisplayState {

	private int NROFCATEGORIES = 5;
	/**
	 * One row per category; the DATA and RADAR rows come from the caller and the others are fixed
	 * in the constructor.
	 */
	private int[][] state = new int[NROFCATEGORIES][];
	/**
	 * For each category, the last position used in its row (a position, not an item code).
	 */
	private int[] lastItemCategory;
	/**
	 * A position in state[currentCategoryIndex], not an item code.
	 */
	private volatile int currentItemIndex = 0;
	private volatile int currentCategoryIndex = 0;
	
	public static final int DATA = 0;
	public static final int NETWORK = 1;
	public static final int RADAR = 2;
	public static final int OTHER = 3;
	public static final int DISK = 4;
	
	public static final int IPADDRESS = 0;
	public static final int NETMASK = 1;
	public static final int GATEWAY = 2;
	public static final int HOSTNAME = 3;
	public static final int SWITCHIP = 4;
	
	public static final int CLOCK = 0;
	public static final int DISPLAYDIMTIME = 1;
	public static final int UPTIME = 2;
	public static final int VERSION = 3;
	
	public static final int STATUS = 0;
	public static final int ACTION = 1;


	/**
	 * NETWORK and OTHER hold only some of their constants, so position 1 of NETWORK yields
	 * HOSTNAME (3); NETMASK, GATEWAY and DISPLAYDIMTIME are not in those rows.
	 */
	public DisplayState(int[] dataState, int[] radarState) {
		// DATA ITEMS
		this.state[DATA] = dataState;
		// NETWORK ITEMS
		this.state[NETWORK] =  new int[] {IPADDRESS,HOSTNAME,SWITCHIP};
		// RADAR ITEMS
		this.state[RADAR] = radarState;
		// OTHER ITEMS
		this.state[OTHER] = new int[] {CLOCK,UPTIME,VERSION};
		
		// DISK ITEMS
		this.state[DISK] = new int[] {STATUS,ACTION};
		
		lastItemCategory = new int[NROFCATEGORIES];
		for (int i=0; i < NROFCATEGORIES; i++)
			lastItemCategory[i] = 0;
	}
	
	/**
	 * item is taken as a position in the new category's row. The old category's position is saved
	 * before the switch; categories of 5 or more are ignored.
	 */
	public void setState(int category, int item) {
		
		Logger.log("Setting state");
		Logger.log("Category:"+category);
		Logger.log("Item:"+item);
				
		if (category < NROFCATEGORIES) {
			lastItemCategory[currentCategoryIndex] = currentItemIndex;
			currentItemIndex = item;
			currentCategoryIndex = category;
			lastItemCategory[currentCategoryIndex] = currentItemIndex;
			
			Logger.log("New item="+currentItemIndex);
			Logger.log("New category="+currentCategoryIndex);
		}
		
	}
	
	public void nextItem() {
		Logger.log("nextItem");
		Logger.log("Category="+currentCategoryIndex);
		Logger.log("Item="+currentItemIndex);
		
		// Wraps at the end of the row: position 2 of a three-item row goes to 0.
		currentItemIndex = (currentItemIndex + 1) % state[currentCategoryIndex].length;
		lastItemCategory[currentCategoryIndex] = currentItemIndex;
		
		Logger.log("New item="+currentItemIndex);
		Logger.log("end nextItem");
	}

	public void previousItem() {
		Logger.log("previousItem");
		Logger.log("Category="+currentCategoryIndex);
		Logger.log("Item="+currentItemIndex);
		
		// Java's % keeps the sign, so the row length is added before the last %: from position 0
		// in a three-item row, (-1 % 3 + 3) % 3 = 2.
		currentItemIndex = (((currentItemIndex - 1) % state[currentCategoryIndex].length + state[currentCategoryIndex].length)) % state[currentCategoryIndex].length;
		lastItemCategory[currentCategoryIndex] = currentItemIndex;
		
		Logger.log("New item="+currentItemIndex);
		Logger.log("end previousItem");
	}
	
	public void nextCategory() {
		Logger.log("nextCategory");
		Logger.log("Category="+currentCategoryIndex);
		Logger.log("Item="+currentItemIndex);
		
		// Restores the saved position of the category entered; after DISK (4) comes DATA (0).
		currentCategoryIndex = (currentCategoryIndex + 1) % NROFCATEGORIES;
		currentItemIndex = lastItemCategory[currentCategoryIndex];
		
		Logger.log("New item="+currentItemIndex);
		Logger.log("New category="+currentCategoryIndex);
		Logger.log("end nextCategory");
	}
	
	public void previousCategory() {
		Logger.log("previousCategory");
		Logger.log("Category="+currentCategoryIndex);
		Logger.log("Item="+currentItemIndex);

		// Same sign correction as previousItem: from DATA (0) this gives DISK (4).
		currentCategoryIndex = (((currentCategoryIndex - 1) % NROFCATEGORIES + NROFCATEGORIES)) % NROFCATEGORIES;
		currentItemIndex = lastItemCategory[currentCategoryIndex];

		Logger.log("New item="+currentItemIndex);
		Logger.log("New category="+currentCategoryIndex);
		Logger.log("end previousCategory");
	}
	
	public int getCategory() {
		return currentCategoryIndex;
	}
	
	public int getItem() {
		return state[currentCategoryIndex][currentItemIndex];
	}
	
	public int getItem(int category) {
		// Gives the code at the saved position of any category without changing the current
		// category.
		return state[category][lastItemCategory[category]];
	}
	
	
	public void prevItem() {
		
	}

	public void prevCategory() {
		
	}

	public void getCurrentItemString() {
		
	}
}
