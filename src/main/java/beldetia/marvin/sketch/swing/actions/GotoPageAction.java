package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action for going to a specific page. The specific page is
 * asked by a dialog.
 */
public final class GotoPageAction extends AbstractPageAction {
    /**
     * Constructs an action for going to a specific page. The specific page is
     * asked by a dialog.
     */
    public GotoPageAction() {
    }

    /**
     * Constructs an action for going to a specific page. The specific page is
     * asked by a dialog.
     * @param panel the panel for this action
     */
    public GotoPageAction(SketchPanel panel) {
        super(panel);
    }

    /** {@inheritDoc} */
    public void actionPerformed(ActionEvent e) {
        // The target page is asked for by a dialog inside the panel call.
        getPanel().doGoToPageFromMenu();
    }
}
