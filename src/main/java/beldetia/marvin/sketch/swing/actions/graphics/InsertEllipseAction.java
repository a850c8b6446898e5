/*
 * Puts the sketch into the ellipse-drawing mode. Loading the mode and tracking selection come from
 * the parent class.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;

public class InsertEllipseAction extends AbstractGraphicsAction{

    private static final String ELLIPSE = "EllipseSM";

    public InsertEllipseAction() {
        super(ELLIPSE);
    }

    public InsertEllipseAction(SketchPanel panel) {
        super(panel, ELLIPSE);
    }
}
