/*
 * Puts the sketch into the rectangle-drawing mode. Loading the mode and tracking selection come
 * from the parent class AbstractGraphicsAction.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;

public class InsertRectangleAction extends AbstractGraphicsAction{

    private static final String RECTANGLE = "RectangleSM";

    public InsertRectangleAction() {
        super(RECTANGLE);
    }

    public InsertRectangleAction(SketchPanel panel) {
        super(panel,RECTANGLE );
    }

}
