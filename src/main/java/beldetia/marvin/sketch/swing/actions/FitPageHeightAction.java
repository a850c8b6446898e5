package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action for fitting the page height to the molecule.
 */
public final class FitPageHeightAction extends AbstractPageAction {
    /**
     * Constructs an action for fitting the page height to the molecule.
     */
    public FitPageHeightAction() {
    }

    /**
     * Constructs an action for fitting the page height to the molecule.
     * @param panel the panel for this action
     */
    public FitPageHeightAction(SketchPanel panel) {
        super(panel);
    }

    /** {@inheritDoc} */
    public void actionPerformed(ActionEvent e) {
        // The panel is set by the one-argument constructor; an action built with the no-argument
        // constructor has no panel until one is supplied.
        getPanel().doFitPageHeight();
    }
}
