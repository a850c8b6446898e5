/*
 * Puts the sketch into the regular-arrow mode named by its constant. Loading the mode and tracking
 * selection come from the parent class.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;

public class InsertArrowAction extends AbstractGraphicsAction{

    private static final String ARROW_REGULAR = "ArrowSM$Regular";

    public InsertArrowAction(SketchPanel panel) {
        super(panel, ARROW_REGULAR);
    }

    public InsertArrowAction() {
        super(ARROW_REGULAR);
    }
}
