package org.evmelin.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Utilities for files.
 */
public final class FileUtils
{

	/**
	 * No instances.
	 */
	private FileUtils() { }


	/**
	 * Delete a directory and everything in it.  Symbolic links are
	 * deleted, not followed.
	 * 
	 * @param	dir			The directory.
	 * @throws	IOException	Something could not be deleted.
	 */
	public static void deleteRecursive(File dir) throws IOException {
		List<Path> paths;
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			// In reverse order a path sorts before its parent, so contents are deleted before
			// their directory, and the directory itself last. The list is built before any delete,
			// so the walk is closed first. Files.walk does not follow links.
			paths = s.sorted(Comparator.reverseOrder()).toList();
		}
		for (Path p : paths)
			Files.delete(p);
	}

}
