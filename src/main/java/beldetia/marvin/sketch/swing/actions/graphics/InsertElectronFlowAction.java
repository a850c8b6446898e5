/*
 * A graphics action that loads the mode named EFlow1SM. Loading the mode and tracking selection
 * come from AbstractGraphicsAction.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;

public class InsertElectronFlowAction extends AbstractGraphicsAction{

    private static final String EFLOW = "EFlow1SM";

    public InsertElectronFlowAction(SketchPanel panel) {
        super(panel, EFLOW);
    }

    public InsertElectronFlowAction() {
        super(EFLOW);
    }
}
