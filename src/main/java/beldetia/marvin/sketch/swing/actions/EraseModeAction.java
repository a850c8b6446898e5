/*
 * Eraser tool as a radio action; its eraser mode is made on first use for the panel's editor and
 * then reused.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Switches to the eraser.
 */
public class EraseModeAction extends AbstractSketchModeAction {

    private static final long serialVersionUID = 1L;

    public EraseModeAction() {
    }

    public EraseModeAction(SketchPanel panel) {
        super(panel);
    }

    protected SketchMode createSketchMode() {
        return new RubberSM(getEditor());
    }

    /**
     * Checked for any eraser mode the editor is in, not only the one this action made, so the
     * radio state follows a tool switched elsewhere.
     */
    protected boolean isModeSelected() {
        return getEditor().getSketchMode() instanceof RubberSM;
    }
}
