package org.evmelin.fractest;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;

import org.evmelin.swing.widget.JGridPanel;

/**
 * Window popup for info about this program.
 */
public class AboutBox
    extends JDialog
{
    /**
     * Create the AboutBox.
     * 
     * @param	app	Our main application window.
     */
    public AboutBox(FracTest app) {
    	super(app, "About FracTest");
        
        setIconImage(app.getAppIcon("fractest").getImage());
        
        // Create the main body area.  
        Container cp = getContentPane();
        
        // Put up the main info panel.
        cp.add(makeAboutPanel(), BorderLayout.CENTER);
        
        setTitle("About FracTest");
        pack();
        // Passing null centres the dialog on the screen instead of over the main window.
        setLocationRelativeTo(null);
    }

    /**
     * Create the info panel.
     */
    private JPanel makeAboutPanel() {
        JGridPanel panel = new JGridPanel();
        
    	// All padding scales with screen dpi. At 96 dpi, bpad is 6, brdr is 19, and the side
    	// borders are 38.
    	int dpi = UiConfig.getDpi();
    	int bpad = dpi / 14;
    	int brdr = dpi / 5;
        Border ipad = BorderFactory.createEmptyBorder(brdr, brdr * 2, brdr, brdr * 2);
        panel.setBorder(ipad);
        panel.newRow();
        
        // Add the program name and version.
        JLabel nameLab = new JLabel(Version.getNameVersion());
        nameLab.setAlignmentX(0.5f);
        scaleText(nameLab, 2.0f, true);
        panel.add(nameLab);
        panel.vGap(brdr);
        
        // Add the copyright notice.
        JLabel copyLab = new JLabel(Version.COPYRIGHT);
        copyLab.setAlignmentX(0.5f);
        scaleText(copyLab, 1.5f, true);
        panel.add(copyLab);
        panel.vGap(brdr);
        
        // Add the revision and build tag.
        String vers = Version.SVN_REV + " (" + "Context window title." + ")";
        JLabel versLab = new JLabel(vers);
        versLab.setAlignmentX(0.5f);
        scaleText(versLab, 1.2f, true);
        panel.add(versLab);
        panel.newRow();
        
        // Add the installation locations.
        JLabel locLab = new JLabel(Version.getSwLocation());
        locLab.setAlignmentX(0.5f);
        scaleText(locLab, 1.2f, true);
        panel.add(locLab);
        panel.newRow();
                
        String gwVer = org.evmelin.glowworm.Version.getNameVersion();
        String ntVer = org.evmelin.glowworm.Version.getNettyVersion();
        JLabel gwLab = new JLabel("built on " + gwVer + " / " + ntVer);
        gwLab.setAlignmentX(0.5f);
        scaleText(gwLab, 1.2f, true);
        panel.add(gwLab);
        panel.vGap(brdr);
        
        // Add the credits.
        JTextArea credLab = new JTextArea(CREDITS);
        credLab.setEditable(false);
        // The credits area is capped at 2 by 4 inches at the current dpi.
        credLab.setMaximumSize(new Dimension(2 * dpi, 4 * dpi));
        credLab.setAlignmentX(0.5f);
        credLab.setOpaque(false);
        // This takes the label font that was already scaled to 1.2 and bold. The scale of 1.0
        // below keeps that size and only sets the style back to plain.
        credLab.setFont(versLab.getFont());
        scaleText(credLab, 1.0f, false);
        panel.add(credLab);
        panel.vGap(brdr);
        
        // Add the "close" button.
        JButton closeBut = new JButton("Close");
        closeBut.setAlignmentX(0.5f);
        scaleText(closeBut, 1.2f, true);
        closeBut.setMargin(new Insets(bpad, bpad, bpad, bpad));
        panel.add(closeBut);
        // The button closes through windowClose, so it takes the same path as a window close.
        closeBut.addActionListener((e) -> windowClose());
        
        return panel;
    }
    
    /**
     * Scale the font size of the given label.
     * 
     * @param	lab		The component to enlarge the font for.
     * @param	fac		The font-size scaling factor.  >1 makes it bigger,
     * 					<1 smaller.
     * @param	bold	True to make the font bold.
     */
    private void scaleText(JComponent lab, float fac, boolean bold) {
    	Font f = lab.getFont();
    	// The scaled size is truncated, not rounded. For example, 12 × 1.2 gives 14.
    	int size = (int) (f.getSize() * fac);
    	int style = bold ? Font.BOLD : Font.PLAIN;
    	f = new Font(f.getName(), style, size);
    	lab.setFont(f);
    }

    /**
     * Open the window.
     */
    public void windowOpen() {
        setVisible(true);
    }
    
    /**
     * Close the window.
     */
    public void windowClose() {
        // Dispatching WINDOW_CLOSING runs the window listeners just as a title-bar close would.
        // The dialog is then hidden, not disposed, so windowOpen can show it again.
        processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        setVisible(false);
    }
    
    
    // Credits text.
    private static final String CREDITS = "Icons by icons8.com.";

	/** For Java serialiasation versioning. */
	private static final long serialVersionUID = 1L;
    
}
