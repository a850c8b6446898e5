/*
 * Toggle action that switches E/Z labels on or off in the molecule panel's shared painter
 * settings, then repaints the panel so the change shows.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Show/hide E/Z labels.
 */
public class EzVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    /**
     * The label is the "ezVisibleLabel" resource.
     */
    public EzVisibleAction(ResourceBundle rc, MolPanel p) {
        super("ezVisible", Labels.get(rc, "ezVisibleLabel", "E/Z Labels"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        // Passes the toggle's selected state, so the painter flag follows the button each time it
        // is pressed.
        molPanel.painterCommon.setEzVisible(isSelected());
        molPanel.repaint();
    }
}
