/*
 * Runs the panel's multicenter creation and is enabled only while the editor has a selection. The
 * enabled state is rechecked on sketch change events of type 0, and StructureActionUtil decides
 * the popup instance from this action and the editor.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddMulticenterAction extends AbstractContextAction implements PopupActionProvider {

    public AddMulticenterAction(SketchPanel panel) {
        super(panel);
    }

    public AddMulticenterAction() {
    }

    @Override
    public void stateChanged(SketchChangeEvent e) {
        // Events of any other type leave the enabled state as it was.
        if (e.getType() == 0) {
            setEnabled(getEditor().hasSelection());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doAddMulticenter();
    }

    @Override
    public Action createLocalInstance(Context ignored) {
        return StructureActionUtil.createLocalInstance(this, getEditor());
    }

}
