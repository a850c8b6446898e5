/*
 * Puts the sketch into the rounded-rectangle drawing mode. Loading the mode and tracking selection
 * come from the parent class AbstractGraphicsAction.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;

public class InsertRoundedRectangleAction extends AbstractGraphicsAction{

    private static final String ROUNDED_RECTANGLE = "RoundedRectangleSM";

    public InsertRoundedRectangleAction() {
        super(ROUNDED_RECTANGLE);
    }

    public InsertRoundedRectangleAction(SketchPanel panel) {
        super(panel, ROUNDED_RECTANGLE);
    }
}
