package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action executed when a new document is requested.
 */
public class NewAction extends AbstractSketchAction {

    /**
     * Creates a new instance of NewAction.
     */
    public NewAction() {
    }

    /**
     * Creates a new instance of NewAction.
     * @param panel the model panel
     */
    public NewAction(SketchPanel panel) {
        super(panel);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            // Without a panel the action does nothing.
            getPanel().doNew();
        }
    }
}
