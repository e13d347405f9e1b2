/*
 * Shows one point's analysis results as a two-column table of label and value rows inside a
 * dialog. The constructor builds the close action, the tool bar and the scrolling table, then
 * packs the dialog before sizing the columns. Each windowOpen call rebuilds the rows in the shared
 * model, refreshes the table, fits the row heights and shows the dialog. Closing only hides it, so
 * the same dialog, model and table are reused for the next point.
 */
package org.evmelin.fractest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * A dialog which shows the analysis results for a single point.
 */
public class PointWindow
	extends JDialog
{

    // ******************************************************************** 
	// Constructor.
    // ******************************************************************** 

	/**
	 * Construct the point analysis dialog.
	 * 
	 * @param	app			The application.
	 */
    public PointWindow(FracTest app) {
    	super(app, "FracTest Point Analysis");
		parentApp = app;
		
		// The model must exist before makeDataPanel, because the JTable is built on it there.
		dataTableModel = new DataModel();

		// fileClose must be created before makeToolBar adds it to the tool bar.
		makeActions();
		setIconImage(app.getAppIcon("fractest").getImage());

		Container pane = getContentPane();
		pane.add(makeToolBar(), BorderLayout.NORTH);
		pane.add(makeDataPanel(), BorderLayout.CENTER);

		// pack makes the dialog displayable, so table.getGraphics() in setColSize has a context to
		// measure fonts with; column sizing must stay after this call.
		pack();
		setLocationRelativeTo(app);

		// Each column's preferred width is the pixel width of its sample text in the table font,
		// so the second column is made wide enough for a long run of digits.
		setColSize(dataTable, 0, "Cycle Start 000");
		setColSize(dataTable, 1,
			       "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000");
	}
	
	
	// ******************************************************************** 
	// UI Setup.
    // ******************************************************************** 

    /**
     * Create the actions used throughout the UI.
     */
    private void makeActions() {
        // UiAction is an inner class of FracTest, so it is created through the application
        // instance; it runs windowClose when triggered.
        fileClose = parentApp.new UiAction("Close", "Close this window",
        									KeyEvent.VK_C, "fileclose",
        									this::windowClose);
    }
        
    /**
     * Make the window tool bar.
     */
    private JToolBar makeToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		
        toolBar.add(fileClose);
   		
		return toolBar;
    }
    
    /**
     * Make the data display panel.
     */
    private JPanel makeDataPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        int pad = UiConfig.getPanelPad();
        Border opad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
        // The nested borders give, on every side, an empty pad, a rounded blue line pad thick, and
        // another empty pad, for a total inset of three pads.
        Border ipad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
        Border line =
        		BorderFactory.createLineBorder(Color.BLUE, pad, true);
        Border out = BorderFactory.createCompoundBorder(opad, line);
        panel.setBorder(BorderFactory.createCompoundBorder(out, ipad));
        
        dataTable = new JTable(dataTableModel);
        
        JScrollPane scrollpane = new JScrollPane(dataTable);
        scrollpane.setVerticalScrollBarPolicy(
        		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        panel.add(scrollpane);
        
        int dpi = UiConfig.getDpi();
        // Sized as 5 by 3 inches at the screen resolution; for example, 96 dpi gives 480 by 288
        // px.
        panel.setPreferredSize(new Dimension(dpi * 5, dpi * 3));
        
        return panel;
    }
    
	/**
	 * Set a column's preferred width to fit the given sample text.
	 */
	private void setColSize(JTable table, int ci, String txt) {
	     TableColumn col = table.getColumnModel().getColumn(ci);

	     Font tf = table.getFont();
	     FontMetrics fm = table.getGraphics().getFontMetrics(tf);
	     int len = fm.stringWidth(txt);
	     col.setPreferredWidth(len);
	}

    
    // ******************************************************************** 
	// Public Methods.
    // ******************************************************************** 

	/**
	 * Show the dialog for a set of point data.
	 */
	public void windowOpen(ViewData view, Analyser.PointData data) {
		showResults(data);
	}

	
    // ******************************************************************** 
	// Private Methods.
    // ******************************************************************** 

	/**
	 * Close this window.
	 */
	private void windowClose() {
		// Hides rather than disposes, so the dialog keeps its layout and table for later calls.
		setVisible(false);
	}
	
	
	/**
	 * Show the results of the analysis.
	 */
	private void showResults(Analyser.PointData data) {
		// Without clearing, rows from the previously shown point would stay in the table.
		dataTableModel.clear();
		
		dataTableModel.add("Disposition", data.isInside ? "Inside" : "Outside");
		dataTableModel.add("Iterations", Integer.toString(data.iterations));

		if (data.cycleData != null) {
			int len = data.cycleData.size();
			dataTableModel.add("Cycle", Integer.toString(len));
			dataTableModel.add("Cycle start", Integer.toString(data.cycleStart));
			// Row labels are absolute iteration indices, indented four spaces; cycleStart 10 with
			// three entries gives rows labelled 10, 11 and 12.
			for (int i = 0; i < len; ++i) {
				int index = data.cycleStart + i;
				dataTableModel.add(new StringBuilder().append("    ").append(index).toString(),
								   data.cycleData.get(i).toString());
			}
		} else
			dataTableModel.add("Cycle", "none detected");
		
		// The model's add and clear fire no events, so the table only sees the new rows after this
		// call.
		dataTableModel.fireTableDataChanged();
		// Must follow the data change, since the renderers are measured against the new contents.
		updateRowHeights(dataTable);
		setVisible(true);
	}

	
	/**
	 * Grow each row's height to fit its rendered first-column content.
	 */
	private void updateRowHeights(JTable table) {
		for (int row = 0; row < table.getRowCount(); row++) {
			// Starts from the table's default row height and only grows it; only the first
			// column's renderer is measured.
			int rowHeight = table.getRowHeight();

			Component comp = table.prepareRenderer(table.getCellRenderer(row, 0), row, 0);
			rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);

		    table.setRowHeight(row, rowHeight);
	    }
	}
	
    
	// ******************************************************************** 
	// Private Classes.
    // ******************************************************************** 

    /**
     * Table model holding label/value rows for the point data.
     */
    private class DataModel
		extends AbstractTableModel
	{

		/**
		 * Two parallel lists, kept the same length by add and clear; row i is rowLabels[i] paired
		 * with rowValues[i].
		 */
		void clear() {
			rowLabels.clear();
			rowValues.clear();
		}
		
		void add(String label, String value) {
			rowLabels.add(label);
			rowValues.add(value);
		}
		
		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			return rowLabels.size();
		}
		
		@Override
		public Object getValueAt(int row, int col) {
			// Column 0 gives the label and column 1 the value; with a column count of 2, the null
			// branch is not reached by the table.
			if (col == 0)
				return rowLabels.get(row);
			else if (col == 1)
				return rowValues.get(row);
			else
				return null;
		}
		
		private ArrayList<String> rowLabels = new ArrayList<String>();
		private ArrayList<String> rowValues = new ArrayList<String>();

		private static final long serialVersionUID = -3353318724377416996L;
	}


    // ******************************************************************** 
	// Private Data.
    // ******************************************************************** 
	
	private static final long serialVersionUID = -8860138748441090152L;
	
	// Reference to the overall application.
    private final FracTest parentApp;

    // Table model holding the displayed point data.
    private final DataModel dataTableModel;
	
	// Action for File -> Close.
	private Action fileClose = null;

	/**
	 * Assigned in makeDataPanel and stays null until then.
	 */
	private JTable dataTable;
	
}
