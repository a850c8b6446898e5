package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action for going to the previous page.
 */
public final class PreviousPageAction extends AbstractPageAction {
    /**
     * Constructs an action for going to the previous page.
     */
    public PreviousPageAction() {
    }

    /**
     * Constructs an action for going to the previous page.
     * @param panel the panel for this action
     */
    public PreviousPageAction(SketchPanel panel) {
        super(panel);
    }

    /** {@inheritDoc} */
    public void actionPerformed(ActionEvent e) {
        // Assumes a panel has been set.
        getPanel().doPreviousPage();
    }
}
