package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Action executed when open with PubChem is requested.
 */
public class OpenWithPubChemAction extends AbstractSketchAction {

    /**
     * Creates a new instance of OpenWithPubChemAction.
     */
    public OpenWithPubChemAction(SketchPanel panel) {
        super(panel);
    }
    
    /**
     * Creates a new instance of OpenWithPubChemAction.
     */
    public OpenWithPubChemAction() {
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Assumes a panel has been set.
        getPanel().doOpenWithPubChem();
    }
}
