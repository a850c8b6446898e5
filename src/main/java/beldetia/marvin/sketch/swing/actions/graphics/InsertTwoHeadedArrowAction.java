/*
 * Puts the sketch into the two-headed arrow mode. Loading the mode and tracking selection come
 * from the parent class AbstractGraphicsAction through the mode name.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;

public class InsertTwoHeadedArrowAction extends AbstractGraphicsAction{

    private static final String ARROW_TWO_HEADED = "ArrowSM$TwoHeaded";

    public InsertTwoHeadedArrowAction(SketchPanel panel) {
        super(panel, ARROW_TWO_HEADED);
    }

    public InsertTwoHeadedArrowAction() {
        super(ARROW_TWO_HEADED);
    }
}
