/*
 * A bracket action for round brackets. Its mode name goes to the parent classes, which also
 * compare the bracket type for the selected state.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;

public class InsertRoundBracketAction extends AbstractInsertBracketAction{

    private static final String ROUND_BRACKET = "BracketSM ROUND";

    public InsertRoundBracketAction(SketchPanel panel) {
        super(panel, ROUND_BRACKET);
    }

    public InsertRoundBracketAction() {
        super(ROUND_BRACKET);
    }
}
