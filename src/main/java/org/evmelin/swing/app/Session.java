package org.evmelin.swing.app;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

import org.evmelin.swing.settings.SettingDefs;
import org.evmelin.swing.settings.SettingValues;
import org.evmelin.swing.settings.UserException;
import org.evmelin.utils.CodeUtils;
import org.evmelin.utils.FileUtils;

/**
 * <p>
 * A session is a record of a single attempt to do some bit of work with
 * an application.  Each session is backed by a directory under the
 * application directory, so the session can save various artifacts such
 * as document files.  A session is created with
 * {@link #createSession(SwingApp, String)}, and opened with
 * {@link #Session(SwingApp, String)}.
 * </p>
 * 
 * <p>Sessions in the same application represent separate persistent
 * threads of work, and must have distinct names.</p>
 */
public class Session implements AutoCloseable {

	/**
	 * An exception indicating that opening or closing the session failed
	 * because of the state of its lock file.
	 */
	public static final class LockException
		extends Exception
	{

		/**
		 * Instantiate a LockException.
		 * 
		 * @param	sname	Name of the session.
		 * @param	lock	The lock file that is in the way.
		 * @param	owner	If non-null, name of the VM that owns the
		 * 					session currently.
		 */
		public LockException(String sname, File lock, String owner) {
			// A null owner means the lock file was absent when the release was attempted.
			super("Session " + sname + " lock" +
					((owner == null)? " is not held" : " is held by \"" + owner + "\""));
		}

		private static final long serialVersionUID = 1L;

	}
	
	/**
	 * Constant used for the name of the default session.
	 */
	public static final String DEFAULT_SESSION = "Default";

	/**
	 * Constant used for the name of the batch session.
	 */
	public static final String BATCH_SESSION = "Batch";

	/**
	 * Open an existing, named session.  The session is locked, so no
	 * other instance will be able to open it.
	 * 
	 * @param parent		Parent application.  Cannot be null.
	 * @param name			Name of the session.  Cannot be null.
	 * 
	 * @throws	IllegalArgumentException
	 * 						The name is invalid, or the session doesn't exist.
	 * @throws	IOException	The session directory isn't readable, or an
	 * 						error occurred taking the lock.
	 * @throws	LockException
	 * 						The session is in use in another instance of the
	 * 						application.
	 */
	public Session(SwingApp parent, String name)
		throws IllegalArgumentException, IOException, LockException
	{
		// The null and empty checks come first so the pattern match never sees null. The same
		// checks are repeated in every entry point that takes a name.
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("session needs a name");
		// A name that matches the pattern can't contain path separators, so the session directory
		// always sits directly under the sessions directory.
		if (!SESSION_PATTERN.matcher(name).matches())
			throw new IllegalArgumentException("session name is invalid: use letters, digits, _, +");

		parentApp = parent;
		sessionName = name;
		// This may be null; settings access then fails in readCurrentSettings, but opening the
		// session still works.
		appSettings = parent.getSettingDefs();

		// Find the session directory.
		sessionDir = getSessionDir(parentApp, sessionName);
		// A missing session is reported as a bad argument, while an unreadable one is reported as
		// IOException, so callers can tell the two apart.
		if (!sessionDir.exists())
			throw new IllegalArgumentException("session \"" + sessionName + "\" does not exist");
		if (!sessionDir.isDirectory() || !sessionDir.canRead())
			throw new IOException("session directory \"" + sessionDir + "\" is not readable");

		// Lock the session.
		takeSessionLock();

		// We're good.
		sessionOpen = true;
	}
	
