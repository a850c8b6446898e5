/*
 * A bracket action for braces. Its mode name goes to the parent classes, which also compare the
 * bracket type for the selected state.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;

public class InsertBracesAction extends AbstractInsertBracketAction{

    private static final String BRACES = "BracketSM BRACES";

    public InsertBracesAction(SketchPanel panel) {
        super(panel, BRACES);
    }

    public InsertBracesAction() {
        super(BRACES);
    }
}
