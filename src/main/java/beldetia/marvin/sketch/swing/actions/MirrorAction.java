/*
 * Mirrors the molecule through the panel with one of the four command codes from getValues, chosen
 * per instance by the action manager through setValue. The stored code drives both enabling,
 * through canMirror, and execution, through doMirror.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Mirrors the selected group.
 */
public class MirrorAction
        extends AbstractContextAction
        implements EnumeratedAction<Integer>, PopupActionProvider {
    private static final long serialVersionUID = 1L;
    private int cmd;

    public Integer[] getValues() {
        // mirror command codes passed to the panel
        return new Integer[]{33, 19, 18, 32};
    }

    public void setValue(Integer value) {
        cmd = value.intValue();
    }

    /** {@inheritDoc} */
    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0) {
            update();
        }
    }

    private void update() {
        // Requires a non-null, non-empty molecule and the editor's approval for the stored code,
        // and is re-evaluated only on change events of type 0.
        setEnabled(getEditor().getMol() != null && !getEditor().getMol().isEmpty() && getEditor().canMirror(cmd));
    }

    /** {@inheritDoc} */
    public void actionPerformed(ActionEvent e) {
        getPanel().doMirror(cmd);
    }

    /** {@inheritDoc} */
    public Action createLocalInstance(Context context) {
        return getEditor().getMol() != null && !getEditor().getMol().isEmpty() ?  this : null;
    }
}
