package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action for going to the next page.
 */
public final class NextPageAction extends AbstractPageAction {
    /**
     * Constructs an action for going to the next page.
     */
    public NextPageAction() {
    }

    /**
     * Constructs an action for going to the next page.
     * @param panel the panel for this action
     */
    public NextPageAction(SketchPanel panel) {
        super(panel);
    }

    /** {@inheritDoc} */
    public void actionPerformed(ActionEvent e) {
        // Calls the panel without a null check.
        getPanel().doNextPage();
    }
}
