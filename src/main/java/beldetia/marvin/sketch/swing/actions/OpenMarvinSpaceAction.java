package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action executed when open with MarvinSpace is requested.
 */
public class OpenMarvinSpaceAction extends AbstractSketchAction {

    /**
     * Creates a new instance of OpenMarvinSpaceAction.
     */
    public OpenMarvinSpaceAction() {
    }

    /**
     * Creates a new instance of OpenMarvinSpaceAction.
     */
    public OpenMarvinSpaceAction(SketchPanel panel) {
        super(panel);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Assumes a panel has been set.
        getPanel().doOpenMSpace();
    }
}
