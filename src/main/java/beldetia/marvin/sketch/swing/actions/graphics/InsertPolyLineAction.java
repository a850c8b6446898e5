/*
 * Puts the sketch into the polyline-drawing mode. Loading the mode and tracking selection come
 * from the parent class AbstractGraphicsAction.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;

public class InsertPolyLineAction extends AbstractGraphicsAction{

     private static final String POLYLINE = "PolylineSM";

    public InsertPolyLineAction(SketchPanel panel) {
        super(panel, POLYLINE);
    }

    public InsertPolyLineAction() {
        super(POLYLINE);
    }
}
