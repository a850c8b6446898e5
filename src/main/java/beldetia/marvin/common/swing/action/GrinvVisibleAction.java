/*
 * Toggle action that switches graph invariant display on or off in the molecule panel's shared
 * painter settings, then repaints so the change shows.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Show/hide graph invariants.
 */
public class GrinvVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    /**
     * The label is the "grinvVisibleLabel" resource.
     */
    public GrinvVisibleAction(ResourceBundle rc, MolPanel p) {
        super("grinvVisible", Labels.get(rc, "grinvVisibleLabel", "Graph Invariants"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        // Passes the toggle's selected state, so the painter flag follows the button on every
        // press.
        molPanel.painterCommon.setGrinvVisible(isSelected());
        molPanel.repaint();
    }
}
