/*
 * Flips the whole molecule horizontally through the panel. The enabled state comes from the
 * editor's molecule and transform permission. It is recomputed on change events of type 0, and the
 * panel constructor triggers a first check through stateChanged(). actionPerformed relies on that
 * flag, while createLocalInstance decides popup visibility by molecule content alone.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Flips the molecule horizontally.
 */
public class FlipHorizontallyAction extends AbstractContextAction implements PopupActionProvider {
    private static final long serialVersionUID = 8694516021054686451L;

    /**
     * Creates a new instance of FlipHorizontallyAction.
     */
    public FlipHorizontallyAction() {
    }

    /**
     * Creates a new instance of FlipHorizontallyAction.
     * @param panel the model panel
     */
    public FlipHorizontallyAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    /**
     * Updates the enable state.
     */
    private void update() {
        // A null molecule short-circuits before isEmpty() is called; an empty molecule or a
        // refused transform also disables the action.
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
        if (!isEnabled()) {
            return;
        }

        getPanel().doHflip();
    }

    /** {@inheritDoc} */
    @Override
    public Action createLocalInstance(Context context) {
        // The shared instance is handed to the popup, so the popup and the toolbar share one
        // enabled state.
        return getEditor().getMol() != null && !getEditor().getMol().isEmpty() ? this : null;
    }
}