	/**
	 * Rename the currently open session.  This method changes the
	 * underlying session directory.  The old name is not retained.
	 * 
	 * @param newName		New name for the session.  Cannot be null.
	 * 
	 * @throws	IllegalArgumentException
	 * 						The session is closed, or the name is invalid
	 * 						or already in use.
	 * @throws	IOException	The session directory could not be renamed.
	 */
	public void rename(String newName)
		throws IllegalArgumentException, IOException
	{
		if (!sessionOpen)
			throw new IllegalArgumentException("session " + sessionName + " is closed");
		if (newName == null || newName.length() == 0)
			throw new IllegalArgumentException("session needs a name");
		if (!SESSION_PATTERN.matcher(newName).matches())
			throw new IllegalArgumentException("new session name is invalid: use letters, digits, _, +");
		
		// Check the destination doesn't exist.
		File newDir = getSessionDir(parentApp, newName);
		if (newDir.exists())
			throw new IllegalArgumentException("session \"" + newName + "\" already exists");
		
		// Rename the session directory.
		if (!sessionDir.renameTo(newDir))
			throw new IOException("rename \"" + sessionName + "\" to \"" + newName + "\" failed");
        
        // Update name and directory.
        sessionName = newName;
        // The lock and settings paths are derived from sessionDir, so it must be updated to match
        // the renamed directory.
        sessionDir = newDir;
        settingsFile = null;
	}
	
	/**
	 * Delete the currently open session.
	 * 
	 * @throws	IllegalArgumentException
	 * 						The session is closed.
	 * @throws	IOException	An error occurred deleting the session directory.
	 */
	public void delete()
		throws IllegalArgumentException, IOException
	{
		if (!sessionOpen)
			throw new IllegalArgumentException("session " + sessionName + " is closed");
		
		// Deleting the directory also removes the lock file. Marking the session closed afterwards
		// means close() will find no lock to release.
		FileUtils.deleteRecursive(sessionDir);
		sessionOpen = false;
	}
	
	/**
	 * Close the session.
	 */
	@Override
	public void close()
		throws IOException, LockException
	{
        // The session is marked closed before the lock is touched, so it stays closed even if
        // releasing the lock throws.
        sessionOpen = false;
	    
		// Unlock the session.
		if (testSessionLock())
		    releaseSessionLock();
	}
	
	/**
	 * Test for the existence of a session.
	 * 
 	 * @param parent		Parent application.  Cannot be null.
	 * @param sname			Name of the session.  Cannot be null.
	 * @return				True if the session exists.
	 * 
	 * @throws	IllegalArgumentException
	 * 						The name is invalid.
	 */
	public static boolean sessionExists(SwingApp parent, String sname)
		throws IllegalArgumentException
	{
		if (sname == null || sname.length() == 0)
			throw new IllegalArgumentException("session needs a name");
		if (!SESSION_PATTERN.matcher(sname).matches())
			throw new IllegalArgumentException("session name is invalid: use letters, digits, _, +");

		File sdir = getSessionDir(parent, sname);
		return sdir.exists();
	}

	/**
	 * Retrieve information on the currently existing sessions.
	 * This will include batch sessions as well as interactive ones.
	 * 
	 * @param parent		Parent application.  Cannot be null.
	 * @return				Array of Info objects, containing
	 * 						the name of each of the sessions.
	 */
	public static Info[] listSessions(SwingApp parent) {
		File topDir = getSessionsDir(parent);
		// A missing sessions directory means no session has been created yet, so an empty array is
		// returned rather than an error.
		if (!topDir.exists())
			// Not existing is ok -- no sessions yet.
			return new Info[0];
		if (!topDir.isDirectory())
			throw new IllegalStateException("sessions dir \""+ topDir.getPath() + "\" is not a directory");
		if (!topDir.canRead())
			throw new IllegalStateException("sessions dir \""+ topDir.getPath() + "\" is not readable");
		
		// Only subdirectories are reported as sessions; stray files in the sessions directory are
		// ignored.
		String[] dirs = topDir.list((File f, String n) -> new File(f, n).isDirectory());
		int n = dirs.length;
		Info[] info = new Info[n];
		for (int i = 0; i < n; ++i)
			info[i] = new Info(dirs[i], testSessionLock(parent, dirs[i]));
		return info;
	}
	
