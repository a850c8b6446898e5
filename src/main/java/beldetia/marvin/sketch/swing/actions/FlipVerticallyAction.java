/*
 * Flips the whole molecule vertically through the panel, mirroring the horizontal flip action.
 * Enabling depends on a non-empty molecule that the editor lets be transformed. It is refreshed on
 * change events of type 0 and once after a panel is supplied to the constructor.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Flips the molecule vertically.
 */
public class FlipVerticallyAction extends AbstractContextAction implements PopupActionProvider {
    private static final long serialVersionUID = 408197491028856928L;

    /**
     * Creates a new instance of FlipVerticallyAction.
     */
    public FlipVerticallyAction() {
    }

    /**
     * Creates a new instance of FlipVerticallyAction.
     * @param panel the model panel
     */
    public FlipVerticallyAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    /**
     * Sets the enable state.
     */
    private void update() {
        // Evaluated left to right, so getMol() is only asked for isEmpty() once it is known to be
        // non-null.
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
        // Honours the cached enabled flag rather than re-querying the editor.
        if (!isEnabled()) {
            return;
        }
        getPanel().doVflip();
    }

    /** {@inheritDoc} */
    @Override
    public Action createLocalInstance(Context context) {
        // Popup presence ignores canTransformStructure, so the entry can appear while the action
        // itself is disabled.
        return getEditor().getMol() != null && !getEditor().getMol().isEmpty() ? this : null;
    }
}
