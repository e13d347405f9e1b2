package org.evmelin.swing.app;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import org.evmelin.swing.settings.SettingDefs;
import org.evmelin.swing.widget.JColToggle;
import org.evmelin.utils.CodeUtils;

/**
 * Core of a Swing application; handles session management and so
 * forth.  Most Swing apps should extend this class.
 * 
 */
public class SwingApp
	extends JFrame
{

    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //
	
	/**
	 * Handler for a toggle action; it is called with the new selection
	 * state whenever the toggle is activated.
	 */
	@FunctionalInterface
	public interface ToggleRunner
	{
		public void run(boolean enable);
	}
	
	/**
	 * Auxiliary class to store user Action objects.  Such objects can itself create
	 * control buttons for the objects.  One Action object can create several control buttons,
	 * and each of them is automatically kept in sync with each other.
	 */
	public class UiAction
		extends AbstractAction
	{
		/**
		 * Create a UiAction with the given attributes and action handler.
		 * 
		 * @param	text		The text to use for the button and/or menu item.
		 * @param	tip			The tooltip text to use on the button.
		 * @param	mnemonic	Hot-key for the action, or -1 for none.
		 * @param	icon		Name of the icon to use; null for none.
		 * @param	handler		The runnable to invoke as the action handler.
		 */
		public UiAction(String text, String tip, int mnemonic, String icon, Runnable handler) {
			this(text, tip, mnemonic, icon, handler, null);
		}
		
		/**
		 * Create a UiAction with the given attributes and toggle handler.
		 * 
		 * @param	text		The text to use for the button and/or menu item.
		 * @param	tip			The tooltip text to use on the button.
		 * @param	mnemonic	Hot-key for the action, or -1 for none.
		 * @param	icon		Name of the icon to use; null for none.
		 * @param	handler		The ToggleRunner to invoke as this toggle's action.
		 */
		public UiAction(String text, String tip, int mnemonic, String icon, ToggleRunner handler) {
			this(text, tip, mnemonic, icon, null, handler);
		}
		
		/**
		 * Create a UiAction with the given attributes.
		 * 
		 * @param	text		The text to use for the button and/or menu item.
		 * @param	tip			The tooltip text to use on the button.
		 * @param	mnemonic	Hot-key for the action, or -1 for none.
		 * @param	icon		Name of the icon to use; null for none.
		 * @param	action		The runnable to invoke as the action; null for none.
		 * @param	toggle		The ToggleRunner to invoke as the toggle action; null for none.
		 */
		private UiAction(String text, String tip, int mnemonic, String icon, Runnable action, ToggleRunner toggle) {
			super(text);
			
			putValue(SHORT_DESCRIPTION, tip);
			// Only positive values are stored as a mnemonic, so both -1 and 0 mean none.
			if (mnemonic > 0)
				putValue(MNEMONIC_KEY, mnemonic);
			if (icon != null)
				putValue(SMALL_ICON, getToolbarIcon(icon));
			
			actionHandler = action;
			toggleHandler = toggle;
			
			// SELECTED_KEY is set only for toggles. Its presence makes the bound buttons and menu
			// items follow selection state. Plain actions leave it null, and actionPerformed reads
			// that null as "selected".
			if (toggleHandler != null)
				putValue(SELECTED_KEY, false);
		}
		
		/**
		 * Create a control button for this action.
		 * 
		 * @return				A new button for this action.
		 */
		public JComponent button() {
			AbstractButton but;
			if (toggleHandler == null)
				but = new JButton(this);
			else
				but = new JColToggle(this);
			// The text stays on the action for menu items, but buttons show only the icon and
			// tooltip.
			but.setHideActionText(true);
			but.setFocusPainted(false);
			// Only buttons made here are tracked for setSelected; menu items are not added to
			// controlList.
			controlList.add(but);
			return but;
		}
		
		/**
		 * Create a menu item for this action.
		 * 
		 * @return				A new menu item for this action.
		 */
		public JMenuItem menuItem() {
			if (toggleHandler == null)
				return new JMenuItem(this);
			else
				return new JCheckBoxMenuItem(this);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// For toggles, Swing has already updated SELECTED_KEY to the new state by the time
			// this runs.
			Boolean selVal = (Boolean) getValue(SELECTED_KEY);
			boolean selected = selVal == null ? true : selVal;
			
			// The plain action only runs when selected; the toggle always gets the state.
			if (selected && actionHandler != null)
				actionHandler.run();
			if (toggleHandler != null)
				toggleHandler.run(selected);
		}
		
		/**
		 * This sets the state of tracked buttons only. It does not invoke the handlers.
		 */
		public void setSelected(boolean sel) {
			for (AbstractButton but : controlList)
				but.setSelected(sel);
		}
		
		private static final long serialVersionUID = 1L;
		
		private final Runnable actionHandler;
		private final ToggleRunner toggleHandler;
		
		private final List<AbstractButton> controlList = new ArrayList<AbstractButton>();
	}
	

    // ******************************************************************** //
    // Constructor.
    // ******************************************************************** //
	
	/**
	 * Construct the SwingApp instance.  We discover the screen resolution, and set up
	 * resource file locations accordingly.
	 * 
	 * @param	name			Name of the application.
	 */
	public SwingApp(String name) {
		this(name, null, null);
	}
	

	/**
	 * Construct the SwingApp instance.  We discover the screen resolution, and set up
	 * resource file locations accordingly.
	 * 
	 * @param	name			Name of the application.
	 * @param	dpi				Screen resolution to use, or null to detect it.
	 */
	public SwingApp(String name, Integer dpi) {
		this(name, dpi, null);
	}

	/**
	 * Construct the SwingApp instance.  We discover the screen resolution, and set up
	 * resource file locations accordingly.
	 * 
	 * @param	name			Name of the application.
	 * @param	dpi				Screen resolution to use, or null to detect it.
	 * @param	settingDefs		SettingDefs to use, or null for none.
	 */
	public SwingApp(String name, Integer dpi, SettingDefs settingDefs) {
		appName = name;
		appSettings = settingDefs;
		
		// Determine what screen resolution we're dealing with.
		Toolkit tk = getToolkit();
		// An explicit dpi always wins. Otherwise any screen wider than 2700 pixels is treated as
		// 282 dpi, whatever the toolkit reports. Only narrower screens use the toolkit's own
		// resolution.
		if (dpi != null)
			screenDpi = dpi;
		else if (tk.getScreenSize().width > 2700)
			screenDpi = 282;
		else
			screenDpi = tk.getScreenResolution();
		
		// Set up a look-and-feel.  The default size of e.g. menu text is
		// hopeless if we've just switched to 4k.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		
			// Make some fonts bigger.
			float scale = screenDpi / 220.0f;
			float tweakedSize = tweakFont("Tree.font", scale);
			// Row height is 4/3 of the scaled tree font, so 15.4 gives a row of about 20.5. If
			// "Tree.font" is absent or not a Font, tweakFont returns 0 and a fixed height of 40 is
			// used.
			UIManager.put("Tree.rowHeight", tweakedSize == 0 ? 40 : (tweakedSize * 4) / 3);
		} catch (Exception ex) {
			// Default sizing of Swing components is hopeless at extravagant
			// resolutions.  Whack it upside the head.
			if (screenDpi > 110) {
				// This fallback only runs when the system look-and-feel could not be set, and only
				// above 110 dpi. It scales every font default relative to 96 dpi, so 192 dpi
				// doubles each font.
				float scale = screenDpi / 96.0f;
				// The keys are copied to an array first, because tweakFont writes back into
				// UIManager while the loop is still running.
				for (Object key : UIManager.getLookAndFeelDefaults().keySet().toArray()) {
					tweakFont(key, scale);
				}
			}
	
			// This is reported as fatal, so the dialog includes a backtrace. The frame is still
			// usable; construction carries on with default sizing.
			reportException("Unable to set system look-and-feel: ", ex, true);
		}
	
		// This must run after screenDpi is final. getToolbarIcon, and so any UiAction with an
		// icon, depends on the directories it sets.
		configureResources(screenDpi);
		
		UIManager.put("ToggleButton.select", TOGGLE_PRESSED);
	}
	
	/**
	 * Tweak the size of the font for the given UI object, by the given factor.
	 * If there is no such object, or the key is not a font, we do nothing
	 * and return 0.
	 * 
	 * @param	key			The UI object identifier.
	 * @param	scale		The scale factor for magnification.
	 * @return				The new font size for the object, or 0 if not applicable.
	 */
	private float tweakFont(Object key, float scale) {
		Object val = UIManager.get(key);
		if (!(val instanceof Font))
			return 0;
		
		Font curr = (Font) val;
		// The new size is the old size times scale, for example 12 × 1.5 gives 18. The rest of the
		// font is kept.
		Font bigger = curr.deriveFont(scale * curr.getSize2D());
		UIManager.put(key, bigger);
		return bigger.getSize2D();
	}

	/**
	 * Dump the UIManager defaults to stdout.
	 */
	@SuppressWarnings("unused")
	private void dumpUiDefaults() {
		for (Object key : UIManager.getLookAndFeelDefaults().keySet().toArray()) {
			Object val = UIManager.get(key);
			if (val == null)
				System.out.printf("%-8s %-32s = NULL\n",
								  key.getClass().getSimpleName(), key.toString());
			else
				System.out.printf("%-8s %-32s = %-24s %s\n",
								  key.getClass().getSimpleName(), key.toString(),
								  val.getClass().getSimpleName(), val.toString());
		}
	}
	
    
    // ******************************************************************** //
    // Runtime Parameters.
    // ******************************************************************** //

	/**
	 * Get the name of the application.
	 * 
	 * @return				The application's name.
	 */
	public String getAppName() { return appName; }

	/**
	 * Get the application-specific settings.  This is the SettingDefs
	 * which was passed to our constructor.
	 *  
	 * @return				The application's settings, or null.
	 */
	public SettingDefs getSettingDefs() { return appSettings; }

	
    // ******************************************************************** //
    // Screen Parameters.
    // ******************************************************************** //

	/**
	 * Get the screen resolution, in dots per inch.
	 * 
	 * @return				Our best guess at the screen resolution, in dpi.
	 */
	public int getScreenDpi() { return screenDpi; }

	/**
	 * Get the screen resolution, in dots per metre.
	 * 
	 * @return				Our best guess at the screen resolution, in dpm.
	 */
	public int getScreenDpm() { return (int) Math.round(screenDpi * 39.3701); }

	
    // ******************************************************************** //
    // Resource Management.
    // ******************************************************************** //

	/**
	 * Configure the locations for icons and such.
	 * 
	 * @param	dpi			Screen resolution in dpi.
	 */
	private void configureResources(int dpi) {
		iconsDirectory = "icons";
		// The icon size is picked by dpi. Above 180 dpi it uses icons/128 and icons/48, from 121
		// to 180 icons/64 and icons/24, and otherwise icons/48 and icons/24. For example, 282 dpi
		// gives icons/128 for app icons.
		if (dpi > 180) {
			appIconDirectory = iconsDirectory + "/128";
			tbIconDirectory = iconsDirectory + "/48";
    	} else if (dpi > 120) {
    		appIconDirectory = iconsDirectory + "/64";
    		tbIconDirectory = iconsDirectory + "/24";
        } else {
        	appIconDirectory = iconsDirectory + "/48";
        	tbIconDirectory = iconsDirectory + "/24";
        }
	}
	
	
	/**
	 * Get the application icon with the given name.
	 * 
	 * @param	name		Name of the icon.
	 * @return				The corresponding ImageIcon.
	 */
	public ImageIcon getAppIcon(String name) {
		// The path has no leading slash, so getResource resolves it relative to the package of the
		// runtime class, which may be a subclass, not of SwingApp.
		final String path = appIconDirectory + "/" + name + ".png";
    	// A missing icon is an unchecked failure, never a null. Callers such as the UiAction
    	// constructor will throw during setup.
    	URL imgURL = getClass().getResource(path);
    	if (imgURL != null)
    		return new ImageIcon(imgURL);
    	else
    		throw new RuntimeException("Can't find resources for " + path);
	}

	
	/**
	 * Get the application toolbar icon with the given name.
	 * 
	 * @param	name		Name of the icon.
	 * @return				The corresponding ImageIcon.
	 */
	public ImageIcon getToolbarIcon(String name) {
		final String path = tbIconDirectory + "/" + name + ".png";
    	URL imgURL = getClass().getResource(path);
    	if (imgURL != null)
    		return new ImageIcon(imgURL);
    	else
    		throw new RuntimeException("Can't find resources for " + path);
	}
	
	
	/**
	 * Open and lock the named session, creating it first if it doesn't exist.
	 * 
	 * @param	session		Name of the session.
	 * @return				The locked Session.
	 */
	public Session
	createAndLockSession(String session)
		throws IllegalArgumentException, IOException, Session.LockException
	{
    	// The session is created if needed, then locked. A lock failure propagates as
    	// LockException rather than prompting the user.
    	if(!Session.sessionExists(this, session))
    		Session.createSession(this, session);
		return new Session(this, session);
	}

	
	/**
	 * Select and lock a session.  This method will make sure a session is
	 * selected, and (if necessary) created.  
	 * 
	 * @param	session		Name of the session to choose, or null if unspecified.
	 * 						Note: if noCreate is specified, the value is ignored, and a
	 * 						session will always be selected interactively.
	 * @param	noCreate	If creating a new session not allowed.
	 * @return				A Session object, or null if cancelled.
	 */
	public Session
	chooseAndLockSession(String session, boolean noCreate)
		throws IllegalArgumentException, IOException
	{
		// With noCreate, any given name is ignored and the user always picks from the dialog.
		if (noCreate) {
			session = chooseSession("Choose a session to open:");
		} else if (session != null) {
	    	if(!Session.sessionExists(this, session))
	    		Session.createSession(this, session);
		} else {
			Session.Info[] sessions = Session.listSessions(this);
			// With no existing sessions, one named "Default" is created. With exactly one, it is
			// opened without asking.
			if (sessions.length == 0) {
				Session.createSession(this, Session.DEFAULT_SESSION);
				session = Session.DEFAULT_SESSION;
			} else if (sessions.length == 1) {
				session = sessions[0].name;
			} else {
				session = chooseSession("Choose a session to open:");
			}
		}
		
		if (session == null)
			return null;
		
		// This retries until a lock is obtained or the user cancels. Every lock failure reopens
		// the chooser with a message naming the locked session.
		for (;;)
			try {
				return new Session(this, session);
			} catch (Session.LockException e) {
				session = chooseSession("Session \"" + session + "\" is locked.\n" +
										"Choose a session to open:");
				if (session == null)
					return null;
			}
	}
	
	/**
	 * Run the dialogue to choose a session.
	 * 
	 * @param	message		Message to explain the purpose of the dialogue.
	 * @return				Name of the chosen session, or null on cancel.
	 */
	private String chooseSession(String message) {
		// The selector is created once on first use and reused on later calls.
		if (sessionSelector == null)
			sessionSelector = new SessionSelector(this);
		
		sessionSelector.open(message);
		return sessionSelector.getInputValue();
	}
	
	
	// ******************************************************************** //
    // Runtime Parameters.
    // ******************************************************************** //

	/**
	 * Get the operating system type.
	 * 
	 * @return				The OS type this application is running on, one of:
	 * 							unix, windows, macos, unknown
	 */
	public String getOsType() {
		String osName = System.getProperty("os.name");
		if (osName == null)
			throw new RuntimeException("os.name not found");
		// The name is lower-cased with a fixed locale, so locale-specific case rules cannot break
		// the matches below.
		osName = osName.toLowerCase(Locale.ENGLISH);
		// Windows is checked first. Any name matching none of the patterns yields "unknown".
		if (osName.contains("windows"))
			return "windows";
		
		if (osName.contains("linux") ||
			osName.contains("mpe/ix") ||
			osName.contains("freebsd") ||
			osName.contains("irix") ||
			osName.contains("unix") ||
			osName.contains("sun os") ||
			osName.contains("sunos") ||
			osName.contains("solaris") ||
			osName.contains("hp-ux") ||
			osName.contains("aix"))
			return "unix";
		
		if (osName.contains("mac os"))
			return "macos";

		return "unknown";
	}
	
	
	/**
	 * Get the directory in which to store application files.  We
	 * try to follow conventions for the various operating systems.
	 * 
	 * @return				The directory; it might not exist yet.
	 */
	public File getAppFilesDir() {
		String os = getOsType();
		File docsDir = null, appDir = null;
		
		// Try to follow conventions for the various producers of operating systems ...
		switch (os) {
		case "windows":
			// On Windows, application files go in a folder named after the app inside the
			// platform's default user directory.
			docsDir = FileSystemView.getFileSystemView().getDefaultDirectory();
			appDir = new File(docsDir, appName);
			break;

		case "macos":
			docsDir = new File(System.getProperty("user.home"), "Documents");
			appDir = new File(docsDir, appName);
			break;

		case "unix":
		// "unknown" shares the Unix convention: a hidden "." + appName directory in the home
		// directory.
		default:
			docsDir = new File(System.getProperty("user.home"));
			appDir = new File(docsDir, "." + appName);
			break;
		}
		
		assert(appDir != null);
		return appDir;
	}

	
	/**
	 * Get the directory in which to store application files, optionally
	 * creating it if necessary.  We try to follow conventions for the
	 * various operating systems.
	 * 
	 * @param	create		If true, create the directory if it isn't there.
	 * @return				The directory.
	 * @throws	IOException	Directory couldn't be created.
	 */
	@Deprecated
	public File getAppFilesDir(boolean create)
		throws IOException
	{
		// Get the directory.
		File appDir = getAppFilesDir();
		
		// The existence check comes first because mkdirs returns false for a directory that
		// already exists.
		if (create) {
			// If the directory is missing, create it.
			if (!appDir.exists() && !appDir.mkdirs())
				throw new IOException("can't create app directory \"" + appDir + "\"");
		}
		
		return appDir;
	}


	// ******************************************************************** //
    // File Opening and saving.
    // ******************************************************************** //

	/**
	 * Get a file to open.  This works like {@link #getOpenFiles(String, FileFilter, String, boolean, boolean, boolean)},
	 * but for a single file only.
	 * 
	 * @param	title		The title to use for the dialog box.
	 * @param	ffilter		The file filter to apply.  May be null.
	 * @param	verb		The text for the button.
	 * @return				The selected file, or null if none selected.
	 */
	public File
	getOpenFile(String title, FileFilter ffilter, String verb) {
		File[] files = getOpenFiles(title, ffilter, verb, false, true, false);
		return files == null || files.length == 0 ? null : files[0];
	}
	
	
	/**
	 * Get an existing directory.  This works like {@link #getOpenFiles(String, FileFilter, String, boolean, boolean, boolean)},
	 * but for a single file only.
	 * 
	 * @param	title		The title to use for the dialog box.
	 * @param	ffilter		The file filter to apply.  May be null.
	 * @param	verb		The text for the button.
	 * @return				The selected file, or null if none selected.
	 */
	public File
	getOpenDir(String title, FileFilter ffilter, String verb) {
		File[] files = getOpenFiles(title, ffilter, verb, false, false, true);
		return files == null || files.length == 0 ? null : files[0];
	}
	
	
	/**
	 * Get one or more files to open.  The returned files will be readable; and if only
	 * files are selected they will be regular files.
	 *  
	 * @param	title		The title to use for the dialog box.
	 * @param	ffilter		The file filter to apply.  May be null.
	 * @param	verb		The text for the button.
	 * @param	multi		If true, allow multiple selection; otherwise only one
	 * 						file may be selected.
	 * @param	files		If true, allow files to be selected.
	 * @param	dirs		If true, allow directories to be selected.
	 * @return				The selected files, or null if none selected; nothing
	 * 						is selected on error.
	 */
	public File[]
	getOpenFiles(String title, FileFilter ffilter, String verb,
				 boolean multi, boolean files, boolean dirs)
	{
		makeFileChooser();
		// Directories-only mode is used only when files are not allowed. If both flags are false,
		// the mode falls back to FILES_ONLY.
		int mode = files && dirs ? JFileChooser.FILES_AND_DIRECTORIES :
									dirs ? JFileChooser.DIRECTORIES_ONLY :
											JFileChooser.FILES_ONLY;
		
		// Run the dialog.
		fileChooser.resetChoosableFileFilters();
		fileChooser.setFileFilter(ffilter);
		fileChooser.setDialogTitle(title);
		fileChooser.setApproveButtonText(verb);
		fileChooser.setMultiSelectionEnabled(multi);
		fileChooser.setFileSelectionMode(mode);
        int returnVal = fileChooser.showOpenDialog(this);
        
        // See what they said.
        if (returnVal != JFileChooser.APPROVE_OPTION)
        	return null;
        File[] fileList = multi ? fileChooser.getSelectedFiles() : new File[] { fileChooser.getSelectedFile() };
        if (fileList == null || fileList.length == 0)
        	return null;
        
        // Make sure the file appeared OK.
        List<String> errors = new ArrayList<>();
        // This guards single-selection mode against a chooser that reports more than one file.
        if (!multi && fileList.length > 1)
    		errors.add("Only one file" + (dirs ? " or directory" : "") + " may be selected");
        for (File file : fileList) {
            // The checks run in order, and each file reports only its first failure. The filter is
            // rechecked because the user can type a name it would not list.
            if (ffilter != null && !ffilter.accept(file))
    			errors.add("Invalid file: \"" + file.getName() + "\"");
            else if (!file.exists())
    			errors.add("File \"" + file.getPath() + "\" does not exist");
            else if (!file.isFile() && !file.isDirectory())
    			errors.add("File \"" + file.getPath() + "\" is not a normal file");
            else if (!dirs && !file.isFile())
    			errors.add("File \"" + file.getPath() + "\" is not a file");
            else if (!file.canRead())
    			errors.add("File \"" + file.getPath() + "\" is not readable");
        }
        // Any error rejects the whole selection. All messages are shown together, one per line.
        if (errors.size() > 0) {
        	String[] e = new String[errors.size()];
        	errors.toArray(e);
            String msg = String.join("\n", e);
            JOptionPane.showMessageDialog(this, msg, "Invalid Selection", JOptionPane.ERROR_MESSAGE);
            return null;
        }
		
        // That seems to be OK.  Return the file.
		return fileList;
	}
	
	
	/**
	 * Get a file to save to.  If the filename doesn't have the suffix defined for
	 * the given file filter, it is added.  If the specified file exists, the user
	 * is prompted to overwrite it.
	 *  
	 * @param	title		The title to use for the dialog box.
	 * @param	ffilter		The file filter to apply.  Only files with the extensions
	 * 						defined by this may be selected.
	 * @param	verb		The text for the button.
	 * @param	base		Base name of the file, or null for no default.
	 * @param	defSuff		The suffix to add to the filename if no suffix was specified. 
	 * @return				The selected file, or null if none selected.
	 */
	public File
	getSaveFile(String title, FileNameExtensionFilter ffilter, String verb, String base, String defSuff) {
		makeFileChooser();
		
		// Run the dialog.
		fileChooser.resetChoosableFileFilters();
		fileChooser.setFileFilter(ffilter);
		fileChooser.setDialogTitle(title);
		fileChooser.setApproveButtonText(verb);
		// The default name always gets defSuff, for example base "report" with defSuff "csv" gives
		// "report.csv".
		if (base != null)
			fileChooser.setSelectedFile(new File(base + "." + defSuff));
        int returnVal = fileChooser.showSaveDialog(this);
		
        // See what they said.
        if (returnVal != JFileChooser.APPROVE_OPTION)
        	return null;
        File file = fileChooser.getSelectedFile();
        
        // Ensure the filename has the right suffix.
        String suffix = getSuffix(file);
        // A suffix is added only when the name has none. For example, "notes" becomes "notes.txt",
        // but "notes.md" is kept as typed and then checked by the filter.
        if (suffix == null) {
        	file = setSuffix(file, defSuff);
        	suffix = getSuffix(file);
        }
        
        // Make sure the file appeared OK.
        if (!ffilter.accept(file)) {
        	// This lists the filter's extensions. For example, {"png","jpg"} gives: should end in
        	// ".png" or ".jpg".
        	String exts = String.join("\" or \".", ffilter.getExtensions());
            String msg = "Invalid filename suffix: \"" + suffix + "\"\n" +
            		"The file name should end in \"." + exts + "\"";
            JOptionPane.showMessageDialog(this, msg, "Invalid File Suffix", JOptionPane.ERROR_MESSAGE);
            return null;
        }
		
        // If the file exists, and is not an ordinary file, error out.
        if (file.exists()) {
            if (!file.isFile()) {
                String msg = "File \"" + file.getPath() + "\" exists but is not a file";
                JOptionPane.showMessageDialog(this, msg, "Invalid File", JOptionPane.ERROR_MESSAGE);
                return null;
            }

            // It's an existing file.  Check for overwrite.
            String msg = "File \"" + file.getPath() + "\" already exists:\n" +
            		"do you want to overwrite it?";
            int ret = JOptionPane.showConfirmDialog(this, msg, "Overwrite?",
								JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            // Both "No" and "Cancel" abort the save.
            if (ret != JOptionPane.YES_OPTION)
            	return null;
        }
        else {
        	// The file doesn't exist -- offer to create the containing dir.
            File dir = file.getParentFile();
            // Missing parent directories are created only with the user's consent.
            if (!dir.exists()) {
            	String msg = "Parent directory \"" + dir.getPath() + "\" does not exist:\n" +
                		"do you want to create it?";
                int ret = JOptionPane.showConfirmDialog(this, msg, "Create Directory?",
    								JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                if (ret != JOptionPane.YES_OPTION)
                	return null;

                // OK, the user wants to create the dir.
                if (!dir.mkdirs()) {
                	String msg2 = "Parent directory \"" + dir.getPath() + "\"\n" +
                			" could not be created";
                    JOptionPane.showMessageDialog(this, msg2, "Can't Create Directory", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
            }
        }
		
        // That seems to be OK.  Return the file.
		return file;
	}
	
	
	/**
	 * Set the file which will be used in next invocation of getOpenFile() or
	 * getSaveFile().
	 * 
	 * @param		file	The new file to select.
	 */
	public void setOpenSaveFile(File file) {
		makeFileChooser();
		fileChooser.setSelectedFile(file);
	}
	
	
	/**
	 * Make the file chooser dialogue object.  This is only done on demand.
	 */
	private void makeFileChooser() {
		// The chooser starts in the working directory. Because it is kept, later dialogs reopen
		// where the user last was.
		if (fileChooser == null)
			fileChooser = new JFileChooser(System.getProperty("user.dir"));
	}

	
	/**
	 * Get the suffix from the given file.
	 * 
	 * @param	file		The file to be parsed.
	 * @return				The filename suffix, if any; null if there isn't one.
	 */
	private static String getSuffix(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Requiring dot > 0 means a name such as ".profile" counts as having no suffix.
		if (dot > 0)
			return name.substring(dot + 1);
		else
            return null;
	}

	
	/**
	 * Set the suffix on the given file.
	 * 
	 * @param	file		The file to be modified.
	 * @param	suffix		Filename suffix, not including the leading '.'.
	 * @return				The modified file.  It is unchanged if it already
	 * 						had the required suffix.
	 */
	private static File setSuffix(File file, String suffix) {
		String name = file.getName();
        // The comparison ignores case, so "A.TXT" with suffix "txt" is returned unchanged. A
        // different last suffix is replaced, so "a.tar" with "gz" becomes "a.gz".
        if (!name.toLowerCase().endsWith("." + suffix.toLowerCase())) {
        	final int dot = name.lastIndexOf('.');
        	if (dot >= 0)
        		name = name.substring(0,  dot);
			name += "." + suffix;
			file = new File(file.getParentFile(), name);
        }
        return file;
	}


	// ******************************************************************** //
	// Error Reporting.
	// ******************************************************************** //

	/**
	 * Show a pop-up error message.
	 * 
	 * @param	msg			The message to show.
	 */
	public void reportError(String msg) {
		JOptionPane.showMessageDialog(this, msg, appName + " Error", JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Show a pop-up error message for an exception.
	 * 
	 * @param	e			An exception to be reported.
	 */
	public void reportException(Throwable e) {
		reportException(null, e, false);
	}
	
	/**
	 * Show a pop-up error message for an exception.  If the flag is
	 * set, a backtrace is appended to the dialog.
	 * 
	 * @param	e			An exception to be reported.
	 * @param	fatal		If true, this exception represents a fatal
	 * 						program error (i.e. an internal error).
	 */
	public void reportException(Throwable e, boolean fatal) {
		// Fatal reports get a generic heading. Non-fatal ones pass an empty message, so the
		// exception text is shown alone.
		String message = fatal ? "Application Error" : "";
		reportException(message, e, fatal);
	}
	
	/**
	 * Show a pop-up error message for an exception.
	 * 
	 * @param	msg			The message to show.
	 * @param	e			An exception to be reported.
	 */
	public void reportException(String msg, Throwable e) {
		reportException(msg, e, false);
	}
	
	/**
	 * Show a pop-up error message for an exception.  If the message
	 * is null or empty, we just show the exception message; if it is
	 * non-empty, we prepend it.  In the latter case, we also append
	 * the exception message.  If there's a cause, we report that too.
	 * 
	 * If the flag is set, backtraces are appended to the dialog.
	 * @param	msg			The message to show.
	 * @param	e			An exception to be reported.
	 * @param	fatal		If true, this exception represents a fatal
	 * 						program error (i.e. an internal error).
	 */
	public void reportException(String msg, Throwable e, boolean fatal) {
		// A non-empty msg gets ": " plus the exception message appended. Otherwise the exception
		// message is used alone. For example, "Load failed" with "no such file" gives "Load
		// failed: no such file".
		if (msg != null && msg.length() != 0)
			msg += ": " + e.getMessage();
		else
			msg = e.getMessage();
		
		int type;
		if (fatal) {
			type = JOptionPane.ERROR_MESSAGE;
			// Fatal reports use the error icon and a backtrace limited by the depth argument of
			// 16.
			msg += "\n\n" + CodeUtils.getBacktrace(e, 16);
		} else {
			type = JOptionPane.WARNING_MESSAGE;
		}
		
		Throwable c = e.getCause();
		if (c != null) {
			// Only the immediate cause is reported; deeper causes are not shown.
			msg += "\n\n(" + c.getClass().getName() + ": " + c.getMessage() + ")\n";
			if (fatal)
				msg += "\n" + CodeUtils.getBacktrace(c, 16);
		}
		
		JOptionPane.showMessageDialog(this, msg, appName + " Error", type);
	}
	
	
    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //

    private static final Color TOGGLE_PRESSED = new Color(0xadd63b);

    /**
     * UID for Java serialization.
     */
    private static final long serialVersionUID = -1732487548214341364L;


    // ******************************************************************** //
    // Class Variables.
    // ******************************************************************** //

    /**
     * Name of the application.
     */
    private final String appName;

    /**
     * Screen resolution, in dots per inch.
     */
    private final int screenDpi;

    /**
     * Application-specific settings.
     */
    private final SettingDefs appSettings;

    /**
     * Path prefix for application resources.
     */
    private String iconsDirectory;

    /**
     * Path prefix for application icon images.
     */
    private String appIconDirectory;

    /**
     * Path prefix for toolbar icons.
     */
    private String tbIconDirectory;


    // ******************************************************************** //
    // File Opening and Saving Variables.
    // ******************************************************************** //

	/**
	 * File chooser dialogue for opening and saving files.
	 */
	private JFileChooser fileChooser = null;

	/**
	 * File selector dialogue for opening and saving sessions.
	 */
	private SessionSelector sessionSelector = null;

}
