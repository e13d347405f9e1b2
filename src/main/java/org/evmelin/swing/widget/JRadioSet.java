package org.evmelin.swing.widget;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * This widget shows a set of options represented as buttons of several
 * alternatives, only one of which can be selected.
 */
public class JRadioSet<E>
    extends JPanel
{

    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //
    
	private static final long serialVersionUID = -7235839547208796657L;


    // ******************************************************************** //
    // Constructor.
    // ******************************************************************** //

    /**
     * Create a radio group with the given list of items.  The array must
     * have at least one item.
     * 
     * @param	items		The array of items the user can choose from.
     * 						The order given is the order they will be 
     * 						displayed in.
     * @throws	IllegalArgumentException
     * 						The items array is empty.
     */
    public JRadioSet(E[] items)
    	throws IllegalArgumentException 
    {
        // A null array fails here with a NullPointerException before this check; an empty one
        // throws IllegalArgumentException, so every later step can assume at least one item.
        if (items.length == 0)
            throw new IllegalArgumentException("must have at least one button"); //$NON-NLS-1$
        // The caller's array is kept as is, so later changes to its elements show up in
        // getSelectedItem.
        dataItems = items;

        //
        // Create the radio button group, with a button for every item.
        buttonGroup = new ButtonGroup();
        // Button i always stands for dataItems[i]; getSelectedItem and setSelectedItem depend on
        // this parallel indexing.
        buttonSet = new JToggleButton[items.length];
        gridbag = new GridBagLayout();
        setLayout(gridbag);
        constr = new GridBagConstraints();
        // Equal weights share spare space among the buttons; horizontal fill stretches each button
        // to its cell.
        constr.weightx = 1.0;
		constr.weighty = 1.0;
		constr.anchor = GridBagConstraints.NORTHWEST;
		constr.fill = GridBagConstraints.HORIZONTAL;
        for (int i = 0; i < items.length; ++i) 
        {
        	// A final copy of the index, so each listener keeps its own button's position rather
        	// than the loop variable.
        	final int index = i;
            // The item's toString gives the label; a null item throws here.
            final JToggleButton button = new JColToggle(items[i].toString());
            // The group makes selection exclusive: selecting one button clears the others.
            buttonGroup.add(button);
            buttonSet[index] = button;
    		// One row, one column per item, in array order; the shared constraints object is
    		// copied by GridBagLayout on each add, so changing it for the next button is harmless.
    		constr.gridx = index;
    		constr.gridy = 0;
            add(button, constr);
            
            // Set up the handler to be called when a button is pressed.
            button.addActionListener(new ActionListener() 
            {
                @Override
                public void actionPerformed(ActionEvent arg0) 
                {
                    // While disabled, a press neither moves currentButton nor notifies listeners.
                    if (!isEditable)
                        return;
                    // Pressing the button that is already selected sends no event, so listeners
                    // only hear about changes.
                    if (index != currentButton)
                    {
                        currentButton = index;
                        buttonClicked(index);
                    }
                }
            });
        }

        // Check the first button, so we start with an item selected.
        buttonSet[0].setSelected(true);
        // Selecting in code fires no ActionEvent, so listeners are not told about this initial
        // choice.
        currentButton = 0;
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
    // Event Listener Management.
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
     * Get the currently selected item.
     * 
     * @return				The user's current selection.
     */
    public E
    getSelectedItem()
    {
        // currentButton is only ever set to a valid index, so this never goes out of range.
        return dataItems[currentButton];
    }
    
    
    /**
     * Set the currently selected item.
     * 
     * @param	item	The new item to be selected.  Must be in the set.
     * @throws	IllegalArgumentException
     * 					The item is not in the button set.
     */
    public void
    setSelectedItem(E item)
    	throws IllegalArgumentException
    {
    	// Validate and find the item.
    	int ix = findItem(item);
    	// A null or unknown item gives -1 here and is rejected; equals decides the match.
    	if (ix < 0)
            throw new IllegalArgumentException("item not in radio set"); //$NON-NLS-1$
        // Set the item.
        buttonSet[ix].setSelected(true);
        // Selecting in code fires no ActionEvent, so listeners are not notified.
        currentButton = ix;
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
    	// The first equal item wins; a later duplicate can't be found by value.
    	for (int i = 0; i < dataItems.length; ++i)
    		if (dataItems[i].equals(item))
    			return i;
    	return -1;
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
        // Send the event to all listeners.
        ActionEvent e = new ActionEvent(buttonSet[index], ActionEvent.ACTION_PERFORMED, "click"); //$NON-NLS-1$
        // Listeners are called in the order they were added, on the calling thread; the event
        // source is the button, not this panel.
        for (ActionListener l : actionListeners)
            l.actionPerformed(e);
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
    
    // The button group and buttons.
    private ButtonGroup buttonGroup;
    private JToggleButton[] buttonSet;
    private int currentButton = 0;
    
    // Layout.
    private GridBagLayout gridbag = null;
    private GridBagConstraints constr = null;
    
}
