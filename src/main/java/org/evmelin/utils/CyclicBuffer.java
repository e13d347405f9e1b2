package org.evmelin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A bounded list with the newest entry at index 0.  Adding to a full
 * buffer pushes out the oldest entry.  Each entry carries a selected
 * flag, which moves with it.
 * 
 * @param	<T>			The type of the entries.
 */
public class CyclicBuffer<T>
{

	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create an empty buffer.
	 * 
	 * @param	capacity	The maximum number of entries.
	 */
	@SuppressWarnings("unchecked")
	public CyclicBuffer(int capacity) {
		// Capacity must be at least 1, because add and slot take a remainder by it. The Object
		// array is cast, but never handed out as T[].
		items = (T[]) new Object[capacity];
		selected = new boolean[capacity];
	}


	// ******************************************************************** //
	// Contents.
	// ******************************************************************** //

	/**
	 * Return the number of entries.
	 * 
	 * @return			The current size.
	 */
	public int size() {
		return count;
	}


	/**
	 * Say whether the buffer is empty.
	 * 
	 * @return			True iff there are no entries.
	 */
	public boolean isEmpty() {
		return count == 0;
	}


	/**
	 * Remove all entries.
	 */
	public void clear() {
		// Slots are nulled so the entries can be collected. head and flags are left alone, because
		// add resets the flag of each slot it fills.
		Arrays.fill(items, null);
		count = 0;
	}


	/**
	 * Add an entry at index 0, unselected, moving the others up.
	 * 
	 * @param	item		The new entry.
	 * @return			The oldest entry if it was pushed out because the
	 * 					buffer was full; else null.
	 */
	public T add(T item) {
		// head steps back one slot, wrapping. Adding the length first keeps the value
		// non-negative: capacity 4 with head 0 gives 3.
		head = (head + items.length - 1) % items.length;
		// When full, the slot just before the old head holds the oldest entry, which is about to
		// be overwritten.
		T old = count == items.length ? items[head] : null;
		if (count < items.length)
			++count;
		items[head] = item;
		// This clears the flag left behind by an entry that was pushed out.
		selected[head] = false;
		return old;
	}


	/**
	 * Get an entry.
	 * 
	 * @param	index		Index of the entry; 0 is the newest.
	 * @return			The entry.
	 */
	public T get(int index) {
		return items[slot(index)];
	}


	/**
	 * Replace an entry in place, keeping its selected flag.
	 * 
	 * @param	index		Index of the entry; 0 is the newest.
	 * @param	item		The new value.
	 */
	public void set(int index, T item) {
		items[slot(index)] = item;
	}


	/**
	 * Get all the entries.
	 * 
	 * @return			A new list of the entries, newest first.
	 */
	public List<T> getAll() {
		return collect(false);
	}


	// ******************************************************************** //
	// Selection.
	// ******************************************************************** //

	/**
	 * Say whether an entry is selected.
	 * 
	 * @param	index		Index of the entry; 0 is the newest.
	 * @return			True iff it is selected.
	 */
	public boolean isSelected(int index) {
		return selected[slot(index)];
	}


	/**
	 * Select or deselect an entry.
	 * 
	 * @param	index		Index of the entry; 0 is the newest.
	 * @param	sel			True to select it.
	 */
	public void setSelected(int index, boolean sel) {
		selected[slot(index)] = sel;
	}


	/**
	 * Select or deselect every entry.
	 * 
	 * @param	sel			True to select them.
	 */
	public void setAllSelected(boolean sel) {
		// Unused slots are filled too. That is harmless, since add resets each flag.
		Arrays.fill(selected, sel);
	}


	/**
	 * Get the selected entries.
	 * 
	 * @return			A new list of the selected entries, newest first.
	 */
	public List<T> getSelected() {
		return collect(true);
	}


	// ******************************************************************** //
	// Private Methods and Data.
	// ******************************************************************** //

	/**
	 * Map an index to its slot in the arrays.
	 * 
	 * @param	index		Index of the entry; 0 is the newest.
	 * @return			The array slot.
	 */
	private int slot(int index) {
		// The index is not checked against count. Callers keep 0 <= index < size(), or they read
		// stale slots or get a negative remainder.
		return (head + index) % items.length;
	}


	/**
	 * Copy the entries, newest first.
	 * 
	 * @param	selOnly		True to copy only the selected ones.
	 * @return			A new list.
	 */
	private List<T> collect(boolean selOnly) {
		List<T> list = new ArrayList<T>(count);
		for (int i = 0; i < count; ++i)
			if (!selOnly || isSelected(i))
				list.add(get(i));
		return list;
	}

	/**
	 * The entries, in a ring starting at head.
	 */
	private final T[] items;

	/**
	 * The selected flags, parallel to items.
	 */
	private final boolean[] selected;

	/**
	 * Slot of the newest entry.
	 */
	private int head = 0;

	/**
	 * The number of entries.
	 */
	private int count = 0;

}
