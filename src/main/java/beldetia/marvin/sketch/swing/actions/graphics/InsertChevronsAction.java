/*
 * A bracket action for chevrons. Its mode name goes to the parent classes, which also compare the
 * bracket type for the selected state.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;

public class InsertChevronsAction extends AbstractInsertBracketAction{

    private static final String CHEVRONS = "BracketSM CHEVRONS";

    public InsertChevronsAction(SketchPanel panel) {
        super(panel, CHEVRONS);
    }

    public InsertChevronsAction() {
        super(CHEVRONS);
    }
}
