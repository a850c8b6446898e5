package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action for going to the last page.
 */
public final class LastPageAction extends AbstractPageAction {
    /**
     * Constructs an action for going to the last page.
     */
    public LastPageAction() {
    }

    /**
     * Constructs an action for going to the last page.
     * @param panel the panel for this action
     */
    public LastPageAction(SketchPanel panel) {
        super(panel);
    }

    /** {@inheritDoc} */
    public void actionPerformed(ActionEvent e) {
        // Calls the panel without a null check.
        getPanel().doLastPage();
    }
}
