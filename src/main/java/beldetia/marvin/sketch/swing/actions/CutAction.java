/*
 * Cut command of the sketcher; firing it only hands the work over to the bound sketch panel, and
 * the action keeps no state of its own.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Cuts the selection through the clipboard.
 */
public class CutAction extends AbstractSketchAction {

    private static final long serialVersionUID = 1L;

    public CutAction() {
    }

    public CutAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * The panel must be set, by the constructor or setSketchPanel, before this runs.
     */
    public void actionPerformed(ActionEvent e) {
        getPanel().doCut();
    }
}
