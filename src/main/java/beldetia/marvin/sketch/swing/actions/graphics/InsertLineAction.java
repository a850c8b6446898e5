/*
 * Puts the sketch into the line-drawing mode. Loading the mode and tracking selection come from
 * the parent class.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;

public class InsertLineAction extends AbstractGraphicsAction{

    private static final String LINE_S_M = "LineSM";

    public InsertLineAction(SketchPanel panel) {
        super(panel, LINE_S_M);
    }

    public InsertLineAction() {
        super(LINE_S_M);
    }
}
