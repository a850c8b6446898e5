/*
 * Builds and shows a dialog with two tabs, one for molecule formatting and one for graphics object
 * properties, configured through string commands sent to callback. The sketch panel, molecule and
 * objects must be set before show, because init and createContent pass them straight to the panels
 * and place the dialog on the sketch panel's window. OK hides and disposes the dialog, applies
 * both panels, then historizes and repaints; Cancel only hides the dialog.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MObject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class FormatDialog implements CallbackIface, ActionListener {

	private static final String CANCEL_COMMAND = "cancel";
	private static final String OK_COMMAND = "ok";
	
	private SketchPanel sketchPanel;
	private JDialog dialog = null;
	private Object molecule = null;
	private MObject[] mObjects = null;
    private FormatMoleculePanel moleculePanel;
    private MObjectPropertiesPanel mObjPropsPanel;
    private ResourceBundle resources = ResourceBundle.getBundle(FormatDialog.class.getName());
	
    /* (non-Javadoc)
     * @see beldetia.marvin.util.CallbackIface#callback(java.lang.String, java.lang.Object)
     */
    public Object callback(String method, Object arg) {
    	// Unknown method names are ignored and the result is always null; the cast in each branch
    	// throws ClassCastException on an argument of the wrong type.
    	if (method.equals("setSketchPanel")) {
    		setSketchPanel((SketchPanel)arg);
    	} else if (method.equals("setMolecule")) {
    		setMolecule(arg);
    	} else if (method.equals("setMObjects")) {
    		setMObjects((MObject[])arg);
    	} else if (method.equals("show")) {
    		show();
    	}
    	return null;
    }
    
	/**
	 * @param mObjects The mObjects to set.
	 */
	public void setMObjects(MObject[] mObjects) {
		// Keeps a copy of the array, so later changes to the caller's array do not reach it; the
		// MObject elements themselves are shared, and a null argument fails here.
		this.mObjects = (MObject[])mObjects.clone();
	}
	
	/**
	 * @param arg The molecule to set.
	 */
	public void setMolecule(Object arg) {
		this.molecule = arg;
	}
	
	/**
	 * @param arg The sketchPanel to set.
	 */
	public void setSketchPanel(SketchPanel arg) {
		this.sketchPanel = arg;
	}
	
	/**
	 * Shows this dialog
	 */
	public void show() {		
		// A fresh JDialog and fresh panels are built on every show, so each show uses the values
		// most recently passed through callback.
		init();
		dialog.pack();
		dialog.setLocationRelativeTo(sketchPanel);
		dialog.setVisible(true);
	}
	
	/**
	 * Initializes this dialog
	 */
	private void init() {
        // The owner follows the kind of window the sketch panel lives in, a dialog or a frame.
        if (sketchPanel.isParentWindowDialog()) {
        	dialog = new JDialog(sketchPanel.getParentDialog());
        } else {
        	dialog = new JDialog(sketchPanel.getParentFrame());
        }
        dialog.setResizable(false);
        dialog.setTitle(resources.getString("FormatDialog"));
        dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));
        dialog.getContentPane().add(createContent());
        dialog.getContentPane().add(createOkCancelPanel());
	}
	
	/**
	 * @return Main JPanel
	 */
	public JComponent createContent() {
		JTabbedPane tabbedPane = new JTabbedPane();
		// Relies on init having already created dialog, since both panels receive it.
		moleculePanel = new FormatMoleculePanel(sketchPanel, molecule, dialog);
		mObjPropsPanel = new MObjectPropertiesPanel(sketchPanel, mObjects, dialog);
		tabbedPane.add(resources.getString("Molecule"), moleculePanel);
		tabbedPane.add(resources.getString("Graphics"), mObjPropsPanel);
		return tabbedPane;
	}
	 
	/**
	 * @return Ok,Cancel JPanel
	 */
	private JPanel createOkCancelPanel() {
		JPanel panel = new JPanel();
		panel.add(createButton(OK_COMMAND));
		panel.add(createButton(CANCEL_COMMAND));
		return panel;
	}
	
	/**
	 * @param command command
	 * @return JButton created based on command
	 */
	public JButton createButton(String command) {
		// The same string names the command and keys the label in MolPanel.GRESOURCES;
		// actionPerformed compares the event's command with OK_COMMAND and CANCEL_COMMAND.
		DelegatingAction action = new DelegatingAction(command, MolPanel.GRESOURCES.getString(command));
		action.addActionListener(this);
		return new JButton(action);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ev) {
		if (OK_COMMAND.equals(ev.getActionCommand())) {
			apply();
		} else if (CANCEL_COMMAND.equals(ev.getActionCommand())) {
			cancel();
		}
	}
	
	/**
	 * Closes dialog
	 */
	private void cancel() {
		// Hides the dialog without disposing it, and nothing from either panel is applied.
		dialog.setVisible(false);
	}
	
	/**
	 * Closes the dialog and applies the changes of the molecule and graphics panels
	 */
	private void apply() {
		dialog.setVisible(false);
		dialog.dispose();
		// Panel changes are applied only after the dialog is gone, and historize and repaint run
		// after both panels have made their changes.
		moleculePanel.applyChanges();
		mObjPropsPanel.performChanges();
		sketchPanel.getEditor().historize();
		sketchPanel.repaint();
	}
}