	/**
	 * Create a session.  The new session must have a unique name.
	 * 
	 * @param parent		Parent application.  Cannot be null.
	 * @param name			Name for the new session.  Cannot be null
	 * 						or empty.
	 * 
	 * @throws	IllegalArgumentException
	 * 						The name is invalid or already in use.
	 * @throws	IOException	An error occurred creating the session directory.
	 */
	public static void createSession(SwingApp parent, String name)
		throws IllegalArgumentException, IOException
	{
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("session needs a name");
		if (!SESSION_PATTERN.matcher(name).matches())
			throw new IllegalArgumentException("session name is invalid: use letters, digits, _, +");

		// Create the session directory.
		File sdir = getSessionDir(parent, name);
		if (sdir.exists())
			throw new IllegalArgumentException("session \"" + name + "\" already exists");
		if (!sdir.mkdirs())
			throw new IOException("can't create session directory \"" + sdir + "\"");
	}
	
    /**
     * Get the name of the session.
     */
    public String getSessionName() {
        return sessionName;
    }
    
	/**
	 * Get the directory which is used for storage of files for
	 * this session.
	 *
	 * @return				The file representing the directory.
	 */
	public File getSessionDir() {
	    return sessionDir;
	}
	
	/**
	 * Create (if necessary) a directory for storage of a particular
	 * function's docs.  The directory is created as a subdirectory
	 * of the session directory.
	 * 
	 * @param function		Function for which to get the docs dir.
	 * @return				The file representing the directory.
	 * @throws	IOException	The docs directory can't be created.
	 */
	public File getUtilityFilesDir(String function)
		throws IOException
	{
		if (!sessionOpen)
			throw new IllegalStateException("session " + sessionName + " is closed");
		
		// The function name is used as a single path element under the session directory.
		File funcDir = new File(getSessionDir(), function);
		// An existing function directory is reused; it is created on first use only.
		if (!funcDir.exists()) {
			if (!funcDir.mkdirs())
				throw new IOException("can't create util directory \"" + funcDir + "\"");
		}
		
		return funcDir;
	}
	
	/**
	 * Get the full path for a dated file for a particular session function.
	 * The optional suffix can be used to set the file type.
	 * The filename will be of the form:
	 * <br>&nbsp;{@code <session-dir>/<function>/<date>_<seq>.<suffix>}
	 * <br>
	 * This method makes sure that the session and its utility dir exists;
	 * it does NOT create the actual file.  The file can be created as
	 * a directory or a file, but it's up to the caller to do that.  The
	 * target file is guaranteed not to exist (or at least, not to have
	 * existed this second!)
	 * 
	 * @param function		Function for which to get the docs dir.
	 * @param suffix		Suffix (extension) to use, e.g. "pdf".  May be null.
	 * @return				The file representing path.
	 * @throws	IOException	The docs directory can't be created.
	 */
	public File getDatedUtilityFile(String function, String suffix)
		throws IOException
	{
		if (!sessionOpen)
			throw new IllegalStateException("session " + sessionName + " is closed");
		
		// A null suffix gives names with no extension and no trailing dot.
		suffix = (suffix == null)? "" : "." + suffix;
		
		File parent = getUtilityFilesDir(function);
		String dstr = FILE_TIME_FORMAT.format(new Date());
		// Sequence numbers start at 1 and count up until a name is free within the current second,
		// giving names like <date>_001.pdf and then <date>_002.pdf. The file is not created here,
		// so another caller can still claim the same name before it is created.
		for (int n = 1; ; ++n) {
			String name = String.format("%s_%03d%s", dstr, n, suffix);
			File f = new File(parent, name);
			if (!f.exists())
				return f;
		}
	}
	
	/**
	 * Create a dated, sequenced file for a particular session function.
	 * The optional suffix can be used to set the file type.
	 * The filename will be of the form:
	 * <br>&nbsp;{@code <session-dir>/<function>/<date>_<seq>.<suffix>}
	 * <p>
	 * The <code>limit</code> value tells now many sequenced copies to keep.
	 * After the new file has been created, any older copies beyond this number will be
	 * deleted from the directory.  A limit of 0 or less means don't delete anything.
	 * </p>
	 * 
	 * @param function		Function for which to get the docs dir.
	 * @param suffix		Suffix (extension) to use, e.g. "pdf".  May be null.
	 * @param limit			Limit on the number of archive copies to keep.
	 * @return				The file that was created.
	 * @throws	IOException	The file can't be created.
	 */
	public File createSequentialFile(String function, String suffix, int limit)
		throws IOException
	{
		if (!sessionOpen)
			throw new IllegalStateException("session " + sessionName + " is closed");
		
		File path = getDatedUtilityFile(function, suffix);
		// createNewFile fails if the name was taken after getDatedUtilityFile checked it, so a
		// collision is reported rather than an existing file being reused.
		if (!path.createNewFile())
			throw new IOException("can't create \"" + path + "\"");
		
		// Prune any backups.
		if (limit > 0)
			pruneSequentialFiles(function, limit);

		return path;
	}
	
