/*
 * Tracks which display item is selected across five categories, each holding an array of item
 * codes. The navigation methods move the current item index within the current category or move to
 * another category. lastItemCategory remembers each category's last item, so going back to a
 * category restores its position. getItem turns the indices into the stored item code.
 */
package nl.dralevan.wgs.display;

import nl.dralevan.wgs.core.Logger;

public class DisplayState
{
	private int NROFCATEGORIES = 5;

	private int state[][] = new int[NROFCATEGORIES][];

	private int lastItemCategory[];

	public DisplayState(int dataItems[], int radarItems[])
	{
		// Category slots are indexed by the constants DATA to DISK (0 to 4); the data and radar
		// item lists come from the caller, the other three are fixed here.
		state[DATA] = dataItems;
		state[OTHER] = new int[]
		{ CLOCK, UPTIME, VERSION };
		state[RADAR] = radarItems;
		state[NETWORK] = new int[]
		{ IPADDRESS, HOSTNAME };
		state[DISK] = new int[]
		{ STATUS, ACTION };

		// Every category starts at its first item.
		lastItemCategory = new int[NROFCATEGORIES];
		for (int i = 0; i < NROFCATEGORIES; i++)
		{
			lastItemCategory[i] = 0;
		}
	}

	public void setState(int currentCategoryIndex,int currentItemIndex){
		Logger.log("Setting state");
		Logger.log("Category:"+currentCategoryIndex);
		Logger.log("Item:"+currentItemIndex);		
		if (currentCategoryIndex<NROFCATEGORIES){
			// Saves the item of the category being left before both indices are replaced.
			lastItemCategory[this.currentCategoryIndex]=this.currentItemIndex;
			this.currentItemIndex=currentItemIndex;
			this.currentCategoryIndex=currentCategoryIndex;
			Logger.log("New item="+this.currentItemIndex);
			Logger.log("New category="+this.currentCategoryIndex);			
		}
	}
	public void nextItem()
	{
		Logger.log("nextItem");
		Logger.log("Category=" + currentCategoryIndex);
		Logger.log("Item=" + currentItemIndex);

		// Wraps forward: with three items, index 2 becomes 0; the new index is also remembered for
		// this category.
		currentItemIndex = (currentItemIndex + 1) % state[currentCategoryIndex].length;
		lastItemCategory[currentCategoryIndex] = currentItemIndex;
		Logger.log("New item=" + currentItemIndex);
		Logger.log("end nextItem");
	}

	public void previousItem()
	{
		Logger.log("previousItem");
		Logger.log("Category=" + currentCategoryIndex);
		Logger.log("Item=" + currentItemIndex);

		// Java's % keeps the sign, so adding the length first keeps the result non-negative: from
		// index 0 with three items, (-1)%3 is -1, plus 3 gives 2, and the next line's 2%3 stays 2.
		currentItemIndex = (currentItemIndex - 1) % state[currentCategoryIndex].length + state[currentCategoryIndex].length;
		currentItemIndex = (currentItemIndex) % state[currentCategoryIndex].length;
		lastItemCategory[currentCategoryIndex] = currentItemIndex;
		Logger.log("New item=" + currentItemIndex);
		Logger.log("end previousItem");
	}

	public void prevItem()
	{
	}

	public void nextCategory()
	{
		Logger.log("nextCategory");
		Logger.log("Category=" + currentCategoryIndex);
		Logger.log("Item=" + currentItemIndex);

		currentCategoryIndex = (currentCategoryIndex + 1) % NROFCATEGORIES;
		// Restores the item last selected in the category just entered.
		currentItemIndex = lastItemCategory[currentCategoryIndex];

		Logger.log("New item=" + currentItemIndex);
		Logger.log("New category=" + currentCategoryIndex);
		Logger.log("end nextCategory");
	}

	public void previousCategory()
	{
		Logger.log("previousCategory");
		Logger.log("Category=" + currentCategoryIndex);
		Logger.log("Item=" + currentItemIndex);

		// Same wrap as previousItem: from category 0, (-1)%5+5 gives 4, then 4%5 stays 4.
		currentCategoryIndex = (currentCategoryIndex - 1) % NROFCATEGORIES + NROFCATEGORIES;
		currentCategoryIndex = currentCategoryIndex % NROFCATEGORIES;
		currentItemIndex = lastItemCategory[currentCategoryIndex];

		Logger.log("New item=" + currentItemIndex);
		Logger.log("New category=" + currentCategoryIndex);
		Logger.log("end previousCategory");
	}

	public void prevCategory()
	{
	}

	public int getCategory()
	{
		return currentCategoryIndex;
	}

	public int getItem()
	{
		// Returns the stored item code, not the index: in NETWORK, index 1 yields HOSTNAME, which
		// is 3.
		return state[currentCategoryIndex][currentItemIndex];
	}

	public int getItem(int category)
	{
		// Uses the remembered item of the given category, not the current selection.
		return state[category][lastItemCategory[category]];
	}

	public void getCurrentItemString()
	{
	}


	private volatile int currentItemIndex = 0;

	private volatile int currentCategoryIndex = 0;

	public static final int DATA = 0;

	public static final int NETWORK = DATA + 1;

	public static final int RADAR = NETWORK + 1;

	public static final int OTHER = RADAR + 1;

	public static final int DISK = OTHER + 1;

	// Network Items
	public static final int IPADDRESS = 0;

	/**
	 * NETMASK and GATEWAY are not in the network list built by the constructor, so the codes
	 * within a category can have gaps.
	 */
	public static final int NETMASK = IPADDRESS + 1;

	public static final int GATEWAY = NETMASK + 1;

	public static final int HOSTNAME = GATEWAY + 1;

	// Other Items
	public static final int CLOCK = 0;
	
	public static final int DISPLAYDIMTIME = CLOCK + 1;

	public static final int UPTIME = DISPLAYDIMTIME + 1;

	public static final int VERSION = UPTIME + 1;

	// Disk Items
	public static final int STATUS = 0;

	public static final int ACTION = STATUS + 1;

}
