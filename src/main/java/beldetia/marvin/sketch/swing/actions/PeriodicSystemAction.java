/*
 * Periodic table command; it only asks the bound panel to show the table.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Opens the periodic table.
 */
public class PeriodicSystemAction extends AbstractSketchAction {

    private static final long serialVersionUID = 1L;

    public PeriodicSystemAction() {
    }

    public PeriodicSystemAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * The panel must be set, by the constructor or setSketchPanel, before the action fires.
     */
    public void actionPerformed(ActionEvent e) {
        getPanel().setPeriodicSystemVisible(true);
    }
}