	/**
	 * Delete excess dated files for a particular session function.
	 * This method bumps off any older copies beyond a certain number.
	 * Files are considered to be "older" if they sort earlier, based
	 * on {@link File#compareTo(File)}.  The most recent copies, up to
	 * the limit, are kept.
	 * 
	 * @param function		Function for which to get the docs dir.
	 * @param limit			Limit on the number of archive copies to keep.
	 * 						A limit of 0 means delete nothing.
	 * @return				Array of Files that were deleted, or null
	 * 						if nothing was deleted.
	 * @throws	IOException	The utility directory can't be accessed.
	 */
	public File[] pruneSequentialFiles(String function, int limit)
		throws IOException
	{
		if (!sessionOpen)
			throw new IllegalStateException("session " + sessionName + " is closed");
		
		if (limit == 0)
			return null;

		// Get a list of the sequential backup files.
		File[] files = listSequentialFiles(function);
		
		// If files must be pruned, do the necessary deleting.
		int prune = files.length - limit;
		if (prune <= 0)
			return null;
		
		File[] pruned = new File[prune];
		for (int i = 0; i < prune; ++i) {
			// The result of delete is not checked, so the returned array lists every file it tried
			// to delete, not only those actually removed.
			files[i].delete();
			pruned[i] = files[i];
		}
		
		return pruned;
	}
	
	/**
	 * Delete all dated files for a particular session function.
	 * 
	 * @param function		Function for which to get the docs dir.
	 * @throws	IOException	The utility directory can't be accessed.
	 */
	public void deleteSequentialFiles(String function)
		throws IOException
	{
		if (!sessionOpen)
			throw new IllegalStateException("session " + sessionName + " is closed");

		// Get a list of the sequential backup files.
		File[] files = listSequentialFiles(function);

		// Delete all of them!
		int prune = files.length;
		for (int i = 0; i < prune; ++i) {
			files[i].delete();
		}
	}

	/**
	 * Get a listing of all the date-sequential files for a particular
	 * session function, oldest first.
	 * 
	 * @param function		Function for which to get the docs dir.
	 * @return				A sorted array of all the sequential files.  May be empty.
	 * @throws	IOException	The utility directory can't be accessed.
	 */
	public File[] listSequentialFiles(String function)
		throws IOException
	{
		if (!sessionOpen)
			throw new IllegalStateException("session " + sessionName + " is closed");
		
		// Get the documents directory, and check it for (a) access of whatever kind,
		// and (b) the file to open.
		File parent = getUtilityFilesDir(function);
		if (parent.exists() && parent.isDirectory() && parent.canRead()) {
			// Get a list of all the existing session backup docs.
			File[] files = parent.listFiles(FILE_FILTER);
			
			// Sort the list of files in the document directory.
			Arrays.sort(files);
			
			return files;
		}
		else
			return new File[0];
	}
	
	/**
	 * Get the path to the settings file for this session.
	 * 
	 * @return			Path to the settings file.
	 */
	public File getSettingsFile() {
		if (!sessionOpen)
			throw new IllegalStateException("session " + sessionName + " is closed");
		
		// The path is cached on first use and derived from sessionDir at that time.
		if (settingsFile == null) {
			settingsFile = new File(getSessionDir(), "settings");
		}
		return settingsFile;
	}

	/**
	 * Get the settings for this session.
	 * 
	 * @return			The complete settings for the loaded app.
	 * @throws	IOException
	 * 					The settings file exists, but can't be read.
	 */
	public SettingValues getSettings()
		throws IOException
	{
		if (!sessionOpen)
			throw new IllegalStateException("session " + sessionName + " is closed");
		
		readCurrentSettings();
		return currentSettings;
	}

