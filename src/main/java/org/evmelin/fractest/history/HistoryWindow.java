package org.evmelin.fractest.history;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.evmelin.fractest.FracTest;
import org.evmelin.fractest.UiConfig;
import org.evmelin.fractest.UserException;
import org.evmelin.fractest.ViewData;
import org.evmelin.swing.widget.JGridPanel;

/**
 * This window displays the history of views, and allows the user
 * to revisit and save history entries.
 *
 */
public class HistoryWindow extends JDialog
{

										// ******************************************************************
										// Class data
										// ******************************************************************

	private static final long serialVersionUID = 1L;

	// Pointer highlight colour.
	private static final Color POINTER_COL = new Color(0xd00000);

    // Date format for saved-at date/times.
    private static final DateFormat DATE_TIME_FORMAT =
    		new SimpleDateFormat("dd:MMM:yyyy HH:mm:ss");
    

										// ******************************************************************
										// Public methods
										// ******************************************************************

    /**
     * Create an HistoryWindow dialogue.
     * 
     * @param   app			Parent frame.
     * @param   hist		The history we're editing.
     */
    public HistoryWindow(FracTest app, History hist)
    {
        super(app, "FracTest History View");
        parentApp = app;
        history = hist;
        makeActions();
        
        setIconImage(app.getAppIcon("fractest").getImage());
        
        Container pane = this.getContentPane();
        pane.add(makeToolBar(), BorderLayout.NORTH);
        pane.add(makeDataPanel(), BorderLayout.CENTER);
        
        history.addTableModelListener(tableListener);
        
        pack();
        
        setLocationRelativeTo(null);
        
        // Set the column sizes.
        setColSize(historyTable, 0, UiConfig.getDpi() / 10, false);
        // Doubled to 322 pixels, matching the 160-pixel thumbnail plus its border, scaled by two.
        setColSize(historyTable, 1, 161, false);
    }
    
    
    /**
     * Called when the window is opened, to make it visible.
     */
    public void windowOpen() {
    	setVisible(true);
    }
    
    
    /**
     * Close this dialog.
     */
    public void windowClose() {
    	// The closing event is sent first so window listeners run, then the window is hidden in
    	// case its close operation does not hide it.
    	processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
   		setVisible(false);
    }
    
    
    /*
     * Actions in the file menu.
     */
    private void makeActions() {
        fileClose = parentApp.new UiAction("Close", "Close this window",
				KeyEvent.VK_C, "fileclose", this::windowClose);
        
        checkAll = parentApp.new UiAction("Check all", "Check all items",
				KeyEvent.VK_A, "check_all", this::checkAll);
        
        uncheckAll = parentApp.new UiAction("Un-check all", "Un-check all items",
				KeyEvent.VK_N, "uncheck_all", this::uncheckAll);
        
        fileSave = parentApp.new UiAction("Save Files...", "Save the selected items",
				KeyEvent.VK_S, "filesave", this::fileSave);
    }


    /**
     * Make my toolbar.
     * 
     * @return      Toolbar component.
     */
    private JToolBar makeToolBar() {
    	JToolBar toolBar = new JToolBar();
    	toolBar.setFloatable(false);
        
        toolBar.add(fileClose);
        toolBar.add(checkAll);
        toolBar.add(uncheckAll);
        toolBar.add(fileSave);
        
        return toolBar;
    }


	/**
     * Make the main panel.
     * 
     * @return		Control panel.
	 */
	private JPanel makeDataPanel() {
        // Create the main panel.
        JPanel panel = new JPanel();
    	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Create the history table.
    	int dpi = UiConfig.getDpi();
    	historyTable = new JTable(history);
    	// Viewport sizes are in inches times screen dpi, so the table keeps the same physical size
    	// on any screen.
    	historyTable.setPreferredScrollableViewportSize(new Dimension(dpi * 2, dpi * 2));
    	historyTable.setFillsViewportHeight(true);
        
        Font tfont = historyTable.getFont();
        // The table font is switched to monospaced and made 2 points larger than the default.
        historyTable.setFont(new Font("Monospaced", Font.PLAIN,
                                      tfont.getSize() + 2));
        
        historyTable.addMouseListener(tableClickListener);
        
        // Don't show the headers.
        historyTable.setTableHeader(null);
        
        // Allow multiple selection.
        historyTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Use custom cell renderes for the thumbnail and data columns.
        TableColumnModel colModel = historyTable.getColumnModel();
        TableColumn col1 = colModel.getColumn(1);
        // Column 1 holds File values, which the renderer turns into thumbnails.
        col1.setCellRenderer(new ThumbnailRenderer());
        TableColumn col2 = colModel.getColumn(2);
        col2.setCellRenderer(new DataRenderer());

        JScrollPane scrollpane = new JScrollPane(historyTable);
        scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollpane.setPreferredSize(new Dimension(dpi * 3, dpi * 4));
        panel.add(scrollpane);
		
		return panel;
	}


