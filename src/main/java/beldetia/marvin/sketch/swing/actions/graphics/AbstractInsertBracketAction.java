/*
 * A graphics action for brackets. Besides the mode-class check of its parent, it also requires the
 * editor's current object to be a bracket of the same type as this action's object.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.graphics.MBracket;

public class AbstractInsertBracketAction extends AbstractGraphicsAction {

    public AbstractInsertBracketAction(String sm) {
        super(sm);
    }

    public AbstractInsertBracketAction(SketchPanel panel, String sm) {
        super(panel, sm);
    }

    protected boolean isModeSelected() {
        boolean b = super.isModeSelected();
        if (!b) { // if no mode is selected or the wrong mode is selected.
            return false;
        }
        MObjectSM sm = getObjectSM();
        MObjectSM currentSM = (MObjectSM) getEditor().getSketchMode();
        // A current object that is not a bracket means another kind of object is being drawn, so
        // this action is not selected.
        if (!(currentSM.getMObject() instanceof MBracket)) {
            return false;
        }
        // This assumes this action's own mode object is a bracket.
        MBracket b1 = (MBracket) sm.getMObject();
        MBracket b2 = (MBracket) currentSM.getMObject();
        return b1.getType() == b2.getType();
    }

}
