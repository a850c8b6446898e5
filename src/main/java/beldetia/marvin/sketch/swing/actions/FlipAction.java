/*
 * Flips the editor's current selection through the panel, and enables itself only while the editor
 * reports that the selection can be flipped.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;

import java.awt.event.ActionEvent;

/**
 * Flips the selected group.
 */
public class FlipAction extends AbstractContextAction {
    private static final long serialVersionUID = 5045047323503320766L;

    /** {@inheritDoc} */
    @Override
    public void stateChanged(SketchChangeEvent e) {
        // Only change events of type 0 re-check the flip condition; other events leave the enabled
        // state as it was.
        if (e.getType() == 0) {
            this.setEnabled(getEditor().canFlipSelection());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Re-checked at call time, so firing the action never flips a selection the editor
        // refuses.
        if (!getEditor().canFlipSelection()) {
            return;
        }

        getPanel().doGroupFlip();
    }
}
