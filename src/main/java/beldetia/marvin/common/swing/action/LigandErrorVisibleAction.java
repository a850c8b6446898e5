/*
 * Toggle action that sets whether ligand errors are shown, through the panel's shared painter
 * settings, and then repaints the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Show/hide ligand errors.
 */
public class LigandErrorVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    /**
     * The label is the "ligandErrorVisibleLabel" resource.
     */
    public LigandErrorVisibleAction(ResourceBundle rc, MolPanel p) {
        super("ligandErrorVisible", Labels.get(rc, "ligandErrorVisibleLabel", "Ligand Error"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        // isSelected() gives the toggle's state after the click. The repaint makes the changed
        // setting visible on the panel.
        molPanel.painterCommon.setLigandErrorVisible(isSelected());
        molPanel.repaint();
    }
}
