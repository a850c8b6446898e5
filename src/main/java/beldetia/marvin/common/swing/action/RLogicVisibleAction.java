/*
 * Toggle action that sets whether R-logic is shown, through the panel's shared painter settings,
 * and then repaints the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Show/hide R-logic.
 */
public class RLogicVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    /**
     * The label is the "rlogicVisibleLabel" resource.
     */
    public RLogicVisibleAction(ResourceBundle rc, MolPanel p) {
        super("rlogicVisible", Labels.get(rc, "rlogicVisibleLabel", "R-logic"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        // isSelected() gives the toggle's state after the click. The repaint makes the changed
        // setting visible on the panel.
        molPanel.painterCommon.setRLogicVisible(isSelected());
        molPanel.repaint();
    }
}
