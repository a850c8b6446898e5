package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action executed when open with chemspider is requested.
 */
public class OpenWithChemSpiderAction extends AbstractSketchAction {

    /**
     * Creates a new instance of OpenWithChemSpiderAction.
     * @param panel the model panel
     */
    public OpenWithChemSpiderAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Creates a new instance of OpenWithChemSpiderAction.
     */
    public OpenWithChemSpiderAction() {
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Assumes a panel has been set, since there is no null check.
        getPanel().doOpenWithChemSpider();
    }
}
