package org.evmelin.swing.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * An immutable, ordered list of files; the value type of an XDIR_LIST
 * setting.  Its string form is one line, with the paths separated by the
 * platform's path separator, and can be read back by FileList(String).
 */
public final class FileList
{

    // ******************************************************************** //
    // Constructors.
    // ******************************************************************** //

	/**
	 * Create a list from its string form.
	 * 
	 * @param	serialised	The string form, as given by toString(); an
	 * 						empty string gives an empty list.
	 */
	public FileList(String serialised) {
		// split takes a regex, so the separator is quoted. Empty pieces are dropped, so "" or
		// doubled separators give no entries. A path holding the separator, or an empty path, does
		// not read back as it was.
		files = Arrays.stream(serialised.split(Pattern.quote(File.pathSeparator)))
					  .filter(s -> !s.isEmpty())
					  .map(File::new)
					  .toArray(File[]::new);
	}


	/**
	 * Create a list of the given files.
	 * 
	 * @param	list		The files; the array is copied.
	 */
	public FileList(File[] list) {
		// The array is cloned so that later changes to the caller's array don't reach this list.
		files = list.clone();
	}


    // ******************************************************************** //
    // Accessors.
    // ******************************************************************** //

	/**
	 * Get the number of files.
	 * 
	 * @return				The number of files in the list.
	 */
	public int size() {
		return files.length;
	}


	/**
	 * Get a file.
	 * 
	 * @param	index		Index of the file.
	 * @return				The file at that index.
	 */
	public File get(int index) {
		// An index outside 0 to size() - 1 throws ArrayIndexOutOfBoundsException.
		return files[index];
	}


	/**
	 * Test whether a file is in the list.
	 * 
	 * @param	f			The file to look for.
	 * @return				True if the list holds a file equal to f.
	 */
	public boolean contains(File f) {
		return Arrays.asList(files).contains(f);
	}


	/**
	 * Get the files as a list.
	 * 
	 * @return				A new, modifiable list of the files.
	 */
	public List<File> asList() {
		// The list is a copy, so changes to it never reach the files here.
		return new ArrayList<>(Arrays.asList(files));
	}


    // ******************************************************************** //
    // Object Methods.
    // ******************************************************************** //

	/**
	 * Get the string form of this list.
	 * 
	 * @return				The paths, separated by File.pathSeparator.
	 */
	@Override
	public String toString() {
		// Files a and b give "a:b" where the separator is ":". An empty list gives "", which reads
		// back as an empty list.
		return Arrays.stream(files).map(File::getPath).collect(Collectors.joining(File.pathSeparator));
	}


	/**
	 * Test whether this list holds the same files, in the same order, as
	 * another object.
	 * 
	 * @param	o			The object to compare to.
	 * @return				True if o is an equal FileList.
	 */
	@Override
	public boolean equals(Object o) {
		// Order counts, and files are compared with File.equals().
		return o instanceof FileList && Arrays.equals(files, ((FileList) o).files);
	}


	/**
	 * Get a hash code which agrees with equals().
	 * 
	 * @return				The hash code of the files.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(files);
	}


    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //

	/** The files. */
	private final File[] files;

}
