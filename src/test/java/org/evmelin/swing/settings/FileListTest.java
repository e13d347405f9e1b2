package org.evmelin.swing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * Tests for FileList.
 */
public class FileListTest
{

	/**
	 * The string form reads back as an equal list, the empty list included.
	 */
	@Test
	public void roundTrip() {
		// The name with a space checks that the separator used in the string form does not split a
		// file name.
		FileList fl = new FileList(new File[] { new File("/a/b"), new File("c d") });
		FileList back = new FileList(fl.toString());
		assertEquals(fl, back);
		// Equal lists must also give equal hash codes.
		assertEquals(fl.hashCode(), back.hashCode());
		assertEquals(new File("c d"), back.get(1));

		FileList empty = new FileList(new File[0]);
		// The empty list writes an empty string and must read back as zero files, not one empty
		// name.
		assertEquals("", empty.toString());
		assertEquals(0, new FileList(empty.toString()).size());
	}


	/**
	 * Equality depends on the files and their order.
	 */
	@Test
	public void equality() {
		File a = new File("a"), b = new File("b");
		assertEquals(new FileList(new File[] { a, b }), new FileList(new File[] { a, b }));
		// Same files in another order are a different list.
		assertNotEquals(new FileList(new File[] { a, b }), new FileList(new File[] { b, a }));
		// A list that is a prefix of another is not equal to it.
		assertNotEquals(new FileList(new File[] { a }), new FileList(new File[] { a, b }));
	}


	/**
	 * asList() gives a modifiable copy.
	 */
	@Test
	public void asListIsCopy() {
		FileList fl = new FileList(new File[] { new File("a") });
		List<File> l = fl.asList();
		// Removing and adding on the returned list must leave the FileList itself unchanged.
		l.remove(0);
		l.add(new File("b"));
		assertEquals(new File("a"), fl.get(0));
	}

}
