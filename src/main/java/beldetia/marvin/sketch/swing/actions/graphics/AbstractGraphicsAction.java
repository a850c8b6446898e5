/*
 * A sketch mode action whose mode is loaded from the editor by a name string, so each subclass
 * only supplies that name. isModeSelected reports whether the editor's current mode has the same
 * class as this action's mode.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;

public class AbstractGraphicsAction extends AbstractSketchModeAction {

    /**
     * The mode name that is passed unchanged to the editor's loadSM.
     */
    private String smName;

    public AbstractGraphicsAction(String sm) {
        smName = sm;
    }

    public AbstractGraphicsAction(SketchPanel panel, String sm) {
        super(panel);
        smName = sm;
    }

    protected SketchMode createSketchMode() {
        return getEditor().loadSM(smName, getPanel());
    }

    protected MObjectSM getObjectSM() {
        return (MObjectSM) getSketchMode();
    }

    protected boolean isModeSelected() {
        // Classes are compared, not instances, so two actions whose modes share a class both
        // report selected. The null check comes first, so getClass is never called on a missing
        // editor mode.
        return getEditor().getSketchMode() != null && isModeInitialized() && getSketchMode().getClass() == getEditor().getSketchMode().getClass();
    }
}