	/**
	 * Get a setting for this session.
	 * 
	 * @param	key			The setting to retrieve.
	 * @return				The value of the setting.
	 * @throws	IOException
	 * 					The settings file exists, but can't be read.
	 */
	public Object getSetting(String key)
		throws IOException
	{
		if (!sessionOpen)
			throw new IllegalStateException("session " + sessionName + " is closed");
		
		return getSetting(key, null);
	}

	/**
	 * Get a setting for this session, with a default value.
	 * 
	 * @param	key			The setting to retrieve.
	 * @param	dfl			The default value, if the preference does not exist.
	 * @return				The value of the setting.
	 * @throws	IOException
	 * 					The settings file exists, but can't be read.
	 */
	public Object getSetting(String key, Object dfl)
		throws IOException
	{
		if (!sessionOpen)
			throw new IllegalStateException("session " + sessionName + " is closed");
		
		readCurrentSettings();
		return currentSettings.get(key, dfl);
	}
	
	/**
	 * Set the entire set of settings for this session.  The settings
	 * are saved to the normal session settings file.
	 * 
	 * @param	settings	The new settings for this session.
	 * @throws	IOException
	 * 					The settings file exists, but can't be written.
	 */
	public void saveSettings(SettingValues settings)
		throws IOException
	{
		if (!sessionOpen)
			throw new IllegalStateException("session " + sessionName + " is closed");
		
		// Replace the current settings.
		currentSettings = settings;
		
		// Save the settings.
		saveCurrentSettings();
	}
	
	/**
	 * Set a setting for this session.
	 * 
	 * @param	key			The setting to change.
	 * @param	value		The new value.
	 * @throws	IOException
	 * 					The settings file exists, but can't be read or written.
	 * @throws	UserException
	 * 					Unknown setting, or invalid value.
	 */
	public void saveSetting(String key, Object value)
		throws IOException, UserException
	{
		if (!sessionOpen)
			throw new IllegalStateException("session " + sessionName + " is closed");
		
		// Make sure the current settings are loaded.
		getSettings();
		
		// Update the working copy.
		try {
			currentSettings.put(key, value);
		} catch (IllegalArgumentException e) {
			// An invalid key or value from SettingValues is turned into a UserException so callers
			// can show it to the user. Note that the working copy may already have been updated by
			// then.
			throw new UserException(e.getMessage(), e);
		}
		
		// Save them.
		saveCurrentSettings();
	}

	/**
	 * Read the current settings if they haven't been read yet.
	 * 
	 * @throws	IOException
	 * 					The settings file exists, but can't be read.
	 */
	private void readCurrentSettings()
		throws IOException
	{
		if (!sessionOpen)
			throw new IllegalStateException("session " + sessionName + " is closed");
		
		if (appSettings == null)
			throw new IllegalStateException("settings definitions must be passed to SwingApp constructor");

		// Settings are loaded once and then cached. Later reads return the in-memory copy and do
		// not see changes made to the file afterwards.
		if (currentSettings == null) {
			File sfile = getSettingsFile();
			try {
				// A missing settings file is not an error; any other read failure propagates as
				// IOException.
				currentSettings = SettingValues.readSettingsFile(appSettings, sfile);
			} catch (FileNotFoundException e) {
				// Not existing is OK -- just use the default settings.
				currentSettings = new SettingValues(appSettings);
			}
		}
	}
	
	/**
	 * Write the current settings to the settings file.
	 * 
	 * @throws	IOException
	 * 					The settings file exists, but can't be written.
	 */
	private void saveCurrentSettings()
		throws IOException
	{
		if (!sessionOpen)
			throw new IllegalStateException("session " + sessionName + " is closed");
		
		assert(currentSettings != null);

		// Save the settings.
		File sfile = getSettingsFile();
		File parent = sfile.getParentFile();
		// The parent directory is recreated if needed, so saving still works if the session
		// directory was removed from under an open session.
		if (!parent.exists() && !parent.mkdirs())
			throw new IOException("can't create settings directory \"" + parent + "\"");
		currentSettings.writeSettingsFile(sessionName, sfile);
	}
	
