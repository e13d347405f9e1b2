package org.evmelin.swing.widget;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
* This is a panel using GridBagLayout as a table-like layout; adding
* components fills the table in a left-to-right, then top-to-bottom,
* manner.  The spacing between components can be controlled.
*/
public class JGridPanel
	extends JPanel
{

	public JGridPanel() {
		this(2, 2);
	}
	
	
	public JGridPanel(int sx, int sy) {
		// Spacing without any margin: no border is installed.
		this(sx, sy, 0, 0);
	}
	
	
	/**
	 * Create a new JGridPanel with the given spacing and margins.
	 * 
	 * @param	sx			Spacing between cells, on the horizontal
	 * @param	sy			Spacing between cells, on the vertical
	 * @param	mx			Size of left/right margins, in pixels.
	 * @param	my			Size of top/bottom margins, in pixels.
	 */
	public JGridPanel(int sx, int sy, int mx, int my) {
		gridbag = new GridBagLayout();
		setLayout(gridbag);
		spacingX = sx;
		spacingY = sy;
		
		constr = new GridBagConstraints();
		// These insets are overwritten on each add by realAdd(), which zeroes spacing on the first
		// row and column.
		constr.insets = new Insets(sy, sx, 0, 0);
		constr.weightx = 1.0f;
		constr.weighty = 1.0f;
		constr.anchor = GridBagConstraints.CENTER;
		constr.gridx = 0;
		constr.gridy = 0;
		
		// An empty border is set only when some margin is positive; a negative margin together
		// with a positive one still passes through.
		if (mx > 0 || my > 0) {
			Border margin = BorderFactory.createEmptyBorder(my, mx, my, mx);
			setBorder(margin);
		}
	}
	
	
	/**
	 * Set the column weights array.  This specifies how width changes
	 * are distributed between cells when the panel is resized; the index
	 * is a column number.
	 * 
	 * @param	weights		Array giving the weighting for each column.
	 * 						This should be small numbers, at most 5 or so.
	 */
	public void colWeights(int... weights) {
		// The array is held by reference, so later changes to it affect subsequent adds. Columns
		// past its end get weight 1 when filled horizontally.
		colWeights = weights;
	}
	
	
	/**
	 * Set the weight to be applied to row resizing.  How changes in height
	 * are applied to the cells depends on this and on the value given
	 * with newRow().
	 * 
	 * If set to 0 (the default), no extra height is allocated between rows.
	 * This has the effect of compressing the rows. This breaks any
	 * alignment there might be between columns.  Only use this if it's
	 * more important to have the rows packed together than to have the
	 * columns aligned.
	 * 
	 * If non-0, we try to compress the rows but align the columns.
	 * To do this, extra height is allocated to the cells.  If the row
	 * weight is anything non-zero, this will have the effect of adding
	 * extra height inter-row gaps, which might not be what you want.
	 * 
	 * @param	weight		The row weight; 0 = no extra height.
	 */
	@Deprecated
	public void rowWeight(int weight) {
		// The next newRow() call overwrites this value, including newRow() with no weight, which
		// sets it to 0.
		rowWeight = weight;
	}

	
	/**
	 * Set the multiplier for column width.  It is sometimes useful for
	 * components to take up more than one column space; if this is >1,
	 * the width of components is multiplied by the value of widthMult.
	 * Note that this only applies to add() calls made after this call.
	 * 
	 * @param	mult		The width multiplier to use when adding
	 * 						new components, >= 0.
	 */
	public void widthMult(int mult) {
		// This multiplies every later add() width, including explicit widths. For example, mult 2
		// with width 3 spans 6 columns. Row labels from newRow() are not multiplied.
		widthMult = mult;
	}

	
	/**
	 * Start a new row.
	 */
	public void newRow() {
		newRow((JComponent) null, 0);
	}

	
	/**
	 * Start a new row.
	 * 
	 * @param	weight		Weight to add to all items added in row;
	 * 						0 = no extra height.  NB: this only has any
	 * 						effect if the row weight is set to non-0
	 * 						with rowWeight().
	 */
	public void newRow(int weight) {
		newRow((JComponent) null, weight);
	}

	
	/**
	 * Start a new row starting with a label.
	 * 
	 * @param	label		Label text to form the label for the new row.
	 */
	public void newRow(String label) {
		newRow(label, 0);
	}

	
	/**
	 * Start a new row starting with a label.
	 * 
	 * @param	label		Label text to form the label for the new row.
	 * @param	weight		Weight to add to all items added in row;
	 * 						0 = no extra height.  NB: this only has any
	 * 						effect if the row weight is set to non-0
	 * 						with rowWeight().
	 */
	public void newRow(String label, int weight) {
		newRow(label != null ? new JLabel(label) : null, weight);
	}


	/**
	 * Start a new row with the given label.
	 * 
	 * @param	label		Widget to form the label for the new row.
	 * @param	weight		Weight to add to all items added in row;
	 * 						0 = no extra height.  NB: this only has any
	 * 						effect if the row weight is set to non-0
	 * 						with rowWeight().
	 */
	public void newRow(JComponent label, int weight) {
		// A row is only advanced if the current one has content, so repeated newRow() calls do not
		// leave empty rows.
		if (constr.gridx > 0) {
			constr.gridx = 0;
			++constr.gridy;
		}
		// The weight applies to every component added until the next newRow(), not just to the
		// label.
		rowWeight = weight;
		if (label != null)
			realAdd(label, 1, 1, false, false);
	}


	/**
	 * Start a new row with the given height.
	 * 
	 * @param	height		The height to allocate to the gap.
	 */
	public void vGap(int height)
	{
		if (constr.gridx > 0) {
			constr.gridx = 0;
			++constr.gridy;
		}
		JLabel spacer = new JLabel("");
		spacer.setPreferredSize(new Dimension(1, height));
		// This goes through Container.add(Component), not realAdd(), so the spacer uses the
		// layout's default constraints, not constr.
		add(spacer);
		// The row is advanced again after the spacer, so the next component starts below the gap.
		constr.gridx = 0;
		++constr.gridy;
	}
	
	
	/**
	 * Set the alignment mode for components.
	 * 
	 * @param	anchor		The alignment mode, one of:
	 * 						LINE_START, CENTER, LINE_END, etc.
	 */
	public void anchor(int anchor) {
		// The anchor stays in constr and applies to every later add until it is changed again.
		constr.anchor = anchor;
	}
	
	
	/**
	 * Add a component to the panel.
	 * 
	 * @param	comp 		The component to add.
	 */
	public void add(JComponent comp)
	{
		realAdd(comp, 1 * widthMult, 1, false, false);
	}
	
	
	/**
	 * Add a component to the panel.
	 * 
	 * @param	comp 		The component to add.
	 * @param	fillh		If true, fill in the cell horizontally.
	 * 						Default: false
	 */
	public void add(JComponent comp, boolean fillh)
	{
		realAdd(comp, 1 * widthMult, 1, fillh, false);
	}
	
	
	/**
	 * Add a component to the panel, allowing for a non-unity spanning
	 * width.
	 * 
	 * @param	comp 		The component to add.
	 * @param	width		The number of columns the component will
	 * 						span.
	 */
	public void add(JComponent comp, int width)
	{
		realAdd(comp, width * widthMult, 1, false, false);
	}
	
	
	/**
	 * Add a component to the panel, allowing for a non-unity spanning
	 * width.
	 * 
	 * @param	comp 		The component to add.
	 * @param	width		The number of columns the component will
	 * 						span.
	 * @param	height		The number of rows the component will
	 * 						span.
	 */
	public void add(JComponent comp, int width, int height)
	{
		realAdd(comp, width * widthMult, height, false, false);
	}
	
	
	/**
	 * Add a component to the panel, allowing for a non-unity spanning
	 * width.
	 * 
	 * @param	comp 		The component to add.
	 * @param	width		The number of columns the component will
	 * 						span.
	 * @param	fillh		If true, fill in the cell horizontally.
	 * 						Default: false
	 * @param	fillv		If true, fill in the cell vertically.
	 * 						Default: false
	 */
	public void add(JComponent comp, int width, boolean fillh, boolean fillv)
	{
		realAdd(comp, width * widthMult, 1, fillh, fillv);
	}
	
	
	/**
	 * Add a component to the panel, allowing for a non-unity spanning
	 * width.
	 * 
	 * @param	comp 		The component to add.
	 * @param	width		The number of columns the component will
	 * 						span.
	 * @param	height		The number of rows the component will
	 * 						span.
	 * @param	fillh		If true, fill in the cell horizontally.
	 * 						Default: false
	 * @param	fillv		If true, fill in the cell vertically.
	 * 						Default: false
	 */
	public void add(JComponent comp, int width, int height, boolean fillh, boolean fillv)
	{
		realAdd(comp, width * widthMult, height, fillh, fillv);
	}


	private void realAdd(JComponent comp, int width, int height, boolean fillh, boolean fillv)
	{
		constr.gridwidth = width;
		constr.gridheight = height;
		
		if (fillv)
			constr.fill = fillh ? GridBagConstraints.BOTH : GridBagConstraints.VERTICAL;
		else
			constr.fill = fillh ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		
		if (colWeights != null && constr.gridx < colWeights.length) {
			// Unfilled cells get weight 0 so they do not absorb extra width.
			constr.weightx = fillh ? colWeights[constr.gridx] : 0;
		} else {
			constr.weightx = fillh ? 1 : 0;
		}
		
		constr.weighty = rowWeight;
		
		// Spacing is applied only between cells, never on the outer edge, so the outside gap comes
		// from the margin border alone.
		constr.insets.top = (constr.gridy > 0) ? spacingY : 0;
		constr.insets.left = (constr.gridx > 0) ? spacingX : 0;
		constr.insets.bottom = 0;
		constr.insets.right = 0;
		
		// setConstraints() copies the constraints, so reusing and mutating constr for the next
		// component is safe.
		gridbag.setConstraints(comp, constr);
		super.add(comp);
		
		// The cursor moves past the whole span. A taller cell does not reserve the rows below it,
		// so later rows may overlap it.
		constr.gridx += constr.gridwidth;
	}
	

	private GridBagLayout gridbag = null;
	private GridBagConstraints constr = null;
	private int[] colWeights = null;
	private int rowWeight = 0;
	private int widthMult = 1;
	private final int spacingX;
	private final int spacingY;

	
	private static final long serialVersionUID = -1866943883818411956L;

}
