package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Draw/do not draw atom and bond sets in their colors.
 */
public class SetColoringEnabledAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    /**
     * The label is the "setColoringEnabledLabel" resource.
     */
    public SetColoringEnabledAction(ResourceBundle rc, MolPanel p) {
        super("setColoringEnabled", Labels.get(rc, "setColoringEnabledLabel", "Set Coloring"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        // Copies the toggle state to the shared painter settings, then repaints so atom and bond
        // set colors appear or vanish at once.
        molPanel.painterCommon.setSetColoringEnabled(isSelected());
        molPanel.repaint();
    }
}