	/**
	 * Get the VM owner of the session lock.  If that VM is on the local
	 * system, then we can possibly clear the lock for it.
	 * 
 	 * @param parent		Parent application.  Cannot be null.
	 * @param sname			Name of the session to test.  Cannot be null.
	 * @return				Name of the instance that owns the lock, or
	 * 						null if not locked.
	 */
	public static String getLockOwner(SwingApp parent, String sname)
		throws IOException
	{
		// The name is not validated here, unlike sessionExists.
		File sdir = getSessionDir(parent, sname);
		File lock = new File(sdir, LOCK_FILE_NAME);
		if (!lock.exists())
			return null;
		else {
			try (FileReader fr = new FileReader(lock);
					BufferedReader br = new BufferedReader(fr))
			{
				// The first line holds the owner name. An empty file yields null, which callers
				// treat the same as no known owner.
				return br.readLine();
			}
		}
	}
	
	/**
	 * Clear the session lock.  The instance to which this lock belongs
	 * should really be dead; this cleans up a leftover lock.
	 * 
 	 * @param parent		Parent application.  Cannot be null.
	 * @param sname			Name of the session to delete.  Cannot be null.
	 * @return				True if there was a lock to delete.
	 * @throws	IOException	The lock existed, but couldn't be deleted.
	 */
	public static boolean deleteSessionLock(SwingApp parent, String sname)
		throws IOException
	{
		File sdir = getSessionDir(parent, sname);
		File lock = new File(sdir, LOCK_FILE_NAME);
		if (!lock.exists())
			return false;
		else {
			// Any lock file is deleted here without checking who owns it, unlike
			// releaseSessionLock.
			if (!lock.delete())
				throw new IOException("failed to delete lock file " + lock);
			return true;
		}
	}

	/*
	 * Get the directory under which all session directories live.
	 * 
 	 * @param app			Parent application.  Cannot be null.
	 * @return				The file representing the directory.
	 */
	private static File getSessionsDir(SwingApp app) {
		File appDir = app.getAppFilesDir();
		return new File(appDir, "Sessions");
	}

	/*
	 * Get the directory under which the files for this session live.
	 * 
	 * @param app			Parent application.  Cannot be null.
	 * @return				The file representing the directory.
	 */
	private static File getSessionDir(SwingApp app, String sname) {
		File topDir = getSessionsDir(app);

		return new File(topDir, sname);
	}

	/*
	 * Check whether a session name is locked.
	 * 
	 * @return				True if locked, else false.
	 */
	private boolean testSessionLock() {
		File sdir = getSessionDir(parentApp, sessionName);
		File lock = new File(sdir, LOCK_FILE_NAME);
		return lock.exists();
	}
	
	/*
	 * Check whether a session name is locked.
	 * 
 	 * @param app			Parent application.  Cannot be null.
 	 * @param sname			Name of the session to test.  Cannot be null.
	 * @return				True if locked, else false.
	 */
	private static boolean testSessionLock(SwingApp app, String sname) {
		File sdir = getSessionDir(app, sname);
		File lock = new File(sdir, LOCK_FILE_NAME);
		return lock.exists();
	}
	
	/*
	 * Take a lock on a session name.
	 * 
	 * @throws	LockException
	 * 						The session is in use in another instance of the
	 * 						application.
	 * @throws	IOException	An error occurred creating or writing the lock file.
	 */
	private void takeSessionLock()
		throws LockException, IOException
	{
		File lock = new File(sessionDir, LOCK_FILE_NAME);
		// createNewFile atomically creates the file only if it is absent, so when two instances
		// race for the same session exactly one of them gets true. The lock file's existence is
		// the lock; its contents only name the owner.
		boolean got = lock.createNewFile();
	    
	    // Someone else has the lock?
	    if (!got) {
			try (FileReader fr = new FileReader(lock);
					BufferedReader br = new BufferedReader(fr))
			{
				// LockException is not an IOException, so this throw passes straight through the
				// catch below. The catch only handles a failure to open or read the lock file, and
				// then reports a generic owner instead.
				throw new LockException(sessionName, lock, br.readLine());
			} catch (IOException e) {
				// Can't read the owner; report a generic one.
				throw new LockException(sessionName, lock, "another instance");
			}
	    }
	    
	    // We've got the lock file.  Write our VM ID to it.
	    lock.deleteOnExit();
	    // The owner name written here is what releaseSessionLock compares against later, so both
	    // must come from CodeUtils.getInstanceName().
	    String vmName = CodeUtils.getInstanceName();
		try (FileWriter fw = new FileWriter(lock);
				BufferedWriter bw = new BufferedWriter(fw))
		{
			bw.write(vmName);
		}
	}

