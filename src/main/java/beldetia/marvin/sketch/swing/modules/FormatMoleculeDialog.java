/*
 * Shows a dialog with a single molecule formatting panel above an OK/Cancel row, configured
 * through string commands sent to callback. setSketchPanel and setMolecule must arrive before
 * show, since init builds the dialog and panel from them each time. OK hides the dialog, applies
 * the panel's changes and copies the default set colours, with a historize call before and after.
 * Closing the window hands focus back to the sketch panel.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Provides a dialog for the properties of molecules 
 *
 */

public class FormatMoleculeDialog implements CallbackIface, ActionListener {
    
    //constants
    private static final String CANCEL_COMMAND = "cancel";
    private static final String OK_COMMAND = "ok";
    /**
     * Loaded once for the class from the bundle named after FormatMoleculePanel; it stays null if
     * that lookup throws MissingResourceException, after a message on standard error.
     */
    private static final ResourceBundle RESOURCES;
    
    static {
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(FormatMoleculePanel.class.getName());        
        } catch (MissingResourceException ex) {
            System.err.println("FormatMoleculePanel.properties not found");            
        }
        RESOURCES = rc; 
    }   

    //members
    private SketchPanel sketchPanel;
    private Object molecule = null;
    private JDialog dialog = null;
    
    private FormatMoleculePanel moleculePanel;

    /**
     * Unrecognised method names are ignored and the result is always null.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel)arg;            
        } else if (method.equals("setMolecule")) {
            molecule = arg;
        } else if (method.equals("show")) {
            show();
        }
        return null;
    }
        
    public void show() {        
        init();
        dialog.pack();
        dialog.setLocationRelativeTo(sketchPanel);
        dialog.setVisible(true);
    }
    
    private void init() {
        if (sketchPanel.isParentWindowDialog()) {
            dialog = new JDialog(sketchPanel.getParentDialog());
        } else {
            dialog = new JDialog(sketchPanel.getParentFrame());
        }
        // Closing the window through its frame returns focus to the sketch panel through
        // WindowHandler.
        dialog.addWindowListener(new WindowHandler(sketchPanel));
        
        dialog.setTitle(RESOURCES.getString("FormatMoleculeDialog"));
        
        Container contentPane = dialog.getContentPane();         
        GridBagLayout gbl = new GridBagLayout();        
        contentPane.setLayout(gbl);
                
        // One constraints object is reused for both rows; GridBagLayout.setConstraints stores a
        // copy, so changing gbc afterwards leaves the molecule panel's constraints intact.
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.anchor = gbc.NORTHWEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weighty = 0; 
           
        moleculePanel = new FormatMoleculePanel(sketchPanel, molecule,dialog);                        
        gbl.setConstraints(contentPane.add(moleculePanel), gbc);

        gbc.anchor = gbc.SOUTH;
        gbc.fill = gbc.HORIZONTAL;
        gbc.insets.top = 2;
        gbc.insets.bottom = 1;
        gbc.weighty = 0;
        // Moves to the second row, below the molecule panel, where the button row is stretched
        // horizontally across the column.
        gbc.gridy++;
        gbc.gridx = 0;
        gbl.setConstraints(addOkCancelPanel(), gbc);
	}

    
    /**
     * Adds the panel to the content pane itself and returns it so that init can set its
     * constraints afterwards.
     */
    private JPanel addOkCancelPanel() {
        final JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.add(createButton(OK_COMMAND));
        panel.add(createButton(CANCEL_COMMAND));
        return panel;    
    }
    
    private JButton createButton(String id) {
        JButton result = 
            new JButton(new DelegatingAction(id, MolPanel.GRESOURCES.getString(id)));
        // This object listens on the button, and actionPerformed then dispatches on the event's
        // command.
        result.addActionListener(this);
        return result;
    }

    
    public void actionPerformed(ActionEvent ev) {
        if (OK_COMMAND.equals(ev.getActionCommand())) {
            apply();
		} else if (CANCEL_COMMAND.equals(ev.getActionCommand())) {
			cancel();
		}
    }
           
    private void cancel() {
        dialog.setVisible(false);
    }
    
    /**
     * historize runs on the editor both before any change and after the panel's changes and the
     * colour copy.
     */
    private void apply() {        
        dialog.setVisible(false);
        sketchPanel.getEditor().historize();
        sketchPanel.repaint();
        moleculePanel.applyChanges();
        // Passes the editor's document and current piece to ColorSetUtil.copyDefaultSetColor after
        // the panel has applied its changes.
        beldetia.marvin.util.ColorSetUtil.copyDefaultSetColor( 
                sketchPanel.getEditor().getDocument(), 
                sketchPanel.getEditor().getPiece() );    
        sketchPanel.getEditor().historize();      
    }


    private class WindowHandler extends WindowAdapter {
        private final SketchPanel pane;
        
        public WindowHandler(SketchPanel pane) {        
            this.pane = pane;
        }
        
        /**
         * Only window closing is handled; focus goes back to the sketch panel given at
         * construction.
         */
        public void windowClosing(WindowEvent ignored) {                    
            pane.requestFocus();
        }
    }

}
