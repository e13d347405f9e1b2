package org.evmelin.fractest.history;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.evmelin.fractest.AppException;
import org.evmelin.fractest.Calculator;
import org.evmelin.fractest.Files;
import org.evmelin.fractest.FracTest;
import org.evmelin.fractest.UserException;
import org.evmelin.fractest.ViewData;
import org.evmelin.swing.app.Session;
import org.evmelin.utils.CyclicBuffer;

/**
 * Implementation of the 'history' function of the program. Most of the
 * logic of history is implemented here.
 * 
 */
public class History extends AbstractTableModel
{

										// ******************************************************************
										// Public classes
										// ******************************************************************

    /**
     * Interface for listeners for history update events.
     * 
     */
    public interface Listener
    {
		/**
		 * Called when the current history entry has changed.
		 * 
		 * @param	curr
		 *			View data for the current history entry.
		 */
		default void current(ViewData curr) {};
	}


										// ******************************************************************
										// Public methods
										// ******************************************************************

    /**
     * Create a new History.
     * 
     * @param	app
     * 			The parent FracTest application related to this
     * 			History object.
     * @param	length
     * 			The length of the history we will maintain.
     * @throws	AppException
     * 			Failed to set up the History.  The message may
     * 			be displayed to the user.
     */
    public History(FracTest app, int length)
		throws AppException
	{
		currentSession = app.getCurrentSession();
		
		historyLength = length;
		// The buffer holds at most length entries; adding to a full buffer hands back the evicted
		// oldest entry, which add() relies on to delete its file.
		historyList = new CyclicBuffer<ViewData>(length);
		historyIndex = 0;
		historyListeners = new ArrayList<Listener>(6);
		
		// Get the previous history, if any.
		loadHistory();
	}
	
	
    /**
     * Add a listener for history changes.  The listener's current()
     * method will be called at once.
     * 
     * @param	l
     * 			Listener to add.
     */
	public void addListener(Listener l) {
		historyListeners.add(l);
		// The new listener is told the current entry at once, which is null when the history is
		// empty.
		l.current(getCurrent());
	}


    /**
     * Remove a listener for history changes.
     * 
     * @param	l
     * 			Listener to remove.
     */
	public void removeListener(Listener l) {
		historyListeners.remove(l);
	}
	
	
	
	/**
	 * (Re)load the history file.
	 * 
     * @throws	AppException
     * 			Failed to load the history.  The message may
     * 			be displayed to the user.
	 */
	private void loadHistory()
  		throws AppException
	{
		// Collect the files of the current history.
		List<File> removed = new ArrayList<File>();
		// This list of files held before the reload is filled but never read afterwards.
		for (int i = 0; i < historyList.size(); ++i) {
			removed.add(historyList.get(i).getHistoryFile());
		}
		
		// Clear the current history.
		historyList.clear();
		// After a reload the pointer is on entry 0, the most recent view.
		historyIndex = 0;

		// Get a list of the history files which currently exist,
		// sorted in order of increasing id.  Trim extra ones off
		// the start, i.e. with the erliest id.  Re-load all views
		// from those files.
		File[] files;
		try {
			files = currentSession.listSequentialFiles("history");
		} catch (IOException e) {
			throw new AppException("can't load history: " + e.getMessage(), e);
		}
		
		int nf = files.length;
		// Files come sorted by increasing id, so the excess ones at the start are the oldest. With
		// 25 files and a length of 20, files 0 to 4 are deleted and 5 to 24 are loaded.
		int excess = Math.max(nf - historyLength, 0);
		for (int i = 0; i < excess; ++i)
			files[i].delete();
		
		List<File> added = new ArrayList<File>();
		for (int i = excess; i < files.length; ++i) {
			File path = files[i];
			try {
				ViewData view = Files.loadView(path);
				view.setHistoryFile(path);
				// Each load is added at position 0, so after the loop the last file loaded, the
				// one with the highest id, is at position 0.
				historyList.add(view);
				added.add(path);
			} catch (UserException e) {
				// An unreadable file is reported on the console and deleted, so it is not retried
				// on the next load.
				System.out.printf("can't load history file %s: %s -- deleted\n",
							 path.getName(), e.getMessage());
				path.delete();
				continue;
			}
		}
		historyUpdated();
	}
	
	
    /**
     * Return true if the history is currently empty.
     * 
     * @return		True if there is no history.
     */
    public boolean isEmpty() {
    	return historyList.isEmpty();
    }
    
    
    /**
     * Return the current size of the history.
     * 
     * @return		The number of entries in the history.
     */
    public int size() {
    	return historyList.size();
    }
    

