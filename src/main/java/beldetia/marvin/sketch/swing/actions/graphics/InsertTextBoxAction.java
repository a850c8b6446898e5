/*
 * Puts the sketch into the text-box mode. Loading the mode and tracking selection come from the
 * parent class AbstractGraphicsAction.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;

public class InsertTextBoxAction extends AbstractGraphicsAction{

    private static final String TEXT_BOX_S_M = "TextBoxSM";

    public InsertTextBoxAction(SketchPanel panel) {
        super(panel, TEXT_BOX_S_M);
    }

    public InsertTextBoxAction() {
        super(TEXT_BOX_S_M);
    }
}
