/*
 * Toggle action that sets whether R-group definitions are shown, through the panel's shared
 * painter settings, and then repaints the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Show/hide R-group definitions.
 */
public class RgroupsVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    /**
     * The label is the "rgroupsVisibleLabel" resource.
     */
    public RgroupsVisibleAction(ResourceBundle rc, MolPanel p) {
        super("rgroupsVisible", Labels.get(rc, "rgroupsVisibleLabel", "R-group Definitions"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        // isSelected() gives the toggle's state after the click. The repaint makes the changed
        // setting visible on the panel.
        molPanel.painterCommon.setRgDefinitionVisible(isSelected());
        molPanel.repaint();
    }
}
