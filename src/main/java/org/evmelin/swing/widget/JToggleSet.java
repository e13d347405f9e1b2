package org.evmelin.swing.widget;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * This widget shows a set of options represented as buttons of several
 * alternatives.  Multiple options may be selected.  Optionally, a
 * default value may be specified -- in that case, at least one option
 * will be set at any time.
 */
public class JToggleSet<E>
    extends JPanel
{

    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //
    
	private static final long serialVersionUID = -7239279547208796657L;


    // ******************************************************************** //
    // Constructor.
    // ******************************************************************** //

    /**
     * Create a toggle group with the given list of items.  The array must
     * have at least one item.
     * 
     * @param	items		The array of items the user can choose from.
     * 						The order given is the order they will be 
     * 						displayed in.
     * @throws	IllegalArgumentException
     * 						The items array is empty.
     */
    public JToggleSet(E[] items)
    	throws IllegalArgumentException 
    {
    	// With no default, the selection may become empty.
    	this(items, null);
    }

    
    /**
     * Create a toggle group with the given list of items.  The array must
     * have at least one item.
     * 
     * @param	items		The array of items the user can choose from.
     * 						The order given is the order they will be 
     * 						displayed in.
     * @param	dfl			The default item.  This must be one of the
     * 						ones in the items array, or null.
     * @throws	IllegalArgumentException
     * 						The items array is empty, or the default item
     * 						is invalid.
     */
    public JToggleSet(E[] items, E dfl)
    	throws IllegalArgumentException 
    {
        // A null array fails here with a NullPointerException before this check; an empty one
        // throws IllegalArgumentException.
        if (items.length == 0)
            throw new IllegalArgumentException("must have at least one button"); //$NON-NLS-1$
        // This must be set before findItem is called for the default below, because findItem only
        // searches dataItems.
        dataItems = items;
        buttonSet = new JToggleButton[items.length];

        // Set up the default.  Don't set it yet, because we're not yet
        // set up.
        if (dfl == null)
        	defaultIndex = -1;
        else
        {
        	defaultIndex = findItem(dfl);
        	// An invalid default is rejected before any button is built.
        	if (defaultIndex < 0)
        		throw new IllegalArgumentException("default item is invalid"); //$NON-NLS-1$
        }
        
        gridbag = new GridBagLayout();
        setLayout(gridbag);
        constr = new GridBagConstraints();
        constr.weightx = 1.0;
		constr.weighty = 1.0;
		constr.anchor = GridBagConstraints.NORTHWEST;
		constr.fill = GridBagConstraints.HORIZONTAL;
        for (int i = 0; i < items.length; ++i) 
        {
        	final int index = i;
            // No ButtonGroup is used, so each button toggles independently of the others.
            final JToggleButton button = new JColToggle(items[i].toString());
            buttonSet[index] = button;
    		constr.gridx = index;
    		constr.gridy = 0;
            add(button, constr);
            
            // Set up the handler to be called when a button is pressed.
            button.addActionListener(new ActionListener() 
            {
                @Override
                public void actionPerformed(ActionEvent arg0) 
                {
                    if (!isEditable)
                        return;
                    // By the time this runs, the button's selected state has already flipped, so
                    // buttonClicked counts the new state.
                    buttonClicked(index);
                }
            });
        }

        // If there's a default, make sure it's set.
        if (defaultIndex >= 0)
            setSelected(defaultIndex, true);
    }
    
    
    // ******************************************************************** //
    // Enable / Disable.
    // ******************************************************************** //
    
    /**
     * Enable or disable this widget.  If disabled, the user can't change
     * the widget's settings.
     * 
     * @param	enabled		true to enable the widget, false to disable.
     */
    @Override
    public void
    setEnabled(boolean enabled)
    {
    	// Disabling the panel alone leaves child buttons clickable, so each button is disabled
    	// too.
    	super.setEnabled(enabled);
        isEditable = enabled;
        for (int i = 0; i < buttonSet.length; ++i)
            buttonSet[i].setEnabled(isEditable);
    }
    
    
    // ******************************************************************** //
    // Event Handling.
    // ******************************************************************** //
    
    /**
     * Register a listener to be notified when the user presses one of the
     * buttons.
     * 
     * @param	listener   The listener to be added.  It will receive an
     *            			ActionEvent notification when the user clicks a button.
     */
    public void
    addActionListener(ActionListener listener)
    {
    	// The same listener added twice is called twice per click.
    	actionListeners.add(listener);
    }


    // ******************************************************************** //
    // Data Access.
    // ******************************************************************** //
    
    /**
     * Get the selection status of the given item.
     * 
     * @param   item Which button to get.
     * @return				True iff the item is selected.
     * @throws	IllegalArgumentException
     * 					Invalid item.
     */
    public boolean
    isSelected(E item)
    	throws	IllegalArgumentException
    {
        // An unknown item gives -1, which isSelected(int) rejects with IllegalArgumentException.
        return isSelected(findItem(item));
    }
    
    
    /**
     * Get the selection status of the given item.
     * 
     * @param   index	Which button to get: position in the data set.
     * @return			True iff the item is selected.
     * @throws	IllegalArgumentException
     * 					Invalid index.
     */
    public boolean
    isSelected(int index)
		throws	IllegalArgumentException
    {
    	if (index < 0 || index >= buttonSet.length)
			throw new IllegalArgumentException("item not in button set"); //$NON-NLS-1$
		return buttonSet[index].isSelected(); 
    }
    
    
    /**
     * Get the number of currently selected items.
     * 
     * @return			The number of selected items.
     */
    public int
    getNumSelected()
    {
    	int count = 0;
        for (int i = 0; i < dataItems.length; ++i)
            if (buttonSet[i].isSelected())
                ++count;
        return count;
    }
    
    
    /**
     * Get the currently selected items.
     * 
     * @return			The set of items which are currently selected.
     */
    public Set<E>
    getSelectedItems()
    {
    	// A new set is built on each call, so changing it does not affect the widget. Equal items
    	// collapse, so its size can be smaller than getNumSelected.
    	HashSet<E> set = new HashSet<E>();
        for (int i = 0; i < dataItems.length; ++i)
            if (buttonSet[i].isSelected())
            	set.add(dataItems[i]);
        return set;
    }
    
    
    /**
     * Set the selection status of the given item.
     * 
     * @param	item		Which item to set.
     * @param	selected	Whether to select the item.
     * @throws	IllegalArgumentException
     * 					Invalid item.
     */
    public void
    setSelected(E item, boolean selected)
    	throws	IllegalArgumentException
    {
        // An unknown item gives -1 and is rejected by the index check.
        setSelected(findItem(item), selected);
    }
    
    
    /**
     * Set the selection status of the given item.
     * 
     * @param	index		Which button to set: position in the data set.
     * @param	selected	Whether to select the button.
     * @throws	IllegalArgumentException
     * 					Invalid index.
     */
    public void
    setSelected(int index, boolean selected)
		throws	IllegalArgumentException
    {
    	if (index < 0 || index >= buttonSet.length)
			throw new IllegalArgumentException("item not in button set"); //$NON-NLS-1$
		// Selecting in code fires no ActionEvent, so listeners are not notified.
		buttonSet[index].setSelected(selected);
        // Clearing the last selected item reselects the default. For example, with default 2 and
        // only item 0 selected, setSelected(0, false) leaves item 2 selected. The nested call
        // stops at once because the count is then 1.
        checkMinSelection();
    }
    
    
    /**
     * Set the currently selected items.  If there's a default item, and
     * no items in the set are selected, the default is set.
     * 
     * @param	items 	The set of items which are to be selected.
     */
    public void
    setSelectedItems(Set<E> items)
    {
    	// Everything is cleared first, so items absent from the set end up unselected.
    	for (int i = 0; i < buttonSet.length; ++i)
			buttonSet[i].setSelected(false); 
        for (E item : items)
        {
        	// Items not in the array are skipped silently here, unlike setSelected(E, boolean),
        	// which throws.
        	int index = findItem(item);
        	if (index >= 0)
        		buttonSet[index].setSelected(true);	
        }
        // An empty set with a default leaves only the default selected.
        checkMinSelection();
    }
    
    
    /**
     * Validate and find the index of a given item in the set.
     * 
     * @param	item	The item to check.
     * @return			The index of the item, or -1 if it's not found.
     */
    private int
    findItem(E item)
    {        
    	for (int i = 0; i < dataItems.length; ++i)
    		if (dataItems[i].equals(item))
    			return i;
    	return -1;
    }
    
    
    /**
     * If there's a default item, ensure that at least one item is selected.
     */
    private void
    checkMinSelection()
    {
        // With no default (-1), an empty selection is allowed.
        if (defaultIndex >= 0 && getNumSelected() == 0)
            setSelected(defaultIndex, true);
    }
    
    // ******************************************************************** //
    // Event Handling.
    // ******************************************************************** //
    
    /**
     * Handle a click of one of the buttons in this widget.
     * 
     * @param	index	Index of the button clicked.
     */
    private void
    buttonClicked(int index)
    {
        // If there's a default, and we've just unset the last selected one,
        // revert to it, and do nothing.
        if (defaultIndex >= 0 && getNumSelected() == 0
        	 	  			  && index == defaultIndex)
        {
            // The user just unchecked the default while it was the only item selected; it is
            // checked again and no event is sent.
            buttonSet[defaultIndex].setSelected(true);
            return;
        }
        
        // Send the event to all listeners.
        ActionEvent e = new ActionEvent(buttonSet[index], ActionEvent.ACTION_PERFORMED, "click"); //$NON-NLS-1$
        // If the user clears the last selected item and it isn't the default, the default is
        // selected before listeners are notified. For example, with default 0 and only item 2
        // selected, a click on 2 selects item 0, then notifies listeners.
        checkMinSelection();
        for (ActionListener l : actionListeners)
            l.actionPerformed(e);
        
        checkMinSelection();
    }
    
    
    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //

    /**
     * Listeners to be notified when the user presses one of the
     * buttons.
     */
    private ArrayList<ActionListener> actionListeners =
		new ArrayList<ActionListener>();

    /**
     * Whether this component is currently user-editable.  If not, user
     * changes will by ignored.
     */
    private boolean isEditable = true;


    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //
    
    // List of items the user can choose from.
    private final E[] dataItems;
    
    // The default item, if any.
    private final int defaultIndex;
    
    // The buttons.
    private JToggleButton[] buttonSet;
    
    // Layout.
    private GridBagLayout gridbag = null;
    private GridBagConstraints constr = null;
    
}
