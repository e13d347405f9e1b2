package org.evmelin.fractest.palettes;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.evmelin.fractest.FracTest;
import org.evmelin.fractest.UiConfig;
import org.evmelin.swing.widget.JGridPanel;

/**
 * Dialogue which lets the user edit a palette's colour table.
 */
public class PaletteEditor extends JDialog {

    /**
     * Create a new palette editor.
     * 
     * @param	app			Parent application.
     * @param	size		Size of the table if known; else zero.
     */
    public PaletteEditor(FracTest app, int size) {
        super(app, "FracTest Palette Editor");

        parentApp = app;
        tableSize = size;

        makeActions();
        setIconImage(app.getAppIcon("fractest").getImage());
        
		// Make the main panel.
		Container pane = getContentPane();
		pane.add(makeTopPanel(), BorderLayout.NORTH);
		pane.add(makeDataPanel(), BorderLayout.CENTER);

		// The table must be packed and realised before setColSize runs, since it measures text
		// through the table's Graphics, which is unavailable before the dialogue has been laid
		// out.
		pack();
		setLocationRelativeTo(null);
		
        // Set index column width nice and small.
        setColSize(paletteTable, 0, "00");

        // Set colour column size for values.
        setColSize(paletteTable, 2, "9.99, 9.99, 9.99");
   }
    
    /**
     * Application actions.
     */
    private void makeActions() {
        fileClose = parentApp.new UiAction("Close",
                "Close this window", KeyEvent.VK_C, "fileclose", this::windowClose);
        pickColour = parentApp.new UiAction("Pick",
                "Pick a colour from the screen", KeyEvent.VK_P, "dropper", this::pickColour);
        // A non-zero tableSize means a fixed-length palette, so the add and remove actions are
        // never created; makeToolBar and addColour rely on the same test, and the fields stay null
        // otherwise.
        if (tableSize == 0) {
			palPlus = parentApp.new UiAction("Add",
					"Add a colour", KeyEvent.VK_A, "plus", this::addColour);
			palMinus = parentApp.new UiAction("Remove",
					"Remove a colour", KeyEvent.VK_R, "minus", this::remColours);
        }
        palUp = parentApp.new UiAction("Up",
                "Move a colour up", KeyEvent.VK_U, "up", this::moveUp);
        palDown = parentApp.new UiAction("Down",
                "Move a colour down", KeyEvent.VK_D, "down", this::moveDown);
    }

    /**
     * Create the top-level UI panel to display palette data.
     * 
     * @return			The new panel.
     */
    private JPanel makeTopPanel() {
        JGridPanel panel = new JGridPanel();
        
        panel.newRow();
        panel.add(makeToolBar(), 6, true, true);
        
        return(panel);
    }