	/*
	 * Release our lock on a session name.
	 * 
	 * @throws	LockException
	 * 						The lock doesn't exist, or isn't ours.
	 * @throws	IOException	The lock file couldn't be deleted.
	 */
	private void releaseSessionLock()
		throws LockException, IOException
	{
		File lock = new File(sessionDir, LOCK_FILE_NAME);
		
	    // If the lock file doesn't exist, there's no lock to release.
	    if (!lock.exists())
	        throw new LockException(sessionName, lock, null);
	    
	    // Even if it exists, make sure it's OUR lock file.
	    String vmName = CodeUtils.getInstanceName();
	    // If the file can't be read, owner keeps this placeholder. It never equals the VM name, so
	    // the release is refused and the lock file is left in place.
	    String owner = "locked";
	    try (FileReader fr = new FileReader(lock);
	    		BufferedReader br = new BufferedReader(fr))
	    {
	    		owner = br.readLine();
	    } catch (IOException e) {
	    		// If we can't read it, we'll report it as locked, which is
	    		// (more likley) true than false.
	    }
	    // An empty lock file reads as null, for example when the owner died between creating the
	    // file and writing its name. That also counts as not ours.
	    if (owner == null || !owner.equals(vmName))
	    		throw new LockException(sessionName, lock, owner);
	    
	    // OK, it's our lock file: nuke it!
	    if (!lock.delete())
	    		throw new IOException("lock file \"" + lock + "\" could not be deleted");
	}
	
	/**
	 * Holds info about one session.  Used for {@link Session#listSessions(SwingApp)}.
	 */
	public static final class Info {
		
		/**
		 * Private constructor.
		 * 
		 * @param n				The session name.
		 * @param l				Whether the session is locked or not.
		 */
		private Info(String n, boolean l) {
			name = n;
			locked = l;
		}
		
		/** Name of this session. */
		public final String name;
		/** True is this session is locked -- currently in use in
		 * the current app or another app instance.  Note that
		 * this can also be true for orphaned lock files. */
		public final boolean locked;
		
	}
	
	// ------------------------------------------------------------------------
	// Private Data

	private static final Pattern SESSION_PATTERN = Pattern.compile("[A-Za-z0-9_+ ]+");
	
	/**
	 * The fixed-width, most-significant-first layout is what lets plain name sorting act as date
	 * sorting.
	 */
	private static final DateFormat FILE_TIME_FORMAT =
	                    new SimpleDateFormat("yyyyMMdd_HHmmss");
	
	/** Filter that accepts all files of interest in the working
	 * directory: all which don't start with '.', and aren't directories. */
	private static final FilenameFilter FILE_FILTER =
									new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			// Ignore invisible (dot) files.
			if (name.startsWith("."))
				return false;
			
			// Ignore dirs -- only doing files here.
			File path = new File(dir, name);
			// Directories are excluded, so subfolders in a function directory are never listed,
			// pruned or deleted as sequential files.
			return path.isFile();
		}
	};
	
    // Name of the Lock file.
    private static final String LOCK_FILE_NAME = "SessionLock";
    
	/** Parent application. */
	private final SwingApp parentApp;
	
	/** The user-visible name of this session. */
	private String sessionName;
	
    /** Directory which is the root for this session. */
    private File sessionDir;
	
    /** Path to the session's settings file. */
    private File settingsFile = null;

	/** Definitions of our settings; or null if none. */
	private final SettingDefs appSettings;
	
	/** True if the session is open.  If this is false, most methods
	 * will fail with an IllegalStateException. */
	private boolean sessionOpen = false;
    
	/** The current settings, or null if none. */
	private SettingValues currentSettings = null;
    
}

// end of file
