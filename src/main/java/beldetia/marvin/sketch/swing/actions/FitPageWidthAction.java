package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action for fitting the page width to the molecule.
 */
public final class FitPageWidthAction extends AbstractPageAction {
    /**
     * Constructs an action for fitting the page width to the molecule.
     */
    public FitPageWidthAction() {
    }

    /**
     * Constructs an action for fitting the page width to the molecule.
     * @param panel the panel for this action
     */
    public FitPageWidthAction(SketchPanel panel) {
        super(panel);
    }

    /** {@inheritDoc} */
    public void actionPerformed(ActionEvent e) {
        // The panel must be set before this runs, as the call is made without a null check.
        getPanel().doFitPageWidth();
    }
}
