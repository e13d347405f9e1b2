package org.evmelin.swing.settings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.evmelin.swing.app.SwingApp;
import org.evmelin.swing.settings.SettingDefs.Def;
import org.evmelin.swing.settings.SettingDefs.Type;

/**
 * This component allows editing of a list of file paths.
 */
public class FilesWidget
	extends JPanel
{

	private static final long serialVersionUID = 1L;


	// ******************************************************************
	// Constructor
	// ******************************************************************
	
	/**
	 * Create a files widget.
	 * 
	 * @param	app			Our owning SwingApp.
	 * @param	s			The setting we are showing.
	 */
	public FilesWidget(SwingApp app, Def s) {
		// Only XDIR_LIST settings are accepted, since showChooser handles no other type and the
		// model holds a FileList.
		if (s.type != Type.XDIR_LIST)
			throw new IllegalArgumentException("bad setting for FilesWidget: "
											   + s.type.name());
		
		parentApp = app;
		settingDef = s;
		makeActions();
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(makeDataPanel());
		controlsBar = makeToolBar();
		// The chooser is created once and reused, and showChooser resets its filters and mode on
		// each use.
		fileChooser = new JFileChooser();
	}
		
	
	/**
	 * Make the display actions.
	 */
	private void makeActions() {
		addAction = new AbstractAction("Add") {
			public void actionPerformed(ActionEvent e) { addRow(); }
		};
	    addAction.putValue(Action.SMALL_ICON,
	    				 parentApp.getToolbarIcon("plus"));
	    addAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
	    addAction.putValue(Action.SHORT_DESCRIPTION, "Add a file");

	    removeAction = new AbstractAction("Remove") {
			public void actionPerformed(ActionEvent e) { remRows(); }
		};
	    removeAction.putValue(Action.SMALL_ICON,
	    				parentApp.getToolbarIcon("minus"));
	    removeAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
	    removeAction.putValue(Action.SHORT_DESCRIPTION, "Remove a file");
	    
	    upAction = new AbstractAction("Up") {
			public void actionPerformed(ActionEvent e) { moveUp(); }
		};
	    upAction.putValue(Action.SMALL_ICON,
	    				 parentApp.getToolbarIcon("up"));
	    upAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_U));
	    upAction.putValue(Action.SHORT_DESCRIPTION, "Move a file up");
	    
	    downAction = new AbstractAction("Down") {
			public void actionPerformed(ActionEvent e) { moveDown(); }
		};
	    downAction.putValue(Action.SMALL_ICON,
	    				 parentApp.getToolbarIcon("down"));
	    downAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
	    downAction.putValue(Action.SHORT_DESCRIPTION, "Move a file down");
	}
	
	
	/**
	 * Make the editor field tool bar, which provides a set of commands.
	 * 
	 * @return		The tool bar.
	 */
	private JToolBar makeToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.add(addAction);
		toolBar.add(removeAction);
		toolBar.add(upAction);
		toolBar.add(downAction);
		return toolBar;
	}
	
	/**
	 * Create the data panel.
	 * 
	 * @return	The data panel.
	 */
	private JComponent makeDataPanel() {
		filesModel = new DataModel();
		int dpi = parentApp.getScreenDpi();
		filesTable = new JTable(filesModel);
		filesTable.setPreferredScrollableViewportSize(
							new Dimension(dpi * 3, dpi * 1));
		filesTable.setFillsViewportHeight(true);
		Font tfont = filesTable.getFont();
		filesTable.setFont(new Font("Monospaced", Font.PLAIN,
				                                  tfont.getSize() + 2));

		TableColumn col0 = filesTable.getColumnModel().getColumn(0);
		col0.setCellRenderer(new FileRenderer());
		
		// Lose the column headings.
		filesTable.setTableHeader(null);
		
		JScrollPane sp = new JScrollPane(filesTable);
		// The vertical scroll bar is always shown, so the width does not change as files are added
		// or removed.
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		return sp;
	}

	
	// ******************************************************************
	// Glue
	// ******************************************************************

	/**
	 * Get the control tool bar for this editor.
	 * 
	 * @return			The file editor tool bar.
	 */
	JToolBar getControls() { return controlsBar; }

	
	/**
	 * Show the given files, setting up the file display accordingly.
	 * 
	 * @param	files		The file list to show.
	 */
	void showFiles(FileList files) {
		filesModel.clear();
		filesModel.setFiles(files);
		filesModel.fireTableDataChanged();
		// Row heights must be recomputed after every model change, because fireTableDataChanged
		// does not keep per-row heights in step with the rows' contents.
		updateRowHeights(filesTable);
	}
	
	
	/**
	 * Get the entries from the file list.
	 * 
	 * @return		The files in the list.
	 */
	FileList getFiles() {
		return filesModel.getFiles();
	}
	
	
	/**
	 * Add a row.
	 */
	private void addRow() {
		File f = showChooser();
		if (f == null)
			return;

		int[] sel = filesTable.getSelectedRows();
		int nsel = sel.length;
		if (nsel == 0)
			filesModel.add(f);
		else
			filesModel.add(sel[0], f);
		filesModel.fireTableDataChanged();
		updateRowHeights(filesTable);
	}


	/**
	 * Remove the selected rows.
	 */
	private void remRows() {
		int numFiles = filesModel.getRowCount();
		
		int[] sel = filesTable.getSelectedRows();
		int nsel = sel.length;
		
		if (nsel != 0) {
			// Rows are removed highest index first, so each removal leaves the indices of the
			// selected rows still to be removed unchanged. Removing in ascending order would shift
			// later rows down and delete the wrong files.
			for (int i = nsel - 1; i >= 0; --i)
				filesModel.removeRow(sel[i]);
		} else {
			// With nothing selected, the last file is removed. On an empty list this passes -1,
			// which removeRow ignores, so the call does nothing.
			filesModel.removeRow(numFiles - 1);
		}
		filesModel.fireTableDataChanged();
		updateRowHeights(filesTable);
	}


	/**
	 * Move selected rows up one row.
	 */
	private void moveUp() {
		int[] sel = filesTable.getSelectedRows();
		int nsel = sel.length;
		// The loops below and the edge checks need the selection in ascending order, so it is
		// sorted here rather than relying on the order getSelectedRows returns.
		Arrays.sort(sel);
		
		if (nsel == 0) {
			parentApp.reportError("Must select file(s) to move");
			return;
		}

		if (sel[0] == 0) {
			parentApp.reportError("First file is already at top");
			return;
		}
		
		// Moving up is done from the top selected row downward, for the same reason as in
		// moveDown. The guard above ensures sel[0] is at least 1, so every target index is valid.
		for (int i = 0; i < nsel; ++i)
			filesModel.moveRow(sel[i], -1);

		filesModel.fireTableDataChanged();
		// fireTableDataChanged clears the table's selection, so the moved rows are selected again
		// at their new positions, shifted by the same offset.
		setTableSelection(sel, -1);
		updateRowHeights(filesTable);
	}


	/**
	 * Move selected rows down one row.
	 */
	private void moveDown() {
		int numFiles = filesModel.getRowCount();

		int[] sel = filesTable.getSelectedRows();
		int nsel = sel.length;
		Arrays.sort(sel);
		
		if (nsel == 0) {
			parentApp.reportError("Must select file(s) to move");
			return;
		}

		if (sel[nsel - 1] == numFiles - 1) {
			parentApp.reportError("Last file is already at bottom");
			return;
		}
		
		// Moving down is done from the bottom selected row upward, so a moved row never lands on a
		// selected row that has not moved yet. For rows 2 and 3, row 3 goes to 4 first, then row 2
		// goes to 3.
		for (int i = nsel - 1; i >= 0; --i)
			filesModel.moveRow(sel[i], +1);

		filesModel.fireTableDataChanged();
		setTableSelection(sel, +1);
		updateRowHeights(filesTable);
	}


	// Size each row to fit the preferred height of its rendered cell.
	private void updateRowHeights(JTable table) {
		for (int row = 0; row < table.getRowCount(); row++) {
			// The table's default row height is the minimum, so a row is only ever made taller to
			// fit its rendered label, never shorter than the default.
			int rowHeight = table.getRowHeight();
			
			Component comp =
				table.prepareRenderer(table.getCellRenderer(row, 0),
									  row, 0);
			rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
			
			table.setRowHeight(row, rowHeight);
		}
	}


	private void	setTableSelection(int[] rows, int off) {
	    ListSelectionModel lm = filesTable.getSelectionModel();

	    for (int i = 0; i < rows.length; ++i) {
	    	// The first row replaces any existing selection and the rest are added to it. The
	    	// result is the same set of rows, each moved by off.
	    	int index = rows[i] + off;
	    	if (i == 0)
	    		lm.setSelectionInterval(index, index);
	    	else
	    		lm.addSelectionInterval(index, index);
	    }
	}
	
	
	/**
	 * Show an appropriate file chooser for the type of this setting.
	 * 
	 * @return			The file chosen by the user, or null if cancelled.
	 */
	private File showChooser() {
		File ret = null;
		
		Type type = settingDef.type;
		switch (type) {
		case XDIR_LIST:
			// XDIR_LIST entries are directories, so the chooser only allows directories to be
			// picked.
			int chooserMode = JFileChooser.DIRECTORIES_ONLY;
			fileChooser.resetChoosableFileFilters();
			fileChooser.setDialogTitle("Choose file");
			fileChooser.setApproveButtonText("Select");
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setFileSelectionMode(chooserMode);
			int returnVal = fileChooser.showOpenDialog(parentApp);
			// Cancel, close and error all return null, and addRow then adds nothing.
			if (returnVal != JFileChooser.APPROVE_OPTION)
				return null;
			ret = fileChooser.getSelectedFile();
			break;

		default:
			throw new IllegalStateException("unhandled setting type: "
											+ type.name());
		}
		
		return ret;
	}
	

	// ******************************************************************
	// Implementation
	// ******************************************************************

	// A private class to represent our table data model.
	private class DataModel
		extends AbstractTableModel
	{
		
		private static final long serialVersionUID = -1;
		
		
		void clear() { rowValues.clear(); }
		
		
		void add(File file) {
			rowValues.add(file);
		}
		
		
		void add(int index, File file) {
			// An index equal to the size is allowed and appends. Anything out of range is silently
			// ignored rather than thrown.
			if (index < 0 || index > rowValues.size())
				return;
			
			rowValues.add(index, file);
		}
		
		
		void removeRow(int index) {
			if (index < 0 || index >= rowValues.size())
				return;

			rowValues.remove(index);
		}
		
		
		void moveRow(int index, int off) {
			if (index < 0 || index >= rowValues.size())
				return;
			// A move that would go past either end is ignored, which leaves the list unchanged.
			if (index + off < 0 || index + off >= rowValues.size())
				return;
			
			File file = rowValues.remove(index);
			// After remove, the list is one shorter, and index + off is the row's final position.
			// With off = +1 the row ends up just after its former neighbour.
			rowValues.add(index + off, file);
		}
		
		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		@Override
		public int getColumnCount() {
			return 1;
		}

		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		@Override
		public int getRowCount() {
			return rowValues.size();
		}

		
		/**
		 * Set up this display from the configuration data in the
		 * given list.
		 * 
		 * @param	files		The file list we are showing.
		 */
		void setFiles(FileList files) {
			clear();
			
			// A null list is shown as empty.
			int n = files == null ? 0 : files.size();
			for (int i = 0; i < n; ++i)
				add(files.get(i));
		}

		
		/**
		 * Get configuration data from this display as a new file list.
		 * 
		 * @return				The file list.
		 */
		FileList getFiles() {
			int n = rowValues.size();
			File[] files = new File[n];
			for (int i = 0; i < n; ++i)
				files[i] = rowValues.get(i);
			
			// The list is copied into a new array, so later edits to the table do not change a
			// FileList already returned.
			return new FileList(files);
		}
		
		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		@Override
		public Object getValueAt(int row, int col) {
			switch (col) {
			case 0:
				return rowValues.get(row);
			default:
				return null;
			}
		}
		
		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#isCellEditable(int, int)
		 */
		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}
		
		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
		 */
		@Override
		public void setValueAt(Object value, int row, int col) {
			if (col != 0)
				return;
			
			File cv = (File) value;
			rowValues.set(row, cv);
			fireTableCellUpdated(row, col);
		}
	
		
		// This is where the values are stored.
		private ArrayList<File> rowValues = new ArrayList<File>();

	}

	
	// Class for displaying a file label
	private class FileRenderer
		extends JLabel implements TableCellRenderer
	{
		
		private static final long serialVersionUID = 1;

		public FileRenderer() {
	        setOpaque(true);
	    }
	    
	    public Component getTableCellRendererComponent(JTable table,
	                                                   Object fileObj,
	                                                   boolean isSelected,
	                                                   boolean hasFocus,
	                                                   int row,
	                                                   int column) {

	    	File file = (File) fileObj;
	        // This assumes every cell value is a non-null File, which holds because column 0
	        // returns the model's File entries.
	        setText(file.getPath());
	        
	        // Make border around label added to cell.
	        // Each border is created only the first time it is needed.
	        if (isSelected) {
  	        	// The border colours come from the table as of first use, so a later change to the
  	        	// table's colours is not picked up.
  	        	if (selectedBorder == null) {
	                selectedBorder =
	                	BorderFactory.createMatteBorder(2, 5, 2, 5, 
	                							        table.getSelectionBackground());
	            }
	            this.setBorder(selectedBorder);
	        } else {
	        	if (unselectedBorder == null) {
	        		unselectedBorder = 
	                	BorderFactory.createMatteBorder(2, 5, 2, 5,
	                								    table.getBackground());
	        	}
	            this.setBorder(unselectedBorder);
	        }
	        
	        return this;
	    } 
	    
	    // Cached borders for unselected and selected cells.
	    private Border unselectedBorder = null; 
	    private Border selectedBorder = null;
	}

	// Who owns us.
	private final SwingApp parentApp;
	
	// The setting we are showing.
	private final Def settingDef;
	
	// Action events for the command buttons.
	private Action addAction = null;
	private Action removeAction = null;
	private Action upAction = null;
	private Action downAction = null;
	
	// This is our table data.  It is the model for the table widget.
	private DataModel filesModel;
	
	// This is the table widget.
	private JTable filesTable;
	
	// File chooser.
	private JFileChooser fileChooser;

	// A panel of commands for the list.
	private JToolBar controlsBar = null;
	
}