    /**
     * Return true if there is a previous history entry to navigate to.
     * 
     * @return		True if there is a history entry after the current
     * 				one.
     */
    public boolean hasPrev() {
    	// Index 0 is the newest entry, so going back in time means a larger index.
    	if (size() > 0 && historyIndex + 1 < size())
    		return true;
    	else
    		return false;
    }
    
    
    /**
     * Return true if there is a next history entry to navigate to.
     * 
     * @return		True if there is a history entry before the current
     * 				one.
     */
    public boolean hasNext() {
    	// Going forward in time means a smaller index, down to 0.
    	if (size() > 0 && historyIndex - 1 >= 0)
    		return true;
    	else
    		return false;
    }
    
    
    /**
     * Move back to the first (furthest back) history entry.
     * 
     * @return		The new current entry, or null if no history.
     */
    public ViewData goFirst() {
    	// The oldest entry is at size() - 1; with no history this is -1 and setIndex returns null.
    	return setIndex(size() - 1);
	}
    
    
    /**
     * Move back one history entry.
     * 
     * @return		The new current entry, or null if hit beginning
     * 				of history.
     */
    public ViewData goBack() {
    	return setIndex(historyIndex + 1);
	}
    
    
    /**
     * Move forward one history entry.
     * 
     * @return		The new current entry, or null if hit end
     * 				of history.
     */
    public ViewData goNext() {
    	return setIndex(historyIndex - 1);
	}
    
    
    /**
     * Move forward to the end of the history list and set the
     * current view to that history entry.
     * 
     * @return		The new current entry, or null if no history.
     */
    public ViewData goLast() {
    	return setIndex(0);
	}
    
    
    /**
     * Move to an absolute point in the history.
     * 
     * @param	index
     * 			The index to go to.
     * @return	The history entry, or null if out of range or no history.
     */
    public ViewData go(int index) {
    	return setIndex(index);
	}
    
    
    /**
     * Move forward or backwards in the history and set the
     * current view to that history entry.
     * 
     * @param   next
     *          New index to select.
     * @return	The new current entry, or null if out of range.
     */
    private ViewData setIndex(int next) {
    	// An out-of-range target leaves the index unchanged and notifies nobody.
    	ViewData ni = getItem(next);
    	if (ni == null)
    		return null;

    	int prev = historyIndex;
    	historyIndex = next;
    	// Both the old and the new pointer rows are repainted so their highlight borders change.
    	pointerMoved(prev, historyIndex);
    	// Listeners are walked over a copy, so a listener may add or remove listeners during the
    	// callback.
    	for (Listener l : historyListeners.toArray(new Listener[historyListeners.size()]))
    		l.current(ni);
    	
    	return ni;
	}
    
    
    /**
     * Get the index of the current history entry.
     * 
     * @return		The index of the selected entry, or -1 if there
     * 				is no current entry.
     */
	public int getCurrentIndex() {
		// With no entries, historyIndex still holds 0, so emptiness is checked here to give -1.
		if (historyList.isEmpty())
			return -1;
		
		return historyIndex;
	}



    /**
     * Get the history item at the given index, or null if the index is
     * out of range.  The zeroth item is the most recent (current)
     * entry, and the items numbered upwards are further back in the
     * history.
     * 
     * @param	index
     * 			The index of the desired entry.
     * @return	The history entry, or null if out of range.
     */
    public ViewData getItem(int index) {
    	if (index < 0 || index >= historyList.size())
    		return null;
    	else
    		return historyList.get(index);
    }
    

    /**
     * Get the current view in the history.
     * 
     * @return		The current history view, or null if no history.
     */
    public ViewData getCurrent() {
    	if (historyList.isEmpty())
    		return null;
    	else
    		return historyList.get(historyIndex);
    }
    

