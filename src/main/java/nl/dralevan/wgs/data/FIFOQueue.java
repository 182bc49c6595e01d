package nl.dralevan.wgs.data;

import java.util.EmptyStackException;
import java.util.NoSuchElementException;

/**
 * Circular buffer: first and last are -1 when empty, and nextFreePlace is the slot after last,
 * wrapping to 0 at the end of the array.
 */
public class FIFOQueue {
	private StorableData data[]; // the data
	private int first = -1; // first to return with pop()
	private int last = -1; // last data item
	private int nextFreePlace = 0; // next free place in array

	public FIFOQueue() {
		this(100); // call default
	}

	public FIFOQueue(int size) {
		data = new StorableData[size];
	}

	// returns first (and removes)
	public StorableData pop() {
		StorableData sd = peek();
		removeFirst();
		return sd;
	}
	/**
	 * Calling this on an empty queue fails on data[-1]. When first catches up with nextFreePlace
	 * the queue is empty, so all three indices are reset.
	 */
	public void removeFirst() {
		data[first] = null;
		first = first + 1;
		if (first >= data.length)
			first = 0;
		if (first == nextFreePlace) {
			first = -1;
			last = -1;
			nextFreePlace = 0;
		}
	}

	// returns first
	public StorableData peek() {
		if (first == -1)
			throw new EmptyStackException();
		return data[first];
	}

	/**
	 * Entry counts from first, wrapping once. Example: length 100, first 98, entry 3 reads slot 1.
	 */
	public StorableData peek(int entry) {
		if (entry >= size())
			throw new NoSuchElementException();
		entry = first + entry;
		if (entry >= data.length)
			entry = entry - data.length;
		return data[entry];
	}

	public StorableData peekLast() {
		if (first == -1)
			throw new EmptyStackException();
		return data[last];
	}

	// adds at the end of the Queue
	public void put(StorableData sd) {

		data[nextFreePlace] = sd;

		last = nextFreePlace;
		if (first == -1)
			first = nextFreePlace;
		nextFreePlace++;

		if (nextFreePlace >= data.length)
			nextFreePlace = 0;

		// The buffer is never left completely full: it grows as soon as the last free slot is
		// used, so first == nextFreePlace can only mean empty.
		if (nextFreePlace == first) {
			// reallocate the queue
			reAllocateQueue();
		}
	}

	/**
	 * Copies the items in queue order into an array twice as large, unwrapping them so first
	 * becomes 0.
	 */
	private void reAllocateQueue() {
		// twice as large
		StorableData sd[] = new StorableData[data.length * 2];
		int newIndex = 0;
		if (last >= first) {
			for (int i = first; i <= last; i++)
				sd[newIndex++] = data[i];
		} else { // wrapped around the end of the array
			for (int i = first; i < data.length; i++)
				sd[newIndex++] = data[i];

			for (int i = 0; i <= last; i++)
				sd[newIndex++] = data[i];
		}
		first = 0;
		last = newIndex - 1;
		nextFreePlace = newIndex;
		data = sd;
	}

	// returns the number of elements in the queue
	public int size() {
		if (first == -1)
			return 0;
		if (last >= first)
			return last - first +1;
		// Wrapped case. Example: length 100, first 98, last 1 gives 100 - 98 + 1 + 1 = 4 items.
		return (data.length - first + last +1);
	}

	public boolean isEmpty() {
		return (first == -1);
	}
}
