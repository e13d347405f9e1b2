package org.evmelin.swing.settings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.evmelin.swing.app.Session;
import org.evmelin.swing.app.SwingApp;

/**
 * This class manages an app's global settings dialogue.
 */
public class SettingsWindow
	extends JDialog
{

	/**
	 * Create the settings window.
	 * 
	 * @param	app			The application owning this settings window.
	 * @param	sess		The app session.
	 * @param	settings	The set of settings for this app.
	 */
	public SettingsWindow(SwingApp app, Session sess, SettingDefs settings) {
		// The title is built from the owning app's name, so app must be non-null before anything
		// else here runs.
		super(app, app.getAppName() + " Settings");

		parentApp = app;
		session = sess;
		settingsDefs = settings;
		updateListeners = new ArrayList<Listener>();
		
		// The panel is created before buildGui() because buildGui() adds it to the content pane.
		settingsPanel = new SettingsPanel(app, settings);
		
		buildGui();
		
		// pack() must follow buildGui() so the dialog is sized to its finished contents; passing
		// null to setLocationRelativeTo then centres it on the screen.
		pack();
		setLocationRelativeTo(null);
	}


	/**
	 * Build the contents of the dialog.
	 */
	private void buildGui() {
		Container pane = getContentPane();
		pane.add(settingsPanel, BorderLayout.CENTER);
		pane.add(createButtons(), BorderLayout.PAGE_END);
	}
	
	
	/**
	 * Create a panel with the buttons at the bottom of the dialog.
	 * 
	 * @return				A panel with buttons added.
	 */
	private JPanel createButtons() {
		JPanel buttons = new JPanel();

		JButton ok = new JButton("OK");
		buttons.add(ok, false);
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				commit();
			}
		});
		
		JButton cancel = new JButton("Cancel");
		buttons.add(cancel, false);
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				windowClose();
			}
		});
		
		return buttons;
	}


	// ----------------------------------------------------------------------
	// Methods
	
	
	/**
	 * Add a settings update listener.  This is informed when settings
	 * are modified.  You will also get an update before this method
	 * returns.
	 * 
	 * @param	l			The listener to add.
	 */
	public void addListener(Listener l) {
		// The listener is registered before the initial update is sent. A listener that removes
		// itself inside update() is therefore still handled correctly.
		updateListeners.add(l);
		
		try {
			l.update(session.getSettings());
		} catch (IOException e) {
			parentApp.reportException("Can't load app settings", e);
			// A failure to load settings here ends the whole process, not just this call.
			System.exit(1);
		}
	}


	/**
	 * Remove a settings update listener.
	 * 
	 * @param	l			The listener to remove.
	 */
	public void removeListener(Listener l) {
		updateListeners.remove(l);
	}


	/**
	 * Open the settings window, showing the current settings.
	 */
	public void windowOpen() {
		try {
			// This snapshot is what commit() diffs against to find the changed settings.
			// windowOpen() must have run before commit() is used.
			initialSettings = session.getSettings();
		} catch (IOException e) {
			parentApp.reportException("Can't load app settings", e);
			System.exit(1);
		}
		
		settingsPanel.showSettings(initialSettings);
		setVisible(true);
	}
	
	
	/**
	 * Close the window, and abandon any changes.
	 */
	public void windowClose() {
		// Closing goes through a synthetic WINDOW_CLOSING event, so the dialog's default close
		// operation and any window listeners act just as if the user had closed it.
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}


	/**
	 * Close the window, and record any changes made.
	 */
	private void commit() {
		// An invalid entry or a save failure returns without closing, so the user can correct the
		// input and try again.
		SettingValues newSettings;
		try {
			newSettings = getSettings();
		} catch (UserException e) {
			parentApp.reportError("Invalid settings:\n" + e.getMessage());
			return;
		}
		
		// Update the session to have the new settings.
		try {
			session.saveSettings(newSettings);
		} catch (IOException e) {
			parentApp.reportException("Can't save app settings", e);
			return;
		}
		
		//
		// Collect up the changes, and notify them.
		SettingDefs.Def[] defs = settingsDefs.getSettings();
		// Only settings whose value differs from the opening snapshot are put in the delta. For
		// example, if one of three settings was edited, listeners receive just that one.
		SettingValues changedSettings = new SettingValues(settingsDefs);
		
		for (int i = 0; i < defs.length; ++i) {
			SettingDefs.Def s = defs[i];
			Object orig = initialSettings.get(s.name, s.defaultVal);
			Object curr = newSettings.get(s.name, s.defaultVal);
			// The value counts as changed when exactly one of orig and curr is null, or when both
			// are non-null and not equal.
			if (!((orig == null) == (curr == null)) ||
					(orig != null && !orig.equals(curr))) {
				try {
					changedSettings.put(s.name, curr);
				} catch (IllegalArgumentException e) {
					parentApp.reportException("Can't update setting", e);
				} catch (UserException e) {
					parentApp.reportException("Can't update setting", e);
				}
			}
		}

		// Listeners are not called at all when nothing changed.
		if (!changedSettings.isEmpty())
			notifyListeners(changedSettings);

		windowClose();
	}
	
	
	/**
	 * Update all settings listeners with the given changed setting.
	 * 
	 * @param	delta		The differences vs. the previous settings.
	 */
	private void notifyListeners(SettingValues delta) {
		// Iteration runs over a copy, so a listener may add or remove listeners during update()
		// without disturbing this loop.
		Listener[] lList = new Listener[updateListeners.size()];
		updateListeners.toArray(lList);
		for (Listener l : lList)
			l.update(delta);
	}


	/**
	 * Get the settings from the panel.
	 *
	 * @return				The new settings we have just selected;
	 * 						never null.
	 * @throws UserException	if the settings are invalid.
	 */
	public SettingValues getSettings() throws UserException {
		return settingsPanel.getSettings();
	}


	// ----------------------------------------------------------------------
	// Inner Classes


	/**
	 * A listener for notification of settings changes.  The update()
	 * method is called when any setting changes, with the settings
	 * that changed.
	 */
	public interface Listener {
		/**
		 * Each call carries only the changed settings, except for the first call from
		 * addListener(), which carries the full current settings.
		 */
		public void update(SettingValues delta);
	}
	
	
	// ----------------------------------------------------------------------
	// Member Data

	private static final long serialVersionUID = -8860318745281090152L;
	
	private final SwingApp parentApp;

	private final Session session;
	
	private final SettingDefs settingsDefs;

	private final SettingsPanel settingsPanel;
	
	private SettingValues initialSettings = null;
	
	private final ArrayList<Listener> updateListeners;

}
