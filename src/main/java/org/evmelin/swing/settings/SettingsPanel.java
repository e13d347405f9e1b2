package org.evmelin.swing.settings;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.evmelin.swing.app.SwingApp;
import org.evmelin.swing.settings.SettingDefs.Def;
import org.evmelin.swing.widget.JFloatTextField;
import org.evmelin.swing.widget.JGridPanel;
import org.evmelin.swing.widget.JNumberTextField;

/**
 * Panel which allows the user to edit a set of settings.
 * 
 */
public class SettingsPanel extends JGridPanel
{
    
    /**
     * Create a panel for editing the given settings.
     * 
     * @param	app				Our parent application frame.
     * @param	settings		Our settings definition.
     */
    public SettingsPanel(SwingApp app, SettingDefs settings) {
        parentApp = app;
        
        this.settings = settings;
        
        // Allocate an array to save the data widget for each setting.
        widgets = new JComponent[settings.numSettings()];
        
        buildGui();
    }

    
    /**
     * Build the user interface in this dialog.
     */
    private void buildGui() {
        final int dpi = parentApp.getScreenDpi();
        // The padding scales with screen resolution; for example at 96 dpi it is 96 / 14 = 6
        // pixels.
        final int bpad = dpi / 14;
        anchor(GridBagConstraints.NORTHWEST);

        // Add a margin around the edges.
        setBorder(BorderFactory.createEmptyBorder(bpad, bpad, bpad, bpad));

        // Create the input fields for all the settings.
        Def[] slist = settings.getSettings();
        final int num = slist.length;
        for (int i = 0; i < num; ++i) {
            final Def s = slist[i];
            
            // Create the line of controls for this setting.
            newRow();
            JLabel lab = new JLabel(s.title + ":");
            add(lab, false);
            JComponent widget = createWidget(s);
            
            // Hack: if we have an extra line of controls, that goes
            // below the main widget.
            JComponent aux = null;
            // Only FilesWidget brings an extra row of controls, and it has to be fetched before
            // the widget is added so the widget can span two rows.
            if (widget instanceof FilesWidget)
            	aux = ((FilesWidget) widget).getControls();
            
            widgets[i] = widget;
            // When there is an aux row the widget spans two rows, so the help button sits on the
            // first row and the controls fit beneath.
            add(widget, 1, aux == null ? 1 : 2, true, false);
            
            final JButton help = new JButton("?");
            help.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent e) {
            		// The final local s gives each listener the setting of its own row.
            		showHelp(help, s);
            	}
            });
            add(help, false);
            
            // If we have an extra line of controls, add it.
            if (aux != null) {
                newRow();
                add(aux, false);
            }
        }
    }
    
    
    /**
     * Create the data-entry widget for the given setting.  This
     * object will go into the layout, and later be used by
     * showSetting() and getSetting() to display or retrieve the
     * value.
     * 
     * @param	s				The setting we need a widget for.
     * @return					A widget of the required type,
     * 							to display and manipulate the
     * 							given setting.
     */
    private JComponent createWidget(Def s) {
        switch (s.type) {
        case BOOLEAN:
            return new JCheckBox();
        case INT:
            return new JNumberTextField(16);
        case FLOAT:
            return new JFloatTextField(16);
        case STRING:
            return new JTextField();
        case XFILE:
        case XDIR:
            return new FileWidget(s);
        case XDIR_LIST:
            return new FilesWidget(parentApp, s);
        }
        
        // This is only reached if a setting type has no case above.
        throw new IllegalStateException("unhandled case");
    }
    
    
    /**
     * Show the help box for a setting.
     * 
     * @param	parent			The component to show the box over.
     * @param	setting			The setting.
     */
    private void showHelp(JComponent parent, Def setting) {
    	JOptionPane.showMessageDialog(parent, setting.help,
    			setting.title, JOptionPane.INFORMATION_MESSAGE);
    }
    
    
    /**
     * Read the current setting values, and display them in the
     * appropriate widgets.
     * 
     * @param	props			The values to display.
     */
    public void showSettings(SettingValues props) {
        Def[] slist = settings.getSettings();
        final int num = slist.length;
        for (int i = 0; i < num; ++i) {
            Def s = slist[i];
            Object val = props.get(s.name);
            // An unset value shows the definition's default; if that is null too, each widget type
            // falls back to its own empty value below.
            if (val == null)
                val = s.defaultVal;
            showSetting(s, val, widgets[i]);
        }
    }
    
    
    /**
     * Display the given setting value in the given data-entry widget.
     * The actual type of the widget must be appropriate for the
     * given setting.
     * 
     * @param	s				The setting to display.
     * @param	val				The value of the setting.
     * @param	widget			The widget to set the data in.
     */
    private void showSetting(Def s, Object val, JComponent widget) {
        switch (s.type) {

        case BOOLEAN: {
            JCheckBox check = (JCheckBox) widget;
            boolean bv = (val == null ? false : (Boolean) val);
            check.setSelected(bv);
            return;
        }
        
        case INT: {
            JNumberTextField ifld = (JNumberTextField) widget;
            try {
                // A null value shows as 0; the unboxing cast expects the stored value to be a
                // Long.
                long iv =  (val == null ? 0 : (Long) val);
                ifld.setLong(iv);
            } catch (NumberFormatException e) {
                ifld.setLong(0);
            }
            return;
        }
        
        case FLOAT: {
            JFloatTextField ffld = (JFloatTextField) widget;
            try {
                double dv = (val == null ? 0 : (Double) val);
                ffld.setDouble(dv);
            } catch (NumberFormatException e) {
                ffld.setDouble(0);
            }
            return;
        }
        
        case STRING: {
            JTextField fld = (JTextField) widget;
            fld.setText(val == null ? "" : (String) val);
            return;
        }
        
        case XFILE:
        case XDIR: {
            FileWidget fwid = (FileWidget) widget;
            fwid.setFile((File) val);
            return;
        }
        
        case XDIR_LIST: {
            FilesWidget fswid = (FilesWidget) widget;
            // A null list is passed straight on to the widget, with no empty fallback here.
            fswid.showFiles((FileList) val);
            return;
        }
        
        }
        throw new IllegalStateException("unhandled case");
    }


    /**
     * Read the current setting values and return them in a
     * SettingValues instance.
     * 
     * @return					A SettingValues object containing the
     * 							current setting values.  If there were
     * 							errors, throws UserException.
     * @throws	UserException	There were errors in the value of one
     * 							or more settings.
     */
    public SettingValues getSettings() throws UserException {
        Def[] slist = settings.getSettings();
        SettingValues props = new SettingValues(settings);
        
        final int num = slist.length;
        ArrayList<String> errors = new ArrayList<>(8);
        for (int i = 0; i < num; ++i) {
            Def s = slist[i];
            Object val;
            try {
                val = getSetting(s, widgets[i]);
            } catch (NumberFormatException e) {
                errors.add(s.title + ": invalid number");
                continue;
            }
            // A null from a widget means no value, and the setting is simply left unset instead of
            // cleared.
            if (val != null) {
                try {
                	props.put(s.name, val);
                } catch (IllegalArgumentException | UserException e) {
                    // Errors are collected rather than thrown at once, so the user sees every
                    // invalid field in one message.
                    errors.add(e.getMessage());
                }
            }
        }
        
        // If any field failed, no values are returned at all, even the valid ones.
        if (errors.size() > 0)
            throw new UserException(String.join("\n", errors));
        
        return props;
    }
    
    
    /**
     * Fetch the value of the given data-entry widget.
     * The actual type of the widget must be appropriate for the
     * given setting.
     * 
     * @param	s				The setting to fetch.
     * @param	widget			The widget to get the data from.
     * @return					The current value in the widget, as
     * 							an object.
     */
    private Object getSetting(Def s, JComponent widget) {
        switch (s.type) {

        case BOOLEAN: {
            JCheckBox check = (JCheckBox) widget;
            return (new Boolean(check.isSelected()));
        }
        
        case INT: {
            // Long.valueOf throws NumberFormatException on empty or non-numeric text; it is not
            // caught here, but getSettings reports it as an invalid field.
            return (Long.valueOf(((JTextField) widget).getText()));
        }
        
        case FLOAT: {
            return (Double.valueOf(((JTextField) widget).getText()));
        }
        
        case STRING: {
            JTextField fld = (JTextField) widget;
            return (fld.getText());
        }
        
        case XFILE:
        case XDIR: {
            FileWidget fwid = (FileWidget) widget;
            return (fwid.getFile());
        }
        
        case XDIR_LIST: {
            FilesWidget fswid = (FilesWidget) widget;
            return (fswid.getFiles());
        }
        
        }
        throw new IllegalStateException("unhandled case");
    }
    
    
    
    /**
     * This widget allows the user to set a FILE or DIR setting.
     */
    private class FileWidget extends JGridPanel {
    	
    	FileWidget(final Def s) {
    		// The same dpi / 14 spacing as the outer panel keeps the gaps consistent.
    		super(parentApp.getScreenDpi() / 14,
    				parentApp.getScreenDpi() / 14);
    		this.settingDef = s;
    		
    		newRow(0);
    		
    		// The label for the file or dir.
    		fileLabel = new JLabel();
    		add(fileLabel, true);
    		
    		// Button to let the user set the file or dir.
	        JButton setBut = new JButton("Set...");
	        add(setBut, false);
	        setBut.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		File res = null;
	        		switch (settingDef.type) {
					case XFILE:
						// The setting name is passed to the chooser along with the filter that
						// matches the setting's type.
						res = parentApp.getOpenFile(s.name, FILE_FILE_FILTER, "Set");
						break;
					case XDIR:
						res = parentApp.getOpenDir(s.name, DIR_FILE_FILTER, "Set");
						break;
        			default:
        				throw new IllegalStateException("FileWidget used for " +
        						settingDef.type.name() + " setting");
	        		}
	        		if (res == null)
						// User cancelled.
						return;

	        		setFile(res);
	        	}
	        });
	        
	        // Clear the name of the external file.
	        JButton clearBut = new JButton("Clear");
	        add(clearBut, false);
	        clearBut.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent e) {
	        		setFile(null);
	        	}
	        });
    	}
    	
        private File getFile() {
        	String name = fileLabel.getText();
            // An empty label means no file, so a cleared widget gives null and the setting stays
            // unset.
            if (name.length() == 0)
                return (null);
            File base = new File(name);
            
            try {
            	// The path is canonicalised when it is read back; if that fails, the path is
            	// returned exactly as typed.
            	return (base.getCanonicalFile());
            } catch (IOException e) {
            	return (base);
            }
        }
        	
        private void setFile(File file) {
        	// The label text is the widget's only state; getFile reads the path back from it.
        	fileLabel.setText(file == null ? "" : file.getPath());
        }
    	
    	// Serial version ID for this class.
    	private static final long serialVersionUID = 1L;

    	// The setting we're displaying.
    	private final Def settingDef;
    	
    	// The name of the currently-set file or dir.
    	private final JLabel fileLabel;
    }


    /**
     * File filter to accept files, and directories so they can be browsed.
     */
    private static final FileFilter FILE_FILE_FILTER = new FileFilter() {
    	public boolean accept(File f) {
    		return f.isFile() || f.isDirectory();
    	}
    	public String getDescription() {
    		return "Files";
    	}
    };

    
    /**
     * File filter to accept directories only.
     */
    private static final FileFilter DIR_FILE_FILTER = new FileFilter() {
    	public boolean accept(File f) {
    		return f.isDirectory();
    	}
    	public String getDescription() {
    		return "Directories";
    	}
    };

    
    // Serial version ID for this class.
    private static final long serialVersionUID = 1L;

    // Our parent application frame.
    private final SwingApp parentApp;
    
    // The settings definitions.
    private final SettingDefs settings;

    // The data entry widgets for the settings, arranged to correspond
    // with those in settings.
    private final JComponent[] widgets;
    
}
