package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Flips the molecule to canvas.
 */
public class FlipToCanvasAction extends AbstractContextAction implements PopupActionProvider {
    private static final long serialVersionUID = 5673289607058456046L;

    /**
     * Creates a new instance of FlipToCanvasAction.
     */
    public FlipToCanvasAction() {
    }

    /**
     * Creates a new instance of FlipToCanvasAction.
     * @param panel the model panel
     */
    public FlipToCanvasAction(SketchPanel panel) {
        super(panel);
        // Sets the initial enabled state so the action is correct before any change event arrives.
        stateChanged();
    }

    /**
     * Updates the enabled state.
     */
    private void update() {
        // Enabled only for a non-empty molecule that the editor allows to be transformed.
        this.setEnabled(getEditor().getMol() != null && !getEditor().getMol().isEmpty() && getEditor().canTransformStructure());
    }

    /** {@inheritDoc} */
    @Override
    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0) {
            update();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Uses the cached enabled state as the guard instead of testing the molecule again.
        if (!isEnabled()) {
            return;
        }

        getPanel().doCanvasFlip();
    }

    /** {@inheritDoc} */
    @Override
    public Action createLocalInstance(Context context) {
        // Returning null leaves this action out of the popup when there is no molecule or it is
        // empty.
        return getEditor().getMol() != null && !getEditor().getMol().isEmpty() ? this : null;
    }
}
