package org.evmelin.swing.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.evmelin.swing.widget.JGridPanel;
import org.evmelin.utils.CodeUtils;

/**
 * A dialog which prompts the user to select a session,
 * and manage sessions.
 * 
 * The User Interface of a SessionSelector is composed of three panes:
 * A title pane, containing the prompt; a data pane, containing a table
 * of known sessions and buttons to create, delete etc.; and a
 * close-button pane, with OK and Cancel buttons.
 * 
 * This widget is presented as a modal dialog. It blocks the calling
 * thread on {@link #open(String)}, and returns once the user has
 * completed action - either by pressing OK or Cancel, or closing the
 * dialog.
 * 
 * SessionSelector works with {@link Session} and {@link SwingApp}
 * for managing sessions.
 */
public class SessionSelector
	extends JDialog
{


	// ******************************************************************** //
	// Private Class.
	// ******************************************************************** //
	
    /**
     * States of the dialog.
     */
    private enum State
    {
    	/**
    	 * Initial state; dialog not yet opened.
    	 */
        INIT,
    	
        /**
         * Dialog has been {@link #open(String) opened}.
         */
        OPEN,
        
        /**
         * The user pressed Cancel, or closed the dialog. {@link
         * #getInputValue()} will return null in this case, and
         * {@link #open(String)} will return 2.
         */
        CANCEL,
        
        /**
         * The user selected a session by pressing Ok. {@link
         * #open(String)} will return 0 in this case, and
         * {@link #getInputValue()} will return the chosen session
         * name.
         */
        OK
    }
    
    /**
     * Return the state of the dialog as of the latest open.
     * 
     * @return		The open-dialog state.
     */
    public String getState()
    {
    	return state.name();
    }
	
    /**
     * Return the value the user chose for a multi-choice dialog.
     * 
     * @return		The chosen name, or null if the user cancelled.
     */
    public String getInputValue()
    {
		// Only OK yields a name; it is read from the current table selection when this is called,
		// not stored when the dialog closed.
		switch (state)
		{
		case INIT:
		case OPEN:
		case CANCEL:
			return null;
		case OK:
			return getSelectedSession();
		default:
			throw new IllegalStateException("missing case in state switch");
		}
    }

	
	// ******************************************************************** //
	// Private Class Constants.
	// ******************************************************************** //
	
	// Background colour for the "locked" column.
    private static final Color COL_LOCK = new Color(0xffa0a0);

	// Class version for serialisation.
	private static final long serialVersionUID = 1L;

	
	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	private interface SessionAction
	{
		public void run(Session sess);
	}
	
	
	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //
	
	/**
     * Create a dialog in which to prompt the user to select a session.
     * 
     * This type of dialog is modal; it blocks the calling thread on
     * {@link #open(String)}, and returns once the user has completed
     * action - either by pressing OK or Cancel, or closing the dialog.
     * 
	 * @param	app				The app this dialog is opening from.
	 */
	public SessionSelector(SwingApp app)
	{
		super(app, app.getAppName() + ": Choose Session", true);
		parentApp = app;
		
		int dpi = parentApp.getScreenDpi();
		buildGui(dpi);
	}
	
	
	// ******************************************************************** //
	// Initialisation.
	// ******************************************************************** //

	/**
	 * Build the GUI.
	 * 
	 * @param	dpi				Screen DPI.
	 */
	private void buildGui(int dpi)
	{
		Container pane = getContentPane();
		pane.add(makeTitlePanel(dpi), BorderLayout.NORTH);
		pane.add(makeDataPanel(dpi), BorderLayout.CENTER);
		pane.add(createCloseButtons(dpi), BorderLayout.PAGE_END);

		addWindowListener(closeHandler);
	}


	// ******************************************************************** //
	// GUI Creation.
	// ******************************************************************** //
	
    /**
     * Build and return the dialog title pane containing the message.
     * 
	 * @param	dpi				Screen DPI.
     */
    private JComponent makeTitlePanel(int dpi)
    {
        JPanel panel = new JPanel();

        // The prompt.
        promptWidget = new JTextArea("Choose a session");
        promptWidget.setEditable(false);
        // Upper bound on the prompt of about 2 inches wide by 4 inches tall, taken from the screen
        // DPI.
        promptWidget.setMaximumSize(new Dimension(dpi * 2, dpi * 4));
        promptWidget.setAlignmentX(Component.CENTER_ALIGNMENT);
        promptWidget.setOpaque(false);
        
        Font pfont = UIManager.getFont("Label.font");
        // The prompt uses the standard label font size scaled up by 1.4, e.g. a 12-point label
        // font gives a 17-point prompt.
        int size = Math.round(pfont.getSize() * 1.4f);
        promptWidget.setFont(new Font("Dialog", Font.BOLD, size));
        
        panel.add(promptWidget, false);
        
        // Padding is one sixth of an inch; at 96 DPI that is 16 pixels.
        int pad = dpi / 6;
        panel.setBorder(BorderFactory.createEmptyBorder(pad, pad, pad, pad));
        
        return panel;
    }


    /**
     * Build and return the dialog table of sessions and buttons.
     * 
	 * @param	dpi				Screen DPI.
     */
    private JComponent makeDataPanel(int dpi)
    {
    	// At 96 DPI this padding is 12 pixels, and the vertical gap passed below is twice that, 24
    	// pixels.
    	int pad = dpi / 8;
        JGridPanel panel = new JGridPanel(0, pad, pad * 2, 0);
        
        sessionsModel = new DataModel();
        sessionsModel.addTableModelListener(tableListener);
        sessionsTable = new JTable(sessionsModel);
        sessionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sessionsTable.setPreferredScrollableViewportSize(
        				new Dimension(dpi * 3/2, dpi * 1));
        sessionsTable.setFillsViewportHeight(true);
        sessionsTable.addMouseListener(tableClickListener);
        
        // Column 1 holds the lock flags; the custom renderer shows them as the word "locked"
        // rather than a raw true/false value.
        TableColumn col1 = sessionsTable.getColumnModel().getColumn(1);
        col1.setCellRenderer(new LockedRenderer());

        // Removing the header leaves only the rows, so a press at any point inside the table maps
        // to a real data row or to -1.
        sessionsTable.setTableHeader(null);
        
        JScrollPane scrollpane = new JScrollPane(sessionsTable);
        scrollpane.setVerticalScrollBarPolicy(
    				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        panel.add(scrollpane, true);
        
        panel.newRow();
        panel.add(createActionButtons(dpi), true);

        return panel;
    }

    
    /**
     * Create the action buttons: Create, Rename, Delete.
     * 
     * @param	dpi				Screen DPI.
     * @return					The button pane.
     */
    private JPanel createActionButtons(int dpi)
    {
        JPanel panel = new JPanel();
        
        JButton createButton = new JButton("New...");
        panel.add(createButton, false);
        createButton.addActionListener(this::createSession);
        
        JButton renameButton = new JButton("Rename");
        panel.add(renameButton, false);
        renameButton.addActionListener(this::renameSession);
        
        JButton deleteButton = new JButton("Delete");
        panel.add(deleteButton, false);
        deleteButton.addActionListener(this::deleteSession);
        
        int pad = dpi / 6;
        panel.setBorder(BorderFactory.createEmptyBorder(0, pad, pad, pad));
        
        return panel;
    }
	
    
    /**
     * Create the close buttons.
     * 
     * @param	dpi				Screen DPI.
     * @return					The button pane.
     */
    private JPanel createCloseButtons(int dpi)
    {
        JPanel panel = new JPanel();
        
        JButton ok = new JButton("OK");
        panel.add(ok, false);
        ok.addActionListener(this::okButtonPressed);
        
        JButton cancel = new JButton("Cancel");
        panel.add(cancel, false);
        cancel.addActionListener(this::cancelButtonPressed);
        
        int pad = dpi / 6;
        panel.setBorder(BorderFactory.createEmptyBorder(0, pad, pad, pad));
        
        return panel;
    }
	
	
	// ********************************************************************
	// Public Methods.
	// ********************************************************************

	/**
	 * Open the session selection dialog.  This blocks the calling
	 * thread. The return code is whichever button the user pressed -
	 * OK (0) or Cancel (2).
	 * 
	 * @param	prompt		The prompt for the dialog.
	 * @return	OK (0) or Cancel (2).
	 */
	public int open(String prompt)
	{
		// The session list is re-read on every open, so sessions created, renamed or unlocked
		// elsewhere since the last open are shown.
		Session.Info[] infos = Session.listSessions(parentApp);
		promptWidget.setText(prompt);
		sessionsModel.setSessions(infos);
		// State is reset to OPEN on each open, so an OK or CANCEL left over from a previous open
		// cannot leak into this one.
		state = State.OPEN;
		updateRowHeights(sessionsTable);
		
		// pack() must come before setColSize, since that measures text through
		// table.getGraphics(), which is only available once the dialog has been realised.
		pack();
		setLocationRelativeTo(null);
		// Column widths are taken from sample strings measured in the table font; the name column
		// is sized for "LongSessionName" and the lock column for "Locked".
		setColSize(sessionsTable, 0, "LongSessionName");
		setColSize(sessionsTable, 1, "Locked");
		
		setVisible(true);
		
		// setVisible(true) blocks here until the dialog is hidden, because the dialog was built
		// modal; by then an OK, Cancel, close or double-click handler has set state.
		switch (state)
		{
		// INIT or OPEN here means the dialog was hidden without a handler choosing a result; it is
		// logged and falls through to the Cancel result, so callers only ever see 0 or 2.
		case INIT:
		case OPEN:
			System.out.printf("Invalid state on close: %s\n", state.name());
		case CANCEL:
			return 2;
		case OK:
			return 0;
		default:
			throw new IllegalStateException("missing case in state switch");
		}
	}


	// ******************************************************************** //
	// Event Handlers.
	// ******************************************************************** //

	/**
	 * Handle a press of the OK button.
	 */
	private void okButtonPressed(ActionEvent e)
	{
		if (getSelectedSession() == null)
		{
			JOptionPane.showMessageDialog(this, "Please select a session.",
							"Nothing Selected", JOptionPane.ERROR_MESSAGE);
			return;
		}
		state = State.OK;
		setVisible(false);
	}


	/**
	 * Handle a press of the cancel button.
	 */
	private void cancelButtonPressed(ActionEvent e)
	{
		state = State.CANCEL;
		setVisible(false);
	}


	/**
	 * Handle a click on the "new session" button.
	 */
	private void createSession(ActionEvent ev)
	{
		String name = (String) JOptionPane.showInputDialog(this,
					"Enter a name for the new session:",
					"Create Session",
		            JOptionPane.PLAIN_MESSAGE, null, null, null);
		// null means the input dialog was cancelled; an empty string is still passed to
		// createSession, which may reject it with IllegalArgumentException.
		if (name == null)
			return;

		try
		{
			Session.createSession(parentApp, name);
			Session.Info[] infos = Session.listSessions(parentApp);
			sessionsModel.setSessions(infos);
		}
		catch (IllegalArgumentException e)
		{
			// Bad names are reported without the extra flag that I/O failures pass, so the two
			// kinds of error are reported differently.
			parentApp.reportException("Invalid name", e, false);
		}
		catch (IOException e)
		{
			parentApp.reportException("Session creation failed", e, true);
		}
	}


	/**
	 * Handle a click on the "rename session" button.
	 */
	private void renameSession(ActionEvent ev)
	{
		lockSession("rename", (sess) -> {
			String msg = "Enter a new name for session \"" +
						sess.getSessionName() + "\":";
			String name = (String) JOptionPane.showInputDialog(this,
							msg, "Create Session",
							JOptionPane.PLAIN_MESSAGE, null, null, null);
			// A cancelled prompt just returns; lockSession then still refreshes the table, because
			// the action completed normally.
			if (name == null)
				return;

			try
			{
				sess.rename(name);
			}
			catch (IllegalArgumentException e)
			{
				parentApp.reportException("Invalid rename", e, false);
			}
			catch (IOException e)
			{
				parentApp.reportException("Session rename failed", e, true);
			}
		});
	}


	/**
	 * Handle a click on the "delete session" button.
	 */
	private void deleteSession(ActionEvent ev)
	{
		lockSession("delete", (sess) -> {
			String msg = "Are you sure you want to delete session \"" +
							sess.getSessionName() + "\"?"; 
			int ret = JOptionPane.showConfirmDialog(this, msg,
							"Delete Session?",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);
			// Anything other than Yes, including closing the confirm box, leaves the session in
			// place.
			if (ret != JOptionPane.YES_OPTION)
				return;

			try
			{
				sess.delete();
			}
			catch (IllegalArgumentException e)
			{
				parentApp.reportException("Invalid delete", e, false);
			}
			catch (IOException e)
			{
				parentApp.reportException("Session delete failed", e, true);
			}
		});
	}
	
	
	/**
	 * Lock the selected session and perform the given action.
	 * 
	 * @param	actName			Name of this action.
	 * @param	action			Action to run with the locked session.
	 */
	private void lockSession(String actName, SessionAction action)
	{
		// Rename and delete work on the selected row only; with no row selected the user is told
		// and no session is opened or locked.
		String sname = getSelectedSession();
		if (sname == null)
		{
			String msg = "Please select a session to " + actName + ".";
			JOptionPane.showMessageDialog(this, msg,
							"Nothing Selected", JOptionPane.ERROR_MESSAGE);
			return;
		}

		boolean success = false;
		// The session is closed by try-with-resources whether or not the action succeeds, so the
		// lock taken by opening it is released in every case.
		try (Session sess = new Session(parentApp, sname))
		{
			action.run(sess);
			// success is only set if the action returns normally; the table is refreshed just
			// then, and a failed open leaves it as it was.
			success = true;
		}
		catch (Session.LockException e)
		{
			parentApp.reportError("Session " + sname +
							" is locked (" + e.getMessage() + ")");
		}
		catch (Exception e)
		{
			parentApp.reportException("Session open failed", e, true);
		}
		
		if (success)
		{
			Session.Info[] infos = Session.listSessions(parentApp);
			sessionsModel.setSessions(infos);
		}
	}


	/**
	 * Try and break a lock on a session. We do this by finding the
	 * lock owner, and deleting the session lock.
	 * 
	 * @param	sname			The session to look at.
	 */
	private void tryUnlock(String sname)
	{
		String owner = null;
		try
		{
			owner = Session.getLockOwner(parentApp, sname);
		}
		catch (IOException e)
		{
			parentApp.reportError("Can't access lock for session " + sname +
										": " + e.getMessage());
			return;
		}

		if (owner == null)
		{
			parentApp.reportError("Session " + sname +	" is not locked.");
			return;
		}

		// A lock held by this running instance is refused, since deleting it would pull the lock
		// from under a session that is still in use here.
		String vmName = CodeUtils.getInstanceName();
		if (owner.equals(vmName))
		{
			parentApp.reportError("Session " + sname +	" is locked by" +
									" the running application instance.");
			return;
		}

		String msg = "Are you sure you want to unlock session \"" + sname +
						"\" locked by \"" + owner + "\"?"; 
		int ret = JOptionPane.showConfirmDialog(this, msg,
						"Unlock Session?",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
		if (ret != JOptionPane.YES_OPTION)
			return;

		try
		{
			// false means the lock disappeared between reading its owner and the deletion; this is
			// reported and the table is not refreshed.
			boolean deleted = Session.deleteSessionLock(parentApp, sname);
			if (! deleted)
			{
				parentApp.reportError("OK, but session " + sname +
										" is not locked???");
				return;
			}
		}
		catch (IOException e)
		{
			parentApp.reportError("Can't delete lock for session " + sname +
										": " + e.getMessage());
			return;
		}

		// The table is only refreshed after the lock file has been deleted, so the "locked" flag
		// disappears exactly when the lock does.
		Session.Info[] infos = Session.listSessions(parentApp);
		sessionsModel.setSessions(infos);
	}


	// ******************************************************************** //
	// Internal Classes.
	// ******************************************************************** //
	
	/**
	 * The data model which stores the sessions table.
	 */
	private class DataModel
		extends AbstractTableModel
	{
		// **************************************************************
	    // Public Data
	    // **************************************************************

		/**
		 * Clear out the sessions.
		 */
		void clear()
		{
			nameValues.clear();
			lockValues.clear();
			fireTableDataChanged();
		}

		
		/**
		 * Return the number of columns in the table model. This
		 * is 2: name, locked.
		 * 
		 * @return				The number of columns in the table model.
		 */
		@Override
		public int getColumnCount()
		{
			return 2;
		}

		
		/**
		 * Return the number of rows in the table model. This is the
		 * total number of sessions.
		 * 
		 * @return				The number of rows in the table model.
		 */
		@Override
		public int getRowCount()
		{
			return nameValues.size();
		}

		
		/**
		 * Add a set of sessions to the model.
		 * 
		 * @param	infos		The session info.
		 */
		void setSessions(Session.Info[] infos)
		{
			// clear() already fires a change event and the second fire signals the new rows; a
			// null array leaves the table empty.
			clear();
			int n = (infos == null ? 0 : infos.length);
			for (int i = 0; i < n; ++i)
			{
				// The two lists are filled in step, so a row index refers to the same session in
				// both.
				nameValues.add(infos[i].name);
				lockValues.add(infos[i].locked);
			}
			
			fireTableDataChanged();
		}

		
	    /**
	     * Return the name of the session at the given row.
	     * 
	     * @param	row			Row number to retrieve.
	     * @return				The session name.
	     */
	    public String sessionName(int row)
	    {
	    	return nameValues.get(row);
	    }

		
	    /**
	     * Return true iff the session at the given row is locked.
	     * 
	     * @param	row			Row number to retrieve.
	     * @return				The session locked status.
	     */
	    public boolean isLocked(int row)
	    {
	    	return lockValues.get(row).booleanValue();
	    }

		
		// **************************************************************
	    // AbstractTableModel Interface.
	    // **************************************************************

		/**
		 * Return the value at the given position in the table model.
		 * 
		 * @param	row			The row number in the table model.
		 * @param	col			The column number in the table model.
		 * @return				The value at the given row and col.
		 */
		@Override
		public Object getValueAt(int row, int col)
		{
			switch (col)
			{
			case 0:
				return nameValues.get(row);
			case 1:
				return lockValues.get(row);
			default:
				return null;
			}
		}


		/**
		 * Return false for all values. Nothing is editable.
		 * 
		 * @param	row			The row number in the table model.
		 * @param	col			The column number in the table model.
		 * @return				True if the given row and col is editable.
		 */
		@Override
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
		

	    // **************************************************************
	    // Instance Data
	    // **************************************************************
	    
	    // The rows of the table.
	    private ArrayList<String> nameValues = new ArrayList<String>();
	    private ArrayList<Boolean> lockValues = new ArrayList<Boolean>();
		private static final long serialVersionUID = 1L;
	}

	
	/**
	 * Column renderer to render the lock column.
	 */
	private class LockedRenderer
		extends JLabel
		implements TableCellRenderer
	{
		public LockedRenderer()
		{
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, 
									Object valueObj, boolean isSelected, 
									boolean hasFocus, int row, int column)
		{
			// Values in this column are always non-null Booleans from setSessions; a null would
			// fail on unboxing here.
			Boolean locked = (Boolean) valueObj;
			setText(locked ? "locked" : "");	
			// The label is only opaque for locked rows, so the red background shows just there and
			// unlocked cells show the table's own background.
			setOpaque(locked);
			setBackground(COL_LOCK);
			return this;
		}

		private static final long serialVersionUID = 1L;
	}

	
	// ******************************************************************** //
	// Instance Data.
	// ******************************************************************** //
    
	// The parent app.
	private final SwingApp parentApp;
    
	// The sessions data model.
	private DataModel sessionsModel;

	// The prompt widget.
	private JTextArea promptWidget;

	// The sessions table.
	private JTable sessionsTable;

	// The current dialog state.
	private State state = State.INIT;


	// ******************************************************************** //
	// Listeners and Handlers.
	// ******************************************************************** //

	// Handle a window close.
	private WindowAdapter closeHandler = new WindowAdapter()
    {
	    @Override
		public void windowClosing(WindowEvent we)
	    {
    		// Only the state is changed here; the modal open() then returns the Cancel result once
    		// the window is hidden.
    		state = State.CANCEL;
	    }
    };

    
	// Handles a double-click on the name column, and a click on
    // the lock column.
    private MouseListener tableClickListener = new MouseAdapter()
    {
		@Override
        public void mousePressed(MouseEvent mouseEvent)
		{
			JTable table = (JTable) mouseEvent.getSource();
			Point point = mouseEvent.getPoint();
			int row = table.rowAtPoint(point);
			int col = table.columnAtPoint(point);

			// A press outside any cell gives -1 for row or column, which would break the model
			// lookups below.
			if (row < 0 || col < 0)
				return;
			
			// For double-click on name, open the session.
			if (col == 0 && mouseEvent.getClickCount() == 2)
			{
				// A double-click on a name acts like OK; the first click of the pair has already
				// selected that row, so getInputValue() returns this session.
				state = State.OK;
				setVisible(false);
			}
			
			// For a click on the lock column, break the lock if present.
			if (col == 1)
			{
				if (sessionsModel.isLocked(row))
					tryUnlock(sessionsModel.sessionName(row));
			}
		}
    };


    // Update row heights whenever the table data changes.
	private TableModelListener tableListener = new TableModelListener()
	{
		@Override
		public void tableChanged(TableModelEvent e)
		{
		    // Row heights are recomputed after the current event finishes, so the table has
		    // processed the model change and its row count matches the new data.
		    SwingUtilities.invokeLater(() -> {
		    		updateRowHeights(sessionsTable);
		    });
		}
	};


	// ******************************************************************** //
	// API Implementation.
	// ******************************************************************** //
    
	/**
	 * Resize the rows to accommodate variable text size in the cells.
	 * 
	 * @param	table		Table to resize.
	 */
	private void updateRowHeights(JTable table)
	{
		int r = table.getRowCount();
		for (int row = 0; row < r; ++row)
		{
			// Starts from the table's default height so a row never shrinks below it; only column
			// 0 is measured, since the lock column holds a single short word.
			int rowHeight = table.getRowHeight();

			// prepareRenderer configures the renderer for this particular cell, so its preferred
			// height reflects that row's text and font.
			Component comp = table.prepareRenderer(
								table.getCellRenderer(row, 0), row, 0);
			rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);

			table.setRowHeight(row, rowHeight);
	 	}
	}
	
	
	/**
	 * Set the preferred width of the given column in the given table.
	 * 
	 * @param	table		The table to set the size for.
	 * @param	ci			The column index to set the width for.
	 * @param	txt			String to measure for column-width setting.
	 */
	private void setColSize(JTable table, int ci, String txt)
	{
		TableColumn col = table.getColumnModel().getColumn(ci);
		
		Font tf = table.getFont();
		FontMetrics fm = table.getGraphics().getFontMetrics(tf);
		int len = fm.stringWidth(txt);
		col.setPreferredWidth(len);
	}
	
	
	/**
	 * Return the name of the selected session.
	 * 
	 * @return					The selected session name, or null.
	 */
	private String getSelectedSession()
	{
		int r = sessionsTable.getSelectedRow();
		if (r < 0)
			return null;
		
		// Column 0 of the model always holds the session name as a String.
		return (String) sessionsModel.getValueAt(r, 0);
	}
	
}

// END Class SessionSelector.

// END SessionSelector.java
