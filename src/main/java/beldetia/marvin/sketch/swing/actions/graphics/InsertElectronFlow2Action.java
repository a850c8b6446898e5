/*
 * A graphics action that loads the mode named EFlowSM. Loading the mode and tracking selection
 * come from AbstractGraphicsAction.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;

public class InsertElectronFlow2Action extends AbstractGraphicsAction {

    private static final String EFLOW2 = "EFlowSM";

    public InsertElectronFlow2Action(SketchPanel panel) {
        super(panel, EFLOW2);
    }

    public InsertElectronFlow2Action() {
        super(EFLOW2);
    }
}
