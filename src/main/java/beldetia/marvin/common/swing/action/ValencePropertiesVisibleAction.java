/*
 * Toggle action that sets whether valence properties are shown, through the panel's shared painter
 * settings, and then repaints the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Show/hide valence properties.
 */
public class ValencePropertiesVisibleAction extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    /**
     * The label is the "valencePropertiesVisibleLabel" resource.
     */
    public ValencePropertiesVisibleAction(ResourceBundle rc, MolPanel p) {
        super("valencePropertiesVisible", Labels.get(rc, "valencePropertiesVisibleLabel", "Valence"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        // isSelected() gives the toggle's state after the click. The repaint makes the changed
        // setting visible on the panel, which the painter does not do on its own.
        molPanel.painterCommon.setValencePropertyVisible(isSelected());
        molPanel.repaint();
    }
}
