package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action executed when open with chemicalize.org is requested.
 */
public class OpenWithChemicalizeOrgAction extends AbstractSketchAction {

    /**
     * Creates a new instance of OpenWithChemicalizeOrgAction.
     * @param panel the model panel
     */
    public OpenWithChemicalizeOrgAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Creates a new instance of OpenWithChemicalizeOrgAction.
     */
    public OpenWithChemicalizeOrgAction() {
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Assumes a panel has been set, since there is no null check.
        getPanel().doOpenWithChemicalizeOrg();
    }
}