    /**
     * Create the toolbar to display action buttons.
     * 
     * @return			The new toolbar.
     */
    private JToolBar makeToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);

        toolBar.add(fileClose);
        toolBar.add(pickColour);
        if (tableSize == 0) {
			toolBar.add(palPlus);
			toolBar.add(palMinus);
        }
        toolBar.add(palUp);
        toolBar.add(palDown);
        
        toolBar.add(Box.createHorizontalGlue());
        
        toolBar.add(new JLabel("Colour Space:"));
        toolBar.add(spaceSpin = new JComboBox<Space>(Space.VALUES));
        spaceSpin.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Column 1 is rendered through the selected space, so every cell is redrawn when
				// the space changes; the stored triplets themselves are not converted.
				paletteModel.fireTableDataChanged();
				pack();
			    updateRowHeights(paletteTable);
			}
        });
                
        return(toolBar);
    }

    /**
     * Create the panel for the data panel.
     * 
     * @return			The new panel.
     */
    private JPanel makeDataPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        paletteModel = new DataModel();
        
        int dpi = UiConfig.getDpi();

		paletteTable = new JTable(paletteModel);
		paletteTable.setPreferredScrollableViewportSize(
				new Dimension(dpi * 2, dpi * 2));
		paletteTable.setFillsViewportHeight(true);
		Font tfont = paletteTable.getFont();
		paletteTable.setFont(new Font(Font.MONOSPACED, Font.PLAIN, tfont.getSize() + 2));
		
        // Column 0: index.
        TableColumn col0 = paletteTable.getColumnModel().getColumn(0);
        col0.setHeaderValue("Index");
        
        // Column 1: colour.
        TableColumn col1 = paletteTable.getColumnModel().getColumn(1);
        col1.setCellRenderer(new ColorRenderer());
        col1.setCellEditor(colorEditor = new ColorEditor());
        col1.setHeaderValue("Colour");
        
        // Column 2: text value.
        TableColumn col2 = paletteTable.getColumnModel().getColumn(2);
        col2.setHeaderValue("H, S, Q");
        
        JScrollPane scrollpane = new JScrollPane(paletteTable);
        scrollpane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        panel.add(scrollpane);

        return(panel);
    }

    /**
     * Set the preferred width for a given column.
     * 
     * @param	table		The table containing the column.
     * @param	ci			The column index.
     * @param	txt			The text which will fix the column size.
     */
    private void setColSize(JTable table, int ci, String txt) {
        TableColumn col = table.getColumnModel().getColumn(ci);
        Font tf = table.getFont();
        // getGraphics returns null until the table is displayable, so this must only be called
        // after pack.
        FontMetrics fm = table.getGraphics().getFontMetrics(tf);
        int len = fm.stringWidth(txt);
        col.setPreferredWidth(len);
    }
    
    /* ======================================================================
     * Operations
     * ====================================================================== */
  
    /**
     * Open this editor.
     */
    public void windowOpen() {
		setVisible(true);
    }
    
    /**
     * Close this editor.
     */
    private void windowClose() {
		setVisible(false);
    }
    
    /**
     * Set the palette which this dialogue is editing.
     * 
     * @param	space		The colour space to use.
     * @param	cols		The colour table, as an array of triplets.
     */
    void setPalette(Space space, float[][] cols) {
    	// For a fixed-size editor the row count is part of the contract; a wrong-length table is
    	// rejected before anything in the dialogue is changed.
    	if (tableSize != 0 && cols.length != tableSize)
			throw new IllegalArgumentException("invalid colour table length " + cols.length +
					"; fixed at " + tableSize);
		// The space is selected before the colours are shown, because the renderer converts
		// triplets using whichever space is selected at paint time.
		spaceSpin.setSelectedItem(space);
		
		showColours(cols);
	}
    
    /**
     * Get the colour space in use.
     * 
     * @return					The colour space.
     */
    Space getColourSpace() {
    	return (Space) spaceSpin.getSelectedItem();
    }
    
    /**
     * Get the current colour table.
     *
     * @return					The colour table, as an array of triplets.
     */
    float[][] getColourTable() {
    	return paletteModel.getColors();
    }

    
    /* ======================================================================
     * Modifications
     * ====================================================================== */
  
    /**
     * Add a colour to the table.
     */
    private void addColour() {
		// Only reachable when the Add action exists, which requires tableSize to be zero.
		assert tableSize == 0;
        
        // Figure out where to insert the new row.  We insert before
        // the first selected row; if none is selected, append.
        int[] sel = paletteTable.getSelectedRows();
        int nsel = sel.length;

        // Insert the new colour.
        if (nsel == 0)
        	paletteModel.add(new float[] { 0.5f, 0.5f, 0.5f });
        else
        	paletteModel.add(sel[0], new float[] { 0.5f, 0.5f, 0.5f });
        
        paletteModel.fireTableDataChanged();
        pack();
        updateRowHeights(paletteTable);
    }
  
    /**
     * Remove colours from the table.
     */
    private void remColours() {
		assert tableSize == 0;
    	
        int palSize = paletteModel.getRowCount();

        // Figure out what to remove, and make sure it's allowed.
        int[] sel = paletteTable.getSelectedRows();
        int nsel = sel.length;
        // At least one colour must remain: with 3 rows and 3 selected, 3 - 3 = 0 and the removal
        // is refused; with nothing selected one row is counted.
        if (palSize - (nsel == 0 ? 1 : nsel) <= 0) {
			parentApp.reportError("Can't remove all colours from the palette");
			return;
        }

        // If nothing is explicitly selected, remove the last row.
        if (nsel != 0)
        {
            // Remove from the end, so the indices remain valid.
            for (int i = nsel - 1; i >= 0; --i)
                paletteModel.removeRow(sel[i]);
        }
        else
            paletteModel.removeRow(palSize - 1);
          
        paletteModel.fireTableDataChanged();
        pack();
        updateRowHeights(paletteTable);
  }
  
    /**
     * Move the selected rows up in position.
     */
    private void moveUp() {
        
        // Get the list of selected row numbers.  Make sure at least one is
        // selected, and that the selection isn't the first table row.
        int[] sel = paletteTable.getSelectedRows();
        int nsel = sel.length;
        // Sorting makes sel[0] the topmost and sel[nsel - 1] the bottommost row, which the edge
        // checks below depend on.
        Arrays.sort(sel);
        if (nsel == 0) {
            parentApp.reportError("Must select colour(s) to move");
            return;
        }
        if (sel[0] == 0) {
            parentApp.reportError("First colour is already at top");
            return;
        }
        
        // Moving top-down lets each row step into a slot its predecessor has already vacated, so
        // adjacent selected rows keep their order.
        for (int i = 0; i < nsel; ++i)
            paletteModel.moveRow(sel[i], -1);
        
        paletteModel.fireTableDataChanged();
        // The selection is restored after the data change, which otherwise leaves it on the old
        // indices.
        setTableSelection(sel, -1);
        pack();
        updateRowHeights(paletteTable);
    }
    
    /**
     * Move the selected rows down in position.
     */
    private void moveDown() {
        int palSize = paletteModel.getRowCount();
        
        // Get the list of selected row numbers.  Make sure at least one is
        // selected, and that the selection isn't the last table row.
        int[] sel = paletteTable.getSelectedRows();
        int nsel = sel.length;
        Arrays.sort(sel);
        if (nsel == 0) {
            parentApp.reportError("Must select colour(s) to move");
            return;
        }
        // If the bottom-most selected row is already last, nothing moves, even if other selected
        // rows could.
        if (sel[nsel - 1] == palSize - 1) {
            parentApp.reportError("Last colour is already at bottom");
            return;
        }
        
        // Moving bottom-up for the same reason moveUp works top-down: each row moves into space
        // its successor has already left.
        for (int i = nsel - 1; i >= 0; --i)
            paletteModel.moveRow(sel[i], +1);
        
        paletteModel.fireTableDataChanged();
        setTableSelection(sel, 1);
        pack();
        updateRowHeights(paletteTable);
    }
    
    /**
     * If at least one row is selected, initiate a colour selection
     * from a screen pixel.  That is, let the user select a pixel from
     * some where on the screen, and set the selected colours from that.
     */
    private void pickColour() {
        int[] sel = paletteTable.getSelectedRows();
        if (sel.length < 1) {
			parentApp.reportError("Select at least one colour to replace");
			return;
        }
        
        // Open the mouse cursor window, and start following the mouse.
        dropperMouseWindow = new JWindow();
        // The window is only two pixels square and kept centred under the pointer, so the mouse
        // release lands on its panel and is caught by dropperHandler.
        dropperMouseWindow.setName(getName() + "-dropper");
        dropperMouseWindow.setSize(DROPPER_WIN_SIZE, DROPPER_WIN_SIZE);
        dropperMouseWindow.setVisible(true);
        dropperMouseWindow.setAlwaysOnTop(true);
        JPanel panel = new JPanel();
        dropperMouseWindow.setContentPane(panel);
        dropperMouseWindow.revalidate();
        panel.addMouseListener(dropperHandler);
        // Every 10 ms the window is repositioned under the pointer; once the handler nulls the
        // window the timer stops itself on its next tick.
        dropperTimer = new Timer(DROPPER_SAMPLE_RATE, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                if (dropperMouseWindow == null) {
                	dropperTimer.stop();
                	return;
                }
                
                // Follow around the mouse.
                Point p = MouseInfo.getPointerInfo().getLocation();
                int x = p.x - DROPPER_WIN_SIZE / 2;
                int y = p.y - DROPPER_WIN_SIZE / 2;
                dropperMouseWindow.setLocation(x, y);
            }
        });
        dropperTimer.start();
    }
    
    /**
     * Window edge in pixels; halved to centre it on the pointer.
     */
    private static final int DROPPER_WIN_SIZE = 2;
    /**
     * Timer delay in milliseconds.
     */
    private static final int DROPPER_SAMPLE_RATE = 10;
    
    /**
     * Respond to a mouse up in the dropper window.
     */
    private MouseAdapter dropperHandler = new MouseAdapter() {
        @Override
        public void mouseReleased(MouseEvent ev) {

            // Close the dropper window.
            dropperMouseWindow.setVisible(false);
            // The dropper window is removed before sampling so Robot reads the screen pixel rather
            // than the dropper window.
            dropperMouseWindow.dispose();
            dropperMouseWindow = null;
            dropperTimer.stop();
            
            // Get the colour of the pixel under the mouse cursor.
            Robot ro;
			try {
				ro = new Robot();
			} catch (AWTException e) {
				parentApp.reportException("Failed to create Robot", e);
				return;
			}
            Point p = ev.getLocationOnScreen();
            Color col = ro.getPixelColor(p.x, p.y);
            // The pixel is converted using the colour space selected at the moment of release.
            float[] hsq = colorToHsq(col);
            
            // Update the selected table fields with the colur.
            int[] sel = paletteTable.getSelectedRows();
            int nsel = sel.length;
            for (int i = nsel - 1; i >= 0; --i)
                paletteModel.setValueAt(hsq, sel[i], 1);
         
            paletteModel.fireTableDataChanged();
            pack();
            updateRowHeights(paletteTable);
        }
    };

    /* ======================================================================
     * Internals
     * ====================================================================== */
  
    /**
     * Display the given colours in the table. 
     * 
     * @param	cols		The new colours to display, as triplets.
     */
    private void showColours(float[][] cols) {
		// Same length rule setPalette enforces with an exception.
		assert tableSize == 0 || cols.length == tableSize;
        paletteModel.clear();
        paletteModel.setColors(cols);
        paletteModel.fireTableDataChanged();
        pack();
        updateRowHeights(paletteTable);
    }
  
    /**
     * Update the heights of all the rows of a table, according to
     * the content of that row.
     * 
     * @param	table		The table to update.
     */
    private void updateRowHeights(JTable table) {
        for (int row = 0; row < table.getRowCount(); row++) {
            int rowHeight = table.getRowHeight();
         
            // Only column 0's renderer is consulted for the height, yet the row height is never
            // set below the table's default.
            Component comp = table.prepareRenderer(table.getCellRenderer(row, 0), row, 0);
            rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
         
            table.setRowHeight(row, rowHeight);
        }
    }
  
    /**
     * Set the selection on the table to a list of rows, each with a
     * given offset.  This is used to do a move on the table
     * which "re-selects" the items moved at their new positions.
     * 
     * @param	rows	a list of rows; these will be the new selection.
     * @param	off		offset to apply to the rows given.
     */
    private void setTableSelection(int[] rows, int off) {
        ListSelectionModel lm = paletteTable.getSelectionModel();

        for (int i = 0; i < rows.length; ++i) {
            // With off -1, selections 2 and 5 become 1 and 4; the first row replaces the old
            // selection and the rest are added.
            int index = rows[i] + off;
            if (i == 0)
                lm.setSelectionInterval(index, index);
            else
                lm.addSelectionInterval(index, index);
        }
    }
  
    /**
     * Get an RGB colour from the colour space stored in this dialogue.
     * 
     * @param	col			The source colour.
     * @return				The corresponding RGB value.
     */
    private int hsqToRgb(float[] col) {
    	Space space = (Space) spaceSpin.getSelectedItem();
    	if (space == Space.HSV)
			return Color.HSBtoRGB(col[0], col[1], col[2]) & 0x00ffffff;
		else
			return Palette.HSLtoRGB(col[0], col[1], col[2]);
    }
  
    /**
     * Get a Color in the colour space stored in this dialogue.
     * 
     * @param	col			The source colour.
     * @return				The corresponding Color value.
     */
    private Color hsqToColor(float[] col) {
    	return new Color(hsqToRgb(col));
    }
  
    /**
     * Get the colour space values for a Color, in the space stored in
     * this dialogue.
     * 
     * @param	col			The Color.
     * @return				The corresponding colour space values.
     */
    private float[] colorToHsq(Color col) {
		// The alpha byte is stripped so rgbToHsq sees only the 24 colour bits.
		return rgbToHsq(col.getRGB() & 0x00ffffff);
    }
  
    /**
     * Get the colour space values for an RGB value, in the space stored in
     * this dialogue.
     * 
     * @param	rgb			The RGB value.
     * @return				The corresponding colour space values.
     */
    private float[] rgbToHsq(int rgb) {
    	Space space = (Space) spaceSpin.getSelectedItem();
    	if (space == Space.HSV) {
			int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = (rgb) & 0xff;
			return Color.RGBtoHSB(r, g, b, null);
    	} else {
    		return Palette.RGBtoHSL(rgb);
    	}
    }
  
    /**
     * Format colour space values ready for display.
     * 
     * @param	hsq			The colour space values.
     * @return				A string representation of the colour values.
     */
	static String formatHsq(float[] hsq) {
		return String.format("%.2f, %.2f, %.2f", hsq[0], hsq[1], hsq[2]);
	}

    @Override
	public void dispose() {
		// Make sure the dropper window goes away.
        if (dropperMouseWindow != null) {
            dropperMouseWindow.setVisible(false);
            dropperMouseWindow.dispose();
            dropperMouseWindow = null;
        }
        
        // Clean up the colour editor.
        if (colorEditor != null) {
        	colorEditor.dispose();
        	colorEditor = null;
        }
        
        super.dispose();
	}
  
    /**
     * Table model for our palette display.
     */
    private class DataModel extends AbstractTableModel {
        
    	void clear() {
        	rowLabels.clear();
        	rowValues.clear();
        	rowNames.clear();
    	}
    	
    	void add(float[] col) {
    		int index = rowLabels.size();
        	rowLabels.add(String.format("%3d", index));
        	rowValues.add(col);
        	rowNames.add(PaletteEditor.formatHsq(col));
    	}
    	
    	void add(int index, float[] col) {
    		if (index < 0 || index > rowLabels.size())
    			return;
        	// The label is generated from the insert position, so rows after it keep their old
        	// numbers until the table is reloaded.
        	rowLabels.add(index, String.format("%3d", index));
        	rowValues.add(index, col);
        	rowNames.add(index, PaletteEditor.formatHsq(col));
    	}
    	
    	void removeRow(int index) {
    		if (index < 0 || index >= rowLabels.size())
    			return;
    		rowLabels.remove(index);
    		rowValues.remove(index);
    		rowNames.remove(index);
    	}
    	
    	/**
    	 * Both the row and its destination must be in range, otherwise the call does nothing; the
    	 * label moves with the row, so index labels follow the colour.
    	 */
    	void moveRow(int index, int off) {
    		if (index < 0 || index >= rowLabels.size())
    			return;
    		if (index + off < 0 || index + off >= rowLabels.size())
    			return;
    		
    		String lab = rowLabels.remove(index);
        	rowLabels.add(index + off, lab);
    		float[] col = rowValues.remove(index);
        	rowValues.add(index + off, col);
    		String name = rowNames.remove(index);
        	rowNames.add(index + off, name);
    	}
    	
    	@Override
    	public int getColumnCount() {
    		return 3;
        }

    	@Override
    	public int getRowCount() {
    		return rowLabels.size();
    	}
        
    	/**
    	 * Set the colours held in this model.
    	 * 
    	 * @param	cols		The colour table, as an array of triplets.
    	 */
    	void setColors(float[][] cols) {
    		clear();
    		int n = cols.length;
    		for (int i = 0; i < n; ++i)
    			add(cols[i]);
    	}
    	
    	/**
    	 * Get the colours held in this model.
    	 *
    	 * @return					The colour table, as an array of triplets.
    	 */
    	float[][] getColors() {
    		int n = rowValues.size();
    		// The returned array holds the model's own triplet arrays, not copies.
    		float[][] cols = new float[n][];
    		for (int i = 0; i < n; ++i)
    			cols[i] = rowValues.get(i);
    		return cols;
    	}
        
        @Override
        public Object getValueAt(int row, int col) {
            switch (col) {
            case 0:
                return rowLabels.get(row);
            case 1:
                return rowValues.get(row);
            case 2:
                return rowNames.get(row);
            default:
                return null;
            }
        }

        @Override
		public boolean isCellEditable(int row, int col) {
        	if (col == 1)
        		return true;
			return false;
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
        	if (col != 1)
        		return;

            // Store the new value.
            float[] cv = (float[]) value;
			rowValues.set(row, cv);
	    	rowNames.set(row, PaletteEditor.formatHsq(cv));

			// Notify any UI components...
	        fireTableCellUpdated(row, col);
        }

		private static final long serialVersionUID = 1L;
        
        private ArrayList<String> rowLabels = new ArrayList<String>();
        private ArrayList<float[]> rowValues = new ArrayList<float[]>();
        private ArrayList<String> rowNames = new ArrayList<String>();
    }
    
    /**
     * Cell renderer for colours in the table.
     */
    private class ColorRenderer extends JLabel implements TableCellRenderer {
        public ColorRenderer() {
            setOpaque(true);
        }
        
        @Override
        public Component getTableCellRendererComponent(
                                                       JTable table, Object colorObj,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            float[] col = (float[]) colorObj;
            setBackground(hsqToColor(col));
            
            if (isSelected) {
                if (selectedBorder == null)
                    selectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
                                                                     table.getSelectionBackground());
                setBorder(selectedBorder);
            }
            else {
                if (unselectedBorder == null)
                    unselectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
                                                                       table.getBackground());
                setBorder(unselectedBorder);
            }

            setToolTipText(PaletteEditor.formatHsq(col));
            return(this);
        }
        
		private static final long serialVersionUID = 1L;
        
        private Border unselectedBorder = null;
        private Border selectedBorder = null;
    }
    
    /**
     * Cell editor for colours in the table.
     */
    private class ColorEditor extends AbstractCellEditor
		                                  implements TableCellEditor {

        public ColorEditor() {
    		button.addActionListener(buttonListener);
    		button.setBorderPainted(false);
    		colorChooser = new JColorChooser();
            colorChooser.setName("col-chooser");
    		colorChooser.setPreviewPanel(new ColorPreview(colorChooser));

    		// Make a dialogue with an RGB and a colour-space-specific chooser panel.
		    AbstractColorChooserPanel[] cpanels = colorChooser.getChooserPanels();
		    // Panels are picked by their position in the default chooser list; index 3 is shared
		    // by both sets as the RGB panel.
		    hsvPanels = new AbstractColorChooserPanel[] { cpanels[1], cpanels[3] };
		    hslPanels = new AbstractColorChooserPanel[] { cpanels[2], cpanels[3] };
    		
    		// The dialogue is modal, so setVisible in buttonListener blocks until the user closes
    		// it.
    		dialog = JColorChooser.createDialog(PaletteEditor.this, "Pick a Color",
    				true, colorChooser, dialogListener, null);
            dialog.setName("col-dialog");
    	}
    	
    	/**
         * Opens the colour dialogue when the edit button is pressed.
         */
		private ActionListener buttonListener = new ActionListener() {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
				// currentColor was set by getTableCellEditorComponent from the cell's triplet
				// before the button can be pressed.
				button.setBackground(currentColor);
	    		colorChooser.setColor(currentColor);
	        	Space space = (Space) spaceSpin.getSelectedItem();
	    		colorChooser.setChooserPanels(
	    				space == Space.HSV ? hsvPanels : hslPanels);
	    		dialog.setVisible(true);

	    		// Make the renderer reappear.
	    		fireEditingStopped();
	    	}
	    };

    	/**
         * Takes the chosen colour when the dialogue is confirmed.
         */
		private ActionListener dialogListener =  new ActionListener() {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		// Only invoked on OK, so cancelling leaves currentColor unchanged.
	    		currentColor = colorChooser.getColor();
			}
		};

    	@Override
    	public Object getCellEditorValue() {
    		int rgb = currentColor.getRGB();
    		// Converted through the currently selected space, matching how the renderer interprets
    		// the stored value.
    		return rgbToHsq(rgb);
    	}
    	
    	@Override
    	public Component getTableCellEditorComponent(
    			JTable table, Object value, boolean isSelected,
    			int row, int column) {
    		float[] col = (float[]) value;
    		currentColor = hsqToColor(col);
    		return (button);
    	}

    	/**
    	 * Dispose all the resources used by this editor.
    	 */
    	public void dispose() {
    		if (dialog != null) {
    			dialog.dispose();
    			dialog = null;
    		}
    	}

		private static final long serialVersionUID = 1L;
        
        /**
         * Chooser panels suitable to the HSV and HSL colour spaces.
         */
        private final AbstractColorChooserPanel[] hsvPanels, hslPanels;
        
		private Color currentColor;
		private JButton button = new JButton("Edit");
		private JColorChooser colorChooser;
		private JDialog dialog;
    }
    
    /**
     * Colour preview for the colour chooser.
     */
    private class ColorPreview extends JLabel implements ChangeListener {
    	
	    private ColorPreview(JColorChooser c) {
            int dpi = UiConfig.getDpi();
	    	setPreferredSize(new Dimension(dpi, dpi/2));
	    	chooser = c;
	    	// Keeps the preview swatch in step with every change made in the chooser.
	    	chooser.getSelectionModel().addChangeListener(this);
	    	setOpaque(true);
	    	setColor(chooser.getColor());
	    }
	    
	    /**
         * Implements the ChangeListener interface.
         */
	    @Override
	    public void stateChanged(ChangeEvent e)	{
	    	setColor(chooser.getColor());
	    }

	    private void setColor(Color col) {
	    	setBackground(col);
	    }
	    
		private static final long serialVersionUID = 1L;
		
		private final JColorChooser chooser;
    }
  
    /* ======================================================================
     * Data
     * ====================================================================== */
  
	private static final long serialVersionUID = 1L;
    
    /**
     * The parent application object.
     */
    private final FracTest parentApp;
    
    /**
     * The size of the table, if fixed.  Zero means unlimited.
     */
    private final int tableSize;

    /**
     * Application actions etc.
     */
    private Action fileClose = null;
    private Action pickColour = null;
    private Action palPlus = null;
    private Action palMinus = null;
    private Action palUp = null;
    private Action palDown = null;
    
    /**
     * Colour space selector.
     */
    private JComboBox<Space> spaceSpin = null;
    
    /**
     * Table for the palette data display.
     */
    private DataModel paletteModel;
    private JTable paletteTable;
    private JWindow dropperMouseWindow;
    private Timer dropperTimer;
    
    /**
     * The colour editor used in the colour table.
     */
    private ColorEditor colorEditor;
}