	/**
	 * Set the size of a column.
	 * 
	 * @param	table			Table to do this in.
	 * @param	ci				Index of the column in the table.
	 * @param	w				Width of the column, before doubling.
	 * @param	rsz				If true, the column is resizable by the
	 * 							user; else the width is also the maximum.
	 */
	private void setColSize(JTable table, int ci, int w, boolean rsz) {
		// The given width is doubled.
		w = w * 2;
		
		TableColumn col = table.getColumnModel().getColumn(ci);
		col.setPreferredWidth(w);
		if (!rsz)
			col.setMaxWidth(w);
		col.setResizable(rsz);
	}


    /**
     * Check all history entries.
     */
    private void checkAll() {
    	history.setAllSelected(true);
    }
    
    
    /**
     * Un-check all history entries.
     */
    private void uncheckAll() {
    	history.setAllSelected(false);
    }


    /**
     * Save the selected history files to a chosen directory.
     */
    private void fileSave() {
    	// Check there's something to do.
    	List<ViewData> selected = history.getSelected();
    	if (selected.size() == 0) {
	        String msg = "Nothing selected.  Use the checkboxes to select items to save";
	        JOptionPane.showMessageDialog(this, msg, "Nothing Selected", JOptionPane.ERROR_MESSAGE);
	        return;
    	}

    	// Get the directory for the save.
    	File dir = parentApp.getOpenDir("Save Directory", null, "Save");
    	if (dir == null)
    		return;

    	// If the directory doesn't exist, try to create it.
    	if (!dir.exists() && !dir.mkdirs()) {
			String msg = "Save directory \"" + dir.getPath() + "\"\n" +
						 " could not be created";
	        JOptionPane.showMessageDialog(this, msg, "Can't Create Directory", JOptionPane.ERROR_MESSAGE);
	        return;
    	}
    	
    	// Sanity-check the directory.
    	if (!dir.exists() || !dir.isDirectory()) {
			String msg = "Save directory \"" + dir.getPath() + "\"\n" +
						 " is not a directory";
	        JOptionPane.showMessageDialog(this, msg, "Invalid Save Directory", JOptionPane.ERROR_MESSAGE);
	        return;
    	}
    	
    	if (!dir.canWrite()) {
			String msg = "Save directory \"" + dir.getPath() + "\"\n" +
						 " can't be written";
	        JOptionPane.showMessageDialog(this, msg, "Invalid Save Directory", JOptionPane.ERROR_MESSAGE);
	        return;
    	}

    	// Save all selected history files.
    	Path destDir = dir.toPath();
    	for (ViewData view : selected) {
    		File hfile = view.getHistoryFile();
    		if (hfile == null) {
    			String msg = "Missing history file!";
    	        JOptionPane.showMessageDialog(this, msg, "Missing File", JOptionPane.ERROR_MESSAGE);
    			continue;
    		}
    		
    		Path src = hfile.toPath();
    		Path dest = destDir.resolve(src.getFileName());
    		try {
    			// Files.copy without options throws if the target exists, so existing files are
    			// never overwritten; that failure ends the whole save.
    			Files.copy(src, dest);
    		} catch (IOException e) {
    			String msg = "Copy of file \"" + src.toString() + "\" to \"" +
    							dest.toString() + "\" failed: " + e.getMessage();
    	        JOptionPane.showMessageDialog(this, msg, "Copy Failed", JOptionPane.ERROR_MESSAGE);
    	        // The first failed copy stops the loop, so later selected files are not copied.
    	        return;
       		}
    	}
    }
    
    
										// ******************************************************************
										// Private classes
										// ******************************************************************

