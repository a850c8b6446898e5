/*
 * Toggle action that sets whether lone pairs are calculated automatically, through the panel's
 * shared painter settings, and then repaints the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Calculate lone pairs automatically or not.
 */
public class LonePairsAutoCalc extends ToggleButtonAction {

    private static final long serialVersionUID = 1L;

    private final MolPanel molPanel;

    /**
     * The label is the "lonePairsAutoCalcLabel" resource.
     */
    public LonePairsAutoCalc(ResourceBundle rc, MolPanel p) {
        super("lonePairsAutoCalc", Labels.get(rc, "lonePairsAutoCalcLabel", "Automatic Lone Pairs"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        // isSelected() gives the toggle's state after the click. The repaint makes the result of
        // the changed setting visible on the panel.
        molPanel.painterCommon.setLonePairsAutoCalc(isSelected());
        molPanel.repaint();
    }
}
