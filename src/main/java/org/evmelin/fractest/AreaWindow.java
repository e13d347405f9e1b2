package org.evmelin.fractest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.util.EnumMap;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;

import org.evmelin.fixed.BaseFixed;
import org.evmelin.fractest.Analyser.Nucleus;
import org.evmelin.fractest.Analyser.Progress;
import org.evmelin.fractest.Analyser.Stage;
import org.evmelin.swing.widget.JFloatTextArea;
import org.evmelin.swing.widget.JFloatTextField;
import org.evmelin.swing.widget.JGridPanel;
import org.evmelin.swing.widget.JNumberTextField;

/**
 * This class represents the "Analyse Area" window in the UI.  This
 * window is used to configure and perform analysis of a given area
 * of the fractal.
 */
public class AreaWindow
    extends JDialog
{

    // ******************************************************************** //
    // Constructor.
    // ******************************************************************** //

    /**
     * Generate the area window.
     */
    public AreaWindow(FracTest app, Analyser analyser) {
        super(app, "FracTest Analysis");
        
        parentApp = app;
        fractalAnalyser = analyser;
        
        // The listener field is initialised before this constructor body runs, so it is non-null
        // here. Analyser events may arrive at any time after this registration.
        fractalAnalyser.addListener(analysisListener);

        // The actions must exist before makeToolBar adds them to the toolbar.
        makeActions();
        
        // Get the application's icon.
        setIconImage(app.getAppIcon("fractest").getImage());

        // Make the content.
        Container pane = getContentPane();
        // Both toolbar and data panel must be built before pack(), which sizes the dialog from
        // their preferred sizes.
        pane.add(makeToolBar(),  BorderLayout.NORTH);
        pane.add(makeDataPanel(), BorderLayout.CENTER);
        pack();

        // Centre the window on the parent.
        setLocationRelativeTo(app);
    }

    
    // ******************************************************************** //
    // Action Creation.
    // ******************************************************************** //

    /**
     * Create the menu actions and components.
     */
    private void makeActions() {
        fileClose = parentApp.new UiAction("Close", "Close this window", 'C',
                "fileclose",
                this::windowClose);
        runAnalysis = parentApp.new UiAction("Run", "Analyse the area", 'A',
                "play",
                this::runAnalysis);
        zoomSat = parentApp.new UiAction("Zoom Satellite", "Zoom to the satellite", 'S',
                null,
                this::zoomSatellite);
        zoomJulia = parentApp.new UiAction("Zoom Julia", "Zoom to the Julia set", 'J',
                null,
                this::zoomJulia);
    }
    
    
    /**
     * Make the toolbar for the panel.
     * 
     * @return                  The toolbar.
     */
    private JToolBar makeToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(fileClose);
        toolBar.add(runAnalysis);
        toolBar.add(zoomSat);
        toolBar.add(zoomJulia);
        toolBar.addSeparator();
        twoPassCheck = new JCheckBox("2-Pass");
        // Two-pass analysis is on by default; the setting is read each time Run is pressed.
        twoPassCheck.setSelected(true);
        toolBar.add(twoPassCheck);
        return toolBar;
    }

    
    /**
     * Make the data input panel for the panel.
     * 
     * @return                  The data input panel.
     */
    private JPanel makeDataPanel() {
        int sp = UiConfig.getGridSpacing();
        JGridPanel panel = new JGridPanel(sp, sp);
        
        int pad = UiConfig.getPanelPad();
        Border opad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
        Border ipad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
        // The blue rounded line sits between the outer and inner padding, both of thickness pad.
        Border line = BorderFactory.createLineBorder(Color.BLUE, pad, true);
        Border out = BorderFactory.createCompoundBorder(opad, line);
        panel.setBorder(BorderFactory.createCompoundBorder(out, ipad));
        
        // Set up the size of the text areas.
        int dpi = UiConfig.getDpi();
        // The result areas are preferred to be 4 inches wide and half an inch tall. At 96 dpi this
        // is 384 by 48 pixels.
        int aw = dpi * 4;
        // Integer arithmetic: dpi * 1 / 2 rounds down, so 97 dpi gives 48.
        int ah = dpi * 1 / 2;
        
        searchXField = addField(panel, "Search X:", 2);
        searchXField.setEditable(false);
        searchYField = addField(panel, "Search Y:", 2);
        searchYField.setEditable(false);
        searchRField = addField(panel, "Search R:", 2);
        searchRField.setScientific(true);
        searchRField.setEditable(false);
        
        progressBars = new EnumMap<Analyser.Stage, JProgressBar>(Analyser.Stage.class);
        progressMsgs = new EnumMap<Analyser.Stage, JLabel>(Analyser.Stage.class);
        // One bar and one label per stage, keyed by the same Stage, so showProgress can look both
        // up for every entry in VALUES.
        for (Analyser.Stage s : Analyser.Stage.VALUES) {
            String name = s.name;
            // Bars run 0 to 100, so the progress values are treated as percentages.
            JProgressBar bar = new JProgressBar(0, 100);
            panel.newRow(name + ":");
            panel.add(bar, false);
            progressBars.put(s, bar);
            JLabel msg = new JLabel();
            panel.add(msg, true);
            progressMsgs.put(s, msg);
        }
        
        panel.newRow("Period:");
        periodField = new JNumberTextField(16);
        panel.add(periodField, 2, true, false);
        panel.newRow("Iterations:");
        itersField = new JNumberTextField(16);
        panel.add(itersField, 2, true, false);
        
        nucleusXField = addArea(panel, "Centre X:", 2, aw, ah);
        nucleusXField.setEditable(false);
        nucleusYField = addArea(panel, "Centre Y:", 2, aw, ah);
        nucleusYField.setEditable(false);
        nucleusRField = addArea(panel, "Radius:", 2, aw, ah);
        nucleusRField.setScientific(true);
        nucleusRField.setEditable(false);
        
        return panel;
    }
    
    
    /**
     * Add a one-line data field to a panel.
     * 
     * @param   panel           Panel to add to.
     * @param   label           Field label.
     * @param   colspan         Columns for the field.
     * @return                  The input field.
     */
    private JFloatTextField addField(JGridPanel panel, String label, int colspan) {
        // One-line fields use row weight 0; the multi-line areas in addArea use 1 so they take any
        // extra vertical space.
        panel.newRow(0);
        panel.add(new JLabel(label), 1, false, false);
        JFloatTextField field = new JFloatTextField(72);
        panel.add(field, colspan, true, false);
        return field;
    }
    
    
    /**
     * Add a multi-line data field to a panel.
     * 
     * @param   panel           Panel to add to.
     * @param   label           Field label.
     * @param   colspan         Columns for the field.
     * @param   w               Horizontal size in pixels.
     * @param   h               Vertical size in pixels.
     * @return                  The input field.
     */
    private JFloatTextArea addArea(JGridPanel panel, String label, int colspan, int w, int h) {
        panel.newRow(1);
        panel.add(new JLabel(label), 1, false, false);
        JFloatTextArea field = new JFloatTextArea(5, 144);
        JScrollPane jxScroll = new JScrollPane(field);
        // The scrollbar is always shown so the layout width does not jump when long values wrap.
        jxScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        jxScroll.setPreferredSize(new Dimension(w, h));
        panel.add(jxScroll, colspan, true, true);
        return field;
        }

    
    /**
     * Show analysis of the area defined by the given view.
     * 
     * @param view          The view to analyse.
     */
    public void analyseArea(ViewData view) {
        currentView = view;
        // Clearing the previous nucleus before updateControls disables both zoom actions until
        // this new area yields a result.
        latestNucleus = null;
        updateControls();
        // A null progress resets every stage bar to 0 and blanks its message.
        showProgress(null);
        
        searchXField.setFixed(view.getCentreX());
        searchYField.setFixed(view.getCentreY());
        searchRField.setFixed(view.getRadius());
        
        periodField.setText("");
        itersField.setText("");
        nucleusXField.setText("");
        nucleusYField.setText("");
        nucleusRField.setText("");

        // Pack again, since the field contents and progress labels may have changed the preferred
        // size.
        pack();
        
        windowOpen();
    }


    /**
     * Make the dialog visible.
     */
    public void windowOpen() {
        setVisible(true);
    }
    
    
    /**
     * Respond to the window being closed.
     */
    private void windowClose() {
        setVisible(false);
    }

    
    /**
     * Respond to the "Run" action.
     */
    private void runAnalysis() {
        try {
            // At this point latestNucleus still holds any earlier result, so the zoom actions stay
            // enabled until a new nucleus replaces it.
            updateControls();
            showProgress(null);
            boolean twoPass = twoPassCheck.isSelected();
            // If currentView is still null because analyseArea was never called, it is passed to
            // the analyser as is. Results come back through analysisListener, not through this
            // call.
            fractalAnalyser.findSatellite(currentView, twoPass);
            windowOpen();
        } catch (UserException e) {
            parentApp.reportError(e);
        }
    }

    
    // ******************************************************************** //
    // Analysis.
    // ******************************************************************** //
    
    /**
     * Handler for events from the analyser.
     */
    private Analyser.Listener analysisListener = new Analyser.Listener() {
        @Override
        public void analysed(Nucleus nuc) {
            // Store the nucleus before updateControls, which enables the zoom actions based on it.
            latestNucleus = nuc;
            updateControls();
            showResults(nuc);
        }

        @Override
        public void progress(Progress p) {
            showProgress(p);
        }

        @Override
        public void failed(String msg) {
            parentApp.reportError(new UserException("Area analysis failed: " + msg));
        }
    };
    

    // ******************************************************************** //
    // UI Support.
    // ******************************************************************** //
    
    /**
     * Display the given progress.
     * 
     * @param   p               Progress to display.
     */
    private void showProgress(Progress p) {
        for (Analyser.Stage s : Analyser.Stage.VALUES) {
            JProgressBar bar = progressBars.get(s);
            JLabel lab = progressMsgs.get(s);
            
            // A stage missing from the progress maps, or a null progress, shows as empty with the
            // bar at 0.
            Integer pcnt = p == null ? null : p.pcnts.get(s);
            String msg = p == null ? null : p.msgs.get(s);

            if (pcnt != null) {
                bar.setValue(pcnt);
                // A null message leaves the label's previous text in place while the bar still
                // updates.
                if (msg != null)
                    lab.setText(msg);
            } else {
                bar.setValue(0);
                lab.setText("");
            }
        }
    }
    
    
    /**
     * Display the results of a nucleus analysis.
     * 
     * @param   nuc             Nucleus data to display.
     */
    private void showResults(Nucleus nuc) {
        periodField.setLong(nuc.period);
        itersField.setLong(nuc.iterations);
        nucleusXField.setFixed(nuc.centre.getR());
        nucleusYField.setFixed(nuc.centre.getI());
        nucleusRField.setFixed(nuc.radius);
    }
    
    
    /**
     * Update toolbar enable / disable status etc.
     */
    private void updateControls() {
        boolean gotNuc = latestNucleus != null;
        zoomSat.setEnabled(gotNuc);
        zoomJulia.setEnabled(gotNuc);
    }
    
    
    /**
     * Handler for the zoomSat function.
     */
    private void zoomSatellite() {
        // Only reachable while latestNucleus is non-null, because updateControls disables this
        // action otherwise. currentView must also have been set by analyseArea.
        BaseFixed r = latestNucleus.centre.getR();
        BaseFixed i = latestNucleus.centre.getI();
        BaseFixed s = latestNucleus.radius;
        // Zoom to four times the nucleus radius around its centre. A radius of 1e-8 gives a view
        // radius of 4e-8.
        ViewData mini = currentView.reposition(r, i, s.multiply(4));
        parentApp.displayFractal(mini);
    }
    
    
    /**
     * Handler for the zoomJulia function.
     */
    private void zoomJulia() {
        // Like zoomSatellite, this relies on zoomJulia being enabled only once a nucleus has been
        // found.
        BaseFixed r = latestNucleus.centre.getR();
        BaseFixed i = latestNucleus.centre.getI();
        BaseFixed s = latestNucleus.radius;

        // Scale the view by four times the 3/4 power of the nucleus radius.
        BaseFixed s2 = s.sqrt().multiply(s).sqrt().multiply(4);
        
        ViewData mini = currentView.reposition(r, i, s2);
        parentApp.displayFractal(mini);
    }
    
    
    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //
    
    private static final long serialVersionUID = -8860138748441090152L;

    // Our parent app.
    private final FracTest parentApp;

    // The period / size analyser.
    private final Analyser fractalAnalyser;

    
    // Toolbar / menu actions.
    private Action fileClose = null;
    private Action runAnalysis = null;
    private Action zoomSat = null;
    private Action zoomJulia = null;
    
    // Search area controls.
    private JFloatTextField searchXField = null;
    private JFloatTextField searchYField = null;
    private JFloatTextField searchRField = null;
    private JCheckBox twoPassCheck = null;

    // param fields.
    private JNumberTextField periodField = null;
    private JNumberTextField itersField = null;
    
    // Analysis result displays.
    private JFloatTextArea nucleusXField = null;
    private JFloatTextArea nucleusYField = null;
    private JFloatTextArea nucleusRField = null;
    
    // Progress bars & labels.
    private EnumMap<Stage, JProgressBar> progressBars = null;
    private EnumMap<Stage, JLabel> progressMsgs = null;
    
    // The view for which we're analysing an area.
    private ViewData currentView = null;
    
    // Last nuc found
    private Nucleus latestNucleus = null;
    
}

// End of class AreaWindow