    /**
     * Listener for updates of the history table.  Sets the heights
     * of the changed rows and scrolls to the current entry.
     */
    private TableModelListener	tableListener = new TableModelListener() {
    	@Override
 		public void tableChanged(TableModelEvent e) {
    		// Row heights and scrolling are deferred to run after the table has processed the same
    		// model event.
    		SwingUtilities.invokeLater(() -> {
    			int r1 = e.getFirstRow();
    			int r2 = e.getLastRow();
    			int rowCount = historyTable.getRowCount();
    			// A first row of -1 covers the whole-table case; a last row of 0 also resets the
    			// range to all rows.
    			if (r1 == -1 || r2 == 0) {
    				r1 = 0;
    				r2 = rowCount;
    			} else {
    				r1 = Math.max(r1, 0);
    				// The event's last row is inclusive; clamp it to the last existing row, then
    				// convert it to the exclusive end used below.
    				r2 = Math.min(r2, rowCount - 1) + 1;
    			}

        		updateRowHeights(historyTable, r1, r2);
        		
        		// Whenever we re-render, scroll to the currently
        		// selected item, except when the user changed the
        		// checkboxes.
        		if (e.getColumn() != 0) {
        			int sel = history.getCurrentIndex();
        			// An empty history gives -1, which is raised to 0 so the scroll target is the
        			// top row.
        			if (sel < 0)
        				sel = 0;
					Rectangle selRect = historyTable.getCellRect(sel, 0, true);
        			historyTable.scrollRectToVisible(selRect);
        		}
    		});
    	}
    };
    
    
    /**
     * Set the heights of rows in the given table.
     * 
     * @param	table			The table who's row heights we'll set.
     * @param	r1				Index of the first row to set.
     * @param	r2				Index past the last row to set.
     */
    private void updateRowHeights(JTable table, int r1, int r2) {
		for (int row = r1; row < r2; ++row)
			table.setRowHeight(row, 181);
    }
    
    
    /**
     * Listener for clicks on the history table.
     */
    private MouseListener tableClickListener = new MouseAdapter() {
    	@Override
		public void mousePressed(MouseEvent mouseEvent) {
			// Only a double click opens an entry; the row is passed to the app unchecked, so a
			// click below the last row passes -1.
			if (mouseEvent.getClickCount() == 2) {
        		JTable table = (JTable) mouseEvent.getSource();
        		Point point = mouseEvent.getPoint();
        		int row = table.rowAtPoint(point);
        		
        		parentApp.displayHistorical(row);
        	}
        }
    };
	
	
    /**
     * Cell renderer to turn a File into a thumbnail image.
     */
	private class ThumbnailRenderer extends JPanel
		implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Create a thumbnail renderer.
		 */
		public ThumbnailRenderer() {
			// Set up my rendered initially.
			int dpi = UiConfig.getDpi();
			int bsize = dpi / 40;
			// The preferred size is a 160 by 90 thumbnail plus a left border and top and bottom
			// borders, each a fortieth of an inch.
			setPreferredSize(new Dimension(org.evmelin.fractest.Files.THUMB_WIDTH + bsize,
										   org.evmelin.fractest.Files.THUMB_HEIGHT + bsize * 2));
			
			Color bg = historyTable.getBackground();
			// The right side has no border, so the red pointer outline joins the data cell's
			// border into one frame around the row.
			selectedBorder = BorderFactory.createMatteBorder(bsize, bsize, bsize, 0, POINTER_COL);
			// The unselected border uses the table background so the cell keeps the same size and
			// only the colour changes.
			unselectedBorder = BorderFactory.createMatteBorder(bsize, bsize, bsize, 0, bg);
		}
		

		/**
	     * Get the component to render a given value in the current table
	     * cell.  This method is called by the JTable when it needs to
	     * render a cell.
	     * @param	table		Table this cell is in.
	     * @param	value		Value to render.
	     * @param	isSelected  If true, show style
	     * 						customarily used for selected cells.
	     * @param	hasFocus	If true, show style customarily used
	     * 						for focused cells.
	     * @param	row		    Row of the cell to render.
	     * @param	column      Column of the cell to render.
	     * @return          	Component to render to screen.
	     */
		@Override
	    public Component getTableCellRendererComponent(JTable table, Object value,
	    								        boolean isSelected, boolean hasFocus,
	    								        int row, int column) {
			File file = (File) value;
			
			// Load the file's thumbnail.
			try {
				// The thumbnail is reloaded from disk every time a cell is rendered; a load
				// failure falls back to a blue fill.
				thumbnail = org.evmelin.fractest.Files.loadThumbnail(file);
			} catch (UserException e) {
				thumbnail = null;
			}

			// The highlight marks the history pointer, not the JTable selection.
			if (row == history.getCurrentIndex())
				setBorder(selectedBorder);
			else
				setBorder(unselectedBorder);
			
	    	return this;
	    }
	    
	    
	    /**
	     * Paint this component.
	     * @param	graphics	Surface to paint to.
	     */
	    @Override
		public void paintComponent(Graphics graphics) {
	    	Graphics2D g = (Graphics2D) graphics;
			
	    	super.paintComponent(g);
	    	
			if (thumbnail != null)
				g.drawImage(thumbnail, 0, 0, getWidth(), getHeight(), null);
			else {
				g.setColor(Color.BLUE);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}
	   
		// The thumbnail to display.
		private BufferedImage thumbnail = null;
		
		// Cell borders between image in highlighted and non-highlighted status.
		private final Border unselectedBorder;
		private final Border selectedBorder;
	};
     
    

