package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action executed when an open file is requested.
 */
public class OpenAction extends AbstractSketchAction {

    /**
     * Creates a new instance of OpenAction.
     * @param panel the model panel
     */
    public OpenAction(SketchPanel panel) {
        super(panel);
        init();
    }

    /**
     * Creates a new instance of OpenAction.
     */
    public OpenAction() {
    }

    /** {@inheritDoc} */
    @Override
    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
        // The enabled state depends on the panel, so it is recomputed whenever the panel changes.
        init();
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            getPanel().doOpen();
        }
    }

    /**
     * Initializes the enabled state.
     */
    private void init() {
        // Disabled when there is no panel or when reading is turned off on it.
        setEnabled(getPanel() != null && getPanel().isReadEnabled());
    }
}
