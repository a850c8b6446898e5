/*
 * Rectangle selection tool as a radio action; its selection mode is made on first use for the
 * panel's editor and then reused.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Switches to rectangle selection.
 */
public class SelectModeAction extends AbstractSketchModeAction {

    private static final long serialVersionUID = 1L;

    public SelectModeAction() {
    }

    public SelectModeAction(SketchPanel panel) {
        super(panel);
    }

    protected SketchMode createSketchMode() {
        return new RectangleSelectSM(getEditor());
    }

    /**
     * Checked for any rectangle selection mode the editor is in, not only the one this action
     * made, so the radio state follows a tool switched elsewhere.
     */
    protected boolean isModeSelected() {
        return getEditor().getSketchMode() instanceof RectangleSelectSM;
    }
}
