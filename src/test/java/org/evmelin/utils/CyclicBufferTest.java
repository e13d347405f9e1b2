package org.evmelin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Tests of CyclicBuffer, as History uses it.
 */
public class CyclicBufferTest
{

	/**
	 * The newest entry is at 0; adding to a full buffer returns the oldest.
	 */
	@Test
	public void addEvictsOldest() {
		CyclicBuffer<String> buf = new CyclicBuffer<String>(3);
		for (String s : new String[] { "a", "b", "c" })
			assertNull(buf.add(s));
		assertEquals("a", buf.add("d"));
		assertEquals(3, buf.size());
		assertEquals(List.of("d", "c", "b"), buf.getAll());
		buf.clear();
		assertTrue(buf.isEmpty());
		// After clear the buffer is no longer full, so add evicts nothing.
		assertNull(buf.add("e"));
		assertEquals(List.of("e"), buf.getAll());
	}


	/**
	 * Selected flags move with their entries, survive set(), and start
	 * clear on new entries, even in a reused slot.
	 */
	@Test
	public void selectedFlagsFollowEntries() {
		CyclicBuffer<String> buf = new CyclicBuffer<String>(3);
		buf.add("a");
		buf.add("b");
		buf.setSelected(0, true);
		buf.add("c");
		// Adding "c" shifts "b" from index 0 to 1, so its flag must move with it.
		assertFalse(buf.isSelected(0));
		assertTrue(buf.isSelected(1));
		buf.set(1, "B");
		assertEquals(List.of("B"), buf.getSelected());

		buf.setAllSelected(true);
		buf.add("d");
		// "d" takes the slot freed by evicting "a", which was selected; the new entry must still
		// start unselected.
		assertFalse(buf.isSelected(0));
		assertEquals(List.of("c", "B"), buf.getSelected());
		buf.setAllSelected(false);
		assertTrue(buf.getSelected().isEmpty());
	}

}