    /**
     * Cell renderer to display a ViewData block.
     */
	private class DataRenderer extends JGridPanel
		implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Create a data renderer.
		 */
		public DataRenderer() {
			// Set up my rendered initially.
			int dpi = UiConfig.getDpi();
			int brdr = dpi / 20;
			int sel = dpi / 40;

	    	anchor(GridBagConstraints.NORTHWEST);

			// Add a row of labels.
	    	newRow();
	    	add(titleLab = new JLabel(), 2, true, false);
	    	newRow();
	    	add(nameLab = new JLabel(), 2, true, false);
	    	newRow("Rendered:");
	    	add(renderedLab = new JLabel(), true);
	    	newRow();
	    	add(fractalLab = new JLabel(), 2, true, false);
	    	newRow();
	    	add(formatLab = new JLabel(), 2, true, false);
	    	
	    	titleLab.setFont(nameLab.getFont().deriveFont(Font.BOLD));
	    	
			// Set up the default and highlighted borders.
	    	Border ipad = BorderFactory.createEmptyBorder(brdr, brdr, brdr, brdr);
			Color bg = historyTable.getBackground();
	    	// No left edge, so this border meets the thumbnail cell's border to frame the whole
	    	// row.
	    	Border bsel = BorderFactory.createMatteBorder(sel, 0, sel, sel, POINTER_COL);
			selectedBorder = BorderFactory.createCompoundBorder(bsel, ipad);
	    	Border buns = BorderFactory.createMatteBorder(sel, 0, sel, sel, bg);
	    	unselectedBorder = BorderFactory.createCompoundBorder(buns, ipad);
		}
		

		/**
	     * Get the component to render a given value in the current table
	     * cell.  This method is called by the JTable when it needs to
	     * render a cell.
	     * @param	table		Table this cell is in.
	     * @param	value		Value to render.
	     * @param	isSelected  If true, show style
	     * 						customarily used for selected cells.
	     * @param	hasFocus	If true, show style customarily used
	     * 						for focused cells.
	     * @param	row		    Row of the cell to render.
	     * @param	column      Column of the cell to render.
	     * @return          	Component to render to screen.
	     */
		@Override
	    public Component getTableCellRendererComponent(JTable table, Object value,
	    								        boolean isSelected, boolean hasFocus,
	    								        int row, int column) {
			ViewData view = (ViewData) value;
			String title = view.getTitle();
			if (title == null)
				title = "<history>";
			titleLab.setText(title);
			// Every history entry is expected to have a history file here; an entry without one
			// throws.
			nameLab.setText(view.getHistoryFile().getName());
			renderedLab.setText(formatDate(view.getTimeRendered()));
			fractalLab.setText(formatFractal(view));
			formatLab.setText(formatOptions(view));
			
			if (row == history.getCurrentIndex())
				setBorder(selectedBorder);
			else
				setBorder(unselectedBorder);

	    	return this;
		}
		
		
		/**
		 * Format a date/time.  Time in ms.
		 * 
		 * @param	date	Date to format.  If 0, no date is formatted.
		 * @return			Formatted date, or "unknown".
		 */
		private String formatDate(long date) {
			// A time of 0 means no render time was recorded.
			if (date == 0)
				return "unknown";
			else
				return DATE_TIME_FORMAT.format(date);
		}
		
		
		/**
		 * Format the fractal for a given view.
		 * 
		 * @param	view	View to format fractal for.
		 * @return			String summary of fractal.
		 */
		private String formatFractal(ViewData view) {
			StringBuilder sb = new StringBuilder(200);
			sb.append(view.getFractal().name());
			if (view.isJulia())
				sb.append( "-julia");
			sb.append(" / " + view.getRepFunc().toString());
			
			return sb.toString();
		}
		
		
		/**
		 * Format the options for a given view.
		 * 
		 * @param	view	View to format options for.
		 * @return			String summary of options.
		 */
		private String formatOptions(ViewData view) {
			StringBuilder sb = new StringBuilder(200);
			sb.append("MI " + view.getMaxIter());
			sb.append(" " + view.getImageSize().name());
			sb.append(" " + view.getAntiAlias().name());
			
			return sb.toString();
		}
		
	
		// The label swe use.
		private final JLabel titleLab, nameLab, renderedLab, fractalLab, formatLab;

		// Cell borders between selected and non-highlighted status.
		private final Border unselectedBorder;
		private final Border selectedBorder;
	}
	
	
										// ******************************************************************
										// Instance data
										// ******************************************************************

    // Owning application.
	private final FracTest parentApp;
	
	// Data we operate on.
	private final History history;	
	
	// Actions used both in the menu and the toolbar.
	private Action fileClose = null;
    private Action checkAll = null;
    private Action uncheckAll = null;
	private Action fileSave = null;

	
	// Various control widgets.
	private JTable historyTable;

}