    /**
     * Add the current view to the history.  This method has the
     * side-effect of setting the history file set in the view.
     * 
     * @param	view
     * 			The new view.
     * @param	image
     * 			The rendering produced by the new view.  If this
     * 			is null, a blank (solid blue) thumbnail will
     * 			be used.
     * @param	state
     * 			Computation state for the new view.
     * @return	The history file created.
     */
    public File add(ViewData view, BufferedImage image, Calculator.CompState state)
    	throws AppException
	{
		File removed = null;
    	try {
    		// First save the history to a file.
        	File file = currentSession.createSequentialFile("history", "png", 0);
			view.setHistoryFile(file);
			
			int prev = historyIndex;
			saveView(file, view, image, state);

			// A non-null return means the buffer was full and the oldest entry was evicted.
			ViewData old = historyList.add(view);
			// A new entry always becomes the current one, whatever entry was current before.
			historyIndex = 0;
			ViewData nextItem = getItem(historyIndex);

	    	// prev was counted before the insert, so this row number may now point at a different
	    	// entry than the one that held the pointer.
	    	pointerMoved(prev, historyIndex);
	    	for (Listener l : historyListeners.toArray(new Listener[historyListeners.size()]))
	    		l.current(nextItem);

	    	if (old != null) {
				removed = old.getHistoryFile();
				if (removed != null) {
					// The evicted entry's file is deleted so the stored files stay within the
					// history length.
					removed.delete();
				}
			}
			// Row 0 is the newly inserted entry; when an entry was evicted, the row deleted is the
			// one past the end of the list, here size(), which was the old last row.
			rowInsDel(0, old == null ? -1 : historyList.size());
			
			return file;
    	} catch (Exception e) {
			// Any failure, including the save wrapped in saveView, is reported as one
			// AppException.
			throw new AppException("can't create history entry: " + e.getMessage(), e);
		}
	}
    

    /**
     * Update the current view in the history.  The history position
     * should be at the end of the history.
     * 
     * @param	view
     * 			The view to be updated.
     * @param	image
     * 			The rendering produced by the new view.  If this
     * 			is null, a blank (solid blue) thumbnail will
     * 			be used.
     * @param	state
     * 			Computation state for the new view.
     */
    public void update(ViewData view, BufferedImage image, Calculator.CompState state)
		throws AppException
	{
		if (historyList.isEmpty())
			throw new AppException("can't update history without a current entry");
		File histFile = view.getHistoryFile();
    	if (histFile == null)
			throw new AppException("given view has no history file");

		// Locate the given view by its history file.
    	int n = historyList.size();
    	ViewData existing = null;
    	int index;
    	// Entries are matched by history file, not by object identity, so a changed copy of a view
    	// replaces the stored one.
    	for (index = 0; index < n; ++index) {
    		ViewData item = historyList.get(index);
    		File ifile = item.getHistoryFile();
			if (ifile == null || !ifile.equals(histFile))
    			continue;

    		existing = item;
    		// The list is changed before the file is rewritten, so if the save fails the list
    		// already holds the new view.
    		historyList.set(index, view);
    		break;
    	}

    	// If we didn't find it, something is wrong.
    	if (existing == null)
			return;
		
		// The new view has the same history file.
    	view.setHistoryFile(histFile);
    	
		try {
			saveView(histFile, view, image, state);
		} catch (Exception e) {
			throw new AppException("can't create history entry: " + e.getMessage(), e);
		}
		
		itemUpdated(index);
    }
    

    /**
     * Save a view to a file as a history entry.
     * 
     * @param	file
     * 			The association history file to save to.
     * @param	view
     * 			The view to be saved.
     * @param	image
     * 			The rendering produced by the new view.  If this
     * 			is null, a blank (solid blue) thumbnail will
     * 			be used.
     * @param	state
     * 			Computation state for the new view.
     */
    private void saveView(File file, ViewData view, BufferedImage image,
    					  Calculator.CompState state)
		throws AppException
	{
		try {
			// If we weren't supplied a thumbnail, build an
			// image full of blue.
			if (image == null) {
				ViewData.ImageSize size = view.getImageSize();
				// The blank thumbnail takes the view's image size, so it has the same dimensions a
				// real rendering would.
				image = new BufferedImage(size.width, size.height,
										  BufferedImage.TYPE_INT_RGB);
				Graphics g = image.getGraphics();
				g.setColor(Color.BLUE);
				g.fillRect(0, 0, size.width, size.height);
				g.dispose();
			}

			Files.saveFile(file, view, image, state);
		} catch (Exception e) {
			throw new AppException("can't save history entry: " + e.getMessage(), e);
		}
    }
    

