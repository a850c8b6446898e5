/*
 * A bracket action for square brackets. Its mode name goes to the parent classes, which also
 * compare the bracket type for the selected state.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;

public class InsertSquareBracketAction extends AbstractInsertBracketAction{

    private static final String SQUARE_BRACKET = "BracketSM SQUARE";

    public InsertSquareBracketAction(SketchPanel panel) {
        super(panel, SQUARE_BRACKET);
    }

    public InsertSquareBracketAction() {
        super(SQUARE_BRACKET);
    }
}