    /**
     * Get the number of rows in this table.
     * @return          Number of rows.
     */
    @Override
    public int getRowCount() {
    	return historyList.size();
    }
    
    
    /**
     * Get the number of columns in this table.
     * @return          Number of columns.
     */
    @Override
    public int getColumnCount() {
    	// Column 0 is the selection checkbox, 1 the history file shown as a thumbnail, 2 the view
    	// data.
    	return 3;
    }
    
    
    /**
     * Get the class of values in a column.
     * @param	col     Column to query.
     * @return          Column class.
     */
    @Override
    public Class<?> getColumnClass(int col) {
    	switch (col) {
    	case 0:
    		return Boolean.class;
    	case 1:
    		return File.class;
    	case 2:
    		return ViewData.class;
    	default:
    		// Only columns 0 to 2 exist, matching getColumnCount().
    		throw new IndexOutOfBoundsException("get class of column " + col + " of " + getColumnCount());
    	}
    }
    
    
    /**
     * Get a value in this table.
     * @param	row     Row to query.
     * @param	col     Column to query.
     * @return          Value stored at the given location.
     */
    @Override
    public Object getValueAt(int row, int col) {
    	switch (col) {
    	case 0:
    		return historyList.isSelected(row);
    	case 1:
    		return historyList.get(row).getHistoryFile();
    	case 2:
    		return historyList.get(row);
    	default:
    		throw new IndexOutOfBoundsException("get value of column " + col + " of " + getColumnCount());
    	}
    }
    
    
    /**
     * Get the list of history entries.
     * 
     * @return		The list of history.
     * 				At position 0 is the most recent entry.
     */
    public List<ViewData> getAll() {
    	return historyList.getAll();
    }
    
    
    /**
     * Get the list of selected history entries.
     * 
     * @return		The list of history entries which are selected.
     * 				At position 0 is the most recent entry.
     */
    public List<ViewData> getSelected() {
    	return historyList.getSelected();
    }
    
    
    /**
     * Indicate whether a table cell is editable.  Only Boolean
     * columns are editable.
     * @param	row     Row of the cell to get.
     * @param	col     Column of the cell to get.
     * @return          True if the cell is editable.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
    	if (col == 0)
    		return true;
    	else
    		return false;
    }
    
    
    /**
     * Set a value in this table.  Only Boolean columns are editable.
     * @param	value   Value to set.
     * @param	row     Row to store to.
     * @param	col     Column to store to.
     */
    @Override
    public void setValueAt(Object value, int row, int col) {
    	if (col != 0)
    		throw new IndexOutOfBoundsException("set value of column " + col);
    	
    	// Only Boolean values are accepted, since column 0 is a Boolean checkbox; a null value
    	// fails here with a NullPointerException while building the message.
    	if (!(value instanceof Boolean))
    		throw new IllegalArgumentException("set non-Boolean value " + value.getClass().getName());

    	historyList.setSelected(row, (Boolean) value);
    	fireTableCellUpdated(row, col);
    }
    
    
    /**
     * Set all cells in the first (Boolean) column to the given state.
     * 
     * @param	sel		Value to set for the cells.
     */
    public void setAllSelected(boolean sel) {
    	historyList.setAllSelected(sel);
    	// With an empty history this fires an update for rows 0 to -1.
    	fireTableRowsUpdated(0, historyList.size() - 1);
    }
    

										// ******************************************************************
										// Private methods
										// ******************************************************************

    /**
     * Notify listeners that a certain item has been updated.
     * 
     * @param	index		Index of the row which changed.
     */
    private void itemUpdated(int index) {
    	fireTableRowsUpdated(index, index);
    }
    
    
    /**
     * Notify listeners that the pointer has moved.
     * 
     * @param	prev		Index of the old pointer row.
     * @param	curr		Index of the new pointer row.
     */
    private void pointerMoved(int prev, int curr) {
    	// The new row is notified before the old one; when both are the same row it is notified
    	// twice.
    	itemUpdated(curr);
    	itemUpdated(prev);
    }
    
    
    /**
     * Notify listeners that the history has been updated in some
     * arbitrary way, e.g. after a load.
     */
    private void historyUpdated() {
    	fireTableDataChanged();
    }
    
    
    /**
     * Notify listeners that a row was inserted or deleted.
     * 
     * @param	inserted	Index of the inserted row.
     * @param	deleted		Index of the deleted row, or -1 if
     * 						no row was deleted.
     */
    private void rowInsDel(int inserted, int deleted) {
    	fireTableRowsInserted(inserted, inserted);
    	
    	// A deleted index of -1 means no row was removed.
    	if (deleted >= 0)
    		fireTableRowsDeleted(deleted, deleted);
    }


										// ******************************************************************
										// Class data
										// ******************************************************************

	private static final long serialVersionUID = 1L;

    
										// ******************************************************************
										// Instance data
										// ******************************************************************

	/**
	 * This object's session in which files are locaed.
	 */
	private final Session currentSession;

	
    /**
     * The length of the history to maintain.  History may be shorter
     * than this if fewer changes have been made to the fractal view.
     */
	private final int historyLength;
	
	/**
	 * Storage for the history list.  The most recent entry is at
	 * position 0, and the entries go back in time towards the end.
	 */
	private final CyclicBuffer<ViewData> historyList;

	/**
	 * Index in the history of the current view.
	 */
	private int historyIndex;
	
	/**
	 * List of listeners for history updates.
	 */
	private final ArrayList<Listener> historyListeners;
	
}
